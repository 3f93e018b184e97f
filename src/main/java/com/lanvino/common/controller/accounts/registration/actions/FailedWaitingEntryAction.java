/*
 * On entry, StatusAction reports RegistrationFailed with the SDK event's status, reason, code and
 * text, or with code 200 for an app event.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** Failed; the SDK waits before it tries again. */
public class FailedWaitingEntryAction extends StatusAction {
	public FailedWaitingEntryAction(RegStatechartBase statechart) {
		super(statechart, EAccountStatus.RegistrationFailed);
	}
}
