/*
 * Tests the HTTP helper class against an in-process JDK HttpServer that has two guarded paths. One
 * path accepts only a fixed Basic credential; the other checks a Digest response with qop=auth;
 * each replies 401 with a challenge when the check fails. Each authentication test opens a first
 * connection that gets the challenge, passes it to handleHttpAuthentication, and reads the second
 * connection's code and body. The server recomputes the Digest response with MD5, so a wrong hash
 * from the client makes that test fail with 401. Another test round-trips a form query through
 * getQuery and getParams.
 */
package com.lanvino.common.util.http;

import android.app.Application;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The plain Application replaces the manifest's, so none of the app's own start runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpBasicUtilityTest {
    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/basic", exchange -> {
            // The only accepted header is "Basic " plus the base64 of user:password in UTF-8; a
            // different or missing header gets the challenge.
            String expected = "Basic " + Base64.getEncoder().encodeToString("ann:s3cret".getBytes(StandardCharsets.UTF_8));
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // Echoes the User-Agent so the test can see that the second request carried it.
                answer(exchange, 200, "hello " + exchange.getRequestHeaders().getFirst("User-Agent"));
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"lab\"");
                answer(exchange, 401, "");
            }
        });
        mServer.createContext("/digest", exchange -> {
            // The body is read before the header check, so the reply on success shows the body
            // that the retried POST sent.
            String body = HttpBasicUtility.readFromInputStream(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // A missing header fails the check without any parsing.
            if (auth != null && digestMatches(auth, exchange.getRequestMethod(), "ann", "s3cret")) {
                answer(exchange, 200, "got " + body);
            } else {
                // The challenge's realm, nonce and qop are read back from the client's reply by
                // digestMatches, and its opaque value must come back unchanged.
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"lab\", qop=\"auth\", nonce=\"n0nce==\", opaque=\"op\"");
                answer(exchange, 401, "");
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once.
        mServer.stop(0);
    }

    /** Form encoding and parsing are inverse: reserved characters survive the round trip. */
    @Test
    public void queryIsBuiltAndParsedBack() throws Exception {
        // LinkedHashMap keeps insertion order, so the encoded query has a fixed order for the
        // exact string comparison.
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("user name", "a&b=c");
        map.put("id", "42");
        String query = HttpBasicUtility.getQuery(map);
        // Form encoding turns the space into '+', '&' into %26 and '=' into %3D, while the digits
        // pass unchanged.
        assertEquals("user+name=a%26b%3Dc&id=42", query);
        // Map equality ignores order, so this holds whatever map type getParams returns, as long
        // as the pairs match.
        assertEquals(map, HttpBasicUtility.getParams(query));
    }

    /** A 401 with a Basic challenge is answered by a second request carrying the credentials. */
    @Test
    public void basicAuthenticationSecondRequestSucceeds() throws Exception {
        CpcHttpConnection first = Factories.getHttpClientFactory().newHttpConnection(url("/basic"));
        // The second connection is answered 200 only if its Authorization header matches, and its
        // body echoes the user agent passed here.
        CpcHttpConnection second = HttpBasicUtility.handleHttpAuthentication(first, "ann", "s3cret", "GET", 5000,
                "Tester/1", true, false, null);
        assertEquals(200, second.getResponseCode());
        assertEquals("hello Tester/1", HttpBasicUtility.readFromInputStream(second.getInputStream()));
    }

    /** A Digest (qop=auth) challenge: the second POST carries a valid response and its body again. */
    @Test
    public void digestAuthenticationPostsTheBodyAgain() throws Exception {
        CpcHttpConnection first = Factories.getHttpClientFactory().newHttpConnection(url("/digest"));
        // No user agent here; the last argument is the body the server must receive on the retried
        // POST, echoed back as "got x=1&y=2".
        CpcHttpConnection second = HttpBasicUtility.handleHttpAuthentication(first, "ann", "s3cret", "POST", 5000,
                null, true, true, "x=1&y=2");
        assertEquals(200, second.getResponseCode());
        assertEquals("got x=1&y=2", HttpBasicUtility.readFromInputStream(second.getInputStream()));
    }

    /**
     * Builds a URL on the server's bound port.
     */
    private URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + path);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // sendResponseHeaders takes -1 for no body and the exact length otherwise, because 0 would
        // mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        // Closing the exchange ends the response; without it, the client would keep waiting for
        // the rest.
        exchange.close();
    }

    /**
     * Parses the header into name/value pairs with the quotes removed, then recomputes the
     * qop=auth response as MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 is MD5(user:realm:password)
     * and HA2 is MD5(method:uri).
     */
    private static boolean digestMatches(String header, String method, String user, String password) {
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring("Digest ".length()).split(",")) {
            // Limit 2 splits only at the first '=', so a value ending in '=', such as the
            // challenge's nonce "n0nce==", keeps its trailing '=' characters.
            String[] kv = part.split("=", 2);
            p.put(kv[0].trim(), kv[1].trim().replace("\"", ""));
        }
        // Realm and uri come from the client's own header, while the password is the server's
        // fixed one, so a client hashing the wrong password gives a different HA1.
        String ha1 = md5(user + ":" + p.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
                + p.get("qop") + ":" + ha2);
        // Besides the hash, the username must match and the opaque value must return as sent in
        // the challenge.
        return user.equals(p.get("username")) && "op".equals(p.get("opaque")) && expected.equals(p.get("response"));
    }

    /**
     * Returns the lowercase hex MD5 of the string's ISO-8859-1 bytes, 32 characters long.
     */
    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                // For a negative byte, %02x formats the unsigned value (for example -1 gives
                // "ff"), and it pads to two digits, so each byte gives exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
