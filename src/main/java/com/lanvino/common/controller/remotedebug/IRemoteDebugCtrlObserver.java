/*
 * Observer callback through which the remote-debug controller passes each status message together
 * with the current link state.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the remote-debug controller. */
public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {

	void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status);
}
