package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import standin.GeocachingHost;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingFieldNotes;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingScreen;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingTravelBug;
import weltatra.android.smartmaps.gui.GuidingScreen;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.FilePou;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;

/**
 * The geocaching jobs from the app's start, against the stand-in for the game's server (standin.GeocachingHost,
 * its player and its caches around Prague): login, searches, the download through ImportDataScreen, the
 * cache screen and the field notes.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocachingJobsTest {

	private final AppRun run = new AppRun();

	@After
	public void stop() {
		run.stop();
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Waits for a shown dialog with this title. */
	static AlertDialog dialog(int title) throws InterruptedException {
		AppRun.waitFor(() -> latest() != null && latest().isShowing()
				&& String.valueOf(shadowOf(latest()).getTitle()).startsWith(Loc.get(title)));
		return latest();
	}

	/**
	 * What the notes button does (showDialog), in the platform's steps: Robolectric's showDialog calls
	 * onPrepareDialog before the dialog's onCreate has built its views.
	 */
	static AlertDialog showDialog(GeocachingScreen activity, int id) throws Exception {
		java.lang.reflect.Method create = GeocachingScreen.class.getDeclaredMethod("onCreateDialog", int.class);
		create.setAccessible(true);
		AlertDialog dialog = (AlertDialog) create.invoke(activity, id);
		dialog.create();
		activity.onPrepareDialog(id, dialog);
		dialog.show();
		return dialog;
	}

	/** Waits for a shown question (its title is a custom view) with this message. */
	static AlertDialog question(String message) throws InterruptedException {
		AppRun.waitFor(() -> latest() != null && latest().isShowing() && message.equals(String.valueOf(shadowOf(latest()).getMessage())));
		return latest();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** From the start: action 10010, the net warning, the login with the player's name and password. */
	Main login(String password) throws Exception {
		Main main = run.start().get();
		new File(FileSystem.ROOT + "icons").mkdirs();
		new File(FileSystem.ROOT + "icons/icons.dat").createNewFile();
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_GEOCACHING).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog login = dialog(R.string.login);
		((EditText) login.findViewById(R.id.layoutLoginScreenEditTextName)).setText(GeocachingHost.USER);
		((EditText) login.findViewById(R.id.layoutLoginScreenEditTextPassword)).setText(password);
		click(login, DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	@Test
	public void nearestCachesAreDownloadedIntoTheChosenDatabase() throws Exception {
		Main main = login(GeocachingHost.PASSWORD);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(0);
		AlertDialog found = dialog(R.string.found);
		assertEquals(Loc.get(R.string.found) + " (18/24)", shadowOf(found).getTitle());
		ListView list = (ListView) shadowOf(found).getView();
		for (int i = 0; i < 3; i++)
			list.setItemChecked(i, true);
		click(found, DialogInterface.BUTTON_POSITIVE);
		importInto(main, "Caches", "Prague");
		assertEquals(Loc.get(R.string.imported_x_points, "3"), shadowOf(dialog(R.string.info)).getMessage());
		Map<String, Waypoint> caches = saved("Caches-Prague-");
		assertEquals("[GC1010, GC1011, GC1015]", caches.keySet().toString());
		for (Waypoint w : caches.values()) {
			int i = Integer.parseInt(w.geoCachingData.getCacheID().substring(2)) - 1000;
			assertEquals(GeocachingHost.name(i), w.getName());
			assertEquals(GeocachingHost.lat(i), w.getLocation().getLatitude(), 3e-5);
			assertEquals(GeocachingHost.lon(i), w.getLocation().getLongitude(), 3e-5);
		}
		assertEquals(GeocachingData.CACHE_TYPE_MULTI, caches.get("GC1011").geoCachingData.getType());
		assertEquals("cache_logbook.aspx?guid=c1011", caches.get("GC1011").geoCachingData.getLinkLogBook());
		GeocachingData data = caches.get("GC1010").geoCachingData;
		assertEquals("", data.getLinkLogBook());
		assertEquals("owner2 11-5-2010 small 1.5 2.0 1010", data.getOwner() + " " + data.getHidden() + " " + data.getContainer()
				+ " " + data.getDifficulty() + " " + data.getTerrain() + " " + data.getId());
		assertEquals("Recommended for kids: yes", data.getAttributes().get(0).getText());
		assertEquals("Dogs: no", data.getAttributes().get(1).getText());
		assertEquals(2, data.getAttributes().size());
		assertEquals("0 20-5-2012 finder1 Found it quickly.<br />Thanks for the cache!", data.getLogs().get(0).type + " "
				+ data.getLogs().get(0).date + " " + data.getLogs().get(0).finder + " " + data.getLogs().get(0).logText);
		assertEquals("Parking Area PK, 01, Free on Sundays.", data.getWaypoints().get(0).type + " " + data.getWaypoints().get(0).description);
		assertTrue(new File(FileSystem.ROOT + "poi/Caches-Prague-Multi-Cache.pou").exists());
	}

	@Test
	public void wrongPasswordAsksAgainAndAutoLoginServesEveryLaterService() throws Exception {
		login("wrong");
		AlertDialog error = dialog(R.string.error);
		assertEquals(Loc.get(R.string.login_unsuccessful), shadowOf(error).getMessage());
		click(error, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog login = dialog(R.string.login);
		((EditText) login.findViewById(R.id.layoutLoginScreenEditTextPassword)).setText(GeocachingHost.PASSWORD);
		click(login, DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.geocaching), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog settings = dialog(R.string.settings);
		((LinearLayout) shadowOf(settings).getView()).getChildAt(0).performClick();
		click(settings, DialogInterface.BUTTON_NEUTRAL);
		click(dialog(R.string.geocaching), DialogInterface.BUTTON_POSITIVE);
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_GEOCACHING).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.geocaching), DialogInterface.BUTTON_POSITIVE);
		// a later service logs in by itself too; it finds a trackable by its code
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_GEOCACHING).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(4);
		AlertDialog byCode = dialog(R.string.find_travel_bug);
		((EditText) ((LinearLayout) shadowOf(byCode).getView()).getChildAt(0)).setText("tb3c4d");
		click(byCode, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> "Vltava Coin (TB3C4D)".equals(String.valueOf(shadowOf(latest()).getTitle())));
		assertEquals("Owner: owner3", ((TextView) latest().findViewById(R.id.layoutGeocachingItemScreenTextViewOwner)).getText().toString());
	}

	@Test
	public void countrySearchGetsMorePagesFiltersByTypeAndCanShowFoundCaches() throws Exception {
		login(GeocachingHost.PASSWORD);
		click(dialog(R.string.geocaching), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog settings = dialog(R.string.settings);
		((LinearLayout) shadowOf(settings).getView()).getChildAt(1).performClick();
		click(settings, DialogInterface.BUTTON_NEUTRAL);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(3);
		AlertDialog byCountry = dialog(R.string.find_by_state);
		Spinner countries = (Spinner) byCountry.findViewById(UtilsGUI.DIALOG_SPINNER_ID);
		for (int i = 0; i < countries.getCount(); i++)
			if (((DataInfo) countries.getItemAtPosition(i)).getId() == 56)
				countries.setSelection(i);
		click(byCountry, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Loc.get(R.string.found) + " (20/24)", shadowOf(dialog(R.string.found)).getTitle());
		ListView list = (ListView) shadowOf(latest()).getView();
		assertTrue(((DataInfo) list.getItemAtPosition(2)).getDescription().startsWith("<font color=\"red\">PREMIUM</font>"));
		assertTrue(((DataInfo) list.getItemAtPosition(3)).getName().startsWith("<font color=\"#ff0000\">Vysehrad Rock"));
		click(latest(), DialogInterface.BUTTON_NEUTRAL);
		shadowOf(dialog(R.string.find_gc)).clickOnItem(1);
		AppRun.waitFor(() -> (Loc.get(R.string.found) + " (24/24)").equals(String.valueOf(shadowOf(latest()).getTitle())));
		click(latest(), DialogInterface.BUTTON_NEUTRAL);
		shadowOf(dialog(R.string.find_gc)).clickOnItem(1);
		AlertDialog filter = dialog(R.string.filter);
		assertEquals(GeocachingData.getTypeAsString(GeocachingData.CACHE_TYPE_MULTI), ((DataInfo) filter.getListView().getAdapter().getItem(2)).getName());
		shadowOf(filter).clickOnItem(2);
		list = (ListView) shadowOf(dialog(R.string.found)).getView();
		assertEquals(5, list.getCount());
		assertTrue(((DataInfo) list.getItemAtPosition(0)).getName().contains("Charles Bridge"));

		// a new search by key words
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		click(question(Loc.get(R.string.qei_cancel_downloading)), DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(1);
		AlertDialog byKey = dialog(R.string.find_by_keyword);
		((EditText) byKey.findViewById(UtilsGUI.DIALOG_EDIT_TEXT_ID)).setText("petrin tower");
		click(byKey, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Loc.get(R.string.found) + " (1/1)", shadowOf(dialog(R.string.found)).getTitle());
		// its one page is loaded: "more" offers no download of it again
		click(latest(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Loc.get(R.string.filter), ((DataInfo) dialog(R.string.find_gc).getListView().getAdapter().getItem(1)).getName());
	}

	/** GC1000 downloaded as oldTownSquareMenu does, its screen opened from the waypoint menu. */
	GeocachingScreen cacheScreen() throws Exception {
		Main main = oldTownSquareMenu();
		shadowOf(latest()).clickOnItem(0);
		return Robolectric.buildActivity(GeocachingScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** GC1000 found by its code from the service menu, downloaded into Caches/Prague, its waypoint menu shown. */
	Main oldTownSquareMenu() throws Exception {
		Main main = login(GeocachingHost.PASSWORD);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(2);
		AlertDialog byCode = dialog(R.string.find_by_gc_code);
		((EditText) byCode.findViewById(UtilsGUI.DIALOG_EDIT_TEXT_ID)).setText("GC1000");
		click(byCode, DialogInterface.BUTTON_POSITIVE);
		importInto(main, "Caches", "Prague");
		click(dialog(R.string.info), DialogInterface.BUTTON_POSITIVE);
		PoiCategory cat = A.getPoiManager().getDatabaseCategoryPou(FileSystem.ROOT + "poi/Caches-Prague-Traditional Cache.pou");
		WaypointUtils.showWaypointMenu(cat.getWaypoint(cat.getWaypoints()[0]), main);
		return main;
	}

	@Test
	public void fieldNoteIsAppendedAndTheCacheMovesToFoundCaches() throws Exception {
		oldTownSquareMenu();
		assertEquals(Loc.get(R.string.found), ((DataInfo) latest().getListView().getAdapter().getItem(1)).getName());
		shadowOf(latest()).clickOnItem(1);
		AlertDialog note = latest();
		((DatePicker) note.findViewById(R.id.layoutGeocachingFieldNotesScreenDatePicker01)).updateDate(2012, 4, 20);
		((EditText) note.findViewById(R.id.layoutGeocachingFieldNotesScreenEditTextComments)).setText("Nice one, thanks");
		click(note, DialogInterface.BUTTON_POSITIVE);
		byte[] file = Files.readAllBytes(new File(FileSystem.ROOT + "gcFieldNotes.txt").toPath());
		assertEquals("efbbbf", String.format("%02x%02x%02x", file[0], file[1], file[2]));
		assertTrue(new String(file, 3, file.length - 3, "UTF-8").matches("GC1000,2012-05-20T\\d\\d:\\d\\dZ,Found it,\"Nice one, thanks\"\n"));
		PoiCategory found = PoiManagerStick.databaseStickFoundedCaches.getPoiClass(0).categories.get(0);
		Waypoint cache = found.getWaypoint(found.getWaypoints()[0]);
		assertEquals("GC1000", cache.geoCachingData.getCacheID());

		// the service lists the note, and its edit appends another
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_GEOCACHING).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.login), DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(5);
		DataInfo listed = (DataInfo) dialog(R.string.field_notes).getListView().getAdapter().getItem(0);
		assertEquals("Old Town Square", listed.getName());
		shadowOf(latest()).clickOnItem(0);
		shadowOf(latest()).clickOnItem(0);
		note = latest();
		EditText comment = (EditText) note.findViewById(R.id.layoutGeocachingFieldNotesScreenEditTextComments);
		assertEquals("Nice one, thanks", comment.getText().toString());
		comment.setText("Came back");
		click(note, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, GeocachingFieldNotes.getFieldNotes("GC1000").size());
		assertEquals("Came back", GeocachingFieldNotes.getFieldNotes("GC1000").get(1).getComment());

		// and its delete drops the cache from the found caches with its first note
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_GEOCACHING).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.login), DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog(R.string.geocaching)).clickOnItem(5);
		shadowOf(dialog(R.string.field_notes)).clickOnItem(0);
		shadowOf(latest()).clickOnItem(1);
		click(question(Loc.get(R.string.qei_do_you_really_want_to_delete_x, "Old Town Square")), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, PoiManagerStick.databaseStickFoundedCaches.getPoiClass(0).categories.get(0).getWaypoints().length);
		assertEquals("Came back", GeocachingFieldNotes.getFieldNotes().get(0).getComment());
	}

	@Test
	public void cacheScreenShowsTheListingAndSavesNotesAndWaypoints() throws Exception {
		GeocachingScreen screen = cacheScreen();
		assertEquals("ID: GC1000", ((TextView) screen.findViewById(R.id.layoutGeocachingScreenTextViewGcCode)).getText().toString());
		screen.findViewById(R.id.btn_listing).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_WEB_VIEW_DATA").contains("The cache GC1000 waits near the old clock."));
		screen.findViewById(R.id.btn_hint).performClick();
		assertEquals("Under the bench [no spoilers]", shadowOf(latest()).getMessage().toString());
		screen.findViewById(R.id.btn_logs).performClick();
		DataInfo log = (DataInfo) latest().getListView().getAdapter().getItem(1);
		assertEquals("18-5-2012 - finder2", log.getName());
		assertEquals(1, GeocachingScreen.waypoint.geoCachingData.getLogs().get(1).type);

		AlertDialog notes = showDialog(screen, GeocachingScreen.DIALOG_NOTES);
		((EditText) notes.findViewById(UtilsGUI.DIALOG_EDIT_TEXT_ID)).setText("Bring a pen");
		click(notes, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bring a pen", saved("Caches-Prague-").get("GC1000").geoCachingData.getNotes());

		screen.findViewById(R.id.btn_waypoints).performClick();
		shadowOf(latest()).clickOnItem(0);
		shadowOf(latest()).clickOnItem(0);
		Waypoint[] stuck = PoiManagerStick.getStickDatabase(2).classes.get(0).categories.get(0).getWaypoints();
		assertEquals("Parking", stuck[stuck.length - 1].getName());
		screen.findViewById(R.id.btn_waypoints).performClick();
		shadowOf(latest()).clickOnItem(0);
		shadowOf(latest()).clickOnItem(1);
		screen.findViewById(R.id.btn_waypoints).performClick();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("name", "Final").putExtra("lat", 50.0812).putExtra("lon", 14.4213));
		GeocachingData data = saved("Caches-Prague-").get("GC1000").geoCachingData;
		assertEquals(1, data.getWaypoints().size());
		assertEquals("Final", data.getWaypoints().get(0).name);

		// the update from the service brings the server's waypoints back and keeps the notes
		screen.findViewById(R.id.btn_update_cache).performClick();
		click(dialog(R.string.login), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> Loc.get(R.string.geocache_updated).equals(ShadowToast.getTextOfLatestToast()));
		data = saved("Caches-Prague-").get("GC1000").geoCachingData;
		assertEquals("Parking", data.getWaypoints().get(0).name);
		assertEquals("Bring a pen", data.getNotes());
		assertEquals("Parking", GeocachingScreen.waypoint.geoCachingData.getWaypoints().get(0).name);
	}

	@Test
	public void travelBugDetailsAreLoadedShownAndSavedWithTheCache() throws Exception {
		GeocachingScreen first = cacheScreen();
		// guide to the cache, then its screen from the compass screen
		first.findViewById(R.id.btn_guide).performClick();
		assertTrue(first.isFinishing());
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_COMPASS).doAction();
		GuidingScreen compass = Robolectric.buildActivity(GuidingScreen.class, shadowOf(A.getMain()).getNextStartedActivity()).setup().get();
		compass.findViewById(R.id.btn_geocaching).performClick();
		GeocachingScreen screen = Robolectric.buildActivity(GeocachingScreen.class, shadowOf(compass).getNextStartedActivity()).setup().get();
		assertEquals("ID: GC1000", ((TextView) screen.findViewById(R.id.layoutGeocachingScreenTextViewGcCode)).getText().toString());
		screen.findViewById(R.id.btn_items).performClick();
		assertEquals("Prague Bug", ((DataInfo) latest().getListView().getAdapter().getItem(0)).getName());
		shadowOf(latest()).clickOnItem(0);
		click(dialog(R.string.login), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> "Prague Bug (TB1A2B)".equals(String.valueOf(shadowOf(latest()).getTitle())));
		assertEquals("Goal: Visit every bridge of Prague. Then go home.",
				((TextView) latest().findViewById(R.id.layoutGeocachingItemScreenTextViewGoal)).getText().toString().replaceAll("\\s+", " ").trim());
		assertNull(Main.service);
		GeocachingTravelBug bug = saved("Caches-Prague-").get("GC1000").geoCachingData.getTravelBugs().get(0);
		assertEquals("Prague Bug (TB1A2B)", bug.name);
		assertEquals("owner2", bug.owner);
		assertEquals("http://www.geocaching.com/track/details.aspx?guid=tb1", bug.srcDetails);
	}

	/** The caches in the .pou files whose names start so, read again from the files. */
	static Map<String, Waypoint> saved(String prefix) {
		Map<String, Waypoint> map = new TreeMap<String, Waypoint>();
		for (File f : new File(FileSystem.ROOT + "poi").listFiles())
			if (f.getName().startsWith(prefix)) {
				PoiCategory cat = new FilePou(f).classes.get(0).categories.get(0);
				for (Waypoint w : cat.getWaypoints()) {
					Waypoint whole = cat.getWaypoint(w);
					map.put(whole.geoCachingData.getCacheID(), whole);
				}
			}
		return map;
	}

	/** ImportDataScreen (request 10006) from Main: a new database and group, OK, and its result back to Main. */
	static void importInto(Main main, String database, String group) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10006, request.requestCode);
		ImportDataScreen screen = Robolectric.buildActivity(ImportDataScreen.class, request.intent).setup().get();
		screen.findViewById(R.id.layoutImportScreenButton01).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("text", database));
		screen.findViewById(R.id.layoutImportScreenButton02).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("text", group));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		screen.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}
