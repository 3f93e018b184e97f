/*
 * Only logs leaving FailedWaiting; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class FailedWaitingExitAction extends StateLogAction {
	public FailedWaitingExitAction() {
		super("exit FailedWaiting");
	}
}
