package com.lanvino.common.controller.remotedebug;

import java.io.Writer;

/** Actions of the remote-debug controller, used by its commands. */
public interface IRemoteDebugCtrlActions {

	/** Opens a session with a remote-debug client; responses are written to {@code out}. */
	void openSession(Writer out);

	void closeSession();

	/** Runs one command line received from the client. */
	void executeCommand(String commandLine);

	void sendResponse(String response) throws RemoteDebugException;

	void sendResponseNewThread(String response) throws RemoteDebugException;

	void sendError(String error) throws RemoteDebugException;

	void statusChanged(RemoteDebugStatusMessage statusMessage, EHdaConnectionStatus status);
}
