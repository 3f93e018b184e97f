package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the billing controller. */
public interface IBillingCtrlObserver extends IRealCtrlObserver {
	void onBillingNotificationPending();

	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

	/** The billing client finished setting up (BuddyController overrides it). */
	default void onInitialisationFinished() {
	}

	/** A subscription's state changed (BuddyController overrides it). */
	default void onSubscriptionStateChanged() {
	}
}
