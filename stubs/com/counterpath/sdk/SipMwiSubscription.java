/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): an MWI subscription. */
package com.counterpath.sdk;

public class SipMwiSubscription {
    private final int mHandle = SdkThread.nextHandle();
    private final SipMwiApi mApi;

    SipMwiSubscription(SipMwiApi api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public SipMwiApi getApi() {
        return mApi;
    }

    public void start() {
        mApi.started(this);
    }

    public void end() {
        mApi.ended(this);
    }
}
