/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the phone instance. */
package com.counterpath.sdk.android;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One SDK instance. Each API object of the stand-in hangs off the phone it was made for. */
public class SipPhoneAndroid {
    private static final Map<Integer, SipPhoneAndroid> sPhones = new ConcurrentHashMap<>();
    private static int sNextHandle = 1;

    private final int mHandle;
    private final String mInstanceId;
    private final Map<Class<?>, Object> mApis = new ConcurrentHashMap<>();
    private volatile boolean mDestroyed;

    public SipPhoneAndroid(Context context) {
        this(context == null ? "" : context.getPackageName());
    }

    public SipPhoneAndroid(String owner) {
        synchronized (SipPhoneAndroid.class) {
            mHandle = sNextHandle++;
        }
        mInstanceId = UUID.nameUUIDFromBytes((owner + "#" + mHandle).getBytes()).toString();
        sPhones.put(mHandle, this);
    }

    public int handle() {
        return mHandle;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    /** Details of the certificate the server presented; the stand-in opens no TLS connection. */
    public String getCertificateDetails() {
        return "";
    }

    public void destroy() {
        mDestroyed = true;
        mApis.clear();
        sPhones.remove(mHandle);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public static SipPhoneAndroid fromHandle(int handle) {
        return sPhones.get(handle);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T api(Class<T> type, java.util.function.Function<SipPhoneAndroid, T> factory) {
        Object api = mApis.get(type);
        if (api == null) {
            api = factory.apply(this);
            mApis.put(type, api);
        }
        return (T) api;
    }
}
