package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

/**
 * The app's handle on the SIP/XMPP stack: registration, MWI and calls on one SDK instance. It is
 * published through {@link SipStackManagerInstanceObservable} once built.
 */
public class SipStackManager {
    private static final String TAG = "SipStackManager";

    private final Context mContext;
    private final SipPhoneAndroid mSipPhone;
    private final IController mController;
    private RegistrationManager mRegistrationManager;
    private MwiManager mMwiManager;
    private final CallManager mCallManager = new CallManager();

    public SipStackManager(Context context, SipPhoneAndroid sipPhone, IController controller) {
        mContext = context;
        mSipPhone = sipPhone;
        mController = controller;
        start();
        SipStackManagerInstanceObservable.publish(this);
    }

    private void start() {
        mRegistrationManager = new RegistrationManager(mContext, mSipPhone, this, mController);
        mMwiManager = new MwiManager(mRegistrationManager);
        mMwiManager.start();
        Log.d(TAG, "Stack started on SDK instance " + mSipPhone.handle());
    }

    public void stop() {
        mMwiManager.stop();
        mRegistrationManager.stop();
        Log.d(TAG, "Stack stopped");
    }

    /** Logs every account out, rebuilds registration on the same SDK instance and logs the active ones in again. */
    public void reInitialize() {
        RegistrationManager registrationManager = mRegistrationManager;
        MwiManager mwiManager = mMwiManager;
        stop();
        start();
        // the observers of the old managers keep hearing the new ones
        registrationManager.notifyObserver(o -> mRegistrationManager.attachObserver(o));
        mwiManager.notifyObserver(o -> mMwiManager.attachObserver(o));
        mRegistrationManager.loginAllActive();
    }

    public SipPhoneAndroid getSipPhone() {
        return mSipPhone;
    }

    public RegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    public MwiManager getMwiManager() {
        return mMwiManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    /** In the foreground (AccountsCtrl.onAppInForeground): XMPP accounts leave hibernation, as exitBatterySaver takes them out. */
    public void enableBackgroundingSupport() {
        mRegistrationManager.setXmppAccsHibernationState(false, true);
    }

    /** In the background with no account needing a lasting connection: XMPP accounts hibernate, as enterBatterySaver puts them. */
    public void disableBackgroundingSupport() {
        mRegistrationManager.setXmppAccsHibernationState(true, false);
    }
}
