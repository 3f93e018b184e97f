/*
 * Reports Registered, never RegisteredOutboundOnly; an SDK event's status, reason, code and
 * message go with it, and an app event gives code 200.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** Registered, or a refresh done. */
public class SuccessRegisteredEntryAction extends StatusAction {
	public SuccessRegisteredEntryAction(RegStatechartBase statechart) {
		super(statechart, EAccountStatus.Registered);
	}
}
