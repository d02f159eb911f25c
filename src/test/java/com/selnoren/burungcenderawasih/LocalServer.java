/*
 * Runs an HttpServer bound to loopback so tests can serve canned responses and build URLs to them.
 * It starts in the constructor and takes a handler for each path through serve. It stops at once
 * on close, so it fits try-with-resources.
 */
package com.selnoren.burungcenderawasih;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** A web server on 127.0.0.1 for the tests. */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	LocalServer serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	/** The path answers with that status, type and body. */
	LocalServer serve(String path, int status, String type, String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		return serve(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is the UTF-8 byte count, so non-ASCII bodies are sent whole.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
