/*
 * Only logs entry to SuccessRefreshing; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class SuccessRefreshingEntryAction extends StateLogAction {
	public SuccessRefreshingEntryAction() {
		super("enter SuccessRefreshing");
	}
}
