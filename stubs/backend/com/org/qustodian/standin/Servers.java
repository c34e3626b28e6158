/*
 * Stand-in for the app's servers, used by tests and the start command: the servers one JVM runs,
 * started once, with the system properties that point the app at them and make the run trust the
 * tracking stand-in's certificate.
 */
package com.org.qustodian.standin;

public final class Servers {

	private static Backend backend;
	private static Tracking tracking;

	private Servers() {
	}

	/** The backend stand-in; "qustodian.backend" points the app at it. */
	public static synchronized Backend backend() {
		if (backend == null) {
			backend = Backend.start(0);
			System.setProperty("qustodian.backend", backend.url());
		}
		return backend;
	}

	/** The tracking stand-in; "melnovio.domains" points the tracking library at it. */
	public static synchronized Tracking tracking() {
		if (tracking == null) {
			System.setProperty("javax.net.ssl.trustStore", Tracking.KEY_STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", Tracking.PASSWORD);
			tracking = Tracking.start(0);
			System.setProperty("melnovio.domains", tracking.url());
		}
		return tracking;
	}
}
