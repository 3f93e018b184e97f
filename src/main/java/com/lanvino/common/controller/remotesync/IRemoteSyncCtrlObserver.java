package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer type of the remote-sync controller; sync events go through IRemoteSyncObserver on the engine. */
public interface IRemoteSyncCtrlObserver extends IRealCtrlObserver {
}
