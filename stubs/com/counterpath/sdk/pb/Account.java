/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): SIP account messages. */
package com.counterpath.sdk.pb;

public final class Account {
    private Account() {
    }

    public static class TunnelConfig {
        private String mStrettoTunnelURL = "";
        private int mTunnelType;
        private boolean mUseTunnel;
        private String mStrettoTunnelSessionID = "";
        private String mStrettoTunnelToken = "";
        private boolean mIgnoreCertVerification;

        public TunnelConfig setStrettoTunnelURL(String v) { mStrettoTunnelURL = v; return this; }
        public String getStrettoTunnelURL() { return mStrettoTunnelURL; }
        public TunnelConfig setTunnelType(int v) { mTunnelType = v; return this; }
        public int getTunnelType() { return mTunnelType; }
        public TunnelConfig setUseTunnel(boolean v) { mUseTunnel = v; return this; }
        public boolean getUseTunnel() { return mUseTunnel; }
        public TunnelConfig setStrettoTunnelSessionID(String v) { mStrettoTunnelSessionID = v; return this; }
        public String getStrettoTunnelSessionID() { return mStrettoTunnelSessionID; }
        public TunnelConfig setStrettoTunnelToken(String v) { mStrettoTunnelToken = v; return this; }
        public String getStrettoTunnelToken() { return mStrettoTunnelToken; }
        public TunnelConfig setIgnoreCertVerification(boolean v) { mIgnoreCertVerification = v; return this; }
        public boolean getIgnoreCertVerification() { return mIgnoreCertVerification; }
    }

    public static class AccountSettings {
        private String mUsername = "";
        private String mDomain = "";
        private String mPassword = "";
        private String mDisplayName = "";
        private String mAuthUsername = "";
        private String mOutboundProxy = "";
        private int mSipTransportType = 1;
        private int mRegistrationIntervalSeconds = 3600;
        private boolean mUseRegistrar = true;
        private boolean mUseOutbound;
        private boolean mIgnoreCertVerification;
        private int mIpVersion;
        private String[] mAcceptedCertPublicKeys = new String[0];
        private TunnelConfig mTunnelConfig = new TunnelConfig();

        public AccountSettings() {
        }

        public AccountSettings(AccountSettings o) {
            mUsername = o.mUsername; mDomain = o.mDomain; mPassword = o.mPassword; mDisplayName = o.mDisplayName;
            mAuthUsername = o.mAuthUsername; mOutboundProxy = o.mOutboundProxy; mSipTransportType = o.mSipTransportType;
            mRegistrationIntervalSeconds = o.mRegistrationIntervalSeconds; mUseRegistrar = o.mUseRegistrar;
            mUseOutbound = o.mUseOutbound; mIgnoreCertVerification = o.mIgnoreCertVerification; mIpVersion = o.mIpVersion;
            mAcceptedCertPublicKeys = o.mAcceptedCertPublicKeys.clone(); mTunnelConfig = o.mTunnelConfig;
        }

        public String getUsername() { return mUsername; }
        public AccountSettings setUsername(String v) { mUsername = v == null ? "" : v; return this; }
        public String getDomain() { return mDomain; }
        public AccountSettings setDomain(String v) { mDomain = v == null ? "" : v; return this; }
        public String getPassword() { return mPassword; }
        public AccountSettings setPassword(String v) { mPassword = v == null ? "" : v; return this; }
        public String getDisplayName() { return mDisplayName; }
        public AccountSettings setDisplayName(String v) { mDisplayName = v == null ? "" : v; return this; }
        public String getAuthUsername() { return mAuthUsername; }
        public AccountSettings setAuthUsername(String v) { mAuthUsername = v == null ? "" : v; return this; }
        public String getOutboundProxy() { return mOutboundProxy; }
        public AccountSettings setOutboundProxy(String v) { mOutboundProxy = v == null ? "" : v; return this; }
        /** 1 auto, 2 UDP, 3 TCP, 4 TLS. */
        public int getSipTransportType() { return mSipTransportType; }
        public AccountSettings setSipTransportType(int v) { mSipTransportType = v; return this; }
        public int getRegistrationIntervalSeconds() { return mRegistrationIntervalSeconds; }
        public AccountSettings setRegistrationIntervalSeconds(int v) { mRegistrationIntervalSeconds = v; return this; }
        public boolean getUseRegistrar() { return mUseRegistrar; }
        public AccountSettings setUseRegistrar(boolean v) { mUseRegistrar = v; return this; }
        public boolean getUseOutbound() { return mUseOutbound; }
        public AccountSettings setUseOutbound(boolean v) { mUseOutbound = v; return this; }
        public boolean getIgnoreCertVerification() { return mIgnoreCertVerification; }
        public AccountSettings setIgnoreCertVerification(boolean v) { mIgnoreCertVerification = v; return this; }
        /** 0 IPv4, 1 IPv6 (what the account is set to use). */
        public int getIpVersion() { return mIpVersion; }
        public AccountSettings setIpVersion(int v) { mIpVersion = v; return this; }
        public String[] getAcceptedCertPublicKeys() { return mAcceptedCertPublicKeys; }
        public AccountSettings setAcceptedCertPublicKeys(String[] v) { mAcceptedCertPublicKeys = v == null ? new String[0] : v; return this; }
        public TunnelConfig getTunnelConfig() { return mTunnelConfig; }
        public AccountSettings setTunnelConfig(TunnelConfig v) { mTunnelConfig = v == null ? new TunnelConfig() : v; return this; }
    }

    public static final class AccountEvents {
        private AccountEvents() {
        }

        public static class AccountStatusChangedEvent {
            private int mAccountStatus;
            private int mAccountReason;
            private int mTransportType;
            private int mSignalingStatusCode;
            private String mSignalingResponseText = "";
            private int mIpVersionInUse;

            /** 1 registered, 2 failure, 3 unregistered, 4 registering, 5 unregistering, 6 waiting, 7 refreshing. */
            public int getAccountStatus() { return mAccountStatus; }
            public AccountStatusChangedEvent setAccountStatus(int v) { mAccountStatus = v; return this; }
            public int getAccountReason() { return mAccountReason; }
            public AccountStatusChangedEvent setAccountReason(int v) { mAccountReason = v; return this; }
            public int getTransportType() { return mTransportType; }
            public AccountStatusChangedEvent setTransportType(int v) { mTransportType = v; return this; }
            public int getSignalingStatusCode() { return mSignalingStatusCode; }
            public AccountStatusChangedEvent setSignalingStatusCode(int v) { mSignalingStatusCode = v; return this; }
            public String getSignalingResponseText() { return mSignalingResponseText; }
            public AccountStatusChangedEvent setSignalingResponseText(String v) { mSignalingResponseText = v; return this; }
            public int getIpVersionInUse() { return mIpVersionInUse; }
            public AccountStatusChangedEvent setIpVersionInUse(int v) { mIpVersionInUse = v; return this; }

            @Override
            public String toString() {
                return "AccountStatusChangedEvent{status=" + mAccountStatus + ", reason=" + mAccountReason + ", transport="
                        + mTransportType + ", code=" + mSignalingStatusCode + " " + mSignalingResponseText + "}";
            }
        }

        public static class AccountAdornmentEvent {
        }

        public static class LicensingErrorEvent {
        }
    }
}
