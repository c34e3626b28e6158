package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.org.qustodian.activities.ConfirmActivity;
import com.org.qustodian.activities.EnterCodeActivity;
import com.org.qustodian.activities.LoginActivity;
import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.RegistrationTutorialActivity;
import com.org.qustodian.activities.WelcomeActivity;
import com.org.qustodian.activities.YoadActivity;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.ContentViewFlipper;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.standin.Servers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The user's ways into the app that several tests begin with, and the parts of the device they set. */
final class Journeys {

	/** The stand-in's seed users (stubs/content/content.xml). */
	static final String UK_PHONE = "07700900123", UK_PASSWORD = "secret1";

	private Journeys() {
	}

	// ------------------------------------------------------------------ the user's ways in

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

	/** The UK seed user, logged in. */
	static AppRun logIn() {
		return logIn(0, UK_PHONE, UK_PASSWORD);
	}

	static void fillLogin(LoginActivity login, int country, String phone, String password) {
		((Spinner) login.findViewById(R.id.country_spinner)).setSelection(country);
		type(login, R.id.editphone, phone);
		type(login, R.id.editpassword, password);
	}

	/** A new anonymous user in the first country (UK), up to the inbox. */
	static AppRun register() {
		return register(0);
	}

	/** From a fresh install: Register, the country (0 UK, 1 Spain), Accept, the tutorial until Skip, up to the inbox. */
	static AppRun register(int country) {
		AppRun run = AppRun.launch();
		run.waitFor(WelcomeActivity.class);
		run.click(R.id.welcome_btn_register);
		AlertDialog dialog = (AlertDialog) run.dialog();
		find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(country);
		run.settle();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		final RegistrationTutorialActivity tutorial = run.waitFor(RegistrationTutorialActivity.class);
		run.until(() -> tutorial.findViewById(R.id.skip_button).isEnabled());
		run.click(R.id.skip_button);
		run.waitFor(MessagesInboxActivity.class);
		return run;
	}

	/** A new anonymous UK user, up to the inbox with the stand-in's four messages. */
	static AppRun registerWithMessages() {
		final AppRun run = register();
		run.until(() -> run.texts().contains("1 of 4"));
		return run;
	}

	/** A new user of the country, registered, then confirmed from the My YoAd tab with a new phone number. */
	static AppRun registerAndConfirm(int country) {
		AppRun run = register(country);
		openYoad(run);
		confirm(run, newPhone(country));
		return run;
	}

	/** On the My YoAd tab of an anonymous user: Confirm, the number and a password, Yes, the code from the SMS. */
	static void confirm(AppRun run, String phone) {
		run.click(R.id.yoad_confirm_button);
		ConfirmActivity confirm = run.waitFor(ConfirmActivity.class);
		type(confirm, R.id.register_phone, phone);
		type(confirm, R.id.register_password, "pass1234");
		run.click(R.id.ok_confirm);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EnterCodeActivity enterCode = run.waitFor(EnterCodeActivity.class);
		type(enterCode, R.id.entercode_codetext, lastCode(phone));
		run.click(R.id.entercode_register);
		run.waitFor(YoadActivity.class);
	}

	/** A mobile number no other test uses: "07" and nine digits (UK, country 0) or "6" and eight (Spain, 1). */
	static String newPhone(int country) {
		String digits = String.format("%09d", Math.abs(System.nanoTime()) % 1000000000L);
		return country == 0 ? "07" + digits : "6" + digits.substring(1);
	}

	/** The codes the stand-in sent to this number by SMS, oldest first. */
	static List<String> codesTo(String phone) {
		String mark = phone + ": code ";
		List<String> codes = new ArrayList<String>();
		for (String sms : Servers.backend().smsLog())
			if (sms.contains(mark))
				codes.add(sms.substring(sms.indexOf(mark) + mark.length()));
		return codes;
	}

	static String lastCode(String phone) {
		List<String> codes = codesTo(phone);
		assertFalse("no code sent to " + phone, codes.isEmpty());
		return codes.get(codes.size() - 1);
	}

	/** The user stored on the device. */
	static User storedUser() {
		return new ActionExecute(RuntimeEnvironment.getApplication()).GetUserFromDB();
	}

	static String userId() {
		return storedUser().getId();
	}

	// ------------------------------------------------------------------ the tabs and the inbox

	/** The user touches a tab of MainTabActivity (0 inbox, 1 offers, 2 invite, 3 My YoAd). */
	static void selectTab(AppRun run, int index) {
		((TabActivity) run.top()).getTabWidget().getChildTabViewAt(index).performClick();
		run.settle();
	}

	/** The My YoAd tab, once its amount has loaded. */
	static YoadActivity openYoad(AppRun run) {
		selectTab(run, 3);
		final YoadActivity yoad = run.waitFor(YoadActivity.class);
		run.until(() -> yoad.findViewById(R.id.yoad_amount_title).getVisibility() == View.VISIBLE);
		return yoad;
	}

	static ContentViewFlipper flipper(AppRun run) {
		return (ContentViewFlipper) run.current().findViewById(R.id.inbox_messages_view_flipper);
	}

	static Gallery gallery(AppRun run) {
		return (Gallery) run.current().findViewById(R.id.inbox_gallery_brands);
	}

	static ImageView shownPreview(AppRun run) {
		return (ImageView) ((ViewGroup) flipper(run).getCurrentView()).getChildAt(0);
	}

	static String shownTitle(AppRun run) {
		return ((TextView) ((ViewGroup) flipper(run).getCurrentView()).getChildAt(1)).getText().toString();
	}

	/** The titles in the inbox's carousel, in order. */
	static List<String> titles(AppRun run) {
		List<String> titles = new ArrayList<String>();
		ContentViewFlipper flipper = flipper(run);
		for (int i = 0; i < flipper.getChildCount(); i++)
			titles.add(((TextView) ((ViewGroup) flipper.getChildAt(i)).getChildAt(1)).getText().toString());
		return titles;
	}

	/** In the inbox: picks the message's brand in the gallery, and waits for its preview. */
	static void showMessage(final AppRun run, final String title) {
		assertTrue(title + " not in the inbox: " + titles(run), titles(run).contains(title));
		gallery(run).setSelection(titles(run).indexOf(title));
		run.until(() -> shownTitle(run).equals(title));
	}

	/** In the inbox: shows the message, taps its preview, and waits for its first screen. */
	static <T extends Activity> T openMessage(AppRun run, String title, Class<T> screen) {
		run.waitFor(MessagesInboxActivity.class);
		showMessage(run, title);
		tap(shownPreview(run), 0.5f);
		return run.waitFor(screen);
	}

	// ------------------------------------------------------------------ the device

	private static NetworkInfo network;

	/** Offline as a phone is: no active network, its mobile network there but disconnected; online again as before. */
	static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(online ? network : null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Offline as a tablet with Wi-Fi alone is: no active network and no mobile network at all. */
	static void setOfflineWithoutMobile() {
		setOnline(false);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** A finger's tap at a point of the view, given as a fraction of its height. */
	static void tap(View view, float atHeight) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() * atHeight;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Back, pressed and released: a dialog shown on the press has the focus when the key goes up. */
	static void back(AppRun run) {
		Activity front = run.current();
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (run.dialog() != null)
			run.dialog().dispatchKeyEvent(up);
		else
			front.dispatchKeyEvent(up);
		run.settle();
	}

	/**
	 * Draws the screen as the device does on each frame: a drawer slides in computeScroll,
	 * which only drawing calls, and Robolectric does not draw.
	 */
	static boolean drawFrame(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		return true;
	}

	// ------------------------------------------------------------------ reading and filling the screen

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The texts shown in a view and its children. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The one button of the screen that says this text. */
	static Button button(Activity activity, String text) {
		List<Button> found = new ArrayList<Button>();
		collectButtons(activity.getWindow().getDecorView(), text, found);
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	private static void collectButtons(View view, String text, List<Button> found) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			found.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectButtons(((ViewGroup) view).getChildAt(i), text, found);
	}

	/** The first view of this type in the view and its children, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
