/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): VCCS accounts and conferences. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipVccsConferenceHandler;
import com.counterpath.sdk.pb.VccsAccount;
import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No bridge behind it: an account with a WebSocket URL registers; subscribing with a conference code
 * makes the subscriber a participant of that conference (kept here per code, so a second subscriber
 * sees the first); each change is reported to every handler on the SDK thread.
 */
public class SipVccsConferenceApi {
    /**
     * Account states are stored as the numbers 0 to 3, which index these names for failure text.
     * Every event is handed to SdkThread.post in the order it occurs.
     */
    private static final String[] STATE_NAMES = {"unregistered", "registering", "registered", "unregistering"};

    private final List<SipVccsConferenceHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> mAccountStates = new HashMap<>();
    private final Map<Integer, String> mAccountUrls = new HashMap<>();
    /** Conference handle → code; code → participants. */
    private final Map<Integer, String> mCodes = new HashMap<>();
    private final Map<Integer, Integer> mOwnParticipant = new HashMap<>();
    /**
     * This map is static, so conferences are shared by every instance in the process. A code's
     * list is never removed, even after its last participant leaves.
     */
    private static final Map<String, List<VccsConference.ParticipantStatus>> sConferences = new HashMap<>();

    public void addHandler(SipVccsConferenceHandler handler) {
        if (!mHandlers.contains(handler)) mHandlers.add(handler);
    }

    public void removeHandler(SipVccsConferenceHandler handler) {
        mHandlers.remove(handler);
    }

    public synchronized int createAccount(String webSocketUrl, String group, String user, String password, String displayName, String xmppAddress) {
        int id = SdkThread.nextHandle();
        mAccountStates.put(id, 0);
        mAccountUrls.put(id, webSocketUrl == null ? "" : webSocketUrl);
        return id;
    }

    /** Registers when the account has a WebSocket URL; otherwise it falls back to unregistered. */
    public synchronized void enable(int accountId) {
        if (!mAccountStates.containsKey(accountId)) return;
        reportState(accountId, 1);
        reportState(accountId, mAccountUrls.get(accountId).isEmpty() ? 0 : 2);
    }

    public synchronized void disable(int accountId) {
        if (!mAccountStates.containsKey(accountId)) return;
        reportState(accountId, 3);
        reportState(accountId, 0);
    }

    /** Subscribes to the conference with this code; returns its handle, or -1 when the account is not registered. */
    public synchronized int subscribe(int accountId, String subscriptionCode, String displayName, String sipAddress, int capabilities) {
        Integer state = mAccountStates.get(accountId);
        if (state == null || state != 2 || subscriptionCode == null || subscriptionCode.isEmpty()) {
            final VccsConference.OnError error = new VccsConference.OnError().setReason(
                    state == null ? "unknown account" : state != 2 ? "account " + STATE_NAMES[state] : "no conference code");
            post(h -> h.onSubscribeFailure(accountId, error));
            return -1;
        }
        int handle = SdkThread.nextHandle();
        mCodes.put(handle, subscriptionCode);
        List<VccsConference.ParticipantStatus> participants = sConferences.get(subscriptionCode);
        if (participants == null) {
            participants = new ArrayList<>();
            sConferences.put(subscriptionCode, participants);
        }
        int number = 1;
        // The new number is one above the highest one held. With numbers 1 and 3 present, the next
        // is 4, so a freed number is reused only when it was the highest.
        for (VccsConference.ParticipantStatus p : participants) number = Math.max(number, p.getParticipantNumber() + 1);
        // The first subscriber hosts the conference and moderates it.
        participants.add(new VccsConference.ParticipantStatus().setParticipantNumber(number).setCallStatus(1)
                .setDisplayName(displayName).setSipAddress(sipAddress).setIsModerator(participants.isEmpty()));
        mOwnParticipant.put(handle, number);
        final VccsConference.OnSubscribe subscribed = new VccsConference.OnSubscribe().setConferenceHandle(handle).setParticipantNumber(number);
        final VccsConference.OnConferenceDetails details = new VccsConference.OnConferenceDetails().setConferenceHandle(handle)
                .setTitle(subscriptionCode).setBridgeSip(subscriptionCode + "@" + bridge(accountId)).setLive(true);
        post(h -> h.onSubscribeSuccess(accountId, subscribed));
        post(h -> h.onConferenceDetails(accountId, details));
        reportParticipants(accountId, subscriptionCode);
        return handle;
    }

    public synchronized void unsubscribe(int accountId, int handle) {
        String code = mCodes.remove(handle);
        Integer own = mOwnParticipant.remove(handle);
        if (code == null) return;
        List<VccsConference.ParticipantStatus> participants = sConferences.get(code);
        for (int i = participants.size() - 1; i >= 0; i--) {
            if (own != null && participants.get(i).getParticipantNumber() == own) participants.remove(i);
        }
        if (!participants.isEmpty() && !participants.get(0).getIsModerator()) participants.get(0).setIsModerator(true);
        reportParticipants(accountId, code);
    }

    /** The bridge's host, from the account's WebSocket URL. */
    private String bridge(int accountId) {
        String url = mAccountUrls.get(accountId);
        try {
            String host = url == null ? null : new java.net.URI(url).getHost();
            return host == null ? "" : host;
        } catch (java.net.URISyntaxException e) {
            return "";
        }
    }

    /** The conference's chat room: "<code>@conference.<bridge>". */
    public synchronized void getXmppAccountInfo(int accountId, int handle) {
        String code = mCodes.get(handle);
        if (code == null) {
            final VccsConference.OnError error = new VccsConference.OnError().setConferenceHandle(handle).setReason("not subscribed");
            post(h -> h.onXmppAccountInfoFailure(accountId, error));
            return;
        }
        final VccsConference.OnXmppAccountInfo info = new VccsConference.OnXmppAccountInfo().setConferenceHandle(handle)
                .setRoomJid(code.toLowerCase() + "@conference." + bridge(accountId));
        post(h -> h.onXmppAccountInfo(accountId, info));
    }

    private void reportParticipants(int accountId, String code) {
        final VccsConference.OnParticipantListUpdated event = new VccsConference.OnParticipantListUpdated();
        event.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent().addAll(sConferences.get(code));
        post(h -> h.onParticipantListUpdated(accountId, event));
    }

    private void reportState(int accountId, int newState) {
        int old = mAccountStates.put(accountId, newState);
        final VccsAccount.VccsAccountStateChangedEvent event = new VccsAccount.VccsAccountStateChangedEvent().setOldState(old).setNewState(newState);
        post(h -> h.onAccountStateChanged(accountId, event));
    }

    private interface Call {
        void on(SipVccsConferenceHandler h);
    }

    private void post(Call call) {
        SdkThread.post(() -> {
            for (SipVccsConferenceHandler h : mHandlers) call.on(h);
        });
    }
}
