/** Stand-in for the push server: a loopback HTTP server on 127.0.0.1 that records each POST (Authorization header
 *  and JSON body) and answers queued HTTP codes, one each, then 200 with the body it is given. */
package com.lanvino.stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PushServer {

	private final HttpServer mServer;
	private final Deque<Integer> mFailures = new ArrayDeque<>();
	private final List<String> mRequests = new ArrayList<>();
	private String mAnswer = "";

	public PushServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The value for PushServerUrl. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/push";
	}

	/** The next requests are answered with these HTTP codes, one each. */
	public synchronized PushServer fail(int... codes) {
		for (int c : codes)
			mFailures.add(c);
		return this;
	}

	/** The body of a 200 answer. */
	public synchronized PushServer answer(String body) {
		mAnswer = body;
		return this;
	}

	/** "Authorization-header\nbody" of every request received. */
	public synchronized List<String> getRequests() {
		return new ArrayList<>(mRequests);
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		mRequests.add(exchange.getRequestHeaders().getFirst("Authorization") + "\n" + body.toString("UTF-8"));
		int code = mFailures.isEmpty() ? 200 : mFailures.poll();
		byte[] bytes = (code == 200 ? mAnswer : "").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
