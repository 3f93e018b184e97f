/*
 * Base of actions that only log: execute writes the fixed text under tag RegStatechart and ignores
 * both the metadata and the parameter. Subclasses that override execute call super so the log line
 * still appears.
 */
package com.lanvino.common.controller.accounts.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.Action;
import com.lanvino.common.util.statecharts.Metadata;
import com.lanvino.common.util.statecharts.Parameter;

/** Logs that a registration state was entered or left. */
abstract class StateLogAction implements Action {
	private static final String TAG = "RegStatechart";
	private final String mText;

	StateLogAction(String text) {
		mText = text;
	}

	@Override
	public void execute(Metadata data, Parameter param) {
		Log.d(TAG, mText);
	}
}
