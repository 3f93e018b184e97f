/*
 * Receives a channel's state changes together with an optional error, which channels in this code
 * pass as null.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels;

public interface IRegistrationChannelObserver {

	void onStateChanged(IRegistrationChannelState channelState, IRegistrationChannelError channelError);
}
