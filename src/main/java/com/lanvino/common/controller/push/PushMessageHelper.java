package com.lanvino.common.controller.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of push messages from GCM and Firebase: parses them and hands them to the push
 * controller, starting the app's service first when the controllers are not running.
 */
public final class PushMessageHelper {

	private static final String TAG = "PushMessageHelper";
	/** The intent action Firebase delivers messages with. */
	static final String FIREBASE_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	/** Messages that came while the controllers were down; handed over by {@link #deliverPending}. */
	private static final List<ParsedPushMessage> sPending = new ArrayList<>();

	private PushMessageHelper() {
	}

	/** Firebase is in use when the app declares a service receiving Firebase messaging events. */
	public static boolean isFirebaseEnabled(@NonNull Context context) {
		Intent intent = new Intent(FIREBASE_MESSAGING_EVENT).setPackage(context.getPackageName());
		return !context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_ALL).isEmpty();
	}

	/**
	 * @param remoteMessage the Firebase message, or null for GCM
	 * @param data the GCM payload, used when there is no Firebase message
	 */
	public static void consume(@Nullable String from, @Nullable RemoteMessage remoteMessage, @Nullable Bundle data,
							   @NonNull Context context, boolean isFirebase) {
		ParsedPushMessage message = remoteMessage != null
				? ParsedPushMessage.parseFromRemoteMessage(remoteMessage)
				: ParsedPushMessage.parseFromBundle(data);
		Log.d(TAG, "consume: " + (isFirebase ? "Firebase" : "GCM") + " message from " + from + ": " + message);

		if (Controllers.isDestroyed()) {
			synchronized (sPending) {
				sPending.add(message);
			}
			AndroidUtils.startServiceCompat(context,
					new Intent(context, ModuleClassFinder.getInstance().getServiceClass()));
			return;
		}
		Controllers.get().push.handlePushMessage(message);
	}

	/** Hands the messages kept while the controllers were down to the push controller. */
	static void deliverPending(@NonNull IPushCtrlActions push) {
		List<ParsedPushMessage> pending;
		synchronized (sPending) {
			pending = new ArrayList<>(sPending);
			sPending.clear();
		}
		for (ParsedPushMessage message : pending) {
			push.handlePushMessage(message);
		}
	}
}
