/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): cloud connector messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class CloudConnector {
    private CloudConnector() {
    }

    public enum ServiceConnectionStatus {
        ServiceConnectionStatus_Disconnecting,
        ServiceConnectionStatus_Disconnected,
        ServiceConnectionStatus_Connecting,
        ServiceConnectionStatus_Authenticating,
        ServiceConnectionStatus_Connected,
        ServiceConnectionStatus_ConnFailure,
        ServiceConnectionStatus_AuthFailure
    }

    public static class ServiceDescription {
        private String mRegion = "";
        private String mService = "";

        public String getRegion() { return mRegion; }
        public ServiceDescription setRegion(String v) { mRegion = v; return this; }
        public String getService() { return mService; }
        public ServiceDescription setService(String v) { mService = v; return this; }
    }

    public static class ServiceConnectionStatusEvent {
        private ServiceConnectionStatus mConnectionStatus = ServiceConnectionStatus.ServiceConnectionStatus_Disconnected;
        private final List<ServiceDescription> mServiceDescriptions = new ArrayList<>();
        private String mAuthToken = "";

        public ServiceConnectionStatus getConnectionStatus() { return mConnectionStatus; }
        public ServiceConnectionStatusEvent setConnectionStatus(ServiceConnectionStatus v) { mConnectionStatus = v; return this; }
        public List<ServiceDescription> getServiceDescriptions() { return mServiceDescriptions; }
        public ServiceConnectionStatusEvent addServiceDescriptions(ServiceDescription v) { mServiceDescriptions.add(v); return this; }
        public String getAuthToken() { return mAuthToken; }
        public ServiceConnectionStatusEvent setAuthToken(String v) { mAuthToken = v; return this; }
    }

    public static class OnServiceConnectionStatusChanged {
        private int mConnectorHandle;
        private ServiceConnectionStatusEvent mServiceConnectionStatusEvent = new ServiceConnectionStatusEvent();

        public int getConnectorHandle() { return mConnectorHandle; }
        public OnServiceConnectionStatusChanged setConnectorHandle(int v) { mConnectorHandle = v; return this; }
        public ServiceConnectionStatusEvent getServiceConnectionStatusEvent() { return mServiceConnectionStatusEvent; }
        public OnServiceConnectionStatusChanged setServiceConnectionStatusEvent(ServiceConnectionStatusEvent v) { mServiceConnectionStatusEvent = v; return this; }
    }
}
