package com.lanvino.common.controller.collaboration.account;

/** States of the VCCS account, numbered as the SDK reports them in VccsAccountStateChangedEvent. */
public enum EAccountState {
	UNREGISTERED(0),
	REGISTERING(1),
	REGISTERED(2),
	UNREGISTERING(3);

	private final int mStateId;

	EAccountState(int stateId) {
		mStateId = stateId;
	}

	public int getStateId() {
		return mStateId;
	}

	public static EAccountState fromStateId(int stateId) {
		for (EAccountState state : values()) {
			if (state.mStateId == stateId) return state;
		}
		return UNREGISTERED;
	}
}
