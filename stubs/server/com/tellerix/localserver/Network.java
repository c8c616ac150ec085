package com.tellerix.localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * One network of the local server stand-in, mounted under its own path prefix: parses the request and
 * answers 500 with the cause when serving it fails.
 */
abstract class Network implements HttpHandler {

	final LocalServer mServer;
	private final String mPrefix;

	Network(LocalServer server, String prefix) {
		mServer = server;
		mPrefix = prefix;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange, mPrefix);
		try {
			serve(request);
		} catch (Exception e) {
			e.printStackTrace();
			request.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	abstract void serve(Request request) throws Exception;
}
