/*
 * Checks on lists of mime types; isImages and isVideos are false for an empty list.
 */
package util

object MimeTypes {
    fun isSingle(mimeTypes: List<String>) = mimeTypes.size == 1

    fun isImages(mimeTypes: List<String>) = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("image/") }

    fun isVideos(mimeTypes: List<String>) = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("video/") }
}
