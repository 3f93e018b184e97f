/*
 * Maps screen off and on broadcasts to false and true. It sends that value to the module's service
 * class as an ACTION_INTERACTIVE_STATE_CHANGED intent carrying the INTERACTIVE_STATE_VALUE extra.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.framework.ComponentLifecycle
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

// Forwards screen on/off changes to the module's service class, as the
// interactive state of the device.
class ScreenOnOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The value stays null for a null intent or any other action; nothing is then forwarded,
        // though the null is still logged.
        var interactiveState: Boolean? = null

        if (intent?.action == Intent.ACTION_SCREEN_OFF) {
            interactiveState = false
        } else if (intent?.action == Intent.ACTION_SCREEN_ON) {
            interactiveState = true
        }

        Log.d(TAG, "Screen state changed, is device interactive: $interactiveState")

        // Only forward the state while the module component is in the started state
        val wasSipServiceStarted = ComponentLifecycle.getLastState(4194320) == 3

        // Both checks must pass: a known screen state, and ComponentLifecycle.getLastState
        // returning 3 for the queried id. Otherwise the change is dropped, not queued.
        if(interactiveState != null) {
            if(wasSipServiceStarted) {
                val serviceIntent = Intent(context, ModuleClassFinder.getInstance().getServiceClass())
                serviceIntent.action = ACTION_INTERACTIVE_STATE_CHANGED
                serviceIntent.putExtra(INTERACTIVE_STATE_VALUE, interactiveState)
                AndroidUtils.startServiceCompat(context, serviceIntent)
            }
        }
    }

    companion object {
        private val TAG: kotlin.String? = ScreenOnOffReceiver::class.java.simpleName
        /**
         * These keys are public so code outside this receiver can refer to the same action and
         * extra names.
         */
        const val ACTION_INTERACTIVE_STATE_CHANGED = "ACTION_INTERACTIVE_STATE_CHANGED"
        const val INTERACTIVE_STATE_VALUE = "INTERACTIVE_STATE_VALUE"
    }
}
