/*
 * Turns DocumentFiles into paths, either a cached copy's path or a storage path for external
 * storage documents.
 */
package util

import android.content.Context
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import java.io.File

object DocumentHelper {
    /**
     * A file over sizeLimit, or one whose copy fails, gives its uri string instead; a null limit
     * sets no limit.
     */
    fun getPath(documentFile: DocumentFile, context: Context, sizeLimit: Long?) =
        documentFile.takeIf { it.length() <= (sizeLimit ?: Long.MAX_VALUE) }?.let { FileUtils.getPath(it.uri, context) }
            ?: documentFile.uri.toString()

    /** The path of an external storage id such as "primary:Some/Dir". */
    fun toFilePath(documentFile: DocumentFile, context: Context): String? {
        if (documentFile.uri.authority != "com.android.externalstorage.documents") return null
        val (volume, path) = documentFile.uri.lastPathSegment!!.split(':', limit = 2)
        // Any volume other than primary maps under /storage, so "1A2B-3C4D:x" gives
        // /storage/1A2B-3C4D/x.
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        return File(root, path).path
    }
}
