package com.org.qustodian.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.org.qustodian.activities.LoginActivity;
import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.RegistrationTutorialActivity;
import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.run.AppRun;

import org.robolectric.RuntimeEnvironment;

/** The user's ways into the app that several tests begin with. */
final class Journeys {

	/** The stand-in's seed users (stubs/content/content.xml). */
	static final String UK_PHONE = "07700900123", UK_PASSWORD = "secret1";

	private Journeys() {
	}

	/** From a fresh install: Welcome, Log in, country, number and password, OK, up to the inbox. */
	static AppRun logIn(int country, String phone, String password) {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_login);
		LoginActivity login = run.waitFor(LoginActivity.class);
		fillLogin(login, country, phone, password);
		run.click(R.id.ok_login);
		run.waitFor(MessagesInboxActivity.class);
		return run;
	}

	/** From a fresh install: Welcome, Register, the first country, the intro slides, Skip, up to the inbox. */
	static AppRun register() {
		final AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_register);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		final RegistrationTutorialActivity tutorial = run.waitFor(RegistrationTutorialActivity.class);
		run.until(() -> tutorial.findViewById(R.id.skip_button).isEnabled());
		run.click(R.id.skip_button);
		run.waitFor(MessagesInboxActivity.class);
		return run;
	}

	/** The user stored on the device. */
	static User storedUser() {
		return new ActionExecute(RuntimeEnvironment.getApplication()).GetUserFromDB();
	}

	/** The UK seed user, logged in. */
	static AppRun logIn() {
		return logIn(0, UK_PHONE, UK_PASSWORD);
	}

	static void fillLogin(LoginActivity login, int country, String phone, String password) {
		((Spinner) login.findViewById(R.id.country_spinner)).setSelection(country);
		((EditText) login.findViewById(R.id.editphone)).setText(phone);
		((EditText) login.findViewById(R.id.editpassword)).setText(password);
	}
}
