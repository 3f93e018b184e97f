package com.lanvino.common.util.http;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.lanvino.common.util.Log;

import java.io.IOException;

/** Shared state of the app's HTTP requests: the response cache that a logout empties. */
public final class HttpRequestManager {
	private static final String TAG = "HttpRequestManager";
	private static HttpRequestManager sInstance;

	private HttpRequestManager() {
	}

	public static synchronized HttpRequestManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpRequestManager();
		}
		return sInstance;
	}

	/** Forgets every cached response, so that nothing fetched for the last user is served again. */
	public void clearCache() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache == null) {
			return;
		}
		try {
			cache.delete();
		} catch (IOException e) {
			Log.e(TAG, "clearCache", e);
		}
	}
}
