/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the remote sync API of a phone. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only keeps created sessions in a list and drops each session whose removeHandler succeeds; no
 * synchronisation traffic is sent.
 */
public class SipRemoteSyncApi {
    private final SipPhoneAndroid mPhone;
    private final List<SipRemoteSync> mSessions = new CopyOnWriteArrayList<>();

    private SipRemoteSyncApi(SipPhoneAndroid phone) {
        mPhone = phone;
    }

    public static SipRemoteSyncApi get(SipPhoneAndroid phone) {
        return phone.api(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
    }

    public SipRemoteSync Create(SipRemoteSyncHandler handler) {
        SipRemoteSync session = new SipRemoteSync(handler);
        mSessions.add(session);
        return session;
    }

    public void removeHandler(SipRemoteSyncHandler handler) {
        for (SipRemoteSync s : mSessions) {
            if (s.removeHandler(handler)) {
                mSessions.remove(s);
            }
        }
    }
}
