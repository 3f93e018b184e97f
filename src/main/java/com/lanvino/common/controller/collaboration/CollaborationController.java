/*
 * Runs at most one VCCS collaboration session at a time. startCollaboration parses a link, builds
 * a conference and an account through the entity manager, and creates and enables that account in
 * the SDK. VccsHandler then subscribes once the account reports REGISTERED, stores the conference
 * handle and own participant number, and keeps details and participants current.
 * ConferenceCallListener watches calls and, when the conference call ends, leaves at once or after
 * the next account state change. leaveConference resets the session state under the controller's
 * lock, then unsubscribes and disables the account; most remaining methods keep local moderator
 * and screen-share values.
 */
package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.SipVccsConferenceApi;
import com.counterpath.sdk.handler.SipVccsConferenceHandler;
import com.counterpath.sdk.pb.VccsAccount;
import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager;
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo;
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest;
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;
import kotlin.Unit;

/**
 * VCCS collaboration: joins the conference of a link on a VCCS account through the SDK, follows its
 * details and participants, and ties the conference call's lifecycle to it (ConferenceCallListener,
 * registered on the calls API).
 */
public class CollaborationController extends RCtrlBase<ICollaborationObserver, ICollaborationActions>
		implements ICollaborationActions {

	private static final String TAG = "CollaborationController";

	/**
	 * The SDK conference API; the reactive wrapper built in the constructor uses this same
	 * instance, and VccsHandler is attached to it.
	 */
	final SipVccsConferenceApi mVccsConferenceApi = new SipVccsConferenceApi();
	private final SipVccsAccountApi mVccsAccountApi = new SipVccsAccountApi();
	final ReactiveCollabApi mVccsConferenceApi_rx;
	private final VccsHandler mVccsHandler = new VccsHandler();
	private final ConferenceCallListener mCallsListener = new ConferenceCallListener();

	private ISettingsCtrlActions mSettings;
	private ConferenceEntityManager mEntityManager;
	private IPhoneCtrlEvents mPhone;

	/**
	 * The current session's account and conference. They are set together under the controller's
	 * lock and cleared together by leaveConference; elsewhere they are copied into locals before
	 * use.
	 */
	SimpleVccsAccount mVccsAccount;
	SimpleVccsConference mMonitoredConference;
	/**
	 * The one pending XMPP account info subscription; each new request disposes the previous one
	 * first.
	 */
	Disposable mXmppAccountInfoDisposable;
	/** Runs once when the VCCS account state next changes. */
	Runnable mPendingAccState;

	/**
	 * Set through the reactive API's callback given in the constructor, and cleared by
	 * leaveConference.
	 */
	private volatile CollabXmppChatInfo mConferenceChatInfo;
	/**
	 * Replaced with a new list on each change rather than modified by this class, so a list
	 * already handed to an observer is not changed here.
	 */
	private volatile List<VccsConference.ParticipantStatus> mParticipants = Collections.emptyList();
	private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();
	private CallData mConferenceCall;
	private boolean mRecordingCall;
	private boolean mMuteAll;
	private boolean mLockBridgeMute;
	private boolean mNetworkMuted;
	private boolean mNetworkRecording;
	/**
	 * Starts true and, like mVideoLayout, is not reset by leaveConference, so it carries over to
	 * the next conference.
	 */
	private boolean mChime = true;
	/**
	 * Stored as the layout's ordinal, starting at the grid layout.
	 */
	private int mVideoLayout = VccsConference.VideoLayout.VideoLayout_Grid.ordinal();
	/**
	 * -1 means unassigned for the video floor, the screen-share presenter and the own participant
	 * number alike; leaveConference resets all three to -1.
	 */
	private int mVideoFloor = -1;
	private int mScreenSharePresenter = -1;
	private volatile int mOwnParticipantNumber = -1;

	public CollaborationController(@NonNull Context context) {
		super(context);
		// The wrapper reads the current account's XMPP address when it needs it, giving an empty
		// string with no account. It hands chat info back through the callback, which stores it in
		// mConferenceChatInfo.
		mVccsConferenceApi_rx = new ReactiveCollabApiImpl(mVccsConferenceApi,
				() -> mVccsAccount != null ? mVccsAccount.getXmppAddress() : "",
				info -> {
					mConferenceChatInfo = info;
					// The Kotlin callback returns Unit, so the Java lambda must return
					// Unit.INSTANCE.
					return Unit.INSTANCE;
				});
		// The handler stays attached for the controller's whole life and is removed in
		// onDestroyCtrl.
		mVccsConferenceApi.addHandler(mVccsHandler);
	}

	@Override
	public ICollaborationActions getEvents() {
		return this;
	}

	@Override
	public CollaborationController getObservable() {
		return this;
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		// mSettings is set here, so isCollabAvailable reads false until onStartCtrl has run.
		// onStackManagerInitialized would pass null settings to the entity manager if it ran
		// first.
		mSettings = controller.getSettingsCtrl().getEvents();
		mPhone = controller.getPhoneCtrl().getEvents();
		// The listener added here is removed in onDestroyCtrl.
		mPhone.getCallsApi().addListener(mCallsListener);
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
		super.onStackManagerInitialized(stackMgr);
		IAccountsCtrlActions accounts = getController().getAccountsCtrl().getEvents();
		// Without this entity manager, startCollaboration returns false, so no session can start
		// before the stack manager is initialized.
		mEntityManager = new ConferenceEntityManagerImpl(getContext(), mSettings, accounts, SipAccountApi.get(stackMgr.getSipPhone()));
	}

	@Override
	public void onDestroyCtrl() {
		if (mPhone != null) {
			// mPhone is null if the controller never started, in which case there is no listener
			// to remove.
			mPhone.getCallsApi().removeListener(mCallsListener);
		}
		dispose(mXmppAccountInfoDisposable);
		// Leaves without notifying observers and before the handler is detached; handler callbacks
		// for the old account are then ignored because mVccsAccount is null.
		leaveConference(false);
		mVccsConferenceApi.removeHandler(mVccsHandler);
		super.onDestroyCtrl();
	}

	// region conference

	/** Collaboration needs a VCCS server configured. */
	@Override
	public boolean isCollabAvailable() {
		// Null settings (before onStartCtrl) and an empty VccsUrl both read as unavailable.
		return mSettings != null && !TextUtils.isEmpty(mSettings.getStr(ESetting.VccsUrl));
	}

	/**
	 * Joins the conference of the link (null: the user's hosted conference, at the VCCS URL of the settings): a VCCS
	 * account is created and enabled, the subscription follows once it registers.
	 */
	@Override
	public boolean startCollaboration(Uri link) {
		// Returns false before any state changes when collaboration is unavailable, no entity
		// manager exists yet, or the link cannot be parsed; the current session stays untouched.
		if (!isCollabAvailable() || mEntityManager == null) {
			return false;
		}
		if (link == null) {
			// With no link, the hosted conference at the configured VccsUrl is joined;
			// isCollabAvailable has just checked that this setting is not empty.
			link = Uri.parse(mSettings.getStr(ESetting.VccsUrl));
		}
		SipVccsAccountApi.CrackVCCSURLResult parts = parseLink(link.toString());
		if (parts == null) {
			Log.w(TAG, "startCollaboration: not a conference link " + link);
			return false;
		}
		// Any earlier session is dropped silently first, so only one account and conference are
		// monitored.
		leaveConference(false);
		LinkInfo linkInfo = new LinkInfo(link.toString(), parts.getWebSocketURL(), parts.getServerName(),
				parts.getPortNumber(), parts.getGroupName(), parts.getSubscriptionCode());
		SimpleVccsConference conference = mEntityManager.createConference(linkInfo);
		SimpleVccsAccount account = mEntityManager.createCollabAccount(conference);
		// The SDK returns the account id used by every later call and by the handler's isOwn
		// check.
		account.setId(mVccsConferenceApi.createAccount(account.getWebSocketURL(), account.getGroup(), account.getUser(),
				account.getPassword(), account.getDisplayName(), account.getXmppAddress()));
		// The pair is set under the same lock that leaveConference takes, so a leave never clears
		// one of them while the other is being set.
		synchronized (this) {
			mMonitoredConference = conference;
			mVccsAccount = account;
		}
		Log.d(TAG, "startCollaboration " + conference.getSubscriptionCode() + " on account " + account.getId());
		// Enabling only starts registration; the subscription is sent from onAccountStateChanged
		// when the account reaches REGISTERED, so true here means started, not joined.
		mVccsConferenceApi.enable(account.getId());
		return true;
	}

	private void subscribe() {
		SimpleVccsAccount account = mVccsAccount;
		SimpleVccsConference conference = mMonitoredConference;
		// A handle other than -1 means a subscription already succeeded, so a repeated REGISTERED
		// event does not subscribe twice.
		if (account == null || conference == null || conference.getHandle() != -1) {
			return;
		}
		// Sends "" where sendPinAuthentication sends the user's PIN; otherwise the request is the
		// same.
		SubscriptionRequest request = mEntityManager.createSubscriptionRequest(account.getId(), null,
				conference.getSubscriptionCode(), "", PARTICIPANT_TYPE_BRIA_MOBILE);
		mVccsConferenceApi.subscribe(request.getAccountId(), request.getSubscriptionCode(), account.getDisplayName(),
				request.getSipAddress(), request.getCapabilities());
	}

	@Override
	public boolean leaveConference() {
		// The public leave always notifies observers when a session was active.
		return leaveConference(true);
	}

	/** Unsubscribes and drops the VCCS account; with notify, the observers hear of it. */
	boolean leaveConference(boolean notify) {
		SimpleVccsAccount account;
		SimpleVccsConference conference;
		// Everything is reset under the lock first, so the session reads as ended before the SDK
		// calls below run; the old account and conference stay in locals for those calls.
		synchronized (this) {
			account = mVccsAccount;
			conference = mMonitoredConference;
			mVccsAccount = null;
			mMonitoredConference = null;
			mPendingAccState = null;
			mConferenceCall = null;
			mConferenceChatInfo = null;
			mParticipants = Collections.emptyList();
			mOwnParticipantNumber = -1;
			mScreenSharePresenter = -1;
			mVideoFloor = -1;
			mMuteAll = false;
			mLockBridgeMute = false;
			mNetworkMuted = false;
			mNetworkRecording = false;
			mRecordingCall = false;
		}
		// ParticipantManager is cleared even when no session was active.
		ParticipantManager.clear();
		if (account == null) {
			// false means there was no session, so nothing is unsubscribed, disabled or announced.
			return false;
		}
		dispose(mXmppAccountInfoDisposable);
		// Unsubscribes only with a real handle; while the subscription is still pending (handle
		// -1), there is nothing to unsubscribe and the account is just disabled.
		if (conference != null && conference.getHandle() != -1) {
			mVccsConferenceApi.unsubscribe(account.getId(), conference.getHandle());
		}
		mVccsConferenceApi.disable(account.getId());
		if (notify) {
			notifyObserver(ICollaborationObserver::onConferenceChanged);
		}
		return true;
	}

	void fireOnSelfKicked() {
		notifyObserver(ICollaborationObserver::onSelfKicked);
	}

	@Override
	public boolean hasVccsConnection() {
		SimpleVccsAccount account = mVccsAccount;
		// Connected only while the current account's last reported state is REGISTERED;
		// onAccountStateChanged keeps that state current.
		return account != null && account.getState() == EAccountState.REGISTERED;
	}

	@Nullable
	@Override
	public SimpleVccsConference getMonitoredConference() {
		return mMonitoredConference;
	}

	/** The participants of the monitored conference, as last reported. */
	public List<VccsConference.ParticipantStatus> getParticipants() {
		return mParticipants;
	}

	@Nullable
	@Override
	public CollabXmppChatInfo getConferenceChatInfo() {
		return mConferenceChatInfo;
	}

	@Override
	public boolean isConferenceLive() {
		SimpleVccsConference conference = mMonitoredConference;
		// Details arrive later through onConferenceDetails, so a new conference reads as neither
		// live nor locked until then.
		return conference != null && conference.getDetails() != null && conference.getDetails().isLive();
	}

	@Override
	public boolean isConferenceLocked() {
		SimpleVccsConference conference = mMonitoredConference;
		return conference != null && conference.getDetails() != null && conference.getDetails().isLocked();
	}

	@Nullable
	@Override
	public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link) {
		// A null link gives null; otherwise the SDK parses it, and startCollaboration treats a
		// null result as not a conference link.
		return link == null ? null : mVccsAccountApi.crackVCCSURL(link);
	}

	@Override
	public boolean equalsVccsLink(String sLink) {
		SimpleVccsConference conference = mMonitoredConference;
		if (conference == null || sLink == null) {
			return false;
		}
		SipVccsAccountApi.CrackVCCSURLResult parts = parseLink(sLink);
		// Two links match when their subscription code and server name are equal; the port and the
		// rest of the text are not compared, so links differing only in port match.
		return parts != null && TextUtils.equals(parts.getSubscriptionCode(), conference.getSubscriptionCode())
				&& TextUtils.equals(parts.getServerName(), conference.getServerName());
	}

	@NonNull
	@Override
	public ReactiveCollabApi rx() {
		return mVccsConferenceApi_rx;
	}

	// endregion

	// region conference call

	@Override
	public boolean isConferenceCall(@NonNull CallData callData) {
		SimpleVccsConference conference = mMonitoredConference;
		if (conference == null) {
			return false;
		}
		// As a side effect, a match is remembered as mConferenceCall, which isConferenceCall(int),
		// getConferenceCall and the calls listener rely on. A non-match leaves any earlier
		// conference call in place.
		boolean conferenceCall = callData.isHostedCollab() || equalsVccsLink(callData.getCollabUrl());
		if (conferenceCall) {
			mConferenceCall = callData;
		}
		return conferenceCall;
	}

	@Override
	public boolean isConferenceCall(int callId) {
		CallData call = mConferenceCall;
		// Compares only with the call remembered by the CallData overload, so it stays false until
		// that overload has matched a call.
		return call != null && call.getCallId() == callId;
	}

	@Nullable
	@Override
	public CallData getConferenceCall() {
		return mConferenceCall;
	}

	@Override
	public boolean hasConferenceCall() {
		return mConferenceCall != null;
	}

	@Override
	public void setRecordingCall(boolean recordCall) {
		// Kept only as a local flag; leaveConference clears it.
		mRecordingCall = recordCall;
	}

	// endregion

	// region moderator state

	@Override
	public boolean isMuteAllParticipants() {
		return mMuteAll;
	}

	@Override
	public void setMuteAllParticipant(boolean bMute) {
		// Kept only as a local flag and reset by leaveConference.
		mMuteAll = bMute;
	}

	@Override
	public boolean isLockBridgeMute() {
		return mLockBridgeMute;
	}

	@Override
	public void setLockBridgeMute(boolean bLock) {
		mLockBridgeMute = bLock;
	}

	@Override
	public void setLockConference(boolean bLock) {
		// Replaces the details with a copy that keeps title, bridge and live and takes the new
		// lock flag. Without details yet, nothing changes and observers hear nothing.
		SimpleVccsConference conference = mMonitoredConference;
		if (conference != null && conference.getDetails() != null) {
			SimpleVccsConference.Details d = conference.getDetails();
			conference.setDetails(new SimpleVccsConference.Details(d.getTitle(), d.getBridgeSip(), bLock, d.isLive()));
			notifyObserver(ICollaborationObserver::onConferenceChanged);
		}
	}

	@Override
	public boolean isNetworkMuted() {
		return mNetworkMuted;
	}

	@Override
	public boolean networkMute(boolean bMute) {
		// Returns false and leaves the flag unchanged when no conference is monitored; otherwise
		// it stores the flag and returns true.
		if (mMonitoredConference == null) {
			return false;
		}
		mNetworkMuted = bMute;
		return true;
	}

	@Override
	public boolean getNetworkRecordingStatus() {
		return mNetworkRecording;
	}

	@Override
	public void setNetworkRecording(boolean recordCall) {
		mNetworkRecording = recordCall;
	}

	@Override
	public void muteParticipant(boolean bMute, int partId) {
		Log.d(TAG, "muteParticipant " + partId + " " + bMute);
	}

	/** Drops the participant from the list kept here; the own participant leaving is a kick. */
	@Override
	public void kickParticipant(int partId) {
		// Builds a new list without every entry whose participant number equals partId; an unknown
		// id yields an equal copy, and observers are told either way.
		List<VccsConference.ParticipantStatus> remaining = new ArrayList<>();
		for (VccsConference.ParticipantStatus p : mParticipants) {
			if (p.getParticipantNumber() != partId) remaining.add(p);
		}
		mParticipants = remaining;
		notifyObserver(o -> o.onParticipantListUpdated(remaining));
	}

	@Override
	public void sendPinAuthentication(String pin) {
		SimpleVccsAccount account = mVccsAccount;
		SimpleVccsConference conference = mMonitoredConference;
		// Acts only while a session exists and is still unsubscribed (handle -1); after a
		// successful subscribe, a PIN is ignored.
		if (account != null && conference != null && conference.getHandle() == -1 && mEntityManager != null) {
			SubscriptionRequest request = mEntityManager.createSubscriptionRequest(account.getId(), null,
					conference.getSubscriptionCode(), pin, PARTICIPANT_TYPE_BRIA_MOBILE);
			mVccsConferenceApi.subscribe(request.getAccountId(), request.getSubscriptionCode(), account.getDisplayName(),
					request.getSipAddress(), request.getCapabilities());
		}
	}

	@Override
	public void setVideoFloor(int partId) {
		mVideoFloor = partId;
	}

	@Override
	public boolean hasAssignedVideoFloor() {
		return mVideoFloor != -1;
	}

	@Override
	public int getVideoLayout() {
		return mVideoLayout;
	}

	@Override
	public void setVideoLayout(VccsConference.VideoLayout layout) {
		// Stored as the ordinal, so getVideoLayout returns the ordinal rather than the enum.
		mVideoLayout = layout.ordinal();
	}

	@Override
	public void setScreenSharePresenter(int partId) {
		mScreenSharePresenter = partId;
	}

	@Nullable
	@Override
	public ScreenShareConfig GetScreenShareConfig() {
		String url = getScreenshareUrl();
		// There is no config without a screenshare URL, and that URL needs both a monitored
		// conference and an assigned presenter.
		return url == null ? null : new ScreenShareConfig(url, mScreenSharePresenter);
	}

	@Nullable
	@Override
	public String getScreenshareUrl() {
		SimpleVccsConference conference = mMonitoredConference;
		if (conference == null || mScreenSharePresenter == -1) {
			return null;
		}
		// The URL is the conference's original link with /screenshare appended; for example, a
		// link ending in /abc gives /abc/screenshare.
		return conference.getOriginalURL() + "/screenshare";
	}

	@Override
	public boolean isAlternativeScreenshareAvailable() {
		return false;
	}

	@Override
	public boolean isScreenshareActive() {
		return mScreenSharePresenter != -1 && mMonitoredConference != null;
	}

	@Override
	public SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList() {
		// Hands out the controller's own array, so changes a caller makes are seen by every later
		// caller.
		return mVoiceActivity;
	}

	@Override
	public boolean isChimeActive() {
		return mChime;
	}

	@Override
	public void setChime(boolean enable) {
		mChime = enable;
	}

	// endregion

	// region chat

	/** Asks for the conference's chat room; the answer becomes getConferenceChatInfo(). */
	@Override
	public void fetchConferenceInvite() {
		SimpleVccsAccount account = mVccsAccount;
		SimpleVccsConference conference = mMonitoredConference;
		// Needs a subscribed conference (handle not -1), since the request is keyed by account id
		// and conference handle.
		if (account == null || conference == null || conference.getHandle() == -1) {
			return;
		}
		dispose(mXmppAccountInfoDisposable);
		// The subscribers here only log success or failure.
		mXmppAccountInfoDisposable = mVccsConferenceApi_rx.getXmppAccountInfo(account.getId(), conference.getHandle(), true)
				.subscribe(info -> Log.d(TAG, "conference chat " + info.getRoomJid()),
						e -> Log.w(TAG, "conference chat: " + e.getMessage()));
	}

	/** Invites the chat's participants: the conference link is sent in the conversation. */
	@Override
	public void fetchConferenceInviteFromChat(ImConversationData convData) {
		fetchConferenceInvite();
		SimpleVccsConference conference = mMonitoredConference;
		// The link is sent whenever a conference is monitored, even if the chat-info request above
		// returned early; the message text is the conference's original URL.
		if (conference != null && convData != null) {
			getController().getImCtrl().getEvents().getChatApi().sendMessage(convData, conference.getOriginalURL());
		}
	}

	@Override
	public void startHostFromChat(ImConversationData conversationData) {
		// Only a started session sends the link; when startCollaboration returns false, nothing
		// goes to the chat.
		if (startCollaboration(null)) {
			fetchConferenceInviteFromChat(conversationData);
		}
	}

	// endregion

	/**
	 * Calls API listener that ties the lifecycle of the conference call to the monitored VCCS
	 * conference of its outer controller.
	 */
	private final class ConferenceCallListener extends CallsApiAdapter {
		@Override
		@SuppressLint({"RxSubscribeOnError"})
		public void onNewCall(@NonNull CallInfo info, boolean flag) {
			if (!isCollabAvailable()) {
				Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
			} else if (mVccsAccount != null && mMonitoredConference != null && mMonitoredConference.getDetails() != null) {
				// Any earlier XMPP account info request is disposed before a new one starts, so only
				// one subscription is held at a time.
				if (isConferenceCall(info.getCallId())) {
					// Reached only when the new call's id equals the remembered conference call.
					// The last argument here is false, where fetchConferenceInvite passes true.
					dispose(mXmppAccountInfoDisposable);
					// The subscription has no error handler, which the lint suppression on this method
					// allows. An account id of -1 stands in when no account is set.
					mXmppAccountInfoDisposable = mVccsConferenceApi_rx.getXmppAccountInfo(
							mVccsAccount == null ? -1 : mVccsAccount.getId(),
							mMonitoredConference.getHandle(), false).subscribe();
				}

			} else {
				Log.w("CollaborationController", "No conference active, cannot end subscription");
			}
		}

		@Override
		public void onCallEnded(@NonNull CallInfo info, boolean flag) {
			if (!isCollabAvailable()) {
				Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
			} else if (!info.isVccsCall()) {
				// Only VCCS calls are of interest here
			} else if (mVccsAccount != null && mMonitoredConference != null && mMonitoredConference.getDetails() != null) {
				CallData conferenceCall = getConferenceCall();
				Log.d("CollaborationController", "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + info);
				// Only the call whose id matches the conference call leaves the conference. Other VCCS
				// calls ending are ignored.
				if (conferenceCall != null && info.getCallId() == conferenceCall.getCallId()) {
					// If the account is not registered, leaving is deferred to mPendingAccState, which
					// runs once the account state changes.
					if (mVccsAccount.getState() != EAccountState.REGISTERED) {
						// Observers hear onSelfKicked at once, while the leave waits for
						// onAccountStateChanged, which runs the pending action instead of its
						// usual notifications.
						fireOnSelfKicked();
						// Leave once the account state changes
						mPendingAccState = () -> {
							setRecordingCall(false);
							leaveConference(true);
						};
					} else {
						// The account is registered, so leave at once. Recording is switched off
						// before leaving in both paths.
						setRecordingCall(false);
						leaveConference(true);
					}
				}

			} else {
				Log.w("CollaborationController", "No conference active, cannot end subscription");
			}
		}
	}

	/** SDK callbacks for the VCCS account and conference. */
	private class VccsHandler extends SipVccsConferenceHandler.SipVccsConferenceAdapter {

		@Override
		public int onAccountStateChanged(int accountId, VccsAccount.VccsAccountStateChangedEvent event) {
			SimpleVccsAccount account = mVccsAccount;
			// Events for another account, or events after leaveConference cleared the session, are
			// ignored; every handler here returns 0.
			if (account == null || account.getId() != accountId) {
				return 0;
			}
			EAccountState state = EAccountState.fromStateId(event.getNewState());
			// Read before setState, so it reflects the previous state and a drop out of REGISTERED
			// can be detected.
			boolean wasConnected = account.getState() == EAccountState.REGISTERED;
			account.setState(state);
			// A pending leave takes precedence: it runs instead of the connection notifications
			// and subscribe, whatever the new state is.
			Runnable pending = mPendingAccState;
			if (pending != null) {
				mPendingAccState = null;
				pending.run();
				return 0;
			}
			// On REGISTERED, observers hear true and the subscription is sent. Any other state
			// notifies false only when leaving REGISTERED, so a change that neither enters nor
			// leaves REGISTERED is silent.
			if (state == EAccountState.REGISTERED) {
				notifyObserver(o -> o.onVccsConnectionChanged(true));
				subscribe();
			} else if (wasConnected) {
				notifyObserver(o -> o.onVccsConnectionChanged(false));
			}
			return 0;
		}

		@Override
		public int onSubscribeSuccess(int accountId, VccsConference.OnSubscribe event) {
			SimpleVccsConference conference = mMonitoredConference;
			if (conference != null && isOwn(accountId)) {
				// Storing the handle marks the conference as subscribed. That gates
				// fetchConferenceInvite, onConferenceDetails, sendPinAuthentication and the
				// unsubscribe in leaveConference.
				conference.setHandle(event.getConferenceHandle());
				// The own participant number is passed to ParticipantManager with every
				// participant list.
				mOwnParticipantNumber = event.getParticipantNumber();
			}
			return 0;
		}

		@Override
		public int onSubscribeFailure(int accountId, VccsConference.OnError event) {
			if (isOwn(accountId)) {
				Log.w(TAG, "conference subscription failed: " + event.getReason());
				// A failed subscription ends the whole session and tells observers.
				leaveConference(true);
			}
			return 0;
		}

		@Override
		public int onConferenceDetails(int accountId, VccsConference.OnConferenceDetails event) {
			SimpleVccsConference conference = mMonitoredConference;
			// Details count only for the current subscription's handle; details for any other
			// handle are dropped.
			if (conference != null && isOwn(accountId) && conference.getHandle() == event.getConferenceHandle()) {
				conference.setDetails(new SimpleVccsConference.Details(event.getTitle(), event.getBridgeSip(),
						event.getLocked(), event.getLive()));
				notifyObserver(ICollaborationObserver::onConferenceChanged);
			}
			return 0;
		}

		@Override
		public int onParticipantListUpdated(int accountId, VccsConference.OnParticipantListUpdated event) {
			if (isOwn(accountId)) {
				// Copied into a new list, so the stored and announced list is not the event's own
				// list.
				List<VccsConference.ParticipantStatus> participants =
						new ArrayList<>(event.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent());
				mParticipants = participants;
				ParticipantManager.update(participants, mOwnParticipantNumber);
				notifyObserver(o -> o.onParticipantListUpdated(participants));
			}
			return 0;
		}

		private boolean isOwn(int accountId) {
			SimpleVccsAccount account = mVccsAccount;
			return account != null && account.getId() == accountId;
		}
	}
}
