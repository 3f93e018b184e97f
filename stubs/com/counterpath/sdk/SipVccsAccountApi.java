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

    /**
     * Splits a conference link "http(s)://server[:port]/.../group/code" into its parts (WebSocket URL
     * "wss://server:port/vccs"); null when the link has no server or no code.
     */
    public CrackVCCSURLResult crackVCCSURL(String url) {
        if (url == null) return null;
        java.net.URI uri;
        try {
            uri = new java.net.URI(url.trim());
        } catch (java.net.URISyntaxException e) {
            return null;
        }
        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        if (host == null || parts.isEmpty()) return null;
        int port = uri.getPort() > 0 ? uri.getPort() : 8990;
        return new CrackVCCSURLResult()
                .setServerName(host)
                .setPortNumber(port)
                .setWebSocketURL("wss://" + host + ":" + port + "/vccs")
                .setSubscriptionCode(parts.get(parts.size() - 1))
                .setGroupName(parts.size() > 1 ? parts.get(parts.size() - 2) : "");
    }
}
