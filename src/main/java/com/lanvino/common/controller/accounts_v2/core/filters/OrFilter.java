/*
 * Joins two filters into one lambda; b runs only when a rejects.
 */
package com.lanvino.common.controller.accounts_v2.core.filters;

/** Passes what either filter passes. */
public final class OrFilter {
	private OrFilter() {
	}

	public static IAccountsFilter get(IAccountsFilter a, IAccountsFilter b) {
		return account -> a.pass(account) || b.pass(account);
	}
}
