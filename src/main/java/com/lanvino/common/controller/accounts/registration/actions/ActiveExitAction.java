/*
 * Only logs leaving Active; it reports no account status.
 */
package com.lanvino.common.controller.accounts.registration.actions;

public class ActiveExitAction extends StateLogAction {
	public ActiveExitAction() {
		super("exit Active");
	}
}
