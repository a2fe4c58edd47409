// Stand-in for the Flutter embedding, which no reachable registry serves; calls pass with no codec.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Gives null when arguments is not a map, whereas Flutter's MethodCall throws
     * ClassCastException for arguments that are neither null, a Map nor a JSONObject.
     */
    fun <T> argument(key: String) = (arguments as? Map<*, *>)?.get(key) as T?
}

/**
 * A map from channel name to handler, whereas Flutter's BinaryMessenger is an interface that sends
 * encoded messages.
 */
class BinaryMessenger : HashMap<String, MethodChannel.MethodCallHandler>()

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.put(name, handler)
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean
    }
}
