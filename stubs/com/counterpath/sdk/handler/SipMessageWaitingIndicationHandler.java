/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): MWI callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipMwiSubscription;
import com.counterpath.sdk.pb.Mwi;

public interface SipMessageWaitingIndicationHandler {
    void onIncomingMWIStatusEvent(SipMwiSubscription subscription, Mwi.MwiEvents.IncomingMWIStatusEvent event);

    void onMWISubscriptionEndedEvent(SipMwiSubscription subscription, Mwi.MwiEvents.MWISubscriptionEndedEvent event);

    void onMWISubscriptionStateChangedEvent(SipMwiSubscription subscription, Mwi.MwiEvents.MWISubscriptionStateChangedEvent event);

    void onNewMWISubscriptionEvent(SipMwiSubscription subscription, Mwi.MwiEvents.NewMWISubscriptionEvent event);
}
