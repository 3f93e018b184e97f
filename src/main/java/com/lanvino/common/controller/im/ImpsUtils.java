package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * IM and presence (IMPS) helpers: buddy keys as the buddy list keeps them ("account nickname|address"), address
 * parts, account addresses, the XMPP roster of an account and whether IM/presence is on.
 */
public final class ImpsUtils {
    static final String KEY_SEPARATOR = "|";

    private ImpsUtils() {
    }

    // region buddy keys

    /** The buddy list's key of a remote address seen from one account. */
    @NonNull
    public static String getBuddyKey(String accountNickname, String address) {
        return accountNickname + KEY_SEPARATOR + address;
    }

    @NonNull
    public static String getBuddyKey(@NonNull Buddy buddy) {
        return getBuddyKey(buddy.getAccountNickname(), buddy.getImAddress());
    }

    /** The address part of a buddy key (everything after the account nickname), or null for a malformed key. */
    @Nullable
    public static String getJidFromBuddyKey(@Nullable String buddyKey) {
        if (buddyKey == null) {
            return null;
        }
        int i = buddyKey.indexOf(KEY_SEPARATOR);
        return i < 0 ? null : buddyKey.substring(i + 1);
    }

    // endregion

    // region addresses

    /** "user@domain/resource" → "user@domain" (roster and presence addresses carry an XMPP resource). */
    public static String getRemoteAddress(String address) {
        if (address == null) {
            return null;
        }
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(0, slash);
    }

    /** "sip:user@domain;transport=tcp" or "<sip:user@domain>" → "user@domain". */
    public static String unSipAddress(String address) {
        if (address == null) {
            return null;
        }
        String result = address.trim();
        if (result.startsWith("<") && result.endsWith(">")) {
            result = result.substring(1, result.length() - 1);
        }
        for (String scheme : new String[]{"sip:", "sips:", "xmpp:", "tel:"}) {
            if (result.regionMatches(true, 0, scheme, 0, scheme.length())) {
                result = result.substring(scheme.length());
                break;
            }
        }
        int params = result.indexOf(';');
        return params < 0 ? result : result.substring(0, params);
    }

    /** The part before the last '@' (the whole address when there is none): "a@b@c" keeps "a@b". */
    public static String removeDomainFromAddress(String address) {
        if (address == null) {
            return null;
        }
        int at = address.lastIndexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /** The user part of an address, without a URI scheme. */
    public static String getUsernameFromAddress(String address) {
        return removeDomainFromAddress(unSipAddress(address));
    }

    /** The part after the last '@', or "" when there is none. */
    @NonNull
    public static String getDomainFromAddress(String address) {
        if (address == null) {
            return "";
        }
        int at = address.lastIndexOf('@');
        return at < 0 ? "" : address.substring(at + 1);
    }

    /** "example.com:5222" → "example.com"; also for "user@example.com:5222". IPv6 literals keep their colons. */
    public static String removePortFromDomain(String domain) {
        if (domain == null) {
            return null;
        }
        int colon = domain.lastIndexOf(':');
        if (colon < 0 || domain.indexOf(']') > colon || domain.indexOf(':') != colon) {
            return domain;
        }
        String port = domain.substring(colon + 1);
        return TextUtils.isDigitsOnly(port) ? domain.substring(0, colon) : domain;
    }

    /** The number or user with "@domain" appended unless it already holds a domain (or the domain is empty). */
    public static String getAddressWithDomain(String numberOrUser, String domain) {
        if (numberOrUser == null || numberOrUser.contains("@") || TextUtils.isEmpty(domain)) {
            return numberOrUser;
        }
        return numberOrUser + "@" + domain;
    }

    /** The account's own address, user@domain (domain as configured). */
    public static String getAddressWithDomain(@NonNull Account account) {
        return getAddressWithDomain(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain));
    }

    /** The account's own address without the port of its domain. */
    public static String getUserAtDomainForAccount(@NonNull Account account) {
        return getAddressWithDomain(account.getStr(EAccountSetting.UserName), removePortFromDomain(account.getStr(EAccountSetting.Domain)));
    }

    /** An SMS number as sent: separators dropped, a leading '+' and digits kept; numbers with a domain keep only the user part. */
    public static String getSanitizedSMSNumber(@Nullable PhoneNumber rawNumber, @Nullable Account account) {
        return rawNumber == null ? null : getSanitizedSMSNumber(rawNumber.getNumber(), account);
    }

    public static String getSanitizedSMSNumber(String rawNumber, @Nullable Account account) {
        if (rawNumber == null) {
            return null;
        }
        String number = getUsernameFromAddress(rawNumber);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // endregion

    // region accounts and roster

    /** Conversation type → account type: 4 SMS API, 1 and 11 XMPP (one-to-one, group), others SIP (IM, SMS, collaboration). */
    public static EAccountType getAccountTypeFromConversationType(int conversationType) {
        switch (conversationType) {
            case 4:
                return EAccountType.SmsApi;
            case 1:
            case 11:
                return EAccountType.Xmpp;
            default:
                return EAccountType.Sip;
        }
    }

    /** The other enabled accounts of the same type on the same domain (port ignored), where buddies of a dropped account can move. */
    @NonNull
    public static List<Account> getAccListWithSameDomain(@NonNull IAccountsCtrlActions accounts, @NonNull Account account) {
        List<Account> result = new ArrayList<>();
        String domain = removePortFromDomain(account.getStr(EAccountSetting.Domain));
        for (Account other : accounts.getAccounts(account.getType())) {
            if (other != account && other.isEnabled()
                    && !TextUtils.equals(other.getStr(EAccountSetting.Nickname), account.getStr(EAccountSetting.Nickname))
                    && TextUtils.equals(domain, removePortFromDomain(other.getStr(EAccountSetting.Domain)))) {
                result.add(other);
            }
        }
        return result;
    }

    /** The roster of the XMPP account with this nickname, or null when the account or its stack account is missing. */
    @Nullable
    public static XmppRoster getXmppRoster(String accountNickname) {
        XmppAccount xmppAccount = getXmppAccount(accountNickname);
        return xmppAccount == null ? null : XmppApiRoster.get(xmppAccount).getRoster();
    }

    /** The stack's XMPP account of the account with this nickname, or null. */
    @Nullable
    public static XmppAccount getXmppAccount(String accountNickname) {
        Controllers controllers = Controllers.get();
        if (controllers == null || TextUtils.isEmpty(accountNickname)) {
            return null;
        }
        Account account = controllers.accounts.getAccount(accountNickname);
        SipStackManager stack = controllers.base.getSipStackManager();
        if (account == null || account.getType() != EAccountType.Xmpp || stack == null) {
            return null;
        }
        return stack.getRegistrationManager().getXmppAccount(account);
    }

    /** IM and presence are switched on in the settings. */
    public static boolean isImpsEnabled() {
        Controllers controllers = Controllers.get();
        return controllers != null && controllers.settings.getBool(ESetting.ImPresence);
    }

    /** The IM/presence feature is available: bought, where the app sells it through subscription licensing. */
    public static boolean isImpsFeatureEnabled() {
        Controllers controllers = Controllers.get();
        return controllers != null && (!controllers.billing.isSubscriptionLicensingEnabled()
                || controllers.billing.isPurchased(EBillingItem.IMPSFeature));
    }

    // endregion

    // region text

    /** Local midnight at the start of the day holding the given time (for date separators). */
    public static long getLocalMidnightTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** True when the text ends with a surrogate pair (an emoji outside the basic plane), so both chars go together. */
    public static boolean isLast2CharEmoji(CharSequence text) {
        int n = text == null ? 0 : text.length();
        return n >= 2 && Character.isHighSurrogate(text.charAt(n - 2)) && Character.isLowSurrogate(text.charAt(n - 1));
    }

    // endregion
}
