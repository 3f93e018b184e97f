package com.lanvino.common.controller.remotedebug;

/** State of the link to the remote-debug (help desk assistant) client. */
public enum EHdaConnectionStatus {
	/** The status message does not concern the link. */
	UNDEFINED,
	CONNECTED,
	DISCONNECTED
}
