/*
 * Stand-in for the tracking server of the com.melnovio.tracking library, used by tests and the
 * start command. It answers over HTTPS with the certificate in stubs/content/tracking.p12 (which
 * the run trusts), keeps every event and error report it receives, and answers an event as the
 * library expects: status 200 and the whole reply in one write, so that the library finds the
 * body available as soon as it has the headers.
 */
package com.org.qustodian.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class Tracking {

	/** The key store holding the server's certificate, and its password. */
	public static final String KEY_STORE = Content.locate().resolve("tracking.p12").toString(), PASSWORD = "standin";

	private static final String LOADED = "<html><body><input type=\"hidden\" name=\"siteLoadedSuccessfully\" value=\"1\"/></body></html>";

	private final SSLContext tls;
	private ServerSocket server;
	private int port;
	private final List<String> events = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	private Tracking(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		// Robolectric puts Conscrypt first among the JVM's security providers, under which the JDK's
		// own TLS server fails its handshakes; Conscrypt serves them.
		tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(kmf.getKeyManagers(), null, null);
		listen(port);
	}

	private void listen(int wanted) throws IOException {
		final ServerSocket socket = tls.getServerSocketFactory().createServerSocket(wanted, 50, InetAddress.getLoopbackAddress());
		server = socket;
		port = socket.getLocalPort();
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					answer(client);
				} catch (IOException e) {
					// a closed server, or a client that went away
				}
			}
		}, "tracking stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	private void answer(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = in.readLine().split(" ");
		while (!in.readLine().isEmpty()) {
			// headers: none is read
		}
		URI uri = URI.create(request[1]);
		String status = "404 Not Found", body = "";
		if (uri.getPath().equals("/trackAppEvent/1.0/")) {
			synchronized (events) {
				events.add(uri.getRawQuery());
			}
			status = "200 OK";
			body = LOADED;
		} else if (uri.getPath().equals("/trackSDKError/1.0/")) {
			synchronized (errors) {
				errors.add(uri.getRawQuery());
			}
			status = "200 OK";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n";
		client.getOutputStream().write((head + body).getBytes(StandardCharsets.UTF_8));
		client.getOutputStream().flush();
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
		return "https://127.0.0.1:" + port + "/";
	}

	/** Stops answering: the port is closed, as when the server cannot be reached. */
	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers again on the same port, keeping what it received. */
	public void restart() {
		try {
			server.close();
			listen(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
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
