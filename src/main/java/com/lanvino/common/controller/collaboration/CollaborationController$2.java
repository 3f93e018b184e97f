package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

/**
 * Calls API listener that ties the lifecycle of the conference call to the monitored VCCS
 * conference of its outer controller.
 */
class CollaborationController$2 extends CallsApiAdapter {
    final CollaborationController this$0;

    CollaborationController$2(CollaborationController controller) {
        this.this$0 = controller;
    }

    @Override
    @SuppressLint({"RxSubscribeOnError"})
    public void onNewCall(@NonNull CallInfo info, boolean flag) {
        if (!this.this$0.isCollabAvailable()) {
            Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
        } else if (this.this$0.mVccsAccount != null && this.this$0.mMonitoredConference != null && this.this$0.mMonitoredConference.getDetails() != null) {
            // Any earlier XMPP account info request is disposed before a new one starts, so only
            // one subscription is held at a time.
            if (this.this$0.isConferenceCall(info.getCallId())) {
                this.this$0.dispose(this.this$0.mXmppAccountInfoDisposable);
                // The subscription has no error handler, which the lint suppression on this method
                // allows. An account id of -1 stands in when no account is set.
                this.this$0.mXmppAccountInfoDisposable = this.this$0.mVccsConferenceApi_rx.getXmppAccountInfo(
                        this.this$0.mVccsAccount == null ? -1 : this.this$0.mVccsAccount.getId(),
                        this.this$0.mMonitoredConference.getHandle(), false).subscribe();
            }

        } else {
            Log.w("CollaborationController", "No conference active, cannot end subscription");
        }
    }

    @Override
    public void onCallEnded(@NonNull CallInfo info, boolean flag) {
        if (!this.this$0.isCollabAvailable()) {
            Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
        } else if (!info.isVccsCall()) {
            // Only VCCS calls are of interest here
        } else if (this.this$0.mVccsAccount != null && this.this$0.mMonitoredConference != null && this.this$0.mMonitoredConference.getDetails() != null) {
            CallData conferenceCall = this.this$0.getConferenceCall();
            Log.d("CollaborationController", "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + info);
            // Only the call whose id matches the conference call leaves the conference. Other VCCS
            // calls ending are ignored.
            if (conferenceCall != null && info.getCallId() == conferenceCall.getCallId()) {
                // If the account is not registered, leaving is deferred to mPendingAccState, which
                // runs once the account state changes.
                if (this.this$0.mVccsAccount.getState() != EAccountState.REGISTERED) {
                    this.this$0.fireOnSelfKicked();
                    // Leave once the account state changes
                    this.this$0.mPendingAccState = () -> {
                        this.this$0.setRecordingCall(false);
                        this.this$0.leaveConference(true);
                    };
                } else {
                    // The account is registered, so leave at once. Recording is switched off
                    // before leaving in both paths.
                    this.this$0.setRecordingCall(false);
                    this.this$0.leaveConference(true);
                }
            }

        } else {
            Log.w("CollaborationController", "No conference active, cannot end subscription");
        }
    }
}
