package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;

/** A state of one registration channel and the account state it stands for. */
public interface IRegistrationChannelState {
	ERegistrationChannel getChannel();

	ERegistrationState getState();

	String getName();
}
