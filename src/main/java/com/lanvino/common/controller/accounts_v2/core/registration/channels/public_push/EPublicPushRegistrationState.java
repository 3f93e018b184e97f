/*
 * Finer states of the PublicPush channel, each mapped onto a general registration state, so that
 * several of them fold into the same state.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

/** States of the PublicPush registration channel. */
public enum EPublicPushRegistrationState implements IRegistrationChannelState {
	/**
	 * Deleted, Created and Unregistered all read as Unregistered, so a caller that needs to tell
	 * them apart must look at the channel state itself.
	 */
	Deleted(ERegistrationState.Unregistered),
	Created(ERegistrationState.Unregistered),
	/**
	 * A failed creation and a failed registration both read as RegistrationFailed.
	 */
	CreationFailed(ERegistrationState.RegistrationFailed),
	Registering(ERegistrationState.Registering),
	Registered(ERegistrationState.Registered),
	RegistrationFailed(ERegistrationState.RegistrationFailed),
	Unregistering(ERegistrationState.Unregistering),
	Unregistered(ERegistrationState.Unregistered);

	private final ERegistrationState mState;

	EPublicPushRegistrationState(ERegistrationState state) {
		mState = state;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.PublicPush;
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
