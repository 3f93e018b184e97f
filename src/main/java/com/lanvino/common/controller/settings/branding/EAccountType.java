package com.lanvino.common.controller.settings.branding;

/** Account types; declaration order is the order accounts are listed in. */
public enum EAccountType {
	Sip, Xmpp, SmsApi;

	/** The type whose name matches ignoring case, or null. */
	public static EAccountType valueOfIgnoreCase(String name) {
		for (EAccountType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
