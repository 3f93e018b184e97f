/*
 * Keeps one flag for whether this device is licensed. Once the controller is ready, a light worker
 * sends the device's Android ID to the licence server, stores the answer and tells observers when
 * it is refused. isLicensed and checkFeature both read that flag.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.util.Log;
import com.lanvino.stubs.license.LicenseServer;

/**
 * Asks the licence server for this device's licence once the controllers are ready. Until the
 * server grants it, and whenever it refuses, nothing is licensed.
 */
public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements ILicenseCtrlActions {
	private static final String TAG = "LicenseController";

	/**
	 * verifyLicense writes this on the worker, and callers read it from any thread, hence
	 * volatile. It stays false until the first answer arrives.
	 */
	private volatile boolean mLicensed;

	public LicenseController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		// If the work cannot be scheduled, the flag stays false for the rest of this run.
		if (!offloadLightWork(this::verifyLicense)) {
			Log.e(TAG, "onReadyCtrl: licence verification was not scheduled");
		}
	}

	void verifyLicense() {
		String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		LicenseServer.Answer answer = LicenseServer.verify(null, deviceId);
		mLicensed = answer.granted;
		Log.i(TAG, "verifyLicense: granted = " + answer.granted + (answer.granted ? "" : ", " + answer.reason));
		if (!answer.granted) {
			notifyObserver(ILicenseCtrlObserver::onLicenseNotAllowed);
		}
	}

	@Override
	public boolean isLicensed() {
		return mLicensed;
	}

	@Override
	public boolean checkFeature(EFeature feature) {
		// The feature argument does not change the answer: every feature follows the one licence
		// flag.
		return isLicensed();
	}

	@Override
	public ILicenseCtrlActions getEvents() {
		return this;
	}
}
