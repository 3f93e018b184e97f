package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

/** Callbacks of the presence controller. */
public interface IPresenceCtrlObserver extends IRealCtrlObserver {

	/** A remote party (on the account with this nickname) published a new status and note. */
	void onRemoteEndPresenceChanged(String accountNickname, String remoteAddress, EPresenceStatus status, String note);

	/** The own presence changed. */
	void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence);

	/** A new subscription (buddy) request came in. */
	void onSubscriptionRequest();

	/** The number of pending new buddy requests changed. */
	void onBuddyRequestNumberChanged(int currentRequestNumber, int previousRequestNumber);
}
