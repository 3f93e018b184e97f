/*
 * On entry, StatusAction reports Unregistered; entered on an app event such as start, the observer
 * gets code 200 and no message.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** Unregistered: the account is not registered. */
public class UnregisteredEntryAction extends StatusAction {
	public UnregisteredEntryAction(RegStatechartBase statechart) {
		super(statechart, EAccountStatus.Unregistered);
	}
}
