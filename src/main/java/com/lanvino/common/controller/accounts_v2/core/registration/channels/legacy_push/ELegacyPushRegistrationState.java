/*
 * Each constant maps to the general registration state of the same name and always reports the
 * LegacyPush channel, so observers can handle it like any other channel state.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

/** States of the LegacyPush registration channel. */
public enum ELegacyPushRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Unregistering(ERegistrationState.Unregistering);

	private final ERegistrationState mState;

	ELegacyPushRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.LegacyPush;
	}

	@Override
	public ERegistrationState getState() {
		return mState;
	}

	@Override
	public String getName() {
		// The constant's own name, for example "Registering".
		return name();
	}
}
