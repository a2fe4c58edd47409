/*
 * Contract for one pending pick, whose type's request code serves as both its callId and its
 * activity request code.
 */
package handler

import android.content.Intent
import io.flutter.plugin.common.MethodChannel

enum class PickerType(val requestCode: Long) { PickActivity(0x5001) }

interface PickerHandler {
    val result: MethodChannel.Result
    val pickerType: PickerType
    val callId get() = pickerType.requestCode
    /**
     * For PickActivity this gives "pick".
     */
    val eventPrefix get() = pickerType.name.removeSuffix("Activity").lowercase()

    fun startPicker()
    fun onActivityResult(resultCode: Int, data: Intent?): Boolean
}
