/*
 * Wraps one HttpURLConnection and forwards almost every call to it unchanged, so callers program
 * against this type while the usual HttpURLConnection order still holds. That order is to set the
 * method, timeouts, headers, redirects and streaming mode first, then connect or open a stream,
 * read the response, and disconnect last.
 */
package com.lanvino.common.util.http.v2;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** An HTTP(S) connection made by {@code Factories.getHttpClientFactory()}: the HttpURLConnection calls the app makes. */
public class CpcHttpConnection {
    private static final String TAG = "CpcHttpConnection";

    /**
     * The wrapped connection, fixed for the life of this object; every forwarding method acts on
     * it.
     */
    private final HttpURLConnection mConnection;

    public CpcHttpConnection(HttpURLConnection connection) {
        mConnection = connection;
    }

    /** With {@code true} an HTTPS connection uses the app's certificate validation (BriaSslCertValidationManager). */
    public void setCustomCpcCertValidation(boolean custom) {
        // Only HTTPS connections with true are touched, and anything else leaves the connection as
        // it is. A GeneralSecurityException is logged and not rethrown, so the caller is not told
        // it failed.
        if (custom && mConnection instanceof HttpsURLConnection) {
            try {
                BriaSslCertValidationManager.apply((HttpsURLConnection) mConnection);
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "cannot apply the certificate validation", e);
            }
        }
    }

    public URL getURL() {
        return mConnection.getURL();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return mConnection.getRequestMethod();
    }

    public void setConnectTimeout(int timeoutMs) {
        mConnection.setConnectTimeout(timeoutMs);
    }

    public void setReadTimeout(int timeoutMs) {
        mConnection.setReadTimeout(timeoutMs);
    }

    public void setRequestProperty(String key, String value) {
        mConnection.setRequestProperty(key, value);
    }

    public void addRequestProperty(String key, String value) {
        mConnection.addRequestProperty(key, value);
    }

    public void setDoInput(boolean doInput) {
        mConnection.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        mConnection.setDoOutput(doOutput);
    }

    /**
     * Like the wrapped call, this must come before getOutputStream, and the body written must be
     * exactly length bytes.
     */
    public void setFixedLengthStreamingMode(int length) {
        mConnection.setFixedLengthStreamingMode(length);
    }

    public void setInstanceFollowRedirects(boolean follow) {
        mConnection.setInstanceFollowRedirects(follow);
    }

    public boolean getInstanceFollowRedirects() {
        return mConnection.getInstanceFollowRedirects();
    }

    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    /**
     * Per HttpURLConnection this is null when the request has not failed or the server sent no
     * error body, so callers must check for null.
     */
    public InputStream getErrorStream() {
        return mConnection.getErrorStream();
    }

    public void connect() throws IOException {
        mConnection.connect();
    }

    /**
     * Closes the wrapped connection, after which this object cannot send another request.
     */
    public void disconnect() {
        mConnection.disconnect();
    }

    /**
     * If no request has been sent yet, this call sends it, so all request settings must be made
     * before it.
     */
    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return mConnection.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    public Map<String, List<String>> getHeaderFields() {
        return mConnection.getHeaderFields();
    }
}
