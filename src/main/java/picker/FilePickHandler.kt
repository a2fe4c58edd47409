/*
 * Runs one file, media or directory pick for a Flutter method call and reports the outcome through
 * plugin.reporter under callId. startPicker checks the options, builds an intent for the requested
 * type and launches it. onActivityResult later gathers the returned URIs, applies the count limit
 * and turns them into paths on a background coroutine before replying. Both entry points read the
 * options parsed once at construction, so a Restart reopens the picker with the same settings.
 */
package picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import filepicker.FilePickerPlugin
import handler.PickerHandler
import handler.PickerType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.DocumentHelper
import util.FileUtils
import util.IntentHelper
import util.MimeTypes

class FilePickHandler(
    private val plugin: FilePickerPlugin,
    call: MethodCall,
    override val result: MethodChannel.Result,
) : PickerHandler {

    /**
     * Parsed once from the call; later reads, including a restarted picker, see the same values.
     */
    private val options = PickerOptions.from(call)
    override val pickerType = PickerType.PickActivity

    override fun onActivityResult(resultCode: Int, data: Intent?): Boolean {
        // user cancelled
        if (resultCode != Activity.RESULT_OK || data == null) {
            // A cancelled pick, or one with no data, still counts as handled and answers null.
            plugin.reporter.success(callId, null)
            return true
        }

        // A linked set keeps pick order and holds a URI only once when it appears in both data and
        // clipData.
        val uris = linkedSetOf<Uri>()

        data.data?.let {
            uris.add(it)
        }

        // Multi-select results arrive in clipData; items without a URI are skipped.
        data.clipData?.let {
            for (index in 0 until it.itemCount) {
                val uri = it.getItemAt(index)?.uri ?: continue
                uris.add(uri)
            }
        }

        // Null means limitSelection already reported an error or reopened the picker, so this
        // result is not handled.
        val selection = limitSelection(uris) ?: return false

        // nothing left to return
        if (selection.isEmpty()) {
            // Reached when the Empty overflow action cleared the selection.
            return plugin.reporter.success(callId, null)
        }

        // The directory case resolves only the first URI.
        CoroutineScope(Dispatchers.Default).launch {
            val paths = when (options.type) {
                FileType.Directory -> resolveUri(selection.first())
                FileType.Media -> collectMediaPaths(selection)
                else -> collectFilePaths(selection)
            }

            plugin.reporter.success(callId, paths)
        }

        return true
    }

    override fun startPicker() {
        val inputError = options.validate()

        if (inputError != null) {
            plugin.reporter.error(callId, eventPrefix + inputError.first, inputError.second, null)
            return
        }

        try {
            // The request code is callId as an Int; a missing activity binding throws here and is
            // reported as no_activity.
            plugin.activityBinding!!.activity.startActivityForResult(buildIntent(), callId.toInt())
        } catch (error: Exception) {
            plugin.reporter.error(callId, "no_activity", "pick ${options.type.name.lowercase()}", null)
        }
    }

    private fun buildFileIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (options.localOnly) putExtra(Intent.EXTRA_LOCAL_ONLY, true)

            // Multiple selection is requested only when more than one item is allowed.
            if (options.count > 1) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            val mimeTypes =
                if (options.type == FileType.Media)
                    options.extensions.ifEmpty { listOf("image/*", "video/*") }
                else options.extensions

            type = if (mimeTypes.size == 1) mimeTypes.single() else "*/*"

            if (mimeTypes.size > 1) {
                IntentHelper.putExtraMimeTypes(this, mimeTypes)
            }

            // With an initial directory the intent gets an initial URI instead of putMimeTypes.
            if (options.initialDirectory != null) {
                IntentHelper.putInitialUri(this, options.initialDirectory)
            } else {
                IntentHelper.putMimeTypes(this, mimeTypes)
            }
        }
    }

    private fun buildDirectoryIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // Without an initial directory, the tree picker starts at the primary external storage
            // root.
            val initialUri = options.initialDirectory ?: "content://com.android.externalstorage.documents/tree/primary%3A"
            IntentHelper.putInitialUri(this, initialUri)
        }
    }

    private fun buildIntent() = when (options.type) {
        FileType.Directory -> buildDirectoryIntent()
        // Media uses the visual media picker only when useCustomPicker is set.
        FileType.Media -> if (options.useCustomPicker) buildMediaIntent() else buildFileIntent()
        else -> buildFileIntent()
    }

    private fun limitSelection(uris: Set<Uri>): Set<Uri>? {
        // For example, count 3 with 5 URIs applies the overflow action, and the default keeps the
        // first 3 in pick order; a count of 0 or 1 never limits.
        return if (options.count <= 1 || uris.size <= options.count) uris else {
            when (options.overflow) {
                // too many files just stop
                LimitAction.Cancel -> {
                    plugin.reporter.error(
                        callId,
                        eventPrefix + "_count",
                        options.count.toString(),
                        uris.size.toString()
                    )
                    null
                }
                // too many files, clear the selection
                LimitAction.Empty -> linkedSetOf()
                // too many files, show the message and open the picker again
                LimitAction.Restart -> {
                    Toast.makeText(plugin.context, options.limitMessage, Toast.LENGTH_SHORT).show()
                    // The picker is reopened with the same options, and null makes this result
                    // unhandled.
                    startPicker()
                    null
                }
                else -> uris.take(options.count).toSet()
            }
        }
    }

    private fun buildMediaIntent(): Intent {
        val mediaType = when {
            MimeTypes.isSingle(options.extensions) ->
                ActivityResultContracts.PickVisualMedia.SingleMimeType(options.extensions.single())
            MimeTypes.isImages(options.extensions) -> ActivityResultContracts.PickVisualMedia.ImageOnly
            MimeTypes.isVideos(options.extensions) -> ActivityResultContracts.PickVisualMedia.VideoOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }

        val settings = PickVisualMediaRequest(mediaType)
        // With count above 1 the multiple contract is built with that count as its maximum.
        val result = if (options.count > 1) {
            ActivityResultContracts.PickMultipleVisualMedia(options.count).createIntent(plugin.context, settings)
        } else {
            ActivityResultContracts.PickVisualMedia().createIntent(plugin.context, settings)
        }

        if (options.localOnly) {
            result.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        }

        // If the contract produced an ACTION_OPEN_DOCUMENT intent, the file intent is used
        // instead, so mime types, initial directory and local-only come from buildFileIntent.
        return if (result.action == Intent.ACTION_OPEN_DOCUMENT) {
            buildFileIntent()
        } else result
    }

    private suspend fun resolveUri(uri: Uri) = withContext(Dispatchers.Default) {
        // The cache entry for this URI is dropped before reading; the result is null unless it is
        // a readable directory.
        plugin.cache.remove(uri)
        val documentFile = DocumentFile.fromTreeUri(plugin.context, uri)

        if (documentFile?.isDirectory == true && documentFile.canRead()) {
            DocumentHelper.toFilePath(documentFile, plugin.context)
        } else {
            null
        }
    }

    private suspend fun collectFilePaths(uris: Set<Uri>): List<Any> {
        // drop cached entries for the picked uris
        if (options.cacheEnabled) {
            // Cached entries are cleared only when caching is enabled.
            uris.forEach(plugin.cache::remove)
        }

        return when (options.type) {
            // Files gives plain path strings; any other type gives info maps. URIs that resolve to
            // null are skipped, so the list can be shorter than the selection.
            FileType.Files -> ArrayList<String>().apply {
                uris.forEach { uri ->
                    FileUtils.getPath(uri, plugin.context)?.let(this::add)
                }
            }
            else -> ArrayList<Map<*, *>>().apply {
                uris.forEach { uri ->
                    FileUtils.getMediaInfo(uri, plugin.context)?.let(this::add)
                }
            }
        }
    }

    private suspend fun collectMediaPaths(uris: Set<Uri>): List<String> {
        // URIs without a document file are dropped; each remaining file's path is read with the
        // size limit.
        return uris.map { uri ->
            FileUtils.getDocumentFile(uri, plugin.context)
        }.filterNotNull().map { documentFile ->
            DocumentHelper.getPath(documentFile, plugin.context, options.sizeLimit)
        }
    }
}
