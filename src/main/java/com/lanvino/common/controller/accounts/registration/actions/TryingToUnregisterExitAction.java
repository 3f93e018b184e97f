/*
 * Only logs leaving TryingToUnregister; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class TryingToUnregisterExitAction extends StateLogAction {
	public TryingToUnregisterExitAction() {
		super("exit TryingToUnregister");
	}
}
