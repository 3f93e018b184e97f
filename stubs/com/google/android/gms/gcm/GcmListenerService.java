/**
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms:play-services-gcm,
 * not served): takes a GCM "RECEIVE" intent and hands its sender and payload to
 * {@link #onMessageReceived(String, Bundle)} off the main thread, then releases the wake lock.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GcmListenerService extends Service {

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			new Thread(() -> {
				try {
					onMessageReceived(from, data);
				} finally {
					WakefulBroadcastReceiver.completeWakefulIntent(intent);
					stopSelf(startId);
				}
			}, "GcmListenerService").start();
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Called on a worker thread for every message received. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
