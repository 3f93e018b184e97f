/*
 * Implements all nine ICallsApiListener callbacks as empty methods, covering call lifecycle,
 * media, capture devices, orientation and recording events, so a listener class can extend it and
 * override just the callbacks it reacts to.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.video.VideoData;

/**
 * No-op ICallsApiListener; subclasses override what they need.
 */
public class CallsApiAdapter implements ICallsApiListener {

	@Override
	public void onActiveCallChanged(@NonNull CallInfo call) {
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo call) {
	}

	@Override
	public void onNewCall(@NonNull CallInfo call, boolean initial) {
	}

	@Override
	public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
	}

	@Override
	public void onMediaInfoChanged(@NonNull MediaInfoChanges changes) {
	}

	@Override
	public void onCaptureDevicesListUpdated() {
	}

	@Override
	public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
	}

	@Override
	public void onCallRecordingStartRequested() {
	}

	@Override
	public void onCallRecordingStatusChanged() {
	}
}
