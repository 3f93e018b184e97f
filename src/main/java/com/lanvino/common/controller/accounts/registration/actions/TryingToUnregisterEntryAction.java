/*
 * Entry of TryingToUnregister: a log line, then an SDK disable; no status is reported here.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.registration.RegContext;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/** Logout: disables the SDK account; the SDK then reports unregistering. */
public class TryingToUnregisterEntryAction extends StateLogAction {
	public TryingToUnregisterEntryAction() {
		super("enter TryingToUnregister");
	}

	@Override
	public void execute(Metadata data, Parameter param) {
		// The metadata must be a RegContext. It disables only an SDK account it enabled and then
		// clears its flag, so a later TryingToRegister entry enables it again.
		super.execute(data, param);
		((RegContext) data).disableSdkAccount();
	}
}
