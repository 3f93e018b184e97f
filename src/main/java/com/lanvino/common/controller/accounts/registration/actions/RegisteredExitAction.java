/*
 * Only logs leaving Registered; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class RegisteredExitAction extends StateLogAction {
	public RegisteredExitAction() {
		super("exit Registered");
	}
}
