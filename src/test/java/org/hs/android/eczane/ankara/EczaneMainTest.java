/*
 * Drives EczaneMain under Robolectric against NobetciServer, a local HTTP server for the chamber
 * page. The JVM's http.proxyHost and http.proxyPort are set to that server, so the app's page
 * requests land on 127.0.0.1. Each test builds a fresh activity and takes the map's first overlay.
 * It then waits for the background load to put a new list into that overlay. Tests press buttons
 * and menu items, then check dialogs, started intents, toasts and the map centre.
 */
package org.hs.android.eczane.ankara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import aeo.NobetciServer;

/** Runs EczaneMain against the chamber page stand-in, reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class EczaneMainTest {
	/**
	 * Shared by every test in the class; it is started on port 0 so the OS picks a free port,
	 * which pointAppAt reads back from the server's address.
	 */
	private static HttpServer page;
	private ActivityController<EczaneMain> controller;
	private EczaneMain activity;
	private MapView mapView;
	private EczanelerOverlay overlay;
	private List<EczaneOverlayItem> items;

	@BeforeClass
	public static void startPage() throws Exception {
		page = NobetciServer.start(0);
	}

	@AfterClass
	public static void stopPage() {
		page.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// Must run before the activity is built, because the load awaited below starts during
		// setup; it also undoes a test that pointed the proxy at its own server.
		pointAppAt(page);
		controller = Robolectric.buildActivity(EczaneMain.class).setup();
		activity = controller.get();
		mapView = (MapView) activity.findViewById(R.id.mapview);
		// Index 0 is the pharmacy layer; start() checks that index 1 is the MyLocationOverlay.
		overlay = (EczanelerOverlay) mapView.getOverlays().get(0);
		// Collections.emptyList() is one shared instance, so this waits while the overlay still
		// holds exactly that instance and returns at the first other list.
		items = awaitLoad(Collections.<EczaneOverlayItem>emptyList());
	}

	@After
	public void forgetLocation() {
		// The location is static, so without clearing it a location set in one test would change
		// the distances in the list titles of later tests.
		EczaneOverlayItem.setMyLocation(null);
	}

	private static void pointAppAt(HttpServer server) {
		// An http URL fetched through HttpURLConnection then goes to this proxy, which also
		// receives the full URL path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Waits until the background load replaces the overlay's list. */
	private List<EczaneOverlayItem> awaitLoad(List<EczaneOverlayItem> before) throws InterruptedException {
		// Compares by identity, so a reload that yields an equal list still counts; after 1000
		// rounds of 10 ms (about 10 s) it gives up and returns the current list.
		for (int i = 0; i < 1000 && overlay.getList() == before; i++) {
			Thread.sleep(10);
			// Runs whatever the load has posted to the main looper; without this the overlay's
			// list would not change on the test thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return overlay.getList();
	}

	private List<EczaneOverlayItem> clickAndLoad(int buttonId) throws InterruptedException {
		activity.findViewById(buttonId).performClick();
		return awaitLoad(overlay.getList());
	}

	private void simulateFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The shadow hands the fix to listeners registered through requestLocationUpdates, which
		// includes a MyLocationOverlay that enabled its location; idling then runs any work this
		// posts.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Dialog list, int position) {
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// Passing a null convertView makes the adapter build a fresh row, so its buttons can be
		// clicked without the ListView being laid out.
		return listView.getAdapter().getView(position, null, listView);
	}

	private void assertDialed(String phone) {
		// Reading the next started intent also removes it from the queue; the queue yields null
		// when nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:" + phone, intent.getDataString());
	}

	@Test
	public void start() {
		assertEquals(2, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(1) instanceof MyLocationOverlay);
		assertEquals(14, mapView.getZoomLevel());
		LinearLayout adViewLayout = (LinearLayout) activity.findViewById(R.id.adviewLayout);
		assertTrue(adViewLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void loadsTodaysPharmacies() throws Exception {
		List<String[]> rows = NobetciServer.rowsFor(LocalDate.now());
		assertEquals(rows.size(), items.size());
		for (int i = 0; i < rows.size(); i++) {
			// Column 3 is the phone: its digits are kept and the last seven are prefixed with
			// 0312; for example "(312) 444-55-66" gives 3124445566, then 4445566, then
			// 03124445566.
			String digits = rows.get(i)[3].replaceAll("\\D", "");
			assertEquals(rows.get(i)[0], items.get(i).getTitle());
			assertEquals("0312" + digits.substring(digits.length() - 7), items.get(i).getPhone());
			assertEquals(rows.get(i)[5], items.get(i).getAddress());
		}
	}

	@Test
	public void dateButtonsMoveByADay() throws Exception {
		// The same button shows the chosen date and, when clicked, returns to today.
		Button current = (Button) activity.findViewById(R.id.btn_current_date);
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		LocalDate today = LocalDate.now();
		assertEquals(today.format(format), current.getText().toString());

		List<EczaneOverlayItem> next = clickAndLoad(R.id.btn_next_date);
		assertEquals(today.plusDays(1).format(format), current.getText().toString());
		// The server picks a group by epoch day modulo the group count, so matching rowsFor of
		// tomorrow shows that the app asked for tomorrow's date.
		assertEquals(NobetciServer.rowsFor(today.plusDays(1)).get(0)[0], next.get(0).getTitle());

		clickAndLoad(R.id.btn_next_date);
		// Two steps forward and one back land on tomorrow again, which must give the same first
		// pharmacy as the earlier load for tomorrow.
		List<EczaneOverlayItem> prev = clickAndLoad(R.id.btn_prev_date);
		assertEquals(today.plusDays(1).format(format), current.getText().toString());
		assertEquals(next.get(0).getTitle(), prev.get(0).getTitle());

		List<EczaneOverlayItem> back = clickAndLoad(R.id.btn_current_date);
		assertEquals(today.format(format), current.getText().toString());
		assertEquals(items.get(0).getTitle(), back.get(0).getTitle());
	}

	/**
	 * Builds one entry in the markerOptions shape the page uses, with a fixed position and title;
	 * only the info text varies.
	 */
	private static String marker(String info) {
		return "{\"position\":{\"lat\":39.92,\"lng\":32.85},\"title\":\"A\",\"info\":\"" + info + "\"}";
	}

	@Test
	public void pageWithoutMarkersShowsErrorAndEmptyList() throws Exception {
		// A one-element array lets the handler lambda see each later body written into it.
		String[] body = { "<html><body>Bakımda</body></html>" };
		HttpServer wrongPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wrongPage.createContext("/", exchange -> {
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		wrongPage.start();
		pointAppAt(wrongPage);
		// The expected toast is err_data_access filled in with the code for a page where no
		// markers match.
		String error = String.format(activity.getString(R.string.err_data_access),
				activity.getString(R.string.ankaraeczaodasidatasource_err_code_infoMatcher_Short));
		try {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(awaitLoad(items).isEmpty());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(error, ShadowToast.getTextOfLatestToast());

			// One good marker before a broken one (a missing key, an info of two parts): no partial list.
			for (String broken : new String[] { "{\"position\":{}}", marker("A<br />4445566") }) {
				// The good marker has four info parts; each broken entry comes after it, yet the
				// whole list must still come out empty.
				body[0] = "$create(Artem.Google.MarkersBehavior, {\"markerOptions\":[" + marker("A<br />4445566<br />B<br />C")
						+ "," + broken + "],\"name\":\"ctl00$Middle$GoogleMap1_GoogleMarkers\"})";
				// Reset so the assertion below sees this round's toast and not the toast from the
				// earlier round.
				ShadowToast.reset();
				shadowOf(activity).clickMenuItem(R.id.refresh);
				assertTrue(awaitLoad(overlay.getList()).isEmpty());
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(error, ShadowToast.getTextOfLatestToast());
			}
		} finally {
			wrongPage.stop(0);
		}

		// With an empty list, the list button opens no dialog at all.
		activity.findViewById(R.id.btn_show_list).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void markerTapOpensInfoDialog() {
		EczaneOverlayItem item = items.get(1);
		// A tap on marker 1 is handled (true) and opens that pharmacy's info dialog.
		assertTrue(overlay.onTap(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(item.getTitle(), shadowOf(dialog).getTitle());
		assertEquals(item.getAddress(), ((TextView) dialog.findViewById(R.id.txt_info_view_address)).getText().toString());
		assertEquals(String.format(activity.getString(R.string.phone), item.getPhone()),
				((TextView) dialog.findViewById(R.id.txt_info_view_phone)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dialFromInfoDialogAndList() {
		overlay.onTap(0);
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.btn_list_item_dial).performClick();
		assertFalse(info.isShowing());
		assertDialed(items.get(0).getPhone());

		activity.findViewById(R.id.btn_show_list).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		row(list, 1).findViewById(R.id.btn_list_item_dial).performClick();
		assertFalse(list.isShowing());
		assertDialed(items.get(1).getPhone());

		// "bilinmiyor" has no digits, so getPhone is null, as phoneShapesAndDistanceFormat shows
		// for unusable numbers; then the dial button starts nothing and leaves the list open.
		overlay.setOverlayList(Arrays.asList(new EczaneOverlayItem(39.92f, 32.85f, "A", "B", "bilinmiyor")));
		activity.findViewById(R.id.btn_show_list).performClick();
		list = ShadowDialog.getLatestDialog();
		row(list, 0).findViewById(R.id.btn_list_item_dial).performClick();
		assertTrue(list.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void listSortsByDistanceAndShowsOnMap() {
		EczaneOverlayItem last = items.get(items.size() - 1);
		// 0.01 degrees of latitude north of the last pharmacy: about 1.1 km.
		simulateFix(last.getPoint().getLatitudeE6() * 1E-6 + 0.01, last.getPoint().getLongitudeE6() * 1E-6);

		// The list is sorted by distance from the fix, so the pharmacy 1.1 km away comes first.
		activity.findViewById(R.id.btn_show_list).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.list_title), shadowOf(list).getTitle());
		View first = row(list, 0);
		assertEquals(last.getTitle() + " (1.1 km)",
				((TextView) first.findViewById(R.id.txt_list_item_title)).getText().toString());
		assertEquals(last.getSnippet(),
				((TextView) first.findViewById(R.id.txt_list_item_address_phone)).getText().toString());
		first.findViewById(R.id.btn_list_item_showonmap).performClick();
		assertFalse(list.isShowing());
		// assertSame holds because MapController.animateTo keeps the GeoPoint reference that it is
		// given.
		assertSame(last.getPoint(), mapView.getMapCenter());

		shadowOf(activity).clickMenuItem(R.id.show_list);
		list = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.ok).performClick();
		assertFalse(list.isShowing());
	}

	@Test
	public void myLocationCentresMapWhileTracking() {
		simulateFix(39.93, 32.85);
		// Moves the centre away first, so the assertions show that the button and then the menu
		// item move it back to the fix.
		mapView.getController().animateTo(items.get(0).getPoint());
		activity.findViewById(R.id.btn_mylocation).performClick();
		// getMyLocation scales the 39.93 fix to microdegrees, 39930000.
		assertEquals(39930000, mapView.getMapCenter().getLatitudeE6());
		mapView.getController().animateTo(items.get(0).getPoint());
		shadowOf(activity).clickMenuItem(R.id.goto_my_location);
		assertEquals(39930000, mapView.getMapCenter().getLatitudeE6());

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.goto_my_location).isChecked());
		// Pausing the activity turns tracking off, which the menu shows as unchecked; resuming
		// turns it back on.
		controller.pause();
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.goto_my_location).isChecked());
		controller.resume();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.goto_my_location).isChecked());
	}

	@Test
	public void refreshLoadsAgain() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.refresh);
		List<EczaneOverlayItem> again = awaitLoad(items);
		// Every refresh produces a new list object, even with the same pharmacies.
		assertNotSame(items, again);
		assertEquals(items.size(), again.size());
	}

	@Test
	public void aboutShowsVersion() {
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.aboutdialog_title), shadowOf(about).getTitle());
		assertEquals(String.format(activity.getString(R.string.aboutdialog_message), "v1.0"),
				shadowOf(about).getMessage());
	}

	@Test
	public void phoneShapesAndDistanceFormat() {
		for (String phone : new String[] { "444 55 66", "(312) 444-55-66", "312 444 55 66", "0312 444 55 66" }) {
			// Seven local digits, or ten starting with 312, or eleven starting with 0312, all come
			// out as the same eleven-digit number.
			assertEquals("03124445566", new EczaneOverlayItem(39.92f, 32.85f, "A", "B", phone).getPhone());
		}
		// Rejected: six digits, another area code (0532), eleven digits starting with 312, and the
		// empty string.
		for (String phone : new String[] { "444 55 6", "0532 444 55 66", "312 444 55 666", "" }) {
			assertNull(new EczaneOverlayItem(39.92f, 32.85f, "A", "B", phone).getPhone());
		}
		EczaneOverlayItem item = new EczaneOverlayItem(39.92f, 32.85f, "A", "B", "444 55 66");
		// The location is 0.004 degrees of latitude north of the item, about 445 m, which is
		// expected to show as 400 m.
		EczaneOverlayItem.setMyLocation(new GeoPoint(39924000, 32850000));
		assertEquals("A (400 m)", item.toString());
		// The location is 0.0112 degrees north, about 1.25 km, which is expected to show as 1.2
		// km.
		EczaneOverlayItem.setMyLocation(new GeoPoint(39931200, 32850000));
		assertEquals("A (1.2 km)", item.toString());
	}
}
