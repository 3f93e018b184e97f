/*
 * Only logs leaving SuccessRegistered; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class SuccessRegisteredExitAction extends StateLogAction {
	public SuccessRegisteredExitAction() {
		super("exit SuccessRegistered");
	}
}
