/*
 * Stand-in for the InMobi SDK (an outside ad and analytics service that is not run here).
 */
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {

	private InMobi() {
	}

	public static void initialize(Context context, String appId) {
	}
}
