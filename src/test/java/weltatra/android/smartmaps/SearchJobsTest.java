package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.SearchActivity;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.SearchProvider;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/** Address search from the app's start: suggestions, offline places, online geocoder, history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobsTest.SearchBar.class)
public class SearchJobsTest {

	/** The system's search bar: notes that it was opened and with which text. */
	@Implements(SearchManager.class)
	public static class SearchBar extends ShadowSearchManager {
		static int opened;
		static String text;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			opened++;
			text = initialQuery;
		}
	}

	private final AppRun run = new AppRun();

	/** Each test is a fresh process: no recent results, the place database not yet opened. */
	@Before
	public void freshProcess() throws Exception {
		SearchBar.opened = 0;
		SearchBar.text = null;
		SearchProvider.lastFounded.clear();
		java.lang.reflect.Field geoUtil = SearchProvider.class.getDeclaredField("mGeoUtil");
		geoUtil.setAccessible(true);
		geoUtil.set(null, null);
	}

	@After
	public void stop() {
		if (run.controller != null)
			run.stop();
	}

	private static String place(String city, String part, String street, String num, double lat, double lon) {
		return place(city, part, street, num, "110 00", lat, lon);
	}

	private static String place(String city, String part, String street, String num, String psc, double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		Point2D.Double p = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, l);
		return "CZ;Region;" + part + ";" + city + ";" + street + ";" + num + ";;" + psc + ";" + p.x + ";" + p.y + "\n";
	}

	/** Our place file where the app opens its place database. */
	private static void writePlaces() throws Exception {
		File f = new File(SearchActivity.getAddressFile());
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("# country;region;part;city;street;number;orientation;postcode;x;y\n"
				+ place("Praha", "Staré Město", "Karlova", "5", 50.0860, 14.4160)
				+ place("Praha", "Libeň", "Zenklova", "12", 50.1080, 14.4740)
				+ place("Plzeň", "", "", "", "301 00", 49.7475, 13.3776)).getBytes("UTF-8"));
		out.close();
	}

	private static Cursor suggest(String typed) {
		return A.getMain().getContentResolver().query(Uri.parse("content://weltatra.android.smartmaps.utils.SearchProvider/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + (typed == null ? "" : "/" + Uri.encode(typed))), null, null, null, null);
	}

	private static SearchActivity search(Intent intent) {
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/** A tap on a dialog button; the dialog hands it on through the main looper. */
	private static void click(int button) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppRun.waitFor(() -> true);
	}

	private static void assertCentre(double lat, double lon) {
		Location c = A.getMapContent().getLastCenterPoint();
		assertEquals(lat, c.getLatitude(), 1e-4);
		assertEquals(lon, c.getLongitude(), 1e-4);
	}

	@Test
	public void offlineSuggestionPickCentresAndMarks() throws Exception {
		run.start();
		writePlaces();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_FIND_ADDRESS).doAction();
		assertEquals(SearchProvider.SEARCH_ADDRESS_OFFLINE, SearchProvider.getSearchType());

		Cursor c = suggest("karl");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Karlova 5", c.getString(1));
		assertTrue(c.getString(2), c.getString(2).contains("Praha [Staré Město]"));
		// the system opens the pick with the row's intent data
		SearchActivity screen = search(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(3))));
		AppRun.waitFor(() -> true);

		assertTrue(screen.isFinishing());
		assertCentre(50.0860, 14.4160);
		Waypoint[] marks = PoiManagerStick.getStickDatabase(PoiManagerStick.DATABASE_STICK_SEARCH).classes.get(0).categories
				.get(0).getWaypoints();
		assertEquals(1, marks.length);
		assertEquals(50.0860, marks[0].getLocation().getLatitude(), 1e-4);
		assertEquals("Karlova 5", SearchProvider.lastFounded.get(0).getName());
		assertEquals(-1, SearchProvider.getSearchType());
		c.close();
	}

	@Test
	public void typedQueryListsPlacesNearestFirst() throws Exception {
		run.start();
		writePlaces();
		A.getMain().getActionBar().getCustomView().findViewById(R.id.action_bar_searchButton).performClick();
		assertEquals(SearchProvider.SEARCH_ADDRESS_OFFLINE, SearchProvider.getSearchType());
		assertEquals(1, SearchBar.opened);
		assertNull(SearchBar.text);
		SearchActivity screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "praha"));
		ListView list = screen.findViewById(R.id.list_view_data);
		assertEquals(3, list.getAdapter().getCount()); // two places and the "online" footer
		Location centre = A.getMapContent().getLastCenterPoint();
		DataInfo first = (DataInfo) list.getAdapter().getItem(0), second = (DataInfo) list.getAdapter().getItem(1);
		assertTrue(UtilsGeo.distanceBetween(centre, ((Waypoint) first.additionalData).getLocation())
				< UtilsGeo.distanceBetween(centre, ((Waypoint) second.additionalData).getLocation()));

		shadowOf(list).performItemClick(1);
		AppRun.waitFor(() -> true);
		assertCentre(((Waypoint) second.additionalData).getLocation().getLatitude(),
				((Waypoint) second.additionalData).getLocation().getLongitude());
		assertTrue(screen.isFinishing());
		// the query is kept for the suggestions
		assertTrue(Settings.getPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", "").contains("praha;"));
	}

	@Test
	public void voiceSearchOpensTheBarWithTheSpokenText() throws Exception {
		Main main = run.start().get();
		writePlaces();
		AppRun.installRecognizer(main);
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_VOICE_INPUT).doAction();
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("hledat Zenklova Praha");
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

		assertEquals(SearchProvider.SEARCH_ADDRESS_OFFLINE, SearchProvider.getSearchType());
		assertEquals("Zenklova Praha", SearchBar.text);
		SearchActivity screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, SearchBar.text));
		ListView list = screen.findViewById(R.id.list_view_data);
		assertEquals("Zenklova 12", ((DataInfo) list.getAdapter().getItem(0)).getName());
		shadowOf(list).performItemClick(0);
		AppRun.waitFor(() -> true);
		assertCentre(50.1080, 14.4740);
	}

	@Test
	public void anOpenedGeoQueryStartsTheSearchWithItsText() throws Exception {
		run.start();
		writePlaces();
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Zenklova%20Praha")));
		AppRun.waitFor(() -> SearchBar.opened == 1);
		assertEquals("Zenklova Praha", SearchBar.text);
	}

	@Test
	public void offlineRulesMoreRowAndPostcode() throws Exception {
		run.start();
		StringBuilder places = new StringBuilder();
		for (int i = 0; i < 51; i++)
			places.append(place("Lhota " + i, "", "", "", 49.5 + i * 0.01, 15.0));
		File f = new File(SearchActivity.getAddressFile());
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(places.toString().getBytes("UTF-8"));
		out.write((place("Plzeň", "", "", "", "301 00", 49.7475, 13.3776)
				+ place("Český Krumlov", "", "", "", "381 01", 48.8127, 14.3175)).getBytes("UTF-8"));
		out.close();
		A.getMain().invokeSearch();

		// at most 50 suggestions, then a "more" row that searches the same text without a limit
		Cursor c = suggest("LHOTA");
		assertEquals(51, c.getCount());
		c.moveToLast();
		assertEquals(A.getMain().getString(R.string.more), c.getString(1));
		assertEquals("50", c.getString(3));
		c.close();
		SearchActivity screen = search(new Intent(Intent.ACTION_VIEW, Uri.parse("50")).putExtra(SearchManager.USER_QUERY, "lhota"));
		assertEquals(51 + 1, ((ListView) screen.findViewById(R.id.list_view_data)).getAdapter().getCount());
		screen.finish();

		// a text that names no place is tried as a postcode; case is ignored in names
		A.getMain().invokeSearch();
		screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "301 00"));
		ListView list = screen.findViewById(R.id.list_view_data);
		assertEquals("Plzeň", ((DataInfo) list.getAdapter().getItem(0)).getName());
		c = suggest("ČESKÝ krum");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Český Krumlov", c.getString(1));
		c.close();
	}

	@Test
	public void historyComesBackAtTheNextStartAndEmptyQueryAddsNothing() throws Exception {
		run.start();
		writePlaces();
		A.getMain().invokeSearch();
		Cursor c = suggest("plz");
		c.moveToFirst();
		search(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(3))));
		c.close();
		AppRun.waitFor(() -> true);
		run.stop();

		freshProcess();
		run.start();
		assertEquals(1, SearchProvider.lastFounded.size());
		Waypoint wp = (Waypoint) SearchProvider.lastFounded.get(0).additionalData;
		assertEquals("Plzeň", SearchProvider.lastFounded.get(0).getName());
		assertEquals(49.7475, wp.getLocation().getLatitude(), 1e-4);
		assertEquals(13.3776, wp.getLocation().getLongitude(), 1e-4);

		// an empty box shows the recent results, and the pick of one centres there
		A.getMain().invokeSearch();
		c = suggest(null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Plzeň", c.getString(1));
		search(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(3))));
		c.close();
		AppRun.waitFor(() -> true);
		assertCentre(49.7475, 13.3776);

		// an empty query searches nothing and keeps no suggestion
		String sugs = Settings.getPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", "");
		A.getMain().invokeSearch();
		SearchActivity screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		AppRun.waitFor(() -> true);
		assertEquals(0, ((ListView) screen.findViewById(R.id.list_view_data)).getCount());
		assertEquals(sugs, Settings.getPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", ""));
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test
	public void onlineSearchWithoutPlaceFileGoesThroughTheGeocoder() throws Exception {
		run.start();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_FIND_ADDRESS).doAction();
		AppRun.waitFor(() -> true);
		// no place database: the question offers the online search
		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE); // network warning
		assertEquals(SearchProvider.SEARCH_ADDRESS_ONLINE, SearchProvider.getSearchType());
		assertEquals(1, SearchBar.opened);

		SearchActivity screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Masarykova Brno"));
		ListView list = screen.findViewById(R.id.list_view_data);
		AppRun.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Masarykova 31", ((DataInfo) list.getAdapter().getItem(0)).getName());
		shadowOf(list).performItemClick(0);
		AppRun.waitFor(() -> true);
		assertCentre(49.1936, 16.6108);

		// the past query comes back as an online suggestion
		A.getMain().invokeSearch();
		SearchProvider.setSearchType(SearchProvider.SEARCH_ADDRESS_ONLINE);
		Cursor c = suggest("brn");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Masarykova Brno", c.getString(1));
		c.close();
	}

	@Test
	public void onlineNothingFoundSaysSoEvenWithRecentResults() throws Exception {
		run.start();
		writePlaces();
		A.getMain().invokeSearch();
		Cursor c = suggest("karl");
		c.moveToFirst();
		search(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(3))));
		c.close();
		AppRun.waitFor(() -> true);

		A.getMain().invokeSearch();
		SearchProvider.setSearchType(SearchProvider.SEARCH_ADDRESS_ONLINE);
		suggest("a").close(); // a short text in the box shows the recent results
		SearchActivity screen = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Atlantis"));
		String none = screen.getString(R.string.qei_no_address_founded);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null && none.equals(
						((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}
}
