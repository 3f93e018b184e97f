/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): VCCS account messages. */
package com.counterpath.sdk.pb;

public final class VccsAccount {
    private VccsAccount() {
    }

    public static class VccsAccountStateChangedEvent {
        private int mNewState;
        private int mOldState;

        public int getNewState() { return mNewState; }
        public VccsAccountStateChangedEvent setNewState(int v) { mNewState = v; return this; }
        public int getOldState() { return mOldState; }
        public VccsAccountStateChangedEvent setOldState(int v) { mOldState = v; return this; }
    }
}
