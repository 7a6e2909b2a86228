package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.FileImportHandler;
import weltatra.android.smartmaps.geoData.OnTrackLoaded;
import weltatra.android.smartmaps.geoData.Route;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.gui.FileBrowser;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;

/**
 * Importing GPX, KML, LOC and ZIP from the bottom panel, and files and links opened from outside.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

	private static final String GPX10_CACHES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<gpx version=\"1.0\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/0\""
			+ " xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">\n"
			+ "<wpt lat=\"50.08\" lon=\"-14.42\"><time>2010-05-04T00:00:00</time><name>GC1ABC</name>"
			+ "<sym>Geocache</sym>\n"
			+ "<groundspeak:cache id=\"11\" available=\"True\" archived=\"False\">"
			+ "<groundspeak:name>Old mill</groundspeak:name><groundspeak:placed_by>ann</groundspeak:placed_by>"
			+ "<groundspeak:owner>ann</groundspeak:owner><groundspeak:type>Multi-cache</groundspeak:type>"
			+ "<groundspeak:container>Small</groundspeak:container>"
			+ "<groundspeak:attributes><groundspeak:attribute id=\"6\" inc=\"1\">Kids</groundspeak:attribute>"
			+ "</groundspeak:attributes>"
			+ "<groundspeak:difficulty>2.5</groundspeak:difficulty><groundspeak:terrain>1.5</groundspeak:terrain>"
			+ "<groundspeak:encoded_hints>under stone</groundspeak:encoded_hints>"
			+ "<groundspeak:logs><groundspeak:log id=\"1\"><groundspeak:date>2010-06-01</groundspeak:date>"
			+ "<groundspeak:type>Didn't find it</groundspeak:type>"
			+ "<groundspeak:finder cpTotalFound=\"42\">bob</groundspeak:finder>"
			+ "<groundspeak:text>no luck</groundspeak:text></groundspeak:log></groundspeak:logs>"
			+ "<groundspeak:travelbugs><groundspeak:travelbug id=\"7\" ref=\"TB1\">"
			+ "<groundspeak:name>Bug</groundspeak:name></groundspeak:travelbug></groundspeak:travelbugs>"
			+ "</groundspeak:cache></wpt>\n"
			+ "<wpt lat=\"49.5\" lon=\"15.5\"><name>GC2XYZ</name><groundspeak:cache id=\"12\">"
			+ "<groundspeak:name>Bridge</groundspeak:name><groundspeak:type>Traditional Cache</groundspeak:type>"
			+ "</groundspeak:cache></wpt>\n</gpx>";

	private static final String GPX10_CACHE_WAYPOINTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<gpx version=\"1.0\" creator=\"t\"><wpt lat=\"50.081\" lon=\"-14.421\"><name>PK1ABC</name>"
			+ "<desc>Parking</desc><sym>Parking Area</sym></wpt></gpx>";

	private static final String GPX11 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<wpt lat=\"50.5\" lon=\"14.5\"><ele>300</ele><name>Spring</name><desc>water</desc></wpt>\n"
			+ "<trk><name>Ridge walk</name><trkseg>\n"
			+ "<trkpt lat=\"50.10\" lon=\"14.40\"><ele>410</ele><time>2012-07-01T08:00:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"50.11\" lon=\"14.41\"><ele>420</ele><time>2012-07-01T10:10:00+02:00</time></trkpt>\n"
			+ "<trkpt lat=\"50.12\" lon=\"14.42\"><ele>400</ele><time>2012-07-01T08:20:00Z</time></trkpt>\n"
			+ "</trkseg></trk>\n</gpx>";

	private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
			+ "<Style id=\"n\"><IconStyle><scale>1.0</scale><Icon><href>http://x/n.png</href></Icon></IconStyle></Style>\n"
			+ "<Style id=\"h\"><IconStyle><scale>2.0</scale><Icon><href>http://x/h.png</href></Icon></IconStyle></Style>\n"
			+ "<StyleMap id=\"m\"><Pair><key>normal</key><styleUrl>#n</styleUrl></Pair>"
			+ "<Pair><key>highlight</key><styleUrl>#h</styleUrl></Pair></StyleMap>\n"
			+ "<Placemark><name>Castle</name><description>old</description><styleUrl>#m</styleUrl>"
			+ "<Point><coordinates>14.40,50.09,0</coordinates></Point></Placemark>\n"
			+ "<Placemark><name>Road</name><LineString><coordinates>14.40,50.09,200 14.41,50.10,210 14.42,50.11,220"
			+ "</coordinates></LineString></Placemark>\n"
			+ "<Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>14.5,50.0 14.6,50.0 14.6,50.1 14.5,50.0"
			+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
			+ "</Document></kml>";

	private static final String LOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<loc version=\"1.0\" src=\"Groundspeak\">\n"
			+ "<waypoint><name id=\"GC3LOC\"><![CDATA[Tower]]></name><coord lat=\"49.9\" lon=\"-14.3\"/>"
			+ "<type>Geocache</type><link text=\"Details\">http://www.geocaching.com/seek/cache_details.aspx?wp=GC3LOC</link>"
			+ "</waypoint>\n"
			+ "<waypoint><name id=\"GC4LOC\"><![CDATA[Lake]]></name><coord lat=\"49.8\" lon=\"14.2\"/></waypoint>\n"
			+ "</loc>";

	private AppRun run;
	private Main main;

	@Before
	public void start() throws Exception {
		run = new AppRun();
		main = run.start().get();
	}

	@After
	public void stop() {
		run.stop();
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(FileSystem.ROOT + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static MenuButton menuButton(View view, String text) {
		if (view instanceof MenuButton && text.equals(((MenuButton) view).getText()))
			return (MenuButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MenuButton found = menuButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps a bottom panel menu and its import button, and returns the FileBrowser started for result. */
	private IntentForResult openFileBrowser(int menu) {
		menuButton(main.getWindow().getDecorView(), Loc.get(menu)).performClick();
		menuButton(main.getWindow().getDecorView(), Loc.get(R.string.menu_points_import)).performClick();
		IntentForResult browser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), browser.intent.getComponent().getClassName());
		return browser;
	}

	/** Text typed in the GetStringDialog that the button opens. */
	private static void typeName(Activity screen, int button, String text) throws Exception {
		screen.findViewById(button).performClick();
		Intent dialog = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("text", text));
		AppRun.waitFor(() -> true);
	}

	/**
	 * In the ImportDataScreen Main started, creates database "Trips", class "Imported" and (when asked)
	 * category "Points" with the first symbol, presses OK and hands the result back to Main; waits for the
	 * import to end.
	 */
	private void chooseTargetAndImport(boolean withCategory) throws Exception {
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ImportDataScreen.class.getName(), request.intent.getComponent().getClassName());
		ImportDataScreen screen = Robolectric.buildActivity(ImportDataScreen.class, request.intent).setup().get();
		typeName(screen, R.id.layoutImportScreenButton01, "Trips");
		typeName(screen, R.id.layoutImportScreenButton02, "Imported");
		if (withCategory) {
			typeName(screen, R.id.layoutImportScreenButton03, "Points");
			Dialog symbols = ShadowDialog.getLatestDialog();
			GridView grid = (GridView) symbols.findViewById(R.id.layoutChooseSymbolGridView01);
			AppRun.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
			grid.performItemClick(null, 0, 0);
			AppRun.waitFor(() -> true);
		}
		Button ok = (Button) screen.findViewById(R.id.btn_bottom_01);
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		AppRun.waitFor(() -> !main.isImportRunning());
	}

	private void importFromPanel(int menu, File file, boolean withCategory) throws Exception {
		IntentForResult browser = openFileBrowser(menu);
		shadowOf(main).receiveResult(browser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(file.getAbsolutePath())));
		chooseTargetAndImport(withCategory);
	}

	private static Waypoint[] points(String pouName) {
		PoiCategory category = A.getPoiManager().getDatabaseCategoryPou(FileSystem.ROOT + "poi/" + pouName);
		assertNotNull(pouName, category);
		Waypoint[] wpts = category.getWaypoints();
		for (int i = 0; i < wpts.length; i++)
			wpts[i] = category.getWaypoint(wpts[i]);
		return wpts;
	}

	private static Waypoint named(Waypoint[] wpts, String name) {
		for (Waypoint wpt : wpts)
			if (name.equals(wpt.getName()))
				return wpt;
		fail("no " + name);
		return null;
	}

	private static Track track(String name) throws Exception {
		final Track[] loaded = new Track[1];
		Track.getTrack(A.getMain(), new File(FileSystem.ROOT + "tracks/" + name + ".trk"), new OnTrackLoaded() {
			public void onTrackLoaded(Track track) {
				loaded[0] = track;
			}
		});
		AppRun.waitFor(() -> loaded[0] != null);
		return loaded[0];
	}

	@Test
	public void gpx10GeocachesKeepLogsAttributesBugsAndWaypoints() throws Exception {
		write("import/caches-wpts.gpx", GPX10_CACHE_WAYPOINTS);
		importFromPanel(R.string.menu_points, write("import/caches.gpx", GPX10_CACHES), false);

		// one .pou a cache type; the second cache is imported although the first one's log date has no ':'
		Waypoint bridge = named(points("Trips-Imported-Traditional Cache.pou"), "Bridge");
		assertEquals(15.5, bridge.getLocation().getLongitude(), 1e-4);
		Waypoint mill = named(points("Trips-Imported-Multi-Cache.pou"), "Old mill");
		assertEquals(-14.42, mill.getLocation().getLongitude(), 1e-4);
		GeocachingData gc = mill.geoCachingData;
		assertEquals("GC1ABC", gc.getCacheID());
		assertEquals(GeocachingData.CACHE_TYPE_MULTI, gc.getType());
		assertEquals(2.5f, gc.getDifficulty(), 0);
		assertEquals("under stone", gc.getEncodedHints());
		assertEquals(1, gc.getAttributes().size());
		assertTrue(gc.getAttributes().get(0).getText().startsWith("Recommended for kids"));
		assertEquals(1, gc.getLogs().size());
		assertEquals(1, gc.getLogs().get(0).type);
		assertEquals(42, gc.getLogs().get(0).finderFound);
		assertEquals("bob", gc.getLogs().get(0).finder);
		assertEquals("no luck", gc.getLogs().get(0).logText);
		assertEquals("Bug", gc.getTravelBugs().get(0).name);
		assertEquals(1, gc.getWaypoints().size());
		assertEquals(50.081, gc.getWaypoints().get(0).lat, 1e-9);
		// the last record of its file keeps its cache data too
		assertNotNull(named(points("Trips-Imported-Traditional Cache.pou"), "Bridge").geoCachingData);
	}

	@Test
	public void gpx11TrackImportGivesPointsAndTrack() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			importFromPanel(R.string.menu_tracks, write("import/walk.gpx", GPX11), true);
		} finally {
			TimeZone.setDefault(zone);
		}
		Waypoint spring = named(points("Trips-Imported-Points.pou"), "Spring");
		assertEquals(50.5, spring.getLocation().getLatitude(), 1e-4);
		assertEquals("300", spring.getParameter(2)); // the elevation, as the point file keeps it

		Track walk = track("ridge_walk");
		assertEquals(3, walk.getLocations().size());
		Location first = walk.getLocations().get(0);
		assertEquals(50.10, first.getLatitude(), 1e-4);
		assertEquals(410, first.getAltitude(), 0);
		// GPX times are UTC
		assertEquals(1341129600000L, first.getTime());
		// a time with an offset is read as UTC too
		assertEquals(1341130200000L, walk.getLocations().get(1).getTime());
		assertEquals(1341130800000L, walk.getLocations().get(2).getTime());
	}

	@Test
	public void kmlImportGivesPlacemarksLinesAndPolygons() throws Exception {
		importFromPanel(R.string.menu_points, write("import/places.kml", KML), true);
		Waypoint castle = named(points("Trips-Imported-Points.pou"), "Castle");
		assertEquals(50.09, castle.getLocation().getLatitude(), 1e-4);
		assertEquals(14.40, castle.getLocation().getLongitude(), 1e-4);
		assertEquals(3, track("road").getLocations().size());
		// a polygon without a name of its own is numbered in the file's order
		assertEquals(4, track("track2").getLocations().size());
	}

	@Test
	public void kmlStyleMapGivesNormalAndHighlightStyles() throws Exception {
		final ArrayList<Waypoint> wpts = new ArrayList<Waypoint>();
		DataImport.parseGeoData(write("import/styles.kml", KML), new FileImportHandler() {
			public void onStart(String fileName) {}
			public void onStop() {}
			public void addWaypoint(Waypoint waypoint) { wpts.add(waypoint); }
			public void addRoute(Route route) {}
		});
		assertEquals(1, wpts.size());
		assertNotNull(wpts.get(0).styleNormal);
		assertNotNull(wpts.get(0).styleHighlight);
		assertNotSame(wpts.get(0).styleNormal, wpts.get(0).styleHighlight);
	}

	@Test
	public void locImportSavesItsWaypoints() throws Exception {
		importFromPanel(R.string.menu_points, write("import/caches.loc", LOC), true);
		Waypoint[] wpts = points("Trips-Imported-Points.pou");
		assertEquals(2, wpts.length);
		assertEquals(-14.3, named(wpts, "Tower").getLocation().getLongitude(), 1e-4);
		assertEquals(49.8, named(wpts, "Lake").getLocation().getLatitude(), 1e-4);
	}

	@Test
	public void zipImportReadsTheArchivedFile() throws Exception {
		File zip = new File(FileSystem.ROOT + "import/pack.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// the file lies in a folder inside the archive
		out.putNextEntry(new ZipEntry("pack/inside.loc"));
		out.write(LOC.getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		importFromPanel(R.string.menu_points, zip, true);
		assertEquals(2, points("Trips-Imported-Points.pou").length);
	}

	@Test
	public void openedGpxFileReachesImport() throws Exception {
		File file = write("download/opened.gpx", GPX11);
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath())));
		chooseTargetAndImport(true);
		named(points("Trips-Imported-Points.pou"), "Spring");
		assertEquals(3, track("ridge_walk").getLocations().size());
	}

	@Test
	public void openedLinksCentreTheMap() throws Exception {
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:50.1,-14.5")));
		AppRun.waitFor(() -> true);
		Location centre = A.getMapContent().getLastCenterPoint();
		assertEquals(50.1, centre.getLatitude(), 1e-4);
		assertEquals(-14.5, centre.getLongitude(), 1e-4);
		assertEquals("Geo point", PoiManagerStick.getStickDatabase(0).classes.get(0).categories.get(0)
				.getWaypoints()[0].getName());

		// a geocache link in degrees and minutes, west of Greenwich
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?q=N+50+06.000+W+014+30.000+(GC9ZZZ)")));
		AppRun.waitFor(() -> true);
		centre = A.getMapContent().getLastCenterPoint();
		assertEquals(50.1, centre.getLatitude(), 1e-4);
		assertEquals(-14.5, centre.getLongitude(), 1e-4);
		PoiCategory caches = PoiManagerStick.getStickDatabase(2).classes.get(0).categories.get(0);
		Waypoint cache = caches.getWaypoint(caches.getWaypoints()[0]);
		assertEquals("GC9ZZZ", cache.geoCachingData.getCacheID());
		assertEquals(-14.5, cache.getLocation().getLongitude(), 1e-4);

		// a geocache link cut short names itself in the error
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=N+50+06.000")));
		AppRun.waitFor(() -> true);
		assertEquals(Loc.get(R.string.wrong_waypoint_x, "N 50 06.000"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
