/*
 * Only logs leaving SuccessRefreshing; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class SuccessRefreshingExitAction extends StateLogAction {
	public SuccessRefreshingExitAction() {
		super("exit SuccessRefreshing");
	}
}
