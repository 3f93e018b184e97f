/*
 * Lists the SIP channel's registration states, each tagged with the Sip channel and with the
 * general ERegistrationState it stands for. Callers can compare states across channels, while
 * getName keeps the SIP-level name.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.sip;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

/** States of the Sip registration channel. */
public enum ESipRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	/**
	 * Created and Deleted read as Unregistered in the general state; only the constant or getName
	 * tells them apart.
	 */
	Created(ERegistrationState.Unregistered),
	Deleted(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	/**
	 * Outbound-only registration still counts as Registered in the general state.
	 */
	RegisteredOutboundOnly(ERegistrationState.Registered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Unregistering(ERegistrationState.Unregistering);

	private final ERegistrationState mState;

	ESipRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.Sip;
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
