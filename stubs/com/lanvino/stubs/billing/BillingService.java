package com.lanvino.stubs.billing;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service, which no registry serves: billing is
 * reachable, and nothing has been paid for.
 */
public final class BillingService {

	private BillingService() {
	}

	public static boolean isBillingSupported() {
		return true;
	}

	/** Product ids the user owns: always none. */
	public static Set<String> getPurchasedProductIds() {
		return Collections.emptySet();
	}
}
