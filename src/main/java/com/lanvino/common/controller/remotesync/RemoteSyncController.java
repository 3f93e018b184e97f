package com.lanvino.common.controller.remotesync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.sdkwrapper.SipStackManager;

/** Hub controller of remote sync: owns the RemoteSync engine and passes it the stack and foreground/background changes. */
public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>
		implements IRemoteSyncCtrlActions {

	private SipStackManager mStackManager;
	private RemoteSync mRemoteSync;

	public RemoteSyncController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IRemoteSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public IRemoteSync getRemoteSync() {
		mRemoteSync = RemoteSync.getInstance(mStackManager);
		return mRemoteSync;
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
		super.onStackManagerInitialized(stackMgr);
		mStackManager = stackMgr;
		((RemoteSync) getRemoteSync()).onStackManagerInitialized(stackMgr);
	}

	@Override
	public void onAppInBackground() {
		if (mRemoteSync != null)
			mRemoteSync.handleAppInBackground();
	}

	@Override
	public void onAppInForeground() {
		if (mRemoteSync != null)
			mRemoteSync.handleAppInForeground();
	}

	@Override
	public void onDestroyCtrl() {
		if (mRemoteSync != null)
			mRemoteSync.destroyInstance();
		mRemoteSync = null;
		mStackManager = null;
		super.onDestroyCtrl();
	}
}
