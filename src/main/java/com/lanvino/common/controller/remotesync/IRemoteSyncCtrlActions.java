package com.lanvino.common.controller.remotesync;

/** Actions of the remote-sync controller: hands out the sync engine. */
public interface IRemoteSyncCtrlActions {

	IRemoteSync getRemoteSync();
}
