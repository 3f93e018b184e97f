/*
 * Reacts to Do Not Disturb interruption-filter changes by asking the module's service to show a
 * prompt. On API 23 and later it starts the service with action "DND_STATE_CHANGED" only when all
 * three conditions hold: the app lacks notification policy access, the controller's calls list is
 * not empty, and the DoNotDisturbDialogShow setting is false.
 */
package com.lanvino.common.modules.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

class DoNotDisturbReceiver(var controller: Controller) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "Do Not Disturb state changed, intent = $intent")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.let {
                // Once policy access is granted there is nothing to prompt for, so every later
                // change is ignored.
                if (it.isNotificationPolicyAccessGranted) {
                    Log.i(TAG, "DND access is already granted, ignoring")
                    return
                }

                // The events object is cast to IPhoneCtrlEvents; when there are no calls, or the
                // intent is null, the change is ignored.
                if ((controller.phoneCtrl.events as IPhoneCtrlEvents).callsApi.calls.size > 0 && intent != null) {
                    // When DoNotDisturbDialogShow reads true, no service is started.
                    if (!controller.settingsCtrl.events.getBool(ESetting.DoNotDisturbDialogShow)) {
                        // Start service to display the DND prompt
                        val dndStateChangedIntent = Intent("DND_STATE_CHANGED", null, context,
                            ModuleClassFinder.getInstance().getServiceClass())
                        Log.i(TAG, "Starting service to display the DND prompt (if not already started), intent = $dndStateChangedIntent")
                        AndroidUtils.startServiceCompat(context, dndStateChangedIntent)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = DoNotDisturbReceiver::class.java.simpleName
    }
}
