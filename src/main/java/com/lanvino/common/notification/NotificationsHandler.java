/*
 * Turns events from the account, call, call-log, messaging, presence, push and settings
 * controllers into Android notifications, and handles the intents that their buttons and
 * dismissals send back. The constructor creates the notification channels and then waits for the
 * controllers stream. When the stream emits, the handler caches controller interfaces, reads the
 * per-category switches, attaches itself as an observer and starts the message streams. Each
 * update method fills the shared mNotificationParams through updateNotificationParams, and
 * createNotificationBuilder and createNotification read it in that order. Posted ids are recorded
 * per type in mActiveNotificationsMap, which the cancel paths consult.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.IContactsCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.CallNotification;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.common.util.im.ParticipantsSet;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance is both the observer registered with each controller and the target of
 * handleActions for intents raised from its own notifications. The controllers subscription, both
 * message streams and the delayed cancels all deliver on the main thread. The two AtomicBoolean
 * flags let the service and the controllers arrive in either order.
 */
public class NotificationsHandler implements
        IAccountsCtrlObserver,
        ISettingsObserver,
        ICommLogCtrlObserver,
        IProvisioningCtrlObserver,
        INotificationsHandler,
        ICallsApiListener,
        IPresenceCtrlObserver,
        IPushCtrlObserver
{
    private static final String TAG = "NotificationsHandler";

    /**
     * Joins and splits the missed-call secondaryText, which holds the caller number followed by
     * the account. For example, "5551234 acct1" splits into index 0 "5551234" and index 1 "acct1".
     * Both parts must be free of spaces for those indexes to line up.
     */
    private static final String SEPARATOR = " ";

    /**
     * Extras keys written by createOnDismissedIntent and read back in the "NOTIFICATION_DISMISSED"
     * case of handleActions. Together they carry the id and the type of the notification the user
     * swiped away.
     */
    public static final String NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";
    public static final String NOTIFICATION_DISMISSED_TYPE = "notification_dismissed_type";

    /**
     * Each *_OLD id is deleted in createNotificationChannels and its *_ID partner is created in
     * its place. For the IM pair, the old channel's sound and vibration are copied to the summary
     * channel before the old channel is deleted.
     */
    private static final String VOICE_MAIL_CHANNEL_ID_OLD = "voice_mail_channel_id";
    private static final String VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id_updated";

    private static final String CALL_HISTORY_CHANNEL_ID_OLD = "call_history_channel_id";
    private static final String CALL_HISTORY_CHANNEL_ID = "call_history_channel_id_updated";

    private static final String IM_CHANNEL_ID_OLD = "im_channel_id";
    private static final String IM_CHANNEL_ID = "im_channel_id_updated";

    /**
     * Public channel for the IM and SMS group summaries built by createSummaryBuilder. Because
     * children use GROUP_ALERT_SUMMARY, this channel rather than IM_CHANNEL_ID decides how new
     * messages sound on API 26 and later.
     */
    public static final String IM_SUMMARY_CHANNEL_ID = "im_summary_channel_id";
    private static final String CALL_CHANNEL_ID = "calls_channel_id";
    /**
     * Public, high-importance channel for ringing incoming calls. updateNotificationParams
     * switches to INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID when NotificationsUseHeadsUp is off,
     * and to INCOMING_CALL_SILENT_CHANNEL_ID for the IncomingCallSilent type.
     */
    public static final String INCOMING_CALL_CHANNEL_ID = "incoming_calls_channel_id";
    private static final String INCOMING_CALL_SILENT_CHANNEL_ID = "incoming_calls_silent_channel_id";
    private static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_without_headsup_channel_id";
    private static final String REMINDERS_CHANNEL_ID = "reminders_channel_id";
    private static final String REQUESTS_CHANNEL_ID = "requests_channel_id";
    private static final String CONNECTIVITY_CHANNEL_ID = "connectivity_channel_id";
    private static final String SERVICE_MESSAGES_CHANNEL_ID = "service_messages_channel_id";
    private static final int MAX_COUNT_GZ_CHANGE = 10;
    /**
     * Fixed id for the ongoing account-status notification. String.hashCode is specified by the
     * language, so the value is the same on every run. The same id is passed to startForeground,
     * to postNotification and to cancel, so each status rebuild replaces the previous one.
     */
    private final static int SERVICE_NOTIFICATION_ID = "SERVICE_NOTIFICATION_ID".hashCode();
    /**
     * Controller references below stay null until the controllers subscription in the constructor
     * runs. Every method that dereferences them assumes that subscription has already completed.
     */
    private Context mAppContext;
    private IAccountsCtrlActions mAccountsC;
    private ISettingsCtrlActions mSettingsC;
    private IProvisioningCtrlActions mProvisioningC;
    private IRemoteSyncCtrlActions mRemoteSyncC;
    private ICommLogCtrlEvents mCallLogC;
    private IImCtrlEvents mImC;
    private IPhoneCtrlEvents mPhoneC;
    private IBroadworksCtrlActions mBroadworksC;
    private IContactsCtrlEvents mContactsC;
    private IPresenceCtrlEvents mPresenceC;
    private NetworkModule mNetworkModule;

    /**
     * Weak reference so the handler does not keep the Service alive. getService can therefore
     * return null at any time, and every caller checks for that before calling startForeground or
     * stopForeground.
     */
    private WeakReference<Service> mServiceInstance;
    /**
     * Shared scratch record for the notification being built. updateNotificationParams overwrites
     * most fields, while data and imConversationId are written directly by callers and survive
     * between builds. Building two notifications must therefore happen one after the other, never
     * interleaved.
     */
    private final NotificationParams mNotificationParams = new NotificationParams();
    /**
     * Main-looper handler used to run the snooze re-post and to remove the reply confirmation one
     * second after it is shown.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by setService when a Service arrives. The constructor's subscription checks it to decide
     * whether setupNotifications can run immediately.
     */
    private AtomicBoolean mServiceAvailable = new AtomicBoolean(false);
    /**
     * Set at the end of controller loading. notifyServiceAvailable checks it so that
     * setupNotifications never runs before the controllers exist.
     */
    private AtomicBoolean mInitializationComplete = new AtomicBoolean(false);
    public final NotificationManagerCompat mNotificationManager;
    /**
     * Category switches that start out true. They are overwritten from settings when the
     * controllers load and again in onSettingsChanged. Event handlers read these cached values
     * instead of querying settings on every event.
     */
    private boolean mNotificationsEnabled = true;
    private boolean mNotificationsStatusEnabled = true;
    private boolean mNotificationsActiveCallEnabled = true;
    private boolean mNotificationsMissedCallEnabled = true;
    private boolean mNotificationsVoicemailEnabled = true;
    private boolean mNotificationsIMEnabled = true;
    private boolean mNotificationsSMSEnabled = true;
    private boolean mNotificationsBuddyRequestEnabled = true;

    /**
     * Maps each notification type to the ids currently posted for it. The sets are created lazily,
     * on first post for a type. cancelNotifications(type) empties a set but keeps its key, whereas
     * cancelNotifications() with no argument removes every entry.
     */
    private HashMap<ENotificationType, Set<Integer>> mActiveNotificationsMap = new HashMap<>();
    /**
     * Total unread count recorded at the last message refresh. A larger current count means a new
     * message arrived, which enables sound and vibration. For example, going from 3 to 4 counts as
     * new, while 4 to 4 does not.
     */
    private int mUnreadCount = 0;
    /**
     * Negative ids keep the IM summary, the reply confirmation and the SMS summary apart from
     * type-ordinal ids, which start at 0, and from the positive offset-based ids used per call,
     * conversation and transfer.
     */
    private final int GROUP_SUMMARY_ID_IM = -1;
    private final int REPLY_STATUS_ID = -2;
    private final int GROUP_SUMMARY_ID_SMS = -3;
    /**
     * Latest orientation reported by the gravity listener. It is None until the first reading
     * after registration, and onCallEnded resets it to None.
     */
    public ESensorDevice mCurrentFacing;

    /**
     * Message data source. It is replaced on login in onProvisioningStateChanged, and
     * listenImDataObservables must then run again so the streams follow the new instance.
     */
    private IImData mImData;
    /**
     * Conversation id mapped to the unread messages currently shown. Each refresh replaces these
     * maps. shouldFireNotification compares a new grouping against them to decide whether anything
     * new would be shown.
     */
    private Map<Long, List<InstantMessageData>> mCurrentImNotificationMap = new HashMap<>();
    private Map<Long, List<InstantMessageData>> mCurrentFileTransferNotificationMap = new HashMap<>();
    /**
     * File-transfer builders keyed by notification id. Progress updates reuse the stored builder
     * and change only its text. Entries are removed whenever those transfer notifications are
     * cancelled.
     */
    private Map<Integer, NotificationCompat.Builder> mCachedBuilders = new HashMap<>();
    private SensorManager mSensorManager;
    /**
     * Holds only the most recently scheduled snooze re-post. destroy removes exactly this runnable
     * from mHandler.
     */
    private Runnable mSnoozeRunnable;
    private IObservable<IProvisioningCtrlObserver> mProvisioningO;
    private IObservable<IAccountsCtrlObserver> mAccountsO;
    private IObservable<IPresenceCtrlObserver> mPresenceO;
    private IObservable<IPushCtrlObserver> mPushO;
    private IObservable<IRemoteSyncCtrlObserver> mRemoteSyncO;
    private IObservable<ICommLogCtrlObserver> mCallLogO;
    private CompositeDisposable mCompositeDisposable;
    private Disposable mControllersDisposable;
    /**
     * Passed to attachObserver as the settings whose changes this handler subscribes to. A setting
     * read elsewhere but missing from this set, such as NotificationsUseHeadsUp, is re-read on
     * each use instead.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.NotificationsEnabled,
            ESetting.BatterySaver,
            ESetting.ImPresence,
            ESetting.Sms,
            ESetting.NotificationsStatusEnabled,
            ESetting.NotificationsActiveCallEnabled,
            ESetting.NotificationsMissedCallEnabled,
            ESetting.NotificationsVoicemailEnabled,
            ESetting.NotificationsIMEnabled,
            ESetting.NotificationsSMSEnabled,
            ESetting.NotificationsBuddyRequestEnabled,
            ESetting.NotificationsRemoteDebugEnabled);

    private float mGZ = 0;
    private int mEventCountSinceGZChanged = 0;

    /**
     * Call ids of the current conference. The set's identity hash serves as the conference
     * notification id, so the same object must be cleared, never replaced, for that id to stay
     * stable between updates and onCallEnded.
     */
    private Set<Integer> mConferenceSet = new HashSet<>();
    /**
     * Last voicemail total shown. updateNewVoicemailNotification returns early when asked to show
     * the same count again.
     */
    private int mNewVoicemailCount = 0;
    /**
     * Post time per notification id, written by postNotification. cancelTime uses it to delay a
     * cancel until at least 1000 ms after the matching post.
     */
    private Map<Integer, Long> mNotificationLiveTimeMap = new HashMap<>();
    /**
     * Gravity listener used while an incoming call rings. Turning the device face down silences
     * the ringing through stopRinging.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The listener is registered in onNewCall only for the default gravity sensor. Events
            // from any other sensor therefore fail this comparison and are ignored.
            Sensor aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensorEvent.sensor == aSensor) {
                boolean aDown = false;
                // values[2] is the z-axis component of gravity. A value below this threshold means
                // gravity points out through the screen side, so the device is lying face down.
                if (sensorEvent.values[2] < -9.316318f) {
                    aDown = true;
                }
                if (aDown) {
                    // Ringing stops only on a transition from FaceUp to down. A first reading that
                    // is already face down moves None to FaceDown without calling stopRinging, so
                    // a phone lying face down when the call arrives keeps ringing.
                    if (mCurrentFacing == ESensorDevice.FaceUp) {
                        Log.d("LOG_TAG", "onSensorChanged");
                        stopRinging();
                    }
                    if (mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN");
                        mCurrentFacing = ESensorDevice.FaceDown;
                    }
                } else {
                    if (mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP");
                        mCurrentFacing = ESensorDevice.FaceUp;
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no need to check anything here
        }
    };

    /**
     * Orientation states for the listener: None means no reading since the sensor was registered
     * or since the last call ended.
     */
    public enum ESensorDevice {
        None, FaceDown, FaceUp
    }

    /**
     * Channels are created synchronously here, so they exist before anything is posted on API 26
     * and later. Everything that needs controllers is deferred into the subscription, which runs
     * on the main thread. A failure there is only logged, and the controller fields then stay
     * null.
     */
    public NotificationsHandler(@NonNull Context context, @NonNull Observable<Controller> controllersObservable,
                                NotificationManagerCompat manager) {
        // The application context is kept instead of the given context, so a passed-in Activity is
        // not retained for the lifetime of this handler.
        mAppContext = context.getApplicationContext();
        mNotificationManager = manager;
        createNotificationChannels(context);
        mControllersDisposable = controllersObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(controllers -> {
                    mSettingsC = (ISettingsCtrlActions) controllers.getSettingsCtrl().getEvents();
                    mProvisioningC = (IProvisioningCtrlActions) controllers.getProvisioningCtrl().getEvents();
                    mPhoneC = (IPhoneCtrlEvents) controllers.getPhoneCtrl().getEvents();
                    mRemoteSyncC = (IRemoteSyncCtrlActions) controllers.getRemoteSyncCtrl().getEvents();
                    mAccountsC = (IAccountsCtrlActions) controllers.getAccountsCtrl().getEvents();
                    mPresenceC = (IPresenceCtrlEvents) controllers.getPresenceCtrl().getEvents();
                    mContactsC = (IContactsCtrlEvents) controllers.getContactsCtrl().getEvents();
                    mImC = (IImCtrlEvents) controllers.getImCtrl().getEvents();
                    mBroadworksC = (IBroadworksCtrlActions) controllers.getBroadworksCtrl().getEvents();
                    // isLocalCallLog reads mBroadworksC and mSettingsC, so this line must stay
                    // after both are assigned above. The same choice is repeated for mCallLogO so
                    // the observer attaches to the controller whose events are read.
                    mCallLogC = (ICommLogCtrlEvents) (isLocalCallLog() ? controllers.getLocalCommLogCtrl() : controllers.getBroadWorksCommLogCtrl()).getEvents();

                    mRemoteSyncO = controllers.getRemoteSyncCtrl().getObservable();
                    mProvisioningO = controllers.getProvisioningCtrl().getObservable();
                    mAccountsO = controllers.getAccountsCtrl().getObservable();
                    mPresenceO = controllers.getPresenceCtrl().getObservable();
                    mPushO = controllers.getPushCtrl().getObservable();
                    mCallLogO = (isLocalCallLog() ? controllers.getLocalCommLogCtrl() : controllers.getBroadWorksCommLogCtrl()).getObservable();

                    // Assigned before checkNotificationsEnabled, which queries it. That query is
                    // wrapped in a try block, so a missing module is logged rather than crashing.
                    mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

                    // The master switch includes the battery-saver rule, so it is computed by
                    // checkNotificationsEnabled. The per-category switches are plain boolean
                    // settings.
                    mNotificationsEnabled = checkNotificationsEnabled();
                    mNotificationsStatusEnabled = mSettingsC.getBool(ESetting.NotificationsStatusEnabled);
                    mNotificationsActiveCallEnabled = mSettingsC.getBool(ESetting.NotificationsActiveCallEnabled);
                    mNotificationsMissedCallEnabled = mSettingsC.getBool(ESetting.NotificationsMissedCallEnabled);
                    mNotificationsVoicemailEnabled = mSettingsC.getBool(ESetting.NotificationsVoicemailEnabled);
                    mNotificationsIMEnabled = mSettingsC.getBool(ESetting.NotificationsIMEnabled);
                    mNotificationsSMSEnabled = mSettingsC.getBool(ESetting.NotificationsSMSEnabled);
                    mNotificationsBuddyRequestEnabled = mSettingsC.getBool(ESetting.NotificationsBuddyRequestEnabled);
                    // mImData and a fresh CompositeDisposable must both exist before
                    // listenImDataObservables clears the disposable and subscribes to mImData.
                    mImData = mImC.getImData();
                    mCompositeDisposable = new CompositeDisposable();
                    listenImDataObservables();
                    mProvisioningO.attachObserver(this);
                    mAccountsO.attachObserver(this);
                    mSettingsC.attachObserver(this, mObservedSettings);
                    mPresenceO.attachObserver(this);
                    mPushO.attachObserver(this);
                    mCallLogO.attachObserver(NotificationsHandler.this);
                    mPhoneC.getCallsApi().addListener(this);

                    // Baseline taken from the current data, so messages already unread at startup
                    // do not count as new and do not trigger sound on the first refresh.
                    mUnreadCount = mImData.getNumberOfUnreadMessages();
                    mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);

                    // If the service arrived first, notifyServiceAvailable skipped setup because
                    // initialization was incomplete. This check is the other half of that
                    // handshake, and it runs before the flag is set on the next line.
                    if (mServiceAvailable.get()) {
                        setupNotifications();
                    }
                    mInitializationComplete.set(true);
                    // The screen-off receiver is registered only after initialization completes.
                    // destroy unregisters it.
                    listenForScreenTurningOff();
                }, exception -> Log.e(TAG, "NotificationsHandler: Failed to load controllers", exception));
    }

    @Override
    public void destroy() {
        Log.d(TAG, "die: Destroying NotificationHandler");
        if (mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
            mControllersDisposable.dispose();
            mControllersDisposable = null;
        }
        // Unregisters the receiver registered by listenForScreenTurningOff, then drops any pending
        // snooze re-post.
        mAppContext.unregisterReceiver(mScreenOff);
        mHandler.removeCallbacks(mSnoozeRunnable);
        Service service = getService();
        if (service != null) {
            // Leaves the foreground state and removes its notification, whichever notification
            // currently serves as the foreground one.
            service.stopForeground(true);
        }
        cancelNotifications();
        mAccountsO.detachObserver(this);
        mSettingsC.detachObserver(this);
        mProvisioningO.detachObserver(this);
        mPresenceO.detachObserver(this);
        mPushO.detachObserver(this);
        mCallLogO.detachObserver(this);
        mPhoneC.getCallsApi().removeListener(this);
        mCompositeDisposable.dispose();
        if (mServiceInstance != null) {
            // Clears the weak reference so getService returns null from now on.
            mServiceInstance.clear();
        }
        Log.d(TAG, "die: Destroyed NotificationHandler");
    }

    /**
     * Rebuilds both IM subscriptions. clear() first drops the ones bound to an earlier mImData,
     * which matters when login swaps mImData. Both subscriptions are delivered on the main
     * thread.
     */
    private void listenImDataObservables() {
        mCompositeDisposable.clear();
        // sample emits at most the latest change every 500 ms, so a burst of data changes produces
        // one refresh per window. Which unread list is refreshed depends on which of IM and SMS is
        // enabled; with neither enabled, nothing is refreshed.
        Disposable onDataChanged = mImData.getObservableOnDataChanged()
                .sample(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    if (mSettingsC.getBool(ESetting.ImPresence) && mSettingsC.getBool(ESetting.Sms)) {
                        updateUnreadMessagesNotification(mImData.getUnreadMessages(), true);
                    } else if (mSettingsC.getBool(ESetting.ImPresence)) {
                        updateUnreadMessagesNotification(mImData.getUnreadIMs(), true);
                    } else if (mSettingsC.getBool(ESetting.Sms)) {
                        updateUnreadMessagesNotification(mImData.getUnreadSMSs(), true);
                    }
                }, e -> Log.e(TAG, "Throwable " + e.getMessage()));
        mCompositeDisposable.add(onDataChanged);
        // debounce waits until counter changes pause for 500 ms. The second argument is true only
        // when the list is at least as long as mUnreadCount. For example, with a recorded count of
        // 4 and a new list of 3, the refresh happens silently.
        Disposable onCounterChanged = mImData.getObservableOnCounterChanged()
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(unreadMessages -> {
                    if (mImData != null) {
                        updateUnreadMessagesNotification(unreadMessages, mUnreadCount <= unreadMessages.size());
                    }
                }, e -> Log.e(TAG, "Throwable " + e.getMessage()));
        mCompositeDisposable.add(onCounterChanged);
    }

    @Nullable
    private Service getService() {
        // Returns null both before any service was set and after the Service has been collected or
        // destroy cleared the reference.
        return mServiceInstance == null ? null : mServiceInstance.get();
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        // Changing the master switch or battery saver recomputes mNotificationsEnabled and cancels
        // every tracked notification. The later refreshes that apply the new value rebuild what
        // should still show.
        if (settings.contains(ESetting.NotificationsEnabled) ||
                settings.contains(ESetting.BatterySaver)) {
            mNotificationsEnabled = checkNotificationsEnabled();
            cancelNotifications();
        }
        // Turning the IM feature off removes IM conversations from the current maps before
        // cancelling. If the feature is turned back on, shouldFireNotification sees those
        // conversations as new and posts them again.
        if (settings.contains(ESetting.ImPresence) && !mSettingsC.getBool(ESetting.ImPresence)) {
            clearMessagesFromCurrentMap(true);
            cancelNotifications(ENotificationType.UnreadIM);
            cancelNotifications(ENotificationType.FileTransfer);
            cancelNotifications(ENotificationType.FileTransferMultiple);
        }
        if (settings.contains(ESetting.Sms) && !mSettingsC.getBool(ESetting.Sms)) {
            clearMessagesFromCurrentMap(false);
            cancelNotifications(ENotificationType.UnreadSMS);
        }
        List<InstantMessageData> unreadMessages = new ArrayList<>();
        // A feature switched on in this change makes its unread messages appear at once, with
        // sound and vibration allowed.
        if (settings.contains(ESetting.ImPresence) && mSettingsC.getBool(ESetting.ImPresence)) {
            unreadMessages = mImData.getUnreadIMs();
        }
        if (settings.contains(ESetting.Sms) && mSettingsC.getBool(ESetting.Sms)) {
            unreadMessages = mImData.getUnreadSMSs();
        }
        if (unreadMessages.size() > 0) {
            updateUnreadMessagesNotification(unreadMessages, true);
        }
        // On API 26 and later with a service, the status notification is the foreground
        // notification, so only stopForeground(true) removes it. Otherwise it was posted directly
        // and is cancelled by its id.
        if (settings.contains(ESetting.NotificationsStatusEnabled)) {
            mNotificationsStatusEnabled = mSettingsC.getBool(ESetting.NotificationsStatusEnabled);
            if (mNotificationsStatusEnabled) {
                updateAccountNotification();
            } else {
                Service service = getService();
                if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    service.stopForeground(true);
                } else {
                    mNotificationManager.cancel(SERVICE_NOTIFICATION_ID);
                }
            }
        }
        if (settings.contains(ESetting.NotificationsActiveCallEnabled)) {
            mNotificationsActiveCallEnabled = mSettingsC.getBool(ESetting.NotificationsActiveCallEnabled);
            // Re-enabling redraws the current active call. Disabling cancels every Call
            // notification. Below API 26 it also leaves foreground, because there
            // createNotification posts the call notification through startForeground.
            if (mNotificationsActiveCallEnabled) {
                updatePhoneNotification(mPhoneC.getCallsApi().getActiveCall());
            } else {
                cancelNotifications(ENotificationType.Call);
                Service service = getService();
                if (service != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    service.stopForeground(true);
                }
            }
        }
        if (settings.contains(ESetting.NotificationsMissedCallEnabled)) {
            mNotificationsMissedCallEnabled = mSettingsC.getBool(ESetting.NotificationsMissedCallEnabled);
            // Re-enabling shows the missed-call notification only when the call log reports at
            // least one missed call. The notification id is the MissedCall ordinal, which is what
            // the cancel below uses.
            if (mNotificationsMissedCallEnabled) {
                int missedCallsCount = mCallLogC.getMissedCallCount();
                if (missedCallsCount > 0) {
                    updateMissedCallNotification(missedCallsCount);
                }
            } else {
                mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
            }
        }
        if (settings.contains(ESetting.NotificationsVoicemailEnabled)) {
            mNotificationsVoicemailEnabled = mSettingsC.getBool(ESetting.NotificationsVoicemailEnabled);
            // Passes the current total. updateNewVoicemailNotification still returns early if that
            // total equals mNewVoicemailCount.
            if (mNotificationsVoicemailEnabled) {
                updateNewVoicemailNotification(mAccountsC.getTotalVMCount());
            } else {
                mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
            }
        }
        if (settings.contains(ESetting.NotificationsIMEnabled)) {
            mNotificationsIMEnabled = mSettingsC.getBool(ESetting.NotificationsIMEnabled);
            // The false argument rebuilds existing IM notifications without sound or vibration.
            if (mNotificationsIMEnabled) {
                updateUnreadMessagesNotification(mImData.getUnreadIMs(), false);
            } else {
                clearMessagesFromCurrentMap(true);
                cancelNotifications(ENotificationType.UnreadIM);
                cancelNotifications(ENotificationType.FileTransfer);
                cancelNotifications(ENotificationType.FileTransferMultiple);
            }
        }
        if (settings.contains(ESetting.NotificationsSMSEnabled)) {
            mNotificationsSMSEnabled = mSettingsC.getBool(ESetting.NotificationsSMSEnabled);
            if (mNotificationsSMSEnabled) {
                updateUnreadMessagesNotification(mImData.getUnreadSMSs(), false);
            } else {
                clearMessagesFromCurrentMap(false);
                cancelNotifications(ENotificationType.UnreadSMS);
            }
        }
        if (settings.contains(ESetting.NotificationsBuddyRequestEnabled)) {
            mNotificationsBuddyRequestEnabled = mSettingsC.getBool(ESetting.NotificationsBuddyRequestEnabled);
            // Passing false makes updateBuddySubscReqNotification take its cancel branch.
            // Re-enabling therefore shows nothing until the next new request arrives through
            // onBuddyRequestNumberChanged.
            if (mNotificationsBuddyRequestEnabled) {
                updateBuddySubscReqNotification(false);
            } else {
                mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
            }
        }
    }

    /**
     * @param isIm true if IM
     */
    private void clearMessagesFromCurrentMap(boolean isIm) {
        // Uses the explicit iterator's remove, so entries can be deleted while iterating without a
        // ConcurrentModificationException. Entries whose conversation lookup returns null are
        // kept.
        Iterator<Map.Entry<Long, List<InstantMessageData>>> imMap = mCurrentImNotificationMap.entrySet().iterator();
        while (imMap.hasNext()) {
            ImConversationData conversationById = mImData.getConversationById(imMap.next().getKey());
            if (conversationById != null && ((isIm && conversationById.isImType()) || (!isIm && conversationById.isSMSType()))) {
                imMap.remove();
            }
        }
        Iterator<Map.Entry<Long, List<InstantMessageData>>> fileMap = mCurrentFileTransferNotificationMap.entrySet().iterator();
        while (fileMap.hasNext()) {
            ImConversationData conversationById = mImData.getConversationById(fileMap.next().getKey());
            if (conversationById != null && ((isIm && conversationById.isImType()) || (!isIm && conversationById.isSMSType()))) {
                fileMap.remove();
            }
        }
    }

    @Override
    public void notifyServiceAvailable(@NonNull Service service) {
        setService(service);
        if (mInitializationComplete.get()) {
            setupNotifications();
        }
    }

    /**
     * Only the first call stores a service. Later calls leave the stored reference and the flag as
     * they are.
     */
    public void setService(@NonNull Service service) {
        if (!mServiceAvailable.get()) {
            mServiceAvailable.set(true);
            mServiceInstance = new WeakReference<>(service);
        }
    }

    @Override
    public void setupNotifications() {
        // if not - we don't need to create them at all
        if (!checkNotificationsEnabled()) {
            return;
        }

        Service service = getService();
        // Below API 26, leaves foreground before updateAccountNotification reposts the status
        // notification through postNotification.
        if (service != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            service.stopForeground(true);
        }

        updateAccountNotification();

        // When provisioning is a feature, missed calls and messages are shown only after login.
        // Without the feature, they are always rebuilt here.
        if (!mSettingsC.getBool(ESetting.FeatureProvisioning) ||
                (mProvisioningC.getLoginState() == EProvisioningState.LoggedIn)) {
            int missedCallsCount = mCallLogC.getMissedCallCount();
            if (missedCallsCount > 0) {
                updateMissedCallNotification(missedCallsCount);
            }

            if (mImData != null) {
                List<InstantMessageData> unreadMessages = new ArrayList<>();

                // The unread list follows the enabled features: both gives every unread message,
                // one gives only its own kind, and neither leaves the list empty so nothing is
                // posted.
                if (mSettingsC.getBool(ESetting.ImPresence) && mSettingsC.getBool(ESetting.Sms)) { // both
                    unreadMessages = mImData.getUnreadMessages();
                } else if (mSettingsC.getBool(ESetting.ImPresence) && !mSettingsC.getBool(ESetting.Sms)) { // only Presence
                    unreadMessages = mImData.getUnreadIMs();
                } else if (!mSettingsC.getBool(ESetting.ImPresence) && mSettingsC.getBool(ESetting.Sms)) { // only SMS
                    unreadMessages = mImData.getUnreadSMSs();
                }
                if (unreadMessages.size() > 0) {
                    updateUnreadMessagesNotification(unreadMessages, true);
                }
            }
        }
    }

    /**
     * Posts a minimal-priority ongoing placeholder under SERVICE_NOTIFICATION_ID.
     * updateAccountNotification later replaces it under the same id. On API 26 and later it goes
     * through startForeground when a service is set.
     */
    public void createTemporaryStatus() {
        String tickerText = mAppContext.getString(R.string.tStatusBarNotification);
        String contentTitle = mAppContext.getString(R.string.tStartingApplication);
        int icon = R.drawable.ic_stat_notify_notregistered;
        int notificationID = SERVICE_NOTIFICATION_ID;
        long now = System.currentTimeMillis();
        ENotificationType notificationType = ENotificationType.Ongoing;
        int priority = NotificationCompat.PRIORITY_MIN;
        String action = "NOTIFICATION_STATUS_TEMPORARY";

        updateNotificationParams(notificationID, icon, null, tickerText,
                contentTitle, null, -1,
                action, notificationType, null, false, priority, now);

        // For the Ongoing type, createNotificationBuilder posts the notification itself, so the
        // returned builder is not passed on.
        createNotificationBuilder();
    }

    /**
     * Cancels every recorded id of every type, then empties the map. Each cancel may be delayed by
     * cancelTime.
     */
    private void cancelNotifications() {
        if (!mActiveNotificationsMap.isEmpty()) {
            for(Map.Entry<ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
                ENotificationType type = entry.getKey();
                for (Integer id : mActiveNotificationsMap.get(type)) {
                    cancelNotification(id);
                }
            }
            mActiveNotificationsMap.clear();
        }
    }

    /**
     * Cancels each id of one type and drops any cached transfer builder for it. The now-empty set
     * stays in the map under its type.
     */
    private void cancelNotifications(ENotificationType type) {
        if (mActiveNotificationsMap.containsKey(type)) {
            for (Integer id : mActiveNotificationsMap.get(type)) {
                cancelNotification(id);
                if (mCachedBuilders.containsKey(id)) {
                    mCachedBuilders.remove(id);
                }
            }
            mActiveNotificationsMap.get(type).clear();
        }
    }

    /**
     * Cancels the id only when a set exists for the given type, then removes it from that set. The
     * surrounding log lines print the map before and after the cancel.
     */
    private void cancelNotifications(int notificationID, ENotificationType type) {
        Log.d("LOG_TAG", "Type: " + type.name() + ", notificationID: " + notificationID);
        for (Map.Entry<ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
            Log.d("LOG_TAG", "notification type: " + entry.getKey().name() + ", set: " + entry.getValue().toString());
        }
        if (mActiveNotificationsMap.containsKey(type)) {
            cancelNotification(notificationID);
            mActiveNotificationsMap.get(type).remove(notificationID);
        }
        for (Map.Entry<ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
            Log.d("LOG_TAG", "AFTER cancel notification type: " + entry.getKey().name() + ", set: " + entry.getValue().toString());
        }
    }

    /**
     * On API 24 (N) and later, each conversation has its own id, for example conversation 42 maps
     * to 10042. Below N, all IM conversations share the UnreadIM ordinal and all SMS conversations
     * share the UnreadSMS ordinal, since processingIMForBelowN posts one combined notification per
     * type.
     */
    private void cancelUnreadMessages(ImConversationData data) {
        if (data == null) {
            return;
        }
        boolean isIm = data.isImType();
        int notificationID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationID = generateNotificationId(data.getId());
        } else if (isIm) {
            notificationID = ENotificationType.UnreadIM.ordinal();
        } else {
            notificationID = ENotificationType.UnreadSMS.ordinal();
        }
        cancelNotification(notificationID);
        if (isIm) {
            if (mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(notificationID);
            }
        } else {
            if (mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(notificationID);
            } 
        }
    }

    /**
     * Chooses the icon, title and priority of the ongoing status notification from account and
     * push counts. The first branch covers no active account, then partial login, one active
     * account and several active accounts.
     */
    private void updateAccountNotification() {
        if (!mNotificationsStatusEnabled) {
            return;
        }
        Log.d(TAG, "Account registration status changed");
        String tickerText = mAppContext.getString(R.string.tStatusBarNotification);
        String contentTitle = null;
        Account primaryRegisteredAccount = mAccountsC.getPrimaryAccount();
        int numberOfSipAccounts = mAccountsC.getAccountsSize();

        int numberOfActiveSipAccounts = mAccountsC.getNumberActiveAccounts(EAccountType.Sip);
        int numberOfActiveXmppAccounts = mAccountsC.getNumberActiveAccounts(EAccountType.Xmpp);
        int numberOfActiveAccounts = numberOfActiveSipAccounts + numberOfActiveXmppAccounts;
        int numberOfActivePushAccounts = mAccountsC.getAccountsWithActivePush(EAccountType.Sip).size();
        int numberOfRegFailedPushAccounts = mAccountsC.getPushRegistrationFailedAccounts(EAccountType.Sip).size();
        int notificationID = SERVICE_NOTIFICATION_ID;
        ENotificationType notificationType = ENotificationType.Ongoing;
        int icon = 0;
        String action = null;
        int priority = NotificationCompat.PRIORITY_MIN;

        // True when fewer accounts are active than exist; for example, 3 accounts with 2 active
        // gives true. It gates the partial-login branch below.
        boolean showDetailedAccountsStatus = numberOfActiveAccounts < numberOfSipAccounts;

        boolean hasXmppRegistrationFailed = false;
        // An XMPP registration failure is looked for only when no XMPP account is active. The
        // first failed account found ends the search.
        if (numberOfActiveXmppAccounts == 0) {
            for (Account account : mAccountsC.getAccounts(EAccountType.Xmpp)) {
                if (account.getAccountStatus() == EAccountStatus.RegistrationFailed) {
                    hasXmppRegistrationFailed = true;
                    break;
                }
            }
        }

        // Nothing is active and the primary account is missing or in a non-registered status.
        if (numberOfActiveAccounts == 0 && (primaryRegisteredAccount == null ||
                    primaryRegisteredAccount.getAccountStatus() == EAccountStatus.Disabled ||
                    primaryRegisteredAccount.getAccountStatus() == EAccountStatus.Deregistered ||
                    primaryRegisteredAccount.getAccountStatus() == EAccountStatus.Unregistered ||
                    primaryRegisteredAccount.getAccountStatus() == EAccountStatus.RegistrationFailed ||
                    primaryRegisteredAccount.getAccountStatus() == EAccountStatus.TryingToRegister)) {

            // A push-based title is used only when push is a feature, push is registered or
            // client-managed, and at least one push account is active or has failed.
            if (mSettingsC.getBool(ESetting.FeaturePush) && (mSettingsC.getBool(ESetting.PushRegistered) ||
                    mSettingsC.getBool(ESetting.PushAccountsManagedByClient)) &&
                    (numberOfActivePushAccounts > 0 || numberOfRegFailedPushAccounts > 0)) {

                // One active push account: for example, 1 active with 2 failed formats
                // tMultiplePushRegisteredAndFailed with (1, 2), while 1 active with none failed
                // uses tSingleLoggedInPush.
                if (numberOfActivePushAccounts == 1) {
                    icon = R.drawable.ic_stat_notify_push;
                    if (numberOfRegFailedPushAccounts > 0) {
                        contentTitle = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed),
                                numberOfActivePushAccounts, numberOfRegFailedPushAccounts);
                    } else {
                        contentTitle = mAppContext.getString(R.string.tSingleLoggedInPush);
                    }

                } else {
                    icon = R.drawable.ic_stat_notify_push;
                    // With failures: any active push account gives the combined text, exactly one
                    // failure with none active gives tSinglePushFailed, and for example 3 failures
                    // with none active gives tMultiplePushFailed with 3. With no failures, for
                    // example 2 active gives tMultipleLoggedInPush with 2.
                    if (numberOfRegFailedPushAccounts > 0) {
                        if (numberOfActivePushAccounts > 0) {
                            contentTitle = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed),
                                    numberOfActivePushAccounts, numberOfRegFailedPushAccounts);
                        } else if (numberOfRegFailedPushAccounts == 1){
                            contentTitle = mAppContext.getString(R.string.tSinglePushFailed);
                        } else {
                            contentTitle = String.format(mAppContext.getString(R.string.tMultiplePushFailed), numberOfRegFailedPushAccounts);
                        }
                    } else {
                        contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInPush),
                                numberOfActivePushAccounts);
                    }
                }
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                priority = NotificationCompat.PRIORITY_MIN;

            } else {

                icon = R.drawable.ic_stat_notify_notregistered;
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_UNREGISTERED_ACCOUNT";

                // A failed primary or a failed XMPP account raises priority to default, so the
                // failure is more prominent than the minimal-priority logged-out state.
                if ((primaryRegisteredAccount != null &&
                        primaryRegisteredAccount.getAccountStatus() == EAccountStatus.RegistrationFailed) || hasXmppRegistrationFailed) {

                    contentTitle = mAppContext.getString(R.string.tAccountRegistrationFailed);
                    priority = NotificationCompat.PRIORITY_DEFAULT;

                    // When registration is limited to Wi-Fi and the current connection is not
                    // Wi-Fi, the failure title is replaced by tCheckYourWiFi.
                    if (mSettingsC.getBool(ESetting.FeatureWifiOnlyRegistration) &&
                            BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI) {

                        contentTitle = mAppContext.getString(R.string.tCheckYourWiFi);
                    }
                } else {
                    contentTitle = mAppContext.getString(R.string.tLoggedOut);
                    priority = NotificationCompat.PRIORITY_MIN;
                }
            }
        } else if (primaryRegisteredAccount != null &&
                (primaryRegisteredAccount.getAccountStatus() == EAccountStatus.Unregistered ||
                primaryRegisteredAccount.getAccountStatus() == EAccountStatus.Deregistered ||
                primaryRegisteredAccount.getAccountStatus() == EAccountStatus.RegistrationFailed) &&
                showDetailedAccountsStatus) {

            icon = R.drawable.ic_stat_notify_registered;
            contentTitle = mAppContext.getString(R.string.tPartialLoggedIn);
            notificationType = ENotificationType.Ongoing;
            action = "NOTIFICATION_REGISTERED_ACCOUNT";
            priority = NotificationCompat.PRIORITY_MIN;

        } else if (numberOfActiveAccounts == 1) {

            // The single-account branch reuses the multiple-account format strings when push is
            // involved, passing the active count of 1 as their first argument.
            if (numberOfActivePushAccounts > 0) {
                int numberOfRegFailedPushAccountsLabeled = numberOfRegFailedPushAccounts;

                if(numberOfRegFailedPushAccounts > 0) {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed),
                            numberOfActiveAccounts, numberOfActivePushAccounts, numberOfRegFailedPushAccountsLabeled);
                } else {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush),
                            numberOfActiveAccounts, numberOfActivePushAccounts);
                }

                icon = R.drawable.ic_stat_notify_push;
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                priority = NotificationCompat.PRIORITY_MIN;

            } else {

                if (numberOfRegFailedPushAccounts > 0) {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed),
                            numberOfActiveAccounts, numberOfRegFailedPushAccounts);
                } else {
                    contentTitle = mAppContext.getString(R.string.tSingleLoggedIn);
                }
                icon = R.drawable.ic_stat_notify_registered;
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                priority = NotificationCompat.PRIORITY_MIN;
            }

        } else if (numberOfActiveAccounts > 1) {

            if (numberOfActivePushAccounts > 0) {
                if (numberOfRegFailedPushAccounts > 0) {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed),
                            numberOfActiveAccounts, numberOfActivePushAccounts, numberOfRegFailedPushAccounts);
                } else {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush),
                            numberOfActiveAccounts, numberOfActivePushAccounts);
                }
                icon = R.drawable.ic_stat_notify_push;
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                priority = NotificationCompat.PRIORITY_MIN;
            } else {
                icon = R.drawable.ic_stat_notify_registered;
                if (numberOfRegFailedPushAccounts > 0) {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed),
                            numberOfActiveAccounts, numberOfRegFailedPushAccounts);
                } else {
                    contentTitle = String.format(mAppContext.getString(R.string.tMultipleLoggedIn), numberOfActiveAccounts);
                }
                notificationType = ENotificationType.Ongoing;
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                priority = NotificationCompat.PRIORITY_MIN;
            }
        }

        // The timestamp is taken when the notification is built, so the status shows when the
        // status last changed.
        long now = System.currentTimeMillis();

        updateNotificationParams(notificationID, icon, null, tickerText,
                contentTitle, null, -1,
                action, notificationType, null, false, priority, now);
        // For the Ongoing type, createNotificationBuilder posts or starts foreground by itself and
        // records the id, so createNotification is not called here.
        createNotificationBuilder();
    }

    /**
     * Shows or refreshes the notification for an outgoing, incoming or active call. Any other
     * state returns without posting or cancelling anything.
     */
    private void updatePhoneNotification(CallInfo callInfo) {
        if (!mNotificationsActiveCallEnabled) {
            return;
        }
        Log.d(TAG, "Phone status changed");
        // The id is the call id plus 8000; for example, call 3 gives 8003, which onCallEnded and
        // onCallUpdated regenerate to cancel it.
        int notificationID = generateActiveCallNotificationId(callInfo.getCallId());

        // For a conference, all member call ids are collected, and the identity hash of
        // mConferenceSet becomes the id, so a single notification covers the whole conference.
        if (callInfo.isConference()) {
            SparseArray<CallInfo> sparseArray = mPhoneC.getCallsApi().getConferenceCalls();
            for (int index = 0; index < sparseArray.size(); index++) {
                int key = sparseArray.keyAt(index);
                CallInfo call = sparseArray.get(key);
                int callID = call.getCallId();
                mConferenceSet.add(callID);
            }
            notificationID = System.identityHashCode(mConferenceSet);
        }
        ENotificationType notificationType = ENotificationType.Call;
        String contentText = callInfo.getRemoteDisplayName();
        String intentActionString;
        boolean soundVibration;
        String callPrefix = "";
        // The shown time is the current time minus getCallTimeMs. For active calls, the
        // chronometer enabled below counts from that value.
        long now = System.currentTimeMillis() - callInfo.getCallTimeMs();

        if (callInfo.getState() == ECallState.OUTGOING) {
            callPrefix = mAppContext.getString(R.string.tOutgoingCall);
            soundVibration = false;

        } else if (callInfo.getState() == ECallState.INCOMING) {
            callPrefix = mAppContext.getString(R.string.tIncomingCall);
            soundVibration = true;

        } else if (callInfo.getState() == ECallState.ACTIVE) {
            List<CallInfo> callList = mPhoneC.getCallsApi().getCalls();
            // A conference with at least two calls lists the first two remote names through
            // tOneAndTwo; otherwise the plain in-progress text is used.
            if (callInfo.isConference() && (callList.size() > 1)) {
                callPrefix = mAppContext.getString(R.string.tConferenceCallInProgress);
                String firstDisplayName = callList.get(0).getRemoteDisplayName();
                String secondDisplayName = callList.get(1).getRemoteDisplayName();
                contentText = mAppContext.getString(R.string.tOneAndTwo, firstDisplayName, secondDisplayName);
            } else {
                callPrefix = mAppContext.getString(R.string.tCallInProgress);
            }
            soundVibration = false;
        } else {
            return;
        }
        intentActionString = "com.lanvino.voip.action.ACTIVE_CALL";
        updateNotificationParams(notificationID, R.drawable.ic_stat_notify_incall, null, callPrefix,
                contentText, null, -1, intentActionString, notificationType, null, soundVibration,
                NotificationCompat.PRIORITY_HIGH, now);
        // The chronometer must be set on the builder before createNotification builds it into a
        // Notification.
        NotificationCompat.Builder builder = createNotificationBuilder();
        if (callInfo.getState() == ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }
        createNotification(builder);
    }

    /**
     * Posts the ringing notification, or its silent variant when stopRinging is true. Both
     * variants use the same id, the call id plus 9000, so the silent one replaces the ringing one.
     */
    private void updateIncomingPhoneNotification(CallInfo callInfo, boolean stopRinging) {
        if (!mNotificationsActiveCallEnabled) {
            return;
        }
        Log.d(TAG, "Phone status changed, turnOffSoundAndVib: " + stopRinging);
        String contentText = callInfo.getRemoteDisplayName();
        String callPrefix = mAppContext.getString(R.string.tIncomingCall);
        boolean soundVibration = !stopRinging;
        String intentActionString = "com.lanvino.voip.action.ACTIVE_CALL";

        ENotificationType notificationType = stopRinging ? ENotificationType.IncomingCallSilent : ENotificationType.IncomingCall;
        int notificationID = generateIncomingCallNotificationId(callInfo.getCallId());
        // Maximum priority is used only when heads-up is enabled. updateNotificationParams makes
        // the same choice for the channel on API 26 and later.
        int priority = mSettingsC.getBool(ESetting.NotificationsUseHeadsUp) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;
        long now = System.currentTimeMillis();
        // data is set before the builder is created because addActionButtons, called from
        // createNotificationBuilder, reads the call id from it for the Answer and Decline intents.
        CallNotification data = new CallNotification(callInfo.getRemoteUri(), callInfo.getRemoteDisplayName(), callInfo.getCallId(), callInfo.getAccountId());
        mNotificationParams.data = data;
        updateNotificationParams(notificationID, R.drawable.ic_stat_notify_incall, null, callPrefix,
                contentText, null, -1, intentActionString, notificationType, null, soundVibration,
                priority, now);
        NotificationCompat.Builder builder = createNotificationBuilder();
        if (callInfo.getState() == ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }
        Log.d(TAG, "updateIncomingPhoneNotification: creating notification with the id: " + notificationID + ", type: " + notificationType.name());
        Log.d("LOG_TAG", "updateIncomingPhoneNotification: creating notification with the id: " + notificationID + ", type: " + notificationType.name());
        createNotification(builder);
    }

    private void updateIncomingPhoneNotification(CallInfo callInfo) {
        updateIncomingPhoneNotification(callInfo, false);
    }

    /**
     * Builds a notification from mNotificationParams. The Ongoing type is posted here and
     * returned; every other type is returned unposted for the caller to pass to
     * createNotification.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        // The channel id comes from updateNotificationParams. NotificationCompat ignores it below
        // API 26.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, mNotificationParams.channelId);
        if (mNotificationParams.type == ENotificationType.Ongoing) {
            Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            notificationIntent.setAction(mNotificationParams.intentAction);
            // Request code 0 with FLAG_CANCEL_CURRENT, so each status rebuild replaces the
            // previous content intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mAppContext, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(mNotificationParams.iconResId);
            builder.setTicker(mNotificationParams.tickerText);
            builder.setWhen(mNotificationParams.now);
            builder.setContentTitle(mNotificationParams.contentTitle);
            builder.setContentText(mNotificationParams.contentText);
            builder.setPriority(mNotificationParams.priority);
            // updateNotificationParams always sets FLAG_ONGOING_EVENT for the Ongoing type, so
            // this evaluates to true on this path.
            builder.setOngoing((mNotificationParams.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR)) > 0);

            try {
                Notification notification = builder.build();
                // On API 26 and later the status notification is posted only through
                // startForeground, so without a service nothing appears, although the id below is
                // still recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Service service = getService();
                    if (service != null) {
                        service.startForeground(mNotificationParams.notificationID, notification);
                    }
                } else {
                    postNotification(mNotificationParams.notificationID, notification);
                }
            } catch (Exception exception) {
                Log.fail(TAG, "Notification build exception, catching OS bug, where mAppContext: " + mAppContext +
                        ", NotificationParams.action: " + mNotificationParams.intentAction +
                        ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString()) +
                        ", iconResId: " + mNotificationParams.iconResId +
                        ", tickerText: " + mNotificationParams.tickerText +
                        ", now: " + mNotificationParams.now + ", contentTitle: " + mNotificationParams.contentTitle +
                        ", contentText: " + mNotificationParams.contentText + ", stacktrace: " + exception);
            }
            Set<Integer> list = mActiveNotificationsMap.get(mNotificationParams.type);

            if (list == null) {
                list = new HashSet<>();
                mActiveNotificationsMap.put(mNotificationParams.type, list);
            }
            list.add(mNotificationParams.notificationID);
            return builder;
        }
        // Subscription requests get a fresh timestamp and are dismissed when tapped.
        if (mNotificationParams.type == ENotificationType.XmppSubscRequest) {
            builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);
        }
        builder.setSmallIcon(mNotificationParams.iconResId);
        builder.setContentTitle(mNotificationParams.contentTitle);
        // Subtext is set only on API 24 and later and only with non-empty secondaryText. For
        // missed calls, "5551234 acct1" shows the AccountName of acct1 when that account exists,
        // and the raw string otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(mNotificationParams.secondaryText)) {
            String subText = mNotificationParams.secondaryText;
            if (mNotificationParams.type == ENotificationType.MissedCall) {
                String fromAccountId = mNotificationParams.secondaryText.split(SEPARATOR)[1];
                Account account = mAccountsC.getAccount(fromAccountId);
                if (account != null) {
                    subText = account.getStr(EAccountSetting.AccountName);
                }
            }
            builder.setSubText(subText);
        }
        builder.setContentText(mNotificationParams.contentText);

        boolean isImType = (mNotificationParams.type == ENotificationType.UnreadIM ||
                mNotificationParams.type == ENotificationType.UnreadSMS ||
                mNotificationParams.type == ENotificationType.FileTransfer ||
                mNotificationParams.type == ENotificationType.FileTransferMultiple);

        // BigTextStyle is used when secondary text exists, except for missed calls. Message types
        // get it only on API 24 and later, and processingIM replaces it with MessagingStyle
        // anyway.
        if ((!isImType || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                !TextUtils.isEmpty(mNotificationParams.secondaryText) &&
                mNotificationParams.type != ENotificationType.MissedCall) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationParams.contentText));
        }
        // Flags from updateNotificationParams map onto builder calls. For example, MissedCall's
        // FLAG_AUTO_CANCEL | FLAG_SHOW_LIGHTS gives auto-cancel and nonzero defaults, so lights
        // are set when enabled.
        builder.setAutoCancel((mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL) > 0);
        builder.setOngoing((mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT) > 0);
        int defaults = mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS;

        // The brand colour is parsed through Long because ARGB hex can exceed Integer.MAX_VALUE.
        // For example, "FF00AA00" parses to 4278233600, and the int cast yields -16733696, which
        // is the same 32-bit colour.
        int defaultColor = mSettingsC.getStr(ESetting.ColorBrandDefault) != null ?
                (int) Long.parseLong(mSettingsC.getStr(ESetting.ColorBrandDefault), 16) :
                mAppContext.getResources().getColor(R.color.DefColorBrandDefault);

        if (mSettingsC.getBool(ESetting.UseLEDNotifications) && defaults > 0) {
            // The LED blinks 300 ms on and 1000 ms off.
            builder.setLights(defaultColor, 300, 1000);
        }
        // Per-notification sound and vibration apply only below API 26; from 26 on, the channel
        // decides. Both are skipped entirely under DoNotDisturb presence.
        if (mNotificationParams.soundVibration && mPresenceC.getPresence().getStatus() != EPresenceStatus.DoNotDisturb &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean isImAlertSound = mSettingsC.getBool(ESetting.ImAlertSound);
            boolean isImAlertVibration = mSettingsC.getBool(ESetting.ImAlertVibration);

            // With NoImAlertWhileOnCall set, any existing call silences message sound and
            // vibration. Ringtone and call vibration are handled separately below.
            if (mSettingsC.getBool(ESetting.NoImAlertWhileOnCall) && mPhoneC.getCallCount() > 0) {
                isImAlertSound = false;
                isImAlertVibration = false;
            }

            if (isImAlertSound && (mNotificationParams.type == ENotificationType.UnreadIM ||
                    mNotificationParams.type == ENotificationType.UnreadSMS ||
                    mNotificationParams.type == ENotificationType.FileTransfer ||
                    mNotificationParams.type == ENotificationType.FileTransferMultiple)) {
                String imAlertSoundUri;
                boolean isChromebook = Utils.System.isChromebook(mAppContext);
                if (isChromebook) {
                    imAlertSoundUri = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_im_sound";
                } else {
                    imAlertSoundUri = mSettingsC.getStr(ESetting.ImAlertTextTone);
                }

                // A tone under external storage without read permission is replaced by the
                // silent-ringtone string, so the builder never points at a file it cannot open.
                if (imAlertSoundUri.contains("/external/") &&
                        !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    imAlertSoundUri = mAppContext.getString(R.string.tSilentRingtone);
                }
                if (!TextUtils.isEmpty(imAlertSoundUri)) {
                    builder.setSound(Uri.parse(imAlertSoundUri));
                }
            }

            boolean playRingtone = mSettingsC.getBool(ESetting.PlayRingtone);
            boolean enableVibrate = mSettingsC.getBool(ESetting.Vibrate);
            // With more than one call, an incoming call neither rings nor vibrates through this
            // notification.
            if (mPhoneC.getCallCount() > 1) {
                playRingtone = false;
                enableVibrate = false;
            }
            if (playRingtone && mNotificationParams.type == ENotificationType.IncomingCall) {
                String soundUri;
                boolean isChromebook = Utils.System.isChromebook(mAppContext);
                if (isChromebook) {
                    soundUri = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone";
                } else {
                    soundUri = prepareRingtoneUri();
                }
                if (!TextUtils.isEmpty(soundUri)) {
                    builder.setSound(Uri.parse(soundUri), AudioManager.STREAM_NOTIFICATION);
                    Log.i(TAG, "playRingtone: ringtone uri = " + soundUri);
                }
            }

            if ((isImAlertVibration && (mNotificationParams.type == ENotificationType.UnreadIM ||
                    mNotificationParams.type == ENotificationType.UnreadSMS ||
                    mNotificationParams.type == ENotificationType.FileTransfer ||
                    mNotificationParams.type == ENotificationType.FileTransferMultiple)) ||
                (enableVibrate && (mNotificationParams.type == ENotificationType.IncomingCall ||
                    mNotificationParams.type == ENotificationType.Call))) {

                // <delay in ms> <vibration duration> <pause duration>
                long[] pattern = {0, 1000, 1000};
                builder.setVibrate(pattern);
            }
        }
        // Transfer progress reposts under the same id, so only the first post alerts.
        if (mNotificationParams.type == ENotificationType.FileTransfer) {
            builder.setOnlyAlertOnce(true);
        }

        Intent notificationIntent;

        if (mNotificationParams.type == ENotificationType.Call ||
                mNotificationParams.type == ENotificationType.IncomingCall ||
                mNotificationParams.type == ENotificationType.IncomingCallSilent) {

            // All call notifications open the call screen and are colorized with the brand tint.
            notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
            builder.setColor(Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint)));
            builder.setColorized(true);
        } else if (mNotificationParams.type == ENotificationType.CallReminder) {
            notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            notificationIntent.setAction("com.lanvino.voip.action.DECLINE_REMINDER");
            // data was written by updateCallReminderNotification as "date||name". split takes a
            // regex, hence the escaped bars; for example, "D||N" gives date "D" at index 0 and
            // name "N" at index 1.
            String callData = (String) mNotificationParams.data;
            String[] callDataArray = callData.split("\\|\\|");
            String date = callDataArray[0];
            notificationIntent.putExtra("KEY_CALL_REMINDER_NAME", callDataArray[1]);
            notificationIntent.putExtra("KEY_CALL_REMINDER_DATE", date);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            builder.setColor(Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint)));
            builder.setColorized(true);
        } else {
            notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        }
        // Overrides the action set above; for reminders it is the same string, since
        // updateCallReminderNotification passes it as intentAction.
        notificationIntent.setAction(mNotificationParams.intentAction);
        if (mNotificationParams.type == ENotificationType.UnreadIM ||
                mNotificationParams.type == ENotificationType.UnreadSMS) {
            // On API 24 and later the conversation id always travels with the intent. Below that
            // it is added only when positive, because processingIMForBelowN sets -1 when several
            // conversations share one notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
                // Child notifications stay silent and only the group summary alerts.
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else if (mNotificationParams.imConversationId > 0) {
                notificationIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
            }
        }

        if (mNotificationParams.type == ENotificationType.FileTransfer ||
                mNotificationParams.type == ENotificationType.FileTransferMultiple) {
            notificationIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
        }

        // The notification id is the request code, so each notification gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an older one for the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, mNotificationParams.notificationID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (mNotificationParams.type == ENotificationType.IncomingCall ||
                mNotificationParams.type == ENotificationType.IncomingCallSilent) {
            // Ringing notifications hide their time; every other type shows
            // mNotificationParams.now.
            builder.setShowWhen(false);
        } else {
            builder.setWhen(mNotificationParams.now);
        }

        if (mNotificationParams.avatar != null) {
            builder.setLargeIcon(mNotificationParams.avatar);
        }
        // Buttons and the delete intent also read mNotificationParams. The delete intent reports
        // id and type back to handleActions when the user dismisses the notification.
        addActionButtons(builder);
        builder.setDeleteIntent(createOnDismissedIntent(mAppContext, mNotificationParams.notificationID, mNotificationParams.type));
        return builder;
    }

    /**
     * Looks up the caller's contact by number and blocks the calling thread until the lookup
     * finishes. blockingGet("") returns an empty string when no contact matches, which falls back
     * to the Ringtone setting.
     */
    private String prepareRingtoneUri() {
        String soundUri = "";
        CallInfo incomingCallInfo = mPhoneC.getCallsApi().getIncomingCall();
        if (incomingCallInfo != null) {
            soundUri = mContactsC.getContactsApi().getContact().byNumber(incomingCallInfo.getSearchData())
                    .asMaybe()
                    .map(Contact::getRingToneUri)
                    .blockingGet("");
        }
        if (TextUtils.isEmpty(soundUri)) {
            Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = " + (incomingCallInfo != null ? incomingCallInfo.getRemoteUser() : "incomingCall is null"));
            soundUri = mSettingsC.getStr(ESetting.Ringtone);
        }
        // Same external-storage permission guard as for message tones: without read permission,
        // the silent-ringtone string is used.
        if (soundUri.contains("/external/") &&
                !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            soundUri = mAppContext.getString(R.string.tSilentRingtone);
        }
        return soundUri;
    }

    /**
     * Builds and posts the notification according to its type, then records the id in
     * mActiveNotificationsMap so the cancel paths can find it.
     */
    private void createNotification(NotificationCompat.Builder builder) {
        if (mNotificationParams.type == ENotificationType.UnreadIM ||
                mNotificationParams.type == ENotificationType.UnreadSMS) {
            // On API 24 and later, each conversation joins its IM or SMS group as a child. The
            // group summary is posted separately by updateIMSMSNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mNotificationParams.type == ENotificationType.UnreadIM) {
                    builder.setGroup("NOTIFICATION_GROUP_IM");
                } else {
                    builder.setGroup("NOTIFICATION_GROUP_SMS");
                }
                builder.setGroupSummary(false);
            }
            Notification notification = builder.build();
            // Type flags are ORed into the built Notification in addition to the builder settings;
            // for example, FLAG_AUTO_CANCEL | FLAG_SHOW_LIGHTS for messages.
            notification.flags |= mNotificationParams.flags;
            postNotification(mNotificationParams.notificationID, notification);
        } else if (mNotificationParams.type == ENotificationType.IncomingCall ||
                mNotificationParams.type == ENotificationType.IncomingCallSilent) {
            // A wake lock is held while the call rings. It is released in onCallUpdated,
            // onCallEnded and the Answer and Decline actions.
            IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(mAppContext, true);
            Notification notification = builder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            notification.flags |= mNotificationParams.flags;
            postNotification(mNotificationParams.notificationID, notification);
        } else if (mNotificationParams.type == ENotificationType.Call) { // use startForeground below API 26
            Notification notification = builder.build();
            notification.flags |= mNotificationParams.flags;
            // From API 26 the call notification is posted normally; below that it becomes the
            // foreground notification, which is why stopForeground is paired with cancelling calls
            // elsewhere.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                postNotification(mNotificationParams.notificationID, notification);
            } else {
                Service service = getService();
                if (service != null) {
                    service.startForeground(mNotificationParams.notificationID, notification);
                }
            }
        } else {
            Notification notification = builder.build();
            notification.flags |= mNotificationParams.flags;
            postNotification(mNotificationParams.notificationID, notification);
        }
        Set<Integer> list = mActiveNotificationsMap.get(mNotificationParams.type);
        if (list == null) {
            list = new HashSet<>();
            mActiveNotificationsMap.put(mNotificationParams.type, list);
        }
        list.add(mNotificationParams.notificationID);
    }

    /**
     * Records an id posted outside createNotification, used for the group summaries.
     */
    private void addActiveNotification(ENotificationType type, int notificationId) {
        Set<Integer> ids = mActiveNotificationsMap.get(type);
        if (ids == null) {
            ids = new HashSet<>();
            mActiveNotificationsMap.put(type, ids);
        }
        ids.add(notificationId);
    }

    /**
     * Central message refresh: it groups unread messages by conversation, cancels conversations
     * that no longer have unread messages, and posts only when shouldFireNotification finds
     * something new.
     */
    private void updateUnreadMessagesNotification(List<InstantMessageData> unreadMessages, boolean isOriginSoundVibration) {
        // With notifications off, both categories off, or an empty list, every message and
        // transfer notification is cancelled and the count recorded. Only the IM map is cleared
        // here; the transfer map keeps its entries.
        if (!mNotificationsEnabled || (!mNotificationsIMEnabled && !mNotificationsSMSEnabled) || unreadMessages.size() == 0) {
            cancelNotifications(ENotificationType.UnreadIM);
            cancelNotifications(ENotificationType.UnreadSMS);
            cancelNotifications(ENotificationType.FileTransfer);
            cancelNotifications(ENotificationType.FileTransferMultiple);
            mUnreadCount = unreadMessages.size();
            mCurrentImNotificationMap.clear();
            return;
        }
        if (!mNotificationsSMSEnabled) {
            cancelNotifications(ENotificationType.UnreadSMS);
        }
        if (!mNotificationsIMEnabled) {
            cancelNotifications(ENotificationType.UnreadIM);
        }
        // Under DoNotDisturb on API 26 and later the method stops here. Existing notifications
        // stay as they are, and both maps keep their previous contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                mPresenceC.getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
            return;
        }
        Map<Long, List<InstantMessageData>> map = new HashMap<>();
        Map<Long, List<InstantMessageData>> fileTransferMap = new HashMap<>();

        // Outgoing, local and status-11 messages are skipped. For example, a text and a file in
        // conversation 7 plus a text in conversation 9 give map {7: [text], 9: [text]} and
        // fileTransferMap {7: [file]}.
        for (InstantMessageData message : unreadMessages) {
            if (message.getStatus() != 11
                    && !message.isOutgoing() && !message.isLocal()) {
                if (FileTransferExtensionsKt.isTransfer(message)) {
                    if (fileTransferMap.containsKey(message.getConversationId())) {
                        fileTransferMap.get(message.getConversationId()).add(message);
                    } else {
                        List<InstantMessageData> fileList = new ArrayList<>();
                        fileList.add(message);
                        fileTransferMap.put(message.getConversationId(), fileList);
                    }
                } else {
                    if (map.containsKey(message.getConversationId())) {
                        map.get(message.getConversationId()).add(message);
                    } else {
                        List<InstantMessageData> messages = new ArrayList<>();
                        messages.add(message);
                        map.put(message.getConversationId(), messages);
                    }
                }
            }
        }
        // Must run before the map is replaced, because it compares the new grouping with what is
        // shown now.
        boolean canFireMessages = shouldFireNotification(map, mCurrentImNotificationMap, false);
        Iterator<Long> imIterator = mCurrentImNotificationMap.keySet().iterator();

        // Conversations shown before but absent from the new grouping are cancelled, since all
        // their messages are read.
        while (imIterator.hasNext()) {
            Long next = imIterator.next();
            if (!map.containsKey(next)) {
                ImConversationData data = mImData.getConversationById(next);
                cancelUnreadMessages(data);
            }
        }
        mCurrentImNotificationMap.clear();
        mCurrentImNotificationMap = map;

        // For a transfer conversation that disappeared, every single-transfer notification and
        // cached builder is removed, and so is the multiple-file notification keyed by
        // conversation id.
        boolean canFireTransfers = shouldFireNotification(fileTransferMap, mCurrentFileTransferNotificationMap, true);
        Iterator<Long> fileIterator = mCurrentFileTransferNotificationMap.keySet().iterator();
        while (fileIterator.hasNext()) {
            Long next = fileIterator.next();
            if (!fileTransferMap.containsKey(next)) {
                List<InstantMessageData> files = mCurrentFileTransferNotificationMap.get(next);
                for (InstantMessageData file : files) {
                    cancelNotifications(generateFileTransferNotificationId(file.getId()), ENotificationType.FileTransfer);
                    if (mCachedBuilders.containsKey(generateFileTransferNotificationId(file.getId()))) {
                        mCachedBuilders.remove(generateFileTransferNotificationId(file.getId()));
                    }
                }
                cancelNotifications(generateFileTransferNotificationId(next), ENotificationType.FileTransferMultiple);
            }
        }
        mCurrentFileTransferNotificationMap.clear();
        mCurrentFileTransferNotificationMap = fileTransferMap;

        // Messages and transfers are posted independently; each needs entries and its own positive
        // shouldFireNotification result.
        if (map.size() > 0 && canFireMessages) {
            updateIMSMSNotification(map, isOriginSoundVibration);
        }
        if (fileTransferMap.size() > 0 && canFireTransfers) {
            updateFileTransferNotification(fileTransferMap);
        }
    }

    /**
     * Posts one notification per conversation plus group summaries on API 24 and later, or one
     * combined notification per type below that.
     */
    private void updateIMSMSNotification(Map<Long, List<InstantMessageData>> unreadMessagesMap, boolean isOriginSoundVibration) {
        Log.d(TAG, "updateIMSMSNotification - initial soundVibration:" + isOriginSoundVibration);
        HashMap<ImConversationData, List<InstantMessageData>> hmIM = new HashMap<>();
        HashMap<ImConversationData, List<InstantMessageData>> hmSMS = new HashMap<>();

        int imsmsCount = mImData.getNumberOfUnreadMessages();
        // A message counts as new only when the total unread count has grown since the last
        // refresh. Sound also requires the caller's flag.
        boolean isNewMessageIncoming = mUnreadCount < imsmsCount;

        Log.d(TAG, "updateIMSMSNotification - mUnreadCount:" + mUnreadCount + ", overallCount:" + imsmsCount);

        boolean soundVibration = isNewMessageIncoming && isOriginSoundVibration;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int size = unreadMessagesMap.entrySet().size();
            // With new messages in several conversations, all entries start silent, and the last
            // entry in iteration order restores the original flag. For example, with 3 entries, i
            // = 0 and 1 post silently and i = 2 may sound.
            if (isNewMessageIncoming && size > 1) {
                soundVibration = false;
            }
            int i = 0;
            for (Map.Entry<Long, List<InstantMessageData>> unreadMessageEntry : unreadMessagesMap.entrySet()) {
                if (isNewMessageIncoming && i == size - 1) {
                    // Turn on sound only for the most recent msg when there're several conversations with new messages.
                    Log.d(TAG, "updateIMSMSNotification - origSoundVibration:true, size:" + size + ", i:" + i);
                    soundVibration = isNewMessageIncoming && isOriginSoundVibration;
                }
                i++;
                ImConversationData conversation = mImData.getConversationById(unreadMessageEntry.getKey());
                if (conversation != null) {
                    if (conversation.isGroupChat()) {
                        processingGroupChatIM(conversation, unreadMessageEntry.getValue(), soundVibration);
                    } else {
                        processingIM(conversation, unreadMessageEntry.getValue(), soundVibration);
                    }
                    if (conversation.isSMSType()) {
                        hmSMS.put(conversation, unreadMessageEntry.getValue());
                    } else {
                        hmIM.put(conversation, unreadMessageEntry.getValue());
                    }
                }
            }

            // Summaries are posted after their children, at most one per type present, and added
            // to the active map so that cancel and snooze can find them.
            boolean isThereIMs = hmIM.size() >= 1;
            boolean isThereSMSs = hmSMS.size() >= 1;
            if (isThereIMs || isThereSMSs) {
                if (isThereIMs) {
                    NotificationCompat.Builder summaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);
                    postNotification(GROUP_SUMMARY_ID_IM, summaryBuilder.build());
                    addActiveNotification(ENotificationType.UnreadIM, GROUP_SUMMARY_ID_IM);
                }
                if (isThereSMSs) {
                    NotificationCompat.Builder summaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);
                    postNotification(GROUP_SUMMARY_ID_SMS, summaryBuilder.build());
                    addActiveNotification(ENotificationType.UnreadSMS, GROUP_SUMMARY_ID_SMS);
                }
            }

        } else {
            for (Map.Entry<Long, List<InstantMessageData>> unreadMessageEntry : unreadMessagesMap.entrySet()) {
                ImConversationData conversation = mImData.getConversationById(unreadMessageEntry.getKey());
                if (conversation != null) {
                    if (conversation.isSMSType()) {
                        hmSMS.put(conversation, unreadMessageEntry.getValue());
                    } else {
                        hmIM.put(conversation, unreadMessageEntry.getValue());
                    }
                }
            }

            if (hmIM.size() > 0) {
                processingIMForBelowN(hmIM, soundVibration);
            }
            if (hmSMS.size() > 0) {
                processingIMForBelowN(hmSMS, soundVibration);
            }
        }

        // The baseline is refreshed from the data after posting, so the next refresh compares
        // against this moment.
        mUnreadCount = mImData.getNumberOfUnreadMessages();
        Log.d(TAG, "updateIMSMSNotification - mUnreadCount:" + mUnreadCount);
    }

    /**
     * Returns true when the total unread count grew, when there are more conversations than
     * before, or when a shown conversation's list got longer. Otherwise, for each conversation
     * still present, it splits the conversation's unread messages by status and compares one part
     * with what is shown.
     */
    private boolean shouldFireNotification(Map<Long, List<InstantMessageData>> messagesMap, Map<Long, List<InstantMessageData>> currentMap, boolean shouldProcessFiles) {
        if (mImData.getNumberOfUnreadMessages() > mUnreadCount) {
            return true;
        }
        if (messagesMap.size() > currentMap.size()) {
            return true;
        }
        for (Long aLong : currentMap.keySet()) {
            if (messagesMap.containsKey(aLong)) {
                if (messagesMap.get(aLong).size() > currentMap.get(aLong).size()) {
                    return true;
                } else {
                    List<InstantMessageData> otherStatusList = new ArrayList<>();
                    List<InstantMessageData> matchingStatusList = new ArrayList<>();
                    List<InstantMessageData> data = mImData.getUnreadMessagesForConversation(aLong);
                    for (InstantMessageData imData : data) {
                        // Statuses 10 and 12 go to matchingStatusList and all others to
                        // otherStatusList. Transfers compare otherStatusList and messages compare
                        // matchingStatusList; for example, a shown list of 2 against 3 matching
                        // messages returns true.
                        if (imData.getStatus() != 10 && imData.getStatus() != 12) {
                            otherStatusList.add(imData);
                        } else {
                            matchingStatusList.add(imData);
                        }
                    }
                    if (shouldProcessFiles) {
                        if (otherStatusList.size() > currentMap.get(aLong).size()) {
                            return true;
                        }
                    } else {
                        if (matchingStatusList.size() > currentMap.get(aLong).size()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts one conversation's notification with MessagingStyle. It re-checks the switches itself,
     * because the snooze runnable also calls it.
     */
    private void processingIM(ImConversationData data, List<InstantMessageData> unReadChatMessages,
                              boolean isOriginSoundVibration) {
        if (!mNotificationsEnabled || (!mNotificationsSMSEnabled && !mNotificationsIMEnabled)) {
            cancelNotifications(ENotificationType.UnreadIM);
            cancelNotifications(ENotificationType.UnreadSMS);
            return;
        }
        if (!mNotificationsSMSEnabled) {
            cancelNotifications(ENotificationType.UnreadSMS);
        }
        if (!mNotificationsIMEnabled) {
            cancelNotifications(ENotificationType.UnreadIM);
        }

        boolean isImType = data.isImType();
        if (isImType ? !mNotificationsIMEnabled : !mNotificationsSMSEnabled) {
            return;
        }
        // An empty list cancels this conversation's notification, whose id is the conversation id
        // plus 10000.
        if (unReadChatMessages.size() == 0) {
            cancelNotifications(generateNotificationId(data.getId()), isImType ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS);
            return;
        }
        ENotificationType notificationType = isImType ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS;
        String intentAction = isImType ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";
        int iconResId = isImType ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
        String singleUnreadText = isImType ? mAppContext.getString(R.string.tSingleUnreadIm) : mAppContext.getString(R.string.tSingleUnreadSms);
        String multipleUnreadText = isImType ? mAppContext.getString(R.string.tMultipleUnreadIm) : mAppContext.getString(R.string.tMultipleUnreadSms);
        ConversationListItemData itemData = new ConversationListItemData(mAppContext, data);
        String contentTitle = getDisplayName(itemData, data);
        Bitmap avatar = itemData.avatar;
        int notificationId = generateNotificationId(data.getId());
        // updateNotificationParams does not touch imConversationId, so it must be set here for
        // createNotificationBuilder and the reply, mark-read and snooze buttons to use this
        // conversation.
        mNotificationParams.imConversationId = data.getId();

        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));

        // Only incoming messages are added, all attributed to the conversation's display name.
        for (InstantMessageData imData : unReadChatMessages) {
            if (!imData.isOutgoing()) {
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
                        imData.getMessage(), imData.getModTime(), contentTitle));
            }
        }

        // The count comes from the data, not the list size. For example, 1 gives the
        // single-message text and 4 gives the multiple text with 4.
        int unreadCount = mImData.getNumberOfUnreadMessagesForConversation(data.getId());
        String str = String.format(multipleUnreadText, unreadCount);
        String contentText = unreadCount == 1 ? singleUnreadText : str;
        // The count text goes into the secondaryText slot, so on API 24 and later it appears as
        // the subtext. contentText stays null because MessagingStyle supplies the body.
        updateNotificationParams(notificationId, iconResId, null, contentTitle, null, contentText,
                unReadChatMessages.size(), intentAction, notificationType, avatar, isOriginSoundVibration,
                NotificationCompat.PRIORITY_DEFAULT, data.getModTime());

        NotificationCompat.Builder builder = createNotificationBuilder();
        // Replaces any style that createNotificationBuilder set.
        builder.setStyle(messagingStyle);
        builder.setColor(Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint)));
        createNotification(builder);
    }

    /**
     * Below API 24, combines all conversations of one type into a single InboxStyle notification,
     * with one line per conversation.
     */
    private void processingIMForBelowN(HashMap<ImConversationData, List<InstantMessageData>> hm,
                                       boolean isOriginSoundVibration) {
        int totalUnreadMessagesCount = 0;
        boolean isSmsType = true;
        String lastText = "";
        String inboxStyleLine = "";
        ENotificationType notificationType = ENotificationType.UnreadIM;
        int iconResId = R.drawable.ic_stat_notify_im;
        String intentAction = "";
        String contentTitle =  "";
        String contentText = "";

        if (hm.size() == 1) {
            ImConversationData data = hm.keySet().iterator().next();
            contentTitle = data.getParticipants();
            contentText = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            contentTitle = mAppContext.getString(R.string.tMultipleChats);
            contentText = mAppContext.getString(R.string.tMultipleChats);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (Map.Entry<ImConversationData, List<InstantMessageData>> entry : hm.entrySet()) {
            ImConversationData data = entry.getKey();
            int unread = mImData.getNumberOfUnreadMessagesForConversation(data.getId());
            totalUnreadMessagesCount += unread;
            Log.d(TAG, "conversationId: " + data.getId());
            ConversationListItemData itemData = new ConversationListItemData(mAppContext, data);
            boolean isImType = data.isImType();
            // Stays true only while every conversation is SMS; for example, SMS then IM leaves it
            // false.
            if (isSmsType && data.isSMSType()) {
                isSmsType = true;
            } else {
                isSmsType = false;
            }
            InstantMessageData lastMessage = mImData.getLastMessageForConversation(data.getId());
            if (lastMessage != null) {
                lastText = lastMessage.getMessage();
            }

            String sessionStr = data.isGroupChat() ?
                    mAppContext.getString(R.string.tGroupChat) : getDisplayName(itemData, data);
            if (!TextUtils.isEmpty(lastText)) {
                inboxStyleLine = sessionStr + ": " + lastText;
                inboxStyle.addLine(inboxStyleLine);
            }
            // A single conversation opens directly. With several, -1 keeps the intent free of a
            // conversation id, because createNotificationBuilder adds it below API 24 only when
            // positive.
            if (hm.size() == 1) {
                mNotificationParams.imConversationId = data.getId();
            } else {
                mNotificationParams.imConversationId = -1;
            }
        }
        if (isSmsType) {
            notificationType = ENotificationType.UnreadSMS;
            intentAction = "NOTIFICATION_UNREAD_SMS";
        } else {
            notificationType = ENotificationType.UnreadIM;
            intentAction = "NOTIFICATION_UNREAD_IM";
        }

        // The type ordinal is the id, so all conversations share one notification per type and
        // each refresh replaces it.
        updateNotificationParams(notificationType.ordinal(), iconResId, null, contentTitle, contentText, null,
                -1, intentAction, notificationType, null, isOriginSoundVibration, NotificationCompat.PRIORITY_DEFAULT,
                System.currentTimeMillis());
        NotificationCompat.Builder builder = createNotificationBuilder();
        if (isSmsType) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_sms);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify_im);
        }
        // With more than one unread message in total, the inbox shows per-conversation lines under
        // a count title. Otherwise BigTextStyle shows the single line.
        if (totalUnreadMessagesCount > 1) {
            inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));
            if (isSmsType) {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), totalUnreadMessagesCount));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), totalUnreadMessagesCount));
                mNotificationParams.intentAction = "NOTIFICATION_UNREAD_SMS";
            } else {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), totalUnreadMessagesCount));
                builder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), totalUnreadMessagesCount));
                mNotificationParams.intentAction = "NOTIFICATION_UNREAD_IM";
            }
            builder.setStyle(inboxStyle);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(inboxStyleLine));
            builder.setContentText(inboxStyleLine);
            if (isSmsType) {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadSms));
            } else {
                builder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
            }
        }
        // The badge number is the count of conversations, not messages.
        builder.setNumber(hm.size());
        createNotification(builder);
    }

    /**
     * Posts a group chat's notification. Unlike processingIM, outgoing messages are included and
     * attributed to the user's own label.
     */
    private void processingGroupChatIM(ImConversationData data, List<InstantMessageData> unreadMessages, boolean isOriginSoundVibration) {
        ENotificationType notificationType = ENotificationType.UnreadIM;
        int iconResId = R.drawable.ic_stat_notify_im;
        String singleUnreadText = mAppContext.getString(R.string.tSingleUnreadIm);
        String multipleUnreadText = mAppContext.getString(R.string.tMultipleUnreadIm);
        Bitmap avatar;
        // The avatar reflects whether the chat session is active. decodeResource returns null when
        // a resource cannot be decoded as a bitmap, so the drawable's bitmap is used as a
        // fallback.
        boolean isAvailable = mImC.getChatApi() != null && mImC.getChatApi().isActive(data.getId());
        if (isAvailable) {
            avatar = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_available);
        } else {
            avatar = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_disabled);
        }
        if (avatar == null) {
            avatar = ((BitmapDrawable) mAppContext.getResources().getDrawable(R.drawable.groupchat_avatar)).getBitmap();
        }
        String unreadText = unreadMessages.size() > 1 ? String.format(multipleUnreadText, unreadMessages.size())
                : singleUnreadText;
        String intentAction = "NOTIFICATION_UNREAD_IM";

        String contentTitle = "";
        String contentText = "";
        // On API 24 and later, title and text stay null so the MessagingStyle conversation title
        // is shown instead. Below that, plain text describes the group and count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTitle = null;
            contentText = null;
        } else {
            contentTitle = mAppContext.getString(R.string.tGroupChat);
            contentText = unreadMessages.size() == 1 ? singleUnreadText
                    : String.format(multipleUnreadText, unreadMessages.size());
        }

        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
        messagingStyle.setConversationTitle(mAppContext.getString(R.string.tGroupChat));

        ConversationListItemData itemData = new ConversationListItemData(mAppContext, data);
        int notificationID = generateNotificationId(data.getId());

        for (InstantMessageData messageData : unreadMessages) {
            if (messageData.isOutgoing()) {
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
                        messageData.getMessage(), messageData.getModTime(), mAppContext.getString(R.string.tYou)));
            } else if (messageData.isIncoming()) {
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
                    messageData.getMessage(), messageData.getModTime(), itemData.mucName));
            }
        }
        // When no message was incoming or outgoing, nothing is posted.
        if (messagingStyle.getMessages().size() == 0) {
            return;
        }
        mNotificationParams.imConversationId = data.getId();
        updateNotificationParams(notificationID, iconResId, null, contentTitle, contentText, unreadText, -1,
                intentAction, notificationType, avatar, isOriginSoundVibration, NotificationCompat.PRIORITY_DEFAULT, data.getModTime());
        NotificationCompat.Builder builder = createNotificationBuilder();
        builder.setStyle(messagingStyle);
        builder.setColor(Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint)));
        createNotification(builder);
    }

    /**
     * Posts transfer notifications per conversation. Several files share one notification, and a
     * single file gets its own notification, with a cancel button while it is in progress.
     */
    private void updateFileTransferNotification(Map<Long, List<InstantMessageData>> fileTransferMap) {
        ENotificationType type;
        int iconResId = R.drawable.ic_notif_file;
        String body = "";
        int notificationId;
        String intentAction = "INTENT_NOTIFICATION_FILE_TRANSFER";
        List<InstantMessageData> messages;
        PendingIntent cancelIntent = null;
        boolean isOriginSoundVibration = false;
        for (Map.Entry<Long, List<InstantMessageData>> entry : fileTransferMap.entrySet()) {
            messages = entry.getValue();
            cancelIntent = null;
            isOriginSoundVibration = false;
            mNotificationParams.imConversationId = entry.getKey();
            ImConversationData conversation;
            // For example, conversation 7 with files 20 and 21 uses id 15007 (conversation id plus
            // 15000), while conversation 7 with only file 20 uses id 15020 (transfer id plus
            // 15000).
            if (messages.size() > 1) {
                type = ENotificationType.FileTransferMultiple;
                body= mAppContext.getString(R.string.tSentMultipleFiles);
                notificationId = generateFileTransferNotificationId(entry.getKey());
                conversation = mImData.getConversationById(entry.getKey());
            } else {
                type = ENotificationType.FileTransfer;
                InstantMessageData messageData = messages.get(0);
                // In progress, the text shows the transfer state as a percentage and a cancel
                // intent is prepared. A finished transfer shows its message and may alert.
                if (FileTransferExtensionsKt.isInProgress(messageData)) {
                    body = String.format(mAppContext.getString(R.string.tSentFilePercentage), messageData.getFileTransferState());
                    Intent clickIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                    clickIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                    clickIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", messageData.getId());
                    cancelIntent = PendingIntent.getService(mAppContext, generateFileTransferNotificationId(messageData.getId()),
                            clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    body = messageData.getMessage();
                    isOriginSoundVibration = true;
                }
                // data is read by addActionButtons to decide on the Accept and Decline buttons.
                mNotificationParams.data = messageData;
                notificationId = generateFileTransferNotificationId(messageData.getId());
                conversation = mImData.getConversationById(messageData.getConversationId());
            }
            ConversationListItemData itemData = new ConversationListItemData(mAppContext, conversation);
            String contentTitle = getDisplayName(itemData, conversation);
            updateNotificationParams(notificationId, iconResId, null, contentTitle, body, null,
                    0, intentAction, type, itemData.avatar, isOriginSoundVibration,
                    NotificationCompat.PRIORITY_DEFAULT, conversation.getModTime());
            NotificationCompat.Builder builder;
            // A cached builder is reused with only its text updated, keeping its actions and
            // style. A new builder is tinted and cached under the same id.
            if (mCachedBuilders.get(notificationId) != null) {
                builder = mCachedBuilders.get(notificationId);
                builder.setContentText(body);
            } else {
                builder = createNotificationBuilder();
                builder.setColor(Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint)));
                mCachedBuilders.put(notificationId, builder);
            }
            if (cancelIntent != null) {
                // Clears earlier actions so repeated progress updates do not stack duplicate
                // Cancel buttons.
                builder.mActions.clear();
                builder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tCancel), cancelIntent);
            }
            createNotification(builder);
        }
    }

    /**
     * For example, conversation 42 gives 10042. The long sum is cast to int, and
     * getConversationIdByNotificationId reverses it.
     */
    private int generateNotificationId(Long conversationId) {
        return (int)(conversationId + 10000L);
    }

    /**
     * For example, transfer 20 gives 15020; getFileTransferIdByNotificationId reverses it.
     */
    private int generateFileTransferNotificationId(Long fileTransferId) {
        return (int)(fileTransferId +15000L);
    }

    /**
     * Reverse of generateNotificationId: 10042 gives 42.
     */
    private Long getConversationIdByNotificationId(int notificationId) {
        return notificationId - 10000 + 0L;
    }

    /**
     * Reverse of generateFileTransferNotificationId: 15020 gives 20.
     */
    private Long getFileTransferIdByNotificationId(int notificationId) {
        return notificationId - 15000 + 0L;
    }

    /**
     * Uses first and last name when present. For example, first "A" with an empty last name gives
     * "A". With both empty, it falls back to the participants string.
     */
    private String getDisplayName(ConversationListItemData itemData, ImConversationData data) {
        String displayName = "";
        if (TextUtils.isEmpty(itemData.firstName) && TextUtils.isEmpty(itemData.lastName)) {
            ParticipantsSet participantsSet = new ParticipantsSet(data.getParticipants());
            displayName = participantsSet.getParticipantsString();
        } else if (TextUtils.isEmpty(itemData.firstName)) {
            displayName = itemData.lastName;
        } else if (TextUtils.isEmpty(itemData.lastName)) {
            displayName = itemData.firstName;
        } else {
            displayName = itemData.firstName + " " + itemData.lastName;
        }
        return displayName;
    }

    private void updateNewVoicemailNotification(int totalCount) {
        Log.d(TAG, "VM status changed");
        // The argument is compared with the last shown total, and the total is then re-read from
        // mAccountsC for the notification.
        if (mNewVoicemailCount == totalCount) {
            return;
        }
        boolean isThereVMForActiveAccounts = mAccountsC.isThereVMForActiveAccounts();
        boolean isThereUnsolicitedVMForActiveAccounts = mAccountsC.isThereUnsolicitedVMForActiveAccounts();
        boolean isThereVMForPushEnabledAccounts = mAccountsC.isThereVMForPushEnabledAccounts();
        boolean isThereUnsolicitedVMForPushEnabledAccounts = mAccountsC.isThereUnsolicitedVMForPushEnabledAccounts();
        totalCount = mAccountsC.getTotalVMCount();
        mNewVoicemailCount = totalCount;
        Log.d("LOG_TAG", "totalCount: " + totalCount);
        // Shown only when some active or push-enabled account reports voicemail; otherwise the
        // VoiceMail notification is cancelled. A total of -1 selects the undefined-count text.
        if (isThereVMForActiveAccounts || isThereUnsolicitedVMForActiveAccounts ||
                isThereVMForPushEnabledAccounts || isThereUnsolicitedVMForPushEnabledAccounts) {
            String contentText = "";

            if (totalCount == -1) {
                contentText = mAppContext.getString(R.string.tUndefinedNumberOfVoiceMessage);
            } else if (totalCount == 1) {
                contentText = mAppContext.getString(R.string.tSingleVoiceMessage);
            } else {
                contentText = String.format(mAppContext.getString(R.string.tMultipleVoiceMessages), totalCount);
            }
            String CONTENT_TITLE = mAppContext.getString(R.string.tStatusBarNotification);
            int iconResId = R.drawable.ic_stat_notify_vm;
            ENotificationType notificationType = ENotificationType.VoiceMail;
            String intentAction = "NOTIFICATION_VOIP_VOICE_MAIL";
            int priority = NotificationCompat.PRIORITY_DEFAULT;
            updateNotificationParams(notificationType.ordinal(), iconResId, null, CONTENT_TITLE,
                    contentText, null, totalCount, intentAction, notificationType, null, false, priority,
                    System.currentTimeMillis());
            NotificationCompat.Builder builder = createNotificationBuilder();
            createNotification(builder);
        } else {
            mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
        }
    }

    /**
     * Shows the missed-call count, with caller details for a single missed call. A count of zero
     * cancels the notification; a negative count leaves it unchanged.
     */
    private void updateMissedCallNotification(int totalCount) {
        // While provisioning is a feature and the user is not logged in, the count is forced to 0,
        // which cancels the notification.
        if (mSettingsC.getBool(ESetting.FeatureProvisioning) &&
                (mProvisioningC.getLoginState() != EProvisioningState.LoggedIn)) {
            totalCount = 0;
        }

        CallLogDataObject lastMissedCallDataObject = mCallLogC.getLastMissedCall();
        long now = System.currentTimeMillis();
        // The last missed call's time is used as the notification time when one exists.
        if (lastMissedCallDataObject != null) {
            now = lastMissedCallDataObject.getTime();
        }

        if (totalCount > 0) {
            String contentText = null;
            String contentTitle = null;
            String secondaryText = null;

            if (totalCount > 1) {
                contentTitle = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), totalCount);
                contentText = "";
            } else {
                contentTitle = mAppContext.getString(R.string.tSingleMissedCall);
                if (lastMissedCallDataObject != null) {
                    // The display text falls back from contact name to remote name to number.
                    contentText =  !TextUtils.isEmpty(lastMissedCallDataObject.getName()) ? lastMissedCallDataObject.getName():
                            !TextUtils.isEmpty(lastMissedCallDataObject.getRemoteName()) ? lastMissedCallDataObject.getRemoteName():
                            lastMissedCallDataObject.getNumber();

                    // secondaryText is "number account". createNotificationBuilder and
                    // addActionButtons split it on SEPARATOR, so both parts must be present. When
                    // the account lookup throws, a RuntimeException is raised.
                    if (mBroadworksC.isBroadworksEnabled()) {
                        try {
                            Account bwa = mBroadworksC.getBroadWorksAccount();
                            secondaryText = lastMissedCallDataObject.getNumber() + " " + bwa.getStr(EAccountSetting.Nickname);
                        } catch (BroadWorksException bwe) {
                            throw new RuntimeException("bw");
                        }
                    } else {
                        secondaryText = lastMissedCallDataObject.getNumber() + " " + lastMissedCallDataObject.getAccount();
                    }
                }
            }

            String intentAction;
            ENotificationType notificationType;
            int iconResId;
            intentAction = "NOTIFICATION_VOIP_MISSED_CALL";
            notificationType = ENotificationType.MissedCall;
            iconResId = R.drawable.ic_stat_notify_call_missed;

            updateNotificationParams(notificationType.ordinal(), iconResId, null, contentTitle,
                    contentText, secondaryText, totalCount, intentAction, notificationType, null,false,
                    NotificationCompat.PRIORITY_DEFAULT, now);
            NotificationCompat.Builder builder = createNotificationBuilder();
            // The badge shows the total number of missed calls.
            builder.setNumber(totalCount);
            createNotification(builder);
        } else if (totalCount == 0) {
            mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
        }
    }

    /**
     * The local call log is used unless mBroadworksC is enabled and its enterprise call log
     * setting is on.
     */
    private boolean isLocalCallLog() {
        return !mBroadworksC.isBroadworksEnabled() ||
                !mSettingsC.getBool(ESetting.BroadWorksEnterpriseCallLog);
    }

    @Deprecated
    private @DrawableRes
    int getDrawableId(@NonNull String drawableName, @NonNull Context context) {
        // Looks a drawable up by name at run time. getIdentifier returns 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public void updateRemoteDebugNotification(boolean isEnabled) {
        // Enabled shows an ongoing notification with the RemoteDebug ordinal as id; disabled
        // cancels that id.
        if (isEnabled) {
            updateNotificationParams(ENotificationType.RemoteDebug.ordinal(),
                    getDrawableId("ic_stat_raw_icons_remote_debugging_remote_debugging", mAppContext), null,
                    mAppContext.getString(R.string.tRemoteDebug),
                    mAppContext.getString(R.string.tRemoteDebugIsConnected),
                    null, 0, "NOTIFICATION_HDA", ENotificationType.RemoteDebug, null, false,
                    NotificationCompat.PRIORITY_DEFAULT, System.currentTimeMillis());
            createNotification(createNotificationBuilder());
        } else {
            mNotificationManager.cancel(ENotificationType.RemoteDebug.ordinal());
        }
    }

    private void updateRemoteSync() {
        String text = mAppContext.getString(R.string.tRemoteSyncCompleted);
        String dismiss = mAppContext.getString(R.string.tRemoteSyncDismissNotification);
        // Auto-cancel notification with sound requested, posted with the RemoteSync ordinal as id,
        // so a repeat replaces the previous one.
        updateNotificationParams(ENotificationType.RemoteSync.ordinal(), getDrawableId("ic_sync", mAppContext), null,
                text, dismiss, null, 0, "NOTIFICATION_REMOTE_SYNC_IM", ENotificationType.RemoteSync, null, true,
                NotificationCompat.PRIORITY_DEFAULT, System.currentTimeMillis());
        createNotification(createNotificationBuilder());
    }

    /**
     * Overwrites every field except data and imConversationId, then picks flags and channel by
     * type. Callers must set those two fields before or after calling, as their own code requires.
     */
    private void updateNotificationParams(int notificationID, int iconResId, String tickerText,
                                          String contentTitle, String contentText, String secondaryText, int count,
                                          String action, ENotificationType type, Bitmap avatar, boolean soundVibration, int priority,
                                          long now) {
        mNotificationParams.now = now;
        mNotificationParams.notificationID = notificationID;
        mNotificationParams.iconResId = iconResId;
        mNotificationParams.tickerText = tickerText;
        mNotificationParams.contentTitle = contentTitle;
        mNotificationParams.contentText = contentText;
        mNotificationParams.secondaryText = secondaryText;
        mNotificationParams.intentAction = action;
        mNotificationParams.type = type;
        mNotificationParams.count = count;
        mNotificationParams.soundVibration = soundVibration;
        mNotificationParams.priority = priority;
        mNotificationParams.avatar = avatar;

        switch (type) {
            case Ongoing:
                mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
                mNotificationParams.channelId = CONNECTIVITY_CHANNEL_ID;
                break;
            case Call:
                mNotificationParams.flags = 0;
                mNotificationParams.channelId = CALL_CHANNEL_ID;
                break;
            case IncomingCall:
                mNotificationParams.flags = 0;
                mNotificationParams.channelId = INCOMING_CALL_CHANNEL_ID;
                // With heads-up off, incoming calls use the default-importance channel, which does
                // not pop up.
                if (!mSettingsC.getBool(ESetting.NotificationsUseHeadsUp)) {
                    mNotificationParams.channelId = INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID;
                }
                break;
            case IncomingCallSilent:
                mNotificationParams.flags = 0;
                mNotificationParams.channelId = INCOMING_CALL_SILENT_CHANNEL_ID;
                break;
            case MissedCall:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = CALL_HISTORY_CHANNEL_ID;
                break;
            case VoiceMail:
                mNotificationParams.flags = Notification.FLAG_NO_CLEAR;
                mNotificationParams.channelId = VOICE_MAIL_CHANNEL_ID;
                break;
            case UnreadIM:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = IM_CHANNEL_ID;
                break;
            case UnreadSMS:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = IM_CHANNEL_ID;
                break;
            case RemoteDebug:
                mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
                mNotificationParams.channelId = SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case XmppSubscRequest:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = REQUESTS_CHANNEL_ID;
                break;
            case RemoteSync:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case CallReminder:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL;
                mNotificationParams.channelId = REMINDERS_CHANNEL_ID;
                break;
            case FileTransfer:
            case FileTransferMultiple:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = IM_CHANNEL_ID;
                break;
            // Types without a case log an error and keep the flags and channelId from the previous
            // call.
            default:
                Log.e(TAG, "Notification type is unknown.");
                break;
        }
    }

    /**
     * Builds a group summary on the summary channel. Children use GROUP_ALERT_SUMMARY, so this
     * builder's sound and vibration are the ones heard below API 26.
     */
    private NotificationCompat.Builder createSummaryBuilder(int id, ENotificationType type) {
        NotificationCompat.Builder summaryBuilder;
        int color = Coloring.get().decodeColor(mSettingsC.getStr(ESetting.ColorBrandTint));
        summaryBuilder = new NotificationCompat.Builder(mAppContext, IM_SUMMARY_CHANNEL_ID)
                .setColor(color)
                .setContentTitle(mAppContext.getString(R.string.app_name))
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        if (mPresenceC.getPresence().getStatus() != EPresenceStatus.DoNotDisturb) {
            boolean isImAlertSound = mSettingsC.getBool(ESetting.ImAlertSound);
            boolean isImAlertVibration = mSettingsC.getBool(ESetting.ImAlertVibration);

            // The same mute rules as createNotificationBuilder apply: DoNotDisturb suppresses
            // everything, and NoImAlertWhileOnCall suppresses alerts during any call.
            if (mSettingsC.getBool(ESetting.NoImAlertWhileOnCall) && mPhoneC.getCallCount() > 0) {
                isImAlertSound = false;
                isImAlertVibration = false;
            }

            if (isImAlertSound && (type == ENotificationType.UnreadIM ||
                    type == ENotificationType.UnreadSMS)) {
                String imAlertSoundUri;
                boolean isChromebook = Utils.System.isChromebook(mAppContext);
                if (isChromebook) {
                    imAlertSoundUri = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_im_sound";
                } else {
                    imAlertSoundUri = mSettingsC.getStr(ESetting.ImAlertTextTone);
                }
                if (imAlertSoundUri.contains("/external/") &&
                        !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    imAlertSoundUri = mAppContext.getString(R.string.tSilentRingtone);
                }
                if (!TextUtils.isEmpty(imAlertSoundUri)) {
                    summaryBuilder.setSound(Uri.parse(imAlertSoundUri));
                }
            }
            if (isImAlertVibration) {
                long[] pattern = {0, 1000, 1000};
                summaryBuilder.setVibrate(pattern);
            }
        }

        Intent summaryNotificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        if (type == ENotificationType.UnreadIM) {
            summaryNotificationIntent.setAction("NOTIFICATION_UNREAD_IM");
            summaryBuilder.setSmallIcon(R.drawable.ic_stat_notify_im)
                    .setGroup("NOTIFICATION_GROUP_IM");
        } else if (type == ENotificationType.UnreadSMS) {
            summaryNotificationIntent.setAction("NOTIFICATION_UNREAD_SMS");
            summaryBuilder.setSmallIcon(R.drawable.ic_stat_notify_sms)
                    .setGroup("NOTIFICATION_GROUP_SMS");
        } else {
            // Only UnreadIM and UnreadSMS have a group, so any other type throws before a
            // PendingIntent is made.
            throw new IllegalStateException("notification type should be set");
        }
        PendingIntent summaryPendingIntent = PendingIntent.getActivity(mAppContext, id, summaryNotificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        summaryBuilder.setContentIntent(summaryPendingIntent);
        return summaryBuilder;
    }

    /**
     * Returns true only when the master switch is on and the battery saver is Never, or is
     * MobileNetwork with Wi-Fi connected and cell service not ready. For example, MobileNetwork
     * with Wi-Fi on and cell ready gives false.
     */
    private boolean checkNotificationsEnabled() {
        EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettingsC.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
        boolean cellServiceReady = true;
        // If the cell query throws, cellServiceReady stays true, which turns notifications off in
        // MobileNetwork mode.
        try {
            cellServiceReady = mNetworkModule.isCellServiceReady();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to obtain cell service status.", e);
        }
        return (!mSettingsC.getBool(ESetting.NotificationsEnabled) ||
                (batterySaverMode != EBatterySaverMode.Never &&
                (batterySaverMode != EBatterySaverMode.MobileNetwork ||
                        !AndroidUtils.isWifiConnected(mAppContext) || cellServiceReady))) ? false : true;
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo info) {
        updateAccountNotification();
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
        if (mNotificationsEnabled && mNotificationsVoicemailEnabled) {
            int totalNumberOfVoicemails = mAccountsC.getTotalVMCount();
            updateNewVoicemailNotification(totalNumberOfVoicemails);
        } else {
            Log.d(TAG, "Voicemail notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onAccountStatusChanged(Account account, boolean isPrimary) {
        // Transitions into TryingToRegister do not redraw the status. SIP account changes also
        // refresh the voicemail count.
        if (account.getAccountStatus() != EAccountStatus.TryingToRegister) {
            updateAccountNotification();
        }
        if (account.getType() == EAccountType.Sip) {
            int totalNumberOfVoicemails = mAccountsC.getTotalVMCount();
            updateNewVoicemailNotification(totalNumberOfVoicemails);
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {
        updateAccountNotification();
    }

    @Override
    public void onActiveCallChanged(@NonNull CallInfo call) {
        updatePhoneNotification(call);
    }

    @Override
    public void onCallUpdated(@NonNull CallInfo call) {
        if (call.getState() == ECallState.ACTIVE) {
            cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall);
            cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent);
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }
        if (call.isConference()) {
            if (!mConferenceSet.contains(call)) {
                cancelNotifications(generateActiveCallNotificationId(call.getCallId()), ENotificationType.Call);
            }
        }
        // Only the most important active call redraws the call notification.
        if (call.getState() == ECallState.ACTIVE &&
                call.equals(mPhoneC.getCallsApi().getMostImportantCall())) {
            updatePhoneNotification(call);
        }
    }

    @Override
    public void onNewCall(@NonNull CallInfo call, boolean initial) {
        if (call.isIncoming() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            updateIncomingPhoneNotification(call);
            mContactsC.getContactsApi().getContact().byNumber(call.getSearchData())
                    .withAllData()
                    .asMaybe()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(contact -> {
                        // The lookup may finish after the call ended, so the redraw happens only
                        // while calls remain.
                        if (mPhoneC.getCallsApi().getCalls().size() > 0) {
                            call.setRemoteDisplayName(contact.getDisplayName());
                            Log.d(TAG, "onNewCall: contacts found");
                            updateIncomingPhoneNotification(call);
                        }
                    }, e -> Log.e(TAG, "Contacts error: " + e.getMessage()));

            // Face-down detection runs only while an incoming call exists; onCallEnded and the
            // Answer and Decline actions unregister it.
            if (mSensorManager != null) {
                mSensorManager.registerListener(mSensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else if (call.isIncoming() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            updatePhoneNotification(call);
        }
    }

    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
        Log.d(TAG, "onCallEnded");
        Log.d("LOG_TAG", "onCallEnded");
        // After the last call, its notification is cancelled; below API 26, foreground is left,
        // since there the call notification was the foreground one.
        if (lastCall) {
            cancelNotifications(generateActiveCallNotificationId(call.getCallId()), ENotificationType.Call);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Service service = getService();
                if (service != null) {
                    service.stopForeground(true);
                }
            }
        } else {
            // With calls remaining, the notification is redrawn for the most important remaining
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cancelNotifications(generateActiveCallNotificationId(call.getCallId()), ENotificationType.Call);
            }
            updatePhoneNotification(mPhoneC.getCallsApi().getMostImportantCall());
        }
        // The conference notification is cancelled and the set cleared. The same set object is
        // kept, so the next conference gets the same id.
        cancelNotifications(System.identityHashCode(mConferenceSet), ENotificationType.Call);
        mConferenceSet.clear();
        // When no calls remain, every call notification still recorded is cancelled.
        if (mPhoneC.getCallsApi().getCalls().size() == 0) {
            cancelNotifications(ENotificationType.Call);
        }
        Log.d(TAG, "cancelNotifications with the id: " + generateIncomingCallNotificationId(call.getCallId()));
        Log.d("LOG_TAG", "cancelNotifications with the id: " + generateIncomingCallNotificationId(call.getCallId()));
        // Cancels both ringing variants, whichever was posted for this call.
        cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall);
        cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent);
        IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            // The facing state is reset, so the next call's first face-down reading does not stop
            // ringing.
            mCurrentFacing = ESensorDevice.None;
        }
    }

    @Override
    public void onMissedCallListUpdated(int numNewCalls) {
        if (mNotificationsEnabled && mNotificationsMissedCallEnabled) {
            updateMissedCallNotification(numNewCalls);
        } else {
            Log.d(TAG, "Missed call notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onProvisioningStateChanged() {
        // Logout cancels everything. Login fetches a fresh message data object, re-subscribes to
        // it and rebuilds the notifications.
        if (mProvisioningC.getLoginState() == EProvisioningState.LoggedOut) {
            cancelNotifications();
        } else if (mProvisioningC.getLoginState() == EProvisioningState.LoggedIn) {
            mImData = mImC.getImData();
            listenImDataObservables();
            setupNotifications();
        }
    }

    @Override
    public void onLocaleChanged() {
        // Rebuilding re-reads every string resource, so visible texts follow the new locale.
        setupNotifications();
    }

    @SuppressLint("StringFormatInvalid")
    private void updateBuddySubscReqNotification(boolean isNewRequest) {
        if (!mNotificationsBuddyRequestEnabled) {
            return;
        }

        int subscribeRequestNum = mPresenceC.getNewRequestsCount();
        if (isNewRequest && subscribeRequestNum > 0) {
            String contentTitle;
            int iconResId = R.drawable.ic_stat_notify_new_buddy;
            ENotificationType notificationType = ENotificationType.XmppSubscRequest;
            String intentAction = "NOTIFICATION_NEW_BUDDY_REQUEST";

            if (subscribeRequestNum > 1) {
                // With more than one request, the count is formatted into the title.
                contentTitle = mAppContext.getString(R.string.tNewBuddyRequestMultiple, subscribeRequestNum);
            } else {
                contentTitle = mAppContext.getString(R.string.tNewBuddyRequest);
            }

            updateNotificationParams(notificationType.ordinal(), iconResId, null, contentTitle, null,
                    null, 0, intentAction, notificationType, null, true,
                    NotificationCompat.PRIORITY_DEFAULT, System.currentTimeMillis());
            createNotification(createNotificationBuilder());
        } else {
            mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
        }
    }

    /**
     * Adds buttons matching the type: call-back and SMS for a single missed call, reply, mark-read
     * and snooze for messages, accept and decline for transfers, and answer and decline for
     * ringing calls.
     */
    private void addActionButtons(NotificationCompat.Builder builder) {
        if (builder == null || mNotificationParams == null) {
            return;
        }

        if (mNotificationParams.type == ENotificationType.MissedCall) {
            if (mNotificationParams.secondaryText == null) {
                return;
            }
            // The number is at index 0 and the account at index 1 of "number account"; for
            // example, "5551234 acct1".
            String[] splitSecondaryText = mNotificationParams.secondaryText.split(SEPARATOR);
            String fromNumber = splitSecondaryText[0];
            String fromAccountId = splitSecondaryText[1];
            Log.d(TAG, "number: " + fromNumber);
            // Anonymous callers get no buttons, since there is no number to call back.
            if (Validator.isAnonymousAddress(fromNumber) ||
                    "anonymous".equalsIgnoreCase(fromNumber)) {
                return;
            }
            if (fromNumber == null) {
                return;
            }
            // Buttons appear only for exactly one missed call, because several calls have no
            // single number to act on.
            if (mNotificationParams.count == 1) {
                // Call back button
                Intent callBackIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                callBackIntent.setAction("NOTIFICATION_KEY_CALL_BACK");
                // The number travels in a URI that call() parses through CallIntentParseResult.
                // FLAG_ONE_SHOT lets the PendingIntent fire only once.
                callBackIntent.setData(Uri.parse("cpctel:" + fromNumber + "?dial"));
                callBackIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
                PendingIntent callBackPending = PendingIntent.getService(mAppContext,
                        mNotificationParams.notificationID, callBackIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details,
                        mAppContext.getString(R.string.callLog), callBackPending));

                Account account = mAccountsC.getAccount(fromAccountId);
                // The SMS button requires the calling account to support SMS and the SMS feature
                // to be on.
                if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettingsC.getBool(ESetting.Sms)) {
                    // Send SMS button
                    Intent sendMessageIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
                    sendMessageIntent.setAction("ACTION_SEND_SMS");
                    sendMessageIntent.putExtra("SEND_SMS_TO", fromNumber);
                    sendMessageIntent.putExtra("SEND_SMS_FROM", fromAccountId);
                    sendMessageIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
                    PendingIntent callNumWithSmsPending = PendingIntent.getActivity(mAppContext,
                            mNotificationParams.notificationID, sendMessageIntent, PendingIntent.FLAG_ONE_SHOT);
                    builder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details,
                            mAppContext.getString(R.string.tSendSms), callNumWithSmsPending));
                }
            }

        } else if (mNotificationParams.type == ENotificationType.UnreadIM ||
                mNotificationParams.type == ENotificationType.UnreadSMS) {
            // On API 24 and later, the three buttons share the notification id as request code.
            // PendingIntent matching compares the intent action, so their different actions keep
            // the three PendingIntents apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                replyIntent.setAction("NOTIFICATION_REPLY_ACTION");
                replyIntent.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                replyIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", mNotificationParams.imConversationId);
                // getMessageText reads the typed reply back under this key.
                RemoteInput remoteInput = new RemoteInput.Builder("notification_key_text_reply")
                        .setLabel(mAppContext.getString(R.string.tReplyLabel))
                        .build();
                PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action action =
                        new NotificationCompat.Action.Builder(R.drawable.ic_reply, mAppContext.getString(R.string.tReply), replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();
                builder.addAction(action);

                Intent markAsReadIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                markAsReadIntent.setAction("NOTIFICATION_MARK_AS_READ");
                markAsReadIntent.putExtra("NOTIFICATION_MARK_AS_READ_EXTRA", mNotificationParams.imConversationId);
                markAsReadIntent.putExtra("NOTIFICATION_ID", mNotificationParams.notificationID);
                PendingIntent markAsReadPendingIntent = PendingIntent.getService(
                        mAppContext, mNotificationParams.notificationID,
                        markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action markAsReadAction =
                        new NotificationCompat.Action.Builder(
                                R.drawable.ic_mark_as_read, mAppContext.getString(R.string.tMarkAsRead), markAsReadPendingIntent)
                                .build();
                builder.addAction(markAsReadAction);

                Intent snoozeAction = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                snoozeAction.setAction("NOTIFICATION_SNOOZE");
                snoozeAction.putExtra("NOTIFICATION_SNOOZE_EXTRA", mNotificationParams.notificationID);
                snoozeAction.putExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA", mNotificationParams.imConversationId);
                PendingIntent snoozePendingIntent = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        snoozeAction, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action snoozeNotificationAction = new NotificationCompat.Action.Builder(
                        R.drawable.ic_snooze, mAppContext.getString(R.string.tSnooze), snoozePendingIntent)
                        .build();
                builder.addAction(snoozeNotificationAction);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            }
        } else if (mNotificationParams.type == ENotificationType.FileTransfer) {
            InstantMessageData data = (InstantMessageData) mNotificationParams.data;
            // The buttons appear only while the transfer waits for the user and write permission
            // is granted.
            if (FileTransferExtensionsKt.isWaitingForUserPrompt(data) &&
                    PermissionHandler.checkPermission(mAppContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent cancelIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                cancelIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                cancelIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                PendingIntent pendingCancel = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tDecline), pendingCancel);
                Intent acceptIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                acceptIntent.setAction("NOTIFICATION_ACCEPT_FILE_TRANSFER");
                acceptIntent.putExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", data.getId());
                final PendingIntent pendingAccept = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_accept_file, mAppContext.getString(R.string.tAccept), pendingAccept);
            }
        } else {
            if (mSettingsC.getBool(ESetting.NotificationsUseHeadsUp) &&
                    (mNotificationParams.type == ENotificationType.IncomingCall ||
                            mNotificationParams.type == ENotificationType.IncomingCallSilent)) {
                // A full-screen intent shows the call when the device is locked. It wraps an empty
                // intent restricted to this package, marked immutable on API 23 (M) and later.
                PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, mNotificationParams.notificationID,
                        new Intent().setPackage(mAppContext.getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                builder.setFullScreenIntent(pendingIntent, true);
                // When FriendUtils.isCCCDEnabledForAccount is true for the primary account, or for
                // the incoming call's account when there is no primary, the answer and decline
                // buttons are left out.
                if (mSettingsC.getBool(ESetting.FeatureGenband)) {
                    Account activePrimaryAccount = mAccountsC.getPrimaryAccount();
                    if (activePrimaryAccount == null && mPhoneC.getCallsApi().getIncomingCall() != null) {
                        activePrimaryAccount = mAccountsC.getAccount(mPhoneC.getCallsApi().getIncomingCall().getAccountId());
                    }
                    if (activePrimaryAccount != null &&
                            FriendUtils.isCCCDEnabledForAccount(mSettingsC, activePrimaryAccount, mAppContext)) {
                        return;
                    }
                }

                Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineIntent.setAction("NOTIFICATION_DECLINE_CALL");
                // Set by updateIncomingPhoneNotification just before the builder was created.
                CallNotification data = (CallNotification) mNotificationParams.data;
                declineIntent.putExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", data.callId);
                PendingIntent pendingCancel = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), pendingCancel);
                Intent answerIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerIntent.putExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", data.callId);
                final PendingIntent pendingAccept = PendingIntent.getService(mAppContext, mNotificationParams.notificationID,
                        answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), pendingAccept);
            }
        }
    }

    /**
     * Shows a short confirmation under REPLY_STATUS_ID and removes it after one second.
     * cancelNotification would also wait until 1000 ms after posting.
     */
    private void buildReply() {
        Notification replyNotification = new Notification.Builder(mAppContext)
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentText(mAppContext.getString(R.string.tMessageReplied))
                .build();
        postNotification(REPLY_STATUS_ID, replyNotification);
        mHandler.postDelayed(() -> {
            cancelNotification(REPLY_STATUS_ID);
        }, 1000);
    }

    /**
     * Hides a conversation's notification, and its summary when at most one item of that group
     * remains. It schedules a re-post after NotificationsSnoozeTime seconds.
     */
    public void snooze(int notificationID, long imTextID) {
        ImConversationData conversation = mImC.getImData().getConversationById(imTextID);
        if (conversation == null) {
            return;
        }

        boolean isImType = conversation.isImType();
        if (isImType) {
            cancelNotifications(notificationID, ENotificationType.UnreadIM);
            // The IM summary is removed when one or no IM id remains; the SMS summary is removed
            // only when exactly one remains.
            if ((mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) &&
                    mActiveNotificationsMap.get(ENotificationType.UnreadIM).size() <= 1) {
                cancelNotifications(GROUP_SUMMARY_ID_IM, ENotificationType.UnreadIM);
                if (mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null) {
                    mActiveNotificationsMap.get(ENotificationType.UnreadIM).remove(GROUP_SUMMARY_ID_IM);
                }
            }
        } else {
            cancelNotifications(notificationID, ENotificationType.UnreadSMS);
            if ((mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) &&
                    mActiveNotificationsMap.get(ENotificationType.UnreadSMS).size() == 1) {
                cancelNotifications(GROUP_SUMMARY_ID_SMS, ENotificationType.UnreadSMS);
                if (mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null) {
                    mActiveNotificationsMap.get(ENotificationType.UnreadSMS).remove(GROUP_SUMMARY_ID_SMS);
                }
            }
        }
        mSnoozeRunnable = () -> {
            // The conversation and its unread messages are re-read when the delay ends. Nothing is
            // posted if the conversation is gone or everything was read meanwhile.
            ImConversationData conversation1 = mImC.getImData().getConversationById(imTextID);
            if (conversation1 == null) {
                return;
            }
            List<InstantMessageData> unreadMessages =
                    mImC.getImData().getUnreadMessagesForConversation(conversation1.getId());
            if (unreadMessages == null ||
                    unreadMessages.size() == 0) {
                return;
            }
            if (conversation1.isGroupChat()) {
                processingGroupChatIM(conversation1, unreadMessages, true);
            } else {
                processingIM(conversation1, unreadMessages, true);
            }
            boolean isImType1 = conversation1.isImType();
            if (isImType1) {
                if (mActiveNotificationsMap.get(ENotificationType.UnreadIM) != null &&
                        mActiveNotificationsMap.get(ENotificationType.UnreadIM).size() >= 1) {
                    // processingIM or processingGroupChatIM has just set mNotificationParams.type
                    // to this conversation's type, so createSummaryBuilder receives UnreadIM or
                    // UnreadSMS.
                    NotificationCompat.Builder summaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_IM,
                            mNotificationParams.type);
                    postNotification(GROUP_SUMMARY_ID_IM, summaryBuilder.build());
                    mActiveNotificationsMap.get(ENotificationType.UnreadIM).add(GROUP_SUMMARY_ID_IM);
                }
            } else {
                if (mActiveNotificationsMap.get(ENotificationType.UnreadSMS) != null &&
                        mActiveNotificationsMap.get(ENotificationType.UnreadSMS).size() >= 1) {
                    NotificationCompat.Builder summaryBuilder = createSummaryBuilder(GROUP_SUMMARY_ID_SMS,
                            mNotificationParams.type);
                    postNotification(GROUP_SUMMARY_ID_SMS, summaryBuilder.build());
                    mActiveNotificationsMap.get(ENotificationType.UnreadSMS).add(GROUP_SUMMARY_ID_SMS);
                }
            }

        };
        // The setting is in seconds; for example, 300 gives a delay of 300000 ms.
        mHandler.postDelayed(mSnoozeRunnable, mSettingsC.getInt(ESetting.NotificationsSnoozeTime) * 1000);
    }

    @Override
    public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
        // Only the change into DoNotDisturb on API 26 and later triggers a refresh with every
        // unread message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (newPresence != null && newPresence.getStatus() == EPresenceStatus.DoNotDisturb &&
                    oldPresence != null && oldPresence.getStatus() != EPresenceStatus.DoNotDisturb) {
                List<InstantMessageData> imData = mImData.getUnreadMessages();
                updateUnreadMessagesNotification(imData, true);
            }
        }
    }

    @Override
    public void onBuddyRequestNumberChanged(int currentRequestNumber, int previousRequestNumber) {
        // Any positive count shows the notification. A count of 0 cancels it only when the
        // previous count was also 0; for example, (0, 3) changes nothing.
        if (currentRequestNumber > 0) {
            updateBuddySubscReqNotification(true);
        } else if (previousRequestNumber == 0) {
            updateBuddySubscReqNotification(false);
        }
    }

    @Override
    public void handleActions(Intent intent) {
        // Dispatches the intents raised by this handler's buttons and delete intents. Unknown
        // actions do nothing.
        switch (intent.getAction()) {
            case "NOTIFICATION_REPLY_ACTION":
                CharSequence replyText = getMessageText(intent);
                // Replies longer than 1000 characters are refused with a toast. The shade is
                // closed, and the notification is reposted silently so its reply field resets.
                if (replyText != null && (replyText.length() > 1000)) {
                    Toast.makeText(mAppContext, R.string.tMaxMeassage, Toast.LENGTH_LONG).show();
                    Intent dialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    mAppContext.sendBroadcast(dialog);
                    updateUnreadMessagesNotification(mImData.getUnreadMessages(), false);
                    break;
                }
                Long sessionID = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", 0);
                int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
                // Sending needs non-empty text and a positive conversation id.
                if (!TextUtils.isEmpty(replyText) && sessionID > 0) {
                    SendMessageResult sendMessageResult = mImC.getChatApi().sendMessage(sessionID, replyText.toString());
                    if (!sendMessageResult.isAbleToSent()) {
                        Toast.makeText(mAppContext, sendMessageResult.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show();
                        Intent dialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        mAppContext.sendBroadcast(dialog);
                        updateUnreadMessagesNotification(mImData.getUnreadMessages(), false);
                        break;
                    } else {
                        // On success, a confirmation is shown, the conversation's notification
                        // cancelled and its messages marked read.
                        buildReply();
                        if (notificationId != 0) {
                            cancelNotification(notificationId);
                        }
                        mImC.getImData().markMessagesRead(sessionID);
                    }
                }
                break;
            case "NOTIFICATION_MARK_AS_READ":
                // Marks the conversation read and cancels its notification under the matching
                // type, when the intent carries the id.
                Long imTextId = intent.getLongExtra("NOTIFICATION_MARK_AS_READ_EXTRA", 0);
                if (imTextId > 0) {
                    ImConversationData conversation2 = mImC.getImData().getConversationById(imTextId);
                    if (conversation2 == null) {
                        return;
                    }
                    mImC.getImData().markMessagesRead(imTextId);
                    boolean isImType = conversation2.isImType();
                    int notificationID = intent.getIntExtra("NOTIFICATION_ID", 0);
                    if (notificationID != 0) {
                        if (isImType) {
                            cancelNotifications(notificationID, ENotificationType.UnreadIM);
                        } else {
                            cancelNotifications(notificationID, ENotificationType.UnreadSMS);
                        }
                    }
                }
                break;
            case "NOTIFICATION_SNOOZE":
                int notifId = intent.getIntExtra("NOTIFICATION_SNOOZE_EXTRA", 0);
                Long imTextID = intent.getLongExtra("NOTIFICATION_SNOOZE_IM_TEXT_EXTRA", 0);
                snooze(notifId, imTextID);
                break;
            case "NOTIFICATION_KEY_CALL_BACK":
                // Marks every missed call read when asked, then dials the number from the intent's
                // data URI.
                if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
                    mCallLogC.markAllRead();
                }
                call(intent);
                Intent dialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(dialog);
                break;
            case "NOTIFICATION_ANSWER_CALL":
                int callId = intent.getIntExtra("NOTIFICATION_ANSWER_CALL_ID_EXTRA", 0);
                // From API 19 the ringing notification is cancelled; below that, the call used the
                // active-call id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCall);
                    cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallSilent);
                    IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                } else {
                    cancelNotifications(generateActiveCallNotificationId(callId), ENotificationType.Call);
                }
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                // Answers, then opens the call screen. FLAG_ACTIVITY_NEW_TASK is needed when
                // starting an activity from a non-activity context.
                mPhoneC.getCallsApi().answer();

                Intent callIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                callIntent.setAction(Intent.ACTION_VIEW);
                callIntent.putExtra("AVOID_WIZARD", true);
                mAppContext.startActivity(callIntent);
                Intent dialog4 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(dialog4);
                break;
            case "NOTIFICATION_DECLINE_CALL":
                int callID = intent.getIntExtra("NOTIFICATION_DECLINE_CALL_ID_EXTRA", 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    cancelNotifications(generateIncomingCallNotificationId(callID), ENotificationType.IncomingCall);
                    cancelNotifications(generateIncomingCallNotificationId(callID), ENotificationType.IncomingCallSilent);
                    IncomingCallWakeLock.INSTANCE.releaseWakeLock();
                } else {
                    cancelNotifications(generateActiveCallNotificationId(callID), ENotificationType.Call);
                }
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                mPhoneC.incomingVoipCallDeclined(callID);
                Intent dialog3 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(dialog3);
                break;
            case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
                // The extra holds the transfer id, which keys the single-transfer notification.
                Long fileId = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0);
                Long convId = fileId;
                cancelNotifications(generateFileTransferNotificationId(convId), ENotificationType.FileTransfer);
                mImC.getChatApi().acceptMessage(mImData.getMessageById(fileId));
                Intent dialog1 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(dialog1);
                break;
            case "NOTIFICATION_DECLINE_FILE_TRANSFER":
                // Rejecting also drops the cached builder, so a later transfer with the same id
                // starts from a fresh builder.
                Long idToRemove = intent.getLongExtra("NOTIFICATION_FILE_TRANSFER_ID_EXTRA", 0);
                Long fileToRemove = idToRemove;
                cancelNotifications(generateFileTransferNotificationId(fileToRemove), ENotificationType.FileTransfer);
                mImC.getChatApi().rejectMessage(mImData.getMessageById(idToRemove));
                if (mCachedBuilders.containsKey(generateFileTransferNotificationId(fileToRemove))) {
                    mCachedBuilders.remove(generateFileTransferNotificationId(fileToRemove));
                }
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogs);
                break;
            case "NOTIFICATION_DISMISSED":
                if (intent.getExtras() == null) {
                    return;
                }
                // The type arrives as a Parcelable extra, matching the cast in
                // createOnDismissedIntent.
                notificationId = intent.getExtras().getInt(NOTIFICATION_DISMISSED_ID);
                ENotificationType type = intent.getExtras().getParcelable(NOTIFICATION_DISMISSED_TYPE);
                if (type == ENotificationType.UnreadIM || type == ENotificationType.UnreadSMS) {
                    // A dismissed message notification marks its conversation read. The id maps
                    // back through getConversationIdByNotificationId; for example, 10042 gives 42.
                    Long conversationId = getConversationIdByNotificationId(notificationId);
                    ImConversationData data = mImData.getConversationById(conversationId);
                    if (data == null) {
                        return;
                    }
                    mImC.getImData().markMessagesRead(conversationId);
                } else if (type == ENotificationType.FileTransfer || type == ENotificationType.FileTransferMultiple) {
                    // A dismissed transfer is rejected and marked read.
                    Long transferId = getFileTransferIdByNotificationId(notificationId);
                    InstantMessageData data = mImData.getMessageById(transferId);
                    if (data != null) {
                        mImC.getChatApi().rejectMessage(data);
                        List<InstantMessageData> list = new ArrayList<>();
                        list.add(data);
                        mImData.markMessagesRead(list);
                    }
                } else if (type == ENotificationType.MissedCall) {
                    mCallLogC.markAllRead();
                } else if (type == ENotificationType.IncomingCall) {
                    // Swiping away a ringing call declines it.
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
                    if (incomingCall != null) {
                        mPhoneC.incomingVoipCallDeclined(incomingCall.getCallId());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dials from a call-back intent. A parse failure leaves the number null, and the call is still
     * attempted. The primary account's nickname is used only when that account is registered.
     */
    private void call(Intent intent) {
        CallIntentParseResult intentParsed = null;
        String cleanNumber = null;
        String searchName = null;
        try {
            intentParsed = new CallIntentParseResult(intent);
        } catch (Exception e) {
            Log.w(TAG, "Error parsing call Intent " + intent, e);
        }
        if (intentParsed != null) {
            cleanNumber = intentParsed.getCleanNumber();
            searchName = intentParsed.getDisplayName();
        }

        Account primaryAccount = mAccountsC.getPrimaryAccount();
        String acc = (primaryAccount == null || !primaryAccount.isRegistered()) ?
                "" : primaryAccount.getStr(EAccountSetting.Nickname);
        boolean success = mPhoneC.call(cleanNumber, acc, searchName, CallData.ECallType.Generic);
        if (!success) {
            Toast.makeText(mAppContext, mPhoneC.getLastError().getDescription(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the intent carries no RemoteInput results.
     */
    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("notification_key_text_reply");
        }
        return null;
    }

    /**
     * Channels exist only on API 26 and later. An existing channel keeps its sound, vibration and
     * importance when created again, so changed defaults need a new id, and the old ids are
     * deleted here.
     */
    private void createNotificationChannels(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "Notification manager is not created");
                return;
            }

            String name = context.getString(R.string.tNotificationChannelCallsTitle);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            // A null sound makes the channel silent.
            channel.setSound(null, channel.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(false);
            // In a channel vibration pattern, the first value is a delay and the rest alternate on
            // and off, so this gives eight one-second pulses with one-second gaps.
            long[] pattern = {0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
            channel.setVibrationPattern(pattern);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            if (Utils.System.isChromebook(mAppContext)) {
                channel.setSound(Uri.parse("android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone"), audioAttributes);
            } else {
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
            }
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelIncomingCallsTitle);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(INCOMING_CALL_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            long[] pattern1 = {0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
            channel.setVibrationPattern(pattern1);
            channel.enableLights(true);
            AudioAttributes audioAttributes1 = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            if (Utils.System.isChromebook(mAppContext)) {
                channel.setSound(Uri.parse("android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone"), audioAttributes1);
            } else {
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes1);
            }
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(INCOMING_CALL_SILENT_CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, channel.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);

            Uri soundUriOld = null;
            AudioAttributes audioAttributesOld = null;
            long[] vibrationPatternOld = null;

            // The old IM channel is read before deletion, so its sound and vibration can move to
            // the summary channel.
            NotificationChannel oldChannel = notificationManager.getNotificationChannel(IM_CHANNEL_ID_OLD);
            if (oldChannel != null) {
                soundUriOld = oldChannel.getSound();
                audioAttributesOld = oldChannel.getAudioAttributes();
                vibrationPatternOld = oldChannel.getVibrationPattern();
            }
            notificationManager.deleteNotificationChannel(IM_CHANNEL_ID_OLD);

            name = context.getString(R.string.tNotificationChannelMessagesTitle);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(IM_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            channel.enableLights(true);
            // The IM channel is silent; with GROUP_ALERT_SUMMARY, the summary channel carries the
            // sound.
            channel.setSound(null, channel.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelSummaryMessagesTitle);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(IM_SUMMARY_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            channel.enableLights(true);
            if (soundUriOld != null) {
                channel.setSound(soundUriOld, audioAttributesOld);
            }
            if (vibrationPatternOld != null) {
                channel.setVibrationPattern(vibrationPatternOld);
            }
            notificationManager.createNotificationChannel(channel);

            notificationManager.deleteNotificationChannel(CALL_HISTORY_CHANNEL_ID_OLD);

            name = context.getString(R.string.tNotificationChannelCallHistoryTitle);
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(CALL_HISTORY_CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.enableLights(true);
            channel.setSound(null, channel.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);

            notificationManager.deleteNotificationChannel(VOICE_MAIL_CHANNEL_ID_OLD);

            name = context.getString(R.string.tNotificationChannelVoiceMailsTitle);
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(VOICE_MAIL_CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            channel.setSound(null, channel.getAudioAttributes());
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelRemindersTitle);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel(REMINDERS_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelRequestsTitle);
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(REQUESTS_CHANNEL_ID, name, importance);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelConnectivityTitle);
            String description = context.getString(R.string.tNotificationChannelConnectivityDescription);
            importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(CONNECTIVITY_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

            name = context.getString(R.string.tNotificationChannelServiceMessagesTitle);
            description = context.getString(R.string.tNotificationChannelServiceMessagesDescription);
            importance = NotificationManager.IMPORTANCE_MIN;
            channel = new NotificationChannel(SERVICE_MESSAGES_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The id is the absolute value of the product of the two hash codes, modulo 1023, so the same
     * name and date always map to the same id. For example, hashes 3 and 5 give 15. The product
     * wraps on int overflow before abs.
     */
    public void updateCallReminderNotification(@NonNull String name, @NonNull String date, @NonNull String data) {
        int id = Math.abs((name.hashCode() * date.hashCode())) % 1023;
        Log.d(TAG, "Call reminder notification update requested. Name = " + name + ", date = " + date + ", content = " + data + ", id = " + id);
        String title = mAppContext.getString(R.string.tCallReminder);

        ENotificationType type = ENotificationType.CallReminder;
        String info = data;
        String subText = null;
        int count = -1;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        long now = System.currentTimeMillis();
        // Stored as "date||name" for createNotificationBuilder to split back into intent extras.
        mNotificationParams.data = date + "||" + name;
        updateNotificationParams(id, R.drawable.ic_snooze, null, title, info, subText, count,
                "com.lanvino.voip.action.DECLINE_REMINDER", type, null, true, priority,now);
        createNotification(createNotificationBuilder());
    }

    @Override
    public void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status) {
        // Posted only when AlertAllPushActivity is on. Statuses without a case keep the
        // unknown-status text.
        if (mSettingsC.getBool(ESetting.AlertAllPushActivity)) {
            int resourceId = R.string.tUnknownAccPushStatus;

            switch (status) {
                case StrettoAccountCreated:
                    resourceId = R.string.tFcmRequestUpdateAcc;
                    break;
                case StrettoAccountDeleted:
                    resourceId = R.string.tFcmRequestDeleteAcc;
                    break;
                case StrettoAccountPushRegistered:
                    resourceId = R.string.tSubscribeFromPush;
                    break;
                case StrettoAccountPushUnregistered:
                    resourceId = R.string.tUnsubscribeFromPush;
                    break;
            }

            // The DevPushAccStatus ordinal is the id, so each status change replaces the previous
            // one.
            updateNotificationParams(ENotificationType.DevPushAccStatus.ordinal(), R.drawable.ic_stat_notify_push, null,
                    mAppContext.getString(R.string.tStatusBarNotification),
                    mAppContext.getString(resourceId), null, -1,
                    "NOTIFICATION_REGISTERED_ACCOUNT", ENotificationType.DevPushAccStatus, null, false, NotificationCompat.PRIORITY_DEFAULT, System.currentTimeMillis());

            createNotification(createNotificationBuilder());
        }
    }

    // Invoked from the sensor listener when the device is turned face down.
    public void stopRinging() {

        // Nothing happens without an incoming call. The silent repost uses the same id, the call
        // id plus 9000. At or below API 24 the ringing notification is cancelled first.
        CallInfo aCall = Controllers.get().phone.getCallsApi().getIncomingCall();
        if (aCall == null) return;

        Log.d(TAG, "turn off the sound and vibration");
        Log.d("LOG_TAG", "turn off the sound and vibration");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            cancelNotifications(generateIncomingCallNotificationId(aCall.getCallId()), ENotificationType.IncomingCall);
        }
        updateIncomingPhoneNotification(Controllers.get().phone.getCallsApi().getIncomingCall(), true);

    }

    private BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        // Latches once the screen turns off during an incoming call, and resets when an event
        // arrives with no incoming call.
        public boolean mShouldSilence;

        @Override
        public void onReceive(Context context, Intent intent) {
            CallInfo aCall = Controllers.get().phone.getCallsApi().getIncomingCall();

            //if there is no call just reset the screen off variable
            if (aCall == null) {
                mShouldSilence = false;
                return;
            }

            String  action = intent.getAction();

            // SCREEN_ON and USER_PRESENT do not set the latch; after it is set, they repost the
            // silent variant again.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mShouldSilence = true;
            }

            // Once the screen went off during an incoming call, the ringing stays silenced until the call is gone
            if (mShouldSilence) {
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                Log.d("LOG_TAG", "onReceive: ACTION_SCREEN_OFF");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    cancelNotifications(generateIncomingCallNotificationId(aCall.getCallId()), ENotificationType.IncomingCall);
                }
                updateIncomingPhoneNotification(Controllers.get().phone.getCallsApi().getIncomingCall(), mShouldSilence);
            }
        }
    };

    //Necessary in order to stop ring when the screen is locked
    private void listenForScreenTurningOff() {
        // ON and USER_PRESENT are registered together with OFF, so every screen change reaches the
        // receiver while a call rings.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mAppContext.registerReceiver(mScreenOff, filter);
    }

    /**
     * notificationId is also the request code. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching PendingIntent.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId,
                                                  NotificationParams.ENotificationType notificationType) {
        Intent intent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
        intent.putExtra(NOTIFICATION_DISMISSED_ID, notificationId);
        // Cast to Parcelable so the type can be read back with getParcelable in handleActions.
        intent.putExtra(NOTIFICATION_DISMISSED_TYPE, (Parcelable) notificationType);
        intent.setAction("NOTIFICATION_DISMISSED");
        PendingIntent pendingIntent =
                PendingIntent.getService(context.getApplicationContext(), notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Post failures are swallowed. The post time is recorded only after notify succeeds, so
     * cancelTime waits only for posts that actually happened.
     */
    private void postNotification(int notificationId, Notification notification) {
        try {
            mNotificationManager.notify(notificationId, notification);
            mNotificationLiveTimeMap.put(notificationId, System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    /**
     * The cancel is delayed by cancelTime, then runs on the main thread. A failing cancel is
     * logged.
     */
    private void cancelNotification(int notificationId) {
        Completable.timer(cancelTime(notificationId), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    try {
                        mNotificationManager.cancel(notificationId);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error canceling notification", ex);
                        Log.e("LOG_TAG", "Error canceling notification", ex);
                    }
                }, e -> Log.e(TAG, "Throwable " + e.getMessage()));
    }

    /**
     * The delay keeps at least 1000 ms between post and cancel. For example, a post 300 ms ago
     * waits 700 ms, one 1500 ms ago waits 0, and an unknown id waits 0.
     */
    private long cancelTime(int notificationId) {
        Long timeCreated = mNotificationLiveTimeMap.get(notificationId);
        if (timeCreated != null) {
            return Math.max(0, 1000L - (System.currentTimeMillis() - timeCreated));
        }
        return 0;
    }

    public void cancelRemoteDebugNotification() {
        // Cancels immediately, without the delay that cancelNotification applies.
        mNotificationManager.cancel(ENotificationType.RemoteDebug.ordinal());
    }

    /**
     * For example, call 3 gives 8003.
     */
    private int generateActiveCallNotificationId(int callId) {
        return callId + 8000;
    }

    /**
     * For example, call 3 gives 9003, kept apart from its active-call id 8003.
     */
    private int generateIncomingCallNotificationId(int callId) {
        return callId + 9000;
    }

    /**
     * These interface callbacks have empty bodies, so the events they report change no
     * notification.
     */
    @Override
    public void onCallLogCursorRefreshed() {

    }

    @Override
    public void onLogListUpdated() {

    }

    @Override
    public void onOwnerChanged() {

    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }

    @Override
    public void onProvisioningError(ProvisioningError error) {

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {

    }

    @Override
    public void onPushTestStatus(boolean pushOK, String error) {

    }

    @Override
    public void onCallRecordingStartRequested() {

    }

    @Override
    public void onCallRecordingStatusChanged() {

    }

    @Override
    public void onSubscriptionRequest() {

    }

    @Override
    public void onPushInitiatedShutdown() {

    }

    @Override
    public void onVpnConnectionFailed(int callID, String token) {

    }

    @Override
    public void onMediaInfoChanged(@NonNull MediaInfoChanges changes) {

    }

    @Override
    public void onRemoteEndPresenceChanged(String contact, String contactTest, EPresenceStatus ePresenceStatus, String friendlyText) {

    }
}
