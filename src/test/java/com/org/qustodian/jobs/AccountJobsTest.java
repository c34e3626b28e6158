package com.org.qustodian.jobs;

import static org.junit.Assert.assertTrue;

import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.run.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Test
	public void freshInstallOpensWelcome() {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("Log in"));
	}
}
