package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.PoiBrowser;
import weltatra.android.smartmaps.gui.PoiCategoryBrowser;
import weltatra.android.smartmaps.gui.SavePlace;
import weltatra.android.smartmaps.gui.SavePlaceAzimuth;
import weltatra.android.smartmaps.gui.SavePlaceChoice;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Utils;

/** Points of interest, places and coordinates, each followed from Main's start. */
@RunWith(RobolectricTestRunner.class)
public class PoiJobsTest {

	private AppRun run = new AppRun();

	@After
	public void stop() {
		run.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the map once, as the screen does before a user can act: the map layer then knows its centre. */
	static Main drawn(Main main) {
		View map = main.findViewById(R.id.map_view);
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(map.getWidth(), 1),
				Math.max(map.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
		return main;
	}

	static Waypoint point(String name, double lat, double lon) {
		Waypoint wpt = new Waypoint(name);
		Location loc = new Location("test");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		wpt.setLocation(loc, false);
		return wpt;
	}

	/** The app's root as Main's start chooses it (the card's folder named after the app). */
	static String root() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Main.APP_NAME + "/";
	}

	/**
	 * A .pou written with the app's own writer: group Castles, category Hrady, three points. Tests
	 * name their own database, as the app keeps the shown ones in statics.
	 */
	static String writeCastles(String database) {
		String path = root() + "poi/" + database + "-Castles-Hrady.pou";
		assertTrue(PouWritter.createEmptyPouFile(path, database, "Castles", "Hrady", "castle"));
		ArrayList<Waypoint> list = new ArrayList<Waypoint>();
		Waypoint zbiroh = point("Zbiroh", 49.8604, 13.7724);
		zbiroh.setPhone(new String[] { "+420371794891" });
		zbiroh.setUrl(new String[] { "http://www.zamek-zbiroh.cz" });
		list.add(zbiroh);
		list.add(point("Tetin", 49.9496, 14.1017));
		list.add(point("Krivoklat", 50.0378, 13.8716));
		assertTrue(PouWritter.addWaypointWithoutRestore(path, list));
		return path;
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String[] names(ListView list) {
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((Waypoint) list.getItemAtPosition(i)).getName();
		return names;
	}

	/** The POI browser (20060) down to the category of the .pou: its points as the list shows them. */
	PoiCategoryBrowser browseCastles(Main main) throws Exception {
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_POIBROWSE).doAction();
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PoiBrowser browser = follow(main, PoiBrowser.class);
		ExpandableListView groups = browser.findViewById(R.id.expandable_list_view_data);
		assertEquals("Castles", ((weltatra.android.smartmaps.poi.PoiClass) groups.getExpandableListAdapter().getGroup(0)).getName());
		groups.expandGroup(0);
		View child = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
		child.findViewById(R.id.layoutIconedListAdapterTextView01).performClick();
		PoiCategoryBrowser category = follow(browser, PoiCategoryBrowser.class);
		ListView list = category.findViewById(R.id.list_view_data);
		AppRun.waitFor(() -> list.getAdapter() != null);
		return category;
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** A tap on the check area of a row (right of the menu area). */
	static void check(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void pouWrittenBeforeStartLoadsAndIsBrowsedSortedAndDeleted() throws Exception {
		String path = writeCastles("Trips");
		Main main = run.start().get();
		assertEquals(root(), FileSystem.ROOT);
		PoiCategory hrady = A.getPoiManager().getDatabaseCategoryPou(path);
		assertEquals(3, hrady.getItemCount());

		PoiCategoryBrowser browser = browseCastles(main);
		ListView list = browser.findViewById(R.id.list_view_data);
		// by distance from the map centre (Prague) first, as the setting starts
		assertArrayEquals(new String[] { "Tetin", "Krivoklat", "Zbiroh" }, names(list));
		browser.findViewById(R.id.btn_sort_by_name).performClick();
		AppRun.waitFor(() -> "Krivoklat".equals(names(list)[0]));
		assertArrayEquals(new String[] { "Krivoklat", "Tetin", "Zbiroh" }, names(list));

		View delete = browser.findViewById(R.id.btn_delete_selected);
		assertFalse(delete.isEnabled());
		check(list, 0);
		check(list, 2);
		assertTrue(delete.isEnabled());
		delete.performClick();
		idle();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> list.getCount() == 1);
		assertEquals("Tetin", names(list)[0]);
		assertEquals(1, new weltatra.android.smartmaps.poi.FilePou(new File(path)).getTotalPointsCount());
	}

	@Test
	public void categoryShownFromBrowserIsRememberedAcrossRestartAndHiddenBy30060() throws Exception {
		String path = writeCastles("Tours");
		Main main = run.start().get();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_POIBROWSE).doAction();
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PoiBrowser browser = follow(main, PoiBrowser.class);
		ExpandableListView groups = browser.findViewById(R.id.expandable_list_view_data);
		View child = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
		child.findViewById(R.id.layoutIconedListAdapterImageView02).performClick();
		idle();
		PoiCategory hrady = A.getPoiManager().getDatabaseCategoryPou(path);
		assertTrue(hrady.isOnMapLoaded());
		assertTrue(hrady.isAllVisible());

		run.stop();
		run = new AppRun();
		run.start();
		hrady = A.getPoiManager().getDatabaseCategoryPou(path);
		assertTrue(hrady.isOnMapLoaded());
		weltatra.android.smartmaps.maps.mapItems.MapItem item = A.getMapItemManager().getItem(hrady.getUniqueName());
		assertTrue(item.isEnabled());
		ActionsMan.getAction(ActionsMan.ACTION_MAP_HIDE).doAction();
		assertFalse(item.isEnabled());
		ActionsMan.getAction(ActionsMan.ACTION_MAP_HIDE).doAction();
		assertTrue(item.isEnabled());
	}

	/** A tap on the name part of a row: the waypoint menu of that point. */
	static AlertDialog menu(ListView list, int position) {
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		return latest();
	}

	static String[] entries(AlertDialog dialog) {
		android.widget.ListAdapter adapter = dialog.getListView().getAdapter();
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((weltatra.android.smartmaps.gui.extensions.DataInfo) adapter.getItem(i)).getName();
		return names;
	}

	static void choose(AlertDialog dialog, int label) {
		java.util.List<String> names = java.util.Arrays.asList(entries(dialog));
		assertTrue(Loc.get(label) + " not in " + names, names.contains(Loc.get(label)));
		shadowOf(dialog).clickOnItem(names.indexOf(Loc.get(label)));
		idle();
	}

	@Test
	public void waypointMenuOffersAndRunsItsEntries() throws Exception {
		writeCastles("Trips");
		Main main = run.start().get();
		PoiCategoryBrowser browser = browseCastles(main);
		ListView list = browser.findViewById(R.id.list_view_data);
		int zbiroh = java.util.Arrays.asList(names(list)).indexOf("Zbiroh");
		AlertDialog menu = menu(list, zbiroh);
		assertArrayEquals(new String[] { Loc.get(R.string.info), Loc.get(R.string.map), Loc.get(R.string.navigate_to),
				Loc.get(R.string.add_to_plan), Loc.get(R.string.guide_on), Loc.get(R.string.edit),
				Loc.get(R.string.delete) }, entries(menu));

		// info, then its "more": the phone and the web page stored in the .pou
		choose(menu, R.string.info);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog more = latest();
		assertArrayEquals(new String[] { Loc.get(R.string.call), Loc.get(R.string.web) }, entries(more));
		choose(more, R.string.web);
		Intent web = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.zamek-zbiroh.cz", web.getDataString());

		choose(menu(list, zbiroh), R.string.add_to_plan);
		assertEquals("Zbiroh", A.getPlannerContent().getTrackDataInfo().get(0).getName());

		choose(menu(list, 0), R.string.delete);
		String first = names(list)[0];
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> list.getCount() == 2);
		assertFalse(java.util.Arrays.asList(names(list)).contains(first));

		zbiroh = java.util.Arrays.asList(names(list)).indexOf("Zbiroh");
		choose(menu(list, zbiroh), R.string.guide_on);
		assertEquals("Zbiroh", A.getGuidingContent().getTargetWaypoint().getName());
		assertTrue(browser.isFinishing());
	}

	/** The icons file that saving a place asks for. */
	static void iconsFile() throws Exception {
		new File(FileSystem.ROOT + "icons").mkdirs();
		new File(FileSystem.ROOT + "icons/icons.dat").createNewFile();
	}

	static void type(Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	/** ImportDataScreen (10005, started on Main) with its preselected target, OK, and its result to Main. */
	static ImportDataScreen target(Main main) {
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10005, request.requestCode);
		assertEquals(10005, request.intent.getIntExtra("type", 0));
		return Robolectric.buildActivity(ImportDataScreen.class, request.intent).setup().get();
	}

	static void ok(Main main, ImportDataScreen screen) {
		idle();
		screen.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, ImportDataScreen.class), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	static Waypoint saved(String path, String name) {
		PoiCategory category = A.getPoiManager().getDatabaseCategoryPou(path);
		for (Waypoint wpt : category.getWaypoints())
			if (wpt.getName().equals(name))
				return category.getWaypoint(wpt);
		return null;
	}

	/** Answers a GetStringDialog the screen started with the text typed. */
	static void answer(Activity screen, int button, String text) {
		screen.findViewById(button).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("text", text));
		idle();
	}

	@Test
	public void placeSavedBy20070GoesIntoANewCategoryWithItsUrl() throws Exception {
		Main main = run.start().get();
		iconsFile();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_SAVE_POINT).doAction();
		SavePlaceChoice choice = follow(main, SavePlaceChoice.class);
		choice.findViewById(R.id.btn_bottom_01).performClick();
		SavePlace save = follow(choice, SavePlace.class);
		Location centre = A.getMapContent().getLastCenterPoint();
		assertEquals(Utils.formatLatitude(centre.getLatitude()),
				((android.widget.EditText) save.findViewById(R.id.layoutSavePlaceEditTextLatitude)).getText().toString());
		type(save, R.id.layoutSavePlaceEditTextName, "Cafe Slavia");
		type(save, R.id.layoutSavePlaceEditTextCall, "+420224218493");
		type(save, R.id.layoutSavePlaceEditTextUrl, "http://www.cafeslavia.cz");
		save.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(save.isFinishing());

		ImportDataScreen screen = target(main);
		answer(screen, R.id.layoutImportScreenButton01, "Places");
		answer(screen, R.id.layoutImportScreenButton02, "Prague");
		answer(screen, R.id.layoutImportScreenButton03, "Cafes");
		// the icons file is empty here: the set of the app's own symbols
		android.widget.Spinner sets = latest().findViewById(R.id.layoutChooseSymbolSpinner01);
		sets.setSelection(sets.getCount() - 1);
		idle();
		android.widget.GridView icons = latest().findViewById(R.id.layoutChooseSymbolGridView01);
		icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
		ok(main, screen);

		String path = FileSystem.ROOT + "poi/Places-Prague-Cafes.pou";
		Waypoint cafe = saved(path, "Cafe Slavia");
		assertEquals(centre.getLatitude(), cafe.getLocation().getLatitude(), 0.0001);
		assertEquals(centre.getLongitude(), cafe.getLocation().getLongitude(), 0.0001);
		assertArrayEquals(new String[] { "+420224218493" }, cafe.getPhone());
		assertArrayEquals(new String[] { "http://www.cafeslavia.cz" }, cafe.getUrl());
	}

	@Test
	public void placeByAzimuthFromTheMapCentreGoesIntoTheChosenCategoryAndNeedsAName() throws Exception {
		String path = writeCastles("Trips");
		long t0 = System.currentTimeMillis();
		Main main = drawn(run.start().get());
		System.out.println("T start " + (System.currentTimeMillis() - t0));
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		iconsFile();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_SAVE_POINT).doAction();
		SavePlaceChoice choice = follow(main, SavePlaceChoice.class);
		choice.findViewById(R.id.btn_bottom_02).performClick();
		SavePlaceAzimuth save = follow(choice, SavePlaceAzimuth.class);
		type(save, R.id.layoutSavePlaceEditTextAzimuth, "90");
		type(save, R.id.layoutSavePlaceEditTextDistance, "10");
		save.findViewById(R.id.btn_bottom_01).performClick();
		assertFalse("saved without a name", save.isFinishing());
		assertNull(shadowOf(main).peekNextStartedActivity());

		type(save, R.id.layoutSavePlaceEditTextName, "Lookout");
		type(save, R.id.layoutSavePlaceEditTextUrl, "http://lookout.example");
		save.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(save.isFinishing());
		System.out.println("T before target " + (System.currentTimeMillis() - t0));
		ok(main, target(main));
		System.out.println("T after target " + (System.currentTimeMillis() - t0));

		Waypoint lookout = saved(path, "Lookout");
		// 10 km due east
		assertEquals(10000, centre.distanceTo(lookout.getLocation()), 50);
		assertEquals(90, centre.bearingTo(lookout.getLocation()), 0.2);
		assertArrayEquals(new String[] { "http://lookout.example" }, lookout.getUrl());
	}

	/** Android's Geocoder, answering from a small table of addresses near the points asked for. */
	@org.robolectric.annotation.Implements(android.location.Geocoder.class)
	public static class AddressBook {
		@org.robolectric.annotation.Implementation
		protected java.util.List<android.location.Address> getFromLocation(double lat, double lon, int max) {
			java.util.List<android.location.Address> found = new ArrayList<android.location.Address>();
			if (Math.abs(lat - 49.8604) < 0.01 && Math.abs(lon - 13.7724) < 0.01) {
				android.location.Address address = new android.location.Address(java.util.Locale.US);
				address.setAddressLine(0, "Zbiroh 1");
				address.setLocality("Zbiroh");
				address.setPostalCode("33808");
				address.setAdminArea("Plzensky kraj");
				found.add(address);
			}
			return found;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = AddressBook.class)
	public void pointEditedFromTheMenuGetsItsAddressAndIsRewritten() throws Exception {
		String path = writeCastles("Trips");
		Main main = run.start().get();
		PoiCategoryBrowser browser = browseCastles(main);
		ListView list = browser.findViewById(R.id.list_view_data);
		choose(menu(list, java.util.Arrays.asList(names(list)).indexOf("Zbiroh")), R.string.edit);
		SavePlace edit = follow(browser, SavePlace.class);
		assertEquals("Zbiroh", ((android.widget.EditText) edit.findViewById(R.id.layoutSavePlaceEditTextName)).getText().toString());
		edit.findViewById(R.id.layoutSavePlaceButtonAddress).performClick();
		idle();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.widget.EditText city = edit.findViewById(R.id.layoutSavePlaceEditTextCity);
		AppRun.waitFor(() -> city.getText().length() > 0);
		assertEquals("Zbiroh", city.getText().toString());
		assertEquals("Zbiroh 1", ((android.widget.EditText) edit.findViewById(R.id.layoutSavePlaceEditTextStreet)).getText().toString());
		type(edit, R.id.layoutSavePlaceEditTextName, "Zbiroh castle");
		type(edit, R.id.layoutSavePlaceEditTextUrl, "");
		edit.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(edit.isFinishing());

		Waypoint castle = saved(path, "Zbiroh castle");
		assertEquals("Zbiroh 1", castle.getParameter(16));
		assertEquals("Zbiroh", castle.getParameter(17));
		assertEquals("33808", castle.getParameter(19));
		assertNull(castle.getUrl());
		assertNull(saved(path, "Zbiroh"));
	}
}
