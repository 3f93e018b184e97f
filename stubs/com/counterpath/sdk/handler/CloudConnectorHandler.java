/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): cloud connector callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.CpCloudConnectorApi;
import com.counterpath.sdk.pb.CloudConnector;

public interface CloudConnectorHandler {
    void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged event);

    class CloudConnectorHandlerAdapter implements CloudConnectorHandler {
        @Override
        public void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged event) {
        }
    }
}
