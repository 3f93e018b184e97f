/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the XMPP push-notification service. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppPushNotificationHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppPushNotificationApi {
    private final SipPhoneAndroid mPhone;
    private final List<XmppPushNotificationHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> mDevices = new ConcurrentHashMap<>();

    private XmppPushNotificationApi(SipPhoneAndroid phone) {
        mPhone = phone;
    }

    public static XmppPushNotificationApi get(SipPhoneAndroid phone) {
        return phone.api(XmppPushNotificationApi.class, XmppPushNotificationApi::new);
    }

    public void addHandler(XmppPushNotificationHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public int CreateDevice() {
        int device = SdkThread.nextHandle();
        mDevices.put(device, "");
        return device;
    }

    /** serviceType 20 is FCM; a device registers once it has a non-empty token. */
    public void RegisterDevice(final int device, int serviceType, final String registrationId, String extra) {
        final boolean ok = mDevices.containsKey(device) && registrationId != null && !registrationId.isEmpty();
        // The endpoint is a name-based UUID built from the service type and the token, computed
        // here without contacting any push service. As a result, the same type and token always
        // give the same endpoint.
        final String endpoint = ok ? UUID.nameUUIDFromBytes((serviceType + ":" + registrationId).getBytes()).toString() : "";
        if (ok) {
            mDevices.put(device, endpoint);
        }
        SdkThread.post(() -> {
            for (XmppPushNotificationHandler h : mHandlers) {
                if (ok) {
                    h.onPushRegistrationSuccess(this, device, endpoint);
                } else {
                    h.onPushRegistrationFailure(this, device, "no push token");
                }
            }
        });
    }
}
