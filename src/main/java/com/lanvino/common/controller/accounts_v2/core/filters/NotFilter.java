package com.lanvino.common.controller.accounts_v2.core.filters;

/** Passes what the filter rejects. */
public final class NotFilter {
	private NotFilter() {
	}

	public static IAccountsFilter get(IAccountsFilter a) {
		return account -> !a.pass(account);
	}
}
