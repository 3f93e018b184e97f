/*
 * Forwards each system connectivity broadcast to NetworkModule, which then re-reads the connection
 * itself.
 */
package com.lanvino.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanvino.common.util.Log;

/** Passes the system's connectivity broadcasts to the {@link NetworkModule}. */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    @SuppressWarnings("deprecation")
    public static IntentFilter getIntentFilter() {
        // Matches only CONNECTIVITY_ACTION, the deprecated broadcast action.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent.getAction());
        // The intent's extras are not read, and NetworkModule decides whether anything changed.
        NetworkModule.onConnectivityChanged();
    }
}
