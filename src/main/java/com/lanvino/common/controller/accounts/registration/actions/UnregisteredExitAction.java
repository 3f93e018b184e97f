/*
 * Only logs leaving Unregistered; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class UnregisteredExitAction extends StateLogAction {
	public UnregisteredExitAction() {
		super("exit Unregistered");
	}
}
