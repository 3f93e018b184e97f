package com.lanvino.common.controller.accounts;

/** Registration status of an account. Every status but Disabled belongs to an enabled account. */
public enum EAccountStatus {
	Disabled,
	Unregistered,
	TryingToRegister,
	Registered,
	RegisteredOutboundOnly,
	RegistrationFailed,
	Deregistered;

	private Object mTag;

	public boolean isEnabled() {
		return this != Disabled;
	}

	public boolean isRegistered() {
		return this == Registered || this == RegisteredOutboundOnly;
	}

	/** Extra data of the last report with this status (certificate details of a TLS failure). */
	public void setTag(Object tag) {
		mTag = tag;
	}
}
