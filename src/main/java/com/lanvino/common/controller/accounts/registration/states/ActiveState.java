/*
 * Composite Active state of a registration statechart, named "Active", whose entry and exit
 * actions only log; no action is passed between them. The constructor passes on any
 * StatechartException from the HierarchicalState constructor.
 */
package com.lanvino.common.controller.accounts.registration.states;

import android.content.Context;

import com.lanvino.common.controller.accounts.registration.RegStatechartBase;
import com.lanvino.common.controller.accounts.registration.actions.ActiveEntryAction;
import com.lanvino.common.controller.accounts.registration.actions.ActiveExitAction;
import com.lanvino.common.util.statecharts.HierarchicalState;
import com.lanvino.common.util.statecharts.StatechartException;

/** The Active composite state of a registration statechart. */
public class ActiveState extends HierarchicalState {
	public ActiveState(Context context, RegStatechartBase statechart) throws StatechartException {
		super(context, "Active", statechart, new ActiveEntryAction(), null, new ActiveExitAction());
	}
}
