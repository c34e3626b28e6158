/*
 * Exercises the My YoAd tab and the screens reached from it by driving the app through AppRun and
 * Journeys. The tests assert on what the user sees and on what reached the backend, the stored
 * User and the "Qustodian" preferences. Each test begins with a Journeys registration or login,
 * clicks views by id, answers dialogs by their buttons and waits for the activity that should come
 * next. Helpers at the end read view text, imitate finger drags with touch events, and join server
 * or database user fields into one string so a single assertion compares them all.
 */
package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.org.qustodian.activities.AboutActivity;
import com.org.qustodian.activities.ConfirmActivity;
import com.org.qustodian.activities.HelpActivity;
import com.org.qustodian.activities.InterestsActivity;
import com.org.qustodian.activities.InviteFriendActivity;
import com.org.qustodian.activities.LoginActivity;
import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.NotificationsSettingsActivity;
import com.org.qustodian.activities.OtherBrowserActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.SettingsActivity;
import com.org.qustodian.activities.UserDataActivity;
import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.activities.YoadActivity;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.RangeSeekBar;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/** The My YoAd tab, settings, my data, interests, about and invite. */
@RunWith(AppTestRunner.class)
public class YoadJobsTest {

	@Test
	public void yoadBalance() {
		// The argument to register picks the variant: with 0 the amount is shown in pounds, and
		// with 1, in the next test, in euros.
		AppRun run = Journeys.register(0);
		// The balance is set on the server before the tab opens, so the tab shows it formatted
		// with the currency and also saves the plain amount in the stored user.
		Servers.backend().setBalance(Journeys.userId(), "3.75");
		YoadActivity yoad = Journeys.openYoad(run);
		assertEquals("£ 3.75", text(yoad, R.id.yoad_amount_txt));
		assertEquals("3.75", Journeys.storedUser().getYoadAmount());
	}

	@Test
	public void yoadInEurosAndOffline() {
		AppRun run = Journeys.register(1);
		Servers.backend().setBalance(Journeys.userId(), "7.10");
		YoadActivity yoad = Journeys.openYoad(run);
		assertEquals("7.10 €", text(yoad, R.id.yoad_amount_txt));
		assertEquals("7.10", Journeys.storedUser().getYoadAmount());

		Journeys.setOnline(false);
		// Switching away to tab 2 and back to tab 3 brings the YoAd tab to the front again while
		// offline.
		Journeys.selectTab(run, 2);
		Journeys.selectTab(run, 3);
		// Each of the three buttons must show the same offline dialog and open nothing outside the
		// app, which the empty run.outside confirms after the loop.
		for (int button : new int[] { R.id.yoad_url_button, R.id.yoad_userdata_button, R.id.yoad_confirm_button }) {
			run.click(button);
			assertEquals(Arrays.asList("Offline", "This needs an Internet connection.", "OK"), run.texts());
			((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		assertTrue(run.outside.isEmpty());
		// The balance fetched before going offline is still shown.
		assertEquals("7.10 €", text(yoad, R.id.yoad_amount_txt));
		run.click(R.id.yoad_settings_button);
		run.waitFor(SettingsActivity.class);
		run.click(R.id.settings_notifications_button);
		assertEquals(Arrays.asList("Offline", "This needs an Internet connection.", "OK"), run.texts());
		// The offline dialog on the notifications button keeps Settings in front instead of
		// opening the notifications screen.
		assertTrue(run.top() instanceof SettingsActivity);
	}

	@Test
	public void yoadButtons() {
		AppRun run = Journeys.register(0);
		YoadActivity yoad = Journeys.openYoad(run);
		// The account is not yet confirmed, so the confirm button shows. The user data and
		// preferences buttons ask for confirmation first: the negative button dismisses the
		// request, and the positive one opens ConfirmActivity.
		assertEquals(View.VISIBLE, yoad.findViewById(R.id.yoad_confirm_button).getVisibility());
		run.click(R.id.yoad_userdata_button);
		assertTrue(run.texts().toString(), run.texts().contains("Confirm your account to use this."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.click(R.id.yoad_preferences_button);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.waitFor(ConfirmActivity.class);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);

		run.click(R.id.yoad_url_button);
		Intent web = run.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The URL button opens nothing in the app; its ACTION_VIEW intent lands in run.outside
		// with the portal address.
		assertEquals("http://uk.rewards-portal.example/users/my_yoad?force_web=1", web.getDataString());
		run.click(R.id.yoad_settings_button);
		run.waitFor(SettingsActivity.class);
		// Turning auto-login off on an unconfirmed account shows a warning. After it is dismissed,
		// a second click and leaving Settings end with conf_savePasswrd still true.
		run.click(R.id.conf_autologin);
		assertTrue(run.texts().toString(), run.texts().contains("Your account is not confirmed: if you turn this off you cannot log in again."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.click(R.id.conf_autologin);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);
		assertTrue(run.top().getSharedPreferences("Qustodian", 0).getBoolean("conf_savePasswrd", false));

		// Once the account is confirmed, the confirm button is gone and both buttons open their
		// screens directly.
		Journeys.confirm(run, Journeys.newPhone(0));
		assertEquals(View.GONE, yoad.findViewById(R.id.yoad_confirm_button).getVisibility());
		run.click(R.id.yoad_userdata_button);
		run.waitFor(UserDataActivity.class);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);
		run.click(R.id.yoad_preferences_button);
		run.waitFor(InterestsActivity.class);
	}

	@Test
	public void userData() {
		AppRun run = Journeys.registerAndConfirm(0);
		String id = Journeys.userId();
		run.click(R.id.yoad_userdata_button);
		UserDataActivity data = run.waitFor(UserDataActivity.class);
		// The birth-year spinner holds a leading entry and then the years from lastYear downward.
		// So index lastYear - 1980 + 1 is 1980: index 1 is lastYear, and each further index is one
		// year earlier. The saved birthDate "1980" confirms this.
		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
		((Spinner) data.findViewById(R.id.userdata_gender_spinner)).setSelection(2);
		((Spinner) data.findViewById(R.id.userdata_birthyear_spinner)).setSelection(lastYear - 1980 + 1);
		// Settling lets the spinners' selection listeners run before the postcode is typed.
		run.settle();
		((EditText) data.findViewById(R.id.userdata_cp)).setText("AB1");
		run.click(R.id.userdata_start);
		// With variant 0, "AB1" is refused and "M1 1AE" is accepted.
		assertTrue(run.texts().toString(), run.texts().contains("The postcode is not valid."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		((EditText) data.findViewById(R.id.userdata_cp)).setText("M1 1AE");
		run.click(R.id.userdata_start);
		run.waitFor(YoadActivity.class);
		Backend.UserRecord server = Servers.backend().user(id);
		// Gender index 2 is saved as "F". The server and the local database must hold the same
		// three values.
		assertEquals("F 1980 M1 1AE", server.gender + " " + server.birthDate + " " + server.postcode);
		User db = Journeys.storedUser();
		assertEquals("F 1980 M1 1AE", db.getGender() + " " + db.getBirthdate() + " " + db.getPostcode());

		run.click(R.id.yoad_userdata_button);
		data = run.waitFor(UserDataActivity.class);
		assertEquals("M1 1AE", text(data, R.id.userdata_cp));
		((EditText) data.findViewById(R.id.userdata_cp)).setText("LS1 4AP");
		// Leaving with an unsaved edit asks whether to save. The neutral button discards the edit,
		// so the server keeps "M1 1AE".
		Journeys.back(run);
		assertTrue(run.texts().toString(), run.texts().contains("You have made changes. Do you want to save them?"));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.waitFor(YoadActivity.class);
		assertEquals("M1 1AE", Servers.backend().user(id).postcode);
	}

	@Test
	public void userDataRules() {
		AppRun run = Journeys.registerAndConfirm(1);
		String id = Journeys.userId();
		run.click(R.id.yoad_userdata_button);
		UserDataActivity data = run.waitFor(UserDataActivity.class);
		// With variant 1, each of these postcodes is refused with the same dialog. "08001" is
		// accepted further on.
		for (String refused : new String[] { "53000", "01000", "2801" }) {
			((EditText) data.findViewById(R.id.userdata_cp)).setText(refused);
			run.click(R.id.userdata_start);
			assertTrue(refused, run.texts().contains("The postcode is not valid."));
			((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		// back, then "Save": the postcode is checked as by the button
		Journeys.back(run);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.settle();
		assertTrue(run.texts().toString(), run.texts().contains("The postcode is not valid."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// nothing chosen for gender and year: what the user has stays
		((EditText) data.findViewById(R.id.userdata_cp)).setText("08001");
		run.click(R.id.userdata_start);
		run.waitFor(YoadActivity.class);
		// No gender or year was chosen, so both fields stay empty, shown as [] by the bracketed
		// format.
		assertEquals("[] [] [08001]", serverData(id));
		assertEquals("[] [] [08001]", dbData());

		run.click(R.id.yoad_userdata_button);
		data = run.waitFor(UserDataActivity.class);
		((Spinner) data.findViewById(R.id.userdata_birthyear_spinner)).setSelection(Calendar.getInstance().get(Calendar.YEAR) - 18 - 1990 + 1);
		run.settle();
		run.click(R.id.userdata_start);
		run.waitFor(YoadActivity.class);
		run.click(R.id.yoad_userdata_button);
		data = run.waitFor(UserDataActivity.class);
		((Spinner) data.findViewById(R.id.userdata_birthyear_spinner)).setSelection(0);
		run.settle();
		run.click(R.id.userdata_start);
		run.waitFor(YoadActivity.class);
		assertEquals("[] [1990] [08001]", serverData(id));
		assertEquals("[] [1990] [08001]", dbData());
	}

	@Test
	public void interests() {
		AppRun run = Journeys.registerAndConfirm(0);
		String id = Journeys.userId();
		run.click(R.id.yoad_preferences_button);
		InterestsActivity interests = run.waitFor(InterestsActivity.class);
		// Waits for the dialog shown on opening to close before reading the seek bars.
		run.until(() -> run.dialog() == null);
		SeekBar food = (SeekBar) interests.findViewById(R.id.interests_interest_food_seekBar);
		SeekBar travel = (SeekBar) interests.findViewById(R.id.interests_interest_travel_seekBar);
		assertEquals(2, food.getProgress());
		// Dragging from the middle to the right end and to the left end sets the extremes. The
		// server stores progress plus one: food 4 is saved as 5, travel 0 as 1, and the untouched
		// music 2 as 3. The reopened screen confirms this.
		drag(food, 0.5f, 1f);
		drag(travel, 0.5f, 0f);
		run.click(R.id.interests_button);
		run.waitFor(YoadActivity.class);
		Map<String, Integer> saved = Servers.backend().user(id).interests;
		assertEquals(Integer.valueOf(5), saved.get("food_and_drink"));
		assertEquals(Integer.valueOf(1), saved.get("travel"));
		assertEquals(Integer.valueOf(3), saved.get("music_and_enterntainment"));

		run.click(R.id.yoad_preferences_button);
		InterestsActivity again = run.waitFor(InterestsActivity.class);
		run.until(() -> run.dialog() == null);
		food = (SeekBar) again.findViewById(R.id.interests_interest_food_seekBar);
		assertEquals(4, food.getProgress());
		assertEquals(0, ((SeekBar) again.findViewById(R.id.interests_interest_travel_seekBar)).getProgress());
		assertEquals(2, ((SeekBar) again.findViewById(R.id.interests_interest_music_seekBar)).getProgress());

		// Food is dragged to the left end and then discarded with the neutral button, so the
		// server still holds 5.
		drag(food, 1f, 0f);
		Journeys.back(run);
		assertTrue(run.texts().toString(), run.texts().contains("You have made changes. Do you want to save them?"));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.waitFor(YoadActivity.class);
		assertEquals(Integer.valueOf(5), Servers.backend().user(id).interests.get("food_and_drink"));
	}

	@Test
	public void settings() {
		// Auto-login is turned off here. After a relaunch the app shows Welcome with empty login
		// fields. Once logged in again the toggle is off. Turning it back on makes the next
		// relaunch go straight to the inbox.
		AppRun run = Journeys.logIn();
		openSettings(run);
		run.click(R.id.settings_info_button);
		run.waitFor(AboutActivity.class);
		Journeys.back(run);
		run.waitFor(SettingsActivity.class);
		run.click(R.id.settings_notifications_button);
		run.waitFor(NotificationsSettingsActivity.class);
		Journeys.back(run);
		run.waitFor(SettingsActivity.class);
		run.click(R.id.conf_autologin);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);

		// close destroys every activity, as the system does before a new launch.
		run.close();
		run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_login);
		LoginActivity login = run.waitFor(LoginActivity.class);
		assertEquals("", text(login, R.id.editphone));
		assertEquals("", text(login, R.id.editpassword));
		Journeys.fillLogin(login, 0, Journeys.UK_PHONE, Journeys.UK_PASSWORD);
		run.click(R.id.ok_login);
		run.waitFor(MessagesInboxActivity.class);
		SettingsActivity settings = openSettings(run);
		assertFalse(((ToggleButton) settings.findViewById(R.id.conf_autologin)).isChecked());
		run.click(R.id.conf_autologin);
		Journeys.back(run);
		run.waitFor(YoadActivity.class);

		run.close();
		run = AppRun.launch();
		run.waitFor(MessagesInboxActivity.class);
	}

	@Test
	public void notificationSettings() {
		AppRun run = Journeys.register(0);
		String id = Journeys.userId();
		openSettings(run);
		run.click(R.id.settings_notifications_button);
		NotificationsSettingsActivity notifications = run.waitFor(NotificationsSettingsActivity.class);
		// a change left with "Don't save" is not kept
		((Spinner) notifications.findViewById(R.id.notif_settings_frequency_spinner)).setSelection(1);
		run.settle();
		Journeys.back(run);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.waitFor(SettingsActivity.class);
		// Frequency index 1 is saved as ONE_PER_DAY further on, so its absence here shows the
		// discarded change was not stored.
		assertFalse("ONE_PER_DAY".equals(run.top().getSharedPreferences("Qustodian", 0).getString("conf_notif_frequency", "")));
		run.click(R.id.settings_notifications_button);
		notifications = run.waitFor(NotificationsSettingsActivity.class);
		// Each click flips its toggle: sound ends false and vibration ends true, as the preference
		// checks below expect.
		run.click(R.id.conf_sound);
		run.click(R.id.conf_vibrate);
		// The range bars sit inside container views, so Journeys.find locates the RangeSeekBar
		// within each one.
		RangeSeekBar<?> weekday = Journeys.find(notifications.findViewById(R.id.range_monday_friday), RangeSeekBar.class);
		RangeSeekBar<?> weekend = Journeys.find(notifications.findViewById(R.id.range_weekend), RangeSeekBar.class);
		drag(weekday, 0f, 0.22f); // 12:00
		drag(weekday, 1f, 0.78f); // 18:00
		drag(weekend, 0f, 0.13f); // 11:00
		drag(weekend, 1f, 0.5f); // 15:00
		((Spinner) notifications.findViewById(R.id.notif_settings_frequency_spinner)).setSelection(1);
		run.settle();
		// The notifications screen saves through a button with the id userdata_save.
		run.click(R.id.userdata_save);
		run.waitFor(SettingsActivity.class);

		Backend.UserRecord server = Servers.backend().user(id);
		// The chosen hours and frequency must match on the server and in the local preferences.
		assertEquals("12-18 11-15 ONE_PER_DAY", server.weekdayHourStart + "-" + server.weekdayHourEnd + " "
				+ server.weekendHourStart + "-" + server.weekendHourEnd + " " + server.frequency);
		SharedPreferences prefs = run.top().getSharedPreferences("Qustodian", 0);
		assertFalse(prefs.getBoolean("conf_sound", true));
		assertTrue(prefs.getBoolean("conf_vibration", false));
		assertEquals("12 18 11 15 ONE_PER_DAY", prefs.getInt("conf_notif_weekday_hour_start", 0) + " "
				+ prefs.getInt("conf_notif_weekday_hour_end", 0) + " " + prefs.getInt("conf_notif_weekend_hour_start", 0) + " "
				+ prefs.getInt("conf_notif_weekend_hour_end", 0) + " " + prefs.getString("conf_notif_frequency", ""));
	}

	@Test
	public void notificationsOffAndOn() {
		AppRun run = Journeys.register(0);
		String id = Journeys.userId();
		openSettings(run);
		run.click(R.id.settings_notifications_button);
		NotificationsSettingsActivity notifications = run.waitFor(NotificationsSettingsActivity.class);
		// Turning off both the weekday and the weekend toggles disables the sound and frequency
		// controls. Saving then switches notifications off and empties the stored push
		// registration id.
		run.click(R.id.conf_monday_friday);
		run.click(R.id.conf_weekend);
		assertFalse(notifications.findViewById(R.id.conf_sound).isEnabled());
		assertFalse(notifications.findViewById(R.id.notif_settings_frequency_spinner).isEnabled());
		run.click(R.id.userdata_save);
		run.waitFor(SettingsActivity.class);
		SharedPreferences prefs = run.top().getSharedPreferences("Qustodian", 0);
		assertFalse(prefs.getBoolean("conf_toggleNotif", true));
		assertFalse(prefs.getBoolean("notificationPushActive", true));
		assertEquals("", prefs.getString("gcmPushRegistrationId", null));
		// The server's push id is kept so the test can show that re-enabling registers a different
		// one.
		String before = Servers.backend().user(id).pushRegistrationId;

		run.click(R.id.settings_notifications_button);
		notifications = run.waitFor(NotificationsSettingsActivity.class);
		assertFalse(((ToggleButton) notifications.findViewById(R.id.conf_monday_friday)).isChecked());
		run.click(R.id.conf_monday_friday);
		run.click(R.id.userdata_save);
		run.waitFor(SettingsActivity.class);
		assertTrue(prefs.getBoolean("conf_toggleNotif", false));
		// Push registration finishes later, so the preference is polled until it is non-empty,
		// then the server until it holds the same id.
		run.until(() -> prefs.getString("gcmPushRegistrationId", "").length() > 0);
		String push = prefs.getString("gcmPushRegistrationId", "");
		assertNotEquals(before, push);
		run.until(() -> push.equals(Servers.backend().user(id).pushRegistrationId));
	}

	@Test
	public void about() {
		AppRun run = Journeys.logIn();
		openSettings(run);
		run.click(R.id.settings_info_button);
		AboutActivity about = run.waitFor(AboutActivity.class);
		assertEquals("Version 2.2.6", text(about, R.id.about_version_text_view));
		run.click(R.id.help);
		run.waitFor(HelpActivity.class);
		Journeys.back(run);
		run.waitFor(AboutActivity.class);
		run.click(R.id.terms);
		// The terms and privacy links open the in-app browser; browserUrl returns the URL it was
		// given.
		assertEquals("https://m.service.example/public/terms.html?access_mode=thin_client&device_platform=300", browserUrl(run));
		Journeys.back(run);
		run.waitFor(AboutActivity.class);
		run.click(R.id.privacy);
		assertEquals("https://m.service.example/public/policy.html?access_mode=thin_client&device_platform=300", browserUrl(run));
		Journeys.back(run);
		run.waitFor(AboutActivity.class);
		run.click(R.id.about_button_support);
		// The support button starts a chooser wrapping a mailto intent whose data ends with the
		// support address as its to parameter.
		Intent chooser = run.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send e-mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:")
				&& mail.getDataString().endsWith("&to=support@mail.example"));
	}

	@Test
	public void inviteFriends() {
		AppRun run = Journeys.logIn();
		// Tab 2 is the invite screen.
		Journeys.selectTab(run, 2);
		run.waitFor(InviteFriendActivity.class);
		run.click(R.id.button_invite_app);
		Intent chooser = run.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text ends with the backend's URL and the invite path, so it follows whatever
		// address Servers.backend() reports.
		assertEquals("Join me on Rewards and get offers near you " + Servers.backend().url() + "/web/invite/1001",
				share.getStringExtra(Intent.EXTRA_TEXT));
		run.click(R.id.url_button);
		// Index 1 is used because index 0 already holds the share chooser from the invite button.
		assertEquals("http://uk.portal.example/users/my_yoad?force_web=1", run.outside.get(1).getDataString());
	}

	// ------------------------------------------------------------------ reading what the user sees

	/** A finger put down at one fraction of the view's width and lifted at another. */
	private static void drag(View view, float from, float to) {
		// The touch runs along the view's vertical middle. For example, with width 200, from 0.5
		// and to 1 give x0 100 and x1 200. If the view is not laid out, its width is 0 and every
		// event lands at x 0.
		float y = view.getHeight() / 2f, x0 = from * view.getWidth(), x1 = to * view.getWidth();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Five moves at 10 ms steps reach x1 on the last one. With the numbers above they fall at
		// 120, 140, 160, 180 and 200, and the lift comes at t + 60.
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** The URL the in-app browser in front was given; the page then loads. */
	private static String browserUrl(AppRun run) {
		OtherBrowserActivity browser = run.waitFor(OtherBrowserActivity.class);
		WebView web = (WebView) browser.findViewById(R.id.registerBrowser);
		// Robolectric's WebView records the URL without loading a page, so the page-finished
		// callback is called here to let the activity continue as after a load.
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return url;
	}

	/**
	 * Brackets keep empty fields visible as [], and a null field prints as [null].
	 */
	private static String serverData(String id) {
		Backend.UserRecord user = Servers.backend().user(id);
		return "[" + user.gender + "] [" + user.birthDate + "] [" + user.postcode + "]";
	}

	private static String dbData() {
		User user = Journeys.storedUser();
		return "[" + user.getGender() + "] [" + user.getBirthdate() + "] [" + user.getPostcode() + "]";
	}

	private static String text(Activity activity, int id) {
		// Throws if the id is missing from the activity or the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** My YoAd, then its Settings button. */
	private static SettingsActivity openSettings(AppRun run) {
		// Each call opens the YoAd tab first, so it works from any tab.
		Journeys.openYoad(run);
		run.click(R.id.yoad_settings_button);
		return run.waitFor(SettingsActivity.class);
	}
}
