/*
 * Creates the SDK phone object for a Context and tears it down through the SDK's own destroy. Each
 * step logs the instance handle, so the creation and destruction of one instance can be paired in
 * the log.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

/**
 * Makes and destroys the SDK instance the stack runs on.
 */
public final class SipPhoneAndroidManager {
    private static final String TAG = "SipPhoneAndroidManager";

    private SipPhoneAndroidManager() {
    }

    public static SipPhoneAndroid create(Context context) {
        SipPhoneAndroid phone = new SipPhoneAndroid(context);
        Log.d(TAG, "Created SDK instance " + phone.handle());
        return phone;
    }

    public static void destroy(SipPhoneAndroid phone) {
        // The handle is read and logged before destroy() runs.
        Log.d(TAG, "Destroying SDK instance " + phone.handle());
        phone.destroy();
    }
}
