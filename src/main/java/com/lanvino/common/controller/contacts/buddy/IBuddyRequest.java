package com.lanvino.common.controller.contacts.buddy;

/**
 * A presence subscription request from a remote party.
 */
public interface IBuddyRequest {

	enum EBuddyRequestType {
		Xmpp
	}

	/** The user's answer to a request. */
	enum EXmppResponseType {
		Accept, Block
	}

	String getUri();

	void setUri(String value);

	String getDisplayName();

	void setDisplayName(String value);

	EBuddyRequestType getType();

	void setType(EBuddyRequestType value);

	boolean isNewRequest();

	void setIsNewRequest(boolean value);

	String getAccountNickname();

	void setAccountNickname(String value);
}
