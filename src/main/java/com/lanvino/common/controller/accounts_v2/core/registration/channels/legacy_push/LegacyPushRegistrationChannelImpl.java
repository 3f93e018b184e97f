/*
 * Registers or unregisters the device with a push server over HTTP for one account. register() and
 * unregister() run on the registration thread: they first report a transitional state, then build
 * a JSON body and a Basic auth header from the account's user name and password, and POST them
 * with up to five attempts and a growing pause between failures. The outcome becomes mState and is
 * reported to the observer. The API key, push token and SIP instance id are read once in the
 * constructor and used in every request.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPushRegistrationChannelImpl extends AbstractRegistrationChannel {

	// region Constants

	private static final String TAG = "LegacyPushRegistrationChannelImpl";
	/**
	 * With the random extra, the first pause is 2000 to 2999 ms and doubles after each failure.
	 * Starting at 2500 ms, five failures sleep 2500, 5000, 10000 and 20000 ms, which is 37.5 s,
	 * because no sleep follows the last attempt.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random RANDOM = new Random();
	// endregion



	// region Fields

	private String mApiKey;
	/**
	 * Read once when the channel is built, so a token stored in settings later is not seen by this
	 * instance. An empty token makes every register or unregister fail without a request.
	 */
	private String mPushToken;
	private String mInstanceId;
	/**
	 * Changed only by the constructor and doRegistration. Registering and Unregistering are
	 * reported but never stored here.
	 */
	private ELegacyPushRegistrationState mState = ELegacyPushRegistrationState.Unregistered;
	//endregion



	// region Constructor

	public LegacyPushRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState state) {
		super(context, sipPhone, accountData, observer, state);

		mApiKey = Settings.get(context).getStr(ESetting.PushGcmApiKey);
		mPushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId);
		mInstanceId = sipPhone.getInstanceId();

		// A null state leaves mState at Unregistered, which createAction reports. A non-null
		// state must be an ELegacyPushRegistrationState.
		if (state != null) {
			mState = (ELegacyPushRegistrationState) state;
		}
	}
	// endregion



	// region Methods

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.LegacyPush;
	}

	@Override
	@NonNull
	public Map<ERegistrationChannelData, Object> getData() {

		// Extends the empty map from the base class with the current channel state.
		Map<ERegistrationChannelData, Object> mData = super.getData();

		if (mState != null) {
			mData.put(ERegistrationChannelData.RegistrationChannelState, mState);
		}

		return mData;
	}

	@NonNull
	@Override
	public Set<EAccountSetting> getAccountSettings() {
		return EnumSet.of(EAccountSetting.UsePushNotifications);
	}

	@NonNull
	@Override
	public Set<ESetting> getGlobalSettings() {
		return EnumSet.of(ESetting.PushAccountsManagedByClient, ESetting.FeaturePush, ESetting.GcmRegistrationId);
	}

	@Override
	protected ERegistrationState getState() {
		// Maps the channel-specific state to the shared ERegistrationState for the action thread.
		return mState == null ? null : mState.getState();
	}

	@Override
	protected void createAction(IRegistrationAction action) {
		if (mState != null) {
			// Create does no network work and only re-reports the state the channel was built
			// with.
			mObserver.onStateChanged(mState, null);
		}
	}

	@Override
	protected void registerAction(IRegistrationAction action) {

		if (mState == ELegacyPushRegistrationState.Registered) {
			// Already registered, so no request is sent and the observer just hears the state
			// again.
			mObserver.onStateChanged(mState, null);
		}
		else {
			mObserver.onStateChanged(ELegacyPushRegistrationState.Registering, null);
			// Blocks the registration thread for the whole retry loop, up to the backoff total
			// plus request time.
			registerToPushServer(mAccountDataRef.get(), true);
		}
	}

	@Override
	protected void unregisterAction(IRegistrationAction action) {

		// Only Unregistered skips the request, so RegistrationFailed or Registered still sends an
		// unsubscribe request.
		if (mState == ELegacyPushRegistrationState.Unregistered) {
			mObserver.onStateChanged(mState, null);
		}
		else {
			mObserver.onStateChanged(ELegacyPushRegistrationState.Unregistering, null);
			registerToPushServer(mAccountDataRef.get(), false);
		}
	}

	/**
	 * This channel needs no work for these actions, so the hooks are empty.
	 */
	@Override
	protected void stateChangeAction(IRegistrationAction action) {
	}

	@Override
	protected void deleteAction(IRegistrationAction action) {
	}

	@Override
	protected void destroyAction(IRegistrationAction action) {
	}
	// endregion



	// region Rest API Methods

	private void registerToPushServer(AccountData accountData, boolean register) {

		Log.d(TAG, "RegisterToPushServer called - " + register);

		String jsonRegString = buildJsonRegistrationObject(accountData.getStr(EAccountSetting.UserName), register);
		String authString = accountData.getStr(EAccountSetting.UserName) + ":" + accountData.getStr(EAccountSetting.Password);
		// Forms the Basic auth value from "user:password" in the platform default charset. For
		// example, user "a" and password "b" encode "a:b".
		String encodedAuth = Base64.encodeBytes(authString.getBytes());


		doRegistration(accountData.getStr(EAccountSetting.AccountName), encodedAuth, jsonRegString, register);
	}

	private void doRegistration(String accountName, String authString, String jsonRegString, boolean register) {
		// False covers an empty push token, five failed posts or an interrupted pause.
		boolean result = sendJsonCommand(register, jsonRegString, authString);

		if (result) {
			Log.i(TAG, "Registered to push server: " + register + ",  account: " + accountName);

			if (register) {
				mState = ELegacyPushRegistrationState.Registered;
			}
			else {
				mState = ELegacyPushRegistrationState.Unregistered;
			}
		}
		else {
			Log.e(TAG, "Registration to push server failed, account: " + accountName);
			// Failure in either direction stores RegistrationFailed, so a failed unregister also
			// lands here rather than in a separate state.
			mState = ELegacyPushRegistrationState.RegistrationFailed;
		}

		// The observer gets exactly one final report per request, after the earlier transitional
		// one.
		mObserver.onStateChanged(mState, null);
	}

	private boolean sendJsonCommand(boolean register, String jsonCommand, String authString) {

		if (TextUtils.isEmpty(mPushToken))
		{
			Log.i(TAG, "Register to backend failed, regId is NULL.");
			return false;
		}

		Log.d(TAG, "Push " + (register ? "registering" : "un-registering") + " device");
		String pushServerUrl = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);
		String accountName = mAccountDataRef.get().getStr(EAccountSetting.AccountName);

		long backOff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

		// Returns true on the first post that does not throw, so later attempts run only after a
		// failure.
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++)
		{
			Log.d(TAG, "Attempt #" + attempt + " to " + (register ? "register" : "un-register") + " account: " + accountName);
			try
			{
				post(pushServerUrl, authString, jsonCommand);

				return true;
			}
			catch (Exception e)
			{
				Log.i(TAG, "Failed to register account: " + accountName + " , on attempt " + attempt + "/" + MAX_ATTEMPTS, e);

				// Skips the pause after the last attempt so the method gives up at once.
				if (attempt == MAX_ATTEMPTS)
				{
					break;
				}

				try
				{
					Thread.sleep(backOff);
				}
				catch (InterruptedException e1)
				{
					// Restores the interrupt flag so the thread's owner can see it, then gives up
					// without further attempts.
					Thread.currentThread().interrupt();
					break;
				}

				//increase backoff exponentially
				backOff *= 2;
			}
		}

		return false;
	}

	private void post(String pushServerUrl, String encodedAuth, String jsonCommand) throws Exception {
		CpcHttpConnection connection = null;

		try
		{
			Log.d(TAG, "Sending push request to: " + pushServerUrl);

			URL url = new URL(pushServerUrl);
			connection = Factories.getHttpClientFactory().newHttpConnection(url);
			connection.setCustomCpcCertValidation(true);

			// With redirects off, a 3xx reply is not followed and counts as a failure below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", "Basic " + encodedAuth);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");

			if (jsonCommand != null && !jsonCommand.isEmpty())
			{
				String msg = "Adding body to server registration request, length: " + jsonCommand.length();
				Log.d(TAG, msg);
				// Uses the byte length, not the character count, because the fixed length must
				// match the bytes written below.
				connection.setFixedLengthStreamingMode(jsonCommand.getBytes().length);
			}

			OutputStream getOutput = new BufferedOutputStream(connection.getOutputStream());
			// A null body is sent as "{}". An empty string sends no bytes without a fixed length
			// set.
			byte[] byteout = (jsonCommand == null) ? "{}".getBytes() : jsonCommand.getBytes();
			getOutput.write(byteout);
			getOutput.flush();
			getOutput.close();

			int responseCode = connection.getResponseCode();
			// Any reply other than 200, including other 2xx codes, is turned into an exception so
			// sendJsonCommand retries.
			if (responseCode != 200)
			{
				Log.i(TAG, "Registration to push server failed. Response code: " + responseCode);
				Log.i(TAG, "Registration to push server failed: " + connection.getResponseMessage());
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			// Every failure, including the non-200 case above, leaves as a new Exception wrapping
			// the cause.
			throw new Exception(e);
		}
		finally
		{
			// Runs on success and failure alike, so each attempt closes its own connection.
			if (connection != null)
			{
				Log.d(TAG, "Push request - Closing connection.");
				connection.disconnect();
			}
		}
	}

	private String buildJsonRegistrationObject(String username, boolean register) {

		// With an instance id "X" this gives "<urn:uuid:X>".
		String sipInstance = "<urn:uuid:" + mInstanceId + ">";

		// Produces
		// {"pushRequest":{"type":"gcm","applicationId":…,"token":…,"sipUser":…,"sip.instance":…,"subscribe":true|false}}.
		// org.json drops a key whose value is null, so a null API key or token leaves that key
		// out.
		JSONObject mainObj = new JSONObject();
		try
		{
			JSONObject deviceObj = new JSONObject();
			mainObj.put("pushRequest", deviceObj);
			deviceObj.put("type", "gcm");
			deviceObj.put("applicationId", mApiKey);
			deviceObj.put("token", mPushToken);
			deviceObj.put("sipUser", username);
			deviceObj.put("sip.instance", sipInstance);
			deviceObj.put("subscribe", register);
		}
		catch (JSONException e)
		{
			// On error the method still returns whatever was built up to that point.
			Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		String result = mainObj.toString();
		return result;
	}
	// endregion
}
