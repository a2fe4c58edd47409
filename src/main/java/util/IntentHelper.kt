/*
 * Adds mime type filters and a starting location to picker intents.
 */
package util

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

object IntentHelper {
    fun putExtraMimeTypes(intent: Intent, mimeTypes: List<String>) = intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())

    fun putMimeTypes(intent: Intent, mimeTypes: List<String>) {
        // An empty list adds no EXTRA_MIME_TYPES extra, rather than an empty array.
        if (mimeTypes.isNotEmpty()) putExtraMimeTypes(intent, mimeTypes)
    }

    /**
     * uri is parsed from the string without any check.
     */
    fun putInitialUri(intent: Intent, uri: String) = intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri))
}
