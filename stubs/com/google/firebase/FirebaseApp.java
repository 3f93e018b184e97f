package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (firebase-core is not served): the default app, created
 * once over the application context.
 */
public final class FirebaseApp {

	private static FirebaseApp sDefault;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context;
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null) {
			Context app = context.getApplicationContext();
			sDefault = new FirebaseApp(app != null ? app : context);
		}
		return sDefault;
	}

	public static synchronized FirebaseApp getInstance() {
		if (sDefault == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized");
		}
		return sDefault;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
