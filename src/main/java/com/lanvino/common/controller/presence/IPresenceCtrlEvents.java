package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest;
import com.lanvino.common.controller.contacts.buddy.VCard;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

import java.util.List;

/** Actions of the presence controller: own presence, subscriptions and buddy requests. */
public interface IPresenceCtrlEvents {

	/** The current own presence; never null (Unknown before anything was published). */
	OwnPresence getPresence();

	/**
	 * Publishes the presence on every connected IM account and tells the observers.
	 * With saveToSettings the presence is also kept as the user's choice, restored by
	 * {@link #getPresenceFromSettings(EPresenceStatus)}.
	 */
	void updatePresence(OwnPresence presence, boolean saveToSettings);

	/** The user's saved presence, or the given status (with no note) when none is saved. */
	OwnPresence getPresenceFromSettings(EPresenceStatus defaultStatus);

	boolean xmppSubscribe(String accountNickname, String imAddress, String displayName, String requestNote);

	void xmppUnsubscribe(String accountNickname, String imAddress);

	boolean sipSubscribe(String accountNickname, String imAddress);

	void sipUnsubscribe(String accountNickname, String imAddress);

	List<BuddyRequest> getBuddyRequestsList();

	void addNewBuddyRequest(BuddyRequest request, boolean notify);

	void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType);

	/** Number of buddy requests not yet seen. */
	int getNewRequestsCount();

	/** The own vCard, as the server holds it. */
	void setMyXmppData(VCard vCard);

}
