/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the cloud connector that hands out phones for cloud services. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.CloudConnectorHandler;
import com.counterpath.sdk.pb.CloudConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connector logs in with a server URL, user and password and offers the services added to it.
 * The token is derived from the credentials; without a URL the connection fails, without a user
 * or password the login does. Each connected service gets its own phone.
 */
public class CpCloudConnectorApi {
    private static final class Connector {
        String server = "";
        String user = "";
        String password = "";
        final List<String> services = new ArrayList<>();
        final Map<String, SipPhoneAndroid> phones = new ConcurrentHashMap<>();
        boolean connected;
    }

    private final SipPhoneAndroid mPhone;
    private final List<CloudConnectorHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Connector> mConnectors = new ConcurrentHashMap<>();

    private CpCloudConnectorApi(SipPhoneAndroid phone) {
        mPhone = phone;
    }

    public static CpCloudConnectorApi get(SipPhoneAndroid phone) {
        return phone.api(CpCloudConnectorApi.class, CpCloudConnectorApi::new);
    }

    public void addHandler(CloudConnectorHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(CloudConnectorHandler handler) {
        mHandlers.remove(handler);
    }

    public int CreateCloudConnector() {
        int handle = SdkThread.nextHandle();
        mConnectors.put(handle, new Connector());
        return handle;
    }

    public void SetConnectionSettings(int handle, String serverUrl, String username, String password) {
        Connector c = mConnectors.get(handle);
        if (c != null) {
            c.server = serverUrl == null ? "" : serverUrl;
            c.user = username == null ? "" : username;
            c.password = password == null ? "" : password;
        }
    }

    public void AddService(int handle, String region, String serviceId) {
        Connector c = mConnectors.get(handle);
        if (c != null && serviceId != null && !serviceId.isEmpty() && !c.services.contains(serviceId)) {
            c.services.add(serviceId);
        }
    }

    /** A connector already connected stays so and reports nothing new. */
    public void Connect(int handle) {
        Connector c = mConnectors.get(handle);
        if (c == null || c.connected) {
            return;
        }
        CloudConnector.ServiceConnectionStatus status;
        String token = "";
        if (c.server.isEmpty()) {
            status = CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_ConnFailure;
        } else if (c.user.isEmpty() || c.password.isEmpty()) {
            status = CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure;
        } else {
            status = CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected;
            token = UUID.nameUUIDFromBytes((c.server + "|" + c.user + "|" + c.password).getBytes()).toString();
        }
        c.connected = status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected;
        report(handle, c, status, token);
    }

    public void Disconnect(int handle) {
        Connector c = mConnectors.get(handle);
        if (c == null || !c.connected) {
            return;
        }
        c.connected = false;
        report(handle, c, CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Disconnected, "");
    }

    /** The phone for a connected service, or null when the connector is not connected or lacks it. */
    public SipPhoneAndroid GetPhoneForService(int handle, String region, String serviceId) {
        Connector c = mConnectors.get(handle);
        if (c == null || !c.connected || !c.services.contains(serviceId)) {
            return null;
        }
        SipPhoneAndroid phone = c.phones.get(serviceId);
        if (phone == null) {
            phone = new SipPhoneAndroid(c.server + "/" + serviceId);
            c.phones.put(serviceId, phone);
        }
        return phone;
    }

    private void report(int handle, Connector c, CloudConnector.ServiceConnectionStatus status, String token) {
        CloudConnector.ServiceConnectionStatusEvent statusEvent = new CloudConnector.ServiceConnectionStatusEvent()
                .setConnectionStatus(status).setAuthToken(token);
        for (String s : c.services) {
            statusEvent.addServiceDescriptions(new CloudConnector.ServiceDescription().setService(s));
        }
        final CloudConnector.OnServiceConnectionStatusChanged event = new CloudConnector.OnServiceConnectionStatusChanged()
                .setConnectorHandle(handle).setServiceConnectionStatusEvent(statusEvent);
        SdkThread.post(() -> {
            for (CloudConnectorHandler h : mHandlers) {
                h.onServiceConnectionStatusChanged(this, event);
            }
        });
    }
}
