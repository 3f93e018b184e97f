/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the VCCS (collaboration) account API. */
package com.counterpath.sdk;

public class SipVccsAccountApi {
    /** The parts of a conference link. */
    public static class CrackVCCSURLResult {
        private String mWebSocketURL = "";
        private String mServerName = "";
        private int mPortNumber;
        private String mGroupName = "";
        private String mSubscriptionCode = "";

        public String getWebSocketURL() { return mWebSocketURL; }
        public CrackVCCSURLResult setWebSocketURL(String v) { mWebSocketURL = v; return this; }
        public String getServerName() { return mServerName; }
        public CrackVCCSURLResult setServerName(String v) { mServerName = v; return this; }
        public int getPortNumber() { return mPortNumber; }
        public CrackVCCSURLResult setPortNumber(int v) { mPortNumber = v; return this; }
        public String getGroupName() { return mGroupName; }
        public CrackVCCSURLResult setGroupName(String v) { mGroupName = v; return this; }
        public String getSubscriptionCode() { return mSubscriptionCode; }
        public CrackVCCSURLResult setSubscriptionCode(String v) { mSubscriptionCode = v; return this; }
    }
}
