/*
 * Robolectric tests for message screens opened from the inbox: options, info, checkbox, free-text
 * and video screens, plus the side menu's like and not-interested actions, terms and sharing. Each
 * test registers with messages through Journeys, opens a message by title, reads the userId extra
 * from the first screen's intent, walks the screens and then checks the transactions the backend
 * recorded for that user by type, message id, parameters and selections. tapMenu drives the drawer
 * menu, sent and find poll for the first record of a type, and selections flattens a record's
 * pairs into "[k=v, ...]" for comparison.
 */
package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListView;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.org.qustodian.activities.MessagesInboxActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.activities.ScreenCheckBoxActivity;
import com.org.qustodian.activities.ScreenInfoActivity;
import com.org.qustodian.activities.ScreenInputTextActivity;
import com.org.qustodian.activities.ScreenOptionsActivity;
import com.org.qustodian.activities.ScreenVideoActivity;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The message screens, reached from the inbox as a user reaches them. */
@RunWith(AppTestRunner.class)
public class ScreensJobsTest {

	@Test
	public void infoScreen() {
		AppRun run = Journeys.registerWithMessages();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The listener collects each MediaPlayer created from here on, so the info screen's sound
		// player can be found.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ScreenOptionsActivity options = Journeys.openMessage(run, "Your coffee, your size", ScreenOptionsActivity.class);
		String userId = options.getIntent().getStringExtra("userId");
		Journeys.button(options, "Small").performClick();
		ScreenInfoActivity info = run.waitFor(ScreenInfoActivity.class);
		assertTrue(run.texts().toString(), run.texts().contains("Small it is! Show this screen at the till for a free espresso."));
		assertNotNull(((ImageView) info.findViewById(R.id.screen_image_view)).getDrawable());
		assertTrue("the screen's sound plays", players.stream().anyMatch(MediaPlayer::isPlaying));
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		// The first outgoing intent is the browser opened when leaving the info screen.
		Intent browser = run.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Servers.backend().url() + "/web/coffeeco", browser.getDataString());
		// The type-13 record ties the click to message 101 and screen 1012.
		Backend.TransactionRecord clicked = sent(run, userId, 13);
		assertEquals(101, (int) clicked.messageId);
		assertEquals("1012", clicked.parameters.get("screen_id"));
	}

	@Test
	public void singleChoiceScreen() {
		AppRun run = Journeys.registerWithMessages();
		ScreenOptionsActivity options = Journeys.openMessage(run, "Your coffee, your size", ScreenOptionsActivity.class);
		String userId = options.getIntent().getStringExtra("userId");
		assertTrue(run.texts().contains("Which size do you usually order?"));
		// "Large" leads to screen 1013, passed as the screenIdToShow extra.
		Journeys.button(options, "Large").performClick();
		ScreenInfoActivity info = run.waitFor(ScreenInfoActivity.class);
		assertEquals(1013, info.getIntent().getIntExtra("screenIdToShow", 0));
		assertTrue(run.texts().toString(), run.texts().contains("Your CoffeeCo code is CC-8812. Show it at the till."));
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		Backend.TransactionRecord t = sent(run, userId, 7);
		assertEquals(101, (int) t.messageId);
		assertEquals("[11=2]", selections(t));
	}

	@Test
	public void checkboxScreen() {
		AppRun run = Journeys.registerWithMessages();
		ScreenCheckBoxActivity check = Journeys.openMessage(run, "Tell StyleHub what you like", ScreenCheckBoxActivity.class);
		String userId = check.getIntent().getStringExtra("userId");
		View next = check.findViewById(R.id.screen_next_button);
		// Next stays disabled until a box is ticked, and unticking the only box disables it again.
		assertFalse(next.isEnabled());
		checkBox(check, "Sporty").performClick();
		assertTrue(next.isEnabled());
		checkBox(check, "Sporty").performClick();
		assertFalse("Next only with a box ticked", next.isEnabled());
		// Sporty is ticked again before Casual, and the record keeps that order: "[21=3, 21=1]".
		checkBox(check, "Sporty").performClick();
		checkBox(check, "Casual").performClick();
		run.click(R.id.screen_next_button);
		run.waitFor(ScreenInputTextActivity.class);
		// Backing out of the text screen still sends the checkbox answers as type 8.
		Journeys.back(run);
		run.waitFor(MessagesInboxActivity.class);
		Backend.TransactionRecord t = sent(run, userId, 8);
		assertEquals(102, (int) t.messageId);
		assertEquals("in tick order", "[21=3, 21=1]", selections(t));
	}

	@Test
	public void freeTextScreen() {
		AppRun run = Journeys.registerWithMessages();
		ScreenCheckBoxActivity check = Journeys.openMessage(run, "Tell StyleHub what you like", ScreenCheckBoxActivity.class);
		String userId = check.getIntent().getStringExtra("userId");
		checkBox(check, "Smart").performClick();
		run.click(R.id.screen_next_button);
		ScreenInputTextActivity input = run.waitFor(ScreenInputTextActivity.class);
		assertTrue(run.texts().contains("What should we stock next?"));
		((EditText) input.findViewById(R.id.screen_edit_text)).setText("Tom & Jerry <tees>");
		run.click(R.id.screen_next_button);
		run.waitFor(ScreenInfoActivity.class);
		assertTrue(run.texts().contains("Thanks! This message will now be removed from your inbox."));
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		Backend.TransactionRecord t = sent(run, userId, 9);
		assertEquals(102, (int) t.messageId);
		assertEquals("as typed", "[22=Tom & Jerry <tees>]", selections(t));
	}

	@Test
	public void videoScreen() {
		AppRun run = Journeys.registerWithMessages();
		ScreenVideoActivity video = Journeys.openMessage(run, "Meet the MoveFast EV", ScreenVideoActivity.class);
		String userId = video.getIntent().getStringExtra("userId");
		assertTrue(run.texts().toString(), run.texts().contains("Loading video…"));
		// The loading dialog stays up until the video is ready, so the test waits for it to close.
		run.until(() -> run.dialog() == null);
		VideoView view = (VideoView) video.findViewById(R.id.VideoView);
		assertTrue(shadowOf(view).getVideoURIString().startsWith(Servers.backend().url() + "/media/promo.mp4?clip=1&"));
		assertTrue(view.isPlaying());
		run.click(R.id.media_player_video_next_btn);
		run.waitFor(ScreenInfoActivity.class);
		assertTrue(run.texts().contains("Book a free test drive at your nearest MoveFast dealer."));
		run.click(R.id.screen_next_button);
		run.waitFor(MessagesInboxActivity.class);
		// Type 17 and type 21 both carry screen 1031.
		assertEquals("1031", sent(run, userId, 17).parameters.get("screen_id"));
		assertEquals("1031", sent(run, userId, 21).parameters.get("screen_id"));
		assertEquals(Servers.backend().url() + "/web/movefast", run.outside.get(0).getDataString());
	}

	@Test
	public void videoScreenSkipAndOffline() {
		AppRun run = Journeys.registerWithMessages();
		// The connection is off before the video screen opens, so its error dialog shows instead
		// of loading.
		Journeys.setOnline(false);
		ScreenVideoActivity offline = Journeys.openMessage(run, "Meet the MoveFast EV", ScreenVideoActivity.class);
		String userId = offline.getIntent().getStringExtra("userId");
		assertTrue(run.texts().contains("The video needs an Internet connection."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Retry recreates the screen, so the test waits for a different activity and checks it is
		// again a video screen.
		run.until(() -> run.current() != offline);
		assertTrue("Retry opens the same screen", run.current() instanceof ScreenVideoActivity);
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.waitFor(ScreenInfoActivity.class);
		Journeys.back(run);
		Journeys.setOnline(true);
		Journeys.openMessage(run, "Meet the MoveFast EV", ScreenVideoActivity.class);
		assertTrue(run.texts().contains("Loading video…"));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.waitFor(ScreenInfoActivity.class);
		Journeys.back(run);
		assertEquals("1031", sent(run, userId, 21).parameters.get("screen_id"));
	}

	@Test
	public void likeAndNotInterested() {
		AppRun run = Journeys.registerWithMessages();
		ScreenInfoActivity info = Journeys.openMessage(run, "Weekend breaks from £99", ScreenInfoActivity.class);
		String userId = info.getIntent().getStringExtra("userId");
		// This message hides its share button.
		assertFalse("not shareable", info.findViewById(R.id.screen_share_button).isShown());
		tapMenu(run, "I like it");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		DrawerLayout drawer = (DrawerLayout) info.findViewById(R.id.drawer_layout);
		// The like action closes the drawer; tapMenu only opens it when closed, so this waits
		// until it has closed.
		run.until(() -> Journeys.drawFrame(info) && !drawer.isDrawerOpen(Gravity.START));
		// "Not interested" opens a second level whose reason row sends the answer and returns to
		// the inbox.
		tapMenu(run, "Not interested");
		tapMenu(run, "Because of the category Travel");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		run.waitFor(MessagesInboxActivity.class);
		Journeys.openMessage(run, "Weekend breaks from £99", ScreenInfoActivity.class);
		tapMenu(run, "Not interested");
		tapMenu(run, "Because of the brand SunTravel");
		run.waitFor(MessagesInboxActivity.class);
		Journeys.openMessage(run, "Weekend breaks from £99", ScreenInfoActivity.class);
		tapMenu(run, "Not interested");
		tapMenu(run, "Other reason");
		// "Other reason" opens a dialog whose send button is enabled only once text is typed.
		Dialog dialog = run.dialog();
		Button send = (Button) dialog.findViewById(R.id.invite_friend_send_btn);
		assertFalse("Send only with text", send.isEnabled());
		((EditText) dialog.findViewById(R.id.invite_friend_number_text)).setText("Too far & too dear");
		assertTrue(send.isEnabled());
		send.performClick();
		run.waitFor(MessagesInboxActivity.class);
		// find returns the first type-20 record, which belongs to message 104.
		assertEquals(104, (int) sent(run, userId, 20).messageId);
		run.until(() -> notInterested(userId).size() == 3);
		// The three type-6 records keep the order the reasons were given.
		assertEquals("[[1=Travel], [2=SunTravel], [3=Too far & too dear]]", notInterested(userId).toString());
	}

	@Test
	public void shareAndTerms() {
		AppRun run = Journeys.registerWithMessages();
		ScreenOptionsActivity options = Journeys.openMessage(run, "Your coffee, your size", ScreenOptionsActivity.class);
		String userId = options.getIntent().getStringExtra("userId");
		run.click(R.id.screen_terms_button);
		assertTrue(run.texts().toString(), run.texts().contains("Terms and conditions"));
		assertTrue(run.texts().contains("One coffee per customer. Participating CoffeeCo shops only. Ends 31/12/2037."));
		((AlertDialog) run.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.click(R.id.screen_share_button);
		Intent chooser = run.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Free coffee at CoffeeCo with Rewards " + Servers.backend().url() + "/web/share/101", share.getStringExtra(Intent.EXTRA_TEXT));
		Journeys.back(run);
		run.waitFor(MessagesInboxActivity.class);
		// Leaving the message with back records type 20 for message 101.
		assertEquals(101, (int) sent(run, userId, 20).messageId);
	}

	// ------------------------------------------------------------------ the user's ways

	/** In the message screen: opens the side menu if closed, then taps its row with this text. */
	private static void tapMenu(AppRun run, String text) {
		Activity screen = run.current();
		DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
		ExpandableListView menu = (ExpandableListView) screen.findViewById(R.id.left_drawer);
		// The menu button is only clicked when the drawer is closed, since a click on an open
		// drawer would not open it.
		if (!drawer.isDrawerOpen(menu))
			run.click(R.id.screen_drawer_button);
		// Frames are drawn until the drawer is open and the row is laid out, so the row can be
		// found.
		run.until(() -> Journeys.drawFrame(screen) && drawer.isDrawerOpen(menu) && row(menu, text) != null);
		View row = row(menu, text);
		// getPositionForView gives the row's flat position, which performItemClick needs with the
		// item id.
		int position = menu.getPositionForView(row);
		menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
		run.settle();
	}

	private static View row(ExpandableListView menu, String text) {
		// Only laid-out children are searched; null means no row has that text yet.
		for (int i = 0; i < menu.getChildCount(); i++)
			if (Journeys.texts(menu.getChildAt(i)).contains(text))
				return menu.getChildAt(i);
		return null;
	}

	/** The selections of the not-interested transactions (6) the stand-in received, in order. */
	private static List<String> notInterested(String userId) {
		List<String> found = new ArrayList<String>();
		// Records keep the order the backend received them.
		for (Backend.TransactionRecord t : Servers.backend().user(userId).transactions)
			if (t.type == 6)
				found.add(selections(t));
		return found;
	}

	private static CheckBox checkBox(Activity activity, String text) {
		return (CheckBox) Journeys.button(activity, text);
	}

	/** Waits for a transaction of this type to reach the stand-in. */
	private static Backend.TransactionRecord sent(AppRun run, String userId, int type) {
		// Polls until the type arrives; find then returns the first record of that type, so a
		// repeated type yields the earliest.
		run.until(() -> find(userId, type) != null);
		return find(userId, type);
	}

	private static Backend.TransactionRecord find(String userId, int type) {
		for (Backend.TransactionRecord t : Servers.backend().user(userId).transactions)
			if (t.type == type)
				return t;
		return null;
	}

	private static String selections(Backend.TransactionRecord t) {
		List<String> s = new ArrayList<String>();
		// Each selection is a key and value pair, printed as "key=value" in record order.
		for (String[] x : t.selections)
			s.add(x[0] + "=" + x[1]);
		return s.toString();
	}
}
