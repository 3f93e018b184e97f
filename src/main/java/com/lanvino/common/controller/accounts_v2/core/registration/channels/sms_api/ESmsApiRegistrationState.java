/*
 * Lists the SmsApi channel's registration states, each reporting the SmsApi channel and a fixed
 * general ERegistrationState.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.sms_api;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

/** States of the SmsApi registration channel. */
public enum ESmsApiRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	/**
	 * Only these two constants exist, so the general state read through this type is always
	 * Unregistered or Registering, never Registered.
	 */
	Registering(ERegistrationState.Registering);

	private final ERegistrationState mState;

	ESmsApiRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.SmsApi;
	}

	@Override
	public ERegistrationState getState() {
		return mState;
	}

	@Override
	public String getName() {
		return name();
	}
}
