/*
 * Drives one XMPP account's registration through a hierarchical statechart whose states and
 * transitions are all built and wired in the constructor, after which the chart is started. SDK
 * status callbacks arrive through the account handler, which maps each numeric status to an event
 * object and dispatches it asynchronously into the chart. Callers trigger login and logout, which
 * dispatch synchronously. The SDK account and the registration context are shared state. The
 * handler, login, logout and the entry actions all reach the chart through them, so setSdkAccount
 * has to run before SDK events or login can take effect.
 */
package com.lanvino.common.controller.accounts.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.Account;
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
import com.lanvino.common.controller.accounts.registration.param.XmppEventWrapper;
import com.lanvino.common.controller.accounts.registration.states.ActiveState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.FinalState;
import com.lanvino.common.util.statecharts.HierarchicalState;
import com.lanvino.common.util.statecharts.PseudoState;
import com.lanvino.common.util.statecharts.SelfTransition;
import com.lanvino.common.util.statecharts.SimpleState;
import com.lanvino.common.util.statecharts.StatechartException;
import com.lanvino.common.util.statecharts.TimedEvent;
import com.lanvino.common.util.statecharts.Transition;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;

/**
 * Defines the specific registration statechart for XMPP
 *
 */
public class XmppRegStatechart extends RegStatechartBase {
	
	private final static String LOG_TAG = "XmppRegStatechart";
	
	/**
	 * Stays null until setSdkAccount is called, and the handler drops every status event while it
	 * is null.
	 */
	private XmppAccount mSdkAccount;
	
	/**
	 * Feeds SDK status callbacks into the chart, but only for the account currently held in
	 * mSdkAccount.
	 */
	private XmppAccountHandler xmppAccountHandler = new XmppAccountHandler.XmppAccountHandlerAdapter() {
		@Override
		public void onAccountStatusChangedEvent(XmppAccount account, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
			// Handles are compared by value, so events meant for another XMPP account, or arriving
			// before setSdkAccount, are logged and ignored rather than dispatched.
			if(mSdkAccount == null || mSdkAccount.handle().get() != account.handle().get()) {
				Log.e(LOG_TAG, "onAccountStatusChangedEvent - invalid SDK account handle: " + account.handle().get() + (mSdkAccount == null?" null" : mSdkAccount.handle().get()));
				return;
			}
			// myContext is assigned in the constructor body, after field initializers run, so a
			// callback arriving before that assignment is dropped here.
			if(myContext == null) {
				Log.e(LOG_TAG, "onAccountStatusChangedEvent - unable to retrieve registration context");
				return;
			}
			
			Log.d(LOG_TAG,"xmpp onAccountStatusChangedEvent account = " + mAccount.getStr(EAccountSetting.UserName) + " " + mAccount.getStr(EAccountSetting.Nickname) + " SDK status = " + event.getAccountStatus());
			// Each SDK status code maps to exactly one event type, for example status 1 becomes
			// AccountStatusRegisteredEvent and status 7 becomes AccountStatusRefreshingEvent. Any
			// code outside 1 to 7 falls through and is silently ignored. The SDK event is passed
			// both inside the event and in an XmppEventWrapper parameter.
			if (event.getAccountStatus() == 1) {
				dispatchAsynchron(myContext, new AccountStatusRegisteredEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 4) {
				dispatchAsynchron(myContext, new AccountStatusRegisteringEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 3) {
				dispatchAsynchron(myContext, new AccountStatusUnregisteredEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 5) {
				dispatchAsynchron(myContext, new AccountStatusUnregisteringEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 2) {
				dispatchAsynchron(myContext, new AccountStatusFailedEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 7) {
				dispatchAsynchron(myContext, new AccountStatusRefreshingEvent(event), new XmppEventWrapper(event));
			} else if (event.getAccountStatus() == 6) {
				dispatchAsynchron(myContext, new AccountStatusWaitingToRegisterEvent(event), new XmppEventWrapper(event));
			}
		}

		// Only logs, so SDK error callbacks cause no state change on their own.
		@Override
		public void onError(XmppAccount account, Xmpp.XmppAccountEvents.XmppErrorEvent xmppErrorEvent) {
			Log.d(LOG_TAG,"onError");
		}

		// Only logs, and no licensing failure moves the chart.
		@Override
		public void onLicensingError(XmppAccount account, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent xmppLicensingErrorEvent) {
			Log.d(LOG_TAG,"onLicensingError");
		}
	};
	
	/**
	 * A single context is shared by the handler's asynchronous dispatches, login and logout, so
	 * they all act on the same account data.
	 */
	private XmppRegContext myContext;
	
	/**
	 * Builds the state tree in order from the top-level start and end states, through Active and
	 * its children, down to the Registered and Failed sub-hierarchies. It then declares the
	 * transitions and calls start last, so the chart only runs once every state and transition
	 * exists. Each state is given its parent, the chart or another state, when it is built, which
	 * is how the hierarchy is formed.
	 */
	public XmppRegStatechart(@NonNull Context context, RegManager manager,
			Account account, IRegStatusObserver statusObserver) throws StatechartException {
		super(context,manager,account,statusObserver);
		
		// The context is created and given the account before any state is built, because entry
		// actions that receive this chart may read it.
		myContext = new XmppRegContext(mRegManager);
		myContext.setAccount(mAccount);
		
		PseudoState startState = new PseudoState(context,"Start",this,1);
		// The end state is not kept in a local, so it is reachable only through the chart passed
		// to it.
		new FinalState(context,"End",this);
		
		SimpleState unregistered = new SimpleState(context,"Unregistered",this,new UnregisteredEntryAction(this),null,new UnregisteredExitAction());
		
		// Active groups every state that follows a login. Transitions declared on it apply while
		// any of its child states is current.
		ActiveState activeState = new ActiveState(context,this);
		SimpleState tryingToRegister = new SimpleState(context,"TryingToRegister",activeState,new TryingToRegisterEntryAction(this),null,new TryingToRegisterExitAction());
		SimpleState tryingToUnregister = new SimpleState(context,"TryingToUnregister",activeState,new TryingToUnregisterEntryAction(),null,new TryingToUnregisterExitAction());
		SimpleState unregisteringSdk = new SimpleState(context,"UnregisteristeringSdk",activeState,new UnregisteringSdkEntryAction(),null,new UnregisteringSdkExitAction());
		
		HierarchicalState registered = new HierarchicalState(context,"Registered",activeState,new RegisteredEntryAction(),null,new RegisteredExitAction());
		// Entering Registered goes through this start state, and the transition at 167 turns it
		// into SuccessRegistered.
		PseudoState registeredStartState = new PseudoState(context,"Registeredstart",registered,1);
		
		SimpleState successRegistered = new SimpleState(context,"SuccessRegistered",registered,new SuccessRegisteredEntryAction(this),null,new SuccessRegisteredExitAction());
		SimpleState successRefreshing = new SimpleState(context,"SuccessRefreshing",registered,new SuccessRefreshingEntryAction(),null,new SuccessRefreshingExitAction());
		
		HierarchicalState failed = new HierarchicalState(context,"Failed",activeState,new FailedEntryAction(),null,new FailedExitAction());
		
		// Any entry into Failed, including re-entry from FailedUnregistering, passes through this
		// start state to FailedUnregistered.
		PseudoState failedStartState = new PseudoState(context,"Failedstart",failed,1);
		
		SimpleState failedUnregistered = new SimpleState(context,"FailedUnregistered",failed,new FailedUnregisteredEntryAction(getAndroidContext(), this),null,new FailedUnregisteredExitAction());
		SimpleState failedRetryRefresh = new SimpleState(context,"FailedRetryRefresh",failed,new FailedRetryRefreshEntryAction(this),null, new FailedRetryRefreshExitAction());
		SimpleState failedWaiting = new SimpleState(context,"FailedWaiting",failed,new FailedWaitingEntryAction(this),null,new FailedWaitingExitAction());
		SimpleState failedUnregistering = new SimpleState(context,"FailedUnregistering",failed,new FailedUnregisteringEntryAction(getAndroidContext(), this),null,null);
	
		// Start transitions
		new Transition(startState,unregistered);
		
		// Unregistered transitions
		boolean allow3gSetting = manager.getSettings().getBool(ESetting.Allow3gCall);
		// The 3G permission is computed once, when the chart is built. For example, a global
		// setting of true and an account value of false gives allow3g false, and that value stays
		// fixed in the login guard even if a setting changes later.
		boolean allow3gAccount = account.getAllow3gCallAcc(getAndroidContext());
		boolean allow3g = allow3gSetting && allow3gAccount;
		// A login only leaves Unregistered if the ValidConnection guard built with allow3g accepts
		// it.
		new Transition(unregistered, tryingToRegister, new LoginEvent(201), new ValidConnection(allow3g));
		
		// Active Transitions
		new SelfTransition(tryingToRegister, new AccountStatusRegisteringEvent(4), null);
		// Has no event, the same form as the start transitions, and leads into TryingToRegister.
		new Transition(activeState,tryingToRegister);
		new Transition(activeState,unregisteringSdk, new AccountStatusUnregisteringEvent(5));
		new Transition(activeState,failedWaiting, new AccountStatusUnregisteringEvent(6));
		
		// Registration success enters the Registered hierarchy, not SuccessRegistered directly, so
		// RegisteredEntryAction runs before SuccessRegisteredEntryAction.
		new Transition(tryingToRegister,registered, new AccountStatusRegisteredEvent(1));
		new Transition(tryingToRegister,failed, new AccountStatusFailedEvent(2));
		new Transition(tryingToRegister,failedWaiting, new AccountStatusWaitingToRegisterEvent(6));
		new Transition(tryingToRegister, unregistered, new AccountStatusUnregisteredEvent(3));
		new Transition(tryingToRegister,tryingToUnregister, new LogoutEvent(202));
		
		// Registered Transitions
		new Transition(registeredStartState,successRegistered);
		// A refresh and the next registered status cycle between the two Registered sub-states
		// without leaving Registered, so RegisteredExitAction does not run.
		new Transition(successRegistered,successRefreshing,new AccountStatusRefreshingEvent(7));
		new Transition(successRefreshing,successRegistered,new AccountStatusRegisteredEvent(1));
		// Declared on Registered, so these fire from both SuccessRegistered and SuccessRefreshing.
		new Transition(registered,failedUnregistering, new AccountStatusUnregisteringEvent(5));
		new Transition(registered,failed, new AccountStatusFailedEvent(2));
		new Transition(registered,tryingToUnregister, new LogoutEvent(202));
		
		// TryingToUnregister Transitions
		new Transition(tryingToUnregister,unregisteringSdk, new AccountStatusUnregisteringEvent(5));
		// Leaves TryingToUnregister on a TimedEvent of 5000L even when no unregistering status
		// arrives from the SDK.
		new Transition(tryingToUnregister,unregistered, new TimedEvent(5000L));
		
		// UnregisteringSdk Transitions
		new Transition(unregisteringSdk,unregistered, new AccountStatusUnregisteredEvent(3));
		
		// Failed Transitions
		new Transition(failedStartState,failedUnregistered);
		// Declared on Failed, so a logout or a registered status leaves whichever failed sub-state
		// is current.
		new Transition(failed, tryingToUnregister, new LogoutEvent(202));
		new Transition(failed, registered, new AccountStatusRegisteredEvent(1));		
		
		// FailedUnregistered Transitions
		new Transition(failedUnregistered,failedUnregistering,new AccountStatusUnregisteringEvent(5));
		// A registering status while failed moves to FailedRetryRefresh instead of back to
		// TryingToRegister.
		new Transition(failedUnregistered, failedRetryRefresh, new AccountStatusRegisteringEvent(4));
		
		// FailedWaiting Transitions
		new Transition(failedWaiting,failedRetryRefresh, new AccountStatusRegisteringEvent(4));
		
		// FailedUnregistering Transitions
		new Transition(failedUnregistering, failedUnregistered,new AccountStatusUnregisteredEvent(3));
		// Re-enters Failed, so its start state leads back to FailedUnregistered.
		new Transition(failedUnregistering, failed,new AccountStatusFailedEvent(2));

		// FailedRetryRefresh Transitions
		new Transition(failedRetryRefresh, failedWaiting, new AccountStatusFailedEvent(6));
		// A failure during retry drops back to FailedUnregistered, where the next registering
		// status starts another retry.
		new Transition(failedRetryRefresh, failedUnregistered, new AccountStatusFailedEvent(2));

		// Start must come after all transitions are wired, because it runs the entry of the first
		// state with this parameter.
		start(myContext, new EventWrapperParam(200, 0, 0, ""));
	}

	@Override
	public void abort() {
	}
	
	@Override
	public void logout() {
		// Passes no parameter. Only TryingToRegister, Registered and Failed, plus their
		// sub-states, declare a LogoutEvent transition, and each of them leads to
		// TryingToUnregister.
		dispatch(myContext, new LogoutEvent(202),null);	
	}

	@Override
	public boolean login(INetworkObserver.ENetworkType network) {
		Log.d(LOG_TAG, "login");
		// Copies the current SDK account and account into the shared context before dispatching,
		// so entry actions see the latest values. The result is whatever dispatch reports for the
		// login event.
		myContext.setSdkAccount(mSdkAccount);
		myContext.setAccount(mAccount);
		// The network type goes in the event parameter, where the ValidConnection guard on the
		// Unregistered transition can check it together with allow3g.
		return dispatch(myContext, new LoginEvent(201), new EventWrapperParam(network, 0, 0, 0, ""));	
	}
	
	public XmppAccount getSdkAccount() {
		return mSdkAccount;
	}
	
    public XmppRegContext getRegContext() {
        return myContext;
    }
    
	public void setSdkAccount(XmppAccount sdkAccount) {
		// Also changes which account the handler accepts events from, because the handle check
		// compares against this field.
		this.mSdkAccount = sdkAccount;
	}
	
	/**
	 * Returns the adapter whose status callbacks drive the chart. It acts only on the account set
	 * through setSdkAccount.
	 */
	public XmppAccountHandler getXmppAccountHandler() {
		return xmppAccountHandler;
	}
}
