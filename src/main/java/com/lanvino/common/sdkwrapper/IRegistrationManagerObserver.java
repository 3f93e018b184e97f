package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.counterpath.sdk.SipAccount;

/**
 * Told of every account status the registration manager works out from the SDK's events.
 */
public interface IRegistrationManagerObserver {
    /** sipAccount is null for XMPP accounts. */
    void onAccountStatusChanged(Account account, SipAccount sipAccount, EAccountStatus status, int sdkStatus, int sipCode, String message);

    void onVpnConnectionFailed(int code, String message);
}
