/*
 * Reports RegistrationFailed, the same status as FailedUnregistered and FailedWaiting, so an
 * observer tells these states apart only by the SDK status and code sent with it.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import android.content.Context;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;

/** The server or SDK dropped the registration. */
public class FailedUnregisteringEntryAction extends StatusAction {
	public FailedUnregisteringEntryAction(Context context, RegStatechartBase statechart) {
		super(statechart, EAccountStatus.RegistrationFailed);
	}
}
