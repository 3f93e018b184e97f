package com.lanvino.common.util.broadworks;

/**
 * A BroadWorks request failed (no BroadWorks account, connection or server error); the message is
 * meant for the user.
 */
public class BroadWorksException extends Exception {

	public BroadWorksException(String message) {
		super(message);
	}

	public BroadWorksException(String message, Throwable cause) {
		super(message, cause);
	}
}
