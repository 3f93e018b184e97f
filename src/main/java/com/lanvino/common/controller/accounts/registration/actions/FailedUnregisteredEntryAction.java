/*
 * On entry, StatusAction reports RegistrationFailed, passing along the SDK status, reason,
 * response code and text when an SDK event caused the entry.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import android.content.Context;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** Registration failed. */
public class FailedUnregisteredEntryAction extends StatusAction {
	public FailedUnregisteredEntryAction(Context context, RegStatechartBase statechart) {
		super(statechart, EAccountStatus.RegistrationFailed);
	}
}
