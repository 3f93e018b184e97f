package com.lanvino.common.observers;

/** Observer of call state changes. */
public interface ICallStateObserver {
    /** States of a call, from the first invite to the end. */
    enum ECallStates {
        STATE_NULL, STATE_CALLING, STATE_INCOMING, STATE_EARLY, STATE_CONNECTING, STATE_CONFIRMED, STATE_ON_HOLD,
        STATE_DISCONNECTED
    }

    void onCallStateChange(int callId);
}
