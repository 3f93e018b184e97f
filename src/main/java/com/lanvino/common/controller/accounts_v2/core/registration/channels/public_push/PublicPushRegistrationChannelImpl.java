/*
 * Keeps one SIP account's push-notification registration in step with a push server, using JSON
 * posts from the create, delete, register and unregister action hooks it overrides. Each action
 * builds a request with PublicPushUtils and sends it through postJsonRequest. It then updates
 * mPublicPushRegistrationState and flags on the AccountData, and reports the new state to the
 * observer. postJsonRequest picks the URL and retries once when a success reply can't be parsed.
 * It hands error replies to handlePostFailure and serving-URL changes to handleServingUrlChange,
 * and both of those may post again or call deleteAction. Register needs a created account, and a
 * server error code of 1005 makes register and unregister recreate the account.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.net.HttpURLConnection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PublicPushRegistrationChannelImpl extends AbstractRegistrationChannel {
    private static final String TAG = "PublicPushRegistrationChannelImpl";

    /**
     * Total POST attempts per postJsonRequest call. Only a 200 reply to CREATE or SUBSCRIBE whose
     * body can't be parsed leads to a second attempt, because every other outcome returns on the
     * first pass.
     */
    private static final int MAX_ATTEMPTS = 2;
    /**
     * Base delay before a retry. A random 0 to 999 ms is added, so the first wait is 2000 to 2999
     * ms; it doubles after each sleep, though with two attempts only one sleep happens.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Shared source of the random jitter added to the backoff delay.
     */
    private static final Random RANDOM = new Random();

    /**
     * Channel-specific state. isCreated treats Deleted and CreationFailed as "not created" and
     * every other value as created, and getState maps it to the general registration state.
     */
    private EPublicPushRegistrationState mPublicPushRegistrationState;

    /**
     * Read once from the GcmRegistrationId setting at construction. While it is empty,
     * postJsonRequest refuses every request and returns 400, so no action reaches the server.
     */
    private String mPushToken;
    /**
     * Instance id of the SIP phone, sent only in subscribe requests.
     */
    private String mInstanceId;
    private String mPushServerUrl;
    private NetworkModule mNetworkModule;
    /**
     * The app's package name, sent as the application id in create and subscribe requests.
     */
    private String mApplicationId;

    /**
     * Base64 of the push server key and secret joined by a colon. It is built once in the
     * constructor, so later changes to those settings take effect only in a new instance.
     */
    private String mAuthorization;

    /**
     * Reported by getData only when non-empty.
     */
    private String mPushError;

    /**
     * True only while registerAction re-runs itself after a 1005 recreate, so the nested call
     * can't start another recreate-and-retry.
     */
    private boolean mRegistrationRetrying;

    /**
     * Chooses the request target in postJsonRequest: CREATE and SUBSCRIBE go to the PushServerUrl
     * setting, DELETE and UNSUBSCRIBE to the account's serving cluster URL. It also decides which
     * reply object is parsed on success and on failure.
     */
    private enum EPostJsonOperations {
        SUBSCRIBE, UNSUBSCRIBE, CREATE, DELETE
    }

    /**
     * Constructor.
     */
    public PublicPushRegistrationChannelImpl(@NonNull Context theContext, @NonNull SipPhoneAndroid theSipPhone, @NonNull AccountData theAccountData, @NonNull IRegistrationChannelObserver theObserver, IRegistrationChannelState persistedState) {
        // Token, instance id, application id and authorization are captured here once and reused
        // by every later request.
        super(theContext, theSipPhone, theAccountData, theObserver, persistedState);
        mPushToken = Settings.get(theContext).getStr(ESetting.GcmRegistrationId);
        mInstanceId = theSipPhone.getInstanceId();
        mPushServerUrl = Settings.get(theContext).getStr(ESetting.PushServerUrl);
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

        mApplicationId = theContext.getPackageName();

        mAuthorization = Base64.encodeBytes((Settings.get(mContextRef.get()).getStr(ESetting.PushServerKey) + ":" + Settings.get(mContextRef.get()).getStr(ESetting.PushServerSecret)).getBytes());
        mPublicPushRegistrationState = EPublicPushRegistrationState.Deleted;
        // A persisted state is restored unless it is CreationFailed or Deleted, so those cases
        // start from Deleted and the next create really posts. Any restored value must be an
        // EPublicPushRegistrationState, or the cast throws.
        if (persistedState != null) {
            Log.d(TAG, "Persisted state = " + persistedState.getName());
            if (persistedState != EPublicPushRegistrationState.CreationFailed && persistedState != EPublicPushRegistrationState.Deleted)
                mPublicPushRegistrationState = (EPublicPushRegistrationState) persistedState;
        }
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannel#getChannel()
     */
    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.PublicPush;
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannel#getData()
     */
    @NonNull
    @Override
    public Map<ERegistrationChannelData, Object> getData() {

        // Starts from the superclass map and adds this channel's state and, when set, its error
        // message.
        Map<ERegistrationChannelData, Object> data = super.getData();
        if (mPublicPushRegistrationState != null) {
            data.put(ERegistrationChannelData.RegistrationChannelState, mPublicPushRegistrationState);
        }

        if (!TextUtils.isEmpty(mPushError)) {
            data.put(ERegistrationChannelData.RegistrationErrorMsg, mPushError);
        }

        return data;
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannel#getAccountSettings()
     */
    @NonNull
    @Override
    public Set<EAccountSetting> getAccountSettings() {
        // Returns a new EnumSet on each call listing the account settings this channel reads or
        // writes.
        return EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.VerifyTlsCert, EAccountSetting.OutProxy, EAccountSetting.PushUsesSingleInstance,
                EAccountSetting.PublicPushAutoSend180, EAccountSetting.PublicPushDisableHashToken, EAccountSetting.PublicPushDisableOverrideDomain, EAccountSetting.PublicPushInsertRInstance, EAccountSetting.NatEmulation,
                EAccountSetting.UsePushNotifications, EAccountSetting.SipProxy);
    }

    @NonNull
    @Override
    public Set<ESetting> getGlobalSettings() {
        // Global settings this channel depends on, including the token, key and secret captured in
        // the constructor.
        return EnumSet.of(ESetting.PushAccountsManagedByClient, ESetting.FeaturePush, ESetting.GcmRegistrationId, ESetting.PushServerKey, ESetting.PushServerSecret);
    }

    /**
     * Get current Public Push registration state.
     *
     * @return ERegistrationState
     */
    @Override
    protected ERegistrationState getState() {
        // Maps the channel state to the shared ERegistrationState, giving null only if no state is
        // set.
        return mPublicPushRegistrationState == null ? null : mPublicPushRegistrationState.getState();
    }

    /**
     * Create Public Push account action.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void createAction(IRegistrationAction theAction) {
        Log.d(TAG, "createAction - state: " + mPublicPushRegistrationState);

        // Posts CREATE only when isCreated() is false. Otherwise the current state is re-reported
        // unchanged, so the observer still gets a callback.
        if (!isCreated()) {
            Log.d(TAG, "createAction - creating push account on the server (CREATE)");

            boolean isCreated = false;

            // Build json request string
            String aJsonRequest = PublicPushUtils.buildJsonCreateRequest(mAccountDataRef.get(), mApplicationId);
            // Any result other than 200 is a failure, including the 400 from a missing token or
            // URL. A 200 can also come from handleServingUrlChange after the account was created
            // on a new serving URL.
            int result = postJsonRequest(aJsonRequest, mAccountDataRef.get(), EPostJsonOperations.CREATE);

            if (result == HttpsURLConnection.HTTP_OK)
                isCreated = true;

            if (isCreated) {
                Log.d(TAG, "createAction - success");
                mAccountDataRef.get().set(EAccountSetting.PushAccountCreated, true);
                mPublicPushRegistrationState = EPublicPushRegistrationState.Created;
            } else {
                Log.d(TAG, "createAction - failure, code: " + result);
                // Failure clears the created flag, serving URL and active flag, so a later attempt
                // starts from a clean account.
                mPublicPushRegistrationState = EPublicPushRegistrationState.CreationFailed;
                mAccountDataRef.get().set(EAccountSetting.PushAccountCreated, false);
                mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
                mAccountDataRef.get().set(EAccountSetting.IsPushActive, false);
            }

            mObserver.onStateChanged(mPublicPushRegistrationState, null);
        } else {
            Log.d(TAG, "createAction - push account is already created on the server");
            mObserver.onStateChanged(mPublicPushRegistrationState, null);
        }
    }

    /**
     * Delete Public Push account action.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void deleteAction(IRegistrationAction theAction) {
        Log.d(TAG, "deleteAction - state: " + mPublicPushRegistrationState);

        // Get request string
        String aJsonRequest = PublicPushUtils.buildJsonDeleteRequest(mAccountDataRef.get(), !mAccountDataRef.get().getBool(EAccountSetting.PushUsesSingleInstance));

        boolean isDeleted = false;

        Log.d(TAG, "deleteAction - deleting push account from the server (DELETE)");
        // The second argument to buildJsonDeleteRequest is true when the account does not use a
        // single push instance.
        int responseCode = postJsonRequest(aJsonRequest, mAccountDataRef.get(), EPostJsonOperations.DELETE);

        // State and local flags are reset whatever responseCode is, so a failed server delete
        // still leaves the account locally Deleted and the failure appears only in the log.
        mPublicPushRegistrationState = EPublicPushRegistrationState.Deleted;
        mObserver.onStateChanged(mPublicPushRegistrationState, null);

        mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
        mAccountDataRef.get().set(EAccountSetting.PushAccountCreated, false);
        mAccountDataRef.get().set(EAccountSetting.IsPushActive, false);
        mAccountDataRef.get().set(EAccountSetting.PushAccountUUID, "");

        if (responseCode == HttpURLConnection.HTTP_OK) {
            isDeleted = true;
        }

        if (isDeleted) {
            Log.d(TAG, "deleteAction - success");
        } else {
            Log.d(TAG, "deleteAction - failure, code: " + responseCode);
        }
    }

    @Override
    protected void destroyAction(IRegistrationAction theAction) {
        // Intentionally left empty
    }


    /**
     * Subscribes the push account on the server.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void registerAction(IRegistrationAction theAction) {
        Log.d(TAG, "registerAction - state: " + mPublicPushRegistrationState);

        // Subscribing needs a created account. With Deleted or CreationFailed nothing is sent and
        // the state is left as it is.
        if (isCreated()) {
            Log.d(TAG, "registerAction - registering push account (SUBSCRIBE)");
            // Registering is reported before the request is sent, so observers see the pending
            // state during the blocking post.
            mPublicPushRegistrationState = EPublicPushRegistrationState.Registering;
            mObserver.onStateChanged(mPublicPushRegistrationState, null);

            AccountData aAccountData = mAccountDataRef.get();

            boolean isSubscribed = false;

            boolean tcpTlsTransport = Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport);
            // The transport arrives as a number: 2 for UDP or unknown, 3 for TCP, 4 for TLS (see
            // getTransportType).
            int sipTransport = getTransportType(aAccountData);
            boolean noNetwork = !aAccountData.getBool(EAccountSetting.VerifyTlsCert);

            // Build json request string
            String aJsonRequest = PublicPushUtils.buildJsonSubscribeRequest(aAccountData, mInstanceId, mApplicationId, mPushToken, tcpTlsTransport, sipTransport, noNetwork);
            // A failing reply may make handlePostFailure call deleteAction or
            // handleServingUrlChange before this returns, which changes the state and account
            // flags.
            int responseCode = postJsonRequest(aJsonRequest, aAccountData, EPostJsonOperations.SUBSCRIBE);

            isSubscribed = (responseCode == HttpsURLConnection.HTTP_OK);
            // IsPushActive is set true whatever the outcome, while IsPushRegistrationFailure
            // records whether the subscribe failed.
            aAccountData.set(EAccountSetting.IsPushActive, true);
            aAccountData.set(EAccountSetting.IsPushRegistrationFailure, !isSubscribed);

            if (isSubscribed) {
                Log.d(TAG, "registerAction - success");
                mPublicPushRegistrationState = EPublicPushRegistrationState.Registered;
                mObserver.onStateChanged(EPublicPushRegistrationState.Registered, null);
            } else {
                Log.d(TAG, "registerAction - failure, code: " + responseCode);
                // The state stays Deleted when handlePostFailure already ran deleteAction during
                // the post; otherwise it becomes RegistrationFailed.
                if (mPublicPushRegistrationState != EPublicPushRegistrationState.Deleted)
                    mPublicPushRegistrationState = EPublicPushRegistrationState.RegistrationFailed;
                mObserver.onStateChanged(mPublicPushRegistrationState, EPublicPushRegistrationError.PushRegistrationFailed);

                // 1005 is the errorCode that handlePostFailure parsed from the reply. For example,
                // a body whose publicPushRequest.errorCode is "1005" comes back as int 1005.
                if (responseCode == 1005 && !mRegistrationRetrying) {
                    // recreate account and register again
                    aAccountData.set(EAccountSetting.PushAccountCreated, false);
                    aAccountData.set(EAccountSetting.IsPushActive, false);
                    aAccountData.set(EAccountSetting.ServingClusterUrl, "");
                    // Forcing Deleted makes the isCreated() check in createAction false, so it
                    // really posts CREATE.
                    mPublicPushRegistrationState = EPublicPushRegistrationState.Deleted;
                    Log.d(TAG, "registerAction - retrying account creation");
                    createAction(ERegistrationAction.Create);
                    Log.d(TAG, "registerAction - retrying registration");
                    // The flag is set after createAction and cleared in finally, so the recursive
                    // call runs at most once. If creation failed, the state is CreationFailed and
                    // the nested call only logs a warning.
                    mRegistrationRetrying = true;
                    try {
                        registerAction(ERegistrationAction.Register);
                    } finally {
                        mRegistrationRetrying = false;
                    }
                }
            }
        } else {
            Log.w(TAG, "registerAction - push account is created created on the server");
        }
    }

    /**
     * Unsubscribes the push account on the server.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void unregisterAction(IRegistrationAction theAction) {
        Log.d(TAG, "unregisterAction - state: " + mPublicPushRegistrationState);

        // Unregistering is reported before the blocking post.
        mPublicPushRegistrationState = EPublicPushRegistrationState.Unregistering;
        mObserver.onStateChanged(mPublicPushRegistrationState, null);

        Log.d(TAG, "unregisterAction - unregistering push account (UNSUBSCRIBE)");

        boolean accountSubscribed = false;

        AccountData aAccountData = mAccountDataRef.get();

        // Get request string
        String aJsonRequest = PublicPushUtils.buildJsonUnsubscribeRequest(aAccountData);

        // UNSUBSCRIBE is sent to the stored serving cluster URL, or to the default that
        // postJsonRequest saves when none is stored.
        int responseCode = postJsonRequest(aJsonRequest, aAccountData, EPostJsonOperations.UNSUBSCRIBE);

        if (responseCode == HttpsURLConnection.HTTP_OK)
            accountSubscribed = true;

        // The state always ends as Unregistered. The observer gets PushUnregistrationFailed as the
        // error only when the reply was not 200.
        aAccountData.set(EAccountSetting.IsPushActive, false);
        mPublicPushRegistrationState = EPublicPushRegistrationState.Unregistered;
        mObserver.onStateChanged(EPublicPushRegistrationState.Unregistered, accountSubscribed ? null : EPublicPushRegistrationError.PushUnregistrationFailed);

        if (accountSubscribed) {
            Log.d(TAG, "unregisterAction - success");
        } else {
            Log.d(TAG, "unregisterAction - failure, code: " + responseCode);
            // Recreating here replaces Unregistered with Created or CreationFailed and notifies
            // the observer a second time, but no subscribe follows.
            if (responseCode == 1005) {
                // recreate account, but don't register
                aAccountData.set(EAccountSetting.PushAccountCreated, false);
                aAccountData.set(EAccountSetting.IsPushActive, false);
                aAccountData.set(EAccountSetting.ServingClusterUrl, "");
                mPublicPushRegistrationState = EPublicPushRegistrationState.Deleted;
                Log.d(TAG, "registerAction - retrying account creation");
                createAction(ERegistrationAction.Create);
            }
        }
    }


    @Override
    protected void stateChangeAction(IRegistrationAction theAction) {
        // Intentionally left empty
    }

    private boolean isCreated() {
        // Every state except Deleted and CreationFailed counts as created, for example
        // Registering, Registered or Unregistered.
        return mPublicPushRegistrationState != EPublicPushRegistrationState.Deleted &&
                mPublicPushRegistrationState != EPublicPushRegistrationState.CreationFailed;
    }

    private int postJsonRequest(String jsonRequestBody, AccountData theAccountData, EPostJsonOperations operation) {
        // Returned unchanged by either early exit below when nothing is configured.
        int responseCode = HttpsURLConnection.HTTP_BAD_REQUEST;

        if (TextUtils.isEmpty(mPushToken)) {
            Log.e(TAG, "postJsonRequest - push token is null or empty");
            return responseCode;
        }

        // The URL is read again from Settings here; mPushServerUrl is not used for the request.
        String aUrlWithRest = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);
        if (TextUtils.isEmpty(aUrlWithRest)) {
            Log.e(TAG, "postJsonRequest - push server url not configured");
            return responseCode;
        }

        // Delete and unsubscribe go to the cluster that serves the account, not to the configured
        // push server URL.
        if (operation == EPostJsonOperations.DELETE || operation == EPostJsonOperations.UNSUBSCRIBE) {
            aUrlWithRest = theAccountData.getStr(EAccountSetting.ServingClusterUrl);
            // If no serving URL is stored, the built-in default is used and saved on the account.
            if (TextUtils.isEmpty(aUrlWithRest)) {
                aUrlWithRest = "https://push.server.example/push";
                // save default serving URL when is empty
                theAccountData.set(EAccountSetting.ServingClusterUrl, aUrlWithRest);
            }

            Log.d(TAG, "Using current serving URL = " + aUrlWithRest);
        }

        // Example: if nextInt returns 500, the wait before attempt 2 is 2500 ms.
        long waitTime = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            Log.d(TAG, "postJsonRequest - attempt #" + attempt + " to " + operation.name() + " account: " + theAccountData.getStr(EAccountSetting.AccountName));

            PublicPushUtils.PostResponse postResponse = PublicPushUtils.post(aUrlWithRest, mAuthorization, jsonRequestBody);

            Log.d(TAG, "postJsonRequest - result = " + postResponse.responseCode + ": " + postResponse.response);

            responseCode = postResponse.responseCode;

            // Any non-200 reply, including -1 from the post itself, returns at once with the code
            // chosen by handlePostFailure and is never retried.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return handlePostFailure(postResponse.response, operation, theAccountData);
            }

            // Check with serving URL if this is create or subscribe
            if (operation == EPostJsonOperations.CREATE || operation == EPostJsonOperations.SUBSCRIBE) {
                try {
                    JSONObject responseObject = new JSONObject(postResponse.response);

                    // Get right request object by operation
                    JSONObject aRequestObject;
                    if (operation == EPostJsonOperations.CREATE) {
                        aRequestObject = responseObject.getJSONObject("accountRequest");
                    } else {
                        aRequestObject = responseObject.getJSONObject("publicPushRequest");
                    }

                    // Get Serving URL if available
                    if (aRequestObject.has("servingClusterURL")) {
                        String aServingUrl = aRequestObject.getString("servingClusterURL");
                        String aServingUrlOld = theAccountData.getStr(EAccountSetting.ServingClusterUrl);

                        Log.d(TAG, "postJsonRequest - serving URL in response = " + aServingUrl + ", currentServingUrl = " + aServingUrlOld);

                        return handleServingUrlChange(aServingUrlOld, aServingUrl, operation, theAccountData);
                    }
                    Log.d(TAG, "postJsonRequest - success");
                    return HttpsURLConnection.HTTP_OK;
                } catch (Exception e) {
                    Log.e(TAG, "postJsonRequest - exception while handling response: " + e.toString());
                    // Marking the reply -1 turns a parse failure into a retryable attempt below.
                    postResponse.responseCode = -1;
                }
            }

            // Reaching here with -1 means the parse failed. Any other code is a 200 for DELETE or
            // UNSUBSCRIBE and is returned at once.
            if (postResponse.responseCode == -1) {
                Log.e(TAG, "postJsonRequest - failed to " + operation.name() + " account: " + theAccountData.getStr(EAccountSetting.AccountName) + " , on attempt " + attempt + "/" + MAX_ATTEMPTS);
            } else {
                return responseCode;
            }
            // Sleeps only between attempts, never after the last one.
            if (attempt < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(waitTime);
                    waitTime *= 2;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying, so the method falls through
                    // to 400.
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "postJsonRequest - interrupted");
                    break;
                }
            }
        }

        Log.e(TAG, "postJsonRequest - failure");
        // Reached after every attempt failed to parse, or after an interrupt.
        return HttpsURLConnection.HTTP_BAD_REQUEST;
    }

    //Handle error code and serving url if it is present
    private int handlePostFailure(String responseBody, EPostJsonOperations operation, AccountData theAccountData) {
        // Returned when the body is empty, when the operation is CREATE, or when parsing throws.
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        if (!TextUtils.isEmpty(responseBody)) {
            try {
                JSONObject responseObject = new JSONObject(responseBody);
                JSONObject requestObj;
                // CREATE failures are not parsed, so create always reports 400 on an error reply.
                if (operation == EPostJsonOperations.CREATE) {
                    Log.d(TAG, "Push updateAccount failure");
                    requestObj = null;
                } else if (operation == EPostJsonOperations.DELETE) {
                    Log.d(TAG, "Push deleteAccount failure");
                    requestObj = responseObject.getJSONObject("accountRequest");
                } else if (operation == EPostJsonOperations.SUBSCRIBE) {
                    Log.d(TAG, "Push subscribe failure");
                    requestObj = responseObject.getJSONObject("publicPushRequest");
                } else if (operation == EPostJsonOperations.UNSUBSCRIBE) {
                    Log.d(TAG, "Push unsubscribe failure");
                    requestObj = responseObject.getJSONObject("publicPushRequest");
                } else
                    requestObj = null;
                if (requestObj != null) {
                    // getString throws if a key is missing and parseInt throws on a non-numeric
                    // code. Both are caught below, so the result becomes 400.
                    String errorCode = requestObj.getString("errorCode");
                    String errorMsg = requestObj.getString("errorText");
                    String errorContext = requestObj.getString("errorContext");
                    Log.d(TAG, "handlePostFailure - error code = " + errorCode + " msg = " + errorMsg + " error context = " + errorContext);
                    int errorCodeValue = Integer.parseInt(errorCode);
                    String serviceUrl = theAccountData.getStr(EAccountSetting.ServingClusterUrl);
                    // Only a failed subscribe reacts to the serving URL. Other operations just
                    // return the server's error code.
                    if (operation == EPostJsonOperations.SUBSCRIBE) {
                        if (requestObj.has("servingClusterURL")) {
                            String aServingUrl = requestObj.getString("servingClusterURL");
                            Log.d(TAG, "Serving URL in response = " + aServingUrl);
                            if (!TextUtils.isEmpty(aServingUrl)) {
                                // The error code is replaced by the result of moving the account,
                                // for example 200 if create and subscribe on the new URL both
                                // succeed.
                                errorCodeValue = handleServingUrlChange(serviceUrl, aServingUrl, operation, theAccountData);
                            } else {
                                // An empty serving URL in the reply drops the account.
                                // deleteAction posts DELETE through postJsonRequest and sets the
                                // state to Deleted.
                                deleteAction(ERegistrationAction.Delete);
                            }
                        } else if (!TextUtils.isEmpty(serviceUrl))
                            deleteAction(ERegistrationAction.Delete);
                    }
                    // The parsed server error code is returned, for DELETE and UNSUBSCRIBE as well
                    // as SUBSCRIBE.
                    return errorCodeValue;
                }
            } catch (Exception e) {
                Log.e(TAG, "handlePostFailure - exception: " + e.toString());
            }
        }
        return responseCode;
    }

    private int handleServingUrlChange(String currentServingUrl, String newServingUrl, EPostJsonOperations operation, AccountData accountData) {
        // Stays 200 when there was no stored URL or the URL is unchanged. In both cases no request
        // is sent.
        int result = HttpURLConnection.HTTP_OK;
        int responseCode;
        if (TextUtils.isEmpty(currentServingUrl)) {
            accountData.set(EAccountSetting.ServingClusterUrl, newServingUrl);
        } else if (!newServingUrl.equals(currentServingUrl)) {
            Log.d(TAG, "postJsonRequest - current serving URL is different from response");
            // The new URL is stored before any request, so it is kept even when the delete below
            // aborts with 400.
            accountData.set(EAccountSetting.ServingClusterUrl, newServingUrl);
            boolean singleInstance = accountData.getBool(EAccountSetting.PushUsesSingleInstance);
            // Delete account from "old" serving URL if account is created
            if (isCreated()) {
                String jsonDeleteRequest = PublicPushUtils.buildJsonDeleteRequest(accountData, !singleInstance);
                responseCode = PublicPushUtils.post(currentServingUrl, mAuthorization, jsonDeleteRequest).responseCode;
                // Only -1 from the delete post aborts. Any other non-200 delete reply is ignored
                // and creation goes ahead.
                if (responseCode == -1)
                    return HttpURLConnection.HTTP_BAD_REQUEST;
            }
            // Create account on new serving URL
            String jsonCreateRequest = PublicPushUtils.buildJsonCreateRequest(accountData, mApplicationId);
            responseCode = PublicPushUtils.post(newServingUrl, mAuthorization, jsonCreateRequest).responseCode;
            // A failed create on the new URL clears the account flags and reports
            // PushCreationFailed, but leaves mPublicPushRegistrationState as it was.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                accountData.set(EAccountSetting.PushAccountCreated, false);
                accountData.set(EAccountSetting.IsPushActive, false);
                accountData.set(EAccountSetting.ServingClusterUrl, "");
                mObserver.onStateChanged(mPublicPushRegistrationState, EPublicPushRegistrationError.PushCreationFailed);
                result = HttpURLConnection.HTTP_BAD_REQUEST;
            } else {
                // Subscribe account on new serving URL
                if (operation == EPostJsonOperations.SUBSCRIBE) {
                    // Rebuilds the subscribe request from the same inputs registerAction uses,
                    // then sends it straight to the new serving URL.
                    String aJsonRequest = PublicPushUtils
                            .buildJsonSubscribeRequest(mAccountDataRef.get(), mInstanceId, mApplicationId, mPushToken,
                                    Settings.get
                                            (mContextRef
                                                    .get())
                                            .getBool(ESetting
                                                    .EnableTcpTlsTransport), getTransportType
                                            (accountData), !accountData.getBool(EAccountSetting.VerifyTlsCert));
                    responseCode = PublicPushUtils.post(newServingUrl, mAuthorization, aJsonRequest).responseCode;
                    // A failed subscribe returns that post's own response code rather than 400, so
                    // the caller sees the exact code.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    // if error return code for account registration, we may need to return it for more details
                    {
                        result = responseCode;
                    }
                }
            }
        }
        return result;
    }

    private int getTransportType(AccountData accountData) {
        // Example: a TCP account yields 3, and any transport other than UDP, TCP or TLS falls back
        // to 2, as UDP does.
        if (accountData != null) {
            ESipTransportType esipTransport = (ESipTransportType) accountData.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
            switch (esipTransport) {
                case UDP:
                    return 2;
                case TCP:
                    return 3;
                case TLS:
                    return 4;
                default:
                    return 2;
            }
        }
        // A null account gives -1, a value outside the 2 to 4 range used above.
        return -1;
    }
}
