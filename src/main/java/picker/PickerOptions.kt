/*
 * Reads the pick arguments into typed fields, with defaults for keys that are absent.
 */
package picker

import io.flutter.plugin.common.MethodCall

enum class FileType { Files, Any, Media, Directory }

enum class LimitAction { Cancel, Empty, Restart }

class PickerOptions(call: MethodCall) {
    /**
     * Compares lowercased enum names, so "directory" gives Directory; an absent type means Files,
     * and an unknown one makes first throw.
     */
    val type = FileType.entries.first { it.name.lowercase() == (call.argument<String>("type") ?: "files") }
    val extensions = call.argument<List<String>>("extensions") ?: emptyList()
    val count = call.argument<Number>("count")?.toInt() ?: 1
    val overflow = LimitAction.entries.firstOrNull { it.name.lowercase() == call.argument<String>("overflow") }
    val limitMessage = call.argument<String>("limitMessage")
    val localOnly = call.argument<Boolean>("localOnly") == true
    val initialDirectory = call.argument<String>("initialDirectory")
    val useCustomPicker = call.argument<Boolean>("useCustomPicker") == true
    val cacheEnabled = call.argument<Boolean>("cacheEnabled") == true
    val sizeLimit = call.argument<Number>("sizeLimit")?.toLong()

    /**
     * Gives "_extension" paired with the first entry that has no '/', so "png" fails and
     * "image/png" passes; null if every entry passes.
     */
    fun validate() = extensions.firstOrNull { '/' !in it }?.let { "_extension" to it }

    companion object {
        fun from(call: MethodCall) = PickerOptions(call)
    }
}
