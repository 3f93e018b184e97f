/*
 * Ready-made account predicates select accounts by type, by the Enabled setting, by registration
 * state, or by IM, SMS and Hardwired flags. Composite filters are built from the simple ones
 * through AndFilter, OrFilter and NotFilter.
 */
package com.lanvino.common.controller.accounts_v2.core.filters;

import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

public class AccountsFilter {

	public IAccountsFilter ALL = (account) -> true;

	public IAccountsFilter SIP = (account) -> {
		return account.getType() == EAccountType.Sip;
	};

	public IAccountsFilter XMPP = (account) -> {
		return account.getType() == EAccountType.Xmpp;
	};

	public IAccountsFilter SMSAPI = (account) -> {
		return account.getType() == EAccountType.SmsApi;
	};

	public IAccountsFilter ENABLED = (account) -> {
		return account.getBool(EAccountSetting.Enabled);
	};

	/**
	 * Composites read fields declared above them, and instance initializers run in textual order,
	 * so building blocks must stay above the filters that combine them.
	 */
	public IAccountsFilter ENABLED_SIP = AndFilter.get(SIP, ENABLED);

	public IAccountsFilter ENABLED_XMPP = AndFilter.get(XMPP, ENABLED);

	public IAccountsFilter ENABLED_SMSAPI = AndFilter.get(SMSAPI, ENABLED);

	public IAccountsFilter ACTIVE = (account) -> {
		return account.getState() == ERegistrationState.Registered;
	};

	public IAccountsFilter ACTIVE_SIP = AndFilter.get(SIP, ACTIVE);

	public IAccountsFilter ACTIVE_XMPP = AndFilter.get(XMPP, ACTIVE);

	public IAccountsFilter ACTIVE_SMSAPI = AndFilter.get(SMSAPI, ACTIVE);

	/**
	 * Passes a registered account that is either XMPP or has IsIMPresence set. For example, a
	 * registered SIP account with IsIMPresence passes, while an unregistered XMPP account does
	 * not.
	 */
	public IAccountsFilter ACTIVE_IM = AndFilter.get(ACTIVE, OrFilter.get(XMPP, ((account) -> {
		return account.getBool(EAccountSetting.IsIMPresence);
	})));

	public IAccountsFilter HARDWIRED = (account) -> {
		return account.getBool(EAccountSetting.Hardwired);
	};

	/**
	 * Same as ACTIVE_IM, but drops accounts whose Hardwired setting is true.
	 */
	public IAccountsFilter ACTIVE_IM_NO_HARDWIRED = AndFilter.get(ACTIVE_IM, NotFilter.get(HARDWIRED));

	public IAccountsFilter ACTIVE_SMS = AndFilter.get(ACTIVE, (account) -> {
		return account.getBool(EAccountSetting.IsSMS);
	});
}
