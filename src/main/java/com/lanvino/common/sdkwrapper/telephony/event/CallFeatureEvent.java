package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * Result of a feature (hold, resume, ...) run on one call.
 */
public class CallFeatureEvent {
    private final CallData mCall;

    public CallFeatureEvent(CallData call) {
        mCall = call;
    }

    public CallData getCall() {
        return mCall;
    }
}
