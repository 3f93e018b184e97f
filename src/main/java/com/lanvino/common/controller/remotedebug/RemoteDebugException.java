package com.lanvino.common.controller.remotedebug;

/** A response could not be sent to the remote-debug client. */
public class RemoteDebugException extends Exception {

	public RemoteDebugException(String message) {
		super(message);
	}

	public RemoteDebugException(String message, Throwable cause) {
		super(message, cause);
	}
}
