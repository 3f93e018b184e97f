package com.lanvino.common.controller.im.refactoring;

import android.support.annotation.Nullable;

import com.lanvino.common.util.im.Participant;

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
