/*
 * Bridges a Flutter method channel named "filepicker" to activity-based picking. Attaching to the
 * engine keeps the application context and makes the plugin the channel's handler, and attaching
 * to an activity registers it for activity results. A "pick" call becomes a FilePickHandler, which
 * is stored in the Reporter under its callId and then started. Activity results go to the handler
 * that holds the result's request code, until the Reporter answers that handler and removes it.
 */
package filepicker

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import handler.PickerHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.ConcurrentHashMap
import picker.FilePickHandler
import util.FileCache

class FilePickerPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener {

    lateinit var context: Context
    var activityBinding: ActivityPluginBinding? = null
    val reporter = Reporter()
    /**
     * Lazy, so the FileCache is built only after onAttachedToEngine has set context; reading it
     * earlier throws.
     */
    val cache by lazy { FileCache(context) }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, "filepicker").setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pick") return result.notImplemented()
        reporter.open(FilePickHandler(this, call, result)).startPicker()
    }

    /**
     * The Int request code is widened to match the Long keys (0x5001 for PickActivity); with no
     * stored handler this returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        reporter.handlers[requestCode.toLong()]?.onActivityResult(resultCode, data) ?: false
}

/** Answers each open call once, on the main thread. */
class Reporter {
    val handlers = ConcurrentHashMap<Long, PickerHandler>()

    fun open(handler: PickerHandler) = handler.also { handlers[it.callId] = it }

    fun success(callId: Long, value: Any?) = answer(callId) { it.success(value) }

    fun error(callId: Long, code: String, message: String?, details: Any?) = answer(callId) { it.error(code, message, details) }

    private fun answer(callId: Long, send: (MethodChannel.Result) -> Unit): Boolean {
        // Removing before sending means a second answer for the same callId finds nothing and
        // returns false.
        val result = handlers.remove(callId)?.result ?: return false
        return Handler(Looper.getMainLooper()).post { send(result) }
    }
}
