/*
 * Keeps the list of live calls and tells call-state observers when a call is added or ended,
 * passing its id. When a call ends, a one-line summary is stored, and the most recent one can be
 * read back later. Multi-call features first claim a single running-feature flag through
 * startFeature. If another feature already holds it, they are refused. Each feature reports to a
 * listener, and the listener clears the flag with signalFeatureComplete. An incoming transfer runs
 * as accept, then release the flag, then hold the old call.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the calls and runs the features that act on several of them (split, hold on an incoming
 * transfer). One feature runs at a time; its listener signals the end with signalFeatureComplete.
 */
public class CallManager {
    private static final String TAG = "CallManager";

    /**
     * Also read by IncomingTransferRequestFeatureListenerImpl through its own alias.
     */
    final SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<>();
    /**
     * A copy-on-write list, so loops over the calls work on a snapshot and do not throw if a call
     * is added or removed while they run.
     */
    final List<CallData> mCalls = new CopyOnWriteArrayList<>();
    private final SyncObservableDelegate<ICallManagerObserver> mManagerObservers = new SyncObservableDelegate<>();
    /**
     * One summary per ended call, appended in end order. getCallStatistics(-1) reads the last
     * entry.
     */
    private final List<String> mEndedCallStatistics = new ArrayList<>();
    /**
     * Only read and written inside the synchronized startFeature and signalFeatureComplete.
     */
    private boolean mFeatureRunning;

    /** Ends an incoming-transfer request by holding the call being transferred away from. */
    class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener {
        final SyncObservableDelegate<ICallStateObserver> observers = CallManager.this.observers;
        final CallData call;
        final CallManager callManager = CallManager.this;

        IncomingTransferRequestFeatureListenerImpl(CallData call) {
            this.call = call;
        }

        @Override
        public void executionSuccess(TelephonyFeatureEvent event) {
            // Releases the feature flag before the hold starts. hold does not claim the flag, and
            // its result goes to IncomingTransferHoldListener.
            signalFeatureComplete();
            hold(call, new IncomingTransferHoldListener(this, event));
        }

        @Override
        public void executionFailure(TelephonyFeatureEvent event) {
            // Failure must also release the flag, or every later startFeature call would be
            // refused.
            signalFeatureComplete();
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent event) {
        }
    }

    public void attachObserver(ICallStateObserver observer) {
        observers.attachObserver(observer);
    }

    public void detachObserver(ICallStateObserver observer) {
        observers.detachObserver(observer);
    }

    public void attachManagerObserver(ICallManagerObserver observer) {
        mManagerObservers.attachObserver(observer);
    }

    public void addCall(CallData call) {
        mCalls.add(call);
        // The call is added before observers run, so an observer calling getCall with the id finds
        // it.
        observers.notifyObserver(o -> o.onCallStateChange(call.getCallId()));
    }

    public void endCall(CallData call) {
        // remove returns false for a call that is not kept or has already ended. A repeated
        // endCall therefore adds no second summary and sends no second notification.
        if (mCalls.remove(call)) {
            // The disconnect time is stamped before the summary is built, so the summary's
            // duration stops here instead of at the current time.
            call.setCallDisconnectTimestamp(System.currentTimeMillis());
            mEndedCallStatistics.add(statistics(call));
            observers.notifyObserver(o -> o.onCallStateChange(call.getCallId()));
        }
    }

    public List<CallData> getCalls() {
        // Returns a copy, so callers cannot change the kept list.
        return new ArrayList<>(mCalls);
    }

    public CallData getCall(int callId) {
        for (CallData call : mCalls) {
            if (call.getCallId() == callId) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns false while a feature runs. A caller that gets true must make sure
     * signalFeatureComplete is called later.
     */
    private synchronized boolean startFeature() {
        if (mFeatureRunning) {
            Log.w(TAG, "Another call feature is running");
            return false;
        }
        mFeatureRunning = true;
        return true;
    }

    synchronized void signalFeatureComplete() {
        mFeatureRunning = false;
    }

    /** Takes every call out of the conference; each reports its progress, then the listener is told. */
    public boolean splitCalls(CallFeatureListener listener) {
        if (!startFeature()) {
            return false;
        }
        CallSplitListener split = new CallSplitListener(this, listener);
        boolean any = false;
        for (CallData call : mCalls) {
            if (call.isInConference()) {
                call.setInConference(false);
                // Each call leaving the conference is reported to the split listener as it
                // changes.
                split.executionProgress(new TelephonyFeatureEvent(call));
                any = true;
            }
        }
        // Succeeds if at least one call was in a conference; with none, the listener gets a
        // failure and false is returned.
        if (any) {
            split.executionSuccess(new TelephonyFeatureEvent(null));
        } else {
            split.executionFailure(new TelephonyFeatureEvent(null));
        }
        return any;
    }

    /** The remote side of heldCall asks to transfer us to target: the new call is accepted and heldCall held. */
    public boolean onIncomingTransferRequest(CallData heldCall, CallData target) {
        if (!startFeature()) {
            return false;
        }
        IncomingTransferRequestFeatureListenerImpl impl = new IncomingTransferRequestFeatureListenerImpl(heldCall);
        // Refused when there is no target or heldCall cannot be transferred, which includes
        // heldCall being in a conference. The failure path still releases the flag.
        if (target == null || !heldCall.isTransferPossible()) {
            impl.executionFailure(new TelephonyFeatureEvent(target));
            return false;
        }
        // Adds the target only if it is not already kept, so the list holds no duplicate.
        if (!mCalls.contains(target)) {
            mCalls.add(target);
        }
        impl.executionSuccess(new TelephonyFeatureEvent(target));
        return true;
    }

    public void hold(CallData call, CallFeatureListener listener) {
        // A call that is not kept is reported as terminated and left unchanged.
        if (!mCalls.contains(call)) {
            listener.callTerminated(new CallFeatureEvent(call));
            return;
        }
        call.setOnHold(true);
        listener.featureCompleted(new CallFeatureEvent(call));
    }

    void fireOnMediaStatusUpdated(final int callId, final ICallManagerObserver.EMediaType mediaType) {
        mManagerObservers.notifyObserver(new INotificationAction<ICallManagerObserver>() {
            public void execute(ICallManagerObserver observer) {
                observer.onMediaStatusUpdated(callId, mediaType);
            }
        });
    }

    public boolean isPartOfActiveCallRecording(int callId) {
        CallData call = getCall(callId);
        return call != null && call.isRecording();
    }

    public boolean stopCallRecording(int callId) {
        CallData call = getCall(callId);
        if (call == null || !call.isRecording()) {
            return false;
        }
        call.setRecording(false);
        return true;
    }

    /** Statistics of a current call, or with -1 of the last call that ended; "" when there is none. */
    public String getCallStatistics(int callId) {
        if (callId == -1) {
            // With no ended call yet, -1 gives "" instead of failing on an empty list.
            return mEndedCallStatistics.isEmpty() ? "" : mEndedCallStatistics.get(mEndedCallStatistics.size() - 1);
        }
        CallData call = getCall(callId);
        return call == null ? "" : statistics(call);
    }

    public String getVoiceQualityMonitorReport() {
        StringBuilder sb = new StringBuilder();
        for (CallData call : mCalls) {
            sb.append(statistics(call)).append('\n');
        }
        return sb.toString();
    }

    private static String statistics(CallData call) {
        // A call with no disconnect time is measured up to now, and an unanswered call counts as
        // answered at its end time, so it lasts 0s. For example, answered at 10000 and
        // disconnected at 75500 gives (75500 - 10000) / 1000 = 65s. Integer division drops the
        // leftover milliseconds.
        long end = call.getCallDisconnectTimestamp() > 0 ? call.getCallDisconnectTimestamp() : System.currentTimeMillis();
        long answered = call.getCallAnswerTimestamp() > 0 ? call.getCallAnswerTimestamp() : end;
        // Direction 1 prints "in"; any other value prints "out".
        return "Call " + call.getCallId() + " " + (call.getDirection() == 1 ? "in" : "out") + " " + call.getRemoteUserWithDomain()
                + " account=" + call.getAccountNickname() + " duration=" + (end - answered) / 1000 + "s hold=" + call.getOnHold();
    }
}
