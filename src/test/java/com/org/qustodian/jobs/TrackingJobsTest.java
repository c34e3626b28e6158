/*
 * Runs the app through AppRun and checks which events reach the tracking server given by
 * Servers.tracking(). eventsOfThisInstall keeps only the events that carry this install's id from
 * the "global" preferences, and received searches those, so events from other installs never
 * satisfy a check. The tests poll received through run.until until the expected event appears.
 */
package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;
import com.org.qustodian.standin.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class TrackingJobsTest {

	/** The events the tracking stand-in received from this install. */
	private static List<String> eventsOfThisInstall() {
		// The id is read again on each call. Before an id is stored, the fallback "none" is
		// matched literally.
		String installId = RuntimeEnvironment.getApplication().getSharedPreferences("global", Context.MODE_PRIVATE)
				.getString("TMInstallId", "none");
		List<String> mine = new ArrayList<String>();
		for (String event : Servers.tracking().events())
			if (event.contains("installID=" + installId))
				mine.add(event);
		return mine;
	}

	/**
	 * The server's events are fetched on each call, so a lambda polling this inside run.until sees
	 * events that arrive later.
	 */
	private static boolean received(String part) {
		for (String event : eventsOfThisInstall())
			if (event.contains(part))
				return true;
		return false;
	}

	@Test
	public void appStartAndRegistrationAreTracked() {
		AppRun run = Journeys.register();
		run.until(() -> received("TMEvent=14&"));
		run.until(() -> received("TMEvent=15&customAction=Registration&"));
		assertTrue(received("TMEvent=15&customAction=FirstExecutionWelcome&"));
	}

	@Test
	public void eventsWaitWhileTheServerCannotBeReached() {
		Tracking tracking = Servers.tracking();
		// The stopped server makes the first send fail. The finally block restarts it even when an
		// assertion fails, so later tests find it running.
		tracking.stop();
		try {
			AppRun run = AppRun.launch();
			run.waitFor(WelcomeActivity.class);
			// The unsent event must be in the TMPersistedURLS preference before the zero-events
			// check, so that check runs only after a send was attempted.
			run.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("global", Context.MODE_PRIVATE)
					.getString("TMPersistedURLS", "").contains("TMEvent=14&"));
			assertEquals(0, eventsOfThisInstall().size());
			tracking.restart();
			// The failed send posts its 5-minute retry only after the event is stored, so the clock
			// moves on until the retry has run.
			run.until(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
				return received("TMEvent=14&");
			});
		} finally {
			tracking.restart();
		}
	}

	@Test
	public void installReferrerReachesActivationAndTracker() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=a&utm_campaign=b&utm_medium=c"));
		// Idling the main looper delivers the referrer broadcast before registration starts. The
		// test then expects utm_source, utm_campaign and utm_medium in the server's parentId,
		// campaign and pixelLink.
		shadowOf(Looper.getMainLooper()).idle();
		AppRun run = Journeys.register();
		Backend.UserRecord user = Servers.backend().user(Journeys.userId());
		assertEquals("a", user.parentId);
		assertEquals("b", user.campaign);
		assertEquals("c", user.pixelLink);
		run.until(() -> received("fromMarket=androidMarket&") && received("utm_source=a"));
	}
}
