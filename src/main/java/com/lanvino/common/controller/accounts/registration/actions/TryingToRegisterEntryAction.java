/*
 * Entry of TryingToRegister: a status report, then an SDK enable on the statechart's RegContext.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegContext;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/** Enables the SDK account (once per login) and reports TryingToRegister. */
public class TryingToRegisterEntryAction extends StatusAction {
	public TryingToRegisterEntryAction(RegStatechartBase statechart) {
		super(statechart, EAccountStatus.TryingToRegister);
	}

	@Override
	public void execute(Metadata data, Parameter param) {
		// Reports first, so observers see TryingToRegister before the SDK account is enabled. The
		// cast needs the metadata to be a RegContext; with no SDK account set, its flag stays
		// false and the next entry tries again.
		super.execute(data, param);
		((RegContext) data).enableSdkAccount();
	}
}
