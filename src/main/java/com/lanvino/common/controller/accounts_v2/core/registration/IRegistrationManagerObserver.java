/*
 * Receives a manager's aggregate state whenever it changes, and each channel state the manager
 * newly stores.
 */
package com.lanvino.common.controller.accounts_v2.core.registration;

import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

public interface IRegistrationManagerObserver {

    public void onStateChanged(ERegistrationState newState);

    public void onChannelStateChanged(IRegistrationChannelState newState);
}
