/*
 * Only logs leaving UnregisteringSdk; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class UnregisteringSdkExitAction extends StateLogAction {
	public UnregisteringSdkExitAction() {
		super("exit UnregisteringSdk");
	}
}
