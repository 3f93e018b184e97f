/*
 * Runs the process-wide startup and shutdown sequence for the app. onCreate sets things up in a
 * fixed order: crash reporting, storage singletons, Android integration, client config, the
 * controller and SIP stack, activity tracking, and finally receivers. Component 1's lifecycle
 * state is published at the start and the end. die() runs teardown in stages. It moves to the main
 * thread, finishes all living activities, and shuts the service down, re-entering itself after
 * each wait. Only when nothing is left alive does it destroy the components and call
 * System.exit(0). The shutting-down flag and the living-activity list are shared with the activity
 * lifecycle callbacks, and those callbacks post die() again once the last activity is destroyed.
 */
package com.lanvino.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.gooddynamics.GoodEventHandler;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.InitializerForSlowComponentsNeededEarly;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.AndroidIntegrationComponents;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter;
import com.lanvino.common.uiframework.anyncbitmap.ImageCache;
import com.lanvino.common.uiframework.helpers.ProximityManager;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.AppClock;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogConfigurator;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;
import com.google.firebase.FirebaseApp;
import com.squareup.leakcanary.LeakCanary;
import com.tspoon.traceur.Traceur;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class BriaApplication extends MultiDexApplication {

    private static final String TAG = "BriaApplication";

    /**
     * Set at the very start of die(), before any precondition check. onActivityDestroyed reads it
     * to decide whether destroying the last activity should re-trigger die().
     */
    private AtomicBoolean mIsShuttingDown = new AtomicBoolean(false);

    /**
     * Holds activities added in onActivityCreated and removed in onActivityDestroyed. die()
     * finishes every entry and waits for this list to become empty before it continues.
     */
    private List<Activity> mLivingActivities = new LinkedList<>();

    /**
     * Watches for the service to reach state 6 during shutdown. It is disposed and replaced each
     * time die() sends the shutdown command again.
     */
    private Disposable mServiceLifecycleDisposable;
    private Disposable mStackManagerDisposable;
    private AndroidIntegrationComponents mAndroidComponents;

    @Override
    public void onCreate() {
        AndroidLog.d(TAG, "BriaApplication.onCreate [start]");
        AndroidLog.i(TAG, "Initializing " + CustomSchedulers.class.getSimpleName());
        // component 1 is the main application component
        ComponentLifecycle.INSTANCE.publishComponentState(1, 1);

        super.onCreate();

        // In the separate leak-analyzer process every initialization step is skipped; only the
        // framework's super.onCreate has run.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(this, false);
        AppClock.start();

        if (ClientConfig.get().isDebugMode()) {
            Traceur.enableLogging();
        }

        // Must come before the init helpers below, because they use BriaGraph getters such as
        // getCrashlytics() and getAppLifetimeReceivers().
        BriaGraph.INSTANCE.initialize(this);

        LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(this);
        InitializerForSlowComponentsNeededEarly.initialize();
        initializeCrashReporting(); // before framework, need it
        initializeStorage();        // GoodEventHandler, Settings
        initializeAndroidComponents();

        ClientConfig.get().init(this);
        initializeFramework();

        BriaGraph.INSTANCE.getProcessLifecycleTracker().track();
        // Registering here means only activities created after this point enter mLivingActivities.
        listenForActivities();

        BriaGraph.INSTANCE.getAppLifetimeReceivers().register();

        ComponentLifecycle.INSTANCE.publishComponentState(1, 3);

        Log.d(TAG, "BriaApplication.onCreate [end]");
    }

    private void initializeCrashReporting() {
        Log.d(TAG, "initializeCrashReporting [start]");
        CpcExceptionHandler.checkIfCrashed();
        BriaGraph.INSTANCE.getCrashlytics().sendPendingReports();

        // Any Throwable from Firebase setup is swallowed, so startup continues without it.
        try {
            FirebaseApp.initializeApp(this);
        } catch (Throwable t) {
        }

        Utils.loadCPLibraries();

        // The Breakpad setup reads the crash storage directory from Constants, so loadFromContext
        // must run before setUpBreakpad.
        if (Utils.Build.isHockeyAppEnabled(this)) {
            final String hockeyAppId = getString(R.string.app_hockeyapp_id);
            Log.d(TAG, "Initializing HockeyApp crash manager");
            CrashManager.initialize(this, hockeyAppId, new CrashManagerListener() {
                @Override
                public String getDescription() {
                    return Utils.Build.getHockeyAppCrashDescription(BriaApplication.this);
                }
            });

            Constants.loadFromContext(this);

            Log.d(TAG, "Initializing Breakpad crash manager");
            NativeCrashHandler.setUpBreakpad(Constants.getHockeyAppStorageDir(this).getAbsolutePath());
        }

        // Installed at the end of this method, after the pending crash reports above have been
        // checked and sent.
        CpcExceptionHandler.register(this);
        Log.d(TAG, "initializeCrashReporting [end]");
    }

    /**
     * Both calls are made only for their side effect of creating the singletons early; the
     * returned instances are discarded.
     */
    private void initializeStorage() {
        GoodEventHandler.get();
        Settings.get(this);
    }

    private void initializeFramework() {
        ControllerAndSipStackInitializer.INSTANCE.initialize(this);
        // Each emission of a stack manager reinstalls the RxJava error handler. An error from the
        // observable is rethrown as a RuntimeException inside the subscriber.
        mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable().subscribe(manager -> initializeRxJavaErrorHandler(), e -> {
            throw new RuntimeException(e);
        });
    }

    private void initializeAndroidComponents() {
        mAndroidComponents = new AndroidIntegrationComponents(this, ControllerObservable.getObservable());
    }

    /**
     * When RxJava detects unhandled exceptions, it tries to send it to exception handler. Some of them
     * are ignored, likely bugs are passed to the thread's uncaught exception handler, the rest is logged.
     */
    private void initializeRxJavaErrorHandler() {
        // Every error is first logged as a warning, with an UndeliverableException unwrapped to
        // its cause. IO, socket, interrupt and timeout errors stop there. NullPointer,
        // IllegalArgument and IllegalState errors go to the current thread's uncaught-exception
        // handler. Anything else is reported through Log.fail.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                e = e.getCause();
            }

            Log.w(TAG, "Undeliverable error received from Rx (non-fatal), not sure what to do..", e);

            if ((e instanceof IOException) || (e instanceof SocketException)) {
                return;
            }
            if (e instanceof InterruptedException) {
                return;
            }
            if (e instanceof TimeoutException) {
                return;
            }
            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            Log.fail(TAG, "Failed to handle RxJava exception (non-fatal)", e);
        });
    }

    /**
     * Safe to call repeatedly. The precondition check returns false while work is pending, and the
     * pending work calls die() again. For example, with two live activities, the first call
     * finishes both and returns. The second onActivityDestroyed sees an empty list and posts
     * die(), and that second call gets past the activity stage.
     */
    public void die() {
        Log.d(TAG, "BriaApplication.die [start]");
        mIsShuttingDown.set(true);

        if (!checkDestructionPreconditions()) {
            return;
        }

        final int mainComponentId = 1;

        final int lastState = ComponentLifecycle.INSTANCE.getLastState(mainComponentId);
        // Publishing 4 below acts as a guard. A later call that finds state 4 or higher, for
        // example one posted twice, returns here instead of destroying the components a second
        // time.
        if (lastState >= 4) {
            Log.w(TAG, "die: Not proceeding with 'destroy'. Component state is " + ComponentLifecycle.stateName(lastState),
                    new Exception());
            return;
        } else {
            ComponentLifecycle.INSTANCE.publishComponentState(mainComponentId, 4);
        }

        Log.d(TAG, "die: Destroying singleton components");

        UiStorage.destroy();
        PresenterManager.destroy();
        ProximityManager.destroyInstance();
        ImageCache.destroy();
        RemoteBitmapUtils.clear(true);

        // UI-level singletons are torn down first, then the Android integration components, and
        // only then the framework and settings they may depend on.
        mAndroidComponents.destroy();

        Log.d(TAG, "die: Destroyed singleton components");

        destroyFramework();
        CustomSchedulers.destroy();
        Settings.get(this).destroy();

        Log.i(TAG, "die: All components are now destroyed.");
        // State 6 is published and the records are cleared. System.exit(0) then ends the process,
        // so nothing after this method runs.
        ComponentLifecycle.INSTANCE.publishComponentState(mainComponentId, 6);
        ComponentLifecycle.INSTANCE.clearAll();

        android.util.Log.wtf(TAG, "die: Calling System.exit(0) because we didn't clean up properly");
        Log.d(TAG, "BriaApplication.die [end]");
        System.exit(0);
    }

    /**
     * Receivers are unregistered and the stack subscription is disposed before the Controller is
     * shut down, and BriaGraph is shut down last.
     */
    private void destroyFramework() {
        BriaGraph.INSTANCE.getAppLifetimeReceivers().unregister();
        ControllerAndSipStackInitializer.INSTANCE.destroy();
        dispose(mStackManagerDisposable);
        mStackManagerDisposable = null;
        GenericAnalyticsController.destroyInstance();
        RemoteDebugController.destroyInstance();

        // blockingGet waits on the calling thread (the main thread, because of
        // checkDestructionPreconditions) for the first Controller the observable emits.
        Log.d(TAG, "die: Destroying Controller");
        ((Controller) ControllerObservable.getObservable().firstElement().blockingGet()).shutDown();
        Log.d(TAG, "die: Destroyed Controller");

        BriaGraph.INSTANCE.shutdown();
    }

    /**
     * @return false if destruction should be postponed or deferred.
     * True only when it's safe to proceed with destruction code.
     */
    @SuppressLint("RxSubscribeOnError")
    @CheckResult
    private boolean checkDestructionPreconditions() {
        // Off the main thread, die() is re-posted to the main looper. Activity callbacks and the
        // list below are then only touched there.
        if (!AndroidUtils.isThisMainThread()) {
            Log.d(TAG, "die: Called from " + Thread.currentThread().getName() + ", posting to main thread");
            new Handler(Looper.getMainLooper()).post(this::die);
            return false;
        } else {
            Log.i(TAG, "die: Called from " + Thread.currentThread().getName());
        }

        int numberOfFinishedActivities = 0;

        List<Activity> copyOfLivingActivities;
        // This is the live list itself, not a copy. The loop only calls finish(), and removal
        // happens later in onActivityDestroyed.
        copyOfLivingActivities = mLivingActivities;
        // Assuming that finish() causes onDestroy() callback, we finish living activities and wait
        // for their destruction.
        for (Activity activity : copyOfLivingActivities) {
            // A null or already destroyed entry throws in debug mode and is only logged in release
            // mode. It is not counted, so it does not by itself delay shutdown.
            if (activity == null || activity.isDestroyed()) {
                if (ClientConfig.get().isDebugMode()) {
                    throw new IllegalStateException("How is this activity alive in this list?");
                } else {
                    Log.e(TAG, "die: Activity is not living in 'living activities' - " + activity);
                }
            } else {
                activity.finish();
                numberOfFinishedActivities++;
            }
        }

        // If even one activity was finished, shutdown waits. onActivityDestroyed re-posts die()
        // when the list empties.
        if (numberOfFinishedActivities > 0) {
            Log.i(TAG, "die: Finished some Activities, waiting for onDestroy() event");
            return false;
        } else {
            Log.i(TAG, "die: No activities to finish, proceeding with shut down");
        }

        // component 4194320 is the service
        long serviceVitality = ComponentLifecycle.INSTANCE.getLastState(4194320);
        // Last state 0 or 6 and above lets shutdown proceed. For a value such as 3, the shutdown
        // command is sent and this method returns false.
        if (serviceVitality != 0L && serviceVitality < 6L) {
            Log.i(TAG, "die: Service is alive, killing service...");
            startService(new Intent("COMMAND_SHUT_DOWN", null, this, ModuleClassFinder.instance.getServiceClass()));

            dispose(mServiceLifecycleDisposable);
            // Waits only for state 6 on the service component, delivered on the main thread. The
            // subscriber disposes itself and re-enters die(), which this time finds the service
            // dead.
            mServiceLifecycleDisposable = ComponentLifecycle.INSTANCE
                    .track(4194320)
                    .filter((event) -> event.getState() == 6)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((event) -> {
                        Log.i(TAG, "die: Service is now destroyed");
                        dispose(mServiceLifecycleDisposable);
                        die();
                    });

            return false;
        } else {
            Log.i(TAG, "die: Service is dead, proceeding with shutdown");
        }

        // Reached only on the main thread, with no activities finished here and the service state
        // 0 or at least 6.
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory(), level = " + level);
        super.onTrimMemory(level);

        // Only this level reports Background. onActivityResumed reports Foreground, so these two
        // calls toggle the shared state.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
        }
    }

    /**
     * Null-safe and idempotent: nothing happens for null or an already disposed subscription.
     */
    private void dispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private void listenForActivities() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                // Every created activity is tracked, not only AbstractActivity subclasses.
                mLivingActivities.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "On activity resumed: " + activity.toString());
                if (activity instanceof AbstractActivity) {
                    AbstractActivity.setFocusedActivity((AbstractActivity) activity);
                }
                BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // During shutdown, the destruction of the last tracked activity posts die() to the
                // main looper instead of calling it directly, so die() runs after this callback
                // returns.
                mLivingActivities.remove(activity);
                if (mIsShuttingDown.get()) {
                    if (mLivingActivities.isEmpty()) {
                        Log.d(TAG, "onActivityDestroyed: Last - " + activity.toString() + ", destroying components...");
                        new Handler(Looper.getMainLooper()).post(BriaApplication.this::die);
                    } else {
                        Log.d(TAG, "onActivityDestroyed: Not last - " + activity.toString());
                    }
                }
            }
        });
    }
}
