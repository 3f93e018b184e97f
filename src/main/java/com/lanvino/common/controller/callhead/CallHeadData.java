/*
 * Holds the data behind one floating call head: the call, an optional set of conference calls, an
 * image and an action run on activation. Equality and hashing both come from the text "remote URI
 * | call id" built by toString(), so two instances for the same call match no matter what image or
 * action they carry. The hash is computed on first use and then cached.
 */
package com.lanvino.common.controller.callhead;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.Set;

public class CallHeadData {
    public static final String HASH_CODE = "HASH_CODE";
    
    private CallData mCallData;
    private Set<CallData> mConferenceCalls; // > Contains all the calls in conference, @mCallData is the conference call!
    private Bitmap mImage;
    private Runnable mAction;
    // Cached result of hashCode(), 0 until computed
    private int hashCode;
    
    /**
     * Delegates with a null action, so activate() on such an instance does nothing.
     */
    public CallHeadData (@NonNull CallData aCallData) throws Exception {
        this(aCallData, null);
    }

    public CallHeadData (@NonNull CallData aCallData, @NonNull Runnable aAction) {
        mCallData = aCallData;
        mAction = aAction;
    }

    public void setImage(Bitmap aImage){ mImage = aImage; }
    public Bitmap getImage(){ return mImage; }
    public CallData getCallData(){ return mCallData; }
    public void setCallData(CallData aCallData){ mCallData = aCallData; }
    public void setConferenceCalls(Set<CallData> aConferenceCalls) {
        mConferenceCalls = aConferenceCalls;
    }

    /* A conference head is actually a call data with conference calls! */
    public boolean isConferenceHead() { return mConferenceCalls != null && !mConferenceCalls.isEmpty(); }
    
    /**
     * Runs the action given at construction, or does nothing when none was given.
     */
    public void activate(){ if (mAction != null) { mAction.run(); } }
    
    @Override
    public String toString(){ return mCallData.getRemoteUri() + " | " + mCallData.getCallId();   }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CallHeadData that = (CallHeadData)obj;
        // Equality is decided only by comparing hashCode() values, so two instances whose strings
        // hash alike are treated as equal.
        return this.hashCode() != that.hashCode() ? false : true;
    }

    @Override
    public int hashCode() {
        String s = this.toString();
        int h = hashCode;
        // Uses the same formula as String.hashCode; for "ab", h = 31*97 + 98 = 3105. A result of 0
        // is never cached, so it is recomputed on every call.
        if (h == 0 && s.length() > 0) {
            for (int i = 0; i < s.length(); i++) {
                h = 31 * h + s.charAt(i);
            }
            hashCode = h;
        }
        return h;
    }

}
