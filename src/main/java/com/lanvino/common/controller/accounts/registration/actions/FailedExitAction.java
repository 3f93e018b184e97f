/*
 * Only logs leaving Failed; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class FailedExitAction extends StateLogAction {
	public FailedExitAction() {
		super("exit Failed");
	}
}
