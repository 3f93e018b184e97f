/*
 * Drives a SIP account's registration, optionally paired with one push channel so the account
 * stays reachable while the app is in the background. The push mode is fixed at construction from
 * account and global settings. onCreate then creates that mode's push channel and the SIP channel.
 * Going to the background starts a 5-second timer whose task unregisters SIP and registers the
 * push channel. Returning to the foreground cancels the timer and registers SIP again, and SIP's
 * Registered report then unregisters any push channel still registered. The timer task and
 * onForeground share this object's monitor.
 */
package com.lanvino.common.controller.accounts_v2.core.registration;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Timer;
import java.util.TimerTask;

public class SipRegistrationManager extends AbstractRegistrationManager {

    private static final String TAG = "SipRegistrationManager";

    /**
     * Which push channel, if any, accompanies SIP: none, legacy or public.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LEGACY = 1;
    private static final int MODE_PUBLIC = 2;

    @IntDef({MODE_NONE, MODE_LEGACY, MODE_PUBLIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PushMode {
    }

    private static final int BACKGROUND_DELAY_MS = 1000 * 5; //5 sec

    /**
     * Null when no swap is pending. A new Timer is made for each start because a cancelled Timer
     * cannot schedule again.
     */
    private Timer mPushTimer;

    private @PushMode int mPushMode;

    public SipRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData,  boolean isAppInBackground) {
        super(context, sipPhone, observer, accountData, isAppInBackground);

        // The mode is set only here, so it keeps its value for this manager's life even if the
        // settings later change.
        boolean isPushEnabled = mAccountDataRef.get().getBool(EAccountSetting.UsePushNotifications);

        if (isPushEnabled) {
            // push accounts managed by the client use the public push channel
            Settings settings = Settings.get(mContextRef.get());
            if(settings.getBool(ESetting.PushAccountsManagedByClient)) {

                mPushMode = MODE_PUBLIC;
            }
            else {
                mPushMode = MODE_LEGACY;
            }
        }
        else {
            mPushMode = MODE_NONE;
        }
    }

    @Override
    protected void onChannelStateChanged(IRegistrationChannelState state, IRegistrationChannelError error) {
        // Super runs first, so getChannelState below already sees the state just reported.
        super.onChannelStateChanged(state, error);

        Log.d(TAG, "123qwe onChannelStateChanged - channel: " + state.getChannel().name() + " state: " + state.getName());
        if(state.getChannel() == ERegistrationChannel.Sip) {
            // Once SIP is registered in the foreground, a push channel still Registered is
            // unregistered. Nothing happens in the background, where the timer swap handles the
            // transition.
            if (state.getState() == ERegistrationState.Registered) {

                IRegistrationChannelState publicRegState = getChannelState(ERegistrationChannel.PublicPush);
                if (publicRegState != null) {
                    // This is an identity comparison against the enum constant, so the stored
                    // state must be that exact constant.
                    if (publicRegState == EPublicPushRegistrationState.Registered && !mIsAppInBackground) {
                        getChannel(ERegistrationChannel.PublicPush).unregister();
                    }
                }

                IRegistrationChannelState legacyRegState = getChannelState(ERegistrationChannel.LegacyPush);
                if (legacyRegState != null) {
                    if (legacyRegState == ELegacyPushRegistrationState.Registered && !mIsAppInBackground) {
                        getChannel(ERegistrationChannel.LegacyPush).unregister();
                    }
                }
            }
        }
        else if(state.getChannel() == ERegistrationChannel.PublicPush) {
            IRegistrationChannelState publicRegState = getChannelState(ERegistrationChannel.PublicPush);
            if (publicRegState != null) {
                if (publicRegState == EPublicPushRegistrationState.Created && mIsAppInBackground) {
                    getChannel(ERegistrationChannel.PublicPush).register();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // MODE_NONE matches no case, so no push channel is created. Any push channel is created
        // before SIP.
        switch (mPushMode) {
            case MODE_PUBLIC:
                Log.d(TAG, "onCreate() - Creating public push channel");
                createChannelInstance(ERegistrationChannel.PublicPush, mContextRef.get(), mSipPhoneAndroidRef.get(), mAccountDataRef.get(), mRegistrationChannelObserver, getChannelState(ERegistrationChannel.PublicPush)).create();
                break;
            case MODE_LEGACY:
                Log.d(TAG, "onCreate() - Creating legacy push channel");
                createChannelInstance(ERegistrationChannel.LegacyPush, mContextRef.get(), mSipPhoneAndroidRef.get(), mAccountDataRef.get(), mRegistrationChannelObserver, getChannelState(ERegistrationChannel.LegacyPush)).create();
                break;
        }
        Log.d(TAG, "onCreate() - Creating SIP channel");
        // Each channel gets its state restored from the account, or null if none was saved.
        createChannelInstance(ERegistrationChannel.Sip, mContextRef.get(), mSipPhoneAndroidRef.get(), mAccountDataRef.get(), mRegistrationChannelObserver, getChannelState(ERegistrationChannel.Sip)).create();

        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.Sip).register();
        }
    }

    @Override
    public void onEnable() {
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.Sip).register();
        }
    }

    @Override
    public void onDisable() {
        
        getChannel(ERegistrationChannel.Sip).unregister();

        // Push channels are unregistered only if they have a recorded state, which serves here as
        // the sign that they exist.
        if(getChannelState(ERegistrationChannel.PublicPush) != null) {
            getChannel(ERegistrationChannel.PublicPush).unregister();
        }
        if(getChannelState(ERegistrationChannel.LegacyPush) != null) {
            getChannel(ERegistrationChannel.LegacyPush).unregister();
        }
    }

    @Override
    public void onDelete() {
        // Push channels go first, which also cancels any pending timer swap; SIP is deleted last.
        deleteLegacyPushChannel();
        deletePublicPushChannel();
        deleteSipChannel();
    }
    
    @Override
    public void onShutdown() {
        // On shutdown, an enabled account leaves its push channel registered so it can still be
        // reached, while a disabled one deletes it. In every mode the SIP channel is deleted
        // afterwards.
        switch (mPushMode) {
            case MODE_PUBLIC:
                cancelPushTimer();
                if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    getChannel(ERegistrationChannel.PublicPush).register();
                }
                else{
                    deletePublicPushChannel();
                }
                break;
            case MODE_LEGACY:

                cancelPushTimer();
                if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    getChannel(ERegistrationChannel.LegacyPush).register();
                }
                else {
                    deleteLegacyPushChannel();
                }
        }

        deleteSipChannel();

    }

    @Override
    public void onBackground() {
        // The flag is also set here so direct calls see it. No timer starts without a push mode,
        // so MODE_NONE never swaps.
        mIsAppInBackground = true;
        if(mPushMode != MODE_NONE) {
            startPushTimer(BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public void onForeground() {
        // Cancelled first so a pending swap cannot unregister SIP after returning to the
        // foreground. Holding the lock waits for a swap that is already running.
        synchronized (this) {
            mIsAppInBackground = false;
            cancelPushTimer();
        }
        // SIP is registered again only in a push mode, since only then could the timer have
        // unregistered it. In MODE_NONE, pushChannel stays null.
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            AbstractRegistrationChannel pushChannel = null;

            switch (mPushMode) {
                case MODE_PUBLIC:
                    pushChannel = getChannel(ERegistrationChannel.PublicPush);
                    break;
                case MODE_LEGACY:
                    pushChannel = getChannel(ERegistrationChannel.LegacyPush);
            }

            if(pushChannel != null) {
                getChannel(ERegistrationChannel.Sip).register();
            }
        }
    }

    private void deleteSipChannel() {
        // Unregisters, deletes and destroys in that order, and needs the SIP channel that onCreate
        // created.
        getChannel(ERegistrationChannel.Sip).unregister();
        getChannel(ERegistrationChannel.Sip).delete();
        getChannel(ERegistrationChannel.Sip).destroy();
    }

    private void deleteLegacyPushChannel() {
        // Skipped when the channel never recorded a state. The timer is cancelled so a pending
        // swap cannot register a channel that is being torn down.
        if(getChannelState(ERegistrationChannel.LegacyPush) != null) {
            cancelPushTimer();
            getChannel(ERegistrationChannel.LegacyPush).unregister();
            getChannel(ERegistrationChannel.LegacyPush).delete();
            getChannel(ERegistrationChannel.LegacyPush).destroy();
        }
    }

    private void deletePublicPushChannel() {
        if(getChannelState(ERegistrationChannel.PublicPush) != null) {
            cancelPushTimer();
            getChannel(ERegistrationChannel.PublicPush).unregister();
            getChannel(ERegistrationChannel.PublicPush).delete();
            getChannel(ERegistrationChannel.PublicPush).destroy();
        }
    }

    private void startPushTimer(int delay) {
        cancelPushTimer();
        // The timer runs on a daemon thread, so it does not keep the process alive. The delay is
        // in milliseconds: 5000 when called from onBackground.
        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(), delay);
        Log.i(TAG, "Starting push timer with delay " + delay);
    }

    private void cancelPushTimer() {
        if(mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            Log.i(TAG, "Canceling push timer.");
        }
    }

    private class PushTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread. It checks Enabled again because the account may have
            // changed since scheduling, and skips the swap if the app is back in the foreground.
            synchronized (SipRegistrationManager.this) {
                if(mIsAppInBackground && mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    // SIP is unregistered before the push channel registers. There is no MODE_NONE
                    // case because the timer is only started in a push mode.
                    getChannel(ERegistrationChannel.Sip).unregister();

                    switch (mPushMode) {
                        case MODE_PUBLIC:
                            getChannel(ERegistrationChannel.PublicPush).register();
                            break;
                        case MODE_LEGACY:
                            getChannel(ERegistrationChannel.LegacyPush).register();
                    }
                }
            }
        }
    }
}
