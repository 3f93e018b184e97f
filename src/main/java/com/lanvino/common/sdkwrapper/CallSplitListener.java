/*
 * Reacts to the outcome of a call split request on behalf of CallManager. Success and failure both
 * release CallManager's pending feature via signalFeatureComplete; success also tells observers
 * that every call in mCalls may have changed state and then reports completion to the wrapped
 * CallFeatureListener with a null event. Progress events notify observers only about the event's
 * own call.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.Iterator;

class CallSplitListener implements TelephonyFeatureListener {
    final CallManager callManager;
    final CallFeatureListener listener;

    CallSplitListener(CallManager aCallManager, CallFeatureListener aListener) {
        super();
        callManager = aCallManager;
        listener = aListener;
    }

    @Override
    public void executionSuccess(TelephonyFeatureEvent telephonyFeatureEvent) {
        Log.i("CallManager", "Calls split successfully");
        callManager.signalFeatureComplete();
        callManager.observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

            public void execute(ICallStateObserver observer) {
                // Each observer receives one onCallStateChange per call in mCalls, not only for
                // the calls involved in the split.
                Iterator iterator = callManager.mCalls.iterator();

                CallData currCall;
                while (iterator.hasNext()) {
                    currCall = (CallData) iterator.next();
                    observer.onCallStateChange(currCall.getCallId());
                }
            }
        });
        listener.featureCompleted(null);
    }

    @Override
    public void executionFailure(TelephonyFeatureEvent telephonyFeatureEvent) {
        // On failure the wrapped listener is not told anything; only CallManager is released.
        callManager.signalFeatureComplete();
    }

    @Override
    public void executionProgress(TelephonyFeatureEvent telephonyFeatureEvent) {
        callManager.observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            public void execute(ICallStateObserver aObserver) {
                aObserver.onCallStateChange(telephonyFeatureEvent.getCall().getCallId());
            }
        });
    }
}
