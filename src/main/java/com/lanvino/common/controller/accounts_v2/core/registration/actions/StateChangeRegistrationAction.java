/*
 * Carries an SDK event's data map to the channel thread, where runOn hands it to
 * stateChangeAction; the map reference is stored as given.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.actions;

import java.util.Map;

/** An SDK status event queued for the channel's thread. */
public class StateChangeRegistrationAction implements IRegistrationAction {
	private final Map<String, Object> mData;

	public StateChangeRegistrationAction(Map<String, Object> data) {
		mData = data;
	}

	public Map<String, Object> getData() {
		return mData;
	}

	@Override
	public void runOn(IRegistrationActionHandler handler) {
		handler.stateChangeAction(this);
	}
}
