/*
 * Registers push-enabled SIP accounts with the push server through one JSON POST per account, and
 * turns received push messages into account, call and voicemail state. The public actions collect
 * the account list on the calling thread and hand the network work to register on light background
 * work; register records each result in the accounts controller, notifies observers and stores
 * whether any account is registered. handlePushMessage first stores a serving cluster URL, then
 * acts by message type. Pushes that arrived before the controllers existed are delivered once
 * onReadyCtrl has run.
 */
package com.lanvino.common.controller.push;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.refactoring.push.PushChatApi;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.subjects.PublishSubject;

/**
 * Push: registers the push-enabled SIP accounts with the push server (ESetting.PushServerUrl) and
 * turns received push messages into account and call state.
 */
public class PushControllerProxy extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements IPushCtrlActions {

	private static final String TAG = "PushControllerProxy";
	/** How long an incoming-call push keeps the stack from being torn down (ms). */
	private static final int PUSH_CALL_TIMEOUT_MS = 60000;

	/**
	 * Volatile because it is set by incoming pushes and cleared by a delayed runnable, while
	 * isPushCallInProgress may read it from another thread.
	 */
	private volatile boolean mPushCallInProgress;
	/** Incoming-call timeouts posted and not yet run; only the last one clears the flag. */
	private final AtomicInteger mPendingPushCallTimeouts = new AtomicInteger();
	/**
	 * Each invite push increments the counter and posts this runnable; each run decrements it. Two
	 * invites 20 s apart give count 2; the first timeout leaves 1 and the flag stays true until 60
	 * s after the second invite.
	 */
	private final Runnable mPushCallTimeout = () -> {
		if (mPendingPushCallTimeouts.decrementAndGet() <= 0) {
			mPushCallInProgress = false;
		}
	};
	/** Message pushes, which PushChatApi stores as IMs. */
	private final PublishSubject<Bundle> mMessagePushes = PublishSubject.create();
	/**
	 * Null until onReadyCtrl, which is why onDestroyCtrl checks it.
	 */
	private PushChatApi mPushChatApi;

	public PushControllerProxy(@NonNull Context context) {
		super(context);
	}

	@Override
	public IPushCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onReadyCtrl() {
		super.onReadyCtrl();
		// Created before pending pushes are delivered, because a PublishSubject passes items only
		// to observers already subscribed at that moment.
		mPushChatApi = new PushChatApi(mMessagePushes);
		// Pushes that started the app wait until the controllers are up.
		post(() -> PushMessageHelper.deliverPending(this));
	}

	@Override
	public void onDestroyCtrl() {
		// The base is torn down first, then the chat API that consumes message pushes.
		super.onDestroyCtrl();
		if (mPushChatApi != null) {
			mPushChatApi.destroy();
		}
	}

	private ISettingsCtrlActions settings() {
		return getController().getSettingsCtrl().getEvents();
	}

	private IAccountsCtrlActions accounts() {
		return getController().getAccountsCtrl().getEvents();
	}

	@Override
	public void registerToPushServer(boolean force, boolean unregister) {
		// With the push feature off neither registering nor unregistering happens, and
		// PushRegistered is left as it is.
		if (!settings().getBool(ESetting.FeaturePush)) {
			return;
		}
		// When the work cannot be scheduled nothing is sent and no state changes; the failure is
		// only logged.
		List<Account> accountList = accounts().getEnabledPushAccounts(EAccountType.Sip);
		if (!offloadLightWork(() -> register(accountList, force, unregister, false))) {
			Log.e(TAG, "registerToPushServer: not scheduled");
		}
	}

	@Override
	public boolean isPushCallInProgress() {
		return mPushCallInProgress;
	}

	@Override
	public void prepareAppShutdown() {
		// While the app is gone the push server is what reaches the user, so every push account
		// goes (back) onto it before the shutdown goes on.
		List<Account> accountList = accounts().getEnabledPushAccounts(EAccountType.Sip);
		// If the work cannot be scheduled the observers are told at once, so the shutdown still
		// goes ahead without re-registering.
		if (!offloadLightWork(() -> register(accountList, true, false, true))) {
			notifyObserver(IPushCtrlObserver::onPushInitiatedShutdown);
		}
	}

	private void register(List<Account> accountList, boolean force, boolean unregister, boolean shutdown) {
		boolean anyRegistered = false;
		for (Account account : accountList) {
			// Only a plain register skips accounts already marked push-active, and those still
			// count as registered; force or unregister sends a request for every account.
			if (!force && !unregister && account.getBool(EAccountSetting.IsPushActive)) {
				anyRegistered = true;
				continue;
			}
			boolean ok = post(account, !unregister);
			// Recorded on every attempt, so a success clears an earlier failure mark.
			accounts().updateAccountPushRegistrationFailureState(account, !ok);
			if (ok) {
				accounts().updateAccountPushState(account, !unregister, true);
				accounts().updateAccountPushCreatedState(account, !unregister);
				// Only successful subscribes set the flag; an unregister run always leaves it
				// false.
				anyRegistered |= !unregister;
				IPushCtrlObserver.EStrettoAccountStatus status = unregister
						? IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountPushUnregistered
						: IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountPushRegistered;
				notifyObserver(observer -> observer.onStrettoAccountStatusChange(account, status));
			}
		}
		// Written after every run, so an empty account list stores false.
		settings().set(ESetting.PushRegistered, anyRegistered);
		if (shutdown) {
			// Sent after all accounts are handled, whatever their results.
			notifyObserver(IPushCtrlObserver::onPushInitiatedShutdown);
		}
	}

	/** One subscribe/unsubscribe request; true when the server answers 200. */
	private boolean post(Account account, boolean subscribe) {
		String serverUrl = settings().getStr(ESetting.PushServerUrl);
		String token = settings().getStr(ESetting.GcmRegistrationId);
		// Without a server URL or token no request is made; register then records a failure for
		// the account.
		if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(token)) {
			Log.i(TAG, "post: no push server or token");
			return false;
		}
		CpcHttpConnection connection = null;
		try {
			JSONObject request = new JSONObject();
			// The body is {"pushRequest": {"type": "gcm", "applicationId", "token", "sipUser",
			// optional "sip.instance", "subscribe"}}.
			request.put("type", "gcm");
			request.put("applicationId", settings().getStr(ESetting.PushGcmApiKey));
			request.put("token", token);
			request.put("sipUser", account.getStr(EAccountSetting.UserName));
			// The SIP instance id is sent only when a stack manager is available.
			SipStackManager stackManager = getStackManager();
			if (stackManager != null) {
				request.put("sip.instance", "<urn:uuid:" + stackManager.getSipPhone().getInstanceId() + ">");
			}
			request.put("subscribe", subscribe);
			byte[] body = new JSONObject().put("pushRequest", request).toString().getBytes("UTF-8");
			// Basic authorization is the Base64 of "user:password" in UTF-8, taken from the
			// account's own credentials.
			String auth = account.getStr(EAccountSetting.UserName) + ":" + account.getStr(EAccountSetting.Password);

			connection = Factories.getHttpClientFactory().newHttpConnection(new URL(serverUrl));
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(auth.getBytes("UTF-8")));
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			// Fixed-length streaming with the exact body size lets the connection send a
			// Content-Length header instead of chunking.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "post: " + (subscribe ? "subscribe" : "unsubscribe") + " -> " + responseCode);
			// Only 200 counts as success; any other code, such as 201 or 204, is treated as a
			// failure.
			return responseCode == 200;
		} catch (Exception e) {
			// Any exception, whether JSON, malformed URL or I/O, turns into false rather than
			// propagating to register.
			Log.e(TAG, "post: push server request failed", e);
			return false;
		} finally {
			if (connection != null) {
				// Disconnected on every path, including early failures after the connection was
				// created.
				connection.disconnect();
			}
		}
	}

	@Override
	public void handlePushMessage(@NonNull ParsedPushMessage message) {
		Log.d(TAG, "handlePushMessage: " + message);
		// Null when the push carries no account UUID or none of the accounts has it as
		// PushAccountUUID.
		Account account = findAccount(message.accountUUID);
		ParsedPushMessage.PushMessageData data = message.data;
		if (account != null && data != null && !TextUtils.isEmpty(data.servingClusterUrl)) {
			// Applies for every message type, before the type is looked at.
			accounts().updateAccountPushServingClusterUrl(account, data.servingClusterUrl, true);
		}
		switch (message.getType()) {
			case ParsedPushMessage.TYPE_LEGACY_INVITE:
			case ParsedPushMessage.TYPE_PUBLIC_PUSH_INVITE:
				// The call itself arrives over SIP once the stack is up and registered.
				mPushCallInProgress = true;
				mPendingPushCallTimeouts.incrementAndGet();
				// Delayed by PUSH_CALL_TIMEOUT_MS; see mPushCallTimeout for how overlapping
				// invites are counted.
				post(mPushCallTimeout, PUSH_CALL_TIMEOUT_MS);
				// Restarts the accounts so the stack comes up and registers to receive the call.
				accounts().reInit();
				break;
			case ParsedPushMessage.TYPE_MESSAGE:
				if (data != null) {
					// flat, with the session id and message type under the names PushChatApi reads
					Bundle push = message.toBundle(true);
					push.putString("sessionId", data.sessionId);
					if (!TextUtils.isEmpty(data.messageType)) {
						push.putString("messageType", data.messageType);
					}
					// Emitted only when the push has data; the accounts are restarted either way.
					mMessagePushes.onNext(push);
				}
				accounts().reInit();
				break;
			case ParsedPushMessage.TYPE_NOTIFY:
				// Voicemail counts are updated only when both the account and the payload are
				// known.
				if (account != null && data != null) {
					VoiceMail voiceMail = new VoiceMail();
					voiceMail.setAccountID(account.getId());
					voiceMail.setAccountNickname(account.getStr(EAccountSetting.Nickname));
					voiceMail.setNewMessageCount(data.getNewMessages());
					voiceMail.setSavedMessageCount(data.getOldMessages());
					voiceMail.setIsNumericValue(true);
					accounts().updateMWIFromPush(voiceMail);
				}
				break;
			case ParsedPushMessage.TYPE_SERVICE_ERROR:
				if (account != null) {
					Log.e(TAG, "push service error " + (data != null ? data.errorCode + " " + data.errorText : ""));
					// A service error marks the account as failed and no longer push-active.
					accounts().updateAccountPushRegistrationFailureState(account, true);
					accounts().updateAccountPushState(account, false, true);
				}
				break;
			case ParsedPushMessage.TYPE_PUBLIC_PUSH_TEST:
				// The test is always reported as successful; the id is empty when the push has no
				// data.
				String testId = data != null ? data.testPushId : "";
				notifyObserver(observer -> observer.onPushTestStatus(true, testId));
				break;
			case ParsedPushMessage.TYPE_MISSED:
			case ParsedPushMessage.TYPE_KEEP_ALIVE:
			default:
				// Missed-call, keep-alive and unknown types are only logged.
				Log.d(TAG, "handlePushMessage: nothing to do for type " + message.getType());
		}
	}

	private Account findAccount(String accountUUID) {
		if (TextUtils.isEmpty(accountUUID)) {
			return null;
		}
		// Returns the first account whose stored push UUID equals the given one.
		for (Account account : accounts().getAccounts()) {
			if (accountUUID.equals(account.getStr(EAccountSetting.PushAccountUUID))) {
				return account;
			}
		}
		return null;
	}
}
