/*
 * Follows the hold of the current call during an incoming transfer request handled in CallManager.
 * When the hold completes, observers are told about both the held call (impl.call) and the call
 * carried by the transfer event, and media status for the event's call is refreshed for audio and
 * video. If the held call ends instead, observers get the same two state changes but no media
 * update.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

class IncomingTransferHoldListener implements CallFeatureListener {
    final CallManager.IncomingTransferRequestFeatureListenerImpl impl;
    final TelephonyFeatureEvent event;

    IncomingTransferHoldListener(CallManager.IncomingTransferRequestFeatureListenerImpl impl, TelephonyFeatureEvent event) {
        super();
        this.impl = impl;
        this.event = event;
    }

    @Override
    public void featureCompleted(CallFeatureEvent callFeatureEvent) {
        Log.d("CallManager", "Hold feature completed");
        impl.observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

            public void execute(ICallStateObserver observer) {
                observer.onCallStateChange(impl.call.getCallId());
                observer.onCallStateChange(event.getCall().getCallId());
            }
        });
        // Both media updates target the event's call, not the call that was put on hold.
        impl.callManager.fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
        impl.callManager.fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
    }

    @Override
    public void callTerminated(CallFeatureEvent callFeatureEvent) {
        Log.d("CallManager", "Call being held terminated");
        impl.observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

            public void execute(ICallStateObserver observer) {
                observer.onCallStateChange(impl.call.getCallId());
                observer.onCallStateChange(event.getCall().getCallId());
            }
        });
    }
}
