/*
 * Implemented by a channel. RegistrationActionThread calls one of these methods for each queued
 * action, and actions taken from one thread's queue run one after another.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.actions;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;

/** Does the queued actions of one channel. */
public interface IRegistrationActionHandler {
	ERegistrationState getState();

	void createAction(IRegistrationAction action);

	void deleteAction(IRegistrationAction action);

	void registerAction(IRegistrationAction action);

	void unregisterAction(IRegistrationAction action);

	void destroyAction(IRegistrationAction action);

	void stateChangeAction(IRegistrationAction action);
}
