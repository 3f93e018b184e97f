/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): SIP account callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;

public interface SipAccountHandler {
    void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event);

    void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event);

    void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event);

    class SipAccountHandlerAdapter implements SipAccountHandler {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
        }

        @Override
        public void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event) {
        }

        @Override
        public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event) {
        }
    }
}
