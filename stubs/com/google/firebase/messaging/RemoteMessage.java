/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
 * the served 20.x AAR needs androidx.core, whose android.support.v4 classes clash with the support
 * library this app is built on. Holds a received message's bundle; only what the app reads.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Bundle mBundle;

	public RemoteMessage(@NonNull Bundle bundle) {
		mBundle = bundle;
	}

	@Nullable
	public String getFrom() {
		return mBundle.getString("from");
	}

	/** The message's data payload: every string entry except the ones the transport adds. */
	@NonNull
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : mBundle.keySet()) {
			Object value = mBundle.get(key);
			if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
					&& !key.equals("collapse_key")) {
				data.put(key, (String) value);
			}
		}
		return Collections.unmodifiableMap(data);
	}
}
