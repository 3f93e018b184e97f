package com.lanvino.common.util.im;

import android.support.annotation.NonNull;


/** One party of a conversation or chat room, named by its buddy key. */
public class Participant {
    public enum EParticipantType {
        XMPP,
        SIP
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
