package com.lanvino.common.controller.accounts_v2.core.registration.actions;

/** A unit of work queued on a channel's RegistrationActionThread. */
public interface IRegistrationAction {
	/** Hands the action to the handler method of its kind. */
	void runOn(IRegistrationActionHandler handler);
}
