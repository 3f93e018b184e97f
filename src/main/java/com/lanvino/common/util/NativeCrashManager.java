package com.lanvino.common.util;

import android.app.Activity;

import java.io.File;

/**
 * Native crash dumps (".dmp" files in the app's files folder) left by a crash in native code. This build
 * loads no native library (the SIP/XMPP SDK is a stand-in), so the dumps it finds are logged and removed.
 */
public final class NativeCrashManager {
	private static final String TAG = "NativeCrashManager";

	private NativeCrashManager() {
	}

	public static void handleDumpFiles(Activity activity, String appId) {
		File[] dumps = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".dmp"));
		if (dumps == null) {
			return;
		}
		for (File dump : dumps) {
			Log.w(TAG, "native crash dump for " + appId + ": " + dump.getName());
			if (!dump.delete()) {
				Log.w(TAG, "could not remove " + dump.getName());
			}
		}
	}
}
