/*
 * Defines a one-method predicate on Account, so filters can be written as lambdas, plus shared
 * constants for common selections. Each constant combines account type, the enabled flag,
 * registration status from getAccountStatus().isRegistered(), and boolean account settings.
 */
package com.lanvino.common.controller.accounts;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

public interface IAccountsFilter {

	public static final IAccountsFilter ALL = (a) -> true;
	public static final IAccountsFilter SIP = (a) -> a.getType() == EAccountType.Sip;
    public static final IAccountsFilter XMPP = (a) -> a.getType() == EAccountType.Xmpp;
    public static final IAccountsFilter ENABLED = (a) -> a.isEnabled();
    public static final IAccountsFilter ENABLED_SIP = (a) -> a.isEnabled() && a.getType() == EAccountType.Sip;
    public static final IAccountsFilter ENABLED_XMPP = (a) -> a.isEnabled() && a.getType() == EAccountType.Xmpp;
    /**
     * Checks only registration, not the enabled flag.
     */
    public static final IAccountsFilter ACTIVE = (a) -> a.getAccountStatus().isRegistered();
    public static final IAccountsFilter ACTIVE_SIP = (a) -> a.getAccountStatus().isRegistered() && a.getType() == EAccountType.Sip;
    public static final IAccountsFilter ACTIVE_XMPP = (a) -> a.getAccountStatus().isRegistered() && a.getType() == EAccountType.Xmpp;
    /**
     * A registered XMPP account passes whatever its settings; a registered SIP account passes only
     * with IsIMPresence true.
     */
    public static final IAccountsFilter ACTIVE_IM = (a) -> a.getAccountStatus().isRegistered() && (a.getBool(EAccountSetting.IsIMPresence) || a.getType() == EAccountType.Xmpp);
    /**
     * Unlike ACTIVE_IM, this drops Hardwired XMPP accounts. A registered XMPP account with
     * Hardwired true and IsIMPresence false fails here but passes ACTIVE_IM.
     */
    public static final IAccountsFilter ACTIVE_IM_NO_HARDWIRED = (a) -> a.getAccountStatus().isRegistered() && ((a.getType() == EAccountType.Xmpp && !a.getBool(EAccountSetting.Hardwired)) || a.getBool(EAccountSetting.IsIMPresence));
    public static final IAccountsFilter ACTIVE_SMS = (a) -> a.getAccountStatus().isRegistered() && a.getBool(EAccountSetting.IsSMS);

	boolean pass(@NonNull Account account);
}
