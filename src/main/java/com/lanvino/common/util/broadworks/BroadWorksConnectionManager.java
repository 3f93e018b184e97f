/*
 * Talks to a BroadWorks XSI-Actions server over HTTP. Each public method builds a URL with
 * callLogsUrl and sends it through request with Basic credentials. The load methods then parse the
 * body into a DOM with parse and map its elements into the object classes. Calls block until the
 * server answers and keep no state between them, and each opens and disconnects its own
 * connection. Missing settings, a non-2xx status, an I/O error or unparsable XML all surface as
 * BroadWorksException, while an unknown status in a delete method raises IllegalArgumentException
 * before any request is sent.
 */
package com.lanvino.common.util.broadworks;

import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.object.Enterprise;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * BroadWorks XSI-Actions client for the user's call logs (basic and enhanced): load, delete one,
 * delete by status; and for the enterprise directory. Requests use HTTP Basic authentication with the BroadWorks user
 * (user@domain) and password. Call status: 0 received, 1 placed, 2 missed, -1 all.
 */
public class BroadWorksConnectionManager {
	private static final String TAG = "BroadWorksConnectionManager";
	/**
	 * Path prefix of every request: the encoded user id follows it, then "/directories/" and the
	 * resource kind.
	 */
	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final String CALL_LOGS = "CallLogs";
	private static final String ENHANCED_CALL_LOGS = "EnhancedCallLogs";
	private static final String ENTERPRISE = "Enterprise";
	/**
	 * Used for both the connect and the read timeout, so each phase of a call can wait up to 15
	 * seconds before it fails.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static CallLogs loadBasicCallLogs(String userName, String domain, String password, String xsiServer)
			throws BroadWorksException {
		// All three lists come from one response, and a list tag that the response lacks leaves
		// that list empty.
		Document doc = parse(request("GET", callLogsUrl(CALL_LOGS, userName, domain, xsiServer), userName, domain, password));
		CallLogs callLogs = new CallLogs();
		readBasic(doc, "placed", callLogs.getPlaced());
		readBasic(doc, "received", callLogs.getReceived());
		readBasic(doc, "missed", callLogs.getMissed());
		return callLogs;
	}

	public static EnhancedCallLogs loadEnhancedCallLogs(String userName, String domain, String password, String xsiServer)
			throws BroadWorksException {
		Document doc = parse(request("GET", callLogsUrl(ENHANCED_CALL_LOGS, userName, domain, xsiServer), userName, domain, password));
		EnhancedCallLogs callLogs = new EnhancedCallLogs();
		readEnhanced(doc, "placed", callLogs.getPlaced());
		readEnhanced(doc, "received", callLogs.getReceived());
		readEnhanced(doc, "missed", callLogs.getMissed());
		return callLogs;
	}

	public static Enterprise loadEnterpriseDirectory(String userName, String domain, String password, String xsiServer)
			throws BroadWorksException {
		Document doc = parse(request("GET", callLogsUrl(ENTERPRISE, userName, domain, xsiServer), userName, domain, password));
		Enterprise enterprise = new Enterprise();
		// getElementsByTagName finds these elements at any depth of the document, and a field that
		// a user's entry lacks becomes null through text.
		NodeList users = doc.getElementsByTagName("directoryDetails");
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			enterprise.getEnterpriseDirectory().addDirectoryDetails(new DirectoryDetails(text(user, "userId"),
					text(user, "firstName"), text(user, "lastName"), text(user, "number"), text(user, "extension"),
					text(user, "impId"), text(user, "bridgeId"), text(user, "roomId"), text(user, "email"),
					text(user, "zip"), text(user, "location"), text(user, "mobileNumber")));
		}
		return enterprise;
	}

	public static void deleteBasicCallLog(int status, String entryId, String userName, String domain, String password,
										  String xsiServer) throws BroadWorksException {
		// The entry id is URL-encoded as a path segment, so status 2 with id "a b" gives
		// ".../directories/CallLogs/Missed/a%20b". listName accepts only 0 to 2, so a single-entry
		// delete with status -1 throws.
		request("DELETE", callLogsUrl(CALL_LOGS, userName, domain, xsiServer) + "/" + listName(status) + "/" + encode(entryId),
				userName, domain, password);
	}

	public static void deleteEnhancedCallLog(int status, String entryId, String userName, String domain, String password,
											 String xsiServer) throws BroadWorksException {
		request("DELETE", callLogsUrl(ENHANCED_CALL_LOGS, userName, domain, xsiServer) + "/" + listName(status) + "/" + encode(entryId),
				userName, domain, password);
	}

	public static void deleteBasicCallLogs(int status, String userName, String domain, String password, String xsiServer)
			throws BroadWorksException {
		// Status -1 adds no suffix and so targets the whole CallLogs resource, while status 1
		// gives ".../directories/CallLogs/Placed".
		request("DELETE", callLogsUrl(CALL_LOGS, userName, domain, xsiServer) + statusPath(status), userName, domain, password);
	}

	public static void deleteEnhancedCallLogs(int status, String userName, String domain, String password, String xsiServer)
			throws BroadWorksException {
		request("DELETE", callLogsUrl(ENHANCED_CALL_LOGS, userName, domain, xsiServer) + statusPath(status), userName, domain,
				password);
	}

	private static String statusPath(int status) {
		// Only -1 maps to the empty suffix; any other value goes through listName, so 5, for
		// example, throws IllegalArgumentException.
		return status == -1 ? "" : "/" + listName(status);
	}

	private static String listName(int status) {
		switch (status) {
			case 0:
				return "Received";
			case 1:
				return "Placed";
			case 2:
				return "Missed";
			default:
				throw new IllegalArgumentException("call log status " + status);
		}
	}

	private static String userId(String userName, String domain) {
		return userName.contains("@") || TextUtils.isEmpty(domain) ? userName : userName + "@" + domain;
	}

	private static String callLogsUrl(String kind, String userName, String domain, String xsiServer) throws BroadWorksException {
		// Checked before any network access, so missing settings give a readable message instead
		// of a URL or connection error.
		if (TextUtils.isEmpty(xsiServer) || TextUtils.isEmpty(userName))
			throw new BroadWorksException("BroadWorks XSI server or user is not set");
		String base = xsiServer.contains("://") ? xsiServer : "https://" + xsiServer;
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		// The user id is encoded as one path segment, so its "@" becomes "%40".
		return base + XSI_ACTIONS + encode(userId(userName, domain)) + "/directories/" + kind;
	}

	private static String encode(String s) {
		try {
			// URLEncoder uses form encoding, which turns a space into "+"; swapping that for "%20"
			// makes the result valid in a path, and a literal "+" in the input has already become
			// "%2B".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			// On any encoding exception the input is returned unencoded.
			return s;
		}
	}

	private static byte[] request(String method, String url, String userName, String domain, String password)
			throws BroadWorksException {
		HttpURLConnection connection = null;
		try {
			Log.d(TAG, method + " " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// The credentials use the same user id as the URL, and a null password is sent as an
			// empty one.
			String credentials = userId(userName, domain) + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			// Fetching the status sends the request, and any status outside 200 to 299 is reported
			// with its code and message before any body is read.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new BroadWorksException("BroadWorks server error " + code + " " + connection.getResponseMessage());
			try (InputStream in = connection.getInputStream()) {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				return out.toByteArray();
			}
		} catch (BroadWorksException e) {
			throw e;
		} catch (Exception e) {
			throw new BroadWorksException("BroadWorks server unreachable: " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike, so no connection is left open.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static Document parse(byte[] xml) throws BroadWorksException {
		try {
			// The factory's defaults are not namespace-aware, so later tag lookups match element
			// names exactly as written in the response.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new BroadWorksException("BroadWorks server sent an unreadable response", e);
		}
	}

	private static void readBasic(Document doc, String list, List<CallLogsEntry> out) {
		for (Element entry : entries(doc, list)) {
			out.add(new CallLogsEntry(text(entry, "callLogId"), text(entry, "phoneNumber"), text(entry, "name"),
					text(entry, "time")));
		}
	}

	private static void readEnhanced(Document doc, String list, List<EnhancedCallLogsEntry> out) {
		for (Element entry : entries(doc, list)) {
			out.add(new EnhancedCallLogsEntry(text(entry, "callLogId"), text(entry, "time"), text(entry, "answerTime"),
					text(entry, "releaseTime"), text(entry, "connectedNumber"), text(entry, "connectedName"),
					text(entry, "callingPresentationNumber"), text(entry, "callingPresentationName")));
		}
	}

	/**
	 * Only direct element children named callLogsEntry are collected, and text nodes between them
	 * are skipped. If the list tag occurs more than once, the entries of all occurrences are
	 * combined in document order.
	 */
	private static java.util.ArrayList<Element> entries(Document doc, String list) {
		java.util.ArrayList<Element> result = new java.util.ArrayList<>();
		NodeList lists = doc.getElementsByTagName(list);
		for (int i = 0; i < lists.getLength(); i++) {
			NodeList children = lists.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				if (child instanceof Element && "callLogsEntry".equals(child.getNodeName()))
					result.add((Element) child);
			}
		}
		return result;
	}

	private static String text(Element entry, String name) {
		NodeList nodes = entry.getElementsByTagName(name);
		// Returns the trimmed text of the first descendant with that name in document order, or
		// null when there is none, so the built objects can hold null fields.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
