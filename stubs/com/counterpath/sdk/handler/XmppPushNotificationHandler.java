/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): callbacks of the XMPP push-notification service. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppPushNotificationApi;

public interface XmppPushNotificationHandler {
    void onPushRegistrationSuccess(XmppPushNotificationApi api, int device, String endpointId);

    void onPushRegistrationFailure(XmppPushNotificationApi api, int device, String error);
}
