/*
 * A single-method interface, so filters can be written as lambdas and combined.
 */
package com.lanvino.common.controller.accounts_v2.core.filters;

import com.lanvino.common.controller.accounts_v2.core.Account;

/** Predicate over v2 accounts. */
public interface IAccountsFilter {
	boolean pass(Account account);
}
