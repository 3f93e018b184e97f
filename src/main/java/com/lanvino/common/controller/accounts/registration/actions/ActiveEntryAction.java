/*
 * Only logs entry to Active; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class ActiveEntryAction extends StateLogAction {
	public ActiveEntryAction() {
		super("enter Active");
	}
}
