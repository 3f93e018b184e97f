package com.lanvino.common.controller.remotesync;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.Set;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;

/** Hub controller of remote sync: owns the RemoteSync engine and passes it the stack and foreground/background changes. */
public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>
		implements IRemoteSyncCtrlActions, ISettingsObserver {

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
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		Settings.get(getContext()).attachObserver(this, EnumSet.noneOf(ESetting.class));
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
	}

	/**
	 * The IM data is opened per settings owner and RemoteSync keeps the one it was made with: a new owner gets
	 * a new engine, which takes the owner's IM data (and is its remote storage), with the stack it had.
	 */
	@Override
	public void onOwnerChanged() {
		if (mRemoteSync == null)
			return;
		mRemoteSync.destroyInstance();
		getRemoteSync();
		if (mStackManager != null)
			mRemoteSync.onStackManagerInitialized(mStackManager);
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
		Settings.get(getContext()).detachObserver(this);
		if (mRemoteSync != null)
			mRemoteSync.destroyInstance();
		mRemoteSync = null;
		mStackManager = null;
		super.onDestroyCtrl();
	}
}
