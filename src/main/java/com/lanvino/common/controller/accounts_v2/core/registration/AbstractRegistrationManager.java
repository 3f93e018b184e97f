/*
 * Tracks one account's registration across several channels and folds their states into a single
 * account state. Subclasses create channels through createChannelInstance. Each channel reports
 * back through mRegistrationChannelObserver, which stores the channel's state and error,
 * recomputes the aggregate and notifies the manager observer. When account or global settings
 * change, only the channels that declared interest in them are rebuilt. Lifecycle events arrive
 * through abstract hooks that subclasses implement.
 */
package com.lanvino.common.controller.accounts_v2.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.RegistrationChannelFactory;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.internal.SetUtils;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRegistrationManager {
    
    /**
     * Context, phone and account are held weakly. Subclasses call get() on them directly, so they
     * must still be reachable when the lifecycle hooks run.
     */
    protected WeakReference<Context> mContextRef;
    protected WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    protected WeakReference<AccountData> mAccountDataRef;

    protected IRegistrationManagerObserver mObserver;
    
    protected boolean mIsAppInBackground;
    protected ERegistrationState mState;
    /**
     * Channel objects keyed by type and filled by createChannelInstance; an EnumMap iterates in
     * the enum's declaration order.
     */
    protected Map<ERegistrationChannel, AbstractRegistrationChannel> mChannels = new EnumMap<>(ERegistrationChannel.class);
    /**
     * Last state reported per channel. It may be the map handed over by the account in the
     * constructor rather than this empty one.
     */
    protected Map<ERegistrationChannel, IRegistrationChannelState> mChannelStates = new EnumMap<>(ERegistrationChannel.class);
    /**
     * Holds entries only for channels whose last report carried an error.
     */
    protected Map<ERegistrationChannel, IRegistrationChannelError> mChannelErrors = new EnumMap<>(ERegistrationChannel.class);

    /**
     * This is a bound method reference, so channels reach any subclass override of
     * onChannelStateChanged.
     */
    protected IRegistrationChannelObserver mRegistrationChannelObserver = this::onChannelStateChanged;

    public AbstractRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
        
        mObserver = observer;
        mContextRef = new WeakReference<>(context);
        mSipPhoneAndroidRef = new WeakReference<>(sipPhone);
        mAccountDataRef = new WeakReference<>(accountData);
        mIsAppInBackground = isAppInBackground;

        // Restores the states the account already holds, so channels created later can be given
        // their previous state.
        Map<ERegistrationChannel, IRegistrationChannelState> channelStates = accountData.getRegistrationState();
        if(channelStates != null) {
            mChannelStates = channelStates;
        }
        
        // The aggregate always starts Unregistered, even when channel states were restored; it is
        // first recomputed on the next channel report.
        mState = ERegistrationState.Unregistered;
    }
    
    protected void onChannelStateChanged(IRegistrationChannelState state, IRegistrationChannelError error) {
    
        // The map must hold the new state before updateState folds it, so observers get
        // onChannelStateChanged before onStateChanged.
        setChannelState(state);
        setChannelError(state.getChannel(), error);

        updateState();
    }

    /** Use to get current state */
    public ERegistrationState getState() {
        return mState;
    }

    /** Use to get state change information */
    public IRegistrationChannelState getChannelState(ERegistrationChannel type) {
        return mChannelStates.get(type);
    }

    /** Use to get state change information */
    public Map<ERegistrationChannel, IRegistrationChannelState> getChannelStates() {
        return mChannelStates;
    }

    public IRegistrationChannelError getError() {
        // With several errors, the one for the channel declared first in ERegistrationChannel
        // wins. Returns null when no channel has an error.
        if(!mChannelErrors.isEmpty()) {
            return mChannelErrors.values().iterator().next();
        }
        return null;
    }

    public IRegistrationChannelError getError(ERegistrationChannel channel) {
        return mChannelErrors.get(channel);
    }

    /** Call from onChannelStateChanged; notifies registration manager observer about new state */
    private void updateState() {

        ERegistrationState newState;
        // An empty map gives Unregistered, and a single channel passes its state straight through.
        // With several channels, the best state present wins in the order Registered, Registering,
        // RegistrationFailed, Unregistering. For example, Sip at RegistrationFailed and PublicPush
        // at Registered yield Registered.
        if(mChannelStates.isEmpty()) {
            newState = ERegistrationState.Unregistered;
        }
        else if(mChannelStates.size() == 1) {
            newState = mChannelStates.values().iterator().next().getState();
        }
        else {
            Set<ERegistrationState> states = EnumSet.noneOf(ERegistrationState.class);
            for(IRegistrationChannelState channelState : mChannelStates.values()) {
                states.add(channelState.getState());
            }
            if(states.contains(ERegistrationState.Registered)) {
                newState = ERegistrationState.Registered;
            }
            else if(states.contains(ERegistrationState.Registering)) {
                newState = ERegistrationState.Registering;
            }
            else if(states.contains(ERegistrationState.RegistrationFailed)) {
                newState = ERegistrationState.RegistrationFailed;
            }
            else if(states.contains(ERegistrationState.Unregistering)) {
                newState = ERegistrationState.Unregistering;
            }
            else {
                newState = ERegistrationState.Unregistered;
            }
        }

        // The observer hears only real transitions; a repeated report of the same aggregate is
        // dropped.
        if(mState != newState) {
            mState = newState;
            mObserver.onStateChanged(mState);
        }
    }

    /** Call from onChannelStateChanged; notifies registration manager observer about new state */
    private void setChannelState(IRegistrationChannelState state) {
        // States are compared by reference. The observer is told on first insertion (the old value
        // is null) or whenever a different state object replaces the stored one, but not when the
        // same object is reported again.
        IRegistrationChannelState oldState = mChannelStates.put(state.getChannel(), state);
        if(oldState != state) {
            mObserver.onChannelStateChanged(state);
        }
    }

    /** Call from onChannelStateChanged; caches error information */
    private void setChannelError(ERegistrationChannel type, IRegistrationChannelError error) {
        // A report without an error clears the channel's cached error, so getError stops returning
        // it once the channel recovers.
        if(error == null) {
            mChannelErrors.remove(type);
        }
        else {
            mChannelErrors.put(type, error);
        }
    }

    /** Call to create private IRegistrationChannel objects */
    protected AbstractRegistrationChannel createChannelInstance(ERegistrationChannel type, @NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState state) {
        // Any channel already stored for the same type is replaced.
        AbstractRegistrationChannel channel = RegistrationChannelFactory.createInstance(type, context, sipPhone, accountData, observer, state);
        mChannels.put(type, channel);
        return channel;
    }

    /** Call to get private IRegistrationChannel objects */
    protected AbstractRegistrationChannel getChannel(ERegistrationChannel type) {
        return mChannels.get(type);
    }
    
    @NonNull
    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channelType) {
        AbstractRegistrationChannel channel = mChannels.get(channelType);
        // Never returns null: a type without a channel yields a fresh empty map.
        if(channel == null) {
            return new EnumMap<>(ERegistrationChannelData.class);
        }
        return channel.getData();
    }
    
    public void onCallEnded() {
        //override
    }

    public void onUpdate(Set<EAccountSetting> updatedSettings, boolean newChannelsInterested) {
        
        // Only channels whose account settings overlap the updated set are rebuilt. An idle
        // channel (no state, Unregistered or Unregistering) is just deleted and created again; any
        // other channel is unregistered first and registered again afterwards. Example: with
        // updated set {A}, a channel interested in {A, B} and state Registered goes through
        // unregister, delete, create, register.
        for(AbstractRegistrationChannel channel : mChannels.values()) {

            IRegistrationChannelState channelState = mChannelStates.get(channel.getChannel());
            ERegistrationState state = channelState == null ? ERegistrationState.Unregistered : channelState.getState();
            Set<EAccountSetting> interestedSettings = channel.getAccountSettings();
            Set<EAccountSetting> intersection = SetUtils.intersection(updatedSettings, interestedSettings);
            if(!intersection.isEmpty()) {
                if(state == ERegistrationState.Unregistered || state == ERegistrationState.Unregistering) {

                    channel.delete();
                    channel.create();
                }
                else {
                    channel.unregister();

                    channel.delete();
                    channel.create();

                    channel.register();
                }
            }
        }
    }

    public void onSettingsChanged(Set<ESetting> updatedSettings, boolean newChannelsInterested) {

        // Applies the same rebuild rule as onUpdate, but driven by global settings and each
        // channel's getGlobalSettings.
        for(AbstractRegistrationChannel channel : mChannels.values()) {

            IRegistrationChannelState channelState = mChannelStates.get(channel.getChannel());
            ERegistrationState state = channelState == null ? ERegistrationState.Unregistered : channelState.getState();
            Set<ESetting> interestedSettings = channel.getGlobalSettings();
            Set<ESetting> intersection = SetUtils.intersection(updatedSettings, interestedSettings);
            if(!intersection.isEmpty()) {
                if(state == ERegistrationState.Unregistered || state == ERegistrationState.Unregistering) {

                    channel.delete();
                    channel.create();
                }
                else {
                    channel.unregister();

                    channel.delete();
                    channel.create();

                    channel.register();
                }
            }
        }
    }

    void onAppInBackground() {
        // The flag is set before the hook runs, so onBackground already sees the new value.
        mIsAppInBackground = true;
        onBackground();
    }
    
    void onAppInForeground() {
        mIsAppInBackground = false;
        onForeground();
    }

    /**
     * Lifecycle hooks each subclass supplies. In the subclasses here, the other hooks fetch with
     * getChannel the channels that onCreate created.
     */
    public abstract void onCreate();

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract void onDelete();

    public abstract void onShutdown();

    public abstract void onBackground();

    public abstract void onForeground();
}
