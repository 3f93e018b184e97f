/*
 * Turns the app's call action broadcast into an explicit intent for the service class returned by
 * ModuleClassFinder. It tags the intent with its source and starts that service through
 * AndroidUtils.startServiceCompat.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

// This receiver forwards the call action to the module's service class.
class BrandableCallActionReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.getAction()
        // A null intent or any other action falls through without starting anything.
        if (action == context.packageName + ".action.CALL") {
            Log.d(TAG, "onReceive() matched action: $action")

            val serviceClassName = ModuleClassFinder.getInstance().getServiceClass().name
            Log.d(TAG, "onReceive() calling startService, package: " + context.packageName + ", class: " + serviceClassName)

            // setClass reuses the received intent, so its action and extras reach the service
            // unchanged apart from the added source extra.
            intent?.setClass(context, ModuleClassFinder.getInstance().getServiceClass())
            intent?.putExtra("EXTRA_INTENT_SOURCE", "$TAG#1 source=$this")

            AndroidUtils.startServiceCompat(context, intent)
        }
    }

    companion object {
        private val TAG = BrandableCallActionReceiver::class.java.simpleName
    }
}
