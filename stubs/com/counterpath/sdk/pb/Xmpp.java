/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): XMPP account messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmpp {
    private Xmpp() {
    }

    public static class XmppAccountSettings {
        private String mUsername = "";
        private String mDomain = "";
        private String mPassword = "";
        private String mResource = "";
        private String mProxy = "";
        private int mPort;
        private boolean mIgnoreCertVerification;

        public String getUsername() { return mUsername; }
        public XmppAccountSettings setUsername(String v) { mUsername = v == null ? "" : v; return this; }
        public String getDomain() { return mDomain; }
        public XmppAccountSettings setDomain(String v) { mDomain = v == null ? "" : v; return this; }
        public String getPassword() { return mPassword; }
        public XmppAccountSettings setPassword(String v) { mPassword = v == null ? "" : v; return this; }
        public String getResource() { return mResource; }
        public XmppAccountSettings setResource(String v) { mResource = v == null ? "" : v; return this; }
        public String getProxy() { return mProxy; }
        public XmppAccountSettings setProxy(String v) { mProxy = v == null ? "" : v; return this; }
        public int getPort() { return mPort; }
        public XmppAccountSettings setPort(int v) { mPort = v; return this; }
        public boolean getIgnoreCertVerification() { return mIgnoreCertVerification; }
        public XmppAccountSettings setIgnoreCertVerification(boolean v) { mIgnoreCertVerification = v; return this; }
    }

    public static final class XmppAccountEvents {
        private XmppAccountEvents() {
        }

        public static class XmppAccountStatusChangedEvent {
            private int mAccountStatus;
            private int mErrorStatusCode;
            private String mErrorText = "";

            /** Same codes as SIP: 1 connected, 2 failure, 3 disconnected, 4 connecting, 5 disconnecting. */
            public int getAccountStatus() { return mAccountStatus; }
            public XmppAccountStatusChangedEvent setAccountStatus(int v) { mAccountStatus = v; return this; }
            public int getErrorStatusCode() { return mErrorStatusCode; }
            public XmppAccountStatusChangedEvent setErrorStatusCode(int v) { mErrorStatusCode = v; return this; }
            public String getErrorText() { return mErrorText; }
            public XmppAccountStatusChangedEvent setErrorText(String v) { mErrorText = v; return this; }

            @Override
            public String toString() {
                return "XmppAccountStatusChangedEvent{status=" + mAccountStatus + ", error=" + mErrorStatusCode + " " + mErrorText + "}";
            }
        }

        public static class XmppErrorEvent {
            private String mErrorText = "";

            public String getErrorText() { return mErrorText; }
            public XmppErrorEvent setErrorText(String v) { mErrorText = v; return this; }
        }

        public static class XmppLicensingErrorEvent {
        }
    }

    public static final class XmppAccountJsonApiEvents {
        private XmppAccountJsonApiEvents() {
        }

        public static class XmppAccountStateEvent {
            private final List<XmppAccountState> mStates = new ArrayList<>();

            public List<XmppAccountState> getXmppAccountStateList() { return mStates; }
            public XmppAccountStateEvent addXmppAccountState(XmppAccountState v) { mStates.add(v); return this; }

            public static class XmppAccountState {
                private int mAccount;
                private int mAccountStatus;
                private XmppAccountSettings mAccountSettings = new XmppAccountSettings();

                public int getAccount() { return mAccount; }
                public XmppAccountState setAccount(int v) { mAccount = v; return this; }
                public int getAccountStatus() { return mAccountStatus; }
                public XmppAccountState setAccountStatus(int v) { mAccountStatus = v; return this; }
                public XmppAccountSettings getAccountSettings() { return mAccountSettings; }
                public XmppAccountState setAccountSettings(XmppAccountSettings v) { mAccountSettings = v; return this; }
            }
        }
    }
}
