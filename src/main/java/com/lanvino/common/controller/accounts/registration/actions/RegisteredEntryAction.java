/*
 * Only logs; SuccessRegisteredEntryAction reports the Registered status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class RegisteredEntryAction extends StateLogAction {
	public RegisteredEntryAction() {
		super("enter Registered");
	}
}
