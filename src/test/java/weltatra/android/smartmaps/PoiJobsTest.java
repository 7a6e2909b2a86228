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
import weltatra.android.smartmaps.gui.GetCoordinates;
import weltatra.android.smartmaps.gui.GetLocation;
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

		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(at(50.0797, 14.4298));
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
		Waypoint target = A.getGuidingContent().getTargetWaypoint();
		assertEquals("Zbiroh", target.getName());
		assertTrue(browser.isFinishing());
		// the guided point tapped on the map: its menu turns guiding off
		weltatra.android.smartmaps.geoData.WaypointUtils.showWaypointMenu(target, main);
		idle();
		choose(latest(), R.string.guide_off);
		assertNull(A.getGuidingContent().getTargetWaypoint());

		// "map" centres the map on the point and closes the browser
		browser = browseCastles(main);
		ListView again = browser.findViewById(R.id.list_view_data);
		choose(menu(again, java.util.Arrays.asList(names(again)).indexOf("Krivoklat")), R.string.map);
		assertTrue(browser.isFinishing());
		assertEquals(50.0378, A.getMapContent().getLastCenterPoint().getLatitude(), 1e-4);
		assertEquals(13.8716, A.getMapContent().getLastCenterPoint().getLongitude(), 1e-4);

		// a photo point tapped on the map (as the services show them): its e-mail and its photo,
		// seen before and so in the image cache
		Waypoint photo = point("Old Town Square", 50.0875, 14.4213);
		photo.addParameter("http://photos.example/square.png", 5);
		photo.setMail(new String[] { "info@prague.example" });
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		FileSystem.saveBytes(FileSystem.ROOT + "cache/images/" + Utils.hashString("http://photos.example/square.png"), png.toByteArray());
		weltatra.android.smartmaps.geoData.WaypointUtils.showWaypointMenu(photo, main);
		idle();
		choose(latest(), R.string.info);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		more = latest();
		assertArrayEquals(new String[] { Loc.get(R.string.email), Loc.get(R.string.photo) }, entries(more));
		choose(more, R.string.email);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "info@prague.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		choose(more, R.string.photo);
		weltatra.android.smartmaps.gui.ImageViewer viewer = follow(main, weltatra.android.smartmaps.gui.ImageViewer.class);
		assertFalse(viewer.isFinishing());
		assertEquals(4, weltatra.android.smartmaps.gui.ImageViewer.image.getWidth());
	}

	/**
	 * Numbers and texts as FilePoi/FilePop read them: little-endian, and inside a block coded the way
	 * the file format codes it (FilePoi.decodeBuffer undoes it; the key restarts at 1 per block).
	 */
	static class PoiOut extends java.io.ByteArrayOutputStream {
		int key;
		boolean coded;

		PoiOut coded(boolean on) {
			coded = on;
			key = 1;
			return this;
		}

		PoiOut num(long value, int bytes) {
			for (int i = 0; i < bytes; i++) {
				int b = (int) (value >> (8 * i)) & 0xFF;
				if (coded) {
					b += key;
					key = key * 214013 + 2531011;
				}
				write(b);
			}
			return this;
		}

		PoiOut text(String text) {
			num(text.length(), 2);
			for (byte b : text.getBytes())
				num(b, 1);
			return this;
		}

		PoiOut at(int position) {
			while (size() < position)
				write(0);
			return this;
		}
	}

	/** A point's record: position in map coordinates (x, y), its coded name block, then its coded parameters with the image id. */
	static void record(PoiOut data, String name, double lat, double lon, int image, String text) {
		weltatra.android.smartmaps.utils.geometry.Point2D.Double map = weltatra.android.smartmaps.maps.FileMapLayer
				.convertGeoToMap(Waypoint.mapProjection, lat, lon);
		data.num(Double.doubleToLongBits(map.x), 8).num(Double.doubleToLongBits(map.y), 8);
		data.coded(true).num(0, 2).num(0, 2).text(name).coded(false);
		data.coded(true).text("").text("").text("").text("").text("").text("").num(0, 4).text("").text("").text("").text("")
				.num(0, 1).num(0, 1).num(0, 1).num(image, 8).text(text).coded(false);
	}

	static byte[] png(int width, int height) {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void poiWithItsPopLoadsAtStartAndIsBrowsedWithItsImage() throws Exception {
		// data: Zbiroh with image 9 of the .pop, Tetin without image; the index of the category at 256, data at 512
		PoiOut data = new PoiOut();
		record(data, "Zbiroh", 49.8604, 13.7724, 9, "Castle gate");
		int tetin = data.size();
		record(data, "Tetin", 49.9496, 14.1017, 0, "");
		PoiOut poi = new PoiOut().num(0x494F5050, 4).num(20000, 4).num(512, 4).num(1, 2).num('n', 1).num('e', 1);
		poi.coded(true).text("Bohemia").num(0, 4).num(0, 4).coded(false).num(1, 4);
		poi.coded(true).text("Castles").num(0, 4).num(0, 4).coded(false).num(1, 4);
		poi.coded(true).text("Hrady").num(256, 4).num(0, 4).coded(false).num(0, 4).num(1, 4).text("castle");
		poi.at(256).num(2, 4).num(0, 4).num(tetin, 4).at(512).write(data.toByteArray());
		new File(root() + "poi").mkdirs();
		java.nio.file.Files.write(new File(root() + "poi/bohemia.poi").toPath(), poi.toByteArray());
		byte[] first = png(4, 3);
		PoiOut pop = new PoiOut().num(0x504F5050, 4).num(1, 4).num(2, 4).num(5, 8).num(36, 4).num(9, 8).num(36 + first.length, 4);
		pop.write(first);
		pop.write(png(2, 2));
		java.nio.file.Files.write(new File(root() + "poi/bohemia.pop").toPath(), pop.toByteArray());

		Main main = run.start().get();
		assertEquals(1, A.getPoiManager().getNumOfFixFiles());
		assertEquals("Bohemia (1)", A.getPoiManager().getDatabasesDataInfo(false).get(0).getName());
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(at(50.0797, 14.4298));

		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_POIBROWSE).doAction();
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PoiBrowser browser = follow(main, PoiBrowser.class);
		assertEquals("Bohemia (1)", ((android.widget.Spinner) browser.findViewById(R.id.spinner_top)).getSelectedItem());
		ExpandableListView groups = browser.findViewById(R.id.expandable_list_view_data);
		assertEquals("Castles", ((weltatra.android.smartmaps.poi.PoiClass) groups.getExpandableListAdapter().getGroup(0)).getName());
		assertEquals("Hrady", ((PoiCategory) groups.getExpandableListAdapter().getChild(0, 0)).getName());
		groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups)
				.findViewById(R.id.layoutIconedListAdapterTextView01).performClick();
		PoiCategoryBrowser category = follow(browser, PoiCategoryBrowser.class);
		ListView list = category.findViewById(R.id.list_view_data);
		AppRun.waitFor(() -> list.getAdapter() != null);
		// by distance from Prague: the positions were read as written (map x, then y)
		assertArrayEquals(new String[] { "Tetin", "Zbiroh" }, names(list));
		assertEquals(49.9496, ((Waypoint) list.getItemAtPosition(0)).getLocation().getLatitude(), 1e-4);
		assertEquals(14.1017, ((Waypoint) list.getItemAtPosition(0)).getLocation().getLongitude(), 1e-4);

		// Zbiroh's menu: a .poi point can't be edited or deleted; its photo is image 9 of the .pop
		AlertDialog menu = menu(list, 1);
		assertFalse(java.util.Arrays.asList(entries(menu)).contains(Loc.get(R.string.delete)));
		choose(menu, R.string.info);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		choose(latest(), R.string.photo);
		follow(category, weltatra.android.smartmaps.gui.ImageViewer.class);
		assertEquals(2, weltatra.android.smartmaps.gui.ImageViewer.image.getWidth());
		assertEquals("Castle gate", weltatra.android.smartmaps.gui.ImageViewer.text);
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
		Main main = run.start().get();
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(at(50.0797, 14.4298));
		drawn(main);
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

		// the address of the point at that azimuth and distance
		save.findViewById(R.id.layoutSavePlaceButtonAddress).performClick();
		idle();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.widget.EditText city = save.findViewById(R.id.layoutSavePlaceEditTextCity);
		AppRun.waitFor(() -> city.getText().length() > 0);
		assertEquals("Praha", city.getText().toString());

		type(save, R.id.layoutSavePlaceEditTextName, "Lookout");
		type(save, R.id.layoutSavePlaceEditTextUrl, "http://lookout.example");
		save.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(save.isFinishing());
		ok(main, target(main));

		Waypoint lookout = saved(path, "Lookout");
		// 10 km due east
		assertEquals(10000, centre.distanceTo(lookout.getLocation()), 50);
		assertEquals(90, centre.bearingTo(lookout.getLocation()), 0.2);
		assertArrayEquals(new String[] { "http://lookout.example" }, lookout.getUrl());
		assertEquals("Praha", lookout.getParameter(17));
	}

	@Test
	public void pointEditedFromTheMenuGetsItsAddressAndIsRewrittenAfterTheDeviceTurns() throws Exception {
		String path = writeCastles("Trips");
		Main main = run.start().get();
		PoiCategoryBrowser browser = browseCastles(main);
		ListView list = browser.findViewById(R.id.list_view_data);
		choose(menu(list, java.util.Arrays.asList(names(list)).indexOf("Zbiroh")), R.string.edit);
		org.robolectric.android.controller.ActivityController<SavePlace> editing = Robolectric
				.buildActivity(SavePlace.class, shadowOf(browser).getNextStartedActivity()).setup();
		SavePlace edit = editing.get();
		assertEquals("Zbiroh", ((android.widget.EditText) edit.findViewById(R.id.layoutSavePlaceEditTextName)).getText().toString());
		edit.findViewById(R.id.layoutSavePlaceButtonAddress).performClick();
		idle();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.widget.EditText city = edit.findViewById(R.id.layoutSavePlaceEditTextCity);
		AppRun.waitFor(() -> city.getText().length() > 0);
		assertEquals("Zbiroh", city.getText().toString());
		assertEquals("Zámek 1", ((android.widget.EditText) edit.findViewById(R.id.layoutSavePlaceEditTextStreet)).getText().toString());
		type(edit, R.id.layoutSavePlaceEditTextName, "Zbiroh castle");
		type(edit, R.id.layoutSavePlaceEditTextUrl, "");
		// the device turns: the screen is made anew and still edits the point
		edit = editing.recreate().get();
		edit.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(edit.isFinishing());
		editing.pause().stop().destroy();

		Waypoint castle = saved(path, "Zbiroh castle");
		assertEquals("Zámek 1", castle.getParameter(16));
		assertEquals("Zbiroh", castle.getParameter(17));
		assertEquals("33808", castle.getParameter(19));
		assertNull(castle.getUrl());
		assertNull(saved(path, "Zbiroh"));
	}

	static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
		if (type.isInstance(view) && test.test(type.cast(view)))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static View root(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	/** The user's pick in a spinner of GetCoordinates (its format, or a hemisphere). */
	static void pick(android.widget.Spinner spinner, int position) {
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		idle();
	}

	static void format(GetCoordinates screen, int format) {
		pick(find(root(screen), android.widget.Spinner.class, sp -> sp.getAdapter().getCount() >= 4), format);
	}

	/** Types into the fields of the coordinates screen by their ids, in pairs of id and text. */
	static void fields(Activity screen, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2)
			type(screen, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
	}

	/** The coordinates screen as GetLocation's "coordinates" entry opens it (a name, OK labelled "add"). */
	GetCoordinates coordinatesFromGetLocation(Main main) {
		Intent intent = new Intent(main, GetLocation.class);
		GetLocation location = Robolectric.buildActivity(GetLocation.class, intent).setup().get();
		clickEntry(location, R.string.coordinates);
		Intent asked = shadowOf(location).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GetCoordinates.class, asked).setup().get();
	}

	static void clickEntry(GetLocation location, int label) {
		ListView list = find(root(location), ListView.class, l -> true);
		for (int i = 0; i < list.getCount(); i++)
			if (((weltatra.android.smartmaps.gui.extensions.DataInfo) list.getItemAtPosition(i)).getName().equals(Loc.get(label))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		fail(Loc.get(label) + " not offered");
	}

	static Intent ok(GetCoordinates screen) {
		screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE).performClick();
		idle();
		assertTrue("not closed", screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	@Test
	public void coordinatesTypedInEachFormatComeBackAndAZeroLatitudeOrUnreadableTextIsRefused() throws Exception {
		Main main = drawn(run.start().get());
		// WGS degrees and minutes, in the southern and western hemispheres
		GetCoordinates screen = coordinatesFromGetLocation(main);
		format(screen, 0);
		pick(screen.findViewById(1001), 1);
		pick(screen.findViewById(1004), 1);
		fields(screen, 1002, "22", 1003, "54.5", 1005, "43", 1006, "10.5");
		find(root(screen), android.widget.EditText.class, e -> e.getId() < 1000).setText("Rio");
		Intent result = ok(screen);
		assertEquals("Rio", result.getStringExtra("name"));
		assertEquals(-(22 + 54.5 / 60), result.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(-(43 + 10.5 / 60), result.getDoubleExtra("lon", 0), 1e-9);

		// decimal degrees
		screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		fields(screen, 1002, "50.0875", 1004, "14.4214");
		result = ok(screen);
		assertEquals(50.0875, result.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(14.4214, result.getDoubleExtra("lon", 0), 1e-9);

		// degrees, minutes and seconds
		screen = coordinatesFromGetLocation(main);
		format(screen, 2);
		fields(screen, 1002, "49", 1003, "56", 1004, "30", 1006, "14", 1007, "11", 1008, "15");
		result = ok(screen);
		assertEquals(49 + 56 / 60.0 + 30 / 3600.0, result.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(14 + 11 / 60.0 + 15 / 3600.0, result.getDoubleExtra("lon", 0), 1e-9);

		// UTM, zone 33: on its central meridian at 50 N
		screen = coordinatesFromGetLocation(main);
		format(screen, 3);
		android.widget.Spinner zone = screen.findViewById(1003);
		assertEquals("33", zone.getSelectedItem());
		fields(screen, 1001, "500000", 1002, "5538630.70");
		result = ok(screen);
		assertEquals(50.0, result.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(15.0, result.getDoubleExtra("lon", 0), 1e-6);

		// the point shown in UTM is the point given: switching back keeps it
		screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		fields(screen, 1002, "50.0875", 1004, "14.4214");
		format(screen, 3);
		format(screen, 1);
		result = ok(screen);
		assertEquals(50.0875, result.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(14.4214, result.getDoubleExtra("lon", 0), 1e-6);

		// a zero latitude is refused and the screen stays
		screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		fields(screen, 1002, "0", 1004, "14.4214");
		screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(Loc.get(R.string.incorrect_latitude), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// so is text that doesn't read as a coordinate, not answered with the point shown before
		screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		fields(screen, 1002, "50.08x", 1004, "14.4214");
		screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(Loc.get(R.string.incorrect) + " " + Loc.get(R.string.coordinates), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hemisphereSwitchedAfterTypingKeepsTheTypedPointAndS42ChosenInTheMenuOpensFromGetLocation() throws Exception {
		Main main = drawn(run.start().get());
		// the point is typed first, then its hemisphere switched to S
		GetCoordinates screen = coordinatesFromGetLocation(main);
		format(screen, 0);
		fields(screen, 1002, "22", 1003, "54.5", 1005, "43", 1006, "10.5");
		pick(screen.findViewById(1001), 1);
		Intent result = ok(screen);
		assertEquals(-(22 + 54.5 / 60), result.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(43 + 10.5 / 60, result.getDoubleExtra("lon", 0), 1e-9);

		// S-42, offered only from the main menu, is remembered; GetLocation's screen still opens
		GetCoordinates.callGetCoordinates(main, 10103, Loc.get(R.string.save_point), false, true);
		screen = Robolectric.buildActivity(GetCoordinates.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		format(screen, 4);
		screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE).performClick();
		screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		fields(screen, 1002, "50.0875", 1004, "14.4214");
		result = ok(screen);
		assertEquals(50.0875, result.getDoubleExtra("lat", 0), 1e-9);
	}

	static void recount(GetCoordinates screen) {
		find(root(screen), android.widget.Button.class, b -> Loc.get(R.string.recount).equals(b.getText().toString())).performClick();
		idle();
	}

	static double field(Activity screen, int id) {
		return Double.parseDouble(((android.widget.EditText) screen.findViewById(id)).getText().toString());
	}

	static Location at(double lat, double lon) {
		Location location = new Location("test");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	@Test
	public void recountByAzimuthAndDistanceGivesThePointInEveryQuadrant() throws Exception {
		Main main = drawn(run.start().get());
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		for (int azimuth : new int[] { 45, 135, 225, 315 }) {
			GetCoordinates screen = coordinatesFromGetLocation(main);
			format(screen, 1);
			fields(screen, 1015, String.valueOf(azimuth), 1016, "12.5");
			recount(screen);
			Intent result = ok(screen);
			Location point = at(result.getDoubleExtra("lat", 0), result.getDoubleExtra("lon", 0));
			assertEquals(12500, centre.distanceTo(point), 60);
			assertEquals(azimuth, (centre.bearingTo(point) + 360) % 360, 0.3);
		}

		// and back: a point typed west of the centre gives its azimuth and distance, here on a
		// map centred south of the equator and west of Greenwich
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(at(-22.9, -43.2));
		drawn(main);
		centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		Location west = at(centre.getLatitude(), centre.getLongitude() - 0.1);
		GetCoordinates screen = coordinatesFromGetLocation(main);
		format(screen, 1);
		assertEquals("S", ((android.widget.Spinner) screen.findViewById(1001)).getSelectedItem());
		assertEquals("W", ((android.widget.Spinner) screen.findViewById(1003)).getSelectedItem());
		fields(screen, 1002, String.valueOf(-west.getLatitude()), 1004, String.valueOf(-west.getLongitude()));
		screen.findViewById(1002).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		recount(screen);
		assertEquals(-90, field(screen, 1015), 0.1);
		assertEquals(centre.distanceTo(west) / 1000, field(screen, 1016), 0.05);
	}

	@Test
	public void coordinatesFromTheBottomPanelOpenSavePlaceOrCentreTheMap() throws Exception {
		Main main = drawn(run.start().get());
		// the bottom panel's "coordinates" entry of its points menu
		GetCoordinates.callGetCoordinates(main, 10103, Loc.get(R.string.save_point), false, true);
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		GetCoordinates screen = Robolectric.buildActivity(GetCoordinates.class, asked).setup().get();
		format(screen, 1);
		fields(screen, 1002, "50.0875", 1004, "14.4214");
		screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE).performClick();
		assertTrue(screen.isFinishing());
		SavePlace save = follow(main, SavePlace.class);
		assertEquals(Utils.formatLatitude(50.0875),
				((android.widget.EditText) save.findViewById(R.id.layoutSavePlaceEditTextLatitude)).getText().toString());
		assertEquals(Utils.formatLongitude(14.4214),
				((android.widget.EditText) save.findViewById(R.id.layoutSavePlaceEditTextLongitude)).getText().toString());

		screen = Robolectric.buildActivity(GetCoordinates.class, asked).setup().get();
		format(screen, 1);
		fields(screen, 1002, "49.9394", 1004, "14.1882");
		View map = screen.findViewById(weltatra.android.smartmaps.gui.extensions.UtilsGUI.BOTTOM_PANEL_BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, map.getVisibility());
		map.performClick();
		assertTrue(screen.isFinishing());
		Location centre = A.getMapContent().getLastCenterPoint();
		assertEquals(49.9394, centre.getLatitude(), 1e-4);
		assertEquals(14.1882, centre.getLongitude(), 1e-4);
		Waypoint[] marked = weltatra.android.smartmaps.poi.PoiManagerStick.getStickDatabase(1).classes.get(0).categories.get(0).getWaypoints();
		assertEquals(1, marked.length);
		assertEquals(49.9394, marked[0].getLocation().getLatitude(), 1e-4);
	}

	/** The contacts on the phone: one with a postal address, one without. */
	public static class Phonebook extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			if (uri.equals(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI)) {
				cursor.addRow(new Object[] { "Jan Novak", "Vodickova 36\nPraha 1" });
				cursor.addRow(new Object[] { "Eva", null });
			}
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** GetLocation as the planner's "add" opens it (home and work offered). */
	static GetLocation getLocation(Main main) {
		Intent intent = new Intent(main, GetLocation.class);
		intent.putExtra(String.valueOf(10120), true);
		intent.putExtra(String.valueOf(10121), true);
		return Robolectric.buildActivity(GetLocation.class, intent).setup().get();
	}

	static Waypoint returned(GetLocation location, int type) {
		assertTrue("not closed", location.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
		assertEquals(type, GetLocation.returnedType);
		return GetLocation.returnedWaypoint;
	}

	@Test
	public void getLocationGivesHomeMapCentrePoiCoordinatesAndContact() throws Exception {
		writeCastles("Trips");
		Main main = drawn(run.start().get());
		weltatra.android.smartmaps.settings.Settings.setPrefString("KEY_S_NAVIGATION_ADDRESS_HOME",
				Waypoint.waypointToString(point("Home", 50.1, 14.5)));
		GetLocation location = getLocation(main);
		clickEntry(location, R.string.home_address);
		assertEquals("Home", returned(location, 10120).getName());

		// no work address yet: the question to set it, and the screen stays
		location = getLocation(main);
		clickEntry(location, R.string.work_address);
		assertFalse(location.isFinishing());
		assertEquals(Loc.get(R.string.address_not_set_do_now), shadowOf(latest()).getMessage());

		// no GPS fix: a notice, and the screen stays
		location = getLocation(main);
		clickEntry(location, R.string.gps);
		assertFalse(location.isFinishing());
		assertEquals(Loc.get(R.string.gps_signal_not_available), shadowOf(latest()).getMessage());

		location = getLocation(main);
		clickEntry(location, R.string.map_center);
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		assertEquals(centre.getLatitude(), returned(location, 10105).getLocation().getLatitude(), 1e-9);

		// a point of the .pou, through the POI browser
		location = getLocation(main);
		clickEntry(location, R.string.point);
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(location).getNextStartedActivityForResult();
		assertEquals(10106, asked.requestCode);
		PoiBrowser browser = Robolectric.buildActivity(PoiBrowser.class, asked.intent).setup().get();
		ExpandableListView groups = browser.findViewById(R.id.expandable_list_view_data);
		groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups)
				.findViewById(R.id.layoutIconedListAdapterTextView01).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(browser).getNextStartedActivityForResult();
		PoiCategoryBrowser category = Robolectric.buildActivity(PoiCategoryBrowser.class, opened.intent).setup().get();
		ListView list = category.findViewById(R.id.list_view_data);
		AppRun.waitFor(() -> list.getAdapter() != null);
		int tetin = java.util.Arrays.asList(names(list)).indexOf("Tetin");
		menu(list, tetin);
		assertTrue(category.isFinishing());
		shadowOf(browser).receiveResult(opened.intent, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertTrue(browser.isFinishing());
		shadowOf(location).receiveResult(asked.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		Waypoint poi = returned(location, 10106);
		assertEquals("Tetin", poi.getName());
		assertEquals(49.9496, poi.getLocation().getLatitude(), 1e-4);

		// typed coordinates
		location = getLocation(main);
		clickEntry(location, R.string.coordinates);
		asked = shadowOf(location).getNextStartedActivityForResult();
		GetCoordinates screen = Robolectric.buildActivity(GetCoordinates.class, asked.intent).setup().get();
		format(screen, 1);
		fields(screen, 1002, "50.0875", 1004, "14.4214");
		shadowOf(location).receiveResult(asked.intent, Activity.RESULT_OK, ok(screen));
		assertEquals(14.4214, returned(location, 10103).getLocation().getLongitude(), 1e-9);

		// the address search: its find comes back as an address
		location = getLocation(main);
		clickEntry(location, R.string.address);
		weltatra.android.smartmaps.utils.SearchProvider.getHandler().searchSuccess(point("Narodni 1", 50.0813, 14.4134));
		assertEquals("Narodni 1", returned(location, 10101).getName());

		// a contact's address goes to the address search; its find comes back as the contact's
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new Phonebook());
		location = getLocation(main);
		clickEntry(location, R.string.contact);
		AlertDialog contacts = latest();
		assertEquals(1, contacts.getListView().getAdapter().getCount());
		assertEquals("Vodickova 36 Praha 1",
				((weltatra.android.smartmaps.gui.extensions.DataInfo) contacts.getListView().getAdapter().getItem(0)).getDescription());
		shadowOf(contacts).clickOnItem(0);
		idle();
		weltatra.android.smartmaps.utils.SearchProvider.getHandler().searchSuccess(point("Vodickova 36", 50.0806, 14.4236));
		assertEquals("Vodickova 36", returned(location, 10102).getName());
	}
}
