/*
 * Lists the XMPP channel's registration states. getChannel always answers Xmpp, getState gives the
 * general ERegistrationState fixed per constant, and getName gives the constant's own name.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.xmpp;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

/** States of the Xmpp registration channel. */
public enum EXmppRegistrationState implements IRegistrationChannelState {
	Unregistered(ERegistrationState.Unregistered),
	/**
	 * Created and Deleted both map to Unregistered, so code that needs the difference must look at
	 * the constant or getName rather than getState.
	 */
	Created(ERegistrationState.Unregistered),
	Deleted(ERegistrationState.Unregistered),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Unregistering(ERegistrationState.Unregistering);

	private final ERegistrationState mState;

	EXmppRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.Xmpp;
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
