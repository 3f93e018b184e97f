/*
 * Manages SIP, XMPP and SMS-API accounts. AccountsPersister stores and filters them, and the SIP
 * stack's RegistrationManager logs them in and out. Stack, settings, network, MWI and remote-sync
 * callbacks become observer notifications. onStartCtrl must run before the rest, since it sets the
 * settings controller, persister, handlers and network observer that the other methods read. A
 * settings edit either reloads accounts or reinitializes the stack, and waits until no call is
 * active. A battery-saver cycle posts delayed main-thread work and a Timer task, sharing
 * mInBatterySaverMode under mBatterySaverLock, to log accounts out in the background and back in
 * on return.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.smsapi.AccountSmsApi;
import com.lanvino.common.controller.accounts.smsapi.IAccountsSmsApi;
import com.lanvino.common.controller.accounts.smsapi.IAccountsSmsApiObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.broadworks.IBroadworksCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.contacts.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncObserver;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.internal.SetUtils;
import com.counterpath.sdk.SipAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
		implements IAccountsCtrlActions, ISettingsObserver, IRegistrationManagerObserver, IMwiObserver, INetworkObserver, IRemoteSyncObserver 
		{
	private static final String LOG_TAG = "AccountsCtrl";

	/**
	 * The 28 settings whose change means the stored account list itself changed. onSettingsChanged
	 * reloads accounts through the persister when any of them is in an update.
	 */
	public static final Set<ESetting> AccountSettings = EnumSet.of(ESetting.PrimaryAccountNickname,
			ESetting.RcsAccountNickname,
			ESetting.Account0, ESetting.Account1, ESetting.Account2, ESetting.Account3, ESetting.Account4,
			ESetting.Account5, ESetting.Account6, ESetting.Account7, ESetting.Account8, ESetting.Account9,
			ESetting.Account10, ESetting.Account11, ESetting.Account12, ESetting.Account13, ESetting.Account14,
			ESetting.Account15, ESetting.Account16, ESetting.Account17, ESetting.Account18, ESetting.Account19,
			ESetting.Account20, ESetting.Account21, ESetting.Account22, ESetting.Account23, ESetting.Account24, ESetting.Account25
			);
	
	/**
	 * Settings that onSettingsChanged answers with reInit(): at once when no call is active,
	 * otherwise once the call count drops to zero. An update that also holds an AccountSettings
	 * member takes the reload path instead and never reaches this check.
	 */
	public static final Set<ESetting> SettingsThatRequireSipStackReInit = EnumSet.of(
		ESetting.Allow3gCall,
		ESetting.ImPresence,
		ESetting.EncodeHashInUri,
		ESetting.AudioApiType,
		ESetting.PlaybackStream,
		ESetting.AudioSource,
		ESetting.ECAudioEffect,
		ESetting.NSAudioEffect,
		ESetting.ForceSoftwareAEC,
		ESetting.ForceSoftwareNS,
		ESetting.ForceSoftwareAGC,
		ESetting.SipT1Timeout,
		ESetting.SipT2Timeout,
		ESetting.SipT4Timeout,
		ESetting.SipTDTimeout,
		ESetting.RTPPortStart,
		ESetting.RTPPortVideoStart,
		ESetting.RTPPortVideoEnd,
		ESetting.RTPPortAudioStart,
		ESetting.RTPPortAudioEnd,
		ESetting.SIPPortStart,
		ESetting.SIPPortEnd,
		ESetting.ForceAudioTrackApi,
		ESetting.PlayMusicOnHold,
		ESetting.NativeCallInterruption,
		ESetting.TelephonyCodecPayloadType,
		ESetting.QosRtpDscpValue,
		ESetting.QosSipDscpValue,
		ESetting.Qos,
		ESetting.AuthenticationServerUrl,
		ESetting.OrchestrationServerUrl
	);

	/**
	 * Set in onReadyCtrl and cleared in onDestroyCtrl; unregisterAllAccounts does nothing while it
	 * is false.
	 */
	private boolean mReady;
	
	/**
	 * Set true by enterBatterySaver and false by exitBatterySaver. updateBatterySaverStatus leaves
	 * battery saver only while this is false.
	 */
	private boolean mAppIsInBackground;
	/**
	 * Whether accounts were logged out to save battery. It is written under mBatterySaverLock from
	 * both the main thread and the Timer thread, and read without the lock by getInBatterySaver.
	 */
	private Boolean mInBatterySaverMode = false;
	private final Object mBatterySaverLock = new Object();
	/**
	 * True once the posted enter step has found that battery-saver conditions hold; the exit step
	 * clears it.
	 */
	private boolean mEnteringBatterySaverMode;
	/**
	 * Time in ms of the last enter or exit request, used to keep battery-saver actions at least
	 * 5000 ms apart.
	 */
	private long mLastBatterySaverAction;
	private Handler mBatterySaverHandler;
	/**
	 * The single pending enter or exit step. Each new request removes it before posting its own,
	 * so only the latest request runs.
	 */
	private Runnable mBatterySaverMessage;
	/**
	 * Re-checks the logout 3000 ms after unregisterAccounts. A cancelled java.util.Timer rejects
	 * new tasks, so unregisterAccounts replaces it before scheduling.
	 */
	private Timer mBatterySaverTimer = new Timer();
	/**
	 * Main-thread handler and attempt counter for retrying the presence update while an XMPP
	 * account is still connecting.
	 */
	private Handler mPresenceUpdateHandler;
	private short mPresenceUpdateCounter;
	/**
	 * Changes from a settings reload that arrived during a call. Only the latest set is kept: a
	 * second reload during the same call replaces it.
	 */
	private AccountsChangeInfo mPendingChanges;

	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;
	
	/**
	 * Holds the stored accounts that the getters here filter, and reports changes as
	 * AccountsChangeInfo.
	 */
	private AccountsPersister mAccountsPersister;
	private NetworkModule mNetworkModule;

	/**
	 * Registered with the settings controller in onStartCtrl, so onSettingsChanged only hears
	 * about these keys.
	 */
	private final Set<ESetting> mObservedSettings = SetUtils.union(AccountSettings,
			SettingsThatRequireSipStackReInit);

	/**
	 * One-shot listener, attached when a reinit setting changes during a call. On the first
	 * phone-state change that finds zero calls, it detaches itself and calls reInit().
	 */
	private final PhoneObserverAdapter mPhoneListenerReinit = new PhoneObserverAdapter() {
		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> ctrl = mController.getPhoneCtrl();
			if (ctrl.getEvents().getCallCount() == 0) {
				ctrl.getObservable().detachObserver(this);
				Log.d(LOG_TAG, "Call ended, executing scheduled re-init.");
				reInit();
			}
		}
	};

	/**
	 * One-shot counterpart for account reloads. When calls reach zero it detaches itself, applies
	 * mPendingChanges if there are any, and clears them so they are not applied twice.
	 */
	private final PhoneObserverAdapter mPhoneListenerApplyChanges = new PhoneObserverAdapter() {
		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> ctrl = mController.getPhoneCtrl();
			if (ctrl.getEvents().getCallCount() == 0) {
				ctrl.getObservable().detachObserver(this);
				Log.d(LOG_TAG, "Call ended, applying pending changes.");
				if (mPendingChanges != null) {
					applyChanges(mPendingChanges);
					mPendingChanges = null;
				}
			}
		}
	};
	
	/**
	 * Base step for the presence retry delay; attempt n waits n times this value.
	 */
	private static final int PRESENCE_UPDATE_INTERVAL_MS = 500;
	
	/**
	 * Posted to mPresenceUpdateHandler to re-run the presence update on the main thread.
	 */
	private final Runnable mAccountAndPresenceUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			startAccountAndPresenceUpdateProcess();
		}
	};

	/**
	 * Both are created lazily by their getters. fireOnAccountsSmsApiConnection depends on
	 * mAccountsSmsApi having been created through getAccountsSmsApi.
	 */
	private AccountsProvider mAccountsProvider = null;
	private AccountSmsApi mAccountsSmsApi = null;

	public AccountsCtrl(@NonNull Context context) {
		super(context);
	}

	/**
	 * Wires the collaborators the rest of the class reads: the settings controller cast to its
	 * actions interface, the persister built on it, and two main-looper handlers. The settings and
	 * network observers are attached last, once those fields exist.
	 */
	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		mController = controller;
		mSettingsCtrl = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
		mAccountsPersister = new AccountsPersister(mSettingsCtrl);
		// Reset on each start so a restarted controller begins outside battery saver.
		mInBatterySaverMode = false;
		mBatterySaverHandler = new Handler(Looper.getMainLooper());
		mPresenceUpdateHandler = new Handler(Looper.getMainLooper());

		attachSettingsObserver();
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
		mNetworkModule.attachObserver(this);
	}

	/**
	 * Marks the controller ready and starts listening to remote-sync connection events, which
	 * drive the status of SMS-API accounts.
	 */
	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();

		mReady = true;

		IRemoteSyncCtrlActions syncCtrl = (IRemoteSyncCtrlActions) mController.getRemoteSyncCtrl().getEvents();
		// Attached only now, so remote-sync callbacks cannot arrive before the controller is
		// ready.
		syncCtrl.getRemoteSync().attachObserver(this);
	}

	/**
	 * Tears down the setup. It detaches the provider, drops queued presence and battery-saver
	 * work, and stops the Timer. It then detaches from remote sync, settings and network, and from
	 * the registration and MWI managers if a stack exists. mPresenceUpdateHandler is set to null
	 * here, so it must not be used after destruction.
	 */
	@Override
	public void onDestroyCtrl() {
		super.onDestroyCtrl();

		Log.d(LOG_TAG, "shutdown()");

		mReady = false;

		if (mAccountsProvider != null) {
			mAccountsProvider.destroy();
		}

		// Queued presence retries are removed before the handler reference is dropped.
		mPresenceUpdateHandler.removeCallbacks(mAccountAndPresenceUpdateRunnable);
		mPresenceUpdateHandler = null;

		if (mBatterySaverMessage != null) {
			mBatterySaverHandler.removeCallbacks(mBatterySaverMessage);
		}

		// The Timer thread is stopped so a pending 3 s logout check cannot fire after teardown.
		mBatterySaverTimer.cancel();
		mBatterySaverTimer.purge();


		IRemoteSyncCtrlActions syncCtrl = (IRemoteSyncCtrlActions) mController.getRemoteSyncCtrl().getEvents();
		syncCtrl.getRemoteSync().detachObserver(this);

		detachSettingsObserver();
		mNetworkModule.detachObserver(this);

		SipStackManager manager = getStackManager();
		if (manager != null) {
			manager.getRegistrationManager().detachObserver(this);
			manager.getMwiManager().detachObserver(this);
		}
	}

	// True when there are no active XMPP accounts and every active SIP account uses push
	private boolean canDisableBackgroundSupport() {
		List<Account> xmppAccounts = getActiveAccounts(EAccountType.Xmpp);
		if (xmppAccounts.isEmpty()) {
			List<Account> sipAccounts = getActiveAccounts(EAccountType.Sip);
			// With no active SIP accounts the method falls through to false, so background support
			// stays on when nothing is active.
			if (!sipAccounts.isEmpty()) {
				for (Account sipAccount : sipAccounts) {
					if (!sipAccount.getBool(EAccountSetting.UsePushNotifications)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Back in the foreground: battery saver is left first, then the stack's background support is
	 * turned back on. Nothing happens before the stack manager exists.
	 */
	@Override
	public void onAppInForeground() {
		if (getStackManager() != null)
		{
			exitBatterySaver();
			getStackManager().enableBackgroundingSupport();
		}
	}

	/**
	 * Starts a battery-saver entry, which is delayed and re-checked later. The stack's background
	 * support is turned off only when canDisableBackgroundSupport finds push covering every active
	 * SIP account.
	 */
	@Override
	public void onAppInBackground() {
		if (getStackManager() != null)
		{
			enterBatterySaver(false);
			if (canDisableBackgroundSupport()) {
				getStackManager().disableBackgroundingSupport();
			}
		}
	}

	/**
	 * Runs each time the stack is built or rebuilt. The new stack's registration and MWI managers
	 * get this controller as observer, video is reinitialized, and the credentials of the
	 * service-controller account are saved again.
	 */
	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager manager) {
		super.onStackManagerInitialized(manager);
		manager.getRegistrationManager().attachObserver(this);
		manager.getMwiManager().attachObserver(this);

		((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).reInit();
		//Upon reinitialization
		reInitBroadworks();
	}

	/**
	 * Without a license, all accounts are disabled. Otherwise, with a stack present, SIP accounts
	 * are scanned. The global push-call flag is only read inside that loop, so with no SIP
	 * accounts the stack is fully reinitialized.
	 */
	@Override
	public void reInit() {
		boolean pushCallInProgress = false;
		if (((ILicenseCtrlActions) mController.getLicenseCtrl().getEvents()).isLicensed()) {
			SipStackManager stackManager = getStackManager();
			if (stackManager != null) {
				for (Account account : getAccounts(IAccountsFilter.SIP)) {
					// One match is enough: a push call in progress, an account with the tunnel
					// enabled, or an account already in the registration manager's tunnel map.
					if (((IPushCtrlActions) mController.getPushCtrl().getEvents()).isPushCallInProgress()
							// STRETTO_FEATURE_START
							|| account.isStrettoTunnelAccountEnabled()
							|| stackManager.getRegistrationManager().getAccountFromStrettoMap(account) != null) {
					// STRETTO_FEATURE_END
						Log.d(LOG_TAG, "ReInit - pushCallInProgress");
						pushCallInProgress = true;
						break;
					}
				}

				// Log in again instead of reinitializing the stack while a push call or tunnel is active
				if (pushCallInProgress) {
					// When post reports false, the login is not run and only a log line records
					// it.
					if (!post(() -> stackManager.getRegistrationManager().loginAllActive())) {
						Log.d(LOG_TAG, "Unable to offload account login");
					}
				} else {
					stackManager.reInitialize();
				}
			}
		} else {
			disableAllAccounts();
		}
	}

	/**
	 * Logs out every active account in the registration manager, but only after onReadyCtrl and
	 * while a stack exists.
	 */
	@Override
	public void unregisterAllAccounts() {
		Log.d(LOG_TAG, "unregisterAllAccounts() called.");
		if (!mReady) {
			return;
		}
		SipStackManager manager = getStackManager();
		if (manager != null) {
			manager.getRegistrationManager().logoutAllActive();
		}
	}

	@Override
	public int getAccountsSize() {
		return mAccountsPersister.getAccounts().size();
	}

	@Override
	@NonNull
	public List<Account> getAccounts() {
		List<Account> accList = mAccountsPersister.getAccounts();
		// Returns the persister's list sorted by account type; see sortAccounts for the order.
		sortAccounts(accList);
		return accList;
	}

	@Override
	@NonNull
	public List<Account> getAccounts(IAccountsFilter predicate) {
		// Filtered, then sorted the same way; the filter sees every stored account, enabled or
		// not.
		List<Account> accList = mAccountsPersister.getAccounts(predicate);
		sortAccounts(accList);
		return accList;
	}

	@Override
	@NonNull
	public List<Account> getAccounts(EAccountType accType) {
		List<Account> accList = mAccountsPersister.getAccounts(accType);
		sortAccounts(accList);
		return accList;
	}

	/**
	 * Get all currently ACTIVE (registered) accounts
	 *
	 * @param accTypes account types to include
	 * @return all active accounts that belong to one of the specified types
	 */
	@Override
	@NonNull
	public List<Account> getActiveAccounts(EAccountType... accTypes) {
		// The varargs become an EnumSet for quick type checks. Passing no types yields an empty
		// set, so no account passes.
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		List<Account> activeAccounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				boolean pass = accountTypes.contains(acc.getType()) && acc.getAccountStatus().isRegistered();
				// When the client manages push accounts, a SIP account must also have status 1 in
				// the registration manager's SIP map. Without a stack that extra check is skipped
				// and registration status alone decides.
				if (mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
					SipStackManager stackManager = getStackManager();
					if (stackManager != null && acc.getType() == EAccountType.Sip) {
						int status = stackManager.getRegistrationManager().getAccountStatusFromSipMap(acc);
						pass = pass && status == 1;
					}
				}
				return pass;
			}
		});
		sortAccounts(activeAccounts);
		return activeAccounts;
	}
    
    /**
	 * Get all currently ACTIVE IM SIP accounts for a given domain
	 *
	 * @param domain domain the accounts must belong to
	 * @return all active IM SIP accounts of the domain
	 */
	@Override
	@NonNull
	public List<Account> getActiveImAccountsForDomain(final String domain) {

		// Matches registered SIP accounts whose Domain equals the argument exactly and that have
		// IM presence turned on.
		List<Account> imActiveList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return ((acc.getType() == EAccountType.Sip &&
						acc.getStr(EAccountSetting.Domain).equals(domain) &&
						acc.getAccountStatus().isRegistered() && (
								acc.getBool(EAccountSetting.IsIMPresence) || acc.getType() == EAccountType.Xmpp)
				));
			}
		});
		sortAccounts(imActiveList);
		return imActiveList;
	}

	/**
	 * Returns the first registered XMPP account with exactly this user name whose Domain starts
	 * with the host part of domain. Anything after the last colon is dropped first, so "d:5222"
	 * becomes "d", and a stored "d" matches.
	 */
	@Override
	public Account getActiveXMPPAccountForUserAndDomain(@NonNull final String user, @NonNull final String domain) {

		return mAccountsPersister.getAccount(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				if ((acc.getType() == EAccountType.Xmpp &&
						acc.getAccountStatus().isRegistered() &&
						acc.getStr(EAccountSetting.UserName).equals(user))){
					String d = domain;
					if (!d.contains(":"))
						d = domain;
					else
						d = domain.substring(0, domain.lastIndexOf(":"));

				if(acc.getStr(EAccountSetting.Domain).startsWith(d)){
					return true;
				}else {
					return false;
				}
				}else{
					return false;
				}
			}
		});

	}

	/**
	 * Same host-part prefix match as above, but for the given account type and over enabled rather
	 * than registered accounts. A type mismatch is rejected first.
	 */
	@Override
	public Account getAccountForUserAndDomain(@NonNull final String user, @NonNull final String domain, final EAccountType accType) {

		return mAccountsPersister.getAccount(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				if(acc.getType() != accType){
					return false;
				}else {
					if ((acc.getAccountStatus().isEnabled() &&
							acc.getStr(EAccountSetting.UserName).equals(user))) {
						String d = domain;
						if (!d.contains(":")) {
							d = domain;
						}
						else {
							d = domain.substring(0, domain.lastIndexOf(":"));
						}
						if (acc.getStr(EAccountSetting.Domain).startsWith(d)) {
							return true;
						}
						else return false;
					} else {
						return false;
					}
				}
	            }
			});
	}

	/**
	 * Splits on '@' and uses the first two pieces: "u@d:5060" gives user "u" and domain "d:5060",
	 * which the lookup cuts to "d". Input without '@' returns null.
	 */
	@Override
	public Account getAccountForUserAtDomain(@NonNull String userAtDomain, EAccountType type) {
		final String[] parts = userAtDomain.split("@");
		if (parts.length > 1) {
			return getAccountForUserAndDomain(parts[0], parts[1], type);
		}
		return null;
	}

	/**
	 * XMPP accounts that are registered and take part in remote sync or push.
	 * getEnabledSyncableXmppAccounts below runs the same test on enabled rather than registered
	 * status.
	 */
	@Override
	public List<Account> getActiveSyncableXmppAccounts() {
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return ((acc.getType() == EAccountType.Xmpp &&
						acc.getAccountStatus().isRegistered() && (
						acc.getBool(EAccountSetting.RemoteSyncEnabled) || acc.getBool(EAccountSetting.UsePushNotifications)
				)));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getEnabledSyncableXmppAccounts() {
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return ((acc.getType() == EAccountType.Xmpp &&
						acc.getAccountStatus().isEnabled() && (
						acc.getBool(EAccountSetting.RemoteSyncEnabled) || acc.getBool(EAccountSetting.UsePushNotifications)
				)));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getActiveImAccounts() {
		// Registered accounts that carry IM: SIP accounts with IsIMPresence set, or any XMPP
		// account.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (acc.getAccountStatus().isRegistered() && (
						acc.getBool(EAccountSetting.IsIMPresence) || acc.getType() == EAccountType.Xmpp
				));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getImAccounts() {
		// Same test as getActiveImAccounts, without the registration check.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (acc.getBool(EAccountSetting.IsIMPresence) || acc.getType() == EAccountType.Xmpp);
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getImSipAccounts() {
		// Unlike its siblings, this result is returned in persister order, not sorted by type.
		return mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return ((acc.getType() == EAccountType.Sip) && (acc.getBool(EAccountSetting.IsIMPresence)));
			}
		});
	}

	/**
	 * Has side effects. Without a license, every account is disabled first. Qualifying SIP push
	 * accounts in the result are checked again and may be marked RegistrationFailed.
	 */
	@Override
	public List<Account> getEnabledAccounts(EAccountType... accTypes) {
		if (!((ILicenseCtrlActions) mController.getLicenseCtrl().getEvents()).isLicensed()) {
			//disable all accounts in case of not valid license
			disableAllAccounts();
		}

		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		for (int i = 0; i < accTypes.length; i++) {
			accountTypes.add(accTypes[i]);
		}
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (accountTypes.contains(acc.getType()) && acc.isEnabled());
			}
		});
		sortAccounts(accList);

		// Only SIP accounts that requested and accepted push get the push checks, and only while
		// the push feature is on, the client manages push accounts and a push server URL is set.
		for (Account acc : accList) {
			if (mSettingsCtrl.getBool(ESetting.FeaturePush)
					&& acc.getBool(EAccountSetting.UsePushNotifications)
					&& acc.getBool(EAccountSetting.BriaPushServiceAccepted)
					&& mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
					&& !mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
					&& acc.getType() == EAccountType.Sip)
			{
				applyPushEnableValidations(acc);
			}
		}
		return accList;
	}

	/**
	 * Runs the same push checks as enableAccountInternal, but instead of refusing it records a
	 * message and flags the account. Each failing check overwrites errorString, so the last
	 * failure wins: an IPv6 account with incoming calls disabled gets the incoming-calls message.
	 */
	private void applyPushEnableValidations(Account account) {
		boolean error = false;
		int errorString = -1;

		if(Validator.isPrivateIpv4(account.getStr(EAccountSetting.Domain))) {
			errorString = R.string.tPrivateIPv4AddressNotSupportForPushDomain;
			error = true;
		}

		EIpVersionType wifiIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
		EIpVersionType mobileIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);

		if (wifiIPVersion == EIpVersionType.IPv6 || mobileIPVersion == EIpVersionType.IPv6) {
			errorString = R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers;
			error = true;
		}

		ESipTransportType sipTransport = (ESipTransportType) account.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
		if (Boolean.FALSE == mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport) && sipTransport != ESipTransportType.UDP && sipTransport != ESipTransportType.AUTO) {
			errorString = R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly;
			error = true;
		}

		if (!account.getBool(EAccountSetting.AllowIncomingCalls)) {
			errorString = R.string.tIncomingCallsDisabledNotSupportededForPush;
			error = true;
		}

		if(errorString != -1) {
			account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), errorString));
		}

		if (error) {
			account.setAccountStatus(EAccountStatus.RegistrationFailed);
		}
	}

	/**
	 * SIP and XMPP accounts that are enabled and use push; other types are dropped. When the
	 * client manages push accounts, SIP accounts also need incoming calls allowed.
	 */
	@Override
	public List<Account> getEnabledPushAccounts(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				boolean result = accountTypes.contains(acc.getType()) && acc.isEnabled()
						&& acc.getBool(EAccountSetting.UsePushNotifications);
				if (acc.getType() == EAccountType.Sip) {
					if (mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
						result = result && acc.getBool(EAccountSetting.AllowIncomingCalls);
					}
				} else if (acc.getType() != EAccountType.Xmpp) {
					result = false;
				}
				return result;
			}
		});
		sortAccounts(accList);
		return accList;
	}

	/**
	 * Sums NewVMCount over the accounts picked below, skipping the value -1 and accounts without a
	 * voicemail number. For example, counts 2, -1 and 3, all with a VMNumber, give 5.
	 */
	@Override
	public int getTotalVMCount() {
		int sum = 0;

		List<Account> accList = getAccountsForTotalVmCount(EAccountType.Sip);

		for (Account acc : accList) {
			if (acc.getInt(EAccountSetting.NewVMCount) > -1 && !TextUtils.isEmpty(acc.getStr(EAccountSetting.VMNumber))) {
				sum += acc.getInt(EAccountSetting.NewVMCount);
			}
		}
		return sum;
	}

	private List<Account> getAccountsForTotalVmCount(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		// An account counts if it is registered and, under client-managed push, has SIP-map status
		// 1. It also counts if it is disabled or tunneled while its push is active, so push-only
		// accounts still contribute.
		List<Account> accList = mAccountsPersister.getAccounts(acc -> {
			boolean accountEnabledForPush = true;
			if (mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
				SipStackManager stackManager = getStackManager();
				if (stackManager != null && acc.getType() == EAccountType.Sip) {
					int status = stackManager.getRegistrationManager().getAccountStatusFromSipMap(acc);
					accountEnabledForPush = status == 1;
				}
			}
			return (accountTypes.contains(acc.getType()) &&
					((acc.getAccountStatus().isRegistered() && accountEnabledForPush)
					|| ((!acc.isEnabled() || acc.isStrettoTunnelAccountEnabled())  &&
							acc.getBool(EAccountSetting.IsPushActive))));
		});
		sortAccounts(accList);
		return accList;
	}

	/**
	 * Get all accounts with active push that are disabled or tunneled
	 *
	 * @return all active push accounts
	 */
	@Override
	@NonNull
	public List<Account> getAccountsWithActivePush(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				// The type must match, and the account must be disabled or tunneled while
				// IsPushActive is set. Enabled accounts without a tunnel are left out even with
				// push active.
				return (accountTypes.contains(acc.getType())
						&& ((!acc.isEnabled() || acc.isStrettoTunnelAccountEnabled()) && acc.getBool(EAccountSetting.IsPushActive)));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public int getNumberActiveAccounts(EAccountType... accTypes) {
		return getActiveAccounts(accTypes).size();
	}

	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		for (int i = 0; i < accTypes.length; i++) {
			accountTypes.add(accTypes[i]);
		}

		// Registered accounts with SMS turned on, plus any registered SMS-API account.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (accountTypes.contains(acc.getType()) && (acc.getAccountStatus().isRegistered())
						&& (acc.getBool(EAccountSetting.IsSMS) || acc.getType() == EAccountType.SmsApi));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getPushRegisteredAccounts(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		// Accounts of the given types whose IsPushActive flag is set, whatever their enabled or
		// registered status.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (accountTypes.contains(acc.getType()) && (acc.getBool(EAccountSetting.IsPushActive)));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public List<Account> getPushRegistrationFailedAccounts(EAccountType... accTypes) {
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		// Returns an empty list unless the client manages push accounts. Picks disabled accounts
		// that requested push and whose last push registration failed.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				if (mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
					return (accountTypes.contains(acc.getType()) && !acc.isEnabled() && acc
							.getBool(EAccountSetting.UsePushNotifications) && acc.getBool(EAccountSetting.IsPushRegistrationFailure));
				}
				return false;
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public Account getAccount(final String accountNickname) {
		return mAccountsPersister.getAccount(accountNickname);
	}

	@Override
	public Account getAccount(final int id) {
		return mAccountsPersister.getAccount(id);
	}

	/**
	 * Adds the account through the persister and returns any failure result unchanged. On success,
	 * observers are told, the first added account is enabled if the template asks for it, and its
	 * nickname is stored as details on the shared EAccountResult.Success constant before that is
	 * returned.
	 */
	@Override
	public EAccountResult createAccount(AccountTemplate newAccountTemplate) {
		Log.d(LOG_TAG, "createAccount(AccountTemplate newAccountTemplate) called.");

		AccountsChangeInfo changes = mAccountsPersister.addAccount(newAccountTemplate);
		if (changes.getResult() != EAccountResult.Success) {
			return changes.getResult();
		}

		Account newAccount = changes.getAddedAccounts().get(0);

		fireOnAccountsChanged(changes);
		if (newAccountTemplate.getAutoEnable()) {
			enableAccountInternal(newAccount);
		}

		// Check if primary account changed.
		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
		EAccountResult.Success.setResultDetails(newAccount.getStr(EAccountSetting.Nickname));
		return EAccountResult.Success;
	}

	/**
	 * Persists the edited account. Observers hear about it only if the persister reports updated
	 * accounts. A re-registration follows only when it is forced, the account is enabled and the
	 * account reported needing one.
	 */
	@Override
	public EAccountResult changeAccount(Account changedAccount, boolean forceReregister) {
		Log.d(LOG_TAG, "changeAccount(Account changedAccount) called. "+forceReregister);
		// Captured before the account is persisted, and used after it.
		boolean isReregisterRequired = changedAccount.isReregisterRequired();
		AccountsChangeInfo changes = mAccountsPersister.updateAccount(changedAccount);
		if (changes.getResult() != EAccountResult.Success) {
			return changes.getResult();
		}

		if (!changes.updatedAccounts.isEmpty()) {
			fireOnAccountsChanged(changes);
			if (forceReregister && changedAccount.isEnabled() && isReregisterRequired) {
				reRegisterAccount(changedAccount);
			}
		}

		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}

		return EAccountResult.Success;
	}

	/**
	 * Refuses with CallInProgress while the phone controller lists calls for the account's
	 * nickname. Otherwise the account is removed and, if it was enabled, disabled so it is logged
	 * out. Observers then learn of the removal and of any new primary account.
	 */
	@Override
	public EAccountResult removeAccount(Account accountToRemove) {
		Log.d(LOG_TAG, "removeAccount(Account accountToRemove) called.");

		ArrayList<CallData> calls = ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getCallsForAccount(
				accountToRemove.getStr(EAccountSetting.Nickname));
		if(calls != null && calls.size() != 0 ){
			return EAccountResult.CallInProgress;
		}

		AccountsChangeInfo changes = mAccountsPersister.removeAccount(accountToRemove);
		if (changes.getResult() != EAccountResult.Success) {
			return changes.getResult();
		}

		Account removedAccount = changes.getRemovedAccounts().get(0);
		if (removedAccount.getAccountStatus().isEnabled()) {
			disableAccountInternal(removedAccount);
		}
		fireOnAccountsChanged(changes);

        // Check if primary account changed.
        if (changes.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }

        return EAccountResult.Success;
	}

	/**
	 * True when offline, or on mobile data while either the global or the per-account 3G-call
	 * setting forbids calls. For example, MOBILE with Allow3gCall on but the account's flag off
	 * gives true; WIFI gives false.
	 */
	private boolean hasCellularIssue(Account account) {
		INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
		boolean allow3gForCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);
		boolean allow3gForAccount = account.getAllow3gCallAcc(getContext());

		boolean isOffline = networkType == INetworkObserver.ENetworkType.NONE;
		boolean isCellLimited = (networkType == INetworkObserver.ENetworkType.MOBILE)
				&& ((!allow3gForCall) || (!allow3gForAccount));

		return isOffline || isCellLimited;
	}

	/**
	 * Works on the stored instance found by id, not on the argument. The cellular check is skipped
	 * in push mode (client-managed push, or push active on the account), so such accounts can
	 * enable on restricted mobile data. After success the account is persisted again so a
	 * primary-account change can be detected.
	 */
	@Override
	public EAccountResult enableAccount(Account accountToEnable) {
		Log.d(LOG_TAG, "enableAccount(Account accountToEnable) - account.Nickname = " + accountToEnable
				.getStr(EAccountSetting.Nickname));

		Account account = mAccountsPersister.getAccount(accountToEnable.getId());
		if (account == null) {
			Log.e(LOG_TAG, "enableAccount - account not found ( id: " + accountToEnable.getId() + " )");
			return EAccountResult.NotFound;
		}

		boolean inPushMode = mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient) || account.getBool(
				EAccountSetting.IsPushActive);
		boolean isCellIssue = hasCellularIssue(account);

		if (!inPushMode && isCellIssue) {
			Log.e(LOG_TAG, "enableAccount - Cell data not enabled");
			return EAccountResult.CellDataNotEnabled;
		}

		EAccountResult result = enableAccountInternal(account);
		if (result == EAccountResult.Success) {
			AccountsChangeInfo changes = mAccountsPersister.updateAccount(account);
			if (changes.isPrimaryAccountChanged()) {
				fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
			}
		}
		return result;
	}

	/**
	 * Checks if a given account can be used to make a call on the current network.
	 */
	@Override
	public boolean accountCanMakeCall(Account account) {
		// Needs the account enabled and registered. On mobile data, the global and per-account 3G
		// and VoIP flags must all allow calls; any other network type passes.
		boolean accountCanMakeCall = false;
		if (account == null) {
			return false;
		}
		if (account.isEnabled() && account.isRegistered()) {
			ENetworkType networkType = mNetworkModule.getConnectionType();
			boolean allow3gForCall = mSettingsCtrl.getBool(ESetting.Allow3gCall) && mSettingsCtrl
					.getBool(ESetting.AllowVoipCalls);
			boolean allow3gForAccount = account.getAllow3gCallAcc(getContext()) && account.getAllowVoipCallAcc(
					getContext());

			boolean cellCalls = networkType == ENetworkType.MOBILE && (!allow3gForCall || !allow3gForAccount);

			if (!cellCalls) {
				accountCanMakeCall = true;
			}
		}
		return accountCanMakeCall;
	}

	/**
	 * EnabledBefore is written on the argument, and only if it was enabled: it is true when the
	 * disable did not come from the GUI. The disable itself acts on the stored instance looked up
	 * by id.
	 */
	@Override
	public void disableAccount(Account accountToDisable, boolean disableFromGui) {
		Log.d(LOG_TAG, "disableAccount(Account accountToDisable) called.");

		Account account = mAccountsPersister.getAccount(accountToDisable.getId());
		if (account == null) {
			Log.e(LOG_TAG, "disableAccount - account not found ( id: " + accountToDisable.getId() + " )");
			return;
		}
		if (accountToDisable.isEnabled()) {
			accountToDisable.set(EAccountSetting.EnabledBefore, !disableFromGui);
		}

		AccountsChangeInfo changes = disableAccountInternal(account);
		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}

	/**
	 * Disables each enabled stored account in turn; primary-account changes are not reported here.
	 */
	@Override
	public void disableAllAccounts() {
		Log.d(LOG_TAG, "disableAllAccounts() called.");
		for (Account account : mAccountsPersister.getAccounts()) {
			if (account.getAccountStatus().isEnabled()) {
				disableAccountInternal(account);
			}
		}
	}

	/**
	 * Enables each disabled stored account again, without the cellular check of enableAccount, and
	 * ignores each result.
	 */
	@Override
	public void enableAllAccounts() {
		Log.d(LOG_TAG, "enableAllAccounts() called.");
		for (Account account : mAccountsPersister.getAccounts()) {
			if (!account.getAccountStatus().isEnabled()) {
				enableAccountInternal(account);
			}
		}
	}

	/**
	 * Returns null before onStartCtrl has created the persister.
	 */
	@Override
	public Account getPrimaryAccount() {
		if (mAccountsPersister == null) {
			return null;
		}
		return mAccountsPersister.getPrimaryAccount();
	}

	/**
	 * Compares by id, so a different instance of the primary account still counts.
	 */
	@Override
	public boolean isPrimaryAccount(Account account) {
		if (mAccountsPersister == null )
		{
			return false;
		}
		else if (mAccountsPersister.getPrimaryAccount() != null
				&& account.getId() == mAccountsPersister.getPrimaryAccount().getId())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Blocked when FeatureDisableChangeDefaultAccount is on. Observers hear about it only when the
	 * persister reports a real change.
	 */
	@Override
	public void setPrimaryAccount(Account account) {
		if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
			Log.e(LOG_TAG, "setPrimaryAccount() - changing of primary account is disabled.");
			return;
		}

		boolean primaryChanged = mAccountsPersister.setPrimaryAccount(account);
		if (primaryChanged) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}

	/**
	 * Fetches the points balance in the background, only with FeatureAccountPoints on and only for
	 * branded or provisioned accounts. The stored instance goes to the task, which writes Points
	 * and persists it on the main thread.
	 */
	@Override
	public void updateAccountPoints(Account account) {
		Account accountTemp = null;
		if (!mSettingsCtrl.getBool(ESetting.FeatureAccountPoints)) {
			return;
		}
		if ((account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded)
				|| (account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned)) {
			accountTemp = mAccountsPersister.getAccount(account.getId());
			if (accountTemp != null) {
				new UpdateAccountPointsAsyncTask().execute(new Account[]{accountTemp});
			}
		}
	}

	@Override
	public void setAccountStatus(Account account, EAccountStatus accStatus) {
		// Changes the status in memory and notifies observers; nothing is persisted here.
		account.setAccountStatus(accStatus);
		fireOnAccountStatusChanged(account, false);
	}

	/**
	 * Video counts as enabled for the network when at least one video codec is switched on for it:
	 * the Wi-Fi setting on WIFI, the cell setting on any other type. The license feature and the
	 * global and per-account video flags must also be on, and a null account gives false.
	 */
	@Override
	public boolean isVideoEnabled(Account account) {
		boolean videoEnabledForNetwork = false;
		ENetworkType networkType = mNetworkModule.getConnectionType();
		boolean activeNetworkIsWifi = networkType == INetworkObserver.ENetworkType.WIFI;
		for (ECodecType eCodecType : ECodecType.values()) {
			if (eCodecType.getMediaType() == EMediaType.Video) {
				if (activeNetworkIsWifi) {
					videoEnabledForNetwork = videoEnabledForNetwork || mSettingsCtrl.getBool(eCodecType.getWifiSetting());
				} else {
					videoEnabledForNetwork = videoEnabledForNetwork || mSettingsCtrl.getBool(eCodecType.getCellSetting());
				}
			}
		}
		return account != null
				&& ((ILicenseCtrlActions) mController.getLicenseCtrl().getEvents()).checkFeature(EFeature.Video)
				&& mSettingsCtrl.getBool(ESetting.VideoEnabled) && account.getBool(EAccountSetting.VideoEnabled) && videoEnabledForNetwork;
	}

	/**
	 * Adds the registering SIP accounts to the registered ones before summing, so an account still
	 * trying to register keeps its count.
	 */
	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int sum = 0;

		// add waiting
		List<Account> accList = getActiveAccounts(EAccountType.Sip);
		accList.addAll(getRegisteringAccounts(EAccountType.Sip));

		for (Account acc : accList) {
			sum += getVMCountForMwiSubscribedFor(acc);
		}

		return sum;
	}

	/**
	 * Counts only accounts subscribed to MWI with a known count (not -1) and a voicemail number.
	 */
	private int getVMCountForMwiSubscribedFor(@NonNull Account account) {
		int sum = 0;
		if (account.getBool(EAccountSetting.MwiSubscription) && account.getInt(EAccountSetting.NewVMCount) > -1
				&& !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
			sum += account.getInt(EAccountSetting.NewVMCount);
		}
		return sum;
	}

	@Override
	@NonNull
	public List<Account> getRegisteringAccounts(EAccountType... accTypes) {
		// Accounts whose status is exactly TryingToRegister.
		final EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accountTypes, accTypes);

		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {
				return (accountTypes.contains(acc.getType()) && (acc.getAccountStatus()
						== EAccountStatus.TryingToRegister));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public int getUnsolicitedVMCountForAllActiveAccounts() {
		int sum = 0;
		// add waiting
		List<Account> accList = getActiveAccounts(EAccountType.Sip);
		accList.addAll(getRegisteringAccounts(EAccountType.Sip));

		for (Account acc : accList) {
			sum += getUnsolicitedVMCountFor(acc);
		}

		return sum;
	}

	/**
	 * Mirror of getVMCountForMwiSubscribedFor for accounts without an MWI subscription, whose
	 * counts arrive unsolicited.
	 */
	private int getUnsolicitedVMCountFor(@NonNull Account account) {
		int sum = 0;
		if (!account.getBool(EAccountSetting.MwiSubscription) && account.getInt(EAccountSetting.NewVMCount) > -1
				&& !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
			sum += account.getInt(EAccountSetting.NewVMCount);
		}
		return sum;
	}

	/**
	 * Unlike the active variant, this covers every SIP account, enabled or not, and does not need
	 * a voicemail number.
	 */
	@Override
	public int getVMCountForAllMwiSubscribedAccounts() {
		int sum = 0;
		List<Account> accList = getAccounts(EAccountType.Sip);

		for (Account acc : accList) {
			if (acc.getBool(EAccountSetting.MwiSubscription) && acc.getInt(EAccountSetting.NewVMCount) > -1) {
				sum += acc.getInt(EAccountSetting.NewVMCount);
			}
		}
		return sum;
	}

	/**
	 * Whether there is any acc with at least 1 unread message.
	 *
	 * @return boolean
	 */
	@Override
	public boolean isThereUnsolicitedVMForActiveAccounts() {
		// add waiting
		List<Account> accList = getActiveAccounts(EAccountType.Sip);
		accList.addAll(getRegisteringAccounts(EAccountType.Sip));

		for (Account acc : accList) {
			if (isThereUnsolicitedVMFor(acc)) {
				return true;
			}
		}

		return false;
	}

	private boolean isThereUnsolicitedVMFor(@NonNull Account account) {
		// If you do/did not subscribe to MWI and you have a call waiting
		// notification, it is not necessariliy the case that any unread messages exist.
		String yesText = getContext() == null? "" : getContext().getString(R.string.tYes);
		// Waiting messages are shown by a positive count, or by a waiting text equal, ignoring
		// case, to the localized yes string or to "yes".
		return !account.getBool(EAccountSetting.MwiSubscription) && //
				(account.getInt(EAccountSetting.NewVMCount) > 0 || //
						account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yesText)
						|| account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")
						)
				&& !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));
	}

	@Override
	public boolean isThereVMForActiveAccounts() {
		// add waiting
		List<Account> accList = getActiveAccounts(EAccountType.Sip);
		accList.addAll(getRegisteringAccounts(EAccountType.Sip));

		for (Account acc : accList) {
			if (isThereVMFor(acc)) {
				return true;
			}
		}

		return false;
	}

	private boolean isThereVMFor(@NonNull Account account) {
		String yesText = getContext() == null? "" : getContext().getString(R.string.tYes);
		// Same test as isThereUnsolicitedVMFor, but for accounts subscribed to MWI.
		return account.getBool(EAccountSetting.MwiSubscription) && //
				(account.getInt(EAccountSetting.NewVMCount) > 0 || //
						account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yesText)
						|| account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")
						)
				&& !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));
	}

	@Override
	public boolean isThereVM() {
		// Checks every SIP account, whatever its status, and does not need a voicemail number.
		List<Account> accList = getAccounts(EAccountType.Sip);

		for (Account acc : accList) {
			String yesText = getContext() == null? "" : getContext().getString(R.string.tYes);
			if (acc.getBool(EAccountSetting.MwiSubscription) && //
					(acc.getInt(EAccountSetting.NewVMCount) > 0 || //
							acc.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yesText)
							|| acc.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")
					)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return the total count of unread messages for all active and push-enabled accounts.
	 *
	 * @return Total new messages count, or -1 if messages are waiting but their count is unknown.
	 */
	@Override
	public int getCountOfNewMessagesForAllActiveAccounts() {
		// Counts come from active and registering accounts. Subscribed count 2 and unsolicited
		// count 3 give 5. If both totals are 0 but an active subscribed account shows a waiting
		// text, the result is -1 so the UI still shows a notification.
		boolean thereIsVMForActiveAccounts = isThereVMForActiveAccounts();

		boolean thereIsUnsolicitedVMForActiveAccounts = isThereUnsolicitedVMForActiveAccounts();

		boolean thereIsVMForPushEnabledAccounts = isThereVMForPushEnabledAccounts();

		boolean thereIsUnsolicitedVMForPushEnabledAccounts = isThereUnsolicitedVMForPushEnabledAccounts();

		int totalMessagesCount = 0;

		if (thereIsVMForActiveAccounts || thereIsUnsolicitedVMForActiveAccounts 
				|| thereIsVMForPushEnabledAccounts || thereIsUnsolicitedVMForPushEnabledAccounts) {
			int totalVMCount = 0;

			totalVMCount = getVMCountForAllMwiSubscribedActiveAccounts();

			int totalUnsolicitedVMCount = getUnsolicitedVMCountForAllActiveAccounts();

			// Push-active accounts add to the totals only when one of them signals waiting
			// messages.
			if (thereIsVMForPushEnabledAccounts || thereIsUnsolicitedVMForPushEnabledAccounts) {

				totalVMCount += getVMCountForAllMwiSubscribedPushEnabledAccounts();

				totalUnsolicitedVMCount += getUnsolicitedVMCountForAllPushEnabledAccounts();
			}

			// At least one account must have uMWI notification and there is at
			// least one unread message waiting
			if (totalVMCount > 0 && totalUnsolicitedVMCount > 0) {
				totalMessagesCount = totalVMCount + totalUnsolicitedVMCount;
			} else if (totalVMCount > 0) {
				totalMessagesCount = totalVMCount;
			} else if (totalUnsolicitedVMCount > 0) {
				totalMessagesCount = totalUnsolicitedVMCount;
			} else {
				if (thereIsVMForActiveAccounts) { // let's the UI show
					// notification for user
					totalMessagesCount = -1;
				}
			}
		} else {
			totalMessagesCount = 0;
		}

		return totalMessagesCount;
	}

	@Override
	public int getCountOfNewMessagesFor(@NonNull Account account) {
		// Same decision for a single account: the sum when both counts are positive, whichever
		// count is positive, or -1 when only a subscribed waiting flag is set.
		boolean thereIsVMFor = isThereVMFor(account);

		boolean thereIsUnsolicitedVMFor = isThereUnsolicitedVMFor(account);

		int totalMessagesCount = 0;

		if (thereIsVMFor || thereIsUnsolicitedVMFor) {
			int totalVMCount = 0;
			totalVMCount = getVMCountForMwiSubscribedFor(account);

			int totalUnsolicitedVMCount = getUnsolicitedVMCountFor(account);

			// At least one account must have uMWI notification and there is at
			// least one unread message waiting
			if (totalVMCount > 0 && totalUnsolicitedVMCount > 0) {
				totalMessagesCount = totalVMCount + totalUnsolicitedVMCount;
			} else if (totalVMCount > 0) {
				totalMessagesCount = totalVMCount;
			} else if (totalUnsolicitedVMCount > 0) {
				totalMessagesCount = totalUnsolicitedVMCount;
			} else {
				if (thereIsVMFor) { // let's the UI show notification for user
					totalMessagesCount = -1;
				}
			}
		} else {
			totalMessagesCount = 0;
		}
		return totalMessagesCount;
	}

	@Override
	public boolean isThereUnsolicitedVMForPushEnabledAccounts() {
		// These push variants look at SIP accounts that are disabled or tunneled with push active,
		// the set getAccountsWithActivePush returns.
		List<Account> accList = getAccountsWithActivePush(EAccountType.Sip);

		for (Account acc : accList) {
			if (isThereUnsolicitedVMFor(acc)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isThereVMForPushEnabledAccounts() {
		List<Account> accList = getAccountsWithActivePush(EAccountType.Sip);

		for (Account acc : accList) {
			if (isThereVMFor(acc)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getVMCountForAllMwiSubscribedPushEnabledAccounts() {
		int sum = 0;

		List<Account> accList = getAccountsWithActivePush(EAccountType.Sip);

		for (Account acc : accList) {
			sum += getVMCountForMwiSubscribedFor(acc);
		}

		return sum;
	}

	@Override
	public int getUnsolicitedVMCountForAllPushEnabledAccounts() {
		int sum = 0;

		List<Account> accList = getAccountsWithActivePush(EAccountType.Sip);

		for (Account acc : accList) {
			sum += getUnsolicitedVMCountFor(acc);
		}

		return sum;
	}

	@Override
	public void onMwiChange(VoiceMail notification) {
		Log.d(LOG_TAG, "onMwiChange: " + notification._newMessageCount);
		// Finds the account by the notification's nickname and writes the new, saved and waiting
		// values only when one differs. The waiting text counts as changed only when old and new
		// are both non-null and differ ignoring case. The account is then persisted and observers
		// get the notification.
		String accountNickname = notification.getAccountNickname();
		Account account = mAccountsPersister.getAccount(accountNickname);
		if (account!= null){
            boolean changed = false;

			int oldNewVMCount = account.getInt(EAccountSetting.NewVMCount);
			int oldSavedVMCount = account.getInt(EAccountSetting.SavedVMCount);
			String oldMWIWaiting = account.getStr(EAccountSetting.MwiWaitingMsg);
			int newNewVMCount = notification.getNewMessageCount();
			int newSavedVMCount = notification.getSavedMessageCount();
			String newMWIWaiting = notification.getMwiWaitingMsg();
			if (oldMWIWaiting != null && newMWIWaiting != null && !oldMWIWaiting.equalsIgnoreCase(notification.getMwiWaitingMsg())) changed = true;

			if(oldNewVMCount != newNewVMCount || oldSavedVMCount != newSavedVMCount || changed){
				account.set(EAccountSetting.NewVMCount, notification.getNewMessageCount());
				account.set(EAccountSetting.SavedVMCount, notification.getSavedMessageCount());
				account.set(EAccountSetting.MwiWaitingMsg, notification.getMwiWaitingMsg());

				mAccountsPersister.updateAccount(account);
				fireOnAccountVMNumberChanged(notification);
			}
		}else{
			Log.e(LOG_TAG, "onMwiChange - account \"" + accountNickname + "\" not found!");
		}
	}

	@Override
	public void updateMWIFromPush(VoiceMail notification) {
		// Voicemail updates delivered by push take the same path as MWI callbacks from the stack.
		onMwiChange(notification);
	}

	private void sortAccounts(List<Account> accounts) {
		// Orders by EAccountType enum order. Collections.sort is stable, so accounts of one type
		// keep the persister's order; null accounts or types compare as equal.
		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account acc1, Account acc2) {
				if (acc1 == null || acc2 == null || acc1.getType() == null || acc2.getType() == null) {
					return 0;
				}
				return acc1.getType().compareTo(acc2.getType());
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Private
	///////////////////////////////////////////////////////////////////////////////////

	private void attachSettingsObserver() {
		mSettingsCtrl.attachObserver(this, mObservedSettings);
	}

	private void detachSettingsObserver() {
		mSettingsCtrl.detachObserver(this);
	}

	private EAccountResult enableAccountInternal(Account account) {
		// Checks run in order and the first failure returns. XMPP needs the IM setting. A missing
		// mandatory field disables the account, unless it is only the SIP password and empty SIP
		// passwords are allowed. Another enabled matching account also disables it. Push checks
		// refuse without disabling. Only then is the account enabled and, if licensed, logged in
		// by type.
		Log.d(LOG_TAG, "enableAccountInternal() - account.Nickname = " + account.getStr(EAccountSetting.Nickname));
		if (account.getType() == EAccountType.Xmpp && !mSettingsCtrl.getBool(ESetting.ImPresence)) {
			return EAccountResult.ImpsNotEnabled;
		}
		// check mandatory fields
		EAccountSetting mandatoryFieldId = account.getMissingMandatoryField();
		boolean isAllowEmptySipPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
		if (mandatoryFieldId != null) {
			if ((account.getType() != EAccountType.Sip)
					|| (mandatoryFieldId!=EAccountSetting.Password)
					|| !isAllowEmptySipPassword) {
				EAccountResult.EmptyMandatoryField.setResultDetails(mandatoryFieldId);
				disableAccountInternal(account);
				return EAccountResult.EmptyMandatoryField;
			}
		}

		// check if account unique
		List<Account> accounts = mAccountsPersister.getAccounts();
		for (Account acc : accounts) {
			// Uniqueness is checked only against other enabled accounts, using Account.isMatching;
			// the candidate itself is skipped by id.
			if (acc.isEnabled() && acc.getId() != account.getId() && acc.isMatching(account)) {
				disableAccountInternal(account);
				return EAccountResult.NotUniqueUserDomain;
			}
		}

		//never enable push account with private IP server address
		if (account.getBool(EAccountSetting.UsePushNotifications)
				&& mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
				&& !mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
				&& account.getType() == EAccountType.Sip) {
			// The push check uses the outbound proxy, falling back to the domain when no proxy is
			// set.
			String proxy = account.getStr(EAccountSetting.OutProxy);
			String domain = account.getStr(EAccountSetting.Domain);
			if (TextUtils.isEmpty(proxy)) {
				proxy = domain;
			}
			boolean privateAddress = Validator.isPrivateIpv4(proxy);
			if (privateAddress) {
				Log.d(LOG_TAG, "Private IP");
				return EAccountResult.BriaPushServicePrivateIPv4;
			}

			EIpVersionType wifiIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
			EIpVersionType mobileIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
			if (wifiIPVersion == EIpVersionType.IPv6 || mobileIPVersion == EIpVersionType.IPv6) {
				return EAccountResult.BriaPushServiceFailedIPv6;
			}
			ESipTransportType sipTransport = (ESipTransportType) account.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
			if (Boolean.FALSE == mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport) && sipTransport != ESipTransportType.UDP && sipTransport != ESipTransportType.AUTO) {
				return EAccountResult.BriaPushServiceFailedUDP;
			}

			if (!account.getBool(EAccountSetting.AllowIncomingCalls)) {
				return EAccountResult.BriaPushServiceIncomingCallsDisabled;
			}
		}

		String errDescription = "";
		// Enabled before the license check; an unlicensed result disables it again below.
		account.enable();

		ILicenseCtrlActions licenseCtrl = (ILicenseCtrlActions) mController.getLicenseCtrl().getEvents();
		if (licenseCtrl.isLicensed()) {
			if (account.getType() == EAccountType.Sip) {
				// Stays -1 without a stack, which is only logged; the account is still reported as
				// enabled.
				int accRegResult = -1;
				SipStackManager stackManager = getStackManager();
				if (stackManager != null) {
					accRegResult = stackManager.getRegistrationManager().loginAccount(account);
				}
				if (accRegResult < 0) {
					Log.e(LOG_TAG, "enableAccountInternal() - loginAccount in registration manager failed: "
							+ accRegResult);
				}

				// Codes -5, -3, -7 and -8 each select a localized message and set
				// RegistrationFailed; any other negative code is only logged.
				if (accRegResult == -5) {
					if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
						errDescription = getContext() == null? "" : getContext().getString(R.string.tCellDataConnectionIsNotEnabledGenband);
					} else {
						errDescription = getContext() == null?"":getContext().getString(R.string.tCellDataConnectionIsNotEnabled);
					}
					// Set the account status
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				} else if (accRegResult == -3) {
					errDescription = getContext() == null ? "" : getContext().getString(R.string.tThereIsNoDataChannel);
					// Set the account status
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
					// STRETTO_FEATURE_START
				} else if (accRegResult == -7) {
					errDescription = getContext() == null? "" : getContext().getString(R.string.tThereIsNoVpnV6Address);
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				} else if (accRegResult == -8) {
					errDescription = getContext() == null? "" : getContext().getString(R.string.tThereIsNoVpnV4Address);
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
					// STRETTO_FEATURE_END
				}

			} else if (account.getType() == EAccountType.Xmpp) {
				SipStackManager stackManager = getStackManager();
				if (stackManager == null) {
					// Without a stack an XMPP account cannot connect, so it is disabled and
					// NotFound is returned with error code 100.
					account.setRegistrationErrorCode(100);
					account.setRegistrationErrorMessage("SipStackManager not initialized");
					disableAccountInternal(account);
					return EAccountResult.NotFound;
				}
				stackManager.getRegistrationManager().connectXmppAcc(account);
			} else if (account.getType() == EAccountType.SmsApi) {
				// SMS-API accounts are only announced to the SMS API observers; no stack login is
				// involved.
				fireOnAccountsSmsApiConnection();
			}

			// The error code is cleared even after a failure code above, while the message set
			// above stays as the visible reason.
			account.setRegistrationErrorCode(0);
			account.setRegistrationErrorMessage(errDescription);

			fireOnAccountStatusChanged(account, false);
			return EAccountResult.Success;
		} else {
			disableAccountInternal(account);
			return EAccountResult.LicenseCheckFailed;
		}
	}

	/**
	 * Disables in memory, persists, then logs out through the stack. The error message explains a
	 * failed license check (subscription, no network, or plain) and is cleared otherwise. Returns
	 * the persister's change info so callers can detect a primary-account change.
	 */
	private AccountsChangeInfo disableAccountInternal(Account account) {
		String accountNickname = account.getStr(EAccountSetting.Nickname);
		Log.d(LOG_TAG, "disableAccount() accountNickname==" + accountNickname);
		account.disable();
		AccountsChangeInfo changes = mAccountsPersister.updateAccount(account);
		disableAccountInSuaInterface(account);

		if (!((ILicenseCtrlActions) mController.getLicenseCtrl().getEvents()).isLicensed()) {
			account.setRegistrationErrorCode(0);
			if (((IBillingCtrlActions) mController.getBillingCtrl().getEvents()).isSubscriptionLicensingEnabled()) {
				account.setRegistrationErrorMessage(getContext().getString(R.string.tLicenseVerificationDidNotPassSubscription));
			} else {
				account.setRegistrationErrorCode(0);
				if (mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
					account.setRegistrationErrorMessage(getContext()
							.getString(R.string.tLicenseVerificationDidNotPassNoNetwork));
				} else {
					account.setRegistrationErrorMessage(getContext()
							.getString(R.string.tLicenseVerificationDidNotPass));
				}
			}
		} else {
			account.setRegistrationErrorCode(0);
			account.setRegistrationErrorMessage("");
		}
		if (account.getType() == EAccountType.SmsApi) {
			fireOnAccountsSmsApiConnection();
		}
		fireOnAccountStatusChanged(account, false); // mark account disabled
		return changes;
	}

	private void disableAccountInSuaInterface(Account account) {
		// Without a stack, the status is set to Disabled and announced directly. With one, the
		// account is logged out or disconnected by nickname and no status is set here.
		SipStackManager stackManager = getStackManager();
		if (stackManager == null) {
			account.setAccountStatus(EAccountStatus.Disabled);
			fireOnAccountStatusChanged(account, false);
		} else {
			RegistrationManager registrationManager = stackManager.getRegistrationManager();
			if (account.getType() == EAccountType.Sip) {
				registrationManager.logoutAccount(account.getStr(EAccountSetting.Nickname));
			} else if (account.getType() == EAccountType.Xmpp) {
				registrationManager.disconnectXmppAcc(account.getStr(EAccountSetting.Nickname));
			}
		}
	}

	/** delay before registering an account, in milliseconds */
	private final static int REG_DELAY = 50;

	/**
	 * Delayed counterpart of enableAccountInternal, used for re-registration. After REG_DELAY ms
	 * on the main thread it repeats the checks, but keeps going after a failure, so the last
	 * failing check sets the result. Failures are reported as an onAccountsChanged carrying that
	 * result and the account. The stack manager is captured when the call is made, not when the
	 * task runs.
	 */
	private void registerAccount(final Account account) {

		final SipStackManager stackManager = getStackManager();
		new Handler(Looper.getMainLooper()).postDelayed(()->{
				final AccountsCtrl ctrl = AccountsCtrl.this;
				EAccountResult result = EAccountResult.Success;
				String errDescription = "";
				// check mandatory fields
				EAccountSetting mandatoryFieldId = account.getMissingMandatoryField();
				boolean isAllowEmptySipPassword = ctrl.mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
				if (mandatoryFieldId != null) {
					if ((account.getType() != EAccountType.Sip)
							|| (mandatoryFieldId != EAccountSetting.Password)
							|| !isAllowEmptySipPassword) {
						EAccountResult.EmptyMandatoryField.setResultDetails(mandatoryFieldId);
						ctrl.disableAccountInternal(account);
						result = EAccountResult.EmptyMandatoryField;
					}
				}

				// check if account unique
				List<Account> accounts = ctrl.mAccountsPersister.getAccounts();
				for (Account acc : accounts) {
					// The loop does not stop at the first match; each matching account disables
					// the account again and sets the same result.
					if (acc.isEnabled() && acc.getId() != account.getId() && acc.isMatching(account)) {
						ctrl.disableAccountInternal(account);
						result = EAccountResult.NotUniqueUserDomain;
					}
				}

				//never enable push account with private IP server address
				if (account.getBool(EAccountSetting.UsePushNotifications)
						&& ctrl.mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
						&& !ctrl.mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
						&& account.getType() == EAccountType.Sip) {
					// Here only the domain is checked for a private address, and a push failure
					// stores a message without disabling the account.
					String domain = account.getStr(EAccountSetting.Domain);
					boolean privateAddress = Validator.isPrivateIpv4(domain);
					if (privateAddress) {
						String errorString = LocalString.getExtStr(ctrl.getContext(),
								R.string.tPrivateIPv4AddressNotSupportForPushDomain);
						account.setRegistrationErrorMessage(errorString);
						result = EAccountResult.BriaPushServicePrivateIPv4;
					}

					EIpVersionType wifiIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
					EIpVersionType mobileIPVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
					if (wifiIPVersion == EIpVersionType.IPv6 || mobileIPVersion == EIpVersionType.IPv6) {
						String errorString = LocalString.getExtStr(ctrl.getContext(),
								R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers);
						account.setRegistrationErrorMessage(errorString);
						result = EAccountResult.BriaPushServiceFailedIPv6;
					}

					ESipTransportType sipTransport = (ESipTransportType) account.getEnum(EAccountSetting.SipTransport,
							ESipTransportType.class);
					if (Boolean.FALSE == ctrl.mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport)
							&& sipTransport != ESipTransportType.UDP && sipTransport != ESipTransportType.AUTO) {
						String errorString = LocalString.getExtStr(ctrl.getContext(),
								R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly);
						account.setRegistrationErrorMessage(errorString);
						result = EAccountResult.BriaPushServiceFailedUDP;
					}

					if (!account.getBool(EAccountSetting.AllowIncomingCalls)) {
						String errorString = LocalString.getExtStr(ctrl.getContext(),
								R.string.tIncomingCallsDisabledNotSupportededForPush);
						account.setRegistrationErrorMessage(errorString);
						result = EAccountResult.BriaPushServiceIncomingCallsDisabled;
					}
				}

				ILicenseCtrlActions licenseCtrl = (ILicenseCtrlActions) ctrl.mController.getLicenseCtrl().getEvents();
				if (result == EAccountResult.Success) {
					if (licenseCtrl.isLicensed()) {
						if (account.getType() == EAccountType.Sip) {
							int accRegResult = -1;
							if (stackManager != null) {
								accRegResult = stackManager.getRegistrationManager().loginAccount(account);
							}
							if (accRegResult < 0) {
								Log.e(LOG_TAG, "enableAccountInternal() - loginAccount in registeration manager failed: "
										+ accRegResult);
							}

							if (accRegResult == -5) {
								if (ctrl.mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
									errDescription = ctrl.getContext() == null ? "" : ctrl.getContext()
											.getString(R.string.tCellDataConnectionIsNotEnabledGenband);
								} else {
									errDescription = ctrl.getContext() == null ? "" : ctrl.getContext()
											.getString(R.string.tCellDataConnectionIsNotEnabled);
								}
								// Set the account status
								account.setAccountStatus(EAccountStatus.RegistrationFailed);
							} else if (accRegResult == -3) {
								errDescription = ctrl.getContext() == null ? "" : ctrl.getContext()
										.getString(R.string.tThereIsNoDataChannel);
								// Set the account status
								account.setAccountStatus(EAccountStatus.RegistrationFailed);
							}

						} else if (account.getType() == EAccountType.Xmpp) {
							if (stackManager != null) {
								stackManager.getRegistrationManager().connectXmppAcc(account);
							} else {
								account.setRegistrationErrorCode(100);
								errDescription = "SipStackManager not initialized";
								result = EAccountResult.NotFound;
							}
						}
						// The code 100 set for a missing stack is kept; every other path clears
						// the code.
						if (result != EAccountResult.NotFound) {
							account.setRegistrationErrorCode(0);
						}
						account.setRegistrationErrorMessage(errDescription);

						ctrl.fireOnAccountStatusChanged(account, false);
						result = EAccountResult.Success;
					} else {
						ctrl.disableAccountInternal(account);
						result = EAccountResult.LicenseCheckFailed;
					}
				}

				if (result != EAccountResult.Success) {
					AccountsChangeInfo accountsChangeInfo = new AccountsChangeInfo();
					accountsChangeInfo.result = result;
					accountsChangeInfo.updatedAccounts.add(account);
					ctrl.fireOnAccountsChanged(accountsChangeInfo);
				}
		}, REG_DELAY);
	}

	/**
	 * Logs out a SIP account or disconnects an XMPP account by nickname. Other types, or a missing
	 * stack, do nothing.
	 */
	private void unRegisterAccount(Account account) {

		SipStackManager stackManager = getStackManager();
		if (stackManager != null) {
			if (account.getType() == EAccountType.Sip) {
				stackManager.getRegistrationManager().logoutAccount(account.getStr(EAccountSetting.Nickname));
			} else if (account.getType() == EAccountType.Xmpp) {
				stackManager.getRegistrationManager().disconnectXmppAcc(account.getStr(EAccountSetting.Nickname));
			}
		}
	}

	private void reRegisterAccount(Account account) {
		// The logout happens now and the new login after REG_DELAY.
		unRegisterAccount(account);
		registerAccount(account);
	}

	private void fireOnAccountsChanged(final AccountsChangeInfo changes) {
		// Each fire method wraps one observer callback in an INotificationAction and hands it to
		// the inherited notifyObserver.
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountsChanged(changes);
			}
		});
	}

	private void fireOnPrimaryAccountChanged(final Account primaryAccount) {
        // A null primary account is not announced.
        if (primaryAccount == null)
            return;
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onPrimaryAccountChanged(primaryAccount);
			}
		});
	}

	private void fireOnAccountStatusChanged(final Account account, final boolean isPushTunnel) {
		// isPushTunnel is passed through unchanged; every caller here except
		// onAccountStatusChanged passes false.
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountStatusChanged(account, isPushTunnel);
			}
		});
	}

	// STRETTO_FEATURE_START
	private void fireOnVpnConnectionFailed(final int errorCode, final String errorDesc) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onVpnConnectionFailed(errorCode, errorDesc);
			}
		});
	}
	// STRETTO_FEATURE_END

	private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountVMNumberChanged(voiceMail);
			}
		});
	}

	private void fireOnAccountsSmsApiConnection()
	{
		// Notifies the SMS API's observers, not this controller's, and needs mAccountsSmsApi from
		// getAccountsSmsApi.
		mAccountsSmsApi.notifyObserver(new INotificationAction<IAccountsSmsApiObserver>() {
			@Override
			public void execute(IAccountsSmsApiObserver observer) {
				observer.onAccountConnection();
			}
		});
	}

	private boolean isAccountSettingChanged(Set<ESetting> updatedSettings) {
		// True as soon as any AccountSettings key is in the update.
		boolean changed = false;
		for (ESetting setting : AccountSettings) {
			if (updatedSettings.contains(setting)) {
				changed = true;
				break;
			}
		}
		return changed;
	}

	private void applyChanges(@NonNull AccountsChangeInfo changes) {
		// Registers enabled added accounts, logs out enabled removed ones and re-registers enabled
		// changed ones, then notifies observers once for the whole batch.
		if (changes.hasChanges()) {
			if (changes.hasAddedAccounts()) {
				for (Account acc : changes.getAddedAccounts()) {
					if (acc.isEnabled()) {
						registerAccount(acc);
					}
				}
			}
			if (changes.hasRemovedAccounts()) {
				for (Account acc : changes.getRemovedAccounts()) {
					if (acc.isEnabled()) {
						unRegisterAccount(acc);
					}
				}
			}
			if (changes.hasUpdatedAccounts()) {
				for (Account acc : changes.getChangedAccounts()) {
					if (acc.isEnabled()) {
						reRegisterAccount(acc);
					}
				}
			}
			fireOnAccountsChanged(changes);
		}

		// The primary account flag is checked even when there are no other changes
		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}

	@Override
	public void onSettingsChanged(Set<ESetting> updatedSettings) {
		// Three steps run in turn. Account-list keys trigger a reload, applied now or after the
		// call. Otherwise the first reinit key triggers reInit or schedules it. Then an ImPresence
		// change disables or enables IM accounts again. Finally the service-account credentials
		// are refreshed, unless reInit ran during this call.
		String settingsList = "";
		for (ESetting setting : updatedSettings) {
			if (!settingsList.equals("")) {
				settingsList += ", ";
			}
			settingsList += setting.getName();
		}
		Log.d(LOG_TAG, "Changed account settings: " + settingsList);

		boolean reInitBw = true;
		if (isAccountSettingChanged(updatedSettings)) {
			Log.d(LOG_TAG, "123qwe Account settings changed in application upgrade process or during provisioning.");

			// Reloading first makes the change set reflect the settings as now stored.
			AccountsChangeInfo changes = mAccountsPersister.reloadAccounts();

			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> ctrl = mController.getPhoneCtrl();
			if (ctrl != null) {
				// Immediately apply changes if we are not in call.
				if (ctrl.getEvents().getCallCount() == 0) {
					applyChanges(changes);
				} else {
					// Schedule changes.
					Log.d(LOG_TAG, "Call is in progress, scheduling account settings update after call ends.");
					mPendingChanges = changes;
					// Detaching first keeps repeated changes during one call from attaching the
					// listener a second time.
					ctrl.getObservable().detachObserver(mPhoneListenerApplyChanges);
					ctrl.getObservable().attachObserver(mPhoneListenerApplyChanges);
				}
			}
		} else {
			for (ESetting setting : updatedSettings) {
				if (SettingsThatRequireSipStackReInit.contains(setting)) {
					// Schedule reinit.
					if (mController != null) {
						IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> ctrl = mController.getPhoneCtrl();
						if (ctrl != null) {
							// Immediately apply changes if we are not in call.
							if (ctrl.getEvents().getCallCount() == 0) {
								Log.d(LOG_TAG, "Settings that require reinit changed. Calling reinit.");
								reInit();
								reInitBw = false;
							} else {
								// Schedule reinit.
								Log.d(LOG_TAG, "Settings that require reinit changed. Scheduling reinit after call.");
								ctrl.getObservable().detachObserver(mPhoneListenerReinit);
								ctrl.getObservable().attachObserver(mPhoneListenerReinit);
							}
						}
					}
					// One reinit covers all reinit keys in the update.
					break;
				}
			}
		}

		if (updatedSettings.contains(ESetting.ImPresence)) {
			boolean imEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
			Log.d(LOG_TAG, "ImPresence is now " + imEnabled);
			// Turning IM off: each enabled XMPP account publishes offline presence, unless
			// presence is passive, and is disabled with EnabledBefore true so it can be restored.
			// Enabled SIP IM accounts only publish offline presence.
			if (!imEnabled) {
				// Disable all IM accounts
				for (Account acc : mAccountsPersister.getAccounts()) {
					if (acc.isEnabled()) {
						OwnPresence ownPresence = new OwnPresence();
						ownPresence.setStatus(EPresenceStatus.Offline);
						ownPresence.setPresenceNote("");
						if (acc.getType() == EAccountType.Xmpp) {
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
								((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(
										ownPresence, false);
							}

							disableAccount(acc, false);
							acc.set(EAccountSetting.EnabledBefore, true);
						} else //FeaturePassivePresence indicates not display presence
						{
							if (acc.getBool(EAccountSetting.IsIMPresence)) {
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
									((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(
											ownPresence, false);
								}
							}
						}
					}
				}
			} else {
				// Enable all IM accounts that were disabled because IM was disabled
				for (final Account acc : mAccountsPersister.getAccounts()) {
					// Turning IM on restores accounts that were disabled with EnabledBefore set.
					// Presence is taken from settings, Connected or Available depending on a
					// feature flag.
					EPresenceStatus presenceIntent = mSettingsCtrl.getBool(ESetting.FeatureGenband)?EPresenceStatus.Connected:EPresenceStatus.Available;
					OwnPresence ownPresence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresenceFromSettings(presenceIntent);
					if (!acc.isEnabled() && acc.getBool(EAccountSetting.EnabledBefore)) {
						if (acc.getType() == EAccountType.Xmpp) {
							// enable() on this instance comes before enableAccount, which then
							// runs the checks again on the stored instance found by id.
							acc.enable();
							acc.set(EAccountSetting.EnabledBefore, true);
							enableAccount(acc);

							// Set presence after account is connected asynchronously
							final SipStackManager stackManager = getStackManager();
							boolean condition = stackManager != null ?
									stackManager.getRegistrationManager().isConnected(acc.getStr(EAccountSetting.Nickname)) : false;
							if (condition) {
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
									((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(
											ownPresence, false);
								}
							} else {
								// The XMPP connect is asynchronous, so when it is not yet
								// connected the presence update starts a retry loop with a fresh
								// attempt counter.
								mPresenceUpdateCounter = 0;
								startAccountAndPresenceUpdateProcess();
							}
						} else {
							if (acc.getBool(EAccountSetting.IsIMPresence)) {
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
									((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(
											ownPresence, false);
								}
							}
						}
					}
				}
			}
		}

		if (reInitBw)
		{
			reInitBroadworks();
		}
	}

	private void reInitBroadworks()
	{
		// When that controller is enabled, copies a username and password into its account and
		// saves it with forced re-registration. The dedicated pair is used when both parts are
		// non-empty, otherwise the stored provisioning pair. A failure to get the account is only
		// logged.
		boolean bwEnabled = ((IBroadworksCtrlActions) mController
				.getBroadworksCtrl().getEvents()).isBroadworksEnabled();
		if (bwEnabled) {
			String bwUsername = null;
			String bwPassword = null;
			
			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername))
					&& !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
				bwUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				bwPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
			} else {
				bwUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
				bwPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
			}

			try {
				Account account = ((IBroadworksCtrlActions) mController.getBroadworksCtrl().getEvents()).getBroadWorksAccount();
				account.set(EAccountSetting.BwUserName, bwUsername);
				account.set(EAccountSetting.BwPassword, bwPassword);
				changeAccount(account, true);
			} catch (BroadWorksException e) {
				Log.i(LOG_TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onAccountStatusChanged(Account sdkAccount, SipAccount sipAccount, EAccountStatus status,
			int sipRegErrorCode, int responseCode, String statusMessage) {
		// Stack callback for a status change. Three guards drop it: no stored account with that
		// id; an event other than Unregistered arriving while the account is Deregistered; or an
		// enabled/disabled flip to any status but Deregistered. Otherwise it refreshes points,
		// handles first registration, reports analytics, retries some failures with changed
		// settings, stores status and message, and notifies observers.
		Log.d(LOG_TAG, "onAccountStatusChanged() -  " + "accountNickname=" + sdkAccount
				.getStr(EAccountSetting.UserName) + " " + sdkAccount.getStr(EAccountSetting.Nickname)
				+ "; oldAccountStatus=" + sdkAccount.getAccountStatus() + "; newAccountStatus=" + status
				+ "; errorCode=" + responseCode + "; errorMessage=" + statusMessage);

		Account account = mAccountsPersister.getAccount(sdkAccount.getId());
		if (account == null) {
			Log.e(LOG_TAG, "onAccountStatusChanged() - internal account instance not found ( nickname: " +
					sdkAccount.getStr(EAccountSetting.Nickname) + ", id: " + sdkAccount.getId() + " )");
			return;
		} else if (sdkAccount.getAccountStatus() == EAccountStatus.Deregistered &&
				status != EAccountStatus.Unregistered) {
			Log.e(LOG_TAG, "onAccountStatusChanged() - race condition. Register happened" +
					" after deregister. Ignore it");
			return;
		} else if (account.getAccountStatus().isEnabled() != status.isEnabled() &&
				status != EAccountStatus.Deregistered) {
			Log.e(LOG_TAG, "onAccountStatusChanged() - this case is not expected, accountNickname=" +
					sdkAccount.getStr(EAccountSetting.Nickname) + "; oldAccountStatus=" + sdkAccount.getAccountStatus() +
					", newAccountStatus=" + status + " ;Changing status from Enabled to Disabled (and vice versa) should" +
					" not be done calling this f-on");
			return;
		}

		// With account points on for branded or provisioned accounts, a registered status fetches
		// the balance and any other status clears it.
		if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints)
				&& ((sdkAccount.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded) || (sdkAccount.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned))) {
			if (status == EAccountStatus.Registered || status == EAccountStatus.RegisteredOutboundOnly) {
				Log.d(LOG_TAG, "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
				updateAccountPoints(sdkAccount);
			} else {
				// Clear points, because we are not registered
				account.set(EAccountSetting.Points, "");
				// Clearing the points is persisted and announced at once, unlike the fetch, which
				// completes asynchronously.
				AccountsChangeInfo changes = mAccountsPersister.updateAccount(account);
				fireOnAccountsChanged(changes);
			}
		}

		if (status == EAccountStatus.Registered) {
			// Remember that the account has registered at least once.
			if (!sdkAccount.getBool(EAccountSetting.SeenRegistered)) {
				// SeenRegistered is saved once and later keeps the 408 fallback below from turning
				// off the GlobalIP settings.
				sdkAccount.set(EAccountSetting.SeenRegistered, true);
				changeAccount(sdkAccount, false);
			}

			// When the server manages push and push is registered, each new registration registers
			// with the push server again.
			if (mSettingsCtrl.getBool(ESetting.FeaturePush)
					&& mSettingsCtrl.getBool(ESetting.PushRegistered)
					&& !mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
				((IPushCtrlActions) mController.getPushCtrl().getEvents()).registerToPushServer(false, false);
			}

			mSettingsCtrl.getBool(ESetting.FeatureGenband);

			boolean bwEnabled = ((IBroadworksCtrlActions) mController
					.getBroadworksCtrl().getEvents()).isBroadworksEnabled();
			// Same credential refresh as the helper above, but it falls back to the current
			// provisioning pair and is followed by a reload of that service's data.
			if (bwEnabled) {
				String bwUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
				String bwPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

				if (TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)) {
					bwUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
					bwPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
				}

				if (bwUsername != null && bwPassword != null) {
					try {
						Account bwAccount = ((IBroadworksCtrlActions) mController.getBroadworksCtrl().getEvents())
								.getBroadWorksAccount();
						bwAccount.set(EAccountSetting.BwUserName, bwUsername);
						bwAccount.set(EAccountSetting.BwPassword, bwPassword);
						changeAccount(bwAccount, true);
						((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents())
								.reloadAllBroadWorksData();
					} catch (BroadWorksException e) {
						Log.i(LOG_TAG, e.getMessage());
					}
				}
			}
		}

		// Reports account info and status to analytics for Registered, RegistrationFailed and
		// Disabled. Types other than Sip and Xmpp are reported as PUSH.
		if (status == EAccountStatus.Registered || status == EAccountStatus.RegistrationFailed
				|| status == EAccountStatus.Disabled) {
			AbstractSettingValue username = sdkAccount.getSettingValue(EAccountSetting.UserName);
			AbstractSettingValue domain = sdkAccount.getSettingValue(EAccountSetting.Domain);
			AbstractSettingValue accTypeValue = sdkAccount.getSettingValue(EAccountSetting.Type);
			Bundle b = new Bundle();
			b.putString("accountName", username.toString());
			b.putString("accountDomain", domain.toString());
			if (accTypeValue.toString().contentEquals("Sip")) {
				b.putString("accountType", "SIP");
				b.putString("transport",
						((ESipTransportType) sdkAccount.getEnum(EAccountSetting.SipTransport, ESipTransportType.class)).toString());
			} else if (accTypeValue.toString().contentEquals("Xmpp")) {
				b.putString("accountType", "XMPP");
			} else {
				b.putString("accountType", "PUSH");
			}
			String push;
			if (sdkAccount.getBool(EAccountSetting.UsePushNotifications)) {
				push = "true";
			} else {
				push = "false";
			}
			b.putString("pushEnabled", push);
			BIAnalytics.get().reportAccountInfo(b);
			String status_text = "ENABLED";
			if (status == EAccountStatus.Registered) {
				status_text = "REGISTERED";
			} else if (status == EAccountStatus.Disabled) {
				status_text = "DISABLED";
			} else if (status == EAccountStatus.RegistrationFailed) {
				status_text = "FAILURE";
			}
			b.putString("accountStatus", status_text);
			BIAnalytics.get().reportAccountStatus(username.toString(), status_text);

			// The push status is keyed by the account id written as text.
			String acc_uuid = String.valueOf(sdkAccount.getId());
			BIAnalytics.get().reportPushStatus(acc_uuid, push);
		}

		// If registration failed with 403 while single register is on,
		// turn single register off and retry.
		if (status == EAccountStatus.RegistrationFailed) {
			// A 403 with single registration on switches single registration off and saves the
			// account; the re-registration is not forced here.
			if (responseCode == 403 //
					&& sdkAccount.getBool(EAccountSetting.SingleReg)) {
				sdkAccount.set(EAccountSetting.SingleReg, false);
				changeAccount(sdkAccount, false);
				Log.d(LOG_TAG, "Trying with single register off before disabling account");
			}
			// Will attempt to turn off global ip if failed with 408 code.
			// Won't turn off global ip if registration succeeded once.
			if (responseCode == 408 && !sdkAccount.getBool(EAccountSetting.SeenRegistered)) {
				// Only the GlobalIP flag of the current network type is turned off, one per
				// failure.
				if (mNetworkModule.getConnectionType() == ENetworkType.WIFI) {
					if (sdkAccount.getBool(EAccountSetting.GlobalIP)) {
						sdkAccount.set(EAccountSetting.GlobalIP, false);
						changeAccount(sdkAccount, false);
					}
				} else if (mNetworkModule.getConnectionType() == ENetworkType.MOBILE) {
					if (sdkAccount.getBool(EAccountSetting.GlobalIP3G)) {
						sdkAccount.set(EAccountSetting.GlobalIP3G, false);
						changeAccount(sdkAccount, false);
					}
				}
			}
		}

		// The stored instance gets the new status and code here, even when the sdkAccount settings
		// were changed above.
		account.setAccountStatus(status);
		account.setRegistrationErrorCode(responseCode);
		Log.e(LOG_TAG, "raw error1: " + responseCode + "|" + statusMessage);

		// SIP messages are translated from the response code unless the message is the
		// no-data-network text.
		if(!getContext().getString(R.string.tNoDataNetworkAvailable).equals(statusMessage)) {
			if (sdkAccount.getType() == EAccountType.Sip) {
				statusMessage = Utils.Text.getSIPErrorString(getContext(), responseCode, statusMessage);
			}
		}
		Log.e(LOG_TAG, "raw error2: " + statusMessage);

		// The previous message is kept when the new one is null, the text "null", or contains
		// "801".
		if (statusMessage != null && statusMessage.toString().compareTo("null") != 0
				&& !statusMessage.contains("801")
				) {
			account.setRegistrationErrorMessage(statusMessage);
		}

		// Clear MWI if account is being unregistered or disabled
		if (status == EAccountStatus.Unregistered || status == EAccountStatus.Disabled) {
			account.set(EAccountSetting.NewVMCount, 0);
			account.set(EAccountSetting.SavedVMCount, 0);
			account.set(EAccountSetting.MwiWaitingMsg, "");
		}

		AccountsChangeInfo changes = mAccountsPersister.updateAccount(account);

		// isPushTunnel is true only when a stack and a SipAccount are present and the registration
		// manager reports a tunnel for it.
		boolean isPushTunnel = false;
        SipStackManager stackManager = getStackManager();
		if (stackManager != null && sipAccount != null) {
			isPushTunnel = stackManager.getRegistrationManager().isStrettoTunnelEnabledForSipAccount(sipAccount);
		}
		Log.d(LOG_TAG, "isPushTunnel = " + isPushTunnel);
		fireOnAccountStatusChanged(account, isPushTunnel);

		// Check if primary was changed.
		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}

	// STRETTO_FEATURE_START

	@Override
	public void onVpnConnectionFailed(int errorCode, String errorDesc) {
		fireOnVpnConnectionFailed(errorCode, errorDesc);
	}

	// STRETTO_FEATURE_END

	/*
	 * Read our users phytter points from server with simple synchronous POST.
	 * Should be run on separate thread.
	 */
	public String getPhytterPoints(String username, String password) {
		// Returns "" on any response other than 200 and on any exception. Username and password
		// are sent as a URL-encoded form body only when the username is non-empty; otherwise the
		// POST has no body. Connect and read timeouts are 10 s each, and the connection is
		// disconnected in finally.
		String points = "";
		String httpQuery = null;
		CpcHttpConnection connection = null;
		InputStream in = null;
		String phytterServerUrl = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);
		Log.d(LOG_TAG, "getPhytterPoints() called, Phytter server URL = " + phytterServerUrl);
		try {
			URL url = new URL(phytterServerUrl);
			if (!TextUtils.isEmpty(username)) {
				// encode params
				HashMap<String, String> params = new HashMap<String, String>(2);
				params.put("username", username);
				params.put("password", password);
				httpQuery = HttpBasicUtility.getQuery(params);
			}

			connection = Factories.getHttpClientFactory().newHttpConnection(url);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10 * 1000); /* milliseconds */
			connection.setReadTimeout(10 * 1000); /* milliseconds */

			// Starts the query
			connection.setDoInput(true);
			if (httpQuery != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				HttpBasicUtility.writeToOutputStream(connection.getOutputStream(), httpQuery);
			}

			connection.connect();
			int response = connection.getResponseCode();

			// Only the body of a 200 response is read; any other status leaves the result empty.
			if (response == 200) {
				in = connection.getInputStream();
				points = readPhytterPoints(in);
			} else {
				Log.e(LOG_TAG,
						"getPhytterPoints() - Unable to connect to server, status code = " + response);
				points = "";
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "getPhytterPoints() - Error performing HTTP POST request", e);
			points = "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return points;
	}

	private String readPhytterPoints(InputStream stream) {
		// Parses the first line as an int and prints it back, so "007" becomes "7". A missing line
		// or non-numeric text yields "".
		String points = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line = reader.readLine();
			points = Integer.toString(Integer.parseInt(line));
		} catch (IOException e) {
			Log.e(LOG_TAG, "readPhytterPoints - Error reading phytter points balance form server", e);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "readPhytterPoints - Error parsing phytter points to integer", e);
		}
		Log.d(LOG_TAG, "readPhytterPoints() result = " + points);
		return points;
	}

	// Update accounts status when network is switched
	@Override
	public void onNetworkConnected(ENetworkType networkType, EMobileType mobileType) {
		// Battery-saver status is checked again before the Wi-Fi-only rule enables or disables
		// accounts.
		updateBatterySaverStatus();
		updateAccountsState(networkType);
	}

	@Override
	public void onNetworkDisconnected() {}

	private void updateAccountsState(ENetworkType networkType) {
		// With FeatureWifiOnlyRegistration on, Wi-Fi enables all accounts and any other network
		// disables them all; with it off, nothing changes.
		if (mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration)) {
			if (networkType == INetworkObserver.ENetworkType.WIFI) {
				enableAllAccounts();
			} else {
				disableAllAccounts();
			}
		}
	}

	@Override
	public void onPhoneStateChanged(EPhoneMonitoring phoneState) {
		// Phone-monitoring changes can change the battery-saver decision, so it is checked again.
		updateBatterySaverStatus();
	}


	private void startAccountAndPresenceUpdateProcess()
	{
		// Acts only when own presence is Unknown or Offline; Unknown also covers an exception
		// while reading it. The first enabled account that is a connected XMPP account or a SIP IM
		// account triggers publishing presence from settings. If only unconnected XMPP accounts
		// are found, the check is retried.
		boolean updateAllPresence = false;
		boolean scheduleNextAttempt = false;
		EPresenceStatus currentPresence = EPresenceStatus.Unknown;

		try {
			currentPresence = ((IPresenceCtrlEvents) mController.getPresenceCtrl()
					.getEvents()).getPresence().getStatus();
		} catch (Exception ex) {

		}

		if (currentPresence == EPresenceStatus.Unknown || currentPresence == EPresenceStatus.Offline)
		{
			for (final Account acc : mAccountsPersister.getAccounts()) {
				if (acc.isEnabled()) {
					if (acc.getType() == EAccountType.Xmpp) {
						SipStackManager stackManager = getStackManager();
						boolean notConnected = stackManager != null ?
								!stackManager.getRegistrationManager().isConnected(acc.getStr(EAccountSetting.Nickname)) : true;
						// Acc isn't connected and we are in Offline|Unknown state, schedule status update after connection
						if (notConnected) {
							scheduleNextAttempt = true;
							continue;
						}
					} else {
						if (!acc.getBool(EAccountSetting.IsIMPresence)) {
							continue;
						}
					}

					updateAllPresence = true;
					break;
				}
			}
		}

		// set presence from settings if an IM account is already connected
		if (updateAllPresence) {
			EPresenceStatus presenceStatus = mSettingsCtrl.getBool(ESetting.FeatureGenband) ?
					EPresenceStatus.Connected : EPresenceStatus.Available;
			OwnPresence ownPresence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents())
					.getPresenceFromSettings(presenceStatus);
			if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
				((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(
						ownPresence, false);
			}
		} else if (scheduleNextAttempt) {
			mPresenceUpdateCounter++;
			// Delays grow linearly: attempt 1 waits 500 ms and attempt 10 waits 5000 ms, 27.5 s in
			// all before giving up.
			if ( mPresenceUpdateCounter <= 10)
			{
				// Try again later, with a growing delay, while an IM account is still connecting
				mPresenceUpdateHandler.postDelayed(mAccountAndPresenceUpdateRunnable, mPresenceUpdateCounter * PRESENCE_UPDATE_INTERVAL_MS);
			}
			else
			{
				Log.d(LOG_TAG, "Unable to update presence after 10 attempts");
			}
		}
	}

	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaverMode;
	}

	@Override
	public boolean getEnteringBatterySaver() {
		return mEnteringBatterySaverMode;
	}

	@Override
	public void updateBatterySaverStatus() {
		// Enters battery saver when the conditions hold; otherwise leaves it only if already in
		// battery saver and the app is in the foreground.
		if (shouldGoToBatterySaverMode(false)) {
			enterBatterySaver(false);
		} else if (mInBatterySaverMode && !mAppIsInBackground) {
			exitBatterySaver();
		}
	}

	@Override
	public void enterBatterySaver(final boolean force) {
		// Sets the background flag at once, then replaces any pending enter or exit step with a
		// new one posted after the throttle delay. The step flags entry when the conditions hold,
		// unsubscribes friends and hibernates XMPP accounts. Unless an account is Deregistered, it
		// then calls unregisterAccounts.
		Log.d(LOG_TAG, "enterBatterySaver");
		mAppIsInBackground = true;
		// Prevent setting off rapid in and out of battery saver
		long currentTime = new Date().getTime();
		// Keeps actions 5 s apart. With the last action at t=10000 ms and now at t=12000 ms, the
		// delay is 3000 ms; after a 5 s gap it is 0.
		long delay = Math.max(0, (mLastBatterySaverAction + 5000) - currentTime);
		mLastBatterySaverAction = currentTime;
		// Cancel pending battery saver action
		if (mBatterySaverMessage != null) {
			mBatterySaverHandler.removeCallbacks(mBatterySaverMessage);
		}
		final AccountsCtrl ctrl = this;
		// Start entering battery saver
		mBatterySaverMessage = () -> {

			Log.d(LOG_TAG, "enterBatterySaver: Unregister");

			// At this point we are entering the battery save mode
			if (ctrl.shouldGoToBatterySaverMode(force)) {
				// The conditions are checked again when the step runs, after the throttle delay.
				ctrl.mEnteringBatterySaverMode = true;
			}

			// Unsubscribe all friends early to ensure the sip message gets sent before we unregister
			ctrl.unsubscribeAllGenbandFriends(force);

			// Put XMPP accounts into hibernate mode
			SipStackManager stackManager = ctrl.getStackManager();
			if (stackManager != null) {
				stackManager.getRegistrationManager().setXmppAccsHibernationState(true, force);
			}

			for (Account account : ctrl.mAccountsPersister.getAccounts()) {
				// A return here leaves the lambda, so a single Deregistered account skips the
				// logout.
				if (account.getAccountStatus() == EAccountStatus.Deregistered) return;
			}
			ctrl.unregisterAccounts(force);
		};
		mBatterySaverHandler.postDelayed(mBatterySaverMessage, delay);
	}

	@Override
	public void exitBatterySaver() {
		// Mirror of enterBatterySaver with the same throttle. It clears the entering flag, logs
		// accounts back in, wakes XMPP accounts and subscribes friends again.
		Log.d(LOG_TAG, "exitBatterySaver");
		mAppIsInBackground = false;
		// Prevent setting off rapid in and out of battery saver
		long currentTime = new Date().getTime();
		long delay = Math.max(0, (mLastBatterySaverAction + 5000) - currentTime);
		mLastBatterySaverAction = currentTime;
		// Cancel pending battery saver action
		if (mBatterySaverMessage != null) {
			mBatterySaverHandler.removeCallbacks(mBatterySaverMessage);
		}
		final AccountsCtrl ctrl = this;
		// Start exiting battery saver
		mBatterySaverMessage = () -> {
			Log.d(LOG_TAG, "exitBatterySaver: Register");

			// At this point we are leaving the battery save mode
			ctrl.mEnteringBatterySaverMode = false;
			ctrl.registerAccounts();

			// Take XMPP accounts out of hibernate mode
			SipStackManager stackManager = ctrl.getStackManager();
			if (stackManager != null) {
				stackManager.getRegistrationManager().setXmppAccsHibernationState(false, true);
			}

			ctrl.subscribeAllGenbandFriends();
		};
		mBatterySaverHandler.postDelayed(mBatterySaverMessage, delay);
	}

	private void registerAccounts() {
		// Logs in all active accounts when battery saver was active or the mode is Always or
		// MobileNetwork; a deregistered stack instead just clears the flag. The pending Timer
		// check is cancelled so it cannot log accounts out again.
		synchronized (mBatterySaverLock) {
			Log.d(LOG_TAG, "registerAccounts");

			// Don't do anything if you are deregistered.
			SipStackManager stackManager = getStackManager();
			if (stackManager != null && stackManager.getRegistrationManager().getIsDeregistered()) {
				mInBatterySaverMode = false;
				return;
			}

			EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettingsCtrl.getEnum(
					ESetting.BatterySaver, EBatterySaverMode.class);
			// If we are in battery save mode, exit immediately.
			if (mInBatterySaverMode || batterySaverMode == EBatterySaverMode.Always
					|| batterySaverMode == EBatterySaverMode.MobileNetwork) {
				Log.d(LOG_TAG, "registerAccounts: Login all accounts");

				mBatterySaverTimer.cancel();
				mInBatterySaverMode = false;

				if (stackManager != null) {
					stackManager.getRegistrationManager().loginAllActive();
				}
			}
		}
	}

	private void unregisterAccounts(final boolean force) {
		// Logs out at once if the conditions hold, then schedules a second check 3 s later on the
		// Timer thread. That check also needs every enabled SIP account to be registered before
		// logging out again; an empty list passes.
		synchronized (mBatterySaverLock) {
			Log.d(LOG_TAG, "unregisterAccounts");
			if(checkForUnregisterAccounts(force))
			{
				Log.d(LOG_TAG, "unregisterAccounts: Logout all accounts");
				mInBatterySaverMode=true;
				SipStackManager stackManager = getStackManager();
				if (stackManager != null) {
					stackManager.getRegistrationManager().logoutAllActive();
				}
			}
			// Check again after a delay and log out if conditions still hold
			mBatterySaverTimer.cancel();
			// A cancelled Timer accepts no new tasks, so a fresh one is created each time.
			mBatterySaverTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					synchronized (mBatterySaverLock) {
						Log.d(LOG_TAG, "unregisterAccounts (Background Thread)");
						if(checkForUnregisterAccounts(force))
						{
							boolean all = true;
							// Log out only if all enabled SIP accounts are registered
							ArrayList<Account> accounts = (ArrayList<Account>)getEnabledAccounts(EAccountType.Sip);
							for (Account account : accounts) {
								all = all && account.isRegistered();
								Log.d(LOG_TAG, "unregisterAccounts (Background Thread): " +
										"Account: " + account.getStr(EAccountSetting.AccountName) + " Registered:" + account.isRegistered());

							}
							if (all)
							{
								Log.d(LOG_TAG, "unregisterAccounts (Background Thread): " +
										"Logout all accounts");
								mInBatterySaverMode=true;
								SipStackManager stackManager = getStackManager();
								if (stackManager != null) {
									stackManager.getRegistrationManager().logoutAllActive();
								}
							}
						}
					}
				}
			};
			mBatterySaverTimer.schedule(task, 3000);
		}
	}

	private boolean shouldGoToBatterySaverMode(boolean force) {
		// Needs mode Always, or MobileNetwork with cellular service ready (taken as ready if the
		// check throws). It also needs one trigger: force, screen off, or app in background.
		EBatterySaverMode batterySaverMode =
				(EBatterySaverMode) mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean isCellReady = true;
		try {
			isCellReady = mNetworkModule.isCellServiceReady();
		} catch (Exception ex) {

		}
		return (batterySaverMode == EBatterySaverMode.Always
					|| (batterySaverMode == EBatterySaverMode.MobileNetwork && isCellReady))
				&& (force || !Utils.isScreenOn(getContext()) || isAppInBackground());
	}

	private boolean checkForUnregisterAccounts(boolean force)
	{
		// Also needs no active calls and no incoming call. A phone controller without events
		// counts as zero calls, and an exception while checking for incoming calls counts as none.
		boolean shouldGoToBatterySaverMode = shouldGoToBatterySaverMode(force);
		if (!shouldGoToBatterySaverMode)
			return false;
		boolean isIncomingCall = false;
		try {
			isIncomingCall = ((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents()).isIncomingCallInProgress();
		} catch (Exception ex)
		{

		}
		return (mController.getPhoneCtrl().getEvents() != null? ((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents()).getCallCount():0) == 0
				&& !isIncomingCall && shouldGoToBatterySaverMode;
	}

	private void subscribeAllGenbandFriends() {
		// Subscribes the friend list again only if the feature flag is on and the list was
		// unsubscribed in the background.
		if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
			IGenbandContactCtrlEvents ctrl = (IGenbandContactCtrlEvents) mController.getGenbandContactCtrl()
					.getEvents();
			if (ctrl.getAllFriendsUnsubscribedInBackground()) {
				Log.d(LOG_TAG, "subscribeAllGenbandFriends");
				ctrl.subscribeFriendList();
			}
		}
	}

	@Override
	public void unsubscribeAllGenbandFriends(boolean force) {
		// Skipped when the friend list is already unsubscribed; otherwise it runs only when forced
		// or when the app is in the background.
		if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
			IGenbandContactCtrlEvents ctrl = (IGenbandContactCtrlEvents) mController.getGenbandContactCtrl()
					.getEvents();
			if (!ctrl.getAllFriendsUnsubscribedInBackground() && (force || isAppInBackground())) {
				Log.d(LOG_TAG, "unsubscribeAllGenbandFriends");
				ctrl.unsubscribeFriendList(false);
			}
		}
	}

	@Override
	public void updateAccountPushState(Account account, boolean isPushActive, boolean isNotifyObservers) {
		// These push-state updaters look up the stored account by id, set one setting and persist
		// it; a missing account is only logged.
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			acc.set(EAccountSetting.IsPushActive, isPushActive);
			mAccountsPersister.updateAccount(acc);

			if (isNotifyObservers) {
				fireOnAccountStatusChanged(acc, false);
			}
		} else {
			Log.d(LOG_TAG, "updateAccountPushState - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public void updateAccountPushCreatedState(Account account, boolean isPushAccountCreated) {
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			acc.set(EAccountSetting.PushAccountCreated, isPushAccountCreated);
			mAccountsPersister.updateAccount(acc);
		} else {
			Log.e(LOG_TAG, "updateAccountPushCreatedState - account \"" +
					account.getStr(EAccountSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public void updateAccountPushAccountUUID(Account account, String serverAccountUUID) {
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			acc.set(EAccountSetting.PushAccountUUID, serverAccountUUID);
			mAccountsPersister.updateAccount(acc);
		} else {
			Log.e(LOG_TAG, "updateAccountPushAccountUUID - account \"" +
					account.getStr(EAccountSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public void updateAccountPushRegistrationFailureState(Account account, boolean isPushRegistrationFailure) {
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			acc.set(EAccountSetting.IsPushRegistrationFailure, isPushRegistrationFailure);
			mAccountsPersister.updateAccount(acc);
		} else {
			Log.e(LOG_TAG, "updateAccountPushRegistrationFailureState - account \"" +
					account.getStr(EAccountSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public void updateAccountPushServingClusterUrl(Account account, String servingClusterUrl, boolean isUpdateStatistics) {
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			Log.d(LOG_TAG, "setting server cluster url to " + servingClusterUrl);
			// The analytics transit report reads the previous URL before it is overwritten, so the
			// order of these steps matters.
			if (isUpdateStatistics) {
				String prevClusterUrl = acc.getStr(EAccountSetting.ServingClusterUrl);
				BIAnalytics.get().reportPushServerTransit(String.valueOf(acc.getId()),
						prevClusterUrl, servingClusterUrl);
			}
			acc.set(EAccountSetting.ServingClusterUrl, servingClusterUrl);
			mAccountsPersister.updateAccount(acc);
		} else {
			Log.e(LOG_TAG, "updateAccountPushServingClusterUrl - account \"" +
					account.getStr(EAccountSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		Log.d(LOG_TAG, "getAccountsWithActivePWA() called.");
		// Enabled accounts that have both the presence watcher and the personal address book
		// turned on.
		List<Account> accList = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account acc) {

				return (acc.isEnabled()
						&& acc.getBool(EAccountSetting.GenbandAccEnablePresenceWatcher)
						&& acc.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook));
			}
		});
		sortAccounts(accList);
		return accList;
	}

	@Override
	public IAccountsProvider getAccountsProvider() {
		// Created once, on first request. It registers itself as this controller's observer in its
		// constructor and is detached in onDestroyCtrl.
		if (mAccountsProvider == null) {
			mAccountsProvider = new AccountsProvider();
		}
		return mAccountsProvider;
	}

	@Override
	public IAccountsSmsApi getAccountsSmsApi() {
		if (mAccountsSmsApi == null) {
			mAccountsSmsApi = new AccountSmsApi();
		}
		return mAccountsSmsApi;
	}

	@Override
	@Nullable
	public String getVoicemailNumber() {
		// Uses the first account, in type order, with a non-blank voicemail number. Otherwise it
		// uses the primary account's number if that is non-empty, else returns null.
		Account acc = null;
		for (Account account : getAccounts()) {
			if (account.getStr(EAccountSetting.VMNumber) != null
					&& !account.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
				acc = account;
				break;
			}
		}

		if (acc == null) {
			acc = getPrimaryAccount();
		}

		if (acc != null) {
			String vmNumber = acc.getStr(EAccountSetting.VMNumber);
			if (!TextUtils.isEmpty(vmNumber)) {
				return vmNumber;
			}
		}

		return null;
	}

	// From IRemoteSyncObserver
	@Override public void onSyncAccountsDisabled() {}
	@Override public void onFetchRangeCompleted() {}
	@Override public void onSyncableAccountsChanged() {}
	@Override public void onOwnerChanged() {}
	@Override public void onRemoteSyncCompleted() {}

	@Override
	public void onConnected() {
		// Remote-sync connection state drives SMS-API account status, which is set in memory and
		// announced but not persisted.
		Log.d("RemoteSync", "AccountsCtrl::onConnected");
		for (Account acc : mAccountsPersister.getAccounts()) {
			if (acc.getType() == EAccountType.SmsApi) {
				Log.d("RemoteSync", "AccountsCtrl::onConnected::Registered");
				acc.setAccountStatus(EAccountStatus.Registered);
				fireOnAccountStatusChanged(acc, false);
			}
		}
	}

	@Override
	public void onDisconnected() {
		Log.d("RemoteSync", "AccountsCtrl::onDisconnected");
		for (Account acc : mAccountsPersister.getAccounts()) {
			if (acc.getType() == EAccountType.SmsApi) {
				acc.setAccountStatus(EAccountStatus.RegistrationFailed);
				fireOnAccountStatusChanged(acc, false);
			}
		}
	}

	@Override
	public void onSyncError(String pError, String pDetail) {
		Log.d("RemoteSync", "AccountsCtrl::onDisconnected");
		for (Account acc : mAccountsPersister.getAccounts()) {
			if (acc.getType() == EAccountType.SmsApi) {
				acc.setAccountStatus(EAccountStatus.RegistrationFailed);
				fireOnAccountStatusChanged(acc, false);
			}
		}
	}

	@Override
	public void onRegisterSmsApiAccount() {
		Log.d("RemoteSync", "AccountsCtrl::onRegisterSmsApiAccount");
		for (Account acc : mAccountsPersister.getAccounts()) {
			if (acc.getType() == EAccountType.SmsApi) {
				Log.d("RemoteSync", "AccountsCtrl::onRegisterSmsApiAccount::Registered");
				acc.setAccountStatus(EAccountStatus.Registered);
				fireOnAccountStatusChanged(acc, false);
			}
		}
	}

	@Override
	public void registerSmsApiAcc(final Account account) {
		fireOnAccountsSmsApiConnection();
	}

	/**
	 * Relays this controller's account events to IAccountsProviderObserver listeners through its
	 * own observer list. A status change passes the account only, and a primary change becomes
	 * onAccountsChanged with primaryAccountChanged set. Voicemail and VPN events are dropped.
	 */
	class AccountsProvider implements IObservable<IAccountsProviderObserver>, IAccountsProvider, IAccountsCtrlObserver {

		private SyncObservableDelegate<IAccountsProviderObserver> mObservableAdapter = new SyncObservableDelegate<>();

		AccountsProvider() {
			AccountsCtrl.this.attachObserver(this);
		}

		@Override
		@NonNull
		public List<Account> getAccounts(@NonNull IAccountsFilter predicate) {
			return AccountsCtrl.this.getAccounts(predicate);
		}

		void destroy() {
			AccountsCtrl.this.detachObserver(this);
		}

		@Override
		public void onAccountStatusChanged(final Account account, final boolean isPushTunnel) {

			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountStatusChanged(account);
				}
			});

		}

		@Override
		public void onPrimaryAccountChanged(Account account) {

			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					AccountsChangeInfo changes = new AccountsChangeInfo();
					changes.primaryAccountChanged = true;
					observer.onAccountsChanged(changes);
				}
			});

		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail notification) {
		}

		@Override
		public void onAccountsChanged(final AccountsChangeInfo changes) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountsChanged(changes);
				}
			});
		}

		@Override
		public void onVpnConnectionFailed(int errorCode, String errorDesc) {

		}

		@Override
		public void attachObserver(@NonNull IAccountsProviderObserver pObserver) {
			mObservableAdapter.attachObserver(pObserver);
		}

		@Override
		public void detachObserver(@NonNull IAccountsProviderObserver pObserver) {
			mObservableAdapter.detachObserver(pObserver);
		}

		@Override
		public void notifyObserver(INotificationAction<IAccountsProviderObserver> pAction) {
			mObservableAdapter.notifyObserver(pAction);
		}
	}

	/**
	 * Fetches points off the main thread. onPostExecute runs on the main thread, so persisting and
	 * notifying happen there.
	 */
	private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account> {

		@Override
		protected Account doInBackground(Account... params) {
			Account acc = params[0];
			String pointsValue = getPhytterPoints(acc.getStr(EAccountSetting.UserName),
					acc.getStr(EAccountSetting.Password));

			acc.set(EAccountSetting.Points, pointsValue);

			return acc;
		}

		@Override
		protected void onPostExecute(Account a) {
			AccountsChangeInfo changes = mAccountsPersister.updateAccount(a);
			fireOnAccountsChanged(changes);
		}
	}

	@Override
	public IAccountsCtrlActions getEvents() {
		// The controller serves as its own actions interface.
		return this;
	}
}
