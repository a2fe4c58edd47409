/*
 * Copies content uris into the app cache. Each uri gets its own folder, named by a name-based UUID
 * of the uri string, so the same uri always gives the same folder. The copy keeps the document's
 * display name, and an existing copy is reused rather than copied again.
 */
package util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.UUID

/** The copies of picked files, in a folder per uri. */
class FileCache(private val context: Context) {
    fun folder(uri: Uri) = File(context.cacheDir, UUID.nameUUIDFromBytes(uri.toString().toByteArray()).toString())

    fun remove(uri: Uri) = folder(uri).deleteRecursively()
}

object FileUtils {
    fun getDocumentFile(uri: Uri, context: Context) = DocumentFile.fromSingleUri(context, uri)

    /**
     * Any failure, such as a missing name, a missing stream or an IO error, is turned into null by
     * runCatching.
     */
    fun getPath(uri: Uri, context: Context) = runCatching {
        val file = File(FileCache(context).folder(uri), getDocumentFile(uri, context)!!.name!!)
        if (!file.exists()) {
            val input = context.contentResolver.openInputStream(uri)!!
            file.parentFile!!.mkdirs()
            input.use { file.outputStream().use(it::copyTo) }
        }
        file.absolutePath
    }.getOrNull()

    /**
     * Null when getPath fails; size is the length of the copy.
     */
    fun getMediaInfo(uri: Uri, context: Context) = getPath(uri, context)?.let {
        val file = File(it)
        mapOf("name" to file.name, "size" to file.length(), "path" to it, "uri" to uri.toString())
    }
}
