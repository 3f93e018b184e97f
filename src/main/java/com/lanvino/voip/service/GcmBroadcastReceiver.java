/*
 * Forwards incoming GCM broadcasts to GcmIntentService_new under a wakeful start, unless Firebase
 * push is enabled, in which case the broadcast result is set to cancelled and nothing is started.
 */
package com.lanvino.voip.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.push.PushMessageHelper;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GcmReceiver;

public class GcmBroadcastReceiver extends GcmReceiver
{
    private static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive");
        final String bStr = intent.getExtras().toString();
        Log.d(TAG, "GCM received intent: " + bStr);

        if(PushMessageHelper.isFirebaseEnabled(context))
        {
            Log.d(TAG, "onReceive: GCM is disabled");
            // RESULT_CANCELED tells the broadcast's sender that this receiver did not handle the
            // message.
            setResultCode(Activity.RESULT_CANCELED);
        }
        else
        {
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService_new.class.getName());
            // Start the service, keeping the device awake while it is launching.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Setting the component redirects the same intent, extras included, to this app's
            // listener service.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
