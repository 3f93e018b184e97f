/*
 * Runs as the app's long-lived service. It waits for the controller to be published, then attaches
 * phone, collaboration, call-head and calls-API listeners and decides when to launch the call
 * screen. Start commands that arrive before the controller exists are queued and replayed on the
 * main thread once it does. Requests to show the call screen go through showCallUi, which asks
 * shouldShowCall to weigh phone state, screen and lock state and the heads-up setting. Teardown in
 * onDestroy disposes subscriptions, detaches the listeners and publishes lifecycle states. On
 * devices below Oreo, removing the task hangs up calls and waits up to five seconds for push
 * shutdown.
 */
package com.lanvino.voip.service;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.notification.NotificationsHandler;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class BriaVoipService extends ControllersService
{
    private final static String TAG = "BriaVoipService";

    /**
     * Holds start commands that arrived while mController was still null; they run in arrival
     * order when the controller subscription fires. ConcurrentLinkedQueue iterators are weakly
     * consistent, so adding a command during the drain does not throw
     * ConcurrentModificationException.
     */
    private Queue<Runnable> mPendingCommands = new ConcurrentLinkedQueue<>();
    /**
     * Holds the controller subscription and the drain of pending commands; onDestroy disposes it
     * and then sets it to null.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    private NotificationsHandler mNotificationsHandler;
    /**
     * Last phone state recorded by shouldShowCall, so a repeated ringing or incoming state is not
     * treated as a new call. It is reset to eIdle when a call ends or the phone goes idle.
     */
    private IPhoneCtrlEvents.EPhoneState mPreviousState;
    /**
     * Null until ControllerObservable emits; showCallUi and shouldShowCall return early while it
     * is null, and onStartCommand queues work instead.
     */
    private Controller mController;
    /**
     * A call-head click passes the head's hash code under "HASH_CODE" and uses the clicked view as
     * the origin of the reveal animation.
     */
    @Nullable
    private ICallHeadCtrlObserver mCallHeadListener = (int hashCode, @Nullable View transitionView) ->
    {
        Bundle args = new Bundle();
        args.putInt("HASH_CODE", hashCode);
        showCallUi("INTENT_ACTION_CALL_HEAD_CLICKED", args, transitionView);
    };
    @Nullable
    private ICallsApiListener mCallsListener = new CallsApiAdapter(){
        @Override
        public void onCallEnded(@NonNull CallInfo call, boolean avoidRatePrompt)
        {
            // Only calls ended with the rate prompt suppressed send the local
            // ACTION_KILL_CALL_ACTIVITY broadcast; other endings send nothing.
            if (avoidRatePrompt)
            {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_KILL_CALL_ACTIVITY"));
            }
        }
    };
    @Nullable
    private ICollaborationObserver mCollabListener = new CollabObserverAdapter()
    {
        @Override
        public void onVccsConnectionChanged(boolean connected)
        {
            if (connected)
            {
                // On connect, the call screen is requested only if a conference is being
                // monitored; shouldShowCall still makes the final decision.
                if(mController.getCollaborationCtrl().getEvents().getMonitoredConference() != null){
                    showCallUi("Collab connection state changed");
                }
            }
        }
    };
    
    @Nullable
    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter()
    {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state)
        {
            // Any non-idle state uses the state-change origin, which is the one origin
            // shouldShowCall does not treat as forced.
            if(state != IPhoneCtrlEvents.EPhoneState.eIdle)
            {
                showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED");
            }
            else
            {
                // Back at idle, the transfer and add-call flags are cleared so they are not
                // carried into the next call.
                mController.getPhoneCtrl().getEvents().setAboutToTransfer(false);
                mController.getPhoneCtrl().getEvents().setAboutToAddCall(false);
            }
        }

        @Override
        public void onForceCallUi()
        {
            // Checked here because a forced origin only needs a call count above zero to pass
            // shouldShowCall.
            if(mController.getPhoneCtrl().getEvents().getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle)
            {
                showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI");
            }
        }

        @Override
        public void onIncomingCallUiNeeded()
        {
            if(mController.getPhoneCtrl().getEvents().getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle)
            {
                showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED");
            }
        }
    };

    /**
     * Casts the instance registered through setInstance in onCreate.
     */
    public static BriaVoipService get()
    {
        return (BriaVoipService) ControllersService.get();
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate(), pid = " + android.os.Process.myPid());
        // The same component id is published with states 1 and 3 around setup here, and with 4 and
        // 6 followed by clear in onDestroy.
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 1);
        super.onCreate();
        // Registered before any listener can fire, so get() returns this service from inside the
        // callbacks.
        setInstance(this);

        mNotificationsHandler = BriaGraph.INSTANCE.getNotificationsHandler();
        mNotificationsHandler.setService(this);
        // The notifications handler gets the service before a controller exists;
        // notifyServiceAvailable follows once one is published.
        mNotificationsHandler.createTemporaryStatus();

        final Disposable disposable = ControllerObservable.getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(controller -> {
                    BriaVoipService.this.mController = controller;
                    mController.getPhoneCtrl().getObservable().attachObserver(mPhoneListener);
                    mController.getCollaborationCtrl().getObservable().attachObserver(mCollabListener);
                    mController.getCallHeadCtrl().getObservable().attachObserver(mCallHeadListener);
                    mController.getPhoneCtrl().getEvents().getCallsApi().addListener(mCallsListener);
                    mNotificationsHandler.notifyServiceAvailable(BriaVoipService.this);
                    // Runs the queued commands in order on the main thread, then clears the queue
                    // on completion. The returned disposable is kept so onDestroy can cancel the
                    // drain.
                    mDisposables.add(Observable.fromIterable(mPendingCommands)
                            .doOnComplete(mPendingCommands::clear)
                            .forEach(java.lang.Runnable::run));

                },
                e -> Log.e(TAG, "onCreate: Controllers failed to create", e));
        mDisposables.add(disposable);

        Log.i(TAG, "Service created");
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 3);
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // The command is wrapped as a Runnable so it can run now or wait in mPendingCommands until
        // the controller arrives.
        Runnable startCommandTask = getStartCommandTask(intent, flags);
        Preconditions.checkNotNull(startCommandTask, "Commands must not be null");

        if (mController == null)
        {
            mPendingCommands.add(startCommandTask);
        }
        else
        {
            startCommandTask.run();
        }

        ISettings settings = BriaGraph.INSTANCE.getSettings();
        // With no settings object, the service restarts as START_STICKY unless
        // isGoodDynamicsBuild(this) holds. If RestartOnCrash is false, it returns
        // START_NOT_STICKY.
        boolean restart = (settings == null ||
                settings.getBool(ESetting.RestartOnCrash)) &&
                !Utils.Build.isGoodDynamicsBuild(this);

        return restart ? START_STICKY : START_NOT_STICKY;
    }

    private void handleNotificationActions(@Nullable Intent intent)
    {
        if (intent != null)
        {
            // String.valueOf turns a null action into "null" so the switch cannot throw; actions
            // not listed are ignored.
            switch(String.valueOf(intent.getAction()))
            {
                case "NOTIFICATION_REPLY_ACTION":
                case "NOTIFICATION_MARK_AS_READ":
                case "NOTIFICATION_SNOOZE":
                case "NOTIFICATION_KEY_CALL_BACK":
                case "NOTIFICATION_ANSWER_CALL":
                case "NOTIFICATION_DECLINE_CALL":
                case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                case "NOTIFICATION_DISMISSED":
                    mNotificationsHandler.handleActions(intent);
                    break;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy(), pid = " + android.os.Process.myPid());
        super.onDestroy();
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 4);
        // After disposal the field is nulled, so this guard stops a second onDestroy from
        // dereferencing null.
        if (mDisposables != null && !mDisposables.isDisposed())
        {
            mDisposables.dispose();
            mDisposables = null;
        }
        // Listeners were attached only once a controller arrived, so there is nothing to detach
        // otherwise.
        if(mController != null)
        {
            mController.getPhoneCtrl().getObservable().detachObserver(mPhoneListener);
            mController.getCollaborationCtrl().getObservable().detachObserver(mCollabListener);
            mController.getPhoneCtrl().getEvents().getCallsApi().removeListener(mCallsListener);
            mController.getCallHeadCtrl().getObservable().detachObserver(mCallHeadListener);
        }
        mPhoneListener = null;
        mCallHeadListener = null;
        mCollabListener = null;
        // Commands that never ran because no controller arrived are dropped.
        mPendingCommands.clear();
        stopForeground(true);
        mController = null;
        setInstance(null);
        Log.i(TAG, "Sending service death broadcast");
        ComponentLifecycle.INSTANCE.publishComponentState(4194320, 6);
        ComponentLifecycle.INSTANCE.clear(4194320);
    }

    @Nullable
    private Runnable getStartCommandTask(final Intent intent, final int flags)
    {
        // The intent is read when the task runs, which may be later than onStartCommand. A null
        // intent leaves the action empty, so only the default branch is reached, and it does
        // nothing because "" never equals the package call action.
        return () -> {
            String action = "";
            Bundle extras = null;
            String intentSourceAppPackage = null;
            if (intent != null)
            {
                extras = intent.getExtras();
                action = String.valueOf(intent.getAction());
                intentSourceAppPackage = intent.getStringExtra("EXTRA_INTENT_SOURCE");
            }

            Log.d(TAG, "Start Command: intent = " + intent + "; flags = " + flags + "; source = " +
                    intentSourceAppPackage);
            // Notification actions are handled for every command, before and independently of the
            // switch below.
            handleNotificationActions(intent);

            switch (action)
            {
                case "COMMAND_SHUT_DOWN":
                    Log.i(TAG, "getStartCommandTask: Shut down requested");
                    stopSelf();
                    break;

                case "migrate":
                    Log.d("MigrateImport", "Received migrate request");
                    ((MigrateCtrl) mController.getMigrateCtrl()).migrateExport(intent);
                    break;

                case "ACTION_INTERACTIVE_STATE_CHANGED":
                    // Without the extra, the video controller's interactive state is left as it
                    // was instead of defaulting to false.
                    if (intent.hasExtra("INTERACTIVE_STATE_VALUE")) {
                        boolean isInteractive = intent.getBooleanExtra("INTERACTIVE_STATE_VALUE", false);
                        mController.getVideoCtrl().getEvents().setDeviceInteractiveState(isInteractive);
                    }
                    break;

                case "SHOW_CALL_UI":
                    showCallUi("ORIGIN_PUSH_MESSAGE");
                    break;

                case "DND_STATE_CHANGED":
                    showCallUi("DND_STATE_CHANGED");
                    break;

                default:
                    // Built from the package name at runtime; for package "a.b" the matching
                    // action is "a.b.action.CALL".
                    String PUSH_NOTIFICATION_ACTION_CALL = getPackageName() + ".action.CALL";
                    if(PUSH_NOTIFICATION_ACTION_CALL.equals(action))
                    {
                        final Intent appIntent = new Intent(BriaVoipService.this, MainActivity.class);
                        if(extras != null)
                        {
                            appIntent.putExtras(extras);
                        }
                        appIntent.setAction(PUSH_NOTIFICATION_ACTION_CALL);
                        appIntent.setData(intent != null ? intent.getData() : null);
                        // A service has no activity task of its own, so the new task flag is
                        // required to start an activity from it.
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // a service starts activities in a new task
                        startActivity(appIntent);
                    }
                    break;
            }
        };
    }

    /**
     * Decides whether showCallUi opens the call activity and updates mPreviousState as a side
     * effect. A collaboration connection with no conference call returns true before any phone
     * state is checked.
     */
    private boolean shouldShowCall(@NonNull String origin)
    {
        if (mController == null)
        {
            return false;
        }

        if (mController.getCollaborationCtrl().getEvents().hasVccsConnection() &&
                !mController.getCollaborationCtrl().getEvents().hasConferenceCall()) {
            return true;
        }

        boolean isInteractive = false;
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null)
        {
            // isInteractive is used from API 23 (M); older releases fall back to isScreenOn.
            isInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    powerManager.isInteractive() :
                    powerManager.isScreenOn();
        }
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock screen counts as non-interactive, so the heads-up branch below is skipped and
        // the full call screen is used.
        if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode())
        { // We are in the lock screen
            isInteractive = false;
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final EPhoneState currentState = mController.getPhoneCtrl().getEvents().getPhoneState();
        Log.d("LOG_TAG2","isInteractive: " + isInteractive);
        Log.d("LOG_TAG2","currentState: " + currentState);
        Log.d("LOG_TAG2","someValue: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Controllers.get().settings.getBool(ESetting.NotificationsUseHeadsUp) && nm != null &&
                nm.getNotificationChannel("incoming_calls_channel_id").getImportance() != NotificationManager.IMPORTANCE_NONE)
        );
        Log.d("LOG_TAG2","useHeadsUp: " + Controllers.get().settings.getBool(ESetting.NotificationsUseHeadsUp));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.d("LOG_TAG2", "otherValue: " + (nm.getNotificationChannel("incoming_calls_channel_id").getImportance() != NotificationManager.IMPORTANCE_NONE) );
        }
        // An incoming call on an unlocked, interactive screen is left to the heads-up notification
        // when heads-up is enabled, and on Oreo or later only if the incoming call channel's
        // importance is not NONE. The early return applies only on Lollipop or later and not on
        // EMUI or MIUI; otherwise execution falls through to the full screen.
        if (currentState == EPhoneState.eIncomingVoipCall && isInteractive &&
                ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Controllers.get().settings.getBool(ESetting.NotificationsUseHeadsUp)) ||
                 (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Controllers.get().settings.getBool(ESetting.NotificationsUseHeadsUp) && nm != null &&
                    nm.getNotificationChannel("incoming_calls_channel_id").getImportance() != NotificationManager.IMPORTANCE_NONE)) )
        { // We don't show call screen, push notification should do it's job instead

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Utils.System.isEMUI(this) && !Utils.System.isMIUI(this)) {
                Log.d("LOG_TAG2", "shouldShowCall: show HeadsUp notification");
                // Recording the state here makes a later event with the same incoming state not
                // count as a new transition.
                mPreviousState = currentState;
                return false;
            }
        }
        Log.d("LOG_TAG2", "shouldShowCall: show Incoming call screen");

        final boolean hasCalls = mController.getPhoneCtrl().getEvents().getCallCount() > 0;
        // True only on a change into incoming or ringing. For example, previous eIdle and current
        // eRinging gives true, but a second eRinging event gives false.
        final boolean hasActiveCall = currentState != mPreviousState &&
                (currentState == EPhoneState.eIncomingVoipCall || currentState == EPhoneState.eRinging);
        // Every origin except the state-change one counts as forced. For example,
        // "ORIGIN_PUSH_MESSAGE" only needs a call count above zero.
        final boolean isForced = !"CALL_ACT_ORIGIN_STATE_CHANGED".equals(origin);
        final boolean isForcedByCollaboration = "COLLABORATION_CALL_ORIGIN".equals(origin);
        final boolean dndCallAppeared = "DND_STATE_CHANGED".equals(origin) && Controllers.get().phone.getCallCount() > 0;
        // Ended and idle are both stored as eIdle, so the next incoming or ringing state is seen
        // as a new transition.
        if (currentState == EPhoneState.eCallEnded || currentState == EPhoneState.eIdle)
        {
            mPreviousState = EPhoneState.eIdle;
        }
        else
        {
            mPreviousState = currentState;
        }

        // Whatever the origin, the screen opens only while at least one call exists.
        return hasCalls && (hasActiveCall || isForced || dndCallAppeared || isForcedByCollaboration);
    }

    /**
     * Shorthand that passes no extra arguments and no transition view.
     */
    public void showCallUi(@NonNull String origin)
    {
        showCallUi(origin, null, null);
    }

    public void showCallUi(@NonNull String origin, @Nullable Bundle args,
                           @Nullable View transitionView)
    {
        // The request is logged with a stack trace and dropped; unlike start commands, it is not
        // queued for later.
        if (mController == null)
        {
            Log.e(TAG, "Cannot show call UI, controllers/observables not ready", new Exception("STACK"));
            return;
        }

        if (shouldShowCall(origin))
        {
            if (args == null)
            {
                args = new Bundle();
            }
            // The origin is written into the caller's Bundle in place, or into a new one when none
            // was given.
            args.putString("CALL_ACTIVITY_ORIGIN", origin);
            final Intent appIntent = new Intent(this, CallActivity.class);
            // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP closes any
            // activities above an existing call activity instance.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.setAction(Intent.ACTION_VIEW);
            appIntent.putExtra("AVOID_WIZARD", true);
            appIntent.putExtras(args);

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with
            // request code -1. The options bundle carries the reveal animation from the transition
            // view.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    -1,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                    Orion.get().getRevealActivityBundle(transitionView, false));

            // The send is posted to the main looper, so it runs after the current main-thread
            // message finishes.
            new Handler(Looper.getMainLooper()).post(() -> {
                try
                {
                    pendingIntent.send(BriaVoipService.this, -1, appIntent);
                }
                catch (PendingIntent.CanceledException e)
                {
                    Log.e(TAG, "showCallUi: Failed.", e);
                    Log.d("LOG_TAG2", "showCallUi: Failed.", e);
                }
            });
            Log.i(TAG, "Starting call activity, origin is " + origin);
            Log.d("LOG_TAG2", "Starting call activity, origin is " + origin);
        }
        else
        {
            Log.w(TAG, "State is idle, not showing call activity.");
            Log.d("LOG_TAG2", "State is idle, not showing call activity");
        }
    }

    /**
     * Emits true when the wrapper receives onPushInitiatedShutdown. The emitter is stored before
     * prepareAppShutdown is called, so a callback that arrives at once still reaches it.
     */
    private Single<Boolean> getPushRegisterSingle(final PushObserverWrapper wrapper)
    {
        return Single.create(emitter -> {
            wrapper.setEmitter(emitter);
            Log.d(TAG, "prepareAppShutdown called");
            Controllers.get().push.prepareAppShutdown();
        });
    }

    /**
     * Bridges the push observer callbacks to the Single in getPushRegisterSingle; only the
     * shutdown callback emits.
     */
    private class PushObserverWrapper implements IPushCtrlObserver
    {
        private SingleEmitter<Boolean> mEmitter;

        public void setEmitter(SingleEmitter<Boolean> emitter)
        {
            mEmitter = emitter;
        }

        @Override
        public void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status)
        {
            // Nothing to do.
        }

        @Override
        public void onPushTestStatus(boolean isSuccess, String pnsHandle)
        {
            // Nothing to do.
        }

        @Override
        public void onPushInitiatedShutdown()
        {
            Log.d(TAG, "onPushInitiatedShutdown");
            // A shutdown callback that arrives before setEmitter has been called is dropped.
            if (mEmitter != null)
            {
                mEmitter.onSuccess(true);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "BriaVoipService: onTaskRemoved (" + rootIntent + ")");

        // From Oreo (API 26) on, the method returns here, so the shutdown sequence below runs only
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return;
        }

        if (Controllers.isDestroyed())
        {
            Log.d(TAG, "onTaskRemoved: controllers not present");
            return;
        }

        // Only tasks whose root intent is ACTION_MAIN trigger the hang-up and push shutdown.
        if (rootIntent != null && Intent.ACTION_MAIN.equals(rootIntent.getAction()))
        {
            if (Controllers.get().phone.getCallCount() > 0)
            {
                Controllers.get().phone.hangupAll();
            }
            PushObserverWrapper wrapper = new PushObserverWrapper();
            // Attached before the Single subscribes, so the shutdown callback has an observer to
            // reach.
            Observables.get().push.attachObserver(wrapper);

            try
            {
                // Blocks the calling thread for up to five seconds. A timeout surfaces as an
                // exception, which the catch below logs.
                Boolean isSubscribeOk = getPushRegisterSingle(wrapper)
                        .timeout(5, TimeUnit.SECONDS)
                        .blockingGet();

                if (isSubscribeOk)
                {
                    Log.d(TAG, "onTaskRemoved : Push succeeded");
                }
                else
                {
                    Log.e(TAG,  "onTaskRemoved : Push subscribe failure");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "onTaskRemoved : Push subscribe error - " + e.toString());
            }
            // Detached after success, timeout or error alike.
            Observables.get().push.detachObserver(wrapper);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                stopForeground(true);
            }
            BriaGraph.INSTANCE.getNotificationManager().cancelAll();
        }
        Log.d(TAG, "onTaskRemoved done");
    }
}
