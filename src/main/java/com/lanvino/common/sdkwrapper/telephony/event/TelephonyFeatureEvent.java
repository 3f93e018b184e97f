package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * Progress or result of a telephony feature (split, transfer, ...) for one call.
 */
public class TelephonyFeatureEvent {
    private final CallData mCall;

    public TelephonyFeatureEvent(CallData call) {
        mCall = call;
    }

    public CallData getCall() {
        return mCall;
    }
}
