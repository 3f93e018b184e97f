/*
 * Sets up app logging from an Application: it enables or disables logging by build, initializes
 * the log file and its destinations, and writes general info. It then subscribes to settings
 * changes and logs each update on the computation scheduler. shutdown disposes that subscription
 * and does nothing until applyBuildConfigurationAndSettings has assigned it.
 */
package com.lanvino.common.util

import android.app.Application

import com.lanvino.common.controller.settings.core.SettingsObservable

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object LogConfigurator {
    private val TAG = "LogConfigurator"

    private lateinit var mContext: Application
    private lateinit var mDisposable: Disposable

    fun shutdown() {
        // The isInitialized check stops shutdown from throwing on the lateinit property when setup
        // never ran.
        if (::mDisposable.isInitialized) {
            mDisposable.dispose()
        }
    }

    fun applyBuildConfigurationAndSettings(context: Application) {
        mContext = context

        AndroidLog.d(TAG, "initialize logging [start]")
        Log.setEnabled(!Utils.canDisableLogs(mContext))
        AndroidLog.d(TAG, "onCreate(), pid = ${android.os.Process.myPid()}")

        Log.initialize(mContext)
        // The file name is the project name plus ".log", so a project named "Foo" writes
        // "Foo.log".
        Log.setFileName("${Utils.Build.getProjectName(mContext)}.log")
        // Primary log destination
        Log.setDestination(1)

        // Non-Good Dynamics builds also log to a second destination
        if (!Utils.Build.isGoodDynamicsBuild(mContext)) {
            Log.addDestination(2)
        }

        Log.d(TAG, "init() called, appContext = $this, pid = ${android.os.Process.myPid()}")

        LogUtils.logGeneralInfo(mContext)

        Log.d(TAG, "initialize logging [end]")

        mDisposable = SettingsObservable.getObservable()
                .observeOn(Schedulers.computation())
                .subscribe({
                    Log.d(TAG, "updated", it.toString())

                }, { e ->
                    Utils.crashInDebug(TAG, e)
                })
    }
}
