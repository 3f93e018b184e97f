/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): web socket settings. */
package com.counterpath.sdk.pb;

public class WebSocketSettings {
    private String mWebSocketURL = "";
    private boolean mLogJSONPayload;

    public String getWebSocketURL() { return mWebSocketURL; }
    public WebSocketSettings setWebSocketURL(String v) { mWebSocketURL = v == null ? "" : v; return this; }
    public boolean getLogJSONPayload() { return mLogJSONPayload; }
    public WebSocketSettings setLogJSONPayload(boolean v) { mLogJSONPayload = v; return this; }
}
