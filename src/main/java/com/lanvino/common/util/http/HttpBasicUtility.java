/*
 * Builds and parses URL-encoded query strings, moves text through connection streams, and answers
 * HTTP Basic and Digest authentication challenges. handleHttpAuthentication sends a request,
 * passes the response to getAuthorizationRequest, and repeats the request with the resulting
 * Authorization header. getAuthorizationRequest parses the WWW-Authenticate header with
 * identifyAuthentication; for Digest it computes the response through getDigestResponseParam,
 * calculateMD5 and toHexString. The only shared state is the static constants and the Random used
 * for client nonces.
 */
package com.lanvino.common.util.http;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

public class HttpBasicUtility {
	/**
	 * Lowercase hex digits; toHexString indexes this with 4-bit values 0 to 15.
	 */
	private static final char[] toHex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static final String PARAM_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";
	private static final String AUTHENTICATE_RESPONSE_HEADER = "WWW-Authenticate";
	private static final String HTTP_AUTHENTICATION_BASIC = "Basic";
	private static final String HTTP_AUTHENTICATION_DIGEST = "Digest";
	/**
	 * Shared by every call, used only by generateCnonce.
	 */
	private static final Random RANDOM = new Random();
	private static final String TAG = "HttpBasicUtility";

	public static String getQuery(HashMap<String, String> map) throws UnsupportedEncodingException {
		return getQuery(map, "UTF-8");
	}

	/**
	 * Output order follows HashMap iteration, not insertion. URLEncoder turns spaces into '+', so
	 * {q: "a b"} gives "q=a+b"; an empty map gives "".
	 */
	public static String getQuery(HashMap<String, String> map, String charset) throws UnsupportedEncodingException {
		StringBuilder stringBuilder = new StringBuilder();

		boolean first = true;

		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The flag makes "&" appear only between pairs, never leading or trailing.
			if (first) {
				first = false;
			} else {
				stringBuilder.append(PARAM_SEPARATOR);
			}
			// Encode name and value with charset like "UTF-8" or "ISO-8859-1" ...
			stringBuilder.append(URLEncoder.encode(entry.getKey(), charset));
			stringBuilder.append(NAME_VALUE_SEPARATOR);
			stringBuilder.append(URLEncoder.encode(entry.getValue(), charset));
		}

		return stringBuilder.toString();
	}

	public static HashMap<String, String> getParams(String query) throws UnsupportedEncodingException {
		return getParams(query, "UTF-8");
	}

	/**
	 * Splits on "&", then each piece on "=". String.split drops trailing empty parts, so both "a="
	 * and "a" map a to null. When a name repeats, the later value replaces the earlier one.
	 */
	public static HashMap<String, String> getParams(String query, String charset) throws UnsupportedEncodingException {
		HashMap<String, String> map = new HashMap<String, String>();

		if (!TextUtils.isEmpty(query)) {
			String name = null;
			String value = null;
			String[] pair = null;
			Scanner scanner = new Scanner(query);
			scanner.useDelimiter(PARAM_SEPARATOR);

			while (scanner.hasNext()) {
				pair = scanner.next().split(NAME_VALUE_SEPARATOR);

				// A lone "=" splits into zero parts, and "a=b=c" into three; both are rejected
				// with an unchecked exception.
				if (pair.length == 0 || pair.length > 2) {
					throw new IllegalArgumentException("bad parameter");
				}

				name = URLDecoder.decode(pair[0], charset);
				value = pair.length == 1 ? null : URLDecoder.decode(pair[1], charset);
				map.put(name, value);
			}
		}

		return map;
	}

	/**
	 * Support RFC 2617, HTTP Authentication: Basic and Digest Access
	 * Authentication
	 * 
	 * See section 3.2.2.1 for more info about authentication
	 * 
	 * @param connection
	 *            CpcHttpConnection
	 * @param username
	 *            String
	 * @param password
	 *            String
	 * @param method
	 *            String
	 * @param timeoutInMS
	 *            int[milliseconds], values not greater than 0 leave the default
	 * @param userAgent
	 *            String
	 * @param doInput
	 *            boolean
	 * @param hasBody
	 *            boolean
	 * @param body
	 *            String
	 * @return CpcHttpConnection, this is the second connection (authorization),
	 *         if 401 response, maybe this is not the last one
	 */
	public static CpcHttpConnection handleHttpAuthentication(CpcHttpConnection connection, String username, String password,
			String method, int timeoutInMS, String userAgent, boolean doInput, boolean hasBody, String body) {
		URL url = null;
		try {
			url = connection.getURL();
			String authorization = "";
			CpcHttpConnection nextConnection = connection;

			// At most two passes: pass 0 uses the caller's connection with no Authorization
			// header; pass 1 opens a fresh connection to the same URL carrying the header built
			// from pass 0's challenge.
			for (int i = 0; i < 2; i++) {
				try {
					if (i != 0) {
						// The pass 0 connection was disconnected after reading the challenge, so
						// pass 1 needs a new one.
						nextConnection = Factories.getHttpClientFactory().newHttpConnection(url);
					}

					// Every setting is applied again on each pass because the new connection
					// starts without them.
					nextConnection.setRequestMethod(method);

					if (timeoutInMS > 0) {
						nextConnection.setConnectTimeout(timeoutInMS);
						nextConnection.setReadTimeout(timeoutInMS);
					}

					if (!TextUtils.isEmpty(userAgent)) {
						nextConnection.setRequestProperty("user-agent", userAgent);
					}

					if (!TextUtils.isEmpty(authorization)) {
						nextConnection.setRequestProperty("authorization", authorization);
					}

					nextConnection.setDoInput(doInput);

					if (hasBody) {
						nextConnection.addRequestProperty("content-type", "application/x-www-form-urlencoded");
						nextConnection.setDoOutput(true);
						// The body is written before connect() and is sent again on the second
						// pass, since each connection carries its own request.
						writeToOutputStream(nextConnection.getOutputStream(), body);
					}

					nextConnection.connect();

					if (i == 0) {
						// Null means no WWW-Authenticate header, an unrecognised scheme, or a
						// failure; the loop then ends and the caller's connected connection is
						// returned.
						authorization = getAuthorizationRequest(nextConnection, username, password);

						// if have no authorization, just going on
						if (authorization == null) {
							break;
						} else {
							nextConnection.disconnect();
						}
					} else {
						return nextConnection;
					}
				} catch (Exception e) {
					// Any failure returns the current pass's connection, which may be unconnected
					// or already disconnected.
					Log.e(TAG, "", e);
					return nextConnection;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		// Reached when no challenge was answered or when reading the URL failed.
		return connection;
	}

	/**
	 * PrintWriter encodes with the platform default charset, and closing it also closes the
	 * underlying stream.
	 */
	public static void writeToOutputStream(OutputStream outputStream, String content) {
		PrintWriter writer = new PrintWriter(outputStream);
		writer.print(content);
		writer.flush();
		writer.close();
	}

	@Nullable
	public static String readFromInputStream(InputStream inputStream) {
		String result = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			result = stringBuilder.toString();
		} catch (IOException e) {
			Log.w(TAG, "Error reading InputStream");
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.w(TAG, "Error closing InputStream");
			}
		}

		return result;
	}

	@Nullable
	public static String getAuthorizationRequest(CpcHttpConnection connection, String username, String password) {
		String authorizationRequest = null;
		try {
			String authenticate = connection.getHeaderField(AUTHENTICATE_RESPONSE_HEADER);

			if (authenticate == null) {
				Log.d(TAG, "\"" + AUTHENTICATE_RESPONSE_HEADER + "\" header is not found");
				return null;
			} else {
				Log.d(TAG, authenticate);

				Map<String, String> map = identifyAuthentication(authenticate);
				URL url = connection.getURL();
				String challenge = map.get("challenge");

				// identifyAuthentication sets challenge to "" for other schemes, so neither branch
				// runs and the result stays null.
				if (challenge.equals(HTTP_AUTHENTICATION_BASIC)) {
					authorizationRequest = challenge + " " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
				} else if (challenge.equals(HTTP_AUTHENTICATION_DIGEST)) {
					String algorithm = null;
					String realm = null;
					String qop = null;
					String nonce = null;
					String method = map.get("methodname");

					// A "methodname" entry from the challenge takes precedence over the
					// connection's request method.
					if (TextUtils.isEmpty(method)) {
						method = connection.getRequestMethod();
					}

					realm = map.get("realm");
					qop = map.get("qop");

					String uri = map.get("uri");

					if (TextUtils.isEmpty(uri)) {
						// Falls back to the URL path, which leaves out the query string.
						uri = url.getPath();
					}

					nonce = map.get("nonce");

					String charset = map.get("charset");

					if (TextUtils.isEmpty(charset)) {
						charset = "ISO-8859-1";
					}

					algorithm = map.get("algorithm");
					if (TextUtils.isEmpty(algorithm)) {
						algorithm = "MD5";
					}

					String opaque = map.get("opaque");
					// Nonce count is always the first use: "00000001".
					String nc = String.format(Locale.US, "%08x", 1);
					String cnonce = generateCnonce();
					// The entity body is passed as null, so auth-int hashes an empty body.
					String response = getDigestResponseParam(username, password, realm, method, uri, nonce, qop, nc, null, cnonce,
							algorithm, charset);

					authorizationRequest = challenge + " username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
							+ "\", uri=\"" + uri + "\", response=\"" + response + "\"";

					// identifyAuthentication splits a quoted list such as qop="auth,auth-int" at
					// the comma, which leaves qop = auth here.
					if (qop != null) {
						authorizationRequest += ", qop=" + qop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"";
					}

					authorizationRequest += ", algorithm=" + algorithm;

					if (opaque != null) {
						authorizationRequest += ", opaque=\"" + opaque + "\"";
					}
				}

				Log.d(TAG, authorizationRequest);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		return authorizationRequest;
	}

	private static String getDigestResponseParam(String username, String password, String realm, String method, String uri,
			String nonce, String qop, String nc, byte[] entityBody, String cnonce, String algorithm, String charset)
			throws NoSuchAlgorithmException {
		// The algorithm name goes straight to MessageDigest, and the default is "MD5".
		String a1 = calculateMD5(username + ":" + realm + ":" + password, algorithm, charset);

		String a2 = null;

		// For auth-int, HA2 also covers the hash of the entity body.
		if (qop != null && qop.equals("auth-int")) {
			a2 = calculateMD5(method + ":" + uri + ":" + calculateMD5(entityBody, algorithm), algorithm, charset);
		} else {
			a2 = calculateMD5(method + ":" + uri, algorithm, charset);
		}

		String response = null;

		// Without qop: H(HA1:nonce:HA2). With qop: H(HA1:nonce:nc:cnonce:qop:HA2). The qop branch
		// requires the same nc and cnonce that are sent in the header.
		if (qop == null) {
			response = calculateMD5(a1 + ":" + nonce + ":" + a2, algorithm, charset);
		} else {
			response = calculateMD5(a1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + a2, algorithm, charset);
		}

		return response;
	}

	/**
	 * Hashes with whatever algorithm is named. Null content hashes empty input, and an unsupported
	 * charset falls back to the platform default encoding.
	 */
	private static String calculateMD5(String content, String algorithm, String charset) throws NoSuchAlgorithmException {
		String result = null;
		MessageDigest digest = MessageDigest.getInstance(algorithm);

		if (content == null) {
			result = toHexString(digest.digest());
		} else {
			byte[] bytes = null;

			try {
				bytes = digest.digest(content.getBytes(charset));
			} catch (UnsupportedEncodingException e) {
				bytes = digest.digest(content.getBytes());
			}

			result = toHexString(bytes);
		}

		return result;
	}

	private static String calculateMD5(byte[] content, String algorithm) throws NoSuchAlgorithmException {
		String result = null;
		MessageDigest digest = MessageDigest.getInstance(algorithm);

		if (content == null) {
			result = toHexString(digest.digest());
		} else {
			result = toHexString(digest.digest(content));
		}

		return result;
	}

	/**
	 * Maps "challenge" to "Basic", "Digest" or "" and adds one entry per key=value item. Example:
	 * Digest realm="r", nonce="n==" gives challenge=Digest, realm=r, nonce=n==.
	 */
	private static Map<String, String> identifyAuthentication(String authenticate) {
		Map<String, String> map = new HashMap<String, String>();

		if (authenticate != null) {
			String key = "";
			String value = "";
			String challenge = "";

			if (authenticate.startsWith(HTTP_AUTHENTICATION_BASIC)) {
				challenge = HTTP_AUTHENTICATION_BASIC;
			} else if (authenticate.startsWith(HTTP_AUTHENTICATION_DIGEST)) {
				challenge = HTTP_AUTHENTICATION_DIGEST;
			}

			// replace removes every occurrence, not just the prefix; with an unknown scheme it
			// removes every single space before splitting on commas.
			String[] keysAndValues = authenticate.replace(challenge + " ", "").split(",");

			map.put("challenge", challenge);

			for (String item : keysAndValues) {
				// Split only at the first '=' so values such as base64 nonces keep their padding
				String[] keyAndValue = item.split("=", 2);

				// Items without "=" are skipped.
				if (keyAndValue.length < 2) {
					continue;
				}

				key = keyAndValue[0].trim();
				// All double quotes are removed, including any inside a value.
				value = keyAndValue[1].trim().replace("\"", "");

				map.put(key, value);
			}
		}

		return map;
	}

	/**
	 * Returns 16 random lowercase hex digits, e.g. "3fa09c1e7b2d5a46".
	 */
	private static String generateCnonce() {
		String cnonce = "";

		for (int i = 0; i < 16; i++) {
			cnonce = cnonce + Integer.toHexString(RANDOM.nextInt(16));
		}

		return cnonce;
	}

	private static String toHexString(byte[] bytes) {
		char[] hex = new char[2 * bytes.length];

		int i = 0;

		for (byte b : bytes) {
			// Shifting a negative byte sign-extends, and the 0x0F mask keeps only the high nibble,
			// so (byte)0xA5 gives 'a' then '5'.
			hex[i++] = toHex[(b >> 4) & 0x0F];
			hex[i++] = toHex[b & 0x0F];
		}

		return new String(hex);
	}
}
