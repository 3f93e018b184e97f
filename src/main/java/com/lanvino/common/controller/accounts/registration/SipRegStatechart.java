/*
 * Drives SIP registration for one app account through a hierarchical statechart built in the
 * constructor: Unregistered, then an Active composite holding TryingToRegister,
 * TryingToUnregister, UnregisteringSdk, a Registered composite and a Failed composite. Callers
 * push login and logout events, while the SDK's account status callbacks are turned into status
 * events and dispatched asynchronously. Both paths share one SipRegContext, which carries the app
 * account and the SDK account to the state actions. Status reports leave through fireStatusChange,
 * which rewrites the error code and message before passing them to the base class.
 */
package com.lanvino.common.controller.accounts.registration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.actions.ActiveEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.ActiveExitAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedExitAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedRetryRefreshEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedRetryRefreshExitAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedUnregisteredEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedUnregisteredExitAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedUnregisteringEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedWaitingEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.FailedWaitingExitAction;
import com.lanvino.common.controller.accounts.registration.actions.RegisteredEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.RegisteredExitAction;
import com.lanvino.common.controller.accounts.registration.actions.SuccessRefreshingEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.SuccessRefreshingExitAction;
import com.lanvino.common.controller.accounts.registration.actions.SuccessRegisteredEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.SuccessRegisteredExitAction;
import com.lanvino.common.controller.accounts.registration.actions.TryingToRegisterEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.TryingToRegisterExitAction;
import com.lanvino.common.controller.accounts.registration.actions.TryingToUnregisterEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.TryingToUnregisterExitAction;
import com.lanvino.common.controller.accounts.registration.actions.UnregisteredEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.UnregisteredExitAction;
import com.lanvino.common.controller.accounts.registration.actions.UnregisteringSdkEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.UnregisteringSdkExitAction;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusFailedEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusRefreshingEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusRegisteredEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusRegisteringEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusUnregisteredEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusUnregisteringEvent;
import com.lanvino.common.controller.accounts.registration.events.AccountStatusWaitingToRegisterEvent;
import com.lanvino.common.controller.accounts.registration.events.LoginEvent;
import com.lanvino.common.controller.accounts.registration.events.LogoutEvent;
import com.lanvino.common.controller.accounts.registration.guard.ValidConnection;
import com.lanvino.common.controller.accounts.registration.param.EventWrapperParam;
import com.lanvino.common.controller.accounts.registration.param.SipEventWrapper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.FinalState;
import com.lanvino.common.util.statecharts.HierarchicalState;
import com.lanvino.common.util.statecharts.PseudoState;
import com.lanvino.common.util.statecharts.SelfTransition;
import com.lanvino.common.util.statecharts.SimpleState;
import com.lanvino.common.util.statecharts.StatechartException;
import com.lanvino.common.util.statecharts.TimedEvent;
import com.lanvino.common.util.statecharts.Transition;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

public class SipRegStatechart extends RegStatechartBase {
	private static final String LOG_TAG = "SipRegStatechart";

	/**
	 * SDK account for this registration. It is null until created or set, and removeAccountSdk
	 * resets it to null, after which the status handler drops callbacks because no handle can
	 * match.
	 */
	private SipAccount mSdkAccount;
	private final SipPhoneAndroid mSipPhoneAndroid;

	/**
	 * Context passed to every dispatch; login refreshes its app and SDK accounts before
	 * dispatching.
	 */
	private SipRegContext myContext;
	/**
	 * Default texts that the constructor always overwrites with its arguments; fireStatusChange
	 * uses them for the restricted and no-network cases.
	 */
	private String mRestrictedNetworkMessage ="Restricted Network : SipRegStatechart.java";
	private String mNoNetworkMessage ="No Network : SipRegStatechart.java";

	public SipRegStatechart(@Nullable Context c, SipPhoneAndroid sdk, RegManager regManader, com.lanvino.common.controller.accounts.Account a, IRegStatusObserver observer, String restrictedMsg, String noNetworkMsg)
			throws StatechartException {
		super(c, regManader, a, observer);
		mRestrictedNetworkMessage = restrictedMsg;
		mNoNetworkMessage = noNetworkMsg;
		mSipPhoneAndroid = sdk;
		myContext = new SipRegContext(mRegManager); //initialize the fsm and sdk context
		myContext.setAccount(mAccount);
		
		// States
		PseudoState initial_1 = new PseudoState(c, "Start", this, 1);
		new FinalState(c, "End", this);

		// Each state registers itself with the parent passed in (the chart or a composite), so no
		// further wiring is needed; entry actions built with this can call back into this
		// statechart.
		SimpleState unregistered = new SimpleState(c, "Unregistered", this, new UnregisteredEntryAction(this), null, new UnregisteredExitAction());
		
		// Composite state; transitions declared on it apply from whichever of its substates is
		// current.
		HierarchicalState active = new HierarchicalState(c, "Active", this, new ActiveEntryAction(), null, new ActiveExitAction());
		SimpleState trying_to_register = new SimpleState(c, "TryingToRegister", active, new TryingToRegisterEntryAction(this), null, new TryingToRegisterExitAction());
		SimpleState trying_to_unregister = new SimpleState(c, "TryingToUnregister", active, new TryingToUnregisterEntryAction(), null, new TryingToUnregisterExitAction());
		SimpleState unregistering_Sdk = new SimpleState(c, "UnregisteristeringSdk", active, new UnregisteringSdkEntryAction(), null, new UnregisteringSdkExitAction());
		
		HierarchicalState registered = new HierarchicalState(c,
				"Registered", active, new RegisteredEntryAction(), null,
				new RegisteredExitAction());
		// Its eventless transition further down makes SuccessRegistered the first substate of
		// Registered.
		PseudoState registered_initial = new PseudoState(c, "Registeredstart",
				registered, 1);
		SimpleState registration_success = new SimpleState(c,
				"SuccessRegistered", registered,
				new SuccessRegisteredEntryAction(this), null,
				new SuccessRegisteredExitAction());
		SimpleState registration_refresh = new SimpleState(c,
				"SuccessRefreshing", registered,
				new SuccessRefreshingEntryAction(), null,
				new SuccessRefreshingExitAction());
		
		HierarchicalState failed_active = new HierarchicalState(c,
				"Failed", active, new FailedEntryAction(), null,
				new FailedExitAction());
		// Its eventless transition makes FailedUnregistered the first substate of Failed.
		PseudoState failed_initial = new PseudoState(c, "Failedstart",
				failed_active, 1);
		SimpleState unregistered_info = new SimpleState(c,
				"FailedUnregistered", failed_active,
				new FailedUnregisteredEntryAction(getAndroidContext(), this), null,
				new FailedUnregisteredExitAction());
		SimpleState retry2Register = new SimpleState(c,
				"FailedRetryRefresh", failed_active,
				new FailedRetryRefreshEntryAction(this), null,
				new FailedRetryRefreshExitAction());
		SimpleState waiting2Register = new SimpleState(c, "FailedWaiting",
				failed_active, new FailedWaitingEntryAction(this), null,
				new FailedWaitingExitAction());
		// The only state built without an exit action.
		SimpleState unregistering_failed = new SimpleState(c,
				"FailedUnregistering", failed_active,
				new FailedUnregisteringEntryAction(getAndroidContext(), this), null, null);

		// Transitions
		new Transition(initial_1, unregistered);
		
		// The guard gets a fixed boolean, so a later change to either setting does not affect the
		// login guard of this chart instance. Both flags must be true; for example, global setting
		// true and account flag false gives false.
		boolean allow3gSetting = regManader.getSettings().getBool(ESetting.Allow3gCall);
		boolean allow3gCallAcc = a.getAllow3gCallAcc(getAndroidContext());
		boolean allow3gCall = allow3gSetting && allow3gCallAcc;
		// Login leaves Unregistered only when the ValidConnection guard accepts, so login can fail
		// here without any state change.
		new Transition(unregistered, trying_to_register, 
				new LoginEvent(201),
				new ValidConnection(allow3gCall));
		
		//re-entry on entry
		new SelfTransition(trying_to_register, new AccountStatusRegisteringEvent(4), null);

		// Declared without a trigger, like the pseudo state transitions, linking Active to
		// TryingToRegister.
		new Transition(active, trying_to_register);

		// Two transitions leave Active on unregistering events built with different numbers, one
		// to UnregisteringSdk and one to FailedWaiting.
		new Transition(active, unregistering_Sdk,
				new AccountStatusUnregisteringEvent(5));
		new Transition(active, waiting2Register,
				new AccountStatusUnregisteringEvent(6));
		

		// ACTIVE
		new Transition(trying_to_register, registered,
				new AccountStatusRegisteredEvent(1));
		new Transition(trying_to_register, failed_active,
				new AccountStatusFailedEvent(2));
		new Transition(trying_to_register, waiting2Register,
				new AccountStatusWaitingToRegisterEvent(6));
		new Transition(trying_to_register, unregistered,
				new AccountStatusUnregisteredEvent(3));
		
		new Transition(trying_to_register, trying_to_unregister,
				new LogoutEvent(202));
		
		new Transition(registered_initial, registration_success);
		new Transition(registration_success, registration_refresh,
				new AccountStatusRefreshingEvent(7));
		new Transition(registration_refresh, registration_success,
				new AccountStatusRegisteredEvent(1));

		new Transition(registered, unregistering_failed,
				new AccountStatusUnregisteringEvent(5));
		// Declared on the Registered composite, so a failure reported while refreshing also leads
		// to Failed.
		new Transition(registered, failed_active,
				new AccountStatusFailedEvent(2));
		new Transition(registered, trying_to_unregister,
				new LogoutEvent(202));

		
		new Transition(trying_to_unregister, unregistering_Sdk,
				new AccountStatusUnregisteringEvent(5));
		//trigger timed out to remove account
		new Transition(trying_to_unregister, unregistered,
				new TimedEvent(5 * 1000L)); // 5 second timer in case the stack never reports the
										// removal of the account

		new Transition(unregistering_Sdk, unregistered,
				new AccountStatusUnregisteredEvent(3));

		new Transition(failed_initial, unregistered_info);

		// Logout is honoured from any Failed substate, and a later registered report pulls the
		// chart out of Failed straight into Registered.
		new Transition(failed_active, trying_to_unregister,
				new LogoutEvent(202));
		new Transition(failed_active, registered, 
				new AccountStatusRegisteredEvent(1));

		// Inside Failed, registering reports move to FailedRetryRefresh, and a failed report from
		// there either restarts Failed or moves to FailedWaiting, depending on which event object
		// matches.
		new Transition(unregistered_info, unregistering_failed,
				new AccountStatusUnregisteringEvent(5));
		new Transition(unregistered_info, retry2Register,
				new AccountStatusRegisteringEvent(4));
		new Transition(waiting2Register, retry2Register,
				new AccountStatusRegisteringEvent(4));
		new Transition(unregistering_failed, unregistered_info,
				new AccountStatusUnregisteredEvent(3));
		new Transition(retry2Register, failed_active,
				new AccountStatusFailedEvent(2));
		new Transition(retry2Register, waiting2Register,
				new AccountStatusFailedEvent(6));
		new Transition(unregistering_failed, failed_active,
				new AccountStatusFailedEvent(2));

		// Starts the chart last, after every state and transition exists, so the initial
		// transition into Unregistered runs with the full graph in place.
		start(myContext, new EventWrapperParam(200, 0, 0, "")); //initialize the statechart
	}

	@NonNull
	private SipPhoneAndroid getSdk() {
		return mSipPhoneAndroid;
	}

	public SipAccount getSdkAccount() {
		return mSdkAccount;
	}
	public SipRegContext getRegContext(){
		return myContext;
	}
	
	/**
	 * Only stores the account; login copies it into the context before dispatching.
	 */
	public void setSdkAccount(SipAccount acc) {
		mSdkAccount = acc;
	}

	/**
	 * Synchronous operation.
	 */
	@Override
	public boolean login(INetworkObserver.ENetworkType networkType) {
		Log.d(LOG_TAG, "login");
		// Copies both accounts into the shared context before the dispatch, so actions run by this
		// event see the current values.
		myContext.setSdkAccount(mSdkAccount);
		myContext.setAccount(mAccount);
		Log.d(LOG_TAG, "Login : connection = " + networkType.toString());
		// The result is whatever dispatch reports, so false means the login event was not taken,
		// for example when the connection guard refuses.
		return (dispatch(myContext, new LoginEvent(201), new EventWrapperParam(networkType, 201, 0, 0,"")));
	}

	@Override
	public void logout() {
		// Logout carries no parameter object, unlike login.
		dispatch(myContext, new LogoutEvent(202), null);
	}

	@Override
	public void abort() {
		// Removes the SDK account directly without dispatching an event, so the chart's current
		// state is left as it is.
		removeAccountSdk();
	}

	/**
	 * Builds and configures a new SDK account from the app account and settings. Account settings
	 * are mapped twice: the first mapping (flag true) configures the defaults and transport slot
	 * 1, and the second (flag false) configures transport slot 2. applySettings runs last.
	 */
	private void newAccountSdk() {
		Log.d(LOG_TAG, "123qwe newAccountSdk");
		Account.AccountSettings sdkSettings = TypeMapping.mapAccountSettings(getAndroidContext(), mAccount, 
				mRegManager.getSettings(), true, mRegManager.isVpnActive(mAccount), null, null, null);
		mSdkAccount = SipAccountApi.get(getSdk()).newAccount(sdkSettings); // account not enabled at this point
		// The handler is attached before configuration, so status events for this account reach
		// the statechart.
		mSdkAccount.addHandler(sipAccountHandler);
		Conversation.ConversationSettings convSet = TypeMapping.mapConversationSettings(mAccount, mRegManager.getSettings(), 
				true, mRegManager.isVpnActive(mAccount));
		SipConversationApi.get(mSdkAccount).setDefaultSettings(convSet);
		mSdkAccount.configureDefaultAccountSettings(sdkSettings);
		mSdkAccount.configureTransportAccountSettings(sdkSettings, 1);
		sdkSettings = TypeMapping.mapAccountSettings(getAndroidContext(), mAccount, mRegManager.getSettings(), false, 
				mRegManager.isVpnActive(mAccount), null, null, null);
		mSdkAccount.configureTransportAccountSettings(sdkSettings, 2);
		mSdkAccount.applySettings();
	}

	/**
	 * The handler is detached before the SDK removal and the field is cleared afterwards, so later
	 * callbacks for this account are no longer turned into events; on null it only logs.
	 */
	private void removeAccountSdk() {
		Log.d(LOG_TAG, "123qwe removeAccountSdk");
		if (mSdkAccount != null) {
			mSdkAccount.removeHandler(sipAccountHandler);
			SipAccountApi.get(getSdk()).removeAccount(mSdkAccount);
			mSdkAccount = null;
		} else {
			Log.d(LOG_TAG,  "123qwe removeAccountSdk - SipAccount not found");
		}
	}

	/**
	 * Enables the stored SDK account and ignores the parameter; with no SDK account it only logs.
	 */
	private void enableAccountSdk(com.lanvino.common.controller.accounts.Account account) {
		Log.d(LOG_TAG, "123qwe enableAccountSdk");
		if (mSdkAccount != null) {
			mSdkAccount.enable();
		} else {
			Log.d(LOG_TAG,  "123qwe enableAccountSdk - SipAccount not found");
		}
	}

	/**
	 * Disables the stored SDK account and ignores the parameter; with no SDK account it only logs.
	 */
	private void disableAccountSdk(com.lanvino.common.controller.accounts.Account account) {
		Log.d(LOG_TAG, "123qwe disableAccountSdk");
		if (mSdkAccount != null) {
			mSdkAccount.disable();
		} else {
			Log.d(LOG_TAG,  "123qwe disableAccountSdk - SipAccount not found");
		}
	}

	/**
	 * Bridges SDK callbacks into the statechart; adornment events are ignored.
	 */
	private SipAccountHandler sipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onAccountAdornmentEvent(	SipAccount sipAccount, Account.AccountEvents.AccountAdornmentEvent adornmentEvent) {
		}

		@Override
		public void onSipAccountStatusChangedEvent(SipAccount acc,	Account.AccountEvents.AccountStatusChangedEvent accStatChgEvnt) {
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent");			
			// Only events whose handle matches the current SDK account are handled. Events for a
			// removed or replaced account, or any event while the field is null, are logged as
			// invalid.
			if ((mSdkAccount != null) && (mSdkAccount.handle() == acc.handle())) {
				if (myContext == null) {
					Log.e(LOG_TAG, "onSipAccountStatusChangedEvent - unable to retrieve registration context");
					return;
				}
				Log.d(LOG_TAG, "onSipAccountStatusChangedEvent - account:"
               + mAccount.getStr(EAccountSetting.AccountName)
               + " id:" + acc.handle() + 
               " status:" + sdkAccStatusStr(accStatChgEvnt.getAccountStatus())
               + " reason:" + sdkAccReasonStr(accStatChgEvnt.getAccountReason())
               + " transport:" + sdkAccTransportStr(accStatChgEvnt.getTransportType()));

				// Each known status value is wrapped in its matching event and queued with
				// dispatchAsynchron, not handled inline on the callback. A status outside the
				// listed values is dropped without logging.
				if (accStatChgEvnt.getAccountStatus() == 1) { // registered
					dispatchAsynchron(myContext,
							new AccountStatusRegisteredEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 4) { // registering
					dispatchAsynchron(myContext,
									new AccountStatusRegisteringEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 3) { // unregistered
					dispatchAsynchron(myContext,
							new AccountStatusUnregisteredEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 5) { // unregistering
					dispatchAsynchron(myContext,
							new AccountStatusUnregisteringEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 2) { // failed
					dispatchAsynchron(myContext,
							new AccountStatusFailedEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 7) { // refreshing
					dispatchAsynchron(myContext,
									new AccountStatusRefreshingEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				} else if (accStatChgEvnt.getAccountStatus() == 6) { // waiting to register
					dispatchAsynchron(myContext,
									new AccountStatusWaitingToRegisterEvent(accStatChgEvnt), new SipEventWrapper(accStatChgEvnt));
				}
			}	else {
				Log.e(LOG_TAG, "onSipAccountStatusChangedEvent - invalid SDK account handle: "+ acc.handle());
			}  
		}
		
	};
	
	public SipAccountHandler getSipAccountHandler() {
		return sipAccountHandler;
	}
	
  /**
   * fireStatusChange:
   *
   * Maps the SIP error code to a user message (branded when enabled, a 408
   * without message gets the tag REQUEST_TIMEOUT) before firing the status change.
   *
   * @param status EAccountStatus the statechart account state.
   *
   */
	@Override
	public void fireStatusChange(	final EAccountStatus status, int reason, int extended, int errorcode, String message) {

		// A null status is ignored, so nothing is reported.
		if (status == null) {
			return;
		}
		boolean sipFeaturesEnabled = mRegManager.getSettings().getBool(ESetting.FeatureBrandedSipErrors);

    // Must run before the BriaSipError is built, because that object receives this message.
    if (errorcode == 408 && TextUtils.isEmpty(message) && sipFeaturesEnabled) {
      message = "REQUEST_TIMEOUT";
    }

    String msg = "";
    // Codes from 0 to 999 are looked up for a user message and get the code appended. For example,
    // 408 with an empty message and branding on becomes "REQUEST_TIMEOUT ( 408 )", then is
    // replaced by the looked-up text if that text is non-empty. Negative codes and codes of 1000
    // or more keep the raw message.
    if (errorcode >= 0 && errorcode < 1000) {

      BriaSipError sipError = new BriaSipError(errorcode, message);
      msg = sipError.getUserMsg(getAndroidContext(), (sipFeaturesEnabled));
      message =  message + " ( " + errorcode +  " )";
    }

    // branding configured for the given sip error
    if (!msg.isEmpty()) {
      message = msg;
    }

		// The network flag overrides any message built above. Turning 200 into 503 keeps that
		// message, because the final call passes a null message for 200; for example, extended 1
		// with code 200 reports 503 with the no-network text.
		if (extended == 2) { // restricted network
			message = mRestrictedNetworkMessage;
      // report 503 instead of 200
      if (errorcode == 200) {
				errorcode = 503;
			}
		} else if (extended == 1) { // no network
			message = mNoNetworkMessage;
      // report 503 instead of 200
			if (errorcode == 200) {
				errorcode = 503;
			}
		}

		// Runs after the 200-to-503 rewrite, so a restricted or no-network report can also reach
		// this check. Certificate details are attached as the status tag only for TLS accounts
		// with certificate verification on, reason 2 and code 503.
		if (reason == 2 && myContext.getAccount().getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS
				&& errorcode == 503 && myContext.getAccount().getBool(EAccountSetting.VerifyTlsCert)) {
			Log.i(LOG_TAG, "Cert info = " + getSdk().getCertificateDetails());
			status.setTag(getSdk().getCertificateDetails());
		}
		
		// Successful codes (200) always pass a null message.
		super.fireStatusChange(status, reason, extended, errorcode, errorcode != 200 ? message : null);
	}	
	
	/**
	 * Log-only labels for the SDK reason values; any unlisted value returns "Unknown".
	 */
	private String sdkAccReasonStr(int reason) {
		String reasonStr = "Unknown";
		switch (reason) {
		case 5:
			reasonStr = "Local_Timeout";
			break;
		case 3:
			reasonStr = "New_Network";
			break;
		case 2:
			reasonStr = "Restricted_Network";
			break;
		case 4:
			reasonStr = "Server_Response";
			break;
    case 6:
      reasonStr = "NetworkDeregistered";
      break;
		case 1:
			reasonStr = "No_Network";
			break;

    case 7:
      reasonStr = "Tunnel_Failure";
      break;
		case 0:
			reasonStr = "None";
			break;
		}
		return reasonStr;
	}

	/**
	 * Log-only labels matching the status values handled by the callback; unlisted values return
	 * "Unknown".
	 */
	private String sdkAccStatusStr(int status) {
		String statusStr = "Unknown";
		switch (status) {
		case 2:
			statusStr = "Failure";
			break;
		case 1:
			statusStr = "Registered";
			break;
		case 4:
			statusStr = "Registering";
			break;
		case 3:
			statusStr = "Unregistered";
			break;
		case 5:
			statusStr = "Unregistering";
			break;
			case 6:
				statusStr = "WaitingToRegister";
				break;
			case 7:
				statusStr = "Refreshing";
				break;
		}
		return statusStr;
	}

	/**
	 * Log-only labels for the SDK transport values; unlisted values return "Unknown".
	 */
	private String sdkAccTransportStr(int transport) {
		String transportStr = "Unknown";
		switch (transport) {
		case 1:
			transportStr = "Auto";
			break;
		case 2:
			transportStr = "UDP";
			break;
		case 3:
			transportStr = "TCP";
			break;
		case 4:
			transportStr = "TLS";
			break;
		}
		return transportStr;
	}

}
