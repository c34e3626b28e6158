/*
 * Stand-in for the tracking server of the com.melnovio.tracking library, used by tests and the
 * start command. It answers over HTTPS with the certificate in stubs/content/tracking.p12 (which
 * the run trusts), keeps every event and error report it receives, and answers an event as the
 * library expects.
 */
package com.org.qustodian.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tracking {

	/** The key store holding the server's certificate, and its password. */
	public static final String KEY_STORE = Content.locate().resolve("tracking.p12").toString(), PASSWORD = "standin";

	private static final byte[] LOADED = "<html><body><input type=\"hidden\" name=\"siteLoadedSuccessfully\" value=\"1\"/></body></html>"
			.getBytes(StandardCharsets.UTF_8);

	private final HttpsServer server;
	private final List<String> events = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	private Tracking(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			int status = 404;
			byte[] body = new byte[0];
			if (path.equals("/trackAppEvent/1.0/")) {
				synchronized (events) {
					events.add(query);
				}
				status = 200;
				body = LOADED;
			} else if (path.equals("/trackSDKError/1.0/")) {
				synchronized (errors) {
					errors.add(query);
				}
				status = 200;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Starts the server on 127.0.0.1:{port}; 0 picks a free port. */
	public static Tracking start(int port) {
		try {
			return new Tracking(port);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the tracking stand-in on port " + port, e);
		}
	}

	/** The domain the library prefixes its services with, e.g. "https://127.0.0.1:54321/". */
	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The raw query strings of the events received, oldest first. */
	public List<String> events() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/** The raw query strings of the SDK error reports received, oldest first. */
	public List<String> errors() {
		synchronized (errors) {
			return new ArrayList<String>(errors);
		}
	}
}
