/*
 * Joins two filters into one lambda; b runs only when a passes.
 */
package com.lanvino.common.controller.accounts_v2.core.filters;

/** Passes what both filters pass. */
public final class AndFilter {
	private AndFilter() {
	}

	public static IAccountsFilter get(IAccountsFilter a, IAccountsFilter b) {
		return account -> a.pass(account) && b.pass(account);
	}
}
