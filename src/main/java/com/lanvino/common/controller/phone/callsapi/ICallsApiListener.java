/*
 * Declares the callbacks CallsApi listeners receive: call lifecycle events carrying CallInfo
 * snapshots, media changes carrying a call id, and capture device, orientation and recording
 * notices. CallsApi delivers them through notifyListeners.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.video.VideoData;

/**
 * Listener of the calls API (see CallsApiAdapter for a no-op base).
 */
public interface ICallsApiListener {

	void onActiveCallChanged(@NonNull CallInfo call);

	void onCallUpdated(@NonNull CallInfo call);

	void onNewCall(@NonNull CallInfo call, boolean initial);

	void onCallEnded(@NonNull CallInfo call, boolean lastCall);

	void onMediaInfoChanged(@NonNull MediaInfoChanges changes);

	void onCaptureDevicesListUpdated();

	void onDeviceOrientationChanged(VideoData.EOrientation orientation);

	void onCallRecordingStartRequested();

	void onCallRecordingStatusChanged();
}
