/*
 * Only logs entry to UnregisteringSdk; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class UnregisteringSdkEntryAction extends StateLogAction {
	public UnregisteringSdkEntryAction() {
		super("enter UnregisteringSdk");
	}
}
