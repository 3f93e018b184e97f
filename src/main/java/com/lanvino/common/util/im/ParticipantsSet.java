/*
 * Keeps participants in insertion order with duplicates removed by buddy key, since Participant
 * equality compares keys. It converts to and from a string of keys joined by commas, and the
 * string constructor and getSerializedParticipantKeys round-trip any keys that contain no comma.
 * The remaining methods build lists or display strings from the keys or their remote addresses,
 * and getFirstParticipant looks up the first key among the known buddies.
 */
package com.lanvino.common.util.im;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** An ordered set of participants, stored as their buddy keys joined by ",". */
public class ParticipantsSet extends LinkedHashSet<Participant> {
    private static final String SEPARATOR = ",";

    public ParticipantsSet() {
    }

    public ParticipantsSet(@NonNull Collection<Participant> participants) {
        super(participants);
    }

    public ParticipantsSet(String serializedParticipantKeys) {
        if (!TextUtils.isEmpty(serializedParticipantKeys)) {
            // Empty pieces from doubled commas are skipped and repeated keys collapse, so "a,,b,a"
            // yields the participants a and b in that order.
            for (String key : serializedParticipantKeys.split(SEPARATOR)) {
                if (!key.isEmpty()) {
                    add(new Participant(key));
                }
            }
        }
    }

    @NonNull
    /** The key of the first participant, or null for an empty set. */
    public String getFirstParticipantKey() {
        // The first participant is the earliest one still in the set in insertion order.
        return isEmpty() ? null : iterator().next().getBuddyKey();
    }

    /** The buddy of the first participant, or null for an empty set or a key no buddy has. */
    @Nullable
    public Buddy getFirstParticipant() {
        // Also null when no buddy is found for the first key.
        return isEmpty() ? null : Controllers.get().buddy.getBuddyByNewKey(getFirstParticipantKey());
    }

    public List<Participant> getList() {
        return new ArrayList<>(this);
    }

    public Set<String> getSetOfBuddyKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Participant participant : this) {
            keys.add(participant.getBuddyKey());
        }
        return keys;
    }

    public String getSerializedParticipantKeys() {
        List<String> keys = new ArrayList<>(size());
        for (Participant participant : this) {
            keys.add(participant.getBuddyKey());
        }
        // An empty set gives the empty string, which the string constructor reads back as an empty
        // set.
        return TextUtils.join(SEPARATOR, keys);
    }

    /** The participants' user names (their addresses up to the "@"), joined by ", ". */
    @NonNull
    public String getShortParticipantList(@NonNull Context context) {
        List<String> names = new ArrayList<>(size());
        for (Participant participant : this) {
            String address = participant.getRemoteAddress();
            int at = address.indexOf('@');
            // Only an "@" after the first character splits the address: "bob@host" gives "bob",
            // while an address with no "@" or starting with one is kept whole.
            names.add(at > 0 ? address.substring(0, at) : address);
        }
        return TextUtils.join(", ", names);
    }

    /** The remote addresses, joined by ", ". */
    @NonNull
    public String getParticipantsString() {
        List<String> addresses = new ArrayList<>(size());
        for (Participant participant : this) {
            addresses.add(participant.getRemoteAddress());
        }
        return TextUtils.join(", ", addresses);
    }

    public boolean containsRemoteAddress(String remoteAddress) {
        for (Participant participant : this) {
            // Compares each remote address exactly and case-sensitively, stopping at the first
            // match.
            if (participant.getRemoteAddress().equals(remoteAddress)) {
                return true;
            }
        }
        return false;
    }
}
