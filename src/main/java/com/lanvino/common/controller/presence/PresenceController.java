/*
 * Keeps the user's own presence, pushes it to each registered XMPP account through the SDK, and
 * relays roster presence events to observers as EPresenceStatus values. onStartCtrl must run
 * first: it fetches the accounts actions and attaches to the accounts controller. When an XMPP
 * account registers, the controller adds itself as roster handler and republishes the chosen
 * presence; it removes the handler on unregister and on destroy. It also records SIP subscription
 * keys and the list of incoming buddy requests, reporting changes in how many are new.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest;
import com.lanvino.common.controller.contacts.buddy.VCard;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Own presence (published on every connected XMPP account through the SDK, the user's choice kept in
 * preferences), remote presence from the rosters (passed on to the observers), presence
 * subscriptions and the list of incoming buddy requests.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents>
		implements IPresenceCtrlEvents, IAccountsCtrlObserver, XmppRosterHandler {

	private static final String TAG = "PresenceController";
	/**
	 * Name of the private preferences file; the status is stored by enum name under KEY_STATUS and
	 * the note under KEY_NOTE.
	 */
	private static final String PREFS = "presence";
	private static final String KEY_STATUS = "status";
	private static final String KEY_NOTE = "note";

	/**
	 * Replaced as a whole under the object lock in updatePresence and not modified in place by
	 * this class.
	 */
	private OwnPresence mPresence = new OwnPresence();
	/**
	 * Guarded by its own monitor; readers get copies from getBuddyRequestsList.
	 */
	private final List<BuddyRequest> mBuddyRequests = new ArrayList<>();
	/** "nickname|address" of the SIP subscriptions held. */
	private final Set<String> mSipSubscriptions = new HashSet<>();
	private VCard mMyXmppData;
	/**
	 * Null until onStartCtrl runs; each method that uses it checks for null and then does nothing
	 * or returns null.
	 */
	private IAccountsCtrlActions mAccounts;

	public PresenceController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IPresenceCtrlEvents getEvents() {
		return this;
	}

	@Override
	public PresenceController getObservable() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		mAccounts = controller.getAccountsCtrl().getEvents();
		// Without this attachment onAccountStatusChanged never runs, and no roster handler is ever
		// added.
		controller.getAccountsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onDestroyCtrl() {
		// Detaches from the roster API of each XMPP account still listed, before leaving the
		// accounts controller and calling super.
		if (mAccounts != null) {
			for (Account account : mAccounts.getAccounts()) {
				XmppAccount xmppAccount = getXmppAccount(account);
				if (xmppAccount != null) {
					XmppApiRoster.get(xmppAccount).removeHandler(this);
				}
			}
		}
		if (getController() != null) {
			getController().getAccountsCtrl().getObservable().detachObserver(this);
		}
		super.onDestroyCtrl();
	}

	// region own presence

	@Override
	public synchronized OwnPresence getPresence() {
		return mPresence;
	}

	@Override
	public void updatePresence(OwnPresence presence, boolean saveToSettings) {
		// A null presence is ignored: nothing is stored, published or notified.
		if (presence == null) {
			return;
		}
		// A copy, so later changes to the caller's object do not alter the stored presence or what
		// observers receive.
		OwnPresence newPresence = new OwnPresence(presence.getStatus(), presence.getPresenceNote());
		final OwnPresence oldPresence;
		// The swap happens under the lock, so two concurrent updates each report a different old
		// presence; publishing and notifying run outside it.
		synchronized (this) {
			oldPresence = mPresence;
			mPresence = newPresence;
		}
		if (saveToSettings) {
			// Stored by enum name and read back with valueOf in getPresenceFromSettings; apply
			// writes to disk asynchronously.
			prefs().edit().putString(KEY_STATUS, newPresence.getStatus().name())
					.putString(KEY_NOTE, newPresence.getPresenceNote()).apply();
		}
		Log.d(TAG, "updatePresence " + oldPresence + " -> " + newPresence);
		if (mAccounts != null) {
			// publish skips any account that is not XMPP or has no SDK account.
			for (Account account : mAccounts.getActiveImAccounts()) {
				publish(account, newPresence);
			}
		}
		// Observers are notified even when the new presence equals the old one.
		notifyObserver(o -> o.onPresenceUpdate(oldPresence, newPresence));
	}

	@Override
	public OwnPresence getPresenceFromSettings(EPresenceStatus defaultStatus) {
		SharedPreferences prefs = prefs();
		String saved = prefs.getString(KEY_STATUS, null);
		// Nothing saved gives defaultStatus with an empty note.
		if (saved == null) {
			return new OwnPresence(defaultStatus, "");
		}
		EPresenceStatus status;
		try {
			status = EPresenceStatus.valueOf(saved);
		} catch (IllegalArgumentException e) {
			status = defaultStatus;
		}
		return new OwnPresence(status, prefs.getString(KEY_NOTE, ""));
	}

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Sends the presence to the account's server; only XMPP accounts publish through the SDK. */
	private void publish(Account account, OwnPresence presence) {
		XmppAccount xmppAccount = getXmppAccount(account);
		if (xmppAccount != null) {
			xmppAccount.publishPresence(toXmppPresence(presence.getStatus()), presence.getPresenceNote());
		}
	}

	/**
	 * Several statuses share one XMPP value, e.g. OutToLunch publishes as away; anything not
	 * listed, such as Unknown or Offline, publishes as unavailable.
	 */
	static int toXmppPresence(EPresenceStatus status) {
		switch (status) {
			case Available:
			case Connected:
				return Xmpproster.PRESENCE_AVAILABLE;
			case Away:
			case OutToLunch:
				return Xmpproster.PRESENCE_AWAY;
			case OnVacation:
				return Xmpproster.PRESENCE_XA;
			case Busy:
			case OnThePhone:
			case DoNotDisturb:
				return Xmpproster.PRESENCE_DND;
			default:
				return Xmpproster.PRESENCE_UNAVAILABLE;
		}
	}

	/**
	 * Only partly reverses toXmppPresence: e.g. OnVacation publishes XA, which reads back as Away,
	 * and chat reads as Available; any other value becomes Offline.
	 */
	static EPresenceStatus fromXmppPresence(int presenceType) {
		switch (presenceType) {
			case Xmpproster.PRESENCE_AVAILABLE:
			case Xmpproster.PRESENCE_CHAT:
				return EPresenceStatus.Available;
			case Xmpproster.PRESENCE_AWAY:
			case Xmpproster.PRESENCE_XA:
				return EPresenceStatus.Away;
			case Xmpproster.PRESENCE_DND:
				return EPresenceStatus.Busy;
			default:
				return EPresenceStatus.Offline;
		}
	}

	// endregion

	// region subscriptions

	@Override
	public boolean xmppSubscribe(String accountNickname, String imAddress, String displayName, String requestNote) {
		// Null when the nickname matches no XMPP account, the SDK has no account for it, or the
		// stack manager is missing.
		XmppRoster roster = getRoster(accountNickname);
		if (roster == null) {
			Log.w(TAG, "xmppSubscribe: no connected XMPP account " + accountNickname);
			return false;
		}
		// Subscribes with an empty group list.
		roster.subscribePresence(imAddress, displayName, Collections.emptyList(), requestNote);
		return true;
	}

	@Override
	public void xmppUnsubscribe(String accountNickname, String imAddress) {
		XmppRoster roster = getRoster(accountNickname);
		if (roster != null) {
			roster.unsubscribePresence(imAddress);
		}
	}

	/** SIP presence is watched while the account is registered; the subscription is kept here. */
	@Override
	public boolean sipSubscribe(String accountNickname, String imAddress) {
		// Only records the key and sends nothing to the network; an unknown or unregistered
		// account gives false.
		Account account = findAccount(accountNickname);
		if (account == null || !account.isRegistered()) {
			return false;
		}
		synchronized (mSipSubscriptions) {
			// Nickname and address are joined with "|"; subscribing twice leaves one entry and
			// still returns true.
			mSipSubscriptions.add(accountNickname + "|" + imAddress);
		}
		return true;
	}

	@Override
	public void sipUnsubscribe(String accountNickname, String imAddress) {
		boolean removed;
		synchronized (mSipSubscriptions) {
			removed = mSipSubscriptions.remove(accountNickname + "|" + imAddress);
		}
		// Observers hear Unknown with an empty note only when the pair was held, so a repeated
		// unsubscribe stays silent.
		if (removed) {
			notifyObserver(o -> o.onRemoteEndPresenceChanged(accountNickname, imAddress, EPresenceStatus.Unknown, ""));
		}
	}

	// endregion

	// region buddy requests

	@Override
	public List<BuddyRequest> getBuddyRequestsList() {
		synchronized (mBuddyRequests) {
			return new ArrayList<>(mBuddyRequests);
		}
	}

	@Override
	public void addNewBuddyRequest(BuddyRequest request, boolean notify) {
		final int previous;
		final int current;
		synchronized (mBuddyRequests) {
			// Counted before the duplicate check; on a duplicate the early return skips both the
			// add and every notification.
			previous = countNew();
			for (BuddyRequest r : mBuddyRequests) {
				// A duplicate is the same account nickname and uri; TextUtils.equals treats two
				// nulls as equal.
				if (TextUtils.equals(r.getAccountNickname(), request.getAccountNickname())
						&& TextUtils.equals(r.getUri(), request.getUri())) {
					return;
				}
			}
			mBuddyRequests.add(request);
			current = countNew();
		}
		// With notify false the request is still added. Observers get the subscription callback
		// first, then the count change with current before previous, e.g. (3, 2) when a new
		// request joins two new ones.
		if (notify) {
			notifyObserver(IPresenceCtrlObserver::onSubscriptionRequest);
			notifyObserver(o -> o.onBuddyRequestNumberChanged(current, previous));
		}
	}

	@Override
	public void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType) {
		final int previous;
		final int current;
		synchronized (mBuddyRequests) {
			previous = countNew();
			// Matches through BuddyRequest.equals; an unknown request sends no response and
			// notifies no one.
			if (!mBuddyRequests.remove(request)) {
				return;
			}
			current = countNew();
		}
		// Without a roster the request is still dropped locally and observers are still told the
		// count, but no response reaches the server.
		XmppRoster roster = getRoster(request.getAccountNickname());
		if (roster != null) {
			if (responseType == IBuddyRequest.EXmppResponseType.Accept) {
				roster.acceptSubscriptionRequest(request.getUri());
				// Accepting also subscribes to the requester's presence, with an empty request
				// note.
				roster.subscribePresence(request.getUri(), request.getDisplayName(), Collections.emptyList(), "");
			} else {
				roster.rejectSubscriptionRequest(request.getUri());
			}
		}
		notifyObserver(o -> o.onBuddyRequestNumberChanged(current, previous));
	}

	@Override
	public int getNewRequestsCount() {
		synchronized (mBuddyRequests) {
			return countNew();
		}
	}

	/**
	 * The caller must hold the mBuddyRequests lock; counts entries whose isNewRequest is true.
	 */
	private int countNew() {
		int count = 0;
		for (BuddyRequest r : mBuddyRequests) {
			if (r.isNewRequest()) count++;
		}
		return count;
	}

	@Override
	public void setMyXmppData(VCard vCard) {
		mMyXmppData = vCard;
	}

	// endregion

	// region accounts

	@Override
	public void onAccountStatusChanged(Account account, boolean isPushTunnel) {
		// Only XMPP accounts with an SDK account take part in roster handling.
		if (account == null || account.getType() != EAccountType.Xmpp) {
			return;
		}
		XmppAccount xmppAccount = getXmppAccount(account);
		if (xmppAccount == null) {
			return;
		}
		XmppApiRoster api = XmppApiRoster.get(xmppAccount);
		if (account.isRegistered()) {
			api.addHandler(this);
			// A newly connected account publishes the presence already chosen.
			OwnPresence presence = getPresence();
			// Unknown means nothing has been chosen yet, as in a newly constructed controller, so
			// nothing is published.
			if (presence.getStatus() != EPresenceStatus.Unknown) {
				publish(account, presence);
			}
		} else {
			api.removeHandler(this);
		}
	}

	/**
	 * The other account events need no action here.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onVpnConnectionFailed(int errorCode, String errorDesc) {
	}

	// endregion

	// region roster events

	@Override
	public void onXmppRosterPresenceEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event) {
		// Events from a roster that maps to no known account are dropped.
		Account account = accountOf(roster);
		if (account == null) {
			return;
		}
		final String nickname = account.getStr(EAccountSetting.Nickname);
		final String address = event.getAddress();
		final EPresenceStatus status = fromXmppPresence(event.getPresenceType());
		// The event's status text becomes the note passed to observers.
		final String note = event.getStatus();
		Log.d(TAG, "remote presence " + address + " " + status + " \"" + note + "\"");
		notifyObserver(o -> o.onRemoteEndPresenceChanged(nickname, address, status, note));
	}

	@Override
	public void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event) {
		// Buddy requests reach this controller through the buddy controller (addNewBuddyRequest).
	}

	/**
	 * Roster updates, errors and unsubscription requests are ignored; only presence events reach
	 * observers and update failures are logged.
	 */
	@Override
	public void onXmppRosterUpdateEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event) {
	}

	@Override
	public void onXmppRosterUpdateFailedEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event) {
		Log.w(TAG, "roster update failed for " + event.getAddress());
	}

	@Override
	public void onXmppRosterErrorEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event) {
	}

	@Override
	public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event) {
	}

	// endregion

	private Account findAccount(String nickname) {
		if (mAccounts == null || nickname == null) {
			return null;
		}
		// Linear search by nickname; the first account with a matching nickname wins.
		for (Account account : mAccounts.getAccounts()) {
			if (nickname.equals(account.getStr(EAccountSetting.Nickname))) {
				return account;
			}
		}
		return null;
	}

	private XmppAccount getXmppAccount(Account account) {
		SipStackManager stack = getStackManager();
		// Null for a missing stack manager, a null account or a non-XMPP account, so callers can
		// pass findAccount's result directly.
		if (stack == null || account == null || account.getType() != EAccountType.Xmpp) {
			return null;
		}
		return stack.getRegistrationManager().getXmppAccount(account);
	}

	private XmppRoster getRoster(String nickname) {
		XmppAccount xmppAccount = getXmppAccount(findAccount(nickname));
		return xmppAccount == null ? null : XmppApiRoster.get(xmppAccount).getRoster();
	}

	private Account accountOf(XmppRoster roster) {
		SipStackManager stack = getStackManager();
		// Maps the roster back to its account through the SDK account and the registration
		// manager.
		return stack == null ? null : stack.getRegistrationManager().getAccount(roster.getApi().getAccount());
	}
}
