/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service that is not run here):
 * it takes the app's calls and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}
}
