package com.lanvino.common.controller.billing;

import com.lanvino.stubs.billing.BillingService;

/** Billing helpers that need no controller. */
public final class BillingUtils {

	private BillingUtils() {
	}

	/** Whether the store's billing service can be reached on this device. */
	public static boolean isBillingAvailable() {
		return BillingService.isBillingSupported();
	}
}
