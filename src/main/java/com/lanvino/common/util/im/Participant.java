package com.lanvino.common.util.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.ImpsUtils;

import java.util.Locale;


/** One party of a conversation or chat room, named by its buddy key. */
public class Participant {
    public enum EParticipantType {
        XMPP,
        SIP,
        SMSAPI
    }

    @NonNull
    private final String mBuddyKey;

    public Participant(@NonNull String buddyKey) {
        mBuddyKey = buddyKey;
    }

    @NonNull
    public String getBuddyKey() {
        return mBuddyKey;
    }

    /** The remote address the key names, or the key itself when it is no buddy key. */
    @NonNull
    public String getRemoteAddress() {
        // "TYPE|account|address" (BuddyKeyUtils' form), parsed here so this class needs no buddy types
        String[] parts = mBuddyKey.split("\\|", 3);
        return parts.length == 3 ? parts[2] : mBuddyKey;
    }

    /** The same buddy key (callers name it both ways). */
    @NonNull
    public String getKey() {
        return mBuddyKey;
    }

    /** The user@domain of the account the key belongs to, or null when the key names none. */
    @Nullable
    public String getAccount() {
        String[] parts = mBuddyKey.split("\\|", 3);
        return parts.length == 3 ? parts[1] : null;
    }

    /** The kind of account the key belongs to, or null when the key names none. */
    @Nullable
    public EParticipantType getType() {
        int end = mBuddyKey.indexOf('|');
        try {
            return end < 0 ? null : EParticipantType.valueOf(mBuddyKey.substring(0, end).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The buddy's display name, or the user part of the address when no buddy has this key. */
    @NonNull
    public String getName() {
        Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(mBuddyKey);
        String name = buddy != null ? buddy.getDisplayName() : null;
        return TextUtils.isEmpty(name) ? ImpsUtils.getUsernameFromAddress(getRemoteAddress()) : name;
    }

    /** True unless a buddy with this key is known to be online. */
    public boolean isOffline() {
        Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(mBuddyKey);
        return buddy == null || buddy.getPresence() == null || buddy.getPresence().isStatusOffline();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Participant && mBuddyKey.equals(((Participant) o).mBuddyKey));
    }

    @Override
    public int hashCode() {
        return mBuddyKey.hashCode();
    }

    @Override
    public String toString() {
        return mBuddyKey;
    }
}
