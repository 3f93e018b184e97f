/*
 * Keeps two flags for video: whether video is enabled, recomputed from settings on start and on
 * each reInit, and whether the device screen is interactive, set from outside. Both are volatile
 * so a write on one thread is seen by reads on others.
 */
package com.lanvino.common.controller.video;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/** Controller for video: whether video is on, and whether the screen is interactive. */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IVideoCtrlEvents {
	private static final String TAG = "VideoController";

	private volatile boolean mVideoEnabled;
	/**
	 * Counts as interactive until setDeviceInteractiveState reports otherwise.
	 */
	private volatile boolean mDeviceInteractive = true;

	public VideoController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		reInit();
	}

	@Override
	public void reInit() {
		ISettingsCtrlActions settings = getController().getSettingsCtrl().getEvents();
		// Video counts as enabled only when both the FeatureVideo and VideoEnabled settings are
		// true; the second setting is not read when the first is false.
		mVideoEnabled = settings.getBool(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
		Log.d(TAG, "reInit: video enabled = " + mVideoEnabled);
	}

	@Override
	public void setDeviceInteractiveState(boolean isInteractive) {
		Log.d(TAG, "setDeviceInteractiveState: " + isInteractive);
		mDeviceInteractive = isInteractive;
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}
}
