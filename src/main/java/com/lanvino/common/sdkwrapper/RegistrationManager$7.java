package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.CpCloudConnectorApi;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppAccountJsonApiProxy;
import com.counterpath.sdk.XmppPushNotificationApi;
import com.counterpath.sdk.handler.CloudConnectorHandler;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.pb.CloudConnector;

import java.util.List;

/**
 * Reacts to cloud connector status changes. On connect it sets up the XMPP proxy and push
 * notification services; on failure it reports the XMPP push accounts as failed.
 */
class RegistrationManager$7 extends CloudConnectorHandler.CloudConnectorHandlerAdapter {
    final /* synthetic */ RegistrationManager this$0;

    RegistrationManager$7(RegistrationManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void onServiceConnectionStatusChanged(CpCloudConnectorApi cloudConnector, CloudConnector.OnServiceConnectionStatusChanged evt) {
        CloudConnector.ServiceConnectionStatus status = evt.getServiceConnectionStatusEvent().getConnectionStatus();
        // The status is stored before any checks, so it is kept even when nothing else below
        // applies.
        this.this$0.mServicesConnectionStatus = status;
        Log.d("RegistrationManager", "onServiceConnectionStatusChanged Status = " + status.toString());
        boolean isXmppProxyServiceFound = false;
        boolean isXmppPushNotificationServiceFound = false;
        for (CloudConnector.ServiceDescription serviceDescription : evt.getServiceConnectionStatusEvent().getServiceDescriptions()) {
            Log.d("RegistrationManager", "service desc = " + serviceDescription.getService());
            // A service counts as found only if its configured id is non-empty and equals a listed
            // service name.
            if (!TextUtils.isEmpty(this.this$0.mXmppAgentServiceId) && this.this$0.mXmppAgentServiceId.equals(serviceDescription.getService())) {
                isXmppProxyServiceFound = true;
            }
            if (!TextUtils.isEmpty(this.this$0.mPushNotificationServiceId) && this.this$0.mPushNotificationServiceId.equals(serviceDescription.getService())) {
                isXmppPushNotificationServiceFound = true;
            }
        }
        if (status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected) {
            // The auth token is only replaced on Connected.
            this.this$0.mToken = evt.getServiceConnectionStatusEvent().getAuthToken();
            String endpoint = this.this$0.mSettingsCtrl.getStr(ESetting.Region);
            List<XmppAccountJsonApiHandler> handlers;
            if (isXmppProxyServiceFound) {
                // The phone for each service is looked up once and cached. A failed lookup leaves
                // it null, so the next Connected event tries again.
                if (this.this$0.mXmppProxyPhoneAndroid == null) {
                    this.this$0.mXmppProxyPhoneAndroid = this.this$0.mCloudConnectorApi.GetPhoneForService(this.this$0.mCloudConnectorHandle, endpoint, this.this$0.mXmppAgentServiceId);
                }
                if (this.this$0.mXmppProxyPhoneAndroid == null) {
                    Log.e("RegistrationManager", "Unable to retrieve phone for service - " + this.this$0.mXmppAgentServiceId);
                } else {
                    handlers = XmppAccount.getXmppAccountJsonApiHandlers(this.this$0.mXmppProxyPhoneAndroid);
                    // The handler is added only if not already registered, so repeated Connected
                    // events do not add it a second time.
                    if (handlers == null || !handlers.contains(this.this$0.mXmppAccountJsonApiHandler)) {
                        XmppAccount.addXmppAccountJsonApiHandler(this.this$0.mXmppProxyPhoneAndroid, this.this$0.mXmppAccountJsonApiHandler);
                    }
                    // The state request goes out only when XMPP push accounts are enabled. The
                    // reply arrives in onAccountStateEvent.
                    if (!this.this$0.mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp).isEmpty()) {
                        Log.d("RegistrationManager", "Requesting all accounts state");
                        XmppAccountJsonApiProxy.requestStateAllAccounts(this.this$0.mXmppProxyPhoneAndroid.handle());
                    }
                }
            }
            if (isXmppPushNotificationServiceFound) {
                if (this.this$0.mPushNotificationPhoneAndroid == null) {
                    this.this$0.mPushNotificationPhoneAndroid = this.this$0.mCloudConnectorApi.GetPhoneForService(this.this$0.mCloudConnectorHandle, endpoint, this.this$0.mPushNotificationServiceId);
                }
                if (this.this$0.mPushNotificationPhoneAndroid == null) {
                    Log.e("RegistrationManager", "Unable to retrieve phone for service - " + this.this$0.mPushNotificationServiceId);
                }
                // The push device is created and registered only while the endpoint handle is -1,
                // so once per handle, whether or not the phone lookup above succeeded. The handler
                // is attached before RegisterDevice is called. The push registration id comes from
                // settings.
                if (this.this$0.mEndpointHandle == -1) {
                    XmppPushNotificationApi api = XmppPushNotificationApi.get(this.this$0.getPushNotificationSdk());
                    this.this$0.mEndpointHandle = api.CreateDevice();
                    Log.d("RegistrationManager", "Endpoint handle = " + this.this$0.mEndpointHandle);
                    String registrationId = this.this$0.mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
                    Log.d("RegistrationManager", "Registering with push token");
                    api.addHandler(this.this$0.mPushNotificationHandler);
                    api.RegisterDevice(this.this$0.mEndpointHandle, 20, registrationId, "");
                }
            }
        } else if (status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Disconnected || status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure || status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_ConnFailure) {
            // On disconnect, auth failure or connection failure, every enabled XMPP push account
            // is reported as RegistrationFailed. This happens only when cloud services are enabled
            // and the proxy service was listed in this event.
            if (!this.this$0.mDisableCloudServices && isXmppProxyServiceFound) {
                for (final Account xmppAcc : this.this$0.mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp)) {
                    Log.d("RegistrationManager", "Xmpp proxy account login failure");
                    this.this$0.notifyObserver(observer -> observer.onAccountStatusChanged(xmppAcc, null, EAccountStatus.RegistrationFailed, 2, 0, this.this$0.getContext().getString(R.string.tXmppPushCloudFailure)));
                }
            }
        }
    }
}
