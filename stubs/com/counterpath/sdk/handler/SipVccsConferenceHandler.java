/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): VCCS conference callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.pb.VccsAccount;
import com.counterpath.sdk.pb.VccsConference;

public interface SipVccsConferenceHandler {
    /** Every callback returns 0 when handled. */
    int onAccountStateChanged(int accountId, VccsAccount.VccsAccountStateChangedEvent event);

    int onSubscribeSuccess(int accountId, VccsConference.OnSubscribe event);

    int onSubscribeFailure(int accountId, VccsConference.OnError event);

    int onConferenceDetails(int accountId, VccsConference.OnConferenceDetails event);

    int onParticipantListUpdated(int accountId, VccsConference.OnParticipantListUpdated event);

    int onXmppAccountInfo(int accountId, VccsConference.OnXmppAccountInfo event);

    int onXmppAccountInfoFailure(int accountId, VccsConference.OnError event);

    class SipVccsConferenceAdapter implements SipVccsConferenceHandler {
        @Override public int onAccountStateChanged(int accountId, VccsAccount.VccsAccountStateChangedEvent event) { return 0; }
        @Override public int onSubscribeSuccess(int accountId, VccsConference.OnSubscribe event) { return 0; }
        @Override public int onSubscribeFailure(int accountId, VccsConference.OnError event) { return 0; }
        @Override public int onConferenceDetails(int accountId, VccsConference.OnConferenceDetails event) { return 0; }
        @Override public int onParticipantListUpdated(int accountId, VccsConference.OnParticipantListUpdated event) { return 0; }
        @Override public int onXmppAccountInfo(int accountId, VccsConference.OnXmppAccountInfo event) { return 0; }
        @Override public int onXmppAccountInfoFailure(int accountId, VccsConference.OnError event) { return 0; }
    }
}
