/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): roster callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.pb.Xmpproster;

public interface XmppRosterHandler {
    void onXmppRosterUpdateEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event);

    void onXmppRosterUpdateFailedEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event);

    void onXmppRosterPresenceEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event);

    void onXmppRosterErrorEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event);

    void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);

    void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);
}
