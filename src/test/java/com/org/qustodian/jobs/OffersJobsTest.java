/*
 * Robolectric tests that drive the offers tab as a user would, by placing a simulated GPS fix,
 * registering through Journeys and opening the tab, then browsing, paging, filtering by drawer
 * category, searching, opening an offer's detail and maps, and coping with location off or no
 * connection. Each test polls with AppRun.until until the screen reaches the expected state, then
 * compares rows, map markers, the intents collected in run.outside and the transactions recorded
 * by Servers.backend() for the user. The helpers at the bottom turn lists and maps into comparable
 * strings and synthesise touches and drags. The sent helper leaves the inbox tab in front, so a
 * test that goes on afterwards reopens the offers tab first, as offerDetail does.
 */
package com.org.qustodian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.org.qustodian.activities.MapActivity;
import com.org.qustodian.activities.OfferDetailActivity;
import com.org.qustodian.activities.OffersActivity;
import com.org.qustodian.activities.R;
import com.org.qustodian.run.AppRun;
import com.org.qustodian.run.AppTestRunner;
import com.org.qustodian.standin.Backend;
import com.org.qustodian.standin.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class OffersJobsTest {

	/** Near the stand-in's London offers: 201..206 lie within 3 km, 207 and 208 farther. */
	static final double LAT = 51.50, LNG = -0.12;

	@Test
	public void browseOffers() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final ListView list = openOffersTab(run).getListView();
		// The first page holds three offers; rows only reads laid-out children, so this waits
		// until the adapter has filled them.
		run.until(() -> rows(list).size() == 3);
		List<String> page1 = rows(list);
		assertEquals(Arrays.asList("Spa day for two £35 - 50%", "Half-price trainers £45 - 50%", "Weekend in Bath £99 - 29%"), page1);
		// Images arrive after the text, so this waits until each of the three rows' p_img holds a
		// BitmapDrawable.
		run.until(() -> imagesShown(list) == 3);

		// at the end of the list the next page comes, below the first
		swipeUp(run, list);
		// getCount includes footer views, so the loading row is subtracted; 6 items means the
		// second page of three was appended.
		run.until(() -> list.getCount() - list.getFooterViewsCount() == 6);
		// rows only sees children laid out now, and after scrolling the first rows may have left
		// the screen, so titles seen across both swipes are gathered in a set that also drops rows
		// seen twice.
		Set<String> seen = new LinkedHashSet<String>(page1);
		swipeUp(run, list);
		run.settle();
		seen.addAll(rows(list));
		// The set is the failure message, so a wrong count shows which titles were seen.
		assertEquals(seen.toString(), 6, seen.size());
		assertTrue(seen.toString(), seen.contains("2x1 coffee £4 - 50%") && seen.contains("30% off any pizza £8 - 30%"));

		// the last page is in: no loading row is left, and the last row opens its offer
		assertEquals(0, list.getFooterViewsCount());
		// After the second swipe the list is at its end, so the last laid-out child is the last
		// offer.
		View last = list.getChildAt(list.getChildCount() - 1);
		String title = ((TextView) last.findViewById(R.id.prod_title)).getText().toString();
		tapRow(run, list, title);
		assertTrue(texts(run.waitFor(OfferDetailActivity.class)).contains(title));
	}

	@Test
	public void browseOffersWithNoneNear() {
		// This position is far from the offers near LAT/LNG, so the tab should show its empty
		// message and no rows.
		placeDevice(53.48, -2.24);
		AppRun run = Journeys.register();
		final OffersActivity offers = openOffersTab(run);
		run.until(() -> texts(offers).contains("There are no offers near you."));
		assertEquals(0, offers.getListView().getCount());
	}

	@Test
	public void filterByCategory() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final OffersActivity offers = openOffersTab(run);
		final ListView list = offers.getListView();
		run.until(() -> rows(list).size() == 3);

		final ListView drawer = openDrawer(run);
		// The drawer's categories load separately, so this waits for all six rows before comparing
		// them.
		run.until(() -> Journeys.texts(drawer).size() == 6);
		assertEquals(Arrays.asList("All offers", "My favourites", "Food & drink", "Fashion", "Travel & leisure", "Motoring"), Journeys.texts(drawer));

		tapRow(run, drawer, "Food & drink");
		// Waiting only for three rows would pass at once on the old page, so it also waits for the
		// pizza row, which the first page lacks.
		run.until(() -> rows(list).size() == 3 && rows(list).contains("30% off any pizza £8 - 30%"));
		assertEquals(Arrays.asList("Spa day for two £35 - 50%", "2x1 coffee £4 - 50%", "30% off any pizza £8 - 30%"), rows(list));

		tapRow(run, drawer, "My favourites");
		run.until(() -> texts(offers).contains("You have no favourites yet."));

		// sent switches to the inbox tab so queued transactions go out, then returns the latest
		// type-22 record, whose category_id must be "1".
		Backend.TransactionRecord chosen = sent(run, 22);
		assertEquals("1", chosen.parameters.get("category_id"));
	}

	@Test
	public void searchOffers() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final ListView list = openOffersTab(run).getListView();
		run.until(() -> rows(list).size() == 3);

		run.click(R.id.screen_search_button);
		// The search helper sends the SEARCH intent directly instead of going through the system
		// search UI.
		search(run, "per cent off");
		// The results come in an OffersActivity brought to the front by the search intent.
		final OffersActivity results = run.waitFor(OffersActivity.class);
		run.until(() -> rows(results.getListView()).size() > 0);
		// the offers near the device that match; the car wash 6 km away matches too but is out of reach
		assertEquals(Arrays.asList("30% off any pizza £8 - 30%", "20% off jackets £48 - 20%"), rows(results.getListView()));

		// The search text reaches the backend unchanged in the type-26 record.
		assertEquals("per cent off", sent(run, 26).parameters.get("search"));

		// five offers near match "at": the second page is of the same search
		search(run, "at");
		final ListView found = run.waitFor(OffersActivity.class).getListView();
		run.until(() -> rows(found).size() == 3);
		swipeUp(run, found);
		// Waiting for at least five and then settling before checking exactly five makes a late
		// extra page fail the test.
		run.until(() -> found.getCount() - found.getFooterViewsCount() >= 5);
		run.settle();
		assertEquals(5, found.getCount() - found.getFooterViewsCount());
	}

	@Test
	public void offerDetail() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final OffersActivity offers = openOffersTab(run);
		final ListView list = offers.getListView();
		run.until(() -> rows(list).size() == 3);

		tapRow(run, list, "Spa day for two");
		final OfferDetailActivity detail = run.waitFor(OfferDetailActivity.class);
		// The detail texts are checked once the offer image has loaded as a BitmapDrawable.
		run.until(() -> ((ImageView) detail.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);
		List<String> shown = texts(detail);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Spa day for two", "A relaxing spa day with lunch in Westminster.",
				"£35", "- 50%", "Booking required 48 hours ahead.", "Book now")));

		// Buy opens the browser on the offer's backend link, taken from the last intent in
		// run.outside.
		run.click(R.id.btn_buy);
		Intent browser = run.outside.get(run.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String link = Servers.backend().url() + "/offers/206";
		assertEquals(link, browser.getDataString());

		ToggleButton favourite = (ToggleButton) detail.findViewById(R.id.favorite_button);
		assertFalse(favourite.isChecked());
		run.click(R.id.favorite_button);
		// The toggle is only checked once the "Saved" toast shows, and the backend then lists
		// offer 206 as the user's only favourite.
		run.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(favourite.isChecked());
		assertEquals(Arrays.asList(206), Servers.backend().user(Journeys.userId()).favourites);

		run.click(R.id.share_button);
		Intent chooser = run.outside.get(run.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the title, a space and the same link the buy button opened.
		assertEquals("Spa day for two " + link, share.getStringExtra(Intent.EXTRA_TEXT));

		// The money view opens a dialog with the saving; it is dismissed so later clicks reach the
		// detail screen.
		run.click(R.id.money_tv);
		assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("Benefits", "Save £35.00")));
		run.dialog().dismiss();

		GoogleMap small = map(detail);
		assertEquals(1, small.getMarkers().size());
		Marker marker = small.getMarkers().get(0);
		assertEquals("Spa day for two", marker.getTitle());
		assertEquals(51.4994, marker.getPosition().latitude, 1e-9);
		assertEquals(-0.1245, marker.getPosition().longitude, 1e-9);
		// Only the camera's latitude is compared, and it must equal the marker's, so the small map
		// is centred on the offer.
		assertEquals(marker.getPosition().latitude, small.getCameraPosition().target.latitude, 1e-9);
		// A click on the small map opens the full MapActivity with its top bar hidden and the same
		// single marker.
		small.click(marker.getPosition());
		MapActivity big = run.waitFor(MapActivity.class);
		assertEquals(View.GONE, big.findViewById(R.id.screen_layout_bar).getVisibility());
		assertEquals(Arrays.asList("Spa day for two @51.4994,-0.1245"), markers(map(big)));
		// Two backs return to the list; the later tapRow reuses the list view captured before the
		// detail screen was opened.
		big.onBackPressed();
		run.waitFor(OfferDetailActivity.class).onBackPressed();
		run.waitFor(OffersActivity.class);
		// reopened, the offer shows as marked
		tapRow(run, list, "Spa day for two");
		assertTrue(((ToggleButton) run.waitFor(OfferDetailActivity.class).findViewById(R.id.favorite_button)).isChecked());
		run.top().onBackPressed();
		run.waitFor(OffersActivity.class);

		// The type-24 record carries the link that buy opened; types 27 and 28 are only required
		// to arrive.
		Backend.TransactionRecord clickOut = sent(run, 24);
		assertEquals(link, clickOut.parameters.get("url"));
		sent(run, 27);
		sent(run, 28);

		// back on the list, the offer is among the favourites
		OffersActivity tab = openOffersTab(run);
		final ListView drawer = openDrawer(run);
		run.until(() -> Journeys.texts(drawer).size() == 6);
		tapRow(run, drawer, "My favourites");
		run.until(() -> rows(tab.getListView()).equals(Arrays.asList("Spa day for two £35 - 50%")));
	}

	@Test
	public void offersOnTheMap() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final ListView list = openOffersTab(run).getListView();
		run.until(() -> rows(list).size() == 3);

		run.click(R.id.screen_map_button);
		MapActivity mapScreen = run.waitFor(MapActivity.class);
		final GoogleMap map = map(mapScreen);
		// The map shows one marker per offer on the first page, with the camera on the device's
		// latitude.
		run.until(() -> map.getMarkers().size() == 3);
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(Arrays.asList("Spa day for two @51.4994,-0.1245", "Half-price trainers @51.5033,-0.1195",
				"Weekend in Bath @51.5031,-0.1132"), markers(map));

		final ListView drawer = openDrawer(run);
		run.until(() -> Journeys.texts(drawer).size() == 6);
		tapRow(run, drawer, "Fashion");
		// The size check tells the filtered set from the old three; the first title check also
		// fixes their order.
		run.until(() -> markers(map).size() == 2 && markers(map).get(0).startsWith("Half-price"));
		assertEquals(Arrays.asList("Half-price trainers @51.5033,-0.1195", "20% off jackets @51.5154,-0.141"), markers(map));

		// a balloon opens the offer's page, or its link for a direct-click offer
		map.clickInfoWindow(map.getMarkers().get(1));
		OfferDetailActivity detail = run.waitFor(OfferDetailActivity.class);
		assertTrue(texts(detail).contains("20% off jackets"));
		detail.onBackPressed();
		run.waitFor(MapActivity.class);
		// Returning from the detail screen keeps the filtered markers on the map.
		assertEquals(2, map.getMarkers().size());
		// The trainers offer (204) opens its link in the browser rather than a detail screen, seen
		// in the last outgoing intent.
		map.clickInfoWindow(map.getMarkers().get(0));
		run.settle();
		assertEquals(Servers.backend().url() + "/offers/204", run.outside.get(run.outside.size() - 1).getDataString());
	}

	@Test
	public void browseOffersWithLocationOff() {
		// Location services are switched off and no fix is placed, so opening the tab raises the
		// location dialog.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		AppRun run = Journeys.register();
		final ListView list = openOffersTab(run).getListView();
		AlertDialog alert = null;
		// Among the dialogs shown so far, the one still showing with the text "Location is off" is
		// taken.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && Journeys.texts(shown.getWindow().getDecorView()).contains("Location is off"))
				alert = (AlertDialog) shown;
		// Its positive button sends the user to the system location settings, captured as the last
		// outgoing intent.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, run.outside.get(run.outside.size() - 1).getAction());
		// without a position the list still comes
		run.until(() -> rows(list).size() == 3);
	}

	@Test
	public void offersOffline() {
		placeDevice(LAT, LNG);
		AppRun run = Journeys.register();
		final ListView list = openOffersTab(run).getListView();
		run.until(() -> rows(list).size() == 3);
		tapRow(run, list, "Spa day for two");
		run.waitFor(OfferDetailActivity.class);

		// With the connection off, saving a favourite shows an error dialog and the backend keeps
		// no favourite.
		Journeys.setOnline(false);
		run.click(R.id.favorite_button);
		run.until(() -> run.texts().contains("No Internet connection."));
		run.dialog().dismiss();
		assertTrue(Servers.backend().user(Journeys.userId()).favourites.isEmpty());

		run.top().onBackPressed();
		run.waitFor(OffersActivity.class);
		// A category filter while offline shows the same connection error.
		final ListView drawer = openDrawer(run);
		tapRow(run, drawer, "Fashion");
		run.until(() -> run.texts().contains("No Internet connection."));
	}

	// ------------------------------------------------------------------ the user's and the device's part

	/** The device's position, as its location providers report it. */
	static void placeDevice(double lat, double lng) {
		// Both location permissions are granted and the GPS provider enabled before the fix is
		// posted.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		// Both wall-clock and elapsed-realtime timestamps are set to now, with 10 m accuracy.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
	}

	/** The user touches the Offers tab (index 1). */
	static OffersActivity openOffersTab(AppRun run) {
		// Index 1 is the Offers tab; the activity in front after the switch is returned.
		Journeys.selectTab(run, 1);
		return run.waitFor(OffersActivity.class);
	}

	/** The user goes back to the inbox tab, which sends the queued transactions; the one of this type the stand-in got. */
	static Backend.TransactionRecord sent(AppRun run, final int type) {
		// Selecting tab 0 is what makes the app send its queued transactions.
		Journeys.selectTab(run, 0);
		final String id = Journeys.userId();
		// A one-element array lets the lambda write its result, since lambdas capture only
		// effectively final locals.
		final Backend.TransactionRecord[] found = new Backend.TransactionRecord[1];
		run.until(() -> {
			// The loop keeps overwriting, so the latest record of the type is returned once at
			// least one exists.
			for (Backend.TransactionRecord t : Servers.backend().user(id).transactions)
				if (t.type == type)
					found[0] = t;
			return found[0] != null;
		});
		return found[0];
	}

	/** The system's search UI: the user types the text and submits; the SEARCH intent goes to the app's searchable activity. */
	static void search(AppRun run, String text) {
		Application app = RuntimeEnvironment.getApplication();
		// The intent is limited to the app's package so the app's own searchable activity
		// resolves.
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
		ResolveInfo searchable = app.getPackageManager().resolveActivity(search, 0);
		// The resolved activity is set explicitly, and the same text goes in both the query and
		// user-query extras.
		search.setClassName(searchable.activityInfo.packageName, searchable.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(SearchManager.USER_QUERY, text).putExtra(SearchManager.QUERY, text);
		run.current().startActivity(search);
		run.settle();
	}

	/** The user opens the side drawer of the screen in front; the device draws the frames of its slide. */
	static ListView openDrawer(AppRun run) {
		run.click(R.id.screen_drawer_button);
		// For one wall-clock second the front activity keeps drawing frames so the drawer's slide
		// can run to its end; each until waits for one frame to be drawn.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; )
			run.until(() -> Journeys.drawFrame(run.top()));
		return (ListView) run.current().findViewById(R.id.left_drawer);
	}

	static GoogleMap map(FragmentActivity screen) {
		// The map comes from the SupportMapFragment with id map in the given screen.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static List<String> markers(GoogleMap map) {
		List<String> markers = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			markers.add(m.getTitle() + " @" + m.getPosition().latitude + "," + m.getPosition().longitude);
		return markers;
	}

	/** The user touches the row of the list that shows this text. */
	static void tapRow(AppRun run, ListView list, String text) {
		// Only laid-out children are searched, and a row matches when one of its texts equals the
		// given text exactly.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Journeys.texts(row).contains(text)) {
				// The tap is at the row's centre as a fraction of list height; a row at top 100,
				// height 50, in a 500-pixel list gives 0.25.
				Journeys.tap(list, (row.getTop() + row.getHeight() / 2f) / list.getHeight());
				run.settle();
				return;
			}
		}
		// With no matching row, the failure lists every text in the list.
		throw new AssertionError("no row " + text + " in " + Journeys.texts(list));
	}

	/** The user drags the list up with a finger, towards its end. */
	static void swipeUp(AppRun run, View view) {
		long t = SystemClock.uptimeMillis();
		// The drag runs down the middle from 80% to 20% of the height; for a height of 1000 that
		// is 800 to 200.
		float x = view.getWidth() / 2f, from = view.getHeight() * 0.8f, to = view.getHeight() * 0.2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		// Ten moves 30 ms apart cover the distance in equal steps, 60 pixels each at height 1000,
		// and the finger lifts at 600 ms.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** The offer rows the list shows: "title price discount". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.prod_title);
			// Rows without a prod_title, such as the loading footer, are skipped.
			if (title != null)
				rows.add(title.getText() + " " + ((TextView) row.findViewById(R.id.price_tv)).getText() + " "
						+ ((TextView) row.findViewById(R.id.discount_tv)).getText());
		}
		return rows;
	}

	static int imagesShown(ListView list) {
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.p_img);
			// Only images already holding a BitmapDrawable are counted.
			if (image != null && image.getDrawable() instanceof BitmapDrawable)
				shown++;
		}
		return shown;
	}

	static List<String> texts(Activity screen) {
		return Journeys.texts(screen.getWindow().getDecorView());
	}
}
