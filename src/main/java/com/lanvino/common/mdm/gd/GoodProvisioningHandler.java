/*
 * Sends a provisioning request to a configured server over HTTP POST and stores the outcome in the
 * ProvRequest passed to the constructor. queryProvisioningServer resets the request state, runs
 * doPostAuth, and returns the request only when the final status code is 200. doPostAuth builds
 * the request XML once, then loops, opening a new connection per attempt and letting
 * handleResponse decide whether to stop, retry the same URL or follow a redirect. handleResponse
 * writes the status code, response time and body into the ProvRequest, and parseInputFromServer
 * also fills its responseDataLog with password-masked chunks for logging.
 */
package com.lanvino.common.mdm.gd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Handles the Provisioning connection to the server
 */
public class GoodProvisioningHandler {
    private static final String TAG = "GoodProvisioningHandler";
    /**
     * Upper bound, in characters, for each log chunk built in parseInputFromServer; a chunk is
     * flushed before it would grow past this, though the newline after each line is not counted.
     */
    private static final int CAPACITY = 4000;
    /**
     * Sentinel returned by handleResponse meaning repeat the request against the current URL;
     * doPostAuth compares against it to tell a retry from a redirect target.
     */
    private static final String RETRY = "retry";

    private final IController mController;
    /**
     * Shared with the caller: the methods here write their results (state, status code, response
     * time, body, log chunks) into this object rather than returning them separately.
     */
    private final ProvisioningCtrl.ProvRequest mProvisioningRequest;
    private final ISettingsCtrlActions mSettings;

    /**
     * Creates a handler for the given provisioning request
     * @param controller application controller
     * @param prov provisioning request to fill in
     */
    public GoodProvisioningHandler(IController controller, ProvisioningCtrl.ProvRequest prov){
        mController = controller;
        mSettings = (ISettingsCtrlActions)controller.getSettingsCtrl().getEvents();
        mProvisioningRequest = prov;

    }

    /**
     * Queries the provisioning server with a "POST" method.
     *
     * @param context Android context
     * @return Connection result in ProvRequest form, or null if the server did not answer with 200
     */
    public ProvisioningCtrl.ProvRequest queryProvisioningServer(@NonNull Context context) {
        // responseData is cleared first, so a run that never gets a 200 answer leaves it empty
        // rather than holding an earlier body.
        mProvisioningRequest.state = ProvisioningCtrl.EProvRequestState.ContactingProvServer;
        mProvisioningRequest.responseData = "";
        doPostAuth(context);

        // The code checked is the one stored by the last handled response, so a 302 followed by a
        // 200 at the new location succeeds, while running out of attempts on 503 returns null.
        if(mProvisioningRequest.httpResponseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "Unable to retrieve provisioning data, server status code: " + mProvisioningRequest.httpResponseCode);
            return null;
        }
        return mProvisioningRequest;
    }

    /**
     * POST query to the login server with tryCounter.
     *
     * @param context Android context
     */
    private void doPostAuth(@NonNull Context context) {
        CpcHttpConnection conn = null;
        URL url = null;
        int attemptCounter = 0;
        try {
            // A server type of 1 is refused before any request is built, so this call stores no
            // new status code.
            if (mSettings.getInt(ESetting.ProvisioningServerType) == 1) {
                Log.w(TAG, "GET method is not supported for Good.");
                return;
            }

            url = new URL(mProvisioningRequest.serverUrl);
            // The setting is in seconds; for example 30 becomes 30000 ms, used for both the
            // connect and the read timeout.
            int timeoutMs = mSettings.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;

            String ua = LocalString.getBrandedString(context, mSettings.getStr(ESetting.HttpUserAgent));
            // The request XML is generated once, and the same body is resent on every attempt,
            // including after a redirect.
            mProvisioningRequest.requestXml = ProvisioningUtils.generateProvRequestXml(context, mController, mProvisioningRequest.username, mProvisioningRequest.password);
            boolean repeat = true;
            do {
                // attemptCounter is incremented before the check attemptCounter <= 5, so the loop
                // runs at most six times: after the sixth attempt the counter is 6 and the loop
                // ends even if a retry or redirect was requested.
                attemptCounter++;
                Log.d(TAG, "Attempt #" + attemptCounter);

                // A fresh connection is opened on each pass because handleResponse disconnects the
                // one it was given.
                conn = Factories.getHttpClientFactory().newHttpConnection(url);

                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setDoInput(true);
                conn.setRequestProperty("user-agent", ua);
                if (mSettings.getBool(ESetting.ProvisioningServHttpAuth)) {
                    // With HTTP auth enabled the credentials go out on every attempt as a Basic
                    // header; NO_WRAP keeps the Base64 text on one line so no line break lands
                    // inside the header value.
                    conn.setRequestProperty("Cookie", "SMCHALLENGE=YES");
                    String creds = mProvisioningRequest.username + ":" + mProvisioningRequest.password;
                    conn.setRequestProperty("authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                }

                // Without request XML the POST is sent with no body and no content type.
                if (mProvisioningRequest.requestXml != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("content-type", "text/xml");
                    HttpBasicUtility.writeToOutputStream(conn.getOutputStream(), mProvisioningRequest.requestXml);
                }

                // null ends the loop (success, no Location header, or an unhandled status), RETRY
                // keeps the current URL, and any other value becomes the URL for the next attempt.
                String rerouteUrl = handleResponse(conn);
                if (rerouteUrl != null) {
                    if (!rerouteUrl.equals(RETRY)) {
                        url = new URL(rerouteUrl);
                    }
                } else {
                    repeat = false;
                }

            } while (repeat && attemptCounter <= 5);

        } catch (Exception e) {
            // Any failure, including a malformed server or redirect URL, is only logged;
            // queryProvisioningServer then judges the outcome from the stored status code.
            Log.e(TAG, "Exception: ", e);
        } finally {
            if(conn != null) {
                // Only the connection from the last attempt is still referenced here; earlier ones
                // were already disconnected inside handleResponse.
                conn.disconnect();
            }
        }
    }

    /**
     * Processes the response and when needed returns a redirection url.
     * If a retry is needed it returns "retry"
     * when no action is needed it returns null;
     *
     * @param conn specific http connection process
     * @return redirection url, "retry" or null
     */
    private String handleResponse(CpcHttpConnection conn) {
        try {
            String redirectUrl = null;
            conn.connect();
            // The status code and time are stored before branching, so a redirect or retryable
            // answer also leaves its code in the request.
            mProvisioningRequest.httpResponseCode = conn.getResponseCode();
            mProvisioningRequest.provisioningResponseTime = System.currentTimeMillis();

            if (mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_OK) {
                //everything was good auth was good
                Log.d(TAG, "[Provisioning Response]: " + mProvisioningRequest.serverUrl);
                // The body is read with the platform default charset, and only for a 200 answer;
                // no other status stores a body.
                BufferedReader isr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                mProvisioningRequest.responseData = parseInputFromServer(isr);
                return null;

            } else if (isRedirection()) {
                // Every Location value is scanned and the last non-empty one wins; if there is
                // none, redirectUrl stays null, which stops the loop in doPostAuth instead of
                // retrying.
                Map<String, List<String>> headers = conn.getHeaderFields();
                if(headers.containsKey("Location")) {
                    List<String> locations = headers.get("Location");
                    for (String loc : locations) {
                        if(!TextUtils.isEmpty(loc)) {
                            redirectUrl = loc;
                        }
                    }
                }
                Log.d(TAG, "Got redirection to " + redirectUrl);
                return redirectUrl;
            } else if (isFatalResponse()) {
                // Only 404, 408 and 503 are retried; other 4xx and 5xx codes fall through to the
                // final return null and end the loop.
                return RETRY;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error while processing response", e);
            // A connect or read failure counts as retryable, so a network error uses up an attempt
            // rather than ending the loop.
            return RETRY;
        } finally {
            // Runs on every path, so each attempt's connection is closed here whatever the
            // outcome.
            conn.disconnect();
        }
        return null;
    }

    private boolean isRedirection() {
        // True for 300 through 399, which includes codes such as 304 that carry no Location header
        // and therefore end the loop.
        return (mProvisioningRequest.httpResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                mProvisioningRequest.httpResponseCode < 400);
    }

    private boolean isFatalResponse() {
        return (mProvisioningRequest.httpResponseCode >= 400 &&
                (mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND ||
                        mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                        mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_UNAVAILABLE));
    }

    /**
     * Parses server response
     * @param isr reader over the response body
     * @return parsed response data
     * @throws IOException
     */
    private String parseInputFromServer(BufferedReader isr) throws IOException {
        // create a string buffer for the entire length of the response
        StringBuilder responseData = new StringBuilder();
        StringBuilder accumulator = new StringBuilder(CAPACITY);
        String line;

        while ((line = isr.readLine()) != null) {
            // Each run of four spaces becomes one tab, so eight leading spaces become two tabs;
            // the changed line is what is both stored and logged.
            String formattedLine = line.replaceAll("    ", "\t");
            responseData.append(formattedLine);
            responseData.append("\n");

            // Only the logged copy passes through password masking; responseData keeps the line
            // unmasked.
            String cutLine = ProvisioningUtils.hidePasswordsForLogs(formattedLine);
            //break lines instead of long text
            if ((accumulator.length() + cutLine.length() > CAPACITY)) {
                // Flushes before appending when the line would overflow: with 3990 characters
                // buffered and a 20-character line, 4010 > 4000, so the 3990 go out and the line
                // starts a new chunk; a single line longer than CAPACITY forms its own oversized
                // chunk.
                dumpToLog(accumulator);
                accumulator = new StringBuilder(CAPACITY);
            }
            accumulator.append(cutLine);
            accumulator.append("\n");
        }
        isr.close();
        // Flushes the tail so the last lines are not lost; an empty response adds no chunk.
        if (accumulator.length() > 0) {
            dumpToLog(accumulator);
        }

        return responseData.toString();
    }

    private void dumpToLog(StringBuilder accumulator) {
        String chunk = accumulator.toString();
        // Each chunk is kept in responseDataLog in addition to being written to the log.
        mProvisioningRequest.responseDataLog.add(chunk);
        Log.d(TAG, chunk);
    }
}
