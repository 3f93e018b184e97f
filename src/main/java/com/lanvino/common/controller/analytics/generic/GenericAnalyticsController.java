/*
 * Counts analytics events in a private preferences file, keeping one integer per event name.
 * initialize creates the instance only while none exists, so a second call keeps the first
 * instance. getInstance returns null before initialize or after destroyInstance, so callers must
 * check it. collectAnalyticsData adds one to the stored count of the event.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.util.Log;

/**
 * Collects app analytics events: each event's count is kept in the app's preferences until it is
 * reported.
 */
public final class GenericAnalyticsController {
	private static final String TAG = "GenericAnalyticsController";
	private static final String PREFS = "generic_analytics";

	private static GenericAnalyticsController sInstance;

	private final Context mContext;

	private GenericAnalyticsController(@NonNull Context context, @NonNull IController controller) {
		// Keeps the application Context when there is one, so the static instance does not hold on
		// to a shorter-lived Context passed in.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized void initialize(@NonNull Context context, @NonNull IController controller) {
		if (sInstance == null) {
			sInstance = new GenericAnalyticsController(context, controller);
		}
	}

	public static synchronized GenericAnalyticsController getInstance() {
		return sInstance;
	}

	public static synchronized void destroyInstance() {
		sInstance = null;
	}

	public void collectAnalyticsData(@NonNull EAnalyticsEvents event) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first event stores 1; apply commits the edit in memory
		// at once and writes it to disk in the background.
		int count = prefs.getInt(event.name(), 0) + 1;
		prefs.edit().putInt(event.name(), count).apply();
		Log.d(TAG, "collectAnalyticsData: " + event + " (" + count + ")");
	}
}
