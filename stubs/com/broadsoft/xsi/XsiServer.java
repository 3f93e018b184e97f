/** Stand-in for the BroadWorks XSI-Actions server: a loopback HTTP server on 127.0.0.1 that serves the
 *  user's basic and enhanced call logs from the entries it is given and deletes them, and the enterprise
 *  directory from the "directory" entries, with Basic auth. */
package com.broadsoft.xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XsiServer {

	/** One call-log entry; fields are the XSI element names (callLogId, phoneNumber, name, time, answerTime, ...). */
	public static class Entry {
		final String list;
		final Map<String, String> fields = new LinkedHashMap<>();

		/** list: "placed", "received", "missed" or "directory"; keyValues: element name, value, ... */
		public Entry(String list, String... keyValues) {
			this.list = list;
			for (int i = 0; i + 1 < keyValues.length; i += 2)
				fields.put(keyValues[i], keyValues[i + 1]);
		}
	}

	private final HttpServer mServer;
	private final String mUserId;
	private final String mAuthorization;
	private final List<Entry> mEntries = new ArrayList<>();

	/** userId is user@domain as the client sends it. */
	public XsiServer(String userId, String password, List<Entry> entries) throws IOException {
		mUserId = userId;
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString((userId + ":" + password).getBytes(StandardCharsets.UTF_8));
		mEntries.addAll(entries);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/com.broadsoft.xsi-actions/v2.0/user/", this::handle);
		mServer.start();
	}

	/** The value for the XSI server setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized List<Entry> getEntries() {
		return new ArrayList<>(mEntries);
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		// Only the path is decoded and the query string is never read, so the enterprise
		// directory's search and paging parameters, which XSI-Actions applies, have no effect here
		// and every "directory" entry is returned.
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
		String[] parts = path.substring("/com.broadsoft.xsi-actions/v2.0/user/".length()).split("/");
		if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
			reply(exchange, 401, "");
			return;
		}
		// user / directories / CallLogs|EnhancedCallLogs|Enterprise [/ Placed|Received|Missed [/ id]]
		if (parts.length < 3 || !parts[0].equals(mUserId) || !parts[1].equals("directories")
				|| !(parts[2].equals("CallLogs") || parts[2].equals("EnhancedCallLogs") || parts[2].equals("Enterprise"))) {
			reply(exchange, 404, "");
			return;
		}
		String list = parts.length > 3 ? parts[3].toLowerCase() : null;
		String id = parts.length > 4 ? parts[4] : null;
		// A GET that names one list, such as .../CallLogs/Placed, falls through to 405 in this
		// stub, whereas XSI-Actions also answers a GET on Placed, Received or Missed with that
		// list alone.
		if ("GET".equals(exchange.getRequestMethod()) && list == null) {
			reply(exchange, 200, render(parts[2]));
		} else if ("DELETE".equals(exchange.getRequestMethod())) {
			int before = mEntries.size();
			for (Iterator<Entry> it = mEntries.iterator(); it.hasNext(); ) {
				Entry e = it.next();
				if ((list == null || list.equals(e.list)) && (id == null || id.equals(e.fields.get("callLogId"))))
					it.remove();
			}
			reply(exchange, id != null && before == mEntries.size() ? 404 : 200, "");
		} else {
			reply(exchange, 405, "");
		}
	}

	private String render(String root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root
				+ " xmlns=\"http://schema.broadsoft.com/xsi\">");
		if (root.equals("Enterprise")) {
			sb.append("<enterpriseDirectory>");
			for (Entry e : mEntries)
				if (e.list.equals("directory"))
					sb.append(element("directoryDetails", e));
			return sb.append("</enterpriseDirectory></Enterprise>").toString();
		}
		if (root.equals("EnhancedCallLogs"))
			sb.append("<callLogs>");
		for (String list : new String[]{"placed", "received", "missed"}) {
			sb.append('<').append(list).append('>');
			for (Entry e : mEntries) {
				if (!e.list.equals(list))
					continue;
				sb.append(element("callLogsEntry", e));
			}
			sb.append("</").append(list).append('>');
		}
		if (root.equals("EnhancedCallLogs"))
			sb.append("</callLogs>");
		return sb.append("</").append(root).append('>').toString();
	}

	private static String element(String name, Entry e) {
		StringBuilder sb = new StringBuilder("<" + name + ">");
		for (Map.Entry<String, String> f : e.fields.entrySet())
			sb.append('<').append(f.getKey()).append('>').append(escape(f.getValue())).append("</").append(f.getKey()).append('>');
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
