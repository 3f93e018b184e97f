package com.lanvino.common.controller.billing;

import android.support.annotation.Nullable;

/** Actions of the billing controller. */
public interface IBillingCtrlActions {
	/** The notification waiting to be shown, or null. */
	@Nullable
	BillingNotification getPendingNotification();

	/** Stops (or resumes) showing notifications of this type. */
	void suppressNotifications(BillingNotification.ENotificationType type, boolean suppress);

	boolean isSubscriptionLicensingEnabled();

	boolean isPurchased(EBillingItem item);
}
