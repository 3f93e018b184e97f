package com.lanvino.common.controller.im.refactoring;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;

import java.util.Collection;

/**
 * Buddy keys name one remote party as seen from one account: "TYPE|account user@domain|address",
 * e.g. "XMPP|me@example.com|bob@example.com".
 */
public final class BuddyKeyUtils {
    static final String SEPARATOR = "|";

    private BuddyKeyUtils() {
    }

    public static String getNewBuddyKey(Participant.EParticipantType type, String accountUserAtDomain, String address) {
        return type.name() + SEPARATOR + accountUserAtDomain + SEPARATOR + address;
    }

    /** The type part is the account type in capitals: XMPP, SIP, SMSAPI (the participant types match). */
    public static String getNewBuddyKey(EAccountType type, String accountUserAtDomain, String address) {
        return type.name().toUpperCase() + SEPARATOR + accountUserAtDomain + SEPARATOR + address;
    }

    /** The key of a roster/SIP buddy: its type, its account's user@domain, its address. */
    public static String getNewBuddyKey(Buddy buddy) {
        EAccountType type = buddy instanceof SipBuddy ? EAccountType.Sip : EAccountType.Xmpp;
        String accountUserAtDomain = "";
        Controllers controllers = Controllers.get();
        if (controllers != null) {
            for (Account account : controllers.accounts.getAccounts(type)) {
                if (buddy.getAccountNickname().equals(account.getStr(EAccountSetting.Nickname))) {
                    accountUserAtDomain = ImpsUtils.getUserAtDomainForAccount(account);
                    break;
                }
            }
        }
        return getNewBuddyKey(type, accountUserAtDomain, buddy.getImAddress());
    }

    /** The account type named by a key's type part, or null for a malformed key. */
    @Nullable
    public static EAccountType getAccountTypeFromBuddyKey(@Nullable String buddyKey) {
        String[] parts = split(buddyKey);
        if (parts != null) {
            for (EAccountType type : EAccountType.values()) {
                if (type.name().equalsIgnoreCase(parts[0])) {
                    return type;
                }
            }
        }
        return null;
    }

    /** The keys joined in the serialized form of a ParticipantsSet. */
    public static String getStringFromBuddyKeys(Collection<String> buddyKeys) {
        return TextUtils.join(",", buddyKeys);
    }

    /** The account part (user@domain) of a key, or null for a malformed key. */
    @Nullable
    public static String getAccountFromNewBuddyKey(@Nullable String buddyKey) {
        String[] parts = split(buddyKey);
        return parts == null ? null : parts[1];
    }

    /** The remote address part of a key, or null for a malformed key. */
    @Nullable
    public static String getImAdressFromNewBuddyKey(@Nullable String buddyKey) {
        String[] parts = split(buddyKey);
        return parts == null ? null : parts[2];
    }

    @Nullable
    private static String[] split(@Nullable String buddyKey) {
        if (buddyKey == null) {
            return null;
        }
        String[] parts = buddyKey.split("\\|", 3);
        return parts.length == 3 ? parts : null;
    }
}
