/*
 * Caches two flags, basic and enhanced call-log support, taken from the settings when the
 * controller becomes ready and on every reloadAllBroadWorksData call. The getters only read the
 * cached values, so they lag setting changes until the next reload.
 */
package com.lanvino.common.controller.bw;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Knows which BroadWorks call-log services the user has: basic logs come with BroadWorks, the
 * enhanced (enterprise) logs when the BroadWorksEnterpriseCallLog setting is on. A reload also loads
 * the enterprise directory again.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions>
		implements IBWServiceMgtCtrlActions {
	private static final String TAG = "BWServiceMgtController";

	/**
	 * Both flags are volatile and written only by reloadAllBroadWorksData.
	 */
	private volatile boolean mBasicCallLogs;
	private volatile boolean mEnhancedCallLogs;

	public BWServiceMgtController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		reloadAllBroadWorksData();
	}

	@Override
	public boolean isEnhancedCallLogsSupported() {
		return mEnhancedCallLogs;
	}

	@Override
	public boolean isBasicCallLogsSupported() {
		return mBasicCallLogs;
	}

	@Override
	public void reloadAllBroadWorksData() {
		ISettingsCtrlActions settings = getController().getSettingsCtrl().getEvents();
		mBasicCallLogs = settings.getBool(ESetting.BroadWorksEnabled);
		// Enhanced needs basic: with BroadWorksEnabled off, BroadWorksEnterpriseCallLog on still
		// gives enhanced=false.
		mEnhancedCallLogs = mBasicCallLogs && settings.getBool(ESetting.BroadWorksEnterpriseCallLog);
		Log.d(TAG, "reloadAllBroadWorksData: basic=" + mBasicCallLogs + ", enhanced=" + mEnhancedCallLogs);
		// The directory reload is requested only while the basic service is on; with it off, this
		// method makes no directory call.
		if (mBasicCallLogs) {
			getController().getBWContactCtrl().getEvents().reloadDirectory();
		}
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		return this;
	}
}
