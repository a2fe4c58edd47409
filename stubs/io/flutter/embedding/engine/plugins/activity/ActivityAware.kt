// Stand-in for the Flutter embedding, which no reachable registry serves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

/**
 * Declares only onAttachedToActivity, while Flutter's ActivityAware also requires the detach and
 * reattach callbacks.
 */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
}

/**
 * A class here, whereas Flutter's ActivityPluginBinding is an interface and the engine dispatches
 * activity results.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val listeners = LinkedHashSet<ActivityResultListener>()

    fun addActivityResultListener(listener: ActivityResultListener) = listeners.add(listener)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.toList().count { it.onActivityResult(requestCode, resultCode, data) } > 0
}
