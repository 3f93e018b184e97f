/*
 * Only logs leaving TryingToRegister; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class TryingToRegisterExitAction extends StateLogAction {
	public TryingToRegisterExitAction() {
		super("exit TryingToRegister");
	}
}
