/*
 * Runs provisioning login, logout and periodic refresh. A background task sends a ProvRequest to
 * the provisioning server and parses the XML reply into ProvisioningData, and the result is
 * handled on the main thread. Success is written through one settings transaction covering global
 * settings, codecs, monitored lines, GUI visibilities, account templates and account slots, and
 * then the state becomes LoggedIn. Failures reach observers as ProvisioningError and usually end
 * in logOut. Refreshes are re-armed on a main-looper Handler, wait for network when offline and
 * are held back during calls. onStartCtrl must run first, since it wires the controllers and the
 * map that every later step uses.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.core.EProvisioningError;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.provisioning_old.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning_old.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.provisioning_old.ccsui.AbstractProvisioningUiCcsMap;
import com.lanvino.common.controller.provisioning_old.ccsui.ProvisioningUiCcsMap;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.SettingBoolean;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.EGuiElementType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.gd.GoodProvisioningHandler;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.https.BriaSslCertValidationManager;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Implements its own actions interface (getEvents returns this) and also observes license and
 * network events; among those observer callbacks only onNetworkConnected does any work.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> implements
        IProvisioningCtrlActions, ILicenseCtrlObserver, INetworkObserver {

    private static final String LOG_TAG = "ProvisioningCtrl";
    /**
     * The ProvisioningServerType value that selects an authenticated GET instead of the XML POST;
     * queryProvisioningServer compares the setting against the literal 1.
     */
    public static final int PROVISIONING_TYPE_GET = 1;
    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private ICallHeadCtrlActions mCallHeadCtrl;
    private IPhoneCtrlEvents mPhoneCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Maps provisioning XML names to settings and GUI elements; built in initializeGuiKeyMap and
     * read by the parser and by every apply step, so it must exist before any response is handled.
     */
    private ProvisioningMap mProvMap;
    /**
     * Bound to the main looper, so scheduled refresh runnables start their requests on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private EProvisioningState mLoginState = EProvisioningState.LoggedOut;
    /**
     * The single pending refresh runnable; scheduleRefresh cancels and replaces it, and logOut
     * cancels it.
     */
    private Runnable mProvRefreshTask;
    private Map<String, Map<EGuiElement, EGuiVisibility>> mUserProfileVisibilities;
    /**
     * Cleared when each response starts being handled and set by fireOnProvisioningError, so it
     * holds the error from the latest handled response, if there was one.
     */
    private ProvisioningError mLastProvisioningError;

    private boolean mAutologinStarted;
    private boolean mSkippedLogin;

    /**
     * The request most recently started; onNetworkConnected and the call-end listener resume this
     * one, so a newer request replaces any request parked earlier.
     */
    private ProvRequest mCurrentProvRequest;
    /**
     * Only set for successful non-refresh logins.
     */
    private ProvRequest mLastLoginProvRequest;
    /**
     * Set once provisioning data has been applied, for logins and refreshes alike; getUserType and
     * logLastProvisioningResponse read it.
     */
    private ProvRequest mLastFinishedProvRequest;

    /**
     * True while applyProvisioningData runs; other code can record a reInit request through
     * setCalledReinitDuringProcessing, and that request is replayed once after the commit.
     */
    public boolean mIsProcessingResponse;
    public boolean mCalledReinitDuringProcessing;

    private NetworkModule mNetworkModule;

    /**
     * Upper bound on HTTP attempts per request; redirects and retries after EOF or SSL exceptions
     * all count against it.
     */
    private static final int MAX_ATTEMPTS = 5;

    public ProvisioningCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl(IController controller) {
        super.onStartCtrl(controller);

        // The cached controller interfaces must be set before initializeUiConfigMaps, because that
        // call may start an autologin that reads settings and later uses the accounts and phone
        // controllers.
        mController = controller;
        mPhoneCtrl = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
        mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        mCallHeadCtrl = (ICallHeadCtrlActions) mController.getCallHeadCtrl().getEvents();
        mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();

        initializeUiConfigMaps();

        // Applies TLS verification flags process-wide before any request; its FeatureGenband
        // branch reads the primary account, so mAccountsCtrl must already be set.
        setSSLCertificationValidation();

        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
        // Registered so that a refresh parked while offline is resumed in onNetworkConnected;
        // onDestroyCtrl detaches it again.
        mNetworkModule.attachObserver(this);
    }

    /**
     * Builds the map, then may start autologin. Autologin needs ProvisioningAutoLogin on,
     * AutologinDisabled off (logOut sets it), a saved username, password and URL, and
     * remember-password on.
     */
    private void initializeGuiKeyMap(Map<String, EGuiElement> guiKeyMap) {
        mProvMap = new ProvisioningCcsMap(guiKeyMap);

        if (mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin) && !mSettingsCtrl.getBool(ESetting.AutologinDisabled)) {
            String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
            String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
            String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
            String refreshUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);

            // A refresh URL containing any non-space character replaces the login URL for
            // autologin; a blank or null one keeps the saved server URL.
            if (refreshUrl != null && !refreshUrl.trim().isEmpty()) {
                Log.d(LOG_TAG, "Using RefreshUrl for login: " + refreshUrl);
                serverUrl = refreshUrl;
            } else {
                Log.d(LOG_TAG, "RefreshURL is empty!");
            }

            boolean rememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);

            if (username != null && username.length() > 0 && password != null && password.length() > 0 && serverUrl != null &&
                    serverUrl.length() > 0 && rememberPassword) {
                mAutologinStarted = true;
                logIn(username, password, serverUrl);
            }
        }

        // Once-only provisioning that has already succeeded (the success path clears
        // FeatureProvisioning) keeps the stored username as settings owner, so that user's
        // settings are active without a new login.
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) && !mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
            mSettingsCtrl.setOwner(mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername));
        }
    }

    public void initializeUserProfileVisibilities(Map<String, Map<EGuiElement, EGuiVisibility>> userProfileVisibilities) {
        mUserProfileVisibilities = userProfileVisibilities;
    }

    @Override
    public EProvisioningState getLoginState() {
        return mLoginState;
    }

    /**
     * Starts a provisioning login request with the supplied credentials against the given server.
     * Nothing happens if the password is empty.
     */
    @Override
    public void logIn(String username, String password, String pushServerUrl) {
        if (password == null || password.length() == 0)
            return;

        // Observers get TryingToLogin before the network work starts; the final LoggedIn or
        // LoggedOut comes later from handleProvisioningResponse.
        mLoginState = EProvisioningState.TryingToLogin;
        fireOnLoginStateChanged(mLoginState);
        final ProvRequest provRequest = new ProvRequest();
        // isRefresh false marks a user login. On success it sets LoggedIn, records
        // mLastLoginProvRequest and re-inits accounts. On failure it is never treated as a
        // tolerated refresh failure.
        provRequest.isRefresh = false;
        provRequest.username = username;
        provRequest.password = password;
        provRequest.serverUrl = pushServerUrl;

        startProvisioningRequest(provRequest);

        // Cleared after the request starts, which undoes the block left by logOut so that a later
        // autologin at start-up can run again.
        mSettingsCtrl.set(ESetting.AutologinDisabled, false);
    }

    @Override
    public void logIn(String username, String password, String serverUrl, boolean rememberPassword) {
        logIn(username, password, serverUrl, rememberPassword, false);
    }

    /**
     * Trims the inputs (null stays null), saves them in one transaction, then delegates. With
     * useDefaultHost the server URL already in settings replaces the given one, so the saved URL
     * is unchanged in that case.
     */
    @Override
    public void logIn(String username, String password, String serverUrl, boolean rememberPassword, boolean useDefaultHost) {
        final Settings.Transaction t = mSettingsCtrl.startTransaction();
        username = safeTrim(username);
        password = safeTrim(password);
        serverUrl = safeTrim(serverUrl);

        // Read before the transaction commits, so this is the previous ProvisioningServerUrl.
        String defaultServerUrl  = Controllers.get().settings.getStr(ESetting.ProvisioningServerUrl);
        String loginServerUrl = useDefaultHost ? defaultServerUrl : serverUrl;

        t.set(ESetting.ProvisioningUsername, username);
        t.set(ESetting.ProvisioningPassword, password);
        t.set(ESetting.ProvisioningRememberPassword, rememberPassword);
        t.set(ESetting.ProvisioningServerUrl, loginServerUrl);
        t.commitUpdates();

        logIn(username, password, loginServerUrl);
    }

    /**
     * Logs in again with the saved credentials and does nothing if the username, password or URL
     * is missing or empty. Unlike autologin, it ignores remember-password and AutologinDisabled.
     */
    @Override
    public void logInPush() {
        String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
        if (username != null && username.length() > 0 && password != null && password.length() > 0 && serverUrl != null &&
                serverUrl.length() > 0) {
            logIn(username, password, serverUrl);
        }
    }

    /**
     * The order matters. Push registration is dropped and calls are hung up before accounts are
     * unregistered. The refresh task is cancelled so that no pending refresh logs the user back
     * in. AutologinDisabled is set last.
     */
    @Override
    public void logOut() {
        // Re-arms FeatureProvisioning for once-only provisioning so the next login provisions
        // again; the second check does the same through the global settings object regardless of
        // FeatureX.
        if(!mSettingsCtrl.getBool(ESetting.FeatureX)){
            if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) mSettingsCtrl.set(ESetting.FeatureProvisioning, true);
        }
        if(Controllers.get().settings.getBool(ESetting.FeatureProvisioningOnce)) Controllers.get().settings.set(ESetting.FeatureProvisioning, true);

        // Push deregistration is only requested when push is enabled and at least one SIP account
        // has push enabled.
        if(mSettingsCtrl.getBool(ESetting.FeaturePush)){
            if(!mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).isEmpty()) {
                IPushCtrlActions push = (IPushCtrlActions) mController.getPushCtrl().getEvents();
                push.registerToPushServer(false, true);
            }
        }

        // Every current call is hung up before the accounts are unregistered.
        List<CallData> callList = mPhoneCtrl.getCallListCopy();
        for (CallData callData : callList) {
            mPhoneCtrl.hangup(callData.getCallId(), true);
        }
        mCallHeadCtrl.hideCallHeads();
        mAutologinStarted = false;

        // Null until the first scheduleRefresh that arms a task.
        if(mProvRefreshTask != null){
            mHandler.removeCallbacks(mProvRefreshTask);
        }
        mAccountsCtrl.unregisterAllAccounts();
        // Cookies and the HTTP cache are cleared only when leaving LoggedIn, so a logout after a
        // failed first login leaves them in place.
        if (EProvisioningState.LoggedIn == mLoginState) {
            CookieUtils.removeAllCookies();
            Factories.getHttpClientFactory().clearCookies();
            HttpRequestManager.getInstance(getContext()).clearCache();
        }
        mLoginState = EProvisioningState.LoggedOut;


        // reset owner of settings
        mSettingsCtrl.setOwner("");

        Log.d(LOG_TAG, "User has been reset. \"Global\" settings are being used.");

        // With FeatureClearPasswordOnProvLogout the saved password is blanked, which also makes
        // logInPush and autologin do nothing until a new password is entered.
        if (mSettingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout))
        {
            Settings.Transaction t = mSettingsCtrl.startTransaction();
            t.set(ESetting.ProvisioningPassword,"");
            t.commitUpdates();
        }

        // Observers hear LoggedOut only after all cleanup, so a listener that reads settings sees
        // the reset owner.
        fireOnLoginStateChanged(mLoginState);

        // This is done so that logout remains in effect until the user themselves logs in (i.e. future autologin attempts should not have any effect until the state changes).
        mSettingsCtrl.set(ESetting.AutologinDisabled, true);
    }

    /**
     * Every call replaces mCurrentProvRequest. Only refreshes wait for network: with no connection
     * the request is parked as WaitingNetworkConnection with the time it was parked, and
     * onNetworkConnected starts it later. Logins always go out and, if offline, fail through the
     * normal error path.
     */
    private void startProvisioningRequest(ProvRequest provRequest) {
        mCurrentProvRequest = provRequest;

        if (mCurrentProvRequest.isRefresh && mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
            mCurrentProvRequest.state = EProvRequestState.WaitingNetworkConnection;
            mCurrentProvRequest.refreshDelayedTime = System.currentTimeMillis();
        }
        else {
            // THREAD_POOL_EXECUTOR lets requests run in parallel instead of on the serial default
            // executor.
            new ProvAsyncTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, provRequest);
        }
    }

    /**
     * doInBackground performs the HTTP exchange and the parse off the main thread; onPostExecute
     * hands the same request object to handleProvisioningResponse on the main thread. The context
     * is held only weakly.
     */
    private class ProvAsyncTask extends AsyncTask<ProvRequest, Void, ProvRequest> {

        private WeakReference<Context> mContextRef;

        private ProvAsyncTask(@NonNull Context ctx) {
            mContextRef = new WeakReference<>(ctx);
        }

        @Override
        protected ProvRequest doInBackground(ProvRequest... provRequests) {
            queryProvisioningServer(mContextRef.get(), provRequests[0]);
            return provRequests[0];
        }

        @Override
        protected void onPostExecute(ProvRequest result) {
            handleProvisioningResponse(result);
        }
    }

    /**
     * Fills provRequest with the status code, raw body, log chunks and parsed data, or sets
     * httpException; it does not throw. Parsing runs only after an HTTP 200, so provisioningData
     * stays null otherwise, and handleProvisioningResponse checks the failure fields before
     * touching it.
     */
    private void queryProvisioningServer(@NonNull Context ctx, ProvRequest provRequest) {
        Log.d(LOG_TAG, "queryProvisioningServer called - " + provRequest.serverUrl);

        provRequest.state = EProvRequestState.ContactingProvServer;
        provRequest.responseData = "";
        URL url;
        String serverUrl = provRequest.serverUrl;

        // In this branch a build-specific handler performs the whole exchange; a null result
        // leaves the request unparsed and without provisioningData.
        if (Utils.Build.isGoodDynamicsBuild(ctx)) {
            GoodProvisioningHandler goodProvisioningHandler = new GoodProvisioningHandler(mController, provRequest);
            ProvRequest req = goodProvisioningHandler.queryProvisioningServer(ctx);
            if (req != null) {
                parseProvisioningResponse(req);
            }
            return;
        }

        int attempts = 0;
        boolean reachedServerSucessfully = false;

        // Loop outcome by status. A 200 ends the loop and the body is read. A 3xx takes serverUrl
        // from Location for the next attempt. A 4xx or 5xx other than 404, 408 and 503 ends the
        // loop as a final failure. A 404, 408, 503 or any other code retries the same URL, and EOF
        // and SSL exceptions also retry. For example, 302, 302, 200 succeeds on the third of five
        // attempts.
        while (!reachedServerSucessfully && attempts < MAX_ATTEMPTS) {
            ++attempts;

            CpcHttpConnection connection = null;
            try {
                Log.d(LOG_TAG, "queryProvisioningServer - Sending provisioning request to: " + serverUrl);
                url = new URL(serverUrl);
                connection = Factories.getHttpClientFactory().newHttpConnection(url);

                // Custom certificate validation is requested when either the setting or the client
                // config asks to skip TLS verification.
                boolean ssl = mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify) || ClientConfig.get().shouldForceSslIgnore();

                connection.setCustomCpcCertValidation(ssl);


                // The setting is in seconds; for example, 30 gives 30000 ms for both the connect
                // and read timeouts in the POST branch.
                int timeout = mSettingsCtrl.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
                connection.setInstanceFollowRedirects(false); // We need to handle our own redirect
                connection.setRequestProperty("User-Agent", LocalString.getBrandedString(getContext(), mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
                Log.d(LOG_TAG, "follow redirects " + connection.getInstanceFollowRedirects());

                if (mSettingsCtrl.getInt(ESetting.ProvisioningServerType) == 1) { // Get parameters from URL request
                    // The connection returned by the helper replaces the local one, so that is the
                    // connection the finally block disconnects.
                    connection = HttpBasicUtility.handleHttpAuthentication(connection, provRequest.username, provRequest.password, "GET", timeout, LocalString.getBrandedString(getContext(), mSettingsCtrl.getStr(ESetting.HttpUserAgent)), true, false, null);
                } else { // Send parameters As POST Request
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);

                    if (mSettingsCtrl.getBool(ESetting.ProvisioningServHttpAuth)) {
                        connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
                        // Basic credentials are username:password encoded as Base64 without line
                        // breaks; for example, user a with password b sends Basic YTpi.
                        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((provRequest.username + ":" + provRequest.password).getBytes(), Base64.NO_WRAP));
                    }

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/xml");

                    provRequest.requestXml = ProvisioningUtils.generateProvRequestXml(getContext(), mController, provRequest.username, provRequest.password);
                    // Values of password attributes are masked only in the logged copy; the
                    // request that is sent is unmasked.
                    Log.d(LOG_TAG, "Provisioning Request:\n" + provRequest.requestXml.replaceAll("password=\"(.*?)\"", "password=\"**********\""));
                    // The fixed length is the byte count of the default-charset encoding, and it
                    // must match the bytes written below; both use getBytes() with no charset.
                    connection.setFixedLengthStreamingMode(provRequest.requestXml.getBytes().length);

                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    os.write(provRequest.requestXml.getBytes());
                    os.flush();
                    os.close();
                }

                // Read on every attempt, so after the loop it holds the code of the last attempt;
                // provisioningResponseTime is likewise the time of the last reply.
                provRequest.httpResponseCode = connection.getResponseCode();
                provRequest.provisioningResponseTime = System.currentTimeMillis();

                if (provRequest.httpResponseCode == HttpURLConnection.HTTP_OK) {// All right!
                    reachedServerSucessfully = true;
                } else if (provRequest.httpResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE
                        && provRequest.httpResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    serverUrl = connection.getHeaderField("Location");
                    Log.d(LOG_TAG, "Got redirection to " + serverUrl);

                } else if (provRequest.httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST && provRequest.httpResponseCode != HttpURLConnection.HTTP_NOT_FOUND && provRequest.httpResponseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT && provRequest.httpResponseCode != HttpURLConnection.HTTP_UNAVAILABLE) {
                    reachedServerSucessfully = true;
                }

                if (provRequest.httpResponseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder rawSB = new StringBuilder(4000);
                        StringBuilder logSB = new StringBuilder(4000);
                        String inputLine;
                        Log.d(LOG_TAG, "[Provisioning Response]: " + provRequest.serverUrl);
                        while ((inputLine = in.readLine()) != null) {
                            // Runs of four spaces become tabs in the stored body as well as in the
                            // logged copy.
                            inputLine = inputLine.replaceAll("    ", "\t");
                            rawSB.append(inputLine).append("\n");
                            String hiddenForLog = ProvisioningUtils.hidePasswordsForLogs(inputLine);
                            // Logged copies are grouped into chunks of roughly 4000 characters
                            // split on line boundaries, and each chunk is kept in responseDataLog;
                            // rawSB keeps the unmasked text for parsing.
                            if (logSB.length() + hiddenForLog.length() > 4000) {
                                String str = logSB.toString();
                                provRequest.responseDataLog.add(str);
                                Log.d(LOG_TAG, str);
                                logSB = new StringBuilder(4000);
                            }
                            logSB.append(hiddenForLog).append("\n");
                        }
                        in.close();
                        if (logSB.length() > 0) {
                            String str = logSB.toString();
                            provRequest.responseDataLog.add(str);
                            Log.d(LOG_TAG, str);
                        }
                        provRequest.responseData = rawSB.toString();
                    } catch (Exception e) {
                        Log.d(LOG_TAG, e.getClass().toString());
                        // An EOF or SSL failure while reading the body retries the whole request
                        // on the next attempt; any other error marks httpException and stops.
                        if (e.toString().contains("EOFException") || e.toString().contains("SSLException")) {
                            // continue still passes through the outer finally, so the connection
                            // is disconnected before the retry.
                            continue;
                        }
                        Log.e(LOG_TAG, "queryProvisioningServer - Error performing HTTP post request", e);
                        provRequest.httpException = true;
                        return;
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getClass().toString());
                // The same retry rule applies to failures while connecting or sending: EOF and SSL
                // retry, and anything else ends the request as a transport failure.
                if (e.toString().contains("EOFException") || e.toString().contains("SSLException")) {
                    continue;
                }
                Log.e(LOG_TAG, "queryProvisioningServer - Error performing HTTP post request", e);
                provRequest.httpException = true;
                return;
            } finally {
                if (connection != null) {
                    Log.d(LOG_TAG, "queryProvisioningServer - Closing connection.");
                    connection.disconnect();
                }
            }
        }

        // Reached when the attempts run out or a final non-200 code ended the loop. No parse is
        // done, and handleProvisioningResponse reports the failure by its code, for example 401 as
        // Unauthorized.
        if (provRequest.httpResponseCode != HttpURLConnection.HTTP_OK) {
            Log.e(LOG_TAG, "queryProvisioningServer - Unable to retrieve provisioning data, server status code = " + provRequest.httpResponseCode);
            return;
        }

        parseProvisioningResponse(provRequest);

        Log.d(LOG_TAG, "queryProvisioningServer finished");
    }

    /**
     * Decrypts first when FeatureProvisioningDecryption is set, then SAX-parses the UTF-8 bytes
     * into a fresh ProvisioningData through the CCS handler, which maps names via mProvMap. A
     * parse failure sets xmlParsingException instead of throwing and may leave provisioningData
     * partly filled.
     */
    private void parseProvisioningResponse(ProvRequest provRequest) {
        Log.d(LOG_TAG, "parseProvisioningResponse called");
        String xmlData = provRequest.responseData;

        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningDecryption)) {
            xmlData = ProvisioningDecrypter.decrypt(xmlData, provRequest.username);
        }

        try {
            provRequest.state = EProvRequestState.ParsingProvResponse;
            provRequest.provisioningData = new ProvisioningData();

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Do not resolve external entities from the server response
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setNamespaceAware(true);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            ProvisioningCcsXmlHandler handler = new ProvisioningCcsXmlHandler(mProvMap, provRequest.provisioningData, mSettingsCtrl);
            xmlReader.setContentHandler(handler);
            // The handler is both set on the reader and passed to parse; the parse call is what
            // drives it.
            saxParser.parse(new ByteArrayInputStream(xmlData.getBytes("UTF-8")), handler);
        } catch (Exception e) {
            Log.e(LOG_TAG, "parseProvisioningResponse - XML Parsing Exception.", e);
            provRequest.xmlParsingException = true;
        }

        Log.d(LOG_TAG, "parseProvisioningResponse finished");
    }

    /**
     * Runs on the main thread. It either postpones the response during calls, takes one of the
     * failure branches, or applies the data. The failure checks come first because
     * provisioningData is null when no 200 reply was parsed.
     */
    private void handleProvisioningResponse(ProvRequest provRequest) {
        Log.d(LOG_TAG, "handleProvisioningResponse called");

        mLastProvisioningError = null;

        IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
        // While any call is in progress the request is parked as WaitingCallEnd, and the phone
        // listener re-runs this method on the next phone state change; that run may park it again
        // if calls remain.
        if (phoneCtrl.getEvents().getCallCount() > 0) {
            //wait until all calls end
            phoneCtrl.getObservable().attachObserver(mPhoneListener);
            provRequest.state = EProvRequestState.WaitingCallEnd;
            return;
        }

        if (provRequest.httpResponseCode != HttpURLConnection.HTTP_OK || provRequest.httpException || provRequest.xmlParsingException) {
            // Once-only provisioning that already has accounts, and whose saved credentials equal
            // the stored successful pair, reports SikpReLoginError and keeps the current
            // configuration instead of logging out.
            if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsCtrl.getAccounts().size() > 0
                    && mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))
                    && mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))) {
                ProvisioningError error = new ProvisioningError(EProvisioningError.SikpReLoginError);
                fireOnProvisioningError(error);
                return;
            }

            // The owner is switched before the expiry is read below, so that read happens with the
            // requesting user as owner.
            if(!mSettingsCtrl.getOwner().equals(provRequest.username)){
                Log.d(LOG_TAG, "Setting current owner.");
                mSettingsCtrl.setOwner(provRequest.username);
            }

            Date now = new Date();
            long curtime = now.getTime();
            long expires = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);

            // Within the grace period a failed reply still counts as logged in. For example, an
            // expiration at now plus 600000 ms keeps the user LoggedIn, re-inits accounts on the
            // first such transition, and schedules the next refresh from the saved settings.
            if (expires > 0 && expires > curtime) {
                if(mLoginState != EProvisioningState.LoggedIn){
                    Log.d(LOG_TAG, "Logging in based on grace period.");
                    mLoginState = EProvisioningState.LoggedIn;
                    fireOnLoginStateChanged(mLoginState);

                    mAccountsCtrl.reInit();
                }
                scheduleRefresh(mSettingsCtrl, null);
            } else if (provRequest.isRefresh && !mSettingsCtrl.getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {
                scheduleRefresh(mSettingsCtrl, null);
            }
            else {
                // Error kinds are checked in the order parse, transport, then status code; for
                // example, a 403 reply ends up as UnableToRetreiveProvData and a 401 as
                // Unauthorized.
                if (provRequest.xmlParsingException) {
                    ProvisioningError error = new ProvisioningError(EProvisioningError.ErrorParsingProvResponse);
                    fireOnProvisioningError(error);
                } else if (provRequest.httpException || provRequest.httpResponseCode < 0) {
                    String logError = "An HTTP exception was recorded while trying to provision. Reason: ";
                    // The current network type decides whether a transport failure is reported as
                    // no connectivity or as a server problem.
                    if (mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
                        logError += "No network";
                        fireOnProvisioningError(new ProvisioningError(EProvisioningError.NoNetworkConnectivity));
                    } else {
                        logError += "Error while contacting the server";
                        fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorContactingProvServer));
                    }
                    Log.d(LOG_TAG, logError);
                } else { // not ok http response - data has not been loaded correctly from server
                    if (provRequest.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        ProvisioningError error = new ProvisioningError(EProvisioningError.Unauthorized);
                        fireOnProvisioningError(error);
                    } else {
                        ProvisioningError error = new ProvisioningError(EProvisioningError.UnableToRetreiveProvData);
                        fireOnProvisioningError(error);
                    }
                }

                Log.d(LOG_TAG, "Logging out because of improper response.");
                // Each failure reported in this branch is followed by a full logOut, which also
                // sets AutologinDisabled.
                logOut();
            }
        } else {
            // A 200 reply can still be a refused login; the server's error text is passed on with
            // ProvLoginError and the user is logged out.
            if (!provRequest.provisioningData.getLoginResponse().success) {
                ProvisioningError error = new ProvisioningError(EProvisioningError.ProvLoginError);
                error.setErrorMsg(provRequest.provisioningData.getLoginResponse().errorText);
                fireOnProvisioningError(error);
                logOut();
            } else { // apply provisioning data
                // Saves the credentials as the stored successful pair and clears
                // FeatureProvisioning. A later failed re-login with the same pair can then be
                // skipped, and initializeGuiKeyMap restores this owner at start-up.
                if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
                    Settings.Transaction t = mSettingsCtrl.startTransaction();
                    t.set(ESetting.StoredProvisioningUsername, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
                    t.set(ESetting.StoredProvisioningPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
                    t.set(ESetting.FeatureProvisioning, false);
                    t.commitUpdates();
                }
                applyProvisioningData(provRequest);
                Log.d(LOG_TAG, "handleProvisioningResponse finished");
            }
        }
    }

    /**
     * Collects everything from the reply in one transaction and commits it once near the end,
     * tagged with the Provisioning origin, so the setting changes land together after the accounts
     * are provisioned.
     */
    private void applyProvisioningData(ProvRequest provRequest) {
        Log.d(LOG_TAG, "applyProvisioningData called");
        // Other code can check isProcessingResponse and defer its reInit through
        // setCalledReinitDuringProcessing; this flag is reset on both exits below.
        mIsProcessingResponse = true;

        provRequest.state = EProvRequestState.ApplyingProvData;
        ProvisioningData provData = provRequest.provisioningData;

        // The credentials are read before setOwner switches the owner and are then written into
        // the transaction, so they are saved under the new owner. Remember-password is forced on
        // because the login succeeded.
        String reqUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        String reqPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        boolean reqRememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
        String reqServerUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);

        String savedProvisioningUser = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
        String savedProvisioningPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);


        // Notify the settings controller that this owner has been logged in.
        mSettingsCtrl.setOwner(reqUsername);
        Log.d(LOG_TAG, "Setting up settings for user: " + reqUsername);

        Settings.Transaction transaction = mSettingsCtrl.startTransaction();

        transaction.set(ESetting.ProvisioningUsername, reqUsername);
        transaction.set(ESetting.ProvisioningPassword, reqPassword);
        transaction.set(ESetting.ProvisioningRememberPassword, true);
        transaction.set(ESetting.ProvisioningServerUrl, reqServerUrl);
        transaction.set(ESetting.StoredProvisioningUsername, savedProvisioningUser);
        transaction.set(ESetting.StoredProvisioningPassword, savedProvisioningPassword);

        if (provData.getLoginResponse().logoutOnRefreshFailure != null) {
            transaction.set(ESetting.ProvisioningLogoutOnRefreshFailure, provData.getLoginResponse().logoutOnRefreshFailure);
        }
        if (provData.getLoginResponse().refreshTimeValue != null) {
            transaction.set(ESetting.ProvisioningRefreshTimeValue, provData.getLoginResponse().refreshTimeValue);
        }
        if (provData.getLoginResponse().refreshUrl != null) {
            transaction.set(ESetting.ProvisioningRefreshUrl, provData.getLoginResponse().refreshUrl);
        }
        if (provData.getLoginResponse().loginExpirationGracePeriod != null) {
            try {
                int grace = Integer.parseInt(provData.getLoginResponse().loginExpirationGracePeriod);
                transaction.set(ESetting.ProvisioningLoginExpireGracePeriod, grace);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Invalid loginExpiratonGracePeriod: " + provData.getLoginResponse().loginExpirationGracePeriod);
            }
        }

        // Read back from the transaction, so a newly provisioned grace period wins, and an absent
        // or invalid one falls back to the stored value. For example, 3600 sets
        // ProvisioningLoginExpiration to now plus 3,600,000 ms; 0 or less stores 0, which
        // handleProvisioningResponse treats as no grace.
        int grace = transaction.getInt(ESetting.ProvisioningLoginExpireGracePeriod);

        if (grace > 0) {
            Date oldtime = new Date();

            Date newtime = new Date(oldtime.getTime() + grace * 1000L);
            transaction.set(ESetting.ProvisioningLoginExpiration, newtime.getTime());
        } else {
            transaction.set(ESetting.ProvisioningLoginExpiration, 0);
        }

        // Apply profile-specific settings
        applyUserProfileSettings(provData, transaction);

        // The custom SIP header entries of the provisioned accounts are turned into a list of
        // element maps for the SipCustomHeaders setting.
        for (ProvisioningData.AccountData acctData : provData.getAccounts()) {
            List<Map<ESipHeaderElem, String>> headers = new ArrayList<>();
            for (ProvisioningData.AccountData.CustomSipHeader h : acctData.customSipHeaderList) {
                headers.add(h.getMap());
            }

            transaction.set(ESetting.SipCustomHeaders, headers);
        }

        // core data
        ProvisioningData.CoreData coreData = provData.getCoreData();

        // Core data entries are applied by name through mProvMap; unknown names are ignored.
        for (ProvisioningData.Data d : coreData.data) {
            ESetting setting = mProvMap.getSetting(d.name);
            if (setting != null) {
                transaction.set(setting, d.value);
                // The comparison is by name. The flip reads the just-written value back, so a
                // server value of true is stored as false.
                if(setting.getName().equals(ESetting.VerifyHttpsCert.getName())){
                    // value from server is inverted
                    transaction.set(ESetting.VerifyHttpsCert, !transaction.getBool(ESetting.VerifyHttpsCert));
                }
                if(setting.getName().equals(ESetting.CallRecordingEnabled.getName())){
                    // value from server is inverted
                    transaction.set(ESetting.CallRecordingEnabled, !transaction.getBool(ESetting.CallRecordingEnabled));
                }
            }
        }

        // The existing priority maps are loaded and updated in place, so codecs absent from the
        // reply keep their previous entries.
        Map<ECodecType, Integer> cellPriorities = transaction.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
        Map<ECodecType, Integer> wifiPriorities = transaction.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        Map<ECodecType, Integer> videoPriorities = transaction.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class);
        Map<ECodecType, Integer> customPayloadMap = transaction.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

        // Codecs are walked in reverse of their natural order. One counter starting at 300 is
        // decremented for each codec without an explicit priority, shared across the wifi, cell
        // and video maps. For example, three unprioritised codecs get 300, 299 and 298, while an
        // explicit priority of 5 becomes 305, above that range.
        Collections.sort(coreData.codecs, Collections.reverseOrder());
        int priority = 300;
        for (ProvisioningData.Codec codec : coreData.codecs) {
            ESetting setting = mProvMap.getSetting(codec.name);
            if (setting != null) {
                ECodecType codecType = ECodecType.getCodecType(setting);
                IBillingCtrlActions purchase = (IBillingCtrlActions) mController.getBillingCtrl().getEvents();
                // G729 is forced off unless it was purchased, whatever the server sends; its
                // priority and payload type are still written.
                if (codecType == ECodecType.G729 && !purchase.isPurchased(EBillingItem.G729Codec)) {
                    transaction.set(setting, false);
                    Log.d(LOG_TAG, "applyProvisioningData - codec " + setting.getName() + " - licence failed, forcing disable.");
                } else {
                    transaction.set(setting, codec.enabled);
                    Log.d(LOG_TAG, "applyProvisioningData - codec " + setting.getName() + " = " + codec.enabled);
                }
                int codecPriority;
                if (codec.priority == 0){
                    codecPriority = 0;
                }else {
                    codecPriority = codec.priority + 300;
                }
                if (codecType.getMediaType() == EMediaType.Audio) {
                    if (ECodecType.isWifi(setting)) {
                        if (codecPriority == 0){
                            wifiPriorities.put(codecType, priority--);
                        }else {
                            wifiPriorities.put(codecType, codecPriority);
                        }
                    } else {
                        if (codecPriority == 0){
                            cellPriorities.put(codecType, priority--);
                        }else {
                            cellPriorities.put(codecType, codecPriority);
                        }
                    }
                } else if (codecType.getMediaType() == EMediaType.Video) {
                    if (codecPriority == 0){
                        videoPriorities.put(codecType, priority--);
                    }else {
                        videoPriorities.put(codecType, codecPriority);
                    }
                }
                // A provisioned payload type overrides that codec's entry in CodecPayloadType.
                if (codec.plType != null) {
                    customPayloadMap.put(codecType, codec.plType);
                }
            }
        }

        transaction.set(ESetting.CodecPrioritiesCell, cellPriorities);
        transaction.set(ESetting.CodecPrioritiesWifi, wifiPriorities);
        transaction.set(ESetting.VideoCodecPriorities, videoPriorities);
        transaction.set(ESetting.CodecPayloadType, customPayloadMap);


        // Merges so that the result holds exactly the provisioned lines while keeping the order of
        // lines already monitored; for example, stored [a, b] with provisioned [b, c] becomes [b,
        // c]. The loop walks temp so that blfs can be modified during it.
        List<String> blfs = transaction.getList(ESetting.BlfMonitoredLines, String.class);
        if(blfs==null) blfs = new ArrayList<>();

        List<String> temp = new ArrayList<>();
        temp.addAll(blfs);
        for(String blf : temp){
            if(!coreData.blfLines.contains(blf)){
                blfs.remove(blf);
            }
        }

        for(String blf : coreData.blfLines){
            if(!blfs.contains(blf)){
                blfs.add(blf);
            }
        }

        transaction.set(ESetting.BlfMonitoredLines, blfs);
        // Same merge for SCA lines, reusing temp after clearing it.
        List<String> scas = transaction.getList(ESetting.ScaMonitoredLines, String.class);
        if(scas==null) scas = new ArrayList<>();

        temp.clear();
        temp.addAll(scas);
        for(String sca : temp){
            if(!coreData.scaLines.contains(sca)){
                scas.remove(sca);
            }
        }

        for(String sca : coreData.scaLines){
            if(!scas.contains(sca)){
                scas.add(sca);
            }
        }

        transaction.set(ESetting.ScaMonitoredLines, scas);


        // App data settings (unique settings starting with "AppData")
        Map<String, ProvisioningData.Data> appData = provData.getAppData();
        // App data is applied by name like core data; applyProvDataToAccountTemplate also reads
        // some AppData entries directly for each account.
        for (Map.Entry<String, ProvisioningData.Data> entry : appData.entrySet()) {
            ProvisioningData.Data d = entry.getValue();
            ESetting setting = mProvMap.getSetting(d.name);
            if (setting != null) {
                transaction.set(setting, d.value);
            }
        }

        // GuiBehaviour data, mapped into GuiElements
        List<ProvisioningData.Data> guiBehaviour = provData.getGuiBehaviours();
        for (ProvisioningData.Data d : guiBehaviour) {
            ESetting setting = mProvMap.getSetting(d.name);
            if (setting != null) {
                transaction.set(setting, d.value);
                // Hiding the add-account button is mirrored into GuiVisibilities: true gives
                // Hidden, false gives Enabled.
                if (setting == ESetting.FeatureHideAddAccountButton) {
                    Map<EGuiElement, EGuiVisibility> visibilities = transaction.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
                    visibilities.put(EGuiElement.AddAccountButton, transaction.getBool(ESetting.FeatureHideAddAccountButton) ? EGuiVisibility.Hidden : EGuiVisibility.Enabled);
                    transaction.set(ESetting.GuiVisibilities, visibilities);
                }
            }
        }

        // GuiData
        List<ProvisioningData.Data> guiData = provData.getGuiData();
        for (ProvisioningData.Data d : guiData) {
            ESetting setting = mProvMap.getSetting(d.name);
            if (setting != null) {
                transaction.set(setting, d.value);
            }
        }

        // LDAP data
        List<ProvisioningData.Data> ldapData = provData.getLdapData();
        for (ProvisioningData.Data d : ldapData) {
            ESetting setting = mProvMap.getSetting(d.name);
            if (setting != null) {
                transaction.set(setting, d.value);
            }
        }

        //--- GuiViews & GuiElements

        Map<EGuiElement, EGuiVisibility> visibilities = transaction.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);

        // Elements are collected from the four settings views; a view absent from the reply adds
        // nothing.
        ArrayList<ProvisioningData.GuiElement> allElements = new ArrayList<>();
        ProvisioningData.GuiView viewPref = provData.getGuiView("GuiViewPreferences");
        ProvisioningData.GuiView viewAdv = provData.getGuiView("GuiViewAdvanced");
        ProvisioningData.GuiView viewLdap = provData.getGuiView("GuiViewLdapSettings");
        ProvisioningData.GuiView viewVm = provData.getGuiView("GuiViewVoiceMail");

        if(viewPref != null) allElements.addAll(viewPref.elements);
        if(viewAdv != null) allElements.addAll(viewAdv.elements);
        if(viewLdap != null) allElements.addAll(viewLdap.elements);
        if(viewVm != null) allElements.addAll(viewVm.elements);

        // Each element known to the map gets its visibility from determineVisibility, using its
        // default visibility as the base and the provisioned hidden and readonly flags on top.
        for(ProvisioningData.GuiElement elem : allElements){
            EGuiElement guikey = mProvMap.getGuiElement(elem.name);
            if(guikey != null){
                EGuiVisibility current = visibilities.get(guikey);
                EGuiVisibility defaults = SettingDefaults.get(getContext()).getGuiVisibility(guikey);
                EGuiVisibility visibility = determineVisibility(current, defaults, elem.hidden, elem.readonly);
                if(visibility != null){
                    visibilities.put(guikey, visibility);
                }
            }
        }

        // Whole views set their own visibility. Account views are left to
        // applyGuiViewToAccountTemplate. Other views take Hidden or Enabled from their hidden
        // flag, or, when the flag is absent, fall back to the default visibility and then to
        // Enabled.
        for (ProvisioningData.GuiView view : provData.getGuiViews()) {
            EGuiElement guikey = mProvMap.getGuiElement(view.mapName);
            if (guikey != null) {
                if (guikey.getType() == EGuiElementType.AccountSettingGroup
                        || guikey.getType() == EGuiElementType.AccountSetting) {
                    // skip these for .. they are processed separately
                } else {
                    if (view.hidden != null) {
                        if (view.hidden)
                            visibilities.put(guikey, EGuiVisibility.Hidden);
                        else
                            visibilities.put(guikey, EGuiVisibility.Enabled);
                    } else {
                        EGuiVisibility vis = SettingDefaults.get(getContext()).getGuiVisibility(guikey);
                        if (vis == null)
                            vis = EGuiVisibility.Enabled;
                        visibilities.put(guikey, vis);
                    }
                }
            }
        }

        // write visibilities back to settings
        transaction.set(ESetting.GuiVisibilities, visibilities);

        // The generic SIP template gets the plain account views, the provisioned template gets the
        // Provisioned views, and each branded template gets the provider views, whose edit
        // variants update only edit visibilities.
        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccount"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountAdvanced"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountFeatures"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);

        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountProvisioned"), mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);
        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountAdvancedProvisioned"), mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);
        applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountFeaturesProvisioned"), mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);

        for (AccountTemplate at : mSettingsCtrl.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Branded)) {
            applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountProvider"), at, false);
            applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountProviderEdit"), at, true);
            applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountAdvancedProviderEdit"), at, true);
            applyGuiViewToAccountTemplate(provData.getGuiView("GuiViewAccountFeaturesProviderEdit"), at, true);
        }

        // BroadWorksEnabled is overwritten from the reply on every apply.
        transaction.set(ESetting.BroadWorksEnabled, provData.isBroadworksEnabled());
        checkSipTimers(transaction);
        // The refresh is scheduled from the uncommitted transaction, so the just-provisioned
        // refresh time and refresh URL are used.
        scheduleRefresh(transaction, null);

        // Marked finished before the accounts are provisioned.
        provRequest.state = EProvRequestState.Finished;
        mLastFinishedProvRequest = provRequest;


        // --- Accounts

        EAccountResult result = provisionAccounts(provData, transaction);
        if (result != EAccountResult.Success) {
            Log.e(LOG_TAG, "Error while creating provisioned accounts: " + result.toString());
            ProvisioningError error = new ProvisioningError(EProvisioningError.RequiredFieldMissing);
            fireOnProvisioningError(error);
            mIsProcessingResponse = false;
            mCalledReinitDuringProcessing = false;
            return;
        }

        // A login URL in the reply replaces ProvisioningServerUrl for later logins and refresh
        // fallbacks; it is set after scheduleRefresh, so the refresh just scheduled used the
        // earlier URL.
        if (!TextUtils.isEmpty(provData.getLoginResponse().loginUrl)) {
            transaction.set(ESetting.ProvisioningServerUrl, provData.getLoginResponse().loginUrl);
        }

        transaction.useOrigin(ESettingDataOrigin.Provisioning).commitUpdates();

        // Only user logins change the login state and re-init accounts; refresh results are
        // committed without notifying observers.
        if (!provRequest.isRefresh) {
            setLastLoginProvRequest(provRequest);
            mLoginState = EProvisioningState.LoggedIn;
            fireOnLoginStateChanged(mLoginState);

            mAccountsCtrl.reInit();
        }
        Log.d(LOG_TAG, "called: " + mCalledReinitDuringProcessing);
        mIsProcessingResponse = false;
        // A reInit requested during processing runs now, after the commit; for a login this means
        // a second reInit.
        if (mCalledReinitDuringProcessing) {
            mAccountsCtrl.reInit();
            mCalledReinitDuringProcessing = false;
        }

        Log.d(LOG_TAG, "applyProvisioningData finished");
    }

    /**
     * Does nothing when the reply has no user profile. Otherwise it overlays that profile's GUI
     * visibilities from the UI map onto GuiVisibilities. It then hides IM and presence on the
     * provisioned SIP template for managed users and enables it for any other profile, changing
     * the template directly rather than through the transaction.
     */
    private void applyUserProfileSettings(ProvisioningData provData, Settings.Transaction transaction) {
        final String userProfile = provData.getLoginResponse().userProfile;

        if (TextUtils.isEmpty(userProfile)) {
            Log.d(LOG_TAG, "No user profile provisioned. Not applying profile-specific settings.");
            return;
        }

        // Apply visibilities per user profile
        if (mUserProfileVisibilities != null) {
            Log.d(LOG_TAG, "Applying GUI visibilities per user profile.");

            Map<EGuiElement, EGuiVisibility> visibilitiesForUserProfile = mUserProfileVisibilities.get(provData.getLoginResponse().userProfile);
            if (visibilitiesForUserProfile != null) {

                Map<EGuiElement, EGuiVisibility> visibilities = transaction.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
                for (Map.Entry<EGuiElement, EGuiVisibility> entry: visibilitiesForUserProfile.entrySet()) {
                    visibilities.put(entry.getKey(), entry.getValue());
                }
                transaction.set(ESetting.GuiVisibilities, visibilities);
            }
        }

        // IM and presence are hidden on the provisioned template for managed users
        try {
            EGuiVisibility visibility = EGuiVisibility.Enabled;
            if (userProfile.equals(EUserType.MANAGED.getXmlValue())) {
                visibility = EGuiVisibility.Hidden;
            }

            mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip).setVisibility(EGuiElement.ImAndPresenceCateg, visibility);
        } catch (Exception e) {
            Log.e(LOG_TAG, "IM and Presence visibilities per account could not have been applied because of an error. Skipping.", e);
        }
    }

    /**
     * A null view does nothing. The view itself only affects account setting groups and account
     * settings, and only when its hidden flag is set. Each element whose setting applies to the
     * template's account type gets the template's visibility plus the provisioned flags. With
     * forbidElements only the edit map is saved, based on the edit visibility; otherwise both maps
     * are saved, based on the add visibility.
     */
    private void applyGuiViewToAccountTemplate(ProvisioningData.GuiView view, AccountTemplate aTmpl, boolean forbidElements ) {
        if (view == null) return;

        Map<EGuiElement, EGuiVisibility> visAdd = aTmpl.getVisibilitiesForAdd(false);
        Map<EGuiElement, EGuiVisibility> vis = aTmpl.getVisibilities(false);

        EGuiElement guikey = mProvMap.getGuiElement(view.mapName);
        if (guikey != null) {

            if (guikey.getType() == EGuiElementType.AccountSettingGroup || guikey.getType() == EGuiElementType.AccountSetting) {
                if (view.hidden != null) {
                    EGuiVisibility visibility = view.hidden ? EGuiVisibility.Hidden : EGuiVisibility.Enabled;
                    visAdd.put(guikey, visibility);
                    vis.put(guikey, visibility);
                }
            }
        }
        for (ProvisioningData.GuiElement elem : view.elements) {
            EGuiElement guiKey = mProvMap.getGuiElement(elem.name);
            if (guiKey != null) {
                Log.d(LOG_TAG, "guiKey.getName(): " + guiKey.getName());
                EAccountSetting accountSetting = (EAccountSetting)guiKey.getSetting();
                if (accountSetting != null) {
                    List<EAccountType> accountTypes = accountSetting.getAccountTypes();
                    // Elements for settings that do not apply to this template's account type are
                    // skipped.
                    if (!accountTypes.contains(aTmpl.getAccountType())) {
                        continue;
                    }
                }
                EGuiVisibility visibility;
                if (forbidElements) {
                    visibility = determineVisibility(null, aTmpl.getVisibility(guiKey), elem.hidden, elem.readonly);
                } else {
                    visibility = determineVisibility(null, aTmpl.getVisibilityForAdd(guiKey), elem.hidden, elem.readonly);
                }
                if (visibility != null) {
                    visAdd.put(guiKey, visibility);
                    vis.put(guiKey, visibility);
                }
            }
        }

        if (forbidElements) {
            aTmpl.setVisibilities(vis);
        }
        else {
            aTmpl.setVisibilitiesForAdd(visAdd);
            aTmpl.setVisibilities(vis);
        }
    }

    /**
     * Starts from the hidden and readonly values of the defaults, or false for both when there are
     * no defaults, and replaces each with its provisioned flag when that flag is non-null. For
     * example, defaults hidden and not readonly, with provisioned readonly true, give hidden and
     * readonly.
     */
    private EGuiVisibility determineVisibility(EGuiVisibility current, EGuiVisibility defaults, Boolean provisionedH, Boolean provisionedR) {
        boolean hidden = false;
        boolean readonly = false;
        if(defaults != null){
            hidden = defaults.getHidden();
            readonly = defaults.getReadonly();
        }
        hidden = provisionedH != null ? provisionedH : hidden;
        readonly = provisionedR != null ? provisionedR : readonly;
        return EGuiVisibility.get(hidden, readonly);
    }


    /**
     * Copies the first existing provisioned template of this type, or the generic template when
     * there is none, keeping the source id, and marks the copy Provisioned.
     */
    private AccountTemplate createProvAccountTemplate(EAccountType type) {
        AccountTemplate aTmpl;
        List<AccountTemplate> provList = mSettingsCtrl.getAccountTemplates(type, EAccTemplateType.Provisioned);
        if (provList.size() > 0)
            aTmpl = new AccountTemplate(provList.get(0).getId(), provList.get(0));
        else
            aTmpl = new AccountTemplate(mSettingsCtrl.getGenericTemplate(type).getId(), mSettingsCtrl.getGenericTemplate(type));
        aTmpl.setTemplateType(EAccTemplateType.Provisioned);
        return aTmpl;
    }

    /**
     * Fills a template from one provisioned account. Each data entry maps either to an account
     * setting or to a global setting held on the template. NAT strategy, selected AppData entries,
     * dial plans, DNS servers, certificate key lists and provisioned GUI views are then applied;
     * settings is passed to the NAT strategy calls.
     */
    private void applyProvDataToAccountTemplate(AccountTemplate aTmpl, ProvisioningData.AccountData provData, ProvisioningData provisioningData, ISettings<ESetting> settings) {
        ENatTravStrategy natStrategy = null;
        List<DialPlan> dpList = null;

        boolean tlsCertVerifySet = false;
        for (ProvisioningData.Data d : provData.data) {
            Object settingKey = mProvMap.get(d.name);
            if (settingKey != null ) {
                if (settingKey instanceof EAccountSetting) {
                    EAccountSetting s = (EAccountSetting) settingKey;
                    aTmpl.set(s, d.value);
                    if (s == EAccountSetting.NatTraversalStrategy) {
                        // Only a value that converts to ENatTravStrategy is remembered, and the
                        // last such entry wins.
                        final ENatTravStrategy val = (ENatTravStrategy) d.value.convert(null, ENatTravStrategy.class);
                        if (val != null)
                            natStrategy = val;
                    }
                    if (s == EAccountSetting.VerifyTlsCert) {
                        // value from server is inverted
                        aTmpl.set(s, !aTmpl.getBool(EAccountSetting.VerifyTlsCert));
                        tlsCertVerifySet = true;
                    }
                } else if (settingKey instanceof ESetting) {
                    ESetting s = (ESetting) settingKey;
                    aTmpl.setGlobal(s, d.value);
                }
            }
        }
        // override VerifyTlsCert if not set per account-template
        if (!tlsCertVerifySet) {
            // Fallback when the account data lacks the flag: the core-data ignore flag is
            // inverted, so an ignore value of true sets VerifyTlsCert to false.
            ProvisioningData.Data d = provisioningData.getCoreData().getData("CoreData/ignoreTlsCertVerify");
            if (d != null) {
                // core data has inverted semantics to account setting
                aTmpl.set(EAccountSetting.VerifyTlsCert, !((SettingBoolean) (d.value)).getValue());
            }
        }

        // An explicit strategy is applied against the settings; otherwise the template's existing
        // strategy is made consistent with them.
        if (natStrategy != null)
            aTmpl.setNatTraversalStrategy(natStrategy, settings);
        else
            aTmpl.ensureNatTraversalStrategyIsConsistent(settings);

        ProvisioningData.Data d = null;
        // These app-data entries are copied into every provisioned account template.
        d = provisioningData.getAppData().get("AppData/SopiClient_mobileDN");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandMobileDn, d.value);
        }
        d = provisioningData.getAppData().get("AppData/SopiClient_mobileDataCallingMode");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandMobileDataCallingMode, d.value);
        }
        d = provisioningData.getAppData().get("AppData/SopiClient_presenceMode");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandPresenceMode, d.value);
        }
        d = provisioningData.getAppData().get("AppData/SopiClient_presenceListUri");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandPresenceListUri, d.value);
        }
        d = provisioningData.getAppData().get("AppData/SopiClient_imMessageMode");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandIMMessageMode, d.value);
        }
        d = provisioningData.getAppData().get("AppData/SopiClient_imMessageKey");
        if (d != null) {
            aTmpl.set(EAccountSetting.GenbandImMessageKey, d.value);
        }

        // DialPlans
        if (aTmpl.containsSetting(EAccountSetting.DialPlans)) {
            dpList = aTmpl.getList(EAccountSetting.DialPlans, DialPlan.class);
        }
        if (dpList == null) {
            dpList = new ArrayList<>();
        }
        for (ProvisioningData.AccountData.Rule r : provData.rules) {
            DialPlan dp = new DialPlan();
            dp.name = r.dispName;
            dp.match = r.value.get(EDialPlanElem.Match);
            dp.remove = r.value.get(EDialPlanElem.Remove);
            dp.add = r.value.get(EDialPlanElem.Add);
            dp.test = r.value.get(EDialPlanElem.NumberToTest);
            dpList.add(dp);
        }
        aTmpl.set(EAccountSetting.DialPlans, dpList);

        // DnsServer data
        for (ProvisioningData.AccountData.DnsServer dns : provData.dnsServers) {
            EAccountSetting setting = mProvMap.getAccSetting(dns.name);
            if (setting != null) {
                aTmpl.set(setting, dns.value);
            }
        }

        // Pub keys
        ArrayList<String> publicKeysRequiedSer = new ArrayList<>();
        // Both key lists are replaced on every apply, so an empty list in the reply clears them.
        for (String sha1 : provData.certPublicKeysRequired) {
            publicKeysRequiedSer.add(sha1);
        }
        aTmpl.set(EAccountSetting.CertPublicKeysRequired, publicKeysRequiedSer);


        ArrayList<String> publicKeysAcceptedSer = new ArrayList<>();
        for (String sha1 : provData.certPublicKeysAccepted) {
            publicKeysAcceptedSer.add(sha1);
        }
        aTmpl.set(EAccountSetting.CertPublicKeysAccepted, publicKeysAcceptedSer);

        aTmpl.set(EAccountSetting.GenbandMobileDnProvisioned, provData.mobileDnProvisioned);

        // The provisioned account views are applied to this account's own template as well as to
        // the shared provisioned template.
        applyGuiViewToAccountTemplate(provisioningData.getGuiView("GuiViewAccountProvisioned"), aTmpl, false);
        applyGuiViewToAccountTemplate(provisioningData.getGuiView("GuiViewAccountAdvancedProvisioned"), aTmpl, false);
        applyGuiViewToAccountTemplate(provisioningData.getGuiView("GuiViewAccountFeaturesProvisioned"), aTmpl, false);
    }


    /**
     * Makes three passes: it trims the reply to MaxSipAccounts and MaxXmppAccounts, updates or
     * empties the existing slots, then fills free slots with new accounts. The array is written
     * back into the transaction, and the method always returns Success.
     */
    private EAccountResult provisionAccounts(ProvisioningData provData, Settings.Transaction provTransaction) {
        Log.d(LOG_TAG, "provisionAccounts called");
        int i;
        Account[] accountsArray = readAccounts(provTransaction);

        // do limit-counting
        final Integer maxAccountsCfg = provTransaction.getInt(ESetting.MaxAccounts);
        final Integer maxSipCfg = provTransaction.getInt(ESetting.MaxSipAccounts);
        final Integer maxXmppCfg = provTransaction.getInt(ESetting.MaxXmppAccounts);
        ArrayList<ProvisioningData.AccountData> provAccounts = new ArrayList<>(provData.getAccounts());
        int cntSip = 0;
        int cntXmpp = 0;
        // Removing at i and decrementing keeps the next account at the same index; for example,
        // MaxSipAccounts 2 with three SIP accounts drops the third.
        for (i = 0; i < provAccounts.size(); i++) {
            final ProvisioningData.AccountData acc = provAccounts.get(i);
            if (acc.getAccountType() == EAccountType.Sip) {
                if (cntSip >= maxSipCfg) {
                    Log.w(LOG_TAG, "provisionAccounts - MaxSipAccounts reached, unable to provision account: " + acc.getAccountName());
                    provAccounts.remove(i);
                    i--;
                } else
                    cntSip++;
            }
            if (acc.getAccountType() == EAccountType.Xmpp) {
                if (cntXmpp >= maxXmppCfg) {
                    Log.w(LOG_TAG, "provisionAccounts - MaxXmppAccounts reached, unable to provision account: " + acc.getAccountName());
                    provAccounts.remove(i);
                    i--;
                } else
                    cntXmpp++;
            }
        }

        // When the reply asks for it, every slot that does not hold a provisioned account is
        // emptied too.
        boolean deleteAllNotProvisioned = provData.getRemoveNonProvisionedAccounts();

        for (i = 0; i < maxAccountsCfg; i++) { // add accounts from accountsArray
            if (accountsArray[i] == null)
                continue;

            // Existing provisioned accounts are matched by type, domain and username. A match is
            // removed from the pending list so it is not added again, and its current values are
            // carried into a fresh template before the reply is applied.
            if (accountsArray[i].getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned) {
                Iterator<ProvisioningData.AccountData> it = provAccounts.iterator();
                ProvisioningData.AccountData match = null;
                while (it.hasNext()) { // find the corresponding account provisioned earlier
                    ProvisioningData.AccountData provAcct = it.next();
                    if (accountsArray[i].isMatching(provAcct.getAccountType(), provAcct.getDomain(), provAcct.getUsername())) {
                        match = provAcct;
                        break;
                    }
                }
                if (match != null) { // account has corresponding incoming data from prov server
                    provAccounts.remove(match);

                    AccountTemplate at = createProvAccountTemplate(match.getAccountType());
                    accountsArray[i].copyValuesToTemplate(at);

                    if (match.rules != null && !match.rules.isEmpty()) {
                        at.set(EAccountSetting.DialPlans, (List) null);
                    }

                    applyProvDataToAccountTemplate(at, match, provData, provTransaction);


                    // The slot keeps its index, so an updated account stays in the same AccountN
                    // setting.
                    accountsArray[i] = new Account(at); // Account is created from accountTemplate
                } else { // remove earlier provisioned accounts which match no incoming data
                    accountsArray[i] = null;
                }
            } else if (deleteAllNotProvisioned)
                accountsArray[i] = null;
        }

        // The search for a free slot resumes from the last position. For example, MaxAccounts 3
        // with slots [A, empty, B] puts the first new account in slot 1, and the second logs an
        // error and stops the loop.
        int accountSlotIdx = 0; // counter for the empty slot index
        for (ProvisioningData.AccountData provAcct : provAccounts) { // add new accounts that are new from prov server
            // Accounts with an empty name are skipped without using a slot.
            if (TextUtils.isEmpty(provAcct.getAccountName())) {
                Log.d(LOG_TAG, "provisionAccounts - skipping account with empty name");
                continue;
            }
            while (accountSlotIdx < maxAccountsCfg && accountsArray[accountSlotIdx] != null) {
                accountSlotIdx++;
            }
            if (accountSlotIdx < maxAccountsCfg) {
                AccountTemplate at = createProvAccountTemplate(provAcct.getAccountType());
                applyProvDataToAccountTemplate(at, provAcct, provData, provTransaction);

                accountsArray[accountSlotIdx] = new Account(at); // Account is created from accountTemplate
            } else {
                Log.e(LOG_TAG, "provisionAccounts - max accounts reached.");
                break;
            }
        }
        writeAccounts(accountsArray, provTransaction);

        Log.d(LOG_TAG, "provisionAccounts finished");
        return EAccountResult.Success;
    }

    /**
     * Holds one entry per AccountN setting for N from 0 to MaxAccounts minus 1; each entry is
     * whatever that setting converts to as an Account.
     */
    private Account[] readAccounts(ISettings<ESetting> settings) {
        int maxAccounts = settings.getInt(ESetting.MaxAccounts);
        Account[] accounts = new Account[maxAccounts];

        for (int i = 0; i < maxAccounts; i++) {
            ESetting acctSet = ESetting.valueOf("Account" + i);
            accounts[i] = (Account) settings.getSettingValue(acctSet).convert(null, Account.class);
        }
        return accounts;
    }

    /**
     * Reads MaxAccounts from the same settings as readAccounts, so the array length matches; empty
     * slots are written as null maps, which clears those AccountN settings.
     */
    private void writeAccounts(Account[] accts, ISettings<ESetting> settings) {
        int maxAccounts = settings.getInt(ESetting.MaxAccounts); // maxAccounts

        for (int i = 0; i < maxAccounts; i++) {
            ESetting accntSetting = ESetting.valueOf("Account" + i);
            if (accts[i] != null) {
                Map<String, Object> sett = accts[i].getAccountSettings();
                settings.set(accntSetting, sett);
            } else {
                settings.set(accntSetting, (Map) null);
            }
        }
    }

    /**
     * Schedules one refresh, replacing any pending one. The value is either HH:mm:ss, meaning the
     * next occurrence of that local time, or a plain number of seconds; for example, 3600 fires in
     * 3,600,000 ms. A null or empty value returns at once; a value that gives no positive delay
     * only logs, leaving any earlier task armed.
     */
    public void scheduleRefresh(ISettings<ESetting> transaction, String timeval) {
        String value;
        long ms = -1;
        if (transaction == null)
            transaction = mSettingsCtrl;

        if (timeval != null) {
            value = timeval;
        } else {
            value = transaction.getStr(ESetting.ProvisioningRefreshTimeValue);
        }
        if (value == null || value.length() == 0)
            return;

        // Clock arithmetic with borrowing. For example, now 10:20:30 with target 12:00:00 gives 30
        // s (borrow), plus 39 min (borrow), plus 1 h, so 5970 s. A target equal to now in every
        // field carries all the way to a full day, 86400 s.
        if (value.contains(":")) {
            Date now = new Date();
            Log.d(LOG_TAG, "now " + now);
            try {
                // SimpleDateFormat uses the default time zone, so the target time is local time.
                String currentTimeString = (new SimpleDateFormat("HH:mm:ss")).format(now);
                Log.d(LOG_TAG, "currentTimeString " + currentTimeString);
                String[] currentTimeArray = currentTimeString.split(":");
                Integer curHours = Integer.parseInt(currentTimeArray[0]);
                Integer curMinutes = Integer.parseInt(currentTimeArray[1]);
                Integer curSeconds = Integer.parseInt(currentTimeArray[2]);

                String[] refreshtime = value.split(":");
                Integer rfHours = Integer.parseInt(refreshtime[0]);
                Integer rfMinutes = Integer.parseInt(refreshtime[1]);
                Integer rfSeconds = Integer.parseInt(refreshtime[2]);

                long seconds = 0;
                boolean carry = false;
                if (curSeconds < rfSeconds) {
                    seconds = rfSeconds - curSeconds;
                    carry = false;
                } else {
                    seconds = 60 - curSeconds + rfSeconds;
                    carry = true;
                }
                if (curMinutes.equals(rfMinutes)) {
                    if (carry) {
                        seconds += (long) ((60 - curMinutes + rfMinutes - 1) * 60);
                    }
                } else {
                    if (curMinutes < rfMinutes) {
                        seconds += (long) ((rfMinutes - curMinutes - (carry ? 1 : 0)) * 60);
                        carry = false;
                    } else {
                        seconds += (long) ((60 - curMinutes + rfMinutes - (carry ? 1 : 0)) * 60);
                        carry = true;
                    }
                }
                if (curHours.equals(rfHours)) {
                    if (carry) {
                        seconds += (long)((24 - curHours + rfHours - 1) * 60 * 60);
                    }
                } else {
                    if (curHours < rfHours) {
                        seconds += (long)((rfHours - curHours - (carry ? 1 : 0)) * 60 * 60);
                        carry = false;
                    } else {
                        seconds += (long)((24 - curHours + rfHours - (carry ? 1 : 0)) * 60 * 60);
                        carry = true;
                    }
                }
                ms = seconds * 1000;
            } catch (Exception e) {
                // A malformed time, such as one with a missing field, gives -1, so nothing is
                // scheduled.
                ms = -1;
            }
        } else {
            try {
                // Parsed as whole seconds; 0 gives no refresh.
                ms = Integer.parseInt(value) * 1000;
            } catch (NumberFormatException nfe) {
                ms = -1;
            }
        }

        if (ms > 0) {
            final ProvRequest provRequest = new ProvRequest();
            provRequest.isRefresh = true;
            provRequest.username = transaction.getStr(ESetting.ProvisioningUsername);
            provRequest.password = transaction.getStr(ESetting.ProvisioningPassword);
            // The refresh URL is preferred, falling back to the login server URL when it is empty.
            provRequest.serverUrl = transaction.getStr(ESetting.ProvisioningRefreshUrl);

            if (provRequest.serverUrl == null || provRequest.serverUrl.equals(""))
                provRequest.serverUrl = transaction.getStr(ESetting.ProvisioningServerUrl);

            if (mProvRefreshTask != null) {
                mHandler.removeCallbacks(mProvRefreshTask);
            }
            // The request is built now, so its credentials and URL are those at scheduling time,
            // not those when it fires.
            mProvRefreshTask = new Runnable() {

                @Override
                public void run() {
                    startProvisioningRequest(provRequest);
                }

            };
            mHandler.postDelayed(mProvRefreshTask, ms);
            Log.d(LOG_TAG, "Next provisioning refresh in " + (ms / 1000) + " seconds");
        } else{
            Log.e(LOG_TAG, "Invalid refresh time: " + value);
        }
    }

    @Override
    public void triggerRefresh() {
        final ProvRequest response = new ProvRequest();
        Log.d(LOG_TAG, "Provisioning LOGIN");
        response.isRefresh = true;
        response.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        response.password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        response.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);

        if (response.serverUrl == null || response.serverUrl.equals(""))
            response.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);

        startProvisioningRequest(response);
    }

    @Override
    public void logLastProvisioningResponse() {
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && mLastFinishedProvRequest != null && mLastFinishedProvRequest.responseDataLog != null) {
            Log.d(LOG_TAG, "[Last Acknowledged Provisioning Response]:\n");
            for (String x : mLastFinishedProvRequest.responseDataLog) {
                Log.d(LOG_TAG, x);
            }
        }
    }

    /**
     * Any SIP timer left at 0 after provisioning is reset to its default value.
     */
    private void checkSipTimers(Settings.Transaction t){
        if(t.getInt(ESetting.SipT1Timeout) == 0) t.set(ESetting.SipT1Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT1Timeout));
        if(t.getInt(ESetting.SipT2Timeout) == 0) t.set(ESetting.SipT2Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT2Timeout));
        if(t.getInt(ESetting.SipT4Timeout) == 0) t.set(ESetting.SipT4Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT4Timeout));
        if(t.getInt(ESetting.SipTDTimeout) == 0) t.set(ESetting.SipTDTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTDTimeout));
    }

    /**
     * Only LoggedIn and LoggedOut are reported; TryingToLogin is not.
     */
    private void logStateToAnalytics(EProvisioningState state) {
        if (state == EProvisioningState.LoggedIn) {
            Analytics.setUserProperty("USER_ID", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
            Analytics.send("login");
        } else if (state == EProvisioningState.LoggedOut) {
            Analytics.setUserProperty("USER_ID", null);
            Analytics.send("logout");
        }
    }

    /**
     * Every provisioning error, including non-fatal ones such as SikpReLoginError, is sent under
     * the logout event name with its message.
     */
    private void logErrorToAnalytics(ProvisioningError error) {
        Analytics.setUserProperty("USER_ID", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
        Analytics.send("logout", "error", error.getErrorMsg());
    }

    private void fireOnLoginStateChanged(final EProvisioningState state){
        notifyObserver(observer -> observer.onProvisioningLoginStateChanged(state));
        logStateToAnalytics(state);
    }

    /**
     * The error is stored before observers are notified, so an observer that reads the last error
     * sees this one.
     */
    private void fireOnProvisioningError(final ProvisioningError error){
        mLastProvisioningError = error;
        notifyObserver(observer -> observer.onProvisioningError(error));
        logErrorToAnalytics(error);
    }

    /**
     * Detaches itself on the first phone state change of any kind and handles the current request
     * again if it is still waiting; handleProvisioningResponse re-attaches it when calls remain.
     */
    private final PhoneObserverAdapter mPhoneListener = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
            mController.getPhoneCtrl().getObservable().detachObserver(this);
            if (mCurrentProvRequest.state == EProvRequestState.WaitingCallEnd) {
                handleProvisioningResponse(mCurrentProvRequest);
            }
        }
    };

    /**
     * Pushes the provisioning and HTTPS verification settings into the process-wide validation
     * manager; with FeatureGenband, the primary account's two ignore flags are applied only while
     * that account is Registered.
     */
    private void setSSLCertificationValidation() {
        Log.i(LOG_TAG, "Setting SSL certification validation.");
        BriaSslCertValidationManager.setIgnoreTlsCertVerify(mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify));
        BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
        if(mSettingsCtrl.getBool(ESetting.FeatureGenband)){
            Account acc = mAccountsCtrl.getPrimaryAccount();
            if(acc != null && acc.getAccountStatus().equals(EAccountStatus.Registered)){
                BriaSslCertValidationManager.setIgnoreSopiCertVerify(acc.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify));
                BriaSslCertValidationManager.setIgnoreWamCertVerify(acc.getBool(EAccountSetting.GenbandAccIgnoreWamCertVerify));
            }
        }
    }

    /**
     * When login is skipped, accounts are re-initialised before the flag is stored; clearing the
     * flag does nothing else.
     */
    @Override
    public void setSkippedLogin(boolean skippedLogin) {
        if (skippedLogin) {
            mAccountsCtrl.reInit();
        }
        mSkippedLogin = skippedLogin;
    }

    @Override
    public boolean isLoginSkipped() {
        return mSkippedLogin;
    }

    /**
     * Maps the user profile of the last applied reply to SOLO or MANAGED, or NONE otherwise; when
     * no reply has been applied yet, the null dereference is caught and NONE is returned.
     */
    @Override
    public EUserType getUserType() {
        EUserType userType;

        try {
            String userProfile = getLastFinishedProvRequest().provisioningData.getLoginResponse().userProfile;
            if (EUserType.SOLO.getXmlValue().equals(userProfile)) {
                userType = EUserType.SOLO;
            } else if (EUserType.MANAGED.getXmlValue().equals(userProfile)) {
                userType = EUserType.MANAGED;
            } else {
                userType = EUserType.NONE;
            }
        } catch (Exception e) {
            userType = EUserType.NONE;
            Log.w(LOG_TAG, "User profile could not be obtained because of an error.");
        }

        return userType;
    }

    @Override
    public ProvRequest getLastLoginProvRequest() {
        return mLastLoginProvRequest;
    }

    public void setLastLoginProvRequest(ProvRequest lastLoginRequest) {
        this.mLastLoginProvRequest = lastLoginRequest;
    }

    @Override
    public ProvRequest getLastFinishedProvRequest() {
        return mLastFinishedProvRequest;
    }

    @Override
    public ProvisioningMap getProvMap() {
        return mProvMap;
    }

    /**
     * Builds the UI map once, passing its GUI key map to initializeGuiKeyMap, which may start
     * autologin, and its per-profile visibilities for later use by applyUserProfileSettings.
     */
    public void initializeUiConfigMaps() {
        AbstractProvisioningUiCcsMap ccsUiMap = new ProvisioningUiCcsMap();
        initializeGuiKeyMap(ccsUiMap.getMap());
        initializeUserProfileVisibilities(ccsUiMap.getUserProfileVisibilities());
    }

    @Override
    public void onLicenseNotAllowed() {

    }

    @Override
    public void onSdkLicenseValidateFailure(String key, String pass) {

    }

    /**
     * Resumes only a parked refresh. With a grace period the expiry is pushed back by the offline
     * time; for example, 120 s parked extends ProvisioningLoginExpiration by 120000 ms. Without
     * one the expiry is cleared to 0. The request goes straight to a task, bypassing the network
     * check in startProvisioningRequest.
     */
    @Override
    public void onNetworkConnected(ENetworkType connectionType, EMobileType mobileType) {
        if (mCurrentProvRequest != null && mCurrentProvRequest.state == EProvRequestState.WaitingNetworkConnection
                && connectionType != ENetworkType.NONE) {

            if (mSettingsCtrl.getInt(ESetting.ProvisioningLoginExpireGracePeriod) > 0) {
                long timePassed = System.currentTimeMillis() - mCurrentProvRequest.refreshDelayedTime;
                long expireTime = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
                mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, expireTime + timePassed);
            } else {
                mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
            }

            new ProvAsyncTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentProvRequest);
        }
    }

    @Override
    public void onNetworkDisconnected() {

    }

    @Override
    public void onPhoneStateChanged(EPhoneMonitoring newState) {

    }

    /**
     * Null stays null.
     */
    private String safeTrim(@Nullable String stringToTrim) {
        return stringToTrim != null ? stringToTrim.trim() : null;
    }

    public boolean isProcessingResponse() {
        return mIsProcessingResponse;
    }

    public void setCalledReinitDuringProcessing(boolean value) {
        this.mCalledReinitDuringProcessing = value;
    }

    @Override
    public IProvisioningCtrlActions getEvents() {
        return this;
    }

    /**
     * Detaches the network observer registered in onStartCtrl.
     */
    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();

        mNetworkModule.detachObserver(this);
    }

    /**
     * Mutable record passed from the starter through the background task to the handler. Its
     * string fields start empty rather than null, and queryProvisioningServer and
     * parseProvisioningResponse set the result fields.
     */
    public class ProvRequest {
        /**
         * Moves from Pending to ContactingProvServer, ParsingProvResponse, ApplyingProvData and
         * Finished, or into a waiting state while parked.
         */
        public EProvRequestState state = EProvRequestState.Pending;
        public String serverUrl = "";
        public String username = "";
        public String password = "";
        public String requestXml = "";
        public String responseData = "";
        public ArrayList<String> responseDataLog = new ArrayList<>();

        public boolean isRefresh;
        /**
         * Stays 0 when no response code was read, which handleProvisioningResponse treats as a
         * non-200 failure.
         */
        public int httpResponseCode;

        public boolean httpException;
        public boolean xmlParsingException;

        public long provisioningResponseTime;
        /**
         * The time the refresh was parked for lack of network; onNetworkConnected uses it to
         * extend the grace expiry.
         */
        public long refreshDelayedTime;

        public ProvisioningData provisioningData;
    }

    /**
     * WaitingCallEnd and WaitingNetworkConnection mark a request parked for the phone listener or
     * onNetworkConnected to resume.
     */
    public enum EProvRequestState {
        Pending,
        ContactingProvServer,
        ParsingProvResponse,
        WaitingCallEnd,
        WaitingNetworkConnection,
        ApplyingProvData,
        Finished
    }
}
