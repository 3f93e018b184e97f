/*
 * On entry, StatusAction reports TryingToRegister with the SDK status, reason, code and text of
 * the triggering SDK event, or code 200 for an app event.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** The SDK tries again after a failure. */
public class FailedRetryRefreshEntryAction extends StatusAction {
	public FailedRetryRefreshEntryAction(RegStatechartBase statechart) {
		super(statechart, EAccountStatus.TryingToRegister);
	}
}
