package com.lanvino.common.controller.accounts_v2.core.registration;

/** Registration state of an account, or of one of its channels. */
public enum ERegistrationState {
	Unregistered,
	Registering,
	Registered,
	RegistrationFailed,
	Unregistering
}
