package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.OffersActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.ScreenCheckBoxActivity;
import com.org.qustodian.activities.ScreenInfoActivity;
import com.org.qustodian.activities.ScreenInputTextActivity;
import com.org.qustodian.activities.ScreenOptionsActivity;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.BadgeTabWidget;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Tabs, the inbox, opening and deleting messages, transactions and pushes. */
@RunWith(AppTestRunner.class)
public class InboxJobsTest {

	private final Backend backend = Servers.backend();

	/** The Inbox badge counts the unread messages; the Offers badge comes after 5 days without viewing offers. */
	@Test
	public void tabBadges() {
		final AppRun run = Journeys.register();
		final BadgeTabWidget tabs = (BadgeTabWidget) run.top().findViewById(android.R.id.tabs);
		// The Inbox badge waits for 4, the unread count of the four messages a new user gets.
		run.until(() -> tabs.getBadgeNumAtIndex(0) == 4);
		assertEquals("Your coffee, your size", Journeys.shownTitle(run));
		Journeys.openMessage(run, "Weekend breaks from £99", ScreenInfoActivity.class);
		// Leaving the first screen through Next is what counts the message as read, which drops
		// the badge from 4 to 3 below.
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		run.until(() -> tabs.getBadgeNumAtIndex(0) == 3);

		assertEquals(0, tabs.getBadgeNumAtIndex(1));
		Journeys.selectTab(run, 1);
		// Visiting the Offers tab stores the viewing time under lastOffersTime, which the next
		// lines read back and move.
		run.waitFor(OffersActivity.class);
		Journeys.selectTab(run, 0);
		// five days pass (the device's wall clock, which the host does not move): offers last seen then
		long seen = app().getSharedPreferences("Qustodian", 0).getLong("lastOffersTime", 0);
		// The stored time moves back by Duration.ofDays(5), that is 432,000,000 ms; commit()
		// writes synchronously, so the app sees the older value at the next tab change.
		app().getSharedPreferences("Qustodian", 0).edit().putLong("lastOffersTime", seen - Duration.ofDays(5).toMillis()).commit();
		// Moving to another tab and back to the inbox makes the app check the time again, so the
		// Offers badge shows 1.
		Journeys.selectTab(run, 2);
		Journeys.selectTab(run, 0);
		run.until(() -> tabs.getBadgeNumAtIndex(1) == 1);
		Journeys.selectTab(run, 1);
		// Viewing offers again clears the badge.
		run.until(() -> tabs.getBadgeNumAtIndex(1) == 0);
	}

	/** A sync sends the stored messages, stores the new and changed ones and shows them. */
	@Test
	public void inboxSync() {
		final AppRun run = Journeys.registerWithMessages();
		String id = Journeys.userId();
		backend.target(id, 105);
		backend.revise(id, 104);
		run.background();
		run.foreground();
		run.until(() -> run.texts().contains("1 new message"));
		// Only the changed 104 and the new 105 come back from the sync; the unchanged stored
		// messages are not sent again.
		assertEquals(List.of(104, 105), backend.user(id).messagesSent);
		// The new message is shown first and the carousel grows from four to five.
		assertTrue(run.texts().toString(), run.texts().contains("1 of 5"));
		assertEquals("Your CoffeeCo code is ready", Journeys.shownTitle(run));
		assertEquals(5, Journeys.flipper(run).getChildCount());
		assertEquals(5, Journeys.gallery(run).getCount());
		// Each stored message must have its brand icon, its message icon and its screen images
		// stored as media files; images with no URL or with "LK" in their name are not checked
		// here.
		for (Message m : new ActionExecute(app()).GetAllMessagesFromDB(app())) {
			assertStored(m.getScreenHeader().getBrandIcon());
			assertStored(m.getScreenHeader().getMessageIcon());
			for (Screen s : m.getScreens())
				if (!s.getImage().getUrl().isEmpty() && !s.getImage().getName().contains("LK"))
					assertStored(s.getImage());
		}

		run.background();
		run.foreground();
		run.until(() -> run.texts().contains("No new messages"));
		assertEquals(List.of(), backend.user(id).messagesSent);

		Journeys.setOnline(false);
		run.background();
		run.foreground();
		// With no network the sync ends with "Offline" in the status strip.
		run.until(() -> run.texts().contains("Offline"));
	}

	/** A fling on the preview and a pick in the brand gallery move both together. */
	@Test
	public void browseMessages() {
		final AppRun run = Journeys.registerWithMessages();
		// A fling to the left moves on one message, and the gallery and the flipper follow: index
		// 0 to 1, "2 of 4".
		fling(run, Journeys.shownPreview(run), -400);
		run.until(() -> run.texts().contains("2 of 4"));
		assertEquals(1, Journeys.gallery(run).getSelectedItemPosition());
		assertEquals(1, Journeys.flipper(run).getDisplayedChild());

		// the pick: the gallery selects the brand (a finger's tap starts its scroll animation, which hangs this host)
		Journeys.gallery(run).setSelection(3);
		// Selecting gallery item 3 shows the fourth message in the flipper too.
		run.until(() -> run.texts().contains("4 of 4"));
		assertEquals(3, Journeys.flipper(run).getDisplayedChild());

		// A fling to the right goes back one, from 3 of 4 to 3 of 4's neighbour, index 2.
		fling(run, Journeys.shownPreview(run), 400);
		run.until(() -> run.texts().contains("3 of 4"));
		assertEquals(2, Journeys.gallery(run).getSelectedItemPosition());
		assertEquals(2, Journeys.flipper(run).getDisplayedChild());
	}

	/** A tap downloads what the message lacks, fetches its lookup text, marks it read and opens its first screen. */
	@Test
	public void openMessage() {
		final AppRun run = Journeys.registerWithMessages();
		final String id = Journeys.userId();
		backend.target(id, 105);
		run.background();
		run.foreground();
		// After this sync the new message 105 is shown first, "1 of 5".
		run.until(() -> run.texts().contains("1 of 5"));
		assertEquals("Your CoffeeCo code is ready", Journeys.shownTitle(run));
		ScreenInfoActivity screen = Journeys.openMessage(run, "Your CoffeeCo code is ready", ScreenInfoActivity.class);
		// its lookup image was not there: it was fetched behind the download dialog
		assertTrue(shownProgress("Downloading the message…"));
		// The screen shows the lookup text fetched when the message was opened.
		assertTrue(run.texts().toString(), run.texts().contains("Your CoffeeCo code is CC-8812. Show it at the till."));
		assertNotNull(((ImageView) screen.findViewById(R.id.screen_image_view)).getDrawable());
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		run.until(() -> sent(id, 105, 3) != null);
		Journeys.showMessage(run, "Your CoffeeCo code is ready");
		// The read message now sits at 5 of 5, where before it was 1 of 5.
		assertTrue(run.texts().toString(), run.texts().contains("5 of 5") && run.texts().contains("Read"));
	}

	/** Delete asks Yes/No and removes the message; a screen with a delete action removes its message. */
	@Test
	public void deleteMessage() {
		final AppRun run = Journeys.registerWithMessages();
		final String id = Journeys.userId();
		Journeys.showMessage(run, "Weekend breaks from £99");
		run.click(R.id.delete_button);
		assertTrue(run.texts().toString(), run.texts().contains("Delete this message?"));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.settle();
		// No keeps the message: it is still shown as 4 of 4.
		assertTrue(run.texts().toString(), run.texts().contains("4 of 4"));
		assertEquals("Weekend breaks from £99", Journeys.shownTitle(run));
		run.click(R.id.delete_button);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Yes removes it: the carousel and the status strip both count 3.
		run.until(() -> counts(run, 3));
		assertTrue(!Journeys.titles(run).contains("Weekend breaks from £99"));
		// The row stays in MESSAGE with deleted set to 1; a removed row would give -1.
		assertEquals(1, deletedFlag(104));

		// This message's screens end in a delete action: one box ticked, a text entered, then the
		// info screen's Next.
		ScreenCheckBoxActivity boxes = Journeys.openMessage(run, "Tell StyleHub what you like", ScreenCheckBoxActivity.class);
		((ViewGroup) boxes.findViewById(R.id.screen_check_rel_layout_group)).findViewById(0).performClick();
		run.click(R.id.screen_next_button);
		ScreenInputTextActivity input = run.waitFor(ScreenInputTextActivity.class);
		((EditText) input.findViewById(R.id.screen_edit_text)).setText("Hats");
		run.click(R.id.screen_next_button);
		run.waitFor(ScreenInfoActivity.class);
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		// Back in the inbox the message is gone: 3 become 2.
		run.until(() -> counts(run, 2));
		assertTrue(!Journeys.titles(run).contains("Tell StyleHub what you like"));
		assertEquals(1, deletedFlag(102));
		// The delete action also sends a type-12 transaction for message 102.
		run.until(() -> sent(id, 102, 12) != null);
	}

	/** The transactions reach the stand-in with the user's values, are cleared from the DB, and survive a restart. */
	@Test
	public void transactionsSurviveRestart() throws Exception {
		AppRun run = Journeys.registerAndConfirm(0);
		final String id = Journeys.userId();
		Journeys.selectTab(run, 0);
		// An effectively final copy for the lambdas, as run is reassigned at the relaunch.
		final AppRun first = run;
		run.until(() -> first.current() instanceof MessagesInboxActivity && first.texts().contains("1 of 4"));
		// The transactions of registration and confirmation are delivered and then cleared from
		// the TRANSACTIONS table.
		run.until(() -> storedTransactions() == 0);

		Journeys.setOnline(false);
		ScreenOptionsActivity options = Journeys.openMessage(run, "Your coffee, your size", ScreenOptionsActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("Which size do you usually order?"));
		Journeys.button(options, "Large").performClick();
		run.waitFor(ScreenInfoActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("Your CoffeeCo code is CC-8812. Show it at the till."));
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		run.until(() -> first.texts().contains("Offline"));
		assertEquals(null, sent(id, 101, 7));
		assertTrue(storedTransactions() >= 4);

		// the app is closed and started again, online: nothing of the old process stays in memory
		run.background();
		// The TransactionManager singleton is reset by reflection so the relaunched app builds a
		// new one, as a new process would; without this the old instance and its state would carry
		// over.
		Field instance = TransactionManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Journeys.setOnline(true);
		run = AppRun.launch();
		run.waitFor(MessagesInboxActivity.class);
		// Back online, the stored transactions are sent from the table: the option's type-7
		// transaction arrives with the user's selection.
		run.until(() -> sent(id, 101, 7) != null);
		Backend.TransactionRecord picked = sent(id, 101, 7);
		assertEquals("11", picked.selections.get(0)[0]);
		assertEquals("2", picked.selections.get(0)[1]);
		assertNotNull(sent(id, 101, 3));
		// Screen transactions have type 5 and carry the screen id as a parameter.
		assertEquals("1011", sentScreen(id, 1011).parameters.get("screen_id"));
		assertNotNull(sentScreen(id, 1013));
		// Once delivered, the table is empty again.
		run.until(() -> storedTransactions() == 0);
	}

	/** A push reaches the receiver and the service: a notification in the background, a refresh in front. */
	@Test
	public void receivePush() throws Exception {
		final AppRun run = Journeys.registerWithMessages();
		String id = Journeys.userId();
		backend.target(id, 105);
		push("105", "Your code is ready");
		// In front, a push for 105 refreshes the inbox instead of posting a notification.
		run.until(() -> run.texts().contains("1 of 5"));
		assertEquals("Your CoffeeCo code is ready", Journeys.shownTitle(run));

		run.background();
		backend.target(id, 106);
		push("106", "Open day on Saturday");
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// In the background a push posts notification id 1, titled with the count of new messages.
		run.until(() -> {
			Notification n = shadowOf(notifications).getNotification(1);
			return n != null && "Rewards Inbox (1)".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		});
		Notification n = shadowOf(notifications).getNotification(1);
		// With one new message, the text is the push's own message.
		assertEquals("Open day on Saturday", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The notification's intent opens the inbox, which syncs and shows the new message first.
		n.contentIntent.send();
		run.waitFor(MessagesInboxActivity.class);
		run.until(() -> run.texts().contains("1 of 6"));
		assertEquals("MoveFast open day on Saturday", Journeys.shownTitle(run));
	}

	/** Push rules: only pushed ids not stored yet count; the text depends on the count; the sound is the app's. */
	@Test
	public void pushCountsUnknownMessages() throws Exception {
		final AppRun run = Journeys.registerWithMessages();
		run.background();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		push("101", "Old news");
		run.settle();
		// A push for a message already stored posts nothing.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// Ids are separated by commas with spaces around them; 101 is stored, so only 105 and 106
		// count, and an empty message gives the "You have N new messages" text.
		push("101, 105 ,106", "");
		run.settle();
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("Rewards Inbox (2)", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("You have 2 new messages", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The sound is the app's raw resource, addressed by its android.resource URI.
		assertEquals(Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.notif_sound), n.sound);

		push("105", "");
		run.settle();
		n = shadowOf(notifications).getNotification(1);
		assertEquals("Rewards Inbox (1)", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("You have 1 new message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// A later push replaces notification 1 with its own count, 1 and the singular text, rather
		// than adding to the earlier 2.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	// ------------------------------------------------------------------------------------ helpers

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The carousel holds n messages, and the status strip counts them. */
	static boolean counts(AppRun run, int n) {
		// The comma after n keeps " of 3" from matching " of 30".
		return Journeys.titles(run).size() == n && run.texts().toString().contains(" of " + n + ",");
	}

	/** A quick sideways swipe over the view, dx pixels (negative: to the left). */
	static void fling(AppRun run, View view, int dx) {
		long down = SystemClock.uptimeMillis();
		// Starting at 450 for a leftward fling and 50 for a rightward one keeps a 400 px swipe
		// inside 50..450; for dx = -400 the moves go to 370, 290, 210 and 130 and the finger lifts
		// at 50.
		int x = dx < 0 ? 450 : 50;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, 100, 0));
	}

	/** GCM delivers a push to the app: an ordered broadcast of RECEIVE for the package. */
	static void push(String msgIds, String message) {
		// The receiver reads the comma-separated ids from msgIds and the text from message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.setPackage(app().getPackageName()).putExtra("msgIds", msgIds).putExtra("message", message);
		// Ordered broadcast with the package's C2D_MESSAGE permission, so only receivers holding
		// it get the push.
		app().sendOrderedBroadcast(push, app().getPackageName() + ".permission.C2D_MESSAGE");
	}

	/** The transaction of this type and message the stand-in received, or null. */
	Backend.TransactionRecord sent(String userId, int messageId, int type) {
		for (Backend.TransactionRecord t : backend.user(userId).transactions)
			if (t.type == type && t.messageId != null && t.messageId == messageId)
				return t;
		return null;
	}

	/**
	 * The first type-5 (screen) transaction whose screen_id parameter equals this screen id as
	 * text, or null.
	 */
	Backend.TransactionRecord sentScreen(String userId, int screenId) {
		for (Backend.TransactionRecord t : backend.user(userId).transactions)
			if (t.type == 5 && String.valueOf(screenId).equals(t.parameters.get("screen_id")))
				return t;
		return null;
	}

	static void assertStored(MultimediaResource resource) {
		// Fails, naming the resource, when no readable media path is returned for it.
		assertNotNull(resource.getName(), FileUtils.getInstance(app()).getMediaPathForReading(resource));
	}

	/** A progress dialog with this text was shown. */
	static boolean shownProgress(String text) {
		// Goes over every dialog shown so far, so a progress dialog already dismissed still
		// counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && text.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())))
				return true;
		return false;
	}

	static SQLiteDatabase db() {
		// A new read-only connection to the app's database on each call; the callers close it with
		// try-with-resources.
		return SQLiteDatabase.openDatabase(app().getDatabasePath("qustodian.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	static int storedTransactions() {
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select count(*) from TRANSACTIONS", null)) {
			// count(*) always returns one row, so moveToFirst needs no check.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	static int deletedFlag(int messageId) {
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select deleted from MESSAGE where idMessage = ?", new String[] {String.valueOf(messageId)})) {
			// -1 when no row has this id, so a missing message differs from a flag of 0.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}
