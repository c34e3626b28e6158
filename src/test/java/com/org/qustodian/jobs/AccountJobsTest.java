/*
 * Robolectric journeys through the account screens: each test drives the running app through
 * AppRun, moving between activities by clicking view ids and answering AlertDialogs by their
 * buttons. The tests then check what the screen shows, what Journeys.storedUser() holds and what
 * the backend returned by Servers.backend() recorded. assertDialogSays holds the shared pattern:
 * click, wait for a result dialog, check its text, close it and require that nothing is left open.
 * openConfirm reaches the Confirm screen through an anonymous registration. Journeys' network
 * switches change what later requests get, so their place among the steps matters.
 */
package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.org.qustodian.activities.ConfirmActivity;
import com.org.qustodian.activities.EnterCodeActivity;
import com.org.qustodian.activities.LoginActivity;
import com.org.qustodian.activities.MainTabActivity;
import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.RecoverPasswordActivity;
import com.org.qustodian.activities.RegistrationTutorialActivity;
import com.org.qustodian.activities.SettingsActivity;
import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.activities.YoadActivity;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	@Test
	public void freshInstallOpensWelcome() {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		// The assertion message is the list of texts on screen, so a failure shows what was there
		// instead.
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
		// The tutorial pager must have exactly four pages.
		assertEquals(4, pager.getAdapter().getCount());
		// A click on a disabled view does nothing, so the test waits for the skip button to become
		// enabled.
		run.until(() -> tutorial.findViewById(R.id.skip_button).isEnabled());
		run.click(R.id.skip_button);
		run.waitFor(MessagesInboxActivity.class);
		// until keeps checking while the inbox loads, up to the text "1 of 4".
		run.until(() -> run.texts().contains("1 of 4"));
	}

	/** After a login with "remember password" on the next start opens the tabs; turned off, Welcome. */
	@Test
	public void startRoutesByRememberPassword() {
		// A login done beforehand means the next launch skips Welcome.
		Journeys.logIn();
		AppRun run = AppRun.launch();
		run.waitFor(MessagesInboxActivity.class);
		// The inbox is reached, but the top activity is MainTabActivity, so the inbox runs inside
		// the tabs.
		assertTrue(run.top() instanceof MainTabActivity);
		Journeys.openYoad(run);
		run.click(R.id.yoad_settings_button);
		run.waitFor(SettingsActivity.class);
		// Clicking conf_autologin turns "remember password" off, per the test's doc, so the next
		// launch goes to Welcome.
		run.click(R.id.conf_autologin);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);
		AppRun.launch().waitFor(WelcomeActivity.class);
	}

	/** The input checks, the server's refusal, then a right login up to the tabs with the user stored. */
	@Test
	public void logIn() {
		final AppRun run = AppRun.launch();
		WelcomeActivity welcome = run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_login);
		LoginActivity login = run.waitFor(LoginActivity.class);
		Journeys.fillLogin(login, 0, "", "");
		// The checks come in this order: empty fields, then a malformed number, then a wrong
		// password that only the server can refuse, which is why that message is a literal and not
		// a resource.
		assertDialogSays(run, R.id.ok_login, login.getString(R.string.error_login_empty));
		Journeys.fillLogin(login, 0, "612345678", "x");
		assertDialogSays(run, R.id.ok_login, login.getString(R.string.error_incorrect_number));
		Journeys.fillLogin(login, 0, Journeys.UK_PHONE, "wrong");
		assertDialogSays(run, R.id.ok_login, "Wrong number or password");
		Journeys.fillLogin(login, 0, Journeys.UK_PHONE, Journeys.UK_PASSWORD);
		run.click(R.id.ok_login);
		run.waitFor(MessagesInboxActivity.class);
		// Welcome must be closed after a good login.
		assertTrue(welcome.isFinishing() || welcome.isDestroyed());
		User user = Journeys.storedUser();
		assertEquals("1001", user.getId());
		assertEquals(Journeys.UK_PHONE, user.getPhoneNumber());
		// The stored auth hash must equal the one the backend keeps for user 1001.
		assertEquals(Servers.backend().user("1001").authHash, user.getAuthHash());
	}

	/** From Login, "forgot password" with the checks, then Yes: the stand-in sends the SMS and the app says so. */
	@Test
	public void recoverPassword() {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_login);
		run.waitFor(LoginActivity.class);
		run.click(R.id.login_forgot_password);
		RecoverPasswordActivity recover = run.waitFor(RecoverPasswordActivity.class);
		assertDialogSays(run, R.id.recover_start, recover.getString(R.string.recover_error_mobile_empty));
		Journeys.type(recover, R.id.editphone, "612345678");
		assertDialogSays(run, R.id.recover_start, recover.getString(R.string.error_incorrect_number));
		Journeys.type(recover, R.id.editphone, Journeys.UK_PHONE);
		run.click(R.id.recover_start);
		// The SMS log size is taken before Yes, so subList(sent, size) checks only the messages
		// sent by this request.
		int sent = Servers.backend().smsLog().size();
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertDialogSays(run, 0, recover.getString(R.string.sms_sent));
		List<String> log = Servers.backend().smsLog();
		assertTrue(log.toString(), log.subList(sent, log.size()).contains(
				"SMS to " + msisdn(Journeys.UK_PHONE) + ": your Rewards password is " + Journeys.UK_PASSWORD));
	}

	/** My YoAd, Confirm: each input check, Yes, then the code from the SMS confirms the account. */
	@Test
	public void confirmAccount() {
		AppRun run = openConfirm();
		ConfirmActivity confirm = run.waitFor(ConfirmActivity.class);
		String phone = Journeys.newPhone(0);
		Journeys.type(confirm, R.id.register_password, "");
		assertDialogSays(run, R.id.ok_confirm, confirm.getString(R.string.error_login_empty));
		// Once a password is given, the missing number is reported; the number's format is checked
		// next, and the password length ("abc") last.
		Journeys.type(confirm, R.id.register_password, "pass1");
		assertDialogSays(run, R.id.ok_confirm, confirm.getString(R.string.confirm_number_missing));
		Journeys.type(confirm, R.id.register_phone, "612345678");
		assertDialogSays(run, R.id.ok_confirm, confirm.getString(R.string.error_incorrect_number));
		Journeys.type(confirm, R.id.register_phone, phone);
		Journeys.type(confirm, R.id.register_password, "abc");
		assertDialogSays(run, R.id.ok_confirm, confirm.getString(R.string.confirm_password_too_short));
		Journeys.type(confirm, R.id.register_password, "pass1");
		run.click(R.id.ok_confirm);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EnterCodeActivity enter = run.waitFor(EnterCodeActivity.class);
		// lastCode gives the code the backend sent to that phone, so the right code is entered.
		Journeys.type(enter, R.id.entercode_codetext, Journeys.lastCode(phone));
		run.click(R.id.entercode_register);
		run.waitFor(YoadActivity.class);
		User user = Journeys.storedUser();
		// 0 marks the stored user as no longer anonymous once the code is accepted.
		assertEquals(0, user.getAnonymous());
		Backend.UserRecord record = Servers.backend().user(user.getId());
		assertTrue(record.toString(), record.confirmed);
		assertEquals(msisdn(phone), record.msisdn);
		assertEquals("pass1", record.password);
	}

	/** EnterCode's length check, a wrong code gives the server's error, resend after the wait sends a new code. */
	@Test
	public void enterCodeWrongCodeAndResend() {
		AppRun run = openConfirm();
		ConfirmActivity confirm = run.waitFor(ConfirmActivity.class);
		String phone = Journeys.newPhone(0);
		Journeys.type(confirm, R.id.register_phone, phone);
		Journeys.type(confirm, R.id.register_password, "pass1");
		run.click(R.id.ok_confirm);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EnterCodeActivity enter = run.waitFor(EnterCodeActivity.class);
		String first = Journeys.lastCode(phone);
		Journeys.type(enter, R.id.entercode_codetext, "123");
		assertDialogSays(run, R.id.entercode_register, enter.getString(R.string.code_four_digits));
		// The wrong code always differs from the real one: when the real code is "0000", "1111" is
		// typed instead.
		Journeys.type(enter, R.id.entercode_codetext, first.equals("0000") ? "1111" : "0000");
		assertDialogSays(run, R.id.entercode_register, "The code you entered is not valid");
		// Resend stays disabled until 30 seconds of main-looper time have passed; idleFor advances
		// that clock, so the test does not sleep.
		assertFalse(enter.findViewById(R.id.entercode_resend).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(enter.findViewById(R.id.entercode_resend).isEnabled());
		assertDialogSays(run, R.id.entercode_resend, enter.getString(R.string.sms_sent));
		// Two codes exist now: the one from Confirm and the one from this resend.
		assertEquals(2, Journeys.codesTo(phone).size());
		// Each resend disables the button again for another wait.
		assertFalse(enter.findViewById(R.id.entercode_resend).isEnabled());

		// the second resend asks first; the third offers mail to support
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		run.click(R.id.entercode_resend);
		assertTrue(run.texts().contains(enter.getString(R.string.resend_text_1)));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertDialogSays(run, 0, enter.getString(R.string.sms_sent));
		assertEquals(3, Journeys.codesTo(phone).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		run.click(R.id.entercode_resend);
		assertTrue(run.texts().contains(enter.getString(R.string.resend_text_2)));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle lets the dialog's click finish before the newest intent in run.outside is read.
		run.settle();
		Intent chooser = run.outside.get(run.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail intent is a mailto URI that ends with the support address in its to parameter.
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:")
				&& mail.getDataString().endsWith("&to=support@helpdesk.example"));
	}

	/**
	 * Login, password recovery and confirmation offline, on a tablet with no mobile network: each
	 * request says there is no internet and leaves the screen usable.
	 */
	@Test
	public void accountJobsOffline() {
		// Both the network and the mobile network are off before the first request.
		Journeys.setOfflineWithoutMobile();
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_login);
		LoginActivity login = run.waitFor(LoginActivity.class);
		String noInternet = login.getString(R.string.error_no_internet);
		Journeys.fillLogin(login, 0, Journeys.UK_PHONE, Journeys.UK_PASSWORD);
		assertDialogSays(run, R.id.ok_login, noInternet);
		run.click(R.id.login_forgot_password);
		RecoverPasswordActivity recover = run.waitFor(RecoverPasswordActivity.class);
		Journeys.type(recover, R.id.editphone, Journeys.UK_PHONE);
		run.click(R.id.recover_start);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertDialogSays(run, 0, noInternet);

		// Online again so that openConfirm's registration goes through; going offline only after
		// the form is filled makes the confirm request itself fail.
		Journeys.setOnline(true);
		run = openConfirm();
		ConfirmActivity confirm = run.waitFor(ConfirmActivity.class);
		String phone = Journeys.newPhone(0);
		Journeys.type(confirm, R.id.register_phone, phone);
		Journeys.type(confirm, R.id.register_password, "pass1");
		Journeys.setOfflineWithoutMobile();
		run.click(R.id.ok_confirm);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertDialogSays(run, 0, noInternet);
		Journeys.setOnline(true);
		// The same filled form, sent again online, goes on to EnterCode, so the offline failure
		// left the screen usable.
		run.click(R.id.ok_confirm);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EnterCodeActivity enter = run.waitFor(EnterCodeActivity.class);
		Journeys.type(enter, R.id.entercode_codetext, Journeys.lastCode(phone));
		Journeys.setOfflineWithoutMobile();
		// Offline again while the right code is typed, so the register request fails for the
		// network and not for the code.
		assertDialogSays(run, R.id.entercode_register, noInternet);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After the wait, resend also reports no internet instead of sending.
		assertDialogSays(run, R.id.entercode_resend, noInternet);
	}

	/** Registers anonymously, opens the My YoAd tab and its Confirm button. */
	private static AppRun openConfirm() {
		// The anonymous registration from Journeys starts the run, so the My YoAd tab offers
		// Confirm.
		AppRun run = Journeys.register();
		Journeys.openYoad(run);
		run.click(R.id.yoad_confirm_button);
		return run;
	}

	/** The stand-in's form of a UK number. */
	private static String msisdn(String phone) {
		// Drops the first digit and prefixes "00440", e.g. "0712" gives "00440712".
		return "00440" + phone.substring(1);
	}

	/**
	 * Clicks the view (if any), waits for a dialog, checks it shows this message, closes it and
	 * checks no dialog is left over the screen.
	 */
	static void assertDialogSays(final AppRun run, int id, String message) {
		// An id of 0 means an earlier click already opened the dialog, so nothing is clicked.
		if (id != 0)
			run.click(id);
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait past the loading
		// dialog for the result.
		run.until(() -> run.dialog() instanceof AlertDialog && !(run.dialog() instanceof ProgressDialog));
		assertTrue(run.texts().toString(), run.texts().contains(message));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.settle();
		// A second dialog, queued behind the first or opened by the close, fails the check here.
		assertNull("left up: " + run.describe(), run.dialog());
	}
}
