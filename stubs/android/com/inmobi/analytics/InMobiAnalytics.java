/*
 * Stand-in for InMobi analytics (an outside analytics service that is not run here).
 */
package com.inmobi.analytics;

import java.util.Map;

public final class InMobiAnalytics {

	private InMobiAnalytics() {
	}

	public static void startSessionManually() {
	}

	public static void endSessionManually() {
	}

	public static void tagEvent(String eventName) {
	}

	public static void tagEvent(String eventName, Map<String, String> parameters) {
	}

	public static void reportCustomGoal(String goal) {
	}
}
