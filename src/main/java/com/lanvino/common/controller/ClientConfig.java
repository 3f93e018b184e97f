/*
 * Holds client-wide flags in one lazily created instance: a debug flag derived once from build
 * checks in init, a runtime dev-mode toggle, an SSL-ignore flag and the current StrictMode state.
 * GUI visibility lookups are passed through to the settings controller's GuiVisibilities map on
 * every call. Every call to allowDevMode pushes the new toggle value to subscribers of
 * getDevModeObservable, and isDebugMode combines both debug sources.
 */
package com.lanvino.common.controller;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Map;

public final class ClientConfig {

	private static final String TAG = "ClientConfig";
	/**
	 * Lock used only by get() while creating the single instance.
	 */
	private static final Object mInitializerLock = new Object();
	/**
	 * Volatile so the double-checked locking in get() publishes a fully constructed instance to
	 * other threads.
	 */
	private static volatile ClientConfig mInstance;

	/**
	 * A PublishSubject replays nothing, so a subscriber sees only toggles made after it subscribes
	 * and must read isDebugMode for the current state.
	 */
	private Subject<Boolean> mDevModeSubject;

	private boolean mInitialized;
	private boolean mIsDevBuild;
	private boolean mDevelopInRuntime;

	private boolean mForceSslIgnore;
	private boolean mIsStrictMode;

	private ClientConfig() {
		mDevModeSubject = PublishSubject.create();
	}

	public static ClientConfig get() {
		// The first check avoids locking once the instance exists; the second, under the lock,
		// stops two racing threads from each creating one.
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				if (mInstance == null) {
					mInstance = new ClientConfig();
				}
			}
		}
		return mInstance;
	}

	@Nullable
	public String getString(@StringRes int id) {
		ControllersService service = ControllersService.get();
		// When the controllers service is not running, an empty string is returned instead of
		// resolving the resource.
		return service == null ? "" : service.getResources().getString(id);
	}

	public void init(@NonNull Context context) {
		// Runs once. Later calls are ignored, even with another context, and mIsDevBuild is true
		// only when all three build checks pass.
		if (!mInitialized) {
			mIsDevBuild = Utils.Build.isDebug(context) && Utils.Build.isEclipse(context)
					&& Utils.Build.isEclipseBuild(context);
			mInitialized = true;
		}
	}

	public EGuiVisibility getGuiVisibility(EGuiElement element) {
		Map<EGuiElement, EGuiVisibility> visibilities = Controllers.get().settings.getMap(
		        ESetting.GuiVisibilities,
		        EGuiElement.class,
		        EGuiVisibility.class);
		// Map.get gives null for an element that has no entry in the settings map.
		return visibilities.get(element);
	}

	public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
		return Controllers.get().settings.getMap(
		        ESetting.GuiVisibilities,
		        EGuiElement.class,
		        EGuiVisibility.class);
	}

	public boolean isDebugMode() {
		// On a dev build this stays true even after allowDevMode(false), because either flag alone
		// is enough.
		return mIsDevBuild || mDevelopInRuntime;
	}

	public void enableStrictMode(Class<? extends Activity>[] watchedActivities) {
		StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog();

		StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog();

		// Only thread-policy violations flash the screen; VM violations are only logged.
		threadBuilder.penaltyFlashScreen();
		if (watchedActivities != null && watchedActivities.length > 0) {
			for (Class<? extends Activity> activityClass : watchedActivities) {
				// A limit of one lets StrictMode report a second live instance of a watched
				// activity. A null or empty array sets no limits.
				vmBuilder.setClassInstanceLimit(activityClass, 1);
			}
		}

		StrictMode.setThreadPolicy(threadBuilder.build());
		StrictMode.setVmPolicy(vmBuilder.build());

		mIsStrictMode = true;
	}

	/**
	 * Enables or disables dev-mode at runtime and notifies dev-mode observers.
	 */
	public void allowDevMode(boolean shouldAllowed) {
		// The first log uses the old state. Enabling on a non-dev build logs only the second line,
		// and disabling logs only the first.
		if (isDebugMode()) {
			Log.d(TAG, "Dev-mode in runtime is " + (shouldAllowed ? "" : "not ") + "allowed");
		}

		mDevelopInRuntime = shouldAllowed;

		if (isDebugMode()) {
			Log.d(TAG, "Updated: dev-mode in runtime is now " + (shouldAllowed ? "" : "not ") + "allowed");
		}

		// Emits on every call, even when the value has not changed.
		mDevModeSubject.onNext(mDevelopInRuntime);
	}

	public Observable<Boolean> getDevModeObservable() {
		return mDevModeSubject;
	}

	public void setForceIgnoreSsl(boolean newState) {
		if (isDebugMode()) {
			Log.d(TAG, "Ignore-SSL was" + mForceSslIgnore);
		}

		mForceSslIgnore = newState;

		if (isDebugMode()) {
			Log.d(TAG, "Ignore-SSL is now " + newState);
		}
	}

	public boolean shouldForceSslIgnore() {
		return mForceSslIgnore;
	}

	public void disableStrictMode() {
		// LAX policies replace whatever enableStrictMode installed, including the activity
		// instance limits.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		mIsStrictMode = false;
	}

	public boolean isStrictMode() {
		return mIsStrictMode;
	}
}
