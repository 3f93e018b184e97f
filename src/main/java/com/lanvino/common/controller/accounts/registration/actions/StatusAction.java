/*
 * Base of actions that report a status. Each subclass fixes one EAccountStatus, and execute hands
 * it, with the triggering parameter, to the statechart's fireStatusChange, which picks the SDK
 * data or code 200. The metadata is not read here; subclasses may add work after super.execute.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.registration.RegStatechartBase;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/** Reports the account status a registration state stands for. */
abstract class StatusAction implements Action {
	private final RegStatechartBase mStatechart;
	private final EAccountStatus mStatus;

	StatusAction(RegStatechartBase statechart, EAccountStatus status) {
		mStatechart = statechart;
		mStatus = status;
	}

	@Override
	public void execute(Metadata data, Parameter param) {
		mStatechart.fireStatusChange(mStatus, param);
	}
}
