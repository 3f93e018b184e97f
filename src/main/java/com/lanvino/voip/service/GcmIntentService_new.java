/*
 * Passes each non-empty GCM message bundle to PushMessageHelper.consume, and skips every message
 * while Firebase push is enabled.
 */
package com.lanvino.voip.service;

import android.os.Bundle;

import com.lanvino.common.controller.push.PushMessageHelper;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmIntentService_new extends GcmListenerService
{
    private static final String TAG = "GcmIntentService_new";

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        super.onMessageReceived(from, data);
        Log.d(TAG, "GCM message - onMessageReceived: " + data.toString());

        if(PushMessageHelper.isFirebaseEnabled(this))
        {
            Log.d(TAG, "Not GCM push");
            return;
        }

        // Empty bundles are logged above and then dropped without being consumed.
        if (!data.isEmpty())
        {
            PushMessageHelper.consume(from, null, data, this, false);
        }
    }
}
