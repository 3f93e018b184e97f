/*
 * Only logs leaving FailedUnregistered; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class FailedUnregisteredExitAction extends StateLogAction {
	public FailedUnregisteredExitAction() {
		super("exit FailedUnregistered");
	}
}
