/*
 * Only logs leaving FailedRetryRefresh; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class FailedRetryRefreshExitAction extends StateLogAction {
	public FailedRetryRefreshExitAction() {
		super("exit FailedRetryRefresh");
	}
}
