/*
 * Manages an SMS API account through a single SmsApi channel. onCreate creates it and registers it
 * if the account is Enabled. The other hooks register, unregister or destroy that same channel,
 * and background or foreground changes do nothing.
 */
package com.lanvino.common.controller.accounts_v2.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.counterpath.sdk.android.SipPhoneAndroid;

public class SmsApiRegistrationManager extends AbstractRegistrationManager {
    
    public SmsApiRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
        super(context, sipPhone, observer, accountData, isAppInBackground);
    }

    @Override
    public void onCreate() {

        // The channel must exist before the other hooks run, since they fetch it with getChannel
        // and call it directly.
        createChannelInstance(ERegistrationChannel.SmsApi, mContextRef.get(), mSipPhoneAndroidRef.get(), mAccountDataRef.get(), mRegistrationChannelObserver, getChannelState(ERegistrationChannel.SmsApi)).create();
        
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.SmsApi).register();
        }
    }

    @Override
    public void onEnable() {
        // Registers only when Enabled is true; a disabled account is left untouched.
        if(mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.SmsApi).register();
        }
    }

    @Override
    public void onDisable() {

        getChannel(ERegistrationChannel.SmsApi).unregister();
    }

    @Override
    public void onDelete() {

        // Unregisters before destroying; onShutdown follows the same order.
        getChannel(ERegistrationChannel.SmsApi).unregister();
        getChannel(ERegistrationChannel.SmsApi).destroy();
    }

    @Override
    public void onShutdown() {

        getChannel(ERegistrationChannel.SmsApi).unregister();
        getChannel(ERegistrationChannel.SmsApi).destroy();
    }

    /**
     * Moving between background and foreground changes nothing for this channel.
     */
    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground() {
    }
}
