package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.RegistrationTutorialActivity;
import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	@Test
	public void freshInstallOpensWelcome() {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("Log in"));
	}

	@Test
	public void registerAnonymously() {
		final AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_register);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		final RegistrationTutorialActivity tutorial = run.waitFor(RegistrationTutorialActivity.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		run.until(() -> tutorial.findViewById(R.id.skip_button).isEnabled());
		run.click(R.id.skip_button);
		run.waitFor(MessagesInboxActivity.class);
		run.until(() -> run.texts().contains("1 of 4"));
	}
}
