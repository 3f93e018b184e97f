package com.lanvino.stubs.billing;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service, which no registry serves: billing is
 * reachable, and nothing has been paid for. Only tests may make the restore of purchases fail.
 */
public final class BillingService {

	private static volatile boolean sRestoreFails;

	private BillingService() {
	}

	public static boolean isBillingSupported() {
		return true;
	}

	/** Product ids the user owns: always none; null when the store could not restore them. */
	public static Set<String> getPurchasedProductIds() {
		return sRestoreFails ? null : Collections.<String>emptySet();
	}

	/** For tests: the store fails (or again answers) the restore of purchases. */
	public static void setRestoreFails(boolean fails) {
		sRestoreFails = fails;
	}
}
