/*
 * Registers broadcast receivers on the given context for the app's call action, screen on/off and
 * connectivity changes as soon as it is constructed. Once the controller observable delivers a
 * controller on the main thread, it also registers a Do Not Disturb receiver on API 23 and later.
 * destroy() undoes this: it unregisters whichever receivers are still held, disposes the
 * controller subscription and drops the context. A null context turns every registration and
 * unregistration into a no-op through the safe calls.
 */
package com.lanvino.common.modules.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.lanvino.common.controller.Controller
import com.lanvino.common.network.ConnectivityReceiver
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

// Owner of AndroidIntegration components, to be used by applications.
class AndroidIntegrationComponents(
    private var context: Context?, controller: Observable<Controller>?)
{
    // Public Methods
    fun destroy() {
        // Each receiver field is nulled after unregistering, so a second destroy() skips
        // unregisterReceiver, which throws for a receiver that is no longer registered.
        if (callActionReceiver != null) {
            context?.unregisterReceiver(callActionReceiver)
        }
        callActionReceiver = null

        // doNotDisturbReceiver stays null unless a controller arrived on API 23 or later, so this
        // branch may have nothing to unregister.
        if (doNotDisturbReceiver != null) {
            context?.unregisterReceiver(doNotDisturbReceiver)
        }
        doNotDisturbReceiver = null

        if (screenOnOffReceiver != null) {
            context?.unregisterReceiver(screenOnOffReceiver)
        }
        screenOnOffReceiver = null

        if( connectivityReceiver != null ) {
            context?.unregisterReceiver(connectivityReceiver)
        }
        connectivityReceiver = null

        // If this runs before a controller is delivered, accept never runs, so no Do Not Disturb
        // receiver can be registered after destroy().
        controllerDisposable?.dispose()
        controllerDisposable = null

        context = null
    }

    // Receivers and subscriptions
    private var callActionReceiver : BrandableCallActionReceiver? = null
    private var doNotDisturbReceiver : DoNotDisturbReceiver? = null
    private var screenOnOffReceiver : ScreenOnOffReceiver? = null
    var connectivityReceiver : ConnectivityReceiver? = null
    private var controllerDisposable : Disposable? = null

    // Constructor
    init {
        // The call action filter below uses the package name plus ".action.CALL", the same string
        // that BrandableCallActionReceiver checks before forwarding.
        callActionReceiver = BrandableCallActionReceiver()
        screenOnOffReceiver = ScreenOnOffReceiver()
        connectivityReceiver = ConnectivityReceiver()

        // Add the call action receiver
        val filter = IntentFilter(context?.packageName + ".action.CALL")
        // From API 33 the flag limits the call action receiver to broadcasts from this app; below
        // it, the app's signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(callActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(callActionReceiver, filter, context?.packageName + ".permission.CALL_ACTION", null)
        }

        // Register Screen On/Off receiver
        val screenIntentFilter = IntentFilter()
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        context?.registerReceiver(screenOnOffReceiver, screenIntentFilter)

        // Register connectivity receiver
        context?.registerReceiver(connectivityReceiver, ConnectivityReceiver.getIntentFilter())

        // With a null controller observable, no Do Not Disturb receiver is ever registered, and a
        // load failure is only logged.
        if(controller != null) {
            controllerDisposable = controller
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Consumer<Controller> {
                    override fun accept(controller: Controller) {
                        // NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED exists from API
                        // 23, so older devices get no Do Not Disturb receiver.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            doNotDisturbReceiver = DoNotDisturbReceiver(controller)
                            context?.registerReceiver(
                                doNotDisturbReceiver,
                                IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
                        }
                        // When controllerDisposable has already been assigned, this ends the
                        // subscription after one controller, so later emissions register no
                        // further receivers.
                        controllerDisposable?.dispose()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        Log.e(TAG, "Failed to load Controllers", e)
                        controllerDisposable?.dispose()
                    }
                })
        }
    }

    private companion object {
        // Private members and methods
        private val TAG = "AndroidIntegrationComponents"
    }
}
