/*
 * Receives an account's overall registration state and, separately, the state of each of its
 * registration channels.
 */
package com.lanvino.common.controller.accounts_v2.core;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

public interface IAccountsStateObserver {
	void onStateChanged(Account account, ERegistrationState state);

	void onChannelStateChanged(Account account, IRegistrationChannelState state);
}
