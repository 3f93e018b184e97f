package com.lanvino.common

import android.app.Application
import android.content.Context
import android.support.v4.os.UserManagerCompat
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.android.SipPhoneAndroid
import kotlin.concurrent.thread

/**
 * Starts the controller and the SIP stack and shuts them down again
 */
object ControllerAndSipStackInitializer {

    /**
     * Both SDK fields stay null unless SDK initialization assigns them; destroy() checks each one
     * before using it.
     */
    private val TAG = ControllerAndSipStackInitializer::class.java.simpleName

    @Volatile private var mSipStackManager: SipStackManager? = null //Sip framework
    @Volatile private var mSipPhoneAndroid: SipPhoneAndroid? = null
    @Volatile private var mDestroyed = false

    /**
     * Returns before either initialization finishes. The controller and the SDK start in parallel,
     * and neither waits for the other.
     */
    fun initialize(application: Application) {
        val context: Context = application
        // Only logged here; nothing below depends on whether the user is unlocked.
        val userUnlocked = UserManagerCompat.isUserUnlocked(context)
        Log.i(TAG, "isUserUnlocked: $userUnlocked")

        if (!Utils.Build.isValidInstallation(context)) {
            Log.e(TAG, "Installation is not valid, not proceeding with service create")
            Analytics.contextSend(context, "app_invalid_install")
            // Returning here means neither init thread is started.
            return
        }

        Log.i(TAG, "Installation is valid")

        synchronized(this) { mDestroyed = false }

        // Initializing (controller/sdk) should be done asynchronously to run them in parallel

        thread(isDaemon = true, name = "Controller-init-thread") {
            initController(application)
        }

        // Initilize SDK, which is stored in mSipStackManager, and destroyed in destroy()
        thread(isDaemon = true, name = "SDK-init-thread") {
            initSdk(application)
        }
    }

    /**
     * Stops the stack manager before destroying the SDK. Any Throwable is logged and not rethrown,
     * so shutdown never fails from here.
     */
    fun destroy() {
        synchronized(this) {
        mDestroyed = true
        try {
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }

            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Non fatal error during shutdown.", t)
        }
        }
    }

    /**
     * Builds the controller hub and publishes it; once the SDK's stack manager is published too,
     * it is handed to the hub so the controllers reach ready.
     */
    private fun initController(application: Application) {
        val controller = Controller.create(application)
        ControllerObservable.publish(controller)
        SipStackManagerInstanceObservable.getObservable()
            .firstElement()
            .subscribe({ controller.onStackManagerInitialized(it) }, { Log.e(TAG, "Stack manager failed", it) })
    }

    /** Builds the SDK's phone and, once the controller is published, the stack manager over it (which publishes itself). */
    private fun initSdk(application: Application) {
        val sipPhoneAndroid = SipPhoneAndroidManager.create(application)
        synchronized(this) {
            if (mDestroyed) {
                SipPhoneAndroidManager.destroy(sipPhoneAndroid)
                return
            }
            mSipPhoneAndroid = sipPhoneAndroid
        }
        val controller = ControllerObservable.getObservable().blockingFirst()
        synchronized(this) {
            if (mDestroyed) return
            mSipStackManager = SipStackManager(application, sipPhoneAndroid, controller)
        }
    }
}
