/*
 * Lists every registration channel and pairs each one with the enum class of its channel-specific
 * states and the state a channel starts from. RegistrationChannelFactory switches on these
 * constants to build a matching AbstractRegistrationChannel subclass. The default-state objects
 * are IRegistrationChannelState values, the same type a channel's constructor takes as its initial
 * state.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sms_api.ESmsApiRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.xmpp.EXmppRegistrationState;

/**
 * Enumerates all the units that takes part in process of account's registration.
 */
public enum ERegistrationChannel {

	/**
	 * Every channel except PublicPush starts from an Unregistered value. PublicPush starts from
	 * Deleted.
	 */
	Sip            (ESipRegistrationState.class           ,  ESipRegistrationState.Unregistered),
	Xmpp           (EXmppRegistrationState.class          ,  EXmppRegistrationState.Unregistered),
	SmsApi         (ESmsApiRegistrationState.class        ,  ESmsApiRegistrationState.Unregistered),
	PublicPush     (EPublicPushRegistrationState.class    ,  EPublicPushRegistrationState.Deleted),
	LegacyPush     (ELegacyPushRegistrationState.class    ,  ELegacyPushRegistrationState.Unregistered),
	StrettoTunnel  (EStrettoTunnelRegistrationState.class ,  ESipRegistrationState.Unregistered);




	// Fields

	private Class<? extends Enum<?>> mStateClass;

	/**
	 * Also typed as the shared interface, so one getter serves all channels. Callers cast it back
	 * to the channel's own enum when they need it.
	 */
	private IRegistrationChannelState mDefaultState;

	// Construction

	ERegistrationChannel(Class<? extends Enum<?>> stateClass, IRegistrationChannelState defaultState) {
		mStateClass = stateClass;
		mDefaultState = defaultState;
	}


	// Getters/Setters / Public methods

	public Class<? extends Enum<?>> getStateClass() {
		return mStateClass;
	}

	public IRegistrationChannelState getDefaultState() {
		return mDefaultState;
	}
}
