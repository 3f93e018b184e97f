package com.lanvino.common.controller.im.refactoring;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.im.Participant;

import java.util.Collection;
import java.util.Locale;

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

    /** The same key built from an account type ("XMPP", "SIP", "SMSAPI"). */
    public static String getNewBuddyKey(EAccountType type, String accountUserAtDomain, String address) {
        return type.name().toUpperCase(Locale.US) + SEPARATOR + accountUserAtDomain + SEPARATOR + address;
    }

    /** What a buddy key is built from (the buddy list's Buddy is one). */
    public interface IKeyedBuddy {
        EAccountType getKeyAccountType();

        /** The user@domain of the buddy's account. */
        String getKeyAccountUserAtDomain();

        String getImAddress();
    }

    /** The key of a buddy: its account type, its account's user@domain and its address. */
    public static String getNewBuddyKey(@NonNull IKeyedBuddy buddy) {
        return getNewBuddyKey(buddy.getKeyAccountType(), buddy.getKeyAccountUserAtDomain(), buddy.getImAddress());
    }

    /** The account type named by a key, or null for a malformed key. */
    @Nullable
    public static EAccountType getAccountTypeFromBuddyKey(@Nullable String buddyKey) {
        String[] parts = split(buddyKey);
        return parts == null ? null : EAccountType.valueOfIgnoreCase(parts[0]);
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
