/*
 * Only logs entry to Failed; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class FailedEntryAction extends StateLogAction {
	public FailedEntryAction() {
		super("enter Failed");
	}
}
