/**
 * Stand-in for Google Play services' GcmReceiver (com.google.android.gms:play-services-gcm, not
 * served): the manifest receiver of GCM broadcasts, a wakeful receiver whose subclasses route them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Subclasses route the message.
	}
}
