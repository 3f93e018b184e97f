/*
 * Keeps one shared registry of accounts backed by AccountsStorage and moves each account's
 * registration manager through creation, update, deletion, enabling, disabling and app lifecycle
 * events. Changes arrive in two ways: direct calls such as createAccount or updateAccount, and
 * Settings notifications, which make storage reread the accounts so registration can be started or
 * torn down for those it added or removed. State and channel events from accounts pass through an
 * inner observer, which writes the account to storage and forwards the event to the attached state
 * observers; change summaries go to the change observers. Until initRegistration has run, accounts
 * added by createAccount or by a settings change are stored and announced but are given no
 * registration. For branded or provisioned accounts, a points balance is fetched by HTTP POST on a
 * background task when SIP registers, and cleared when SIP leaves that state.
 */
package com.lanvino.common.controller.accounts_v2.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Accounts implements IAccounts {
    private static final String TAG = "Accounts";
    /**
     * The single instance is volatile so that the unlocked check in get sees a fully built object
     * without taking the lock.
     */
    private static volatile Accounts Instance;
    private static final Object InitializerLock = new Object();
    /**
     * These three fields are held weakly so the singleton does not keep them alive; each get() can
     * return null once its referent has been collected.
     */
    private WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    private WeakReference<Context> mContextRef;
    private WeakReference<ILicenseChecker> mLicenseCheckerRef;

    private AccountsStateObservers mStateObservers;
    private AccountsChangeObservers mChangeObservers;
    private AccountsStorage mStorage;
    /**
     * Passed to every account's initRegistration, including accounts created later, so new
     * accounts start in the current foreground or background mode.
     */
    private boolean mIsAppInBackground;

    //region Initializers

    public static IAccounts get(@NonNull Context context) {
        // Double-checked locking: the unlocked check avoids synchronizing on every call, and the
        // second check inside the lock stops two threads that both saw null from each building an
        // instance. Only the first caller's context is kept; contexts passed later are ignored.
        if (Instance == null) {
            synchronized (InitializerLock) {
                if (Instance == null) {
                    Instance = new Accounts(context);
                }
            }
        }
        return Instance;
    }

    /**
     * Builds storage from Settings, the context and an always-true lambda, then creates both
     * observer lists. It then subscribes to Settings for the storage's account setting keys, so
     * account edits made elsewhere reach mSettingsObserver.
     */
    private Accounts(@NonNull Context context) {
        mContextRef = new WeakReference<>(context);

        mStorage = new AccountsStorage(
                Settings.get(context),
                context,
                () -> true
        );

        mStateObservers = new AccountsStateObservers();
        mChangeObservers = new AccountsChangeObservers();

        Settings.get(context).attachObserver(mSettingsObserver, mStorage.getAccountSettings());
    }

    /**
     * Stores the phone and the license checker weakly and hands the checker to storage. If the
     * checker reports the app as unlicensed, it rereads the accounts and announces any
     * differences. After that, every stored account gets initRegistration with the shared state
     * observer followed by onCreate, so registration managers exist only after this call.
     */
    public void initRegistration(
            @NonNull SipPhoneAndroid sipPhone,
            @NonNull ILicenseChecker licenseChecker,
            boolean isAppInBackground) {
        mSipPhoneAndroidRef = new WeakReference<>(sipPhone);
        mLicenseCheckerRef = new WeakReference<>(licenseChecker);
        mStorage.setLicenseChecker(licenseChecker);
        mIsAppInBackground = isAppInBackground;

        // The reread happens before the loop, so any accounts it produces are also initialized
        // below.
        if (!mLicenseCheckerRef.get().isLicensed()) {
            AccountsChangeInfo changeInfo = mStorage.readAccounts();
            if (changeInfo.hasChanges()) {
                mChangeObservers.onAccountsChanged(changeInfo);
            }
        }

        for (Account account : getAccounts()) {
            account.initRegistration(sipPhone, mAccountsStateObserver, mIsAppInBackground);
            account.getRegistrationManager().onCreate();
        }
    }

    //endregion

    //region Life Cycle Methods

    public void destroy() {
        // Detaches from Settings before shutting down managers. Accounts that never got a
        // registration manager are skipped.
        Settings.get(mContextRef.get()).detachObserver(mSettingsObserver);

        for (Account account : mStorage.getAccounts()) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onShutdown();
            }
        }
    }

    public void onAppInBackground() {
        // The flag is set before notifying managers, so accounts created later start in background
        // mode as well.
        mIsAppInBackground = true;

        for (Account account : mStorage.getAccounts()) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onBackground();
            }
        }
    }

    public void onAppInForeground() {
        mIsAppInBackground = false;

        for (Account account : mStorage.getAccounts()) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onForeground();
            }
        }
    }

    //endregion

    //region Getters

    @Nullable
    @Override
    public Account getAccount(int accId) {
        return mStorage.getAccount(accId);
    }

    @Nullable
    @Override
    public Account getAccount(String accountId) {
        return mStorage.getAccount(accountId);
    }

    @Nullable
    @Override
    @Deprecated
    public Account getAccountByNickname(String nickname) {
        return mStorage.getAccountByNickname(nickname);
    }

    @Nullable
    @Override
    public Account getPrimaryAccount() {
        return mStorage.getPrimaryAccount();
    }

    @Override
    public boolean isPrimaryAccount(@NonNull Account account) {
        // Compares accounts by id, not by identity; returns false when there is no primary
        // account.
        return (mStorage.getPrimaryAccount() != null
                && account.getId() == mStorage.getPrimaryAccount().getId());
    }

    @Override
    public void setPrimaryAccount(@NonNull Account acc) {
        // When this feature flag is set, any change is refused with only an error log.
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
            Log.e(TAG, "setPrimaryAccount() - changing of primary account is disabled.");
            return;
        }

        // The primary is read back from storage after the set and compared by reference with the
        // old one. Observers therefore hear primaryAccountChanged only when the stored primary
        // object differs; setting the current primary again sends nothing.
        Account oldPrimaryAccount = mStorage.getPrimaryAccount();
        mStorage.setPrimaryAccount(acc);
        Account newPrimaryAccount = mStorage.getPrimaryAccount();

        if (newPrimaryAccount != oldPrimaryAccount) {
            AccountsChangeInfo changeInfo = new AccountsChangeInfo();
            changeInfo.primaryAccountChanged = true;
            mChangeObservers.onAccountsChanged(changeInfo);
        }
    }

    @NonNull
    @Override
    public List<Account> getAccounts() {
        return mStorage.getAccounts();
    }

    @NonNull
    @Override
    public List<Account> getAccounts(@NonNull IAccountsFilter filter) {
        return mStorage.getAccounts(filter);
    }

    //endregion

    //region Actions

    @NonNull
    @Override
    public CreateAccountResult createAccount(@NonNull AccountTemplate template) {
        // The first added account goes into the result before the error check, whether or not
        // storage reported an error.
        AccountsChangeInfo changeInfo = mStorage.createAccount(template);
        CreateAccountResult result = new CreateAccountResult(changeInfo.addedAccounts.get(0), changeInfo.error);

        if (!changeInfo.hasError()) {
            Account account = changeInfo.addedAccounts.get(0);
            // Registration starts only after initRegistration has run. Otherwise the account is
            // stored and announced, and is picked up when initRegistration loops over all
            // accounts.
            if (mSipPhoneAndroidRef != null) {
                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountsStateObserver, mIsAppInBackground);
                account.getRegistrationManager().onCreate();
            }

            mChangeObservers.onAccountsChanged(changeInfo);
        }

        return result;
    }

    @Override
    public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction) {
        // There are three outcomes. A storage error is only logged: the account's error is not set
        // and state observers hear nothing. Real changes pass the changed setting keys and whether
        // a call is active to the registration manager, and then observers are told. No changes
        // produce only a log line.
        AccountsChangeInfo changeInfo = mStorage.updateAccount(account, transaction,
                IAccountError.EAccountErrorSource.ActionUpdate);
        if (changeInfo.hasError()) {
            Log.e(TAG, "updateAccount - error: " + changeInfo.error.getMessage(mContextRef.get(), account.getData()));
        } else if (changeInfo.hasUpdatedAccounts()) {
            Set<EAccountSetting> changedSettings = changeInfo.getChangedSettings(account);
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onUpdate(changedSettings, account.haveCall());
            }

            mChangeObservers.onAccountsChanged(changeInfo);
        } else {
            Log.d(TAG, "updateAccount - no changes");
        }
    }

    @Override
    public void deleteAccount(@NonNull Account account) {
        // On failure the error is stored on the account and state observers receive its current
        // state. On success the registration manager gets onDelete before change observers are
        // notified.
        AccountsChangeInfo changeInfo = mStorage.deleteAccount(account);
        if (changeInfo.hasError()) {
            Log.e(TAG, "deleteAccount - error: " + changeInfo.error.getMessage(mContextRef.get(), account.getData()));
            account.setError(changeInfo.error);
            mStateObservers.onStateChanged(account, account.getState());
        } else if (changeInfo.hasUpdatedAccounts()) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onDelete();
            }

            mChangeObservers.onAccountsChanged(changeInfo);
        }
    }

    @Override
    public void enableAccount(@NonNull Account account) {
        // Saves Enabled=true through storage, tagged as an enable action. A storage error is set
        // on the account and pushed to state observers. If the account already holds an internal
        // error, its state is sent to observers instead of registering. Otherwise onEnable fires
        // only if Enabled reads true after the save. Change observers are not notified here.
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, true);

        AccountsChangeInfo changeInfo = mStorage.updateAccount(account, transaction,
                IAccountError.EAccountErrorSource.ActionEnable);
        if (changeInfo.hasError()) {
            Log.e(TAG, "enableAccount - error: " + changeInfo.error.getMessage(mContextRef.get(), account.getData()));
            account.setError(changeInfo.error);
            mStateObservers.onStateChanged(account, account.getState());
        } else if (account.hasErrorInternal()) {
            mStateObservers.onStateChanged(account, account.getState());
        } else if (account.getBool(EAccountSetting.Enabled)) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onEnable();
            }
        }
    }

    @Override
    public void disableAccount(@NonNull Account account) {
        // Mirrors enableAccount, except that a storage error is only logged and is not set on the
        // account. onDisable fires only when Enabled reads false after the save.
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, false);

        AccountsChangeInfo changeInfo = mStorage.updateAccount(account, transaction,
                IAccountError.EAccountErrorSource.ActionDisable);
        if (changeInfo.hasError()) {
            Log.e(TAG, "disableAccount - error: " + changeInfo.error.getMessage(mContextRef.get(), account.getData()));
        } else if (account.hasErrorInternal()) {
            mStateObservers.onStateChanged(account, account.getState());
        } else if (!account.getBool(EAccountSetting.Enabled)) {
            if (account.getRegistrationManager() != null) {
                account.getRegistrationManager().onDisable();
            }
        }
    }

    @Override
    public void enableAllAccounts() {
        // Each account goes through enableAccount on its own, so a storage error on one is handled
        // inside that call and the loop continues with the rest.
        List<Account> accounts = getAccounts();
        for(Account acc : accounts) {
            enableAccount(acc);
        }
    }

    @Override
    public void disableAllAccounts() {
        List<Account> accounts = getAccounts();
        for(Account acc : accounts) {
            disableAccount(acc);
        }
    }

    //endregion

    //region Observers

    @Override
    public void attachStateObserver(@NonNull IAccountsStateObserver observer) {
        mStateObservers.attachObserver(observer);
    }

    @Override
    public void detachStateObserver(@NonNull IAccountsStateObserver observer) {
        mStateObservers.detachObserver(observer);
    }

    @Override
    public void attachChangeObserver(@NonNull IAccountsChangeObserver observer) {
        mChangeObservers.attachObserver(observer);
    }

    @Override
    public void detachChangeObserver(@NonNull IAccountsChangeObserver observer) {
        mChangeObservers.detachObserver(observer);
    }

    //endregion

    //region private methods

    private final IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(Account account, ERegistrationState state) {
            // This observer is handed to every account by initRegistration; registration state
            // changes are forwarded unchanged to the attached observers.
            mStateObservers.onStateChanged(account, state);
        }

        @Override
        public void onChannelStateChanged(Account account, IRegistrationChannelState state) {
            // The account is written to storage before observers hear of the channel change, so
            // what they read is already persisted.
            mStorage.writeAccount(account);
            mStateObservers.onChannelStateChanged(account, state);

            // Points apply only when the feature is on, the channel is SIP and the template is
            // branded or provisioned; other channels never touch points.
            if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureAccountPoints)
                    && state.getChannel() == ERegistrationChannel.Sip
                    && (account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded
                        || account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned)) {
                // Registered starts an asynchronous fetch. Any other SIP state sets Points to
                // empty and announces the update at once, so a drop from Registered to any other
                // state blanks the balance.
                if (state.getState() == ERegistrationState.Registered) {
                    updateAccountPoints(account);
                } else {
                    AccountData.Transaction transaction = account.getData().getTransaction();
                    transaction.set(EAccountSetting.Points, "");

                    AccountsChangeInfo changeInfo = mStorage.updateAccount(account, transaction,
                            IAccountError.EAccountErrorSource.ActionUpdate);
                    mChangeObservers.onAccountsChanged(changeInfo);
                }
            }
        }
    };

    private final ISettingsObserver mSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> changeSet) {
            // New account was created or updated
            if (mStorage.isAccountSettingChanged(changeSet)) {
                // Storage is reread to find what changed. Added accounts get registration only if
                // initRegistration has run, removed ones get onDelete and updated ones get
                // onUpdate with their changed keys. One combined change notice then goes out.
                AccountsChangeInfo changeInfo = mStorage.readAccounts();
                if (changeInfo.hasChanges()) {
                    if (changeInfo.hasAddedAccounts()) {
                        for(Account addedAccount: changeInfo.getAddedAccounts()) {
                            if (mSipPhoneAndroidRef != null) {
                                addedAccount.initRegistration(mSipPhoneAndroidRef.get(), mAccountsStateObserver, mIsAppInBackground);
                                addedAccount.getRegistrationManager().onCreate();
                            }
                        }

                    }
                    if (changeInfo.hasRemovedAccounts()) {
                        for(Account delAccount: changeInfo.getRemovedAccounts()) {
                            if (delAccount.getRegistrationManager() != null) {
                                delAccount.getRegistrationManager().onDelete();
                            }
                        }
                    }
                    if (changeInfo.hasUpdatedAccounts()) {
                        for(Account updAccount: changeInfo.getUpdatedAccounts()) {
                            if (updAccount.getRegistrationManager() != null) {
                                updAccount.getRegistrationManager()
                                        .onUpdate(changeInfo.getChangedSettings(updAccount), updAccount.haveCall());
                            }
                        }
                    }
                    mChangeObservers.onAccountsChanged(changeInfo);
                }
            }

            // General settings were changed
            for(Account genAcc: mStorage.getAccounts()) {
                // Runs on every settings change, whether or not it concerns accounts, so each
                // registration manager sees the full change set, including accounts just added
                // above.
                if (genAcc.getRegistrationManager() != null) {
                    genAcc.getRegistrationManager().onSettingsChanged(changeSet, genAcc.haveCall());
                }
            }
        }

        @Override
        public void onOwnerChanged() { }
    };
    //endregion

    @Override
    public void updateAccountPoints(Account account) {
        // Uses the same feature and template checks as the channel callback but without the SIP
        // check. When they pass, a new AsyncTask fetches the balance off the main thread and
        // writes it back in onPostExecute.
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureAccountPoints)
                && (account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded
                || account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned)) {
            new UpdateAccountPointsAsyncTask().execute(account);
        }
    }

    /**
     * Sends a blocking HTTP POST to the URL taken from Settings. Returns the parsed balance as a
     * decimal string, or an empty string on a status other than 200, on any exception such as a
     * bad URL, a timeout or an I/O failure, or when parsing fails. It is called from
     * doInBackground.
     */
    public String getPhytterPoints(String phytterUsername, String phytterPassword) {
        String resultPoints = "";
        String phytterServerUrl = Settings.get(mContextRef.get()).getStr(ESetting.PhytterBalanceUrl);
        Log.d(TAG, "getPhytterPoints() called, Phytter server URL = " + phytterServerUrl);

        CpcHttpConnection httpConnection = null;

        try {
            URL url = new URL(phytterServerUrl);

            String query = null;
            // Credentials are form-encoded into the body only when a username is present; with an
            // empty username the POST is sent with no body.
            if (!TextUtils.isEmpty(phytterUsername)) {
                HashMap<String, String> params = new HashMap<String, String>(2);
                params.put("username", phytterUsername);
                params.put("password", phytterPassword);

                query = HttpBasicUtility.getQuery(params);
            }

            httpConnection = Factories.getHttpClientFactory().newHttpConnection(url);
            httpConnection.setRequestMethod("POST");
            // The ten-second connect and read limits bound how long the background task can wait.
            httpConnection.setConnectTimeout(10000 /* milliseconds */);
            httpConnection.setReadTimeout(10000 /* milliseconds */);
            httpConnection.setDoInput(true);

            if (query != null) {
                httpConnection.setDoOutput(true);
                httpConnection.setRequestProperty("content-type","application/x-www-form-urlencoded");
                HttpBasicUtility.writeToOutputStream(httpConnection.getOutputStream(), query);
            }

            httpConnection.connect();
            int response = httpConnection.getResponseCode();

            if (response != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = " + response);
                return "";
            }

            resultPoints = readPhytterPoints(httpConnection.getInputStream());

        } catch (Exception e) {
            Log.e(TAG, "getPhytterPoints() - Error performing HTTP POST request", e);

            return "";

        } finally {
            // Disconnects on every path, including the early returns.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return resultPoints;
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the field is always set before it is used.
         */
        private Account mAccount;

        @Override
        protected String doInBackground(Account... params) {
            mAccount = params[0];
            final String phytterUsername = mAccount.getStr(EAccountSetting.UserName);
            final String phytterPassword = mAccount.getStr(EAccountSetting.Password);

            return getPhytterPoints(phytterUsername, phytterPassword);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. The fetched string overwrites Points even when it is empty,
            // so a failed fetch clears the balance.
            AccountData.Transaction transaction = mAccount.getData().getTransaction();
            transaction.set(EAccountSetting.Points, result);

            AccountsChangeInfo changeInfo = mStorage.updateAccount(mAccount, transaction,
                    IAccountError.EAccountErrorSource.ActionUpdate);
            mChangeObservers.onAccountsChanged(changeInfo);
        }
    }

    /**
     * Reads only the first response line and passes it through Integer.parseInt. For example, "
     * 42" or "42.5" fail and give "", while "0042" becomes "42". A missing line gives null, which
     * makes parseInt throw NumberFormatException and also gives "".
     */
    private String readPhytterPoints(InputStream stream) {
        String pointsBuff = "";
        String result = "";

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));

            pointsBuff = r.readLine();
            result = Integer.toString(Integer.parseInt(pointsBuff));

        } catch (IOException ioe) {
            Log.e(TAG, "readPhytterPoints - Error reading phytter points balance form server", ioe);

        } catch (NumberFormatException nfe) {
            Log.e(TAG, "readPhytterPoints - Error parsing phytter points to integer", nfe);
        }

        Log.d(TAG,"readPhytterPoints() result = " + result);
        return result;
    }
}
