/*
 * Callbacks for buddy controller observers: list updates, filter changes, a buddy's presence
 * change and incoming subscription requests.
 */
package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {

	void onBuddyListUpdated();
	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType);
	void onBuddyPresenceChanged(Buddy buddy);
	void onSubscriptionRequest();

}
