/*
 * Handles the remote debug "call" command. The regex built in providePattern admits one of seven
 * subcommands, and execute dispatches on the parsed subcommand word to a handler. The handlers
 * place, answer, end or record calls through the phone controller taken from mController, or build
 * statistics text from the SIP stack's CallManager. Results go back to the remote debug client
 * through mRemoteDebugController as responses, errors or status messages. The weakly held SIP
 * stack manager is read only on the stats and vqmon paths; every other path works through the
 * controller.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class CallCommand extends RemoteDebugCommand {

    /**
     * These subcommand words appear both in the regex and as the switch labels in execute, so
     * renaming one changes both what text matches and what gets dispatched.
     */
    private static final String AUDIO_COMMAND = "audio";
    private static final String VIDEO_COMMAND = "video";
    private static final String ANSWER_COMMAND = "answer";
    private static final String TERMINATE_COMMAND = "terminate";
    private static final String RECORD_COMMAND = "record";
    private static final String STATS_COMMAND = "stats";
    private static final String VQMON_COMMAND = "vqmon";

    /**
     * A weak reference does not keep the stack manager reachable; getCallStatsString and
     * getVoiceQualityMonitorReport dereference it with get() each time they run.
     */
    private WeakReference<SipStackManager> mSipStackManagerWeakReference;

    public CallCommand(SipStackManager sipStackManager, @NonNull IController controller,
                       @NonNull Context context, @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
        mSipStackManagerWeakReference = new WeakReference<>(sipStackManager);
    }

    @Override
    protected void providePattern() {
        // The pattern expands to
        // call\s+(audio\s+\S+|video\s+\S+|answer|terminate|record|stats|vqmon). For example, "call
        // audio 1234" and "call stats" match, while "call audio" with no target does not, because
        // audio and video require one non-space token.
        mPattern = "call" + "\\s+(" + AUDIO_COMMAND + "\\s+\\S+|" + VIDEO_COMMAND + "\\s+\\S+|" + ANSWER_COMMAND
                + "|" + TERMINATE_COMMAND + "|" + RECORD_COMMAND + "|" + STATS_COMMAND + "|" + VQMON_COMMAND + ")";
    }

    @Override
    public void execute() throws RemoteDebugException {

        // The code reads index 1 as the subcommand word and, for audio and video only, index 2 as
        // the number or user name that the pattern's \S+ captured.
        switch (mCommandToExecute[1]) {
            case AUDIO_COMMAND:
                handleAudioCall(mContextRef.get(), mCommandToExecute[2]);
                break;
            case VIDEO_COMMAND:
                handleVideoCall(mContextRef.get(), mCommandToExecute[2]);
                break;
            case ANSWER_COMMAND:
                handleCallAnswering();
                break;
            case TERMINATE_COMMAND:
                handleCallTermination(mContextRef.get());
                break;
            case RECORD_COMMAND:
                handleCallRecording();
                break;
            case STATS_COMMAND:
                handleStats(mContextRef.get());
                break;
            case VQMON_COMMAND:
                handleVoiceQualityMon(mContextRef.get());
                break;
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }
    }

    private void handleVoiceQualityMon(@NonNull Context context) throws RemoteDebugException {
        mRemoteDebugController.sendResponse(getVoiceQualityMonitorReport(context));
    }

    /**
     * If CallManager returns an empty report, the localized tHdaVoiceQualityReportError text
     * follows the header; otherwise the report follows it verbatim.
     */
    private String getVoiceQualityMonitorReport(@NonNull Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        CallManager callManager = mSipStackManagerWeakReference.get().getCallManager();

        stringBuilder.append("\nVoice quality monitor report\n\n");
        String callStatsAsOneString = callManager.getVoiceQualityMonitorReport();
        if (callStatsAsOneString.isEmpty()) {
            stringBuilder.append(context.getString(R.string.tHdaVoiceQualityReportError));

        } else {
            stringBuilder.append(callStatsAsOneString);
        }
        return stringBuilder.toString();
    }

    private void handleStats(@NonNull Context context) throws RemoteDebugException {
        mRemoteDebugController.sendResponse(getCallStatsString(context));
    }

    private void handleCallRecording() throws RemoteDebugException {
        ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        // When the FeatureCallRecording setting is off, the client gets a plain response rather
        // than an error, and the phone controller is not consulted.
        if (!settingsCtrl.getBool(ESetting.FeatureCallRecording)) {
            Log.d(LOG_TAG, "Recording is not supported in current build");
            mRemoteDebugController.sendResponse("Recording is not supported in current build" + "\n");
            return;
        }

        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // The command acts as a toggle: turning recording on is tried first, so when both checks
        // pass, recording is turned on rather than off.
        if (phoneCtrlEvents.isTurnOnRecordingPossible()) {
            phoneCtrlEvents.turnOnCallRecording(3);
        } else if (phoneCtrlEvents.isTurnOffRecordingPossible()) {
            phoneCtrlEvents.turnOffCallRecording();
        } else {
            Log.d(LOG_TAG, "Turning on/off call recording is not possible. Call(s) are on local or remote hold.");
            mRemoteDebugController.sendError("The call is already being recorded, or there are no active calls" + "\n");
        }
    }

    private void handleAudioCall(@NonNull Context context, String number) {
        handleCall(context, number, false);
    }

    private void handleVideoCall(@NonNull Context context, String number) {
        handleCall(context, number, true);
    }

    private void handleCall(@NonNull Context context, String number, boolean isVideoCall) {

        // A target is rejected only when it fails both checks, so a value that is a valid user
        // name or a valid phone number goes on to dialing.
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            try {
                // For a rejected target the client still receives the dialing, started and
                // finished lines in one response, followed by a PHONE warning status built from
                // tDialNumberIncorrect1 with its HTML markup stripped by Html.fromHtml.
                String statustext1 = "Call status Dialing\n" + (isVideoCall ? "Video call" : "Call") + " started\nCall Finished\n";
                mRemoteDebugController.sendResponseNewThread(statustext1);
            } catch (RemoteDebugException e) {
                Log.d(LOG_TAG, "Send response error: ", e);
            }
            String statusMessage = Html.fromHtml(context.getString(R.string.tDialNumberIncorrect1)).toString();
            RemoteDebugStatusMessage statusMessage1 = new RemoteDebugStatusMessage(context, statusMessage,
                    RemoteDebugStatusMessage.ECategory.PHONE, RemoteDebugStatusMessage.EType.WARNING);
            mRemoteDebugController.statusChanged(statusMessage1, EHdaConnectionStatus.UNDEFINED);
            return;
        }

        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // Video calls go through callVideo; audio calls go through call with the Generic call
        // type. Both get empty strings for their extra text arguments.
        boolean isCallSuccessful = isVideoCall ? phoneCtrlEvents.callVideo(number, "", false) : phoneCtrlEvents.call(number, "", "", CallData.ECallType.Generic);
        String statusText = "";

        // Nothing is sent to the client when the call starts; only a failure produces a response.
        if (!isCallSuccessful) {
            // The controller's last error description, when present, is put on its own line ahead
            // of the fixed failure line. For example, with the description "Busy" the client
            // receives "Busy\nCall failed to start\n".
            String errorDescription = phoneCtrlEvents.getLastError() != null ? phoneCtrlEvents.getLastError().getDescription() + "\n" : "";
            statusText += errorDescription + "Call failed to start\n";
            try {
                mRemoteDebugController.sendResponseNewThread(statusText);
            } catch (RemoteDebugException e) {
                Log.d(LOG_TAG, "Send response error: ", e);
            }
        }
    }

    private void handleCallAnswering() throws RemoteDebugException {

        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        ArrayList<CallData> callList = phoneCtrlEvents.getCallListCopy();
        CallData incomingCallData = null;

        if (!callList.isEmpty()) {

            // Answering requires exactly one call in the list. With two or more calls the client
            // gets the same "No incoming call" reply as when the list is empty.
            if (callList.size() != 1) {
                Log.w(LOG_TAG, "Other types of calls are not supported.");
                mRemoteDebugController.sendResponse("No incoming call\n");
                return;
            }
            // The state test below groups as INCOMING || (EARLY && direction 1), because && binds
            // tighter than ||. A call in STATE_INCOMING is therefore accepted whatever its
            // direction, while an early call must also have direction 1.
            incomingCallData = callList.get(0);

            // Direction 1 marks an incoming call
            if (incomingCallData != null && (incomingCallData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING
                    || incomingCallData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY
                    && incomingCallData.getDirection() == 1)) {

                // Anything thrown by accepting is logged and reported to the client as an error;
                // "Call answered" is sent only when accepting succeeds.
                try {
                    phoneCtrlEvents.incomingVoipCallAccepted(incomingCallData.getCallId());
                } catch (Throwable th) {
                    Log.e(LOG_TAG, "Unable to handle user action: " + th.getMessage());
                    mRemoteDebugController.sendError("Unable to answer the call\n");
                    return;
                }
                mRemoteDebugController.sendResponse("Call answered\n");

            } else {
                Log.e(LOG_TAG, "The call is null, or it's not in STATE_INCOMING/STATE_EARLY.");
                mRemoteDebugController.sendResponse("No incoming call\n");
            }
        } else {
            mRemoteDebugController.sendResponse("No incoming call\n");
        }
    }

    private void handleCallTermination(@NonNull Context context) throws RemoteDebugException {
        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // A call count of zero skips all lookups and only sends "No active calls".
        if (phoneCtrlEvents.getCallCount() > 0) {

            // A pending incoming call is declined in preference to hanging up the active call,
            // provided getIncomingCall actually returns one.
            boolean isIncomingCallForDecline = (phoneCtrlEvents.isIncomingCallInProgress() && phoneCtrlEvents.getIncomingCall() != null);
            CallData callData = isIncomingCallForDecline ? phoneCtrlEvents.getIncomingCall() : phoneCtrlEvents.getActiveCall();
            boolean isCallCanceled = false;

            if (callData != null) {
                if (isIncomingCallForDecline) {
                    try {
                        phoneCtrlEvents.incomingVoipCallDeclined(callData.getCallId());
                        // The call is flagged cancelled only after the decline call returns. If it
                        // throws, isCallCanceled stays false and the error status below is raised.
                        callData.setCallCancelled(true);
                        isCallCanceled = true;
                    } catch (Throwable th) {
                        Log.e(LOG_TAG, "Incoming call decline error - ", th);
                    }
                } else {
                    isCallCanceled = phoneCtrlEvents.hangup(callData.getCallId());
                }
            }

            // This also fires when neither an incoming nor an active call was found. In that case
            // an ERROR status built from tPhoneTabCallError is raised.
            if (!isCallCanceled) {
                String errorMessage = context.getString(R.string.tPhoneTabCallError);
                RemoteDebugStatusMessage statusMessage = new RemoteDebugStatusMessage(context, errorMessage,
                        RemoteDebugStatusMessage.ECategory.PHONE, RemoteDebugStatusMessage.EType.ERROR);
                mRemoteDebugController.statusChanged(statusMessage, EHdaConnectionStatus.UNDEFINED);
            }

            // This response is sent whether or not cancelling succeeded; failure is reported only
            // through the status message above.
            mRemoteDebugController.sendResponse("Call terminated\n");
        } else {
            mRemoteDebugController.sendResponse("No active calls\n");
        }
    }

    private String getCallStatsString(@NonNull Context context) {
        String callStatsAsOneString;
        CallManager callManager = mSipStackManagerWeakReference.get().getCallManager();
        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        ArrayList<CallData> callDataList = phoneCtrlEvents.getCallListCopy();

        // With calls in progress, each call's statistics are listed; otherwise the statistics for
        // the last call are requested.
        if (!callDataList.isEmpty()) {
            callStatsAsOneString = extractCallStatsFromCurrentCalls(callManager, callDataList);
        } else {
            // No current calls: ask for the statistics of the last call
            callStatsAsOneString = callManager.getCallStatistics(-1);
            String callStatsText = null;

            // For example, a result of "x" becomes "\nCall statistics\n\nx", while an empty or
            // null result leaves callStatsText null and falls through to the localized
            // tHdaCallStatsError text.
            if (!TextUtils.isEmpty(callStatsAsOneString)) {
                callStatsText = "\nCall statistics\n\n" + callStatsAsOneString;
            }
            if (TextUtils.isEmpty(callStatsText)) {
                callStatsAsOneString = context.getString(R.string.tHdaCallStatsError);
            } else {
                callStatsAsOneString = callStatsText;
            }
        }
        return callStatsAsOneString;
    }

    private String extractCallStatsFromCurrentCalls(CallManager callManager, Iterable<CallData> callDataList) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;

        for (CallData call : callDataList) {
            // The counter advances before the null check, so numbers follow list positions. For
            // example, [a, null] yields "Call 1 statistics:" followed by a's stats, then "Call 2
            // is null. No stats to retrieve".
            i++;
            if (call == null) {
                String s = String.format(Locale.getDefault(), "\n\nCall %d is null. No stats to retrieve", i);
                stringBuilder.append(s);
                continue;
            }
            String s = String.format(Locale.getDefault(), "\n\nCall %d statistics:\n", i);
            stringBuilder.append(s);
            s = callManager.getCallStatistics(call.getCallId());
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }
}
