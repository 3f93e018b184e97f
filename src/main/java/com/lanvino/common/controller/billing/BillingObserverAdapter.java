package com.lanvino.common.controller.billing;

/** Billing observer that ignores every callback; override the ones needed. */
public class BillingObserverAdapter implements IBillingCtrlObserver {
	@Override
	public void onBillingNotificationPending() {
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
	}
}
