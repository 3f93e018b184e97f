package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Address, buddy-key and account helpers of IM and presence (IMPS). */
public final class ImpsUtils {
	/** Separates account nickname and address in the nickname-based buddy keys. */
	private static final String KEY_SEPARATOR = "|";

	private ImpsUtils() {
	}

	/** "example.com:5222" → "example.com"; also "user@example.com:5222" → "user@example.com". */
	public static String removePortFromDomain(@Nullable String domain) {
		if (domain == null) {
			return null;
		}
		int colon = domain.lastIndexOf(':');
		return colon > domain.lastIndexOf('@') && colon >= 0 ? domain.substring(0, colon) : domain;
	}

	/** "bob@example.com" → "bob"; an address without domain is returned as it is. */
	public static String removeDomainFromAddress(@Nullable String address) {
		if (address == null) {
			return null;
		}
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	public static String getUsernameFromAddress(@Nullable String address) {
		return removeDomainFromAddress(unSipAddress(address));
	}

	/** The part after '@' without port, or "" when there is none. */
	@NonNull
	public static String getDomainFromAddress(@Nullable String address) {
		String plain = unSipAddress(address);
		if (plain == null) {
			return "";
		}
		int at = plain.indexOf('@');
		return at < 0 ? "" : removePortFromDomain(plain.substring(at + 1));
	}

	/** Drops angle brackets, a sip:/sips:/xmpp:/tel: scheme and URI parameters: "<sip:bob@x;t=u>" → "bob@x". */
	public static String unSipAddress(@Nullable String address) {
		if (address == null) {
			return null;
		}
		String plain = address.trim();
		int lt = plain.indexOf('<');
		int gt = plain.indexOf('>', lt + 1);
		if (lt >= 0 && gt > lt) {
			plain = plain.substring(lt + 1, gt);
		}
		String lower = plain.toLowerCase();
		for (String scheme : new String[]{"sips:", "sip:", "xmpp:", "tel:"}) {
			if (lower.startsWith(scheme)) {
				plain = plain.substring(scheme.length());
				break;
			}
		}
		int semicolon = plain.indexOf(';');
		return semicolon >= 0 ? plain.substring(0, semicolon) : plain;
	}

	/** A roster/stanza address as a bare address: scheme and XMPP resource ("/phone") removed. */
	public static String getRemoteAddress(@Nullable String address) {
		String plain = unSipAddress(address);
		if (plain == null) {
			return null;
		}
		int slash = plain.indexOf('/');
		return slash >= 0 ? plain.substring(0, slash) : plain;
	}

	/** Local midnight at the start of the day of the given time. */
	public static long getLocalMidnightTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The nickname-based buddy key: account nickname and bare address. */
	public static String getBuddyKey(String accountNickname, String address) {
		return accountNickname + KEY_SEPARATOR + getRemoteAddress(address);
	}

	public static String getBuddyKey(@NonNull Buddy buddy) {
		return getBuddyKey(buddy.getAccountNickname(), buddy.getImAddress());
	}

	/** The address part of a nickname-based (or new) buddy key. */
	public static String getJidFromBuddyKey(@Nullable String buddyKey) {
		if (buddyKey == null) {
			return null;
		}
		int last = buddyKey.lastIndexOf(KEY_SEPARATOR);
		return last < 0 ? buddyKey : buddyKey.substring(last + 1);
	}

	/** Conversation types: 1/11/14 XMPP (1:1, group, collaboration), 2/12 SIP IM, 3/13 SMS over SIP, 4 SMS API. */
	public static EAccountType getAccountTypeFromConversationType(int conversationType) {
		switch (conversationType) {
			case 2:
			case 3:
			case 12:
			case 13:
				return EAccountType.Sip;
			case 4:
				return EAccountType.SmsApi;
			default:
				return EAccountType.Xmpp;
		}
	}

	public static String getAddressWithDomain(@NonNull Account account) {
		return getAddressWithDomain(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain));
	}

	public static String getAddressWithDomain(String user, String domain) {
		return TextUtils.isEmpty(domain) || user.contains("@") ? user : user + "@" + domain;
	}

	/** "user@domain" of the account, without port; the account part of new buddy keys. */
	public static String getUserAtDomainForAccount(@Nullable Account account) {
		if (account == null) {
			return "";
		}
		return removePortFromDomain(getAddressWithDomain(account));
	}

	/** Digits of an SMS number, keeping a leading '+'; an e-mail-like address loses its domain. */
	public static String getSanitizedSMSNumber(@Nullable String rawNumber, @Nullable Account account) {
		if (rawNumber == null) {
			return "";
		}
		String number = removeDomainFromAddress(unSipAddress(rawNumber));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c) || (c == '+' && out.length() == 0)) {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The other accounts of the same type on the same domain as the given one. */
	public static List<Account> getAccListWithSameDomain(@NonNull IAccountsCtrlActions accounts, @NonNull Account account) {
		List<Account> result = new ArrayList<>();
		String domain = removePortFromDomain(account.getStr(EAccountSetting.Domain));
		String nickname = account.getStr(EAccountSetting.Nickname);
		for (Account other : accounts.getAccounts(account.getType())) {
			if (!TextUtils.equals(nickname, other.getStr(EAccountSetting.Nickname))
					&& TextUtils.equals(domain, removePortFromDomain(other.getStr(EAccountSetting.Domain)))) {
				result.add(other);
			}
		}
		return result;
	}

	/** True when the last two chars are one surrogate pair (an emoji outside the BMP). */
	public static boolean isLast2CharEmoji(@Nullable CharSequence text) {
		return text != null && text.length() >= 2
				&& Character.isHighSurrogate(text.charAt(text.length() - 2))
				&& Character.isLowSurrogate(text.charAt(text.length() - 1));
	}

	/** IM and presence are switched on in the settings. */
	public static boolean isImpsEnabled() {
		Controllers controllers = Controllers.get();
		return controllers != null && controllers.settings.getBool(ESetting.ImPresence);
	}

	/** An XMPP account exists to carry IM and presence. */
	public static boolean isImpsFeatureEnabled() {
		Controllers controllers = Controllers.get();
		return controllers != null && !controllers.accounts.getAccounts(EAccountType.Xmpp).isEmpty();
	}

	/** The roster of the XMPP account with this nickname, or null while it has no stack account. */
	@Nullable
	public static XmppRoster getXmppRoster(String accountNickname) {
		XmppAccount xmppAccount = getXmppAccount(accountNickname);
		return xmppAccount == null ? null : XmppApiRoster.get(xmppAccount).getRoster();
	}

	@Nullable
	public static XmppAccount getXmppAccount(String accountNickname) {
		Controllers controllers = Controllers.get();
		SipStackManager stackManager = currentStackManager();
		if (controllers == null || stackManager == null) {
			return null;
		}
		for (Account account : controllers.accounts.getAccounts(EAccountType.Xmpp)) {
			if (TextUtils.equals(accountNickname, account.getStr(EAccountSetting.Nickname))) {
				return stackManager.getRegistrationManager().getXmppAccount(account);
			}
		}
		return null;
	}

	@Nullable
	private static SipStackManager currentStackManager() {
		final SipStackManager[] current = new SipStackManager[1];
		// A BehaviorSubject replays its value at once, so take(1) completes inside subscribe.
		SipStackManagerInstanceObservable.getObservable().take(1).subscribe(m -> current[0] = m).dispose();
		return current[0];
	}
}
