package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote-sync checks and in-progress guards: a conversation-list fetch, and a range fetch per
 * remote key, each held until its answer arrives or the answer times out.
 */
public class RemoteSyncUtil {

	private static final String TAG = "RemoteSyncUtil";
	/** How long a fetch stays in progress without an answer. */
	private static final long FETCH_TIMEOUT_MS = 30_000;

	private Handler mHandler;
	private boolean mAlreadyStarted;
	private final Runnable mStartedTimeout = () -> mAlreadyStarted = false;
	private final Map<String, Runnable> mKeyTimers = new HashMap<>();

	/**
	 * No setting names remote sync on its own: it carries IM (ImPresence) and the SMS API
	 * (FeatureSMSApi), so it is on while either is.
	 */
	public static boolean checkFeature() {
		Controllers controllers = Controllers.get();
		return controllers != null && (controllers.settings.getBool(ESetting.ImPresence)
				|| controllers.settings.getBool(ESetting.FeatureSMSApi));
	}

	/** An XMPP account with push and a client that is not provisioned syncs with its own credentials. */
	public static boolean xmppPushEnabledWithNoProvisioning(@Nullable Account acc) {
		Controllers controllers = Controllers.get();
		return acc != null && controllers != null && acc.getType() == EAccountType.Xmpp
				&& acc.getBool(EAccountSetting.UsePushNotifications)
				&& !controllers.settings.getBool(ESetting.FeatureProvisioning);
	}

	public static boolean remoteSyncEnabled(@Nullable Account acc) {
		return acc != null && checkFeature()
				&& (acc.getBool(EAccountSetting.RemoteSyncEnabled) || xmppPushEnabledWithNoProvisioning(acc));
	}

	/** Whether the conversation's account syncs (XMPP IM and SMS API conversations only). */
	public boolean remoteSyncEnabled(@Nullable ImConversationData conv) {
		if (conv == null || Controllers.get() == null || !(conv.isImType() || conv.isSMSApiType()))
			return false;
		EAccountType type = conv.isSMSApiType() ? EAccountType.SmsApi : EAccountType.Xmpp;
		return remoteSyncEnabled(Controllers.get().accounts.getAccountForUserAtDomain(conv.getAccountId(), type));
	}

	public void initialize() {
		mHandler = new Handler(Looper.getMainLooper());
	}

	/** Marks the conversation-list fetch as started until its answer or the timeout. */
	public void setTimer() {
		mAlreadyStarted = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartedTimeout);
			mHandler.postDelayed(mStartedTimeout, FETCH_TIMEOUT_MS);
		}
	}

	public synchronized void setTimer(String key) {
		removeTimer(key);
		Runnable timeout = () -> {
			Log.d(TAG, "fetch timed out: " + key);
			synchronized (RemoteSyncUtil.this) {
				mKeyTimers.remove(key);
			}
		};
		mKeyTimers.put(key, timeout);
		if (mHandler != null)
			mHandler.postDelayed(timeout, FETCH_TIMEOUT_MS);
	}

	public synchronized void removeTimer(String key) {
		Runnable timeout = mKeyTimers.remove(key);
		if (timeout != null && mHandler != null)
			mHandler.removeCallbacks(timeout);
	}

	public synchronized boolean contains(String key) {
		return mKeyTimers.containsKey(key);
	}

	public synchronized void removeAllRunnables() {
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		mKeyTimers.clear();
		mAlreadyStarted = false;
	}

	public boolean isAlreadyStarted() {
		return mAlreadyStarted;
	}

	public void setIsAlreadyStarted(boolean started) {
		mAlreadyStarted = started;
		if (!started && mHandler != null)
			mHandler.removeCallbacks(mStartedTimeout);
	}
}
