package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.NodeList;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.FileImportHandler;
import weltatra.android.smartmaps.geoData.OnTrackLoaded;
import weltatra.android.smartmaps.geoData.Route;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.TrackListScreen;
import weltatra.android.smartmaps.gui.TrackProfileScreen;
import weltatra.android.smartmaps.gui.TrackRecordScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Utils;

/** Recording, listing, profile and export of tracks, and the .trk file. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

	/** 2012-07-01 08:00:00 UTC */
	private static final long T0 = 1341129600000L;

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

	private static Location fix(double lat, double alt, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(14.4);
		loc.setAltitude(alt);
		loc.setSpeed(5);
		loc.setAccuracy(8);
		loc.setTime(time);
		return loc;
	}

	private static Track load(File file) throws Exception {
		final Track[] loaded = new Track[1];
		Track.getTrack(A.getMain(), file, new OnTrackLoaded() {
			public void onTrackLoaded(Track track) {
				loaded[0] = track;
			}
		});
		AppRun.waitFor(() -> loaded[0] != null);
		return loaded[0];
	}

	private static File trk(String name) {
		return new File(FileSystem.ROOT + "tracks/" + name + ".trk");
	}

	/**
	 * A .trk as the format is documented in Track: little-endian ID, header size, seven header values
	 * (distances and speed as doubles, times as longs), record size, then 31-byte records.
	 */
	private static File writeTrk(String name, double[][] points, long movingTime) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(68 + 31 * points.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1414679366).putInt(56);
		b.putDouble(300).putDouble(300).putLong(120000).putLong(movingTime).putDouble(5).putDouble(10).putDouble(-20);
		b.putInt(31);
		for (double[] p : points) {
			b.putDouble(p[0]).putDouble(14.4).putShort((short) p[1]).putShort((short) 18).putShort((short) 900);
			b.put((byte) p[2]).putLong(((long) p[3] + Track.TIME_CONST) / 1000);
		}
		File file = trk(name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file;
	}

	private static final double[][] DEAD_SEA = { { 31.50, -12, 8, T0 }, { 31.51, -20, 12, T0 + 60000 },
			{ 31.52, 10, 4, T0 + 120000 } };

	private static TrackListScreen trackList(boolean show) throws Exception {
		Intent intent = new Intent(A.getMain(), TrackListScreen.class);
		if (show)
			intent.putExtra(TrackListScreen.EXTRA_B_SHOW_LIST, true);
		TrackListScreen list = Robolectric.buildActivity(TrackListScreen.class, intent).setup().get();
		AppRun.waitFor(() -> list.getListView().getChildCount() == list.getListView().getCount());
		return list;
	}

	/** Taps a row left of its checkbox, which opens the track menu, and picks the entry. */
	private static void trackMenu(TrackListScreen list, int row, int entry) throws Exception {
		ListView lv = list.getListView();
		long now = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		lv.performItemClick(lv.getChildAt(row), row, 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String label = Loc.get(entry);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (label.equals(((DataInfo) menu.getListView().getAdapter().getItem(i)).getName())) {
				shadowOf(menu).clickOnItem(i);
				AppRun.waitFor(() -> true);
				return;
			}
		fail("no menu entry " + label);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void recordFromFixesFillsScreenFileAndNotification() throws Exception {
		ActionsMan.getAction(20080).doAction();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TrackListScreen.class.getName(), next.getComponent().getClassName());
		TrackListScreen list = Robolectric.buildActivity(TrackListScreen.class, next).setup().get();
		((TextView) list.findViewById(R.id.edit_text_01)).setText("Morning run");
		list.findViewById(R.id.btn_create_new).performClick();
		Intent[] recordIntent = new Intent[1];
		AppRun.waitFor(() -> (recordIntent[0] = shadowOf(list).getNextStartedActivity()) != null);
		assertEquals(TrackRecordScreen.class.getName(), recordIntent[0].getComponent().getClassName());
		TrackRecordScreen record = Robolectric.buildActivity(TrackRecordScreen.class, recordIntent[0]).setup().get();
		record.findViewById(R.id.btn_bottom_01).performClick();
		assertTrue(A.getTrackContent().isRunning());

		// three fixes 0.001° (111 m) and 20 s apart, moving at 5 m/s
		for (int i = 0; i < 3; i++)
			A.getLocationState().onLocationChanged(fix(50.0 + i * 0.001, -5, T0 + i * 20000));
		AppRun.waitFor(() -> text(record, R.id.text_view_points).equals("3"));
		Track track = A.getTrackContent().getTrackToSave();
		AppRun.waitFor(() -> text(record, R.id.text_view_trip_time_move).equals(Utils.formatTimeShort(40000)));
		assertEquals(Utils.formatSpeed(track.getTrackDist() / 40, false), text(record, R.id.text_view_speed_avg_move));
		assertEquals(Utils.formatDistance(track.getTrackDist(), false), text(record, R.id.text_view_distance));
		assertEquals(Utils.formatSpeed(5, false), text(record, R.id.text_view_speed_max));

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getNotification(R.drawable.notify_recordingindicator);
		assertEquals("morning_run", note.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.endsWith(Utils.formatDistance(track.getTrackDist(), false)));

		// and the track being recorded is drawn on the map
		AppRun.waitFor(() -> A.getMapItemManager().existMapItem("mapRunningTrackRecordingItem"));

		record.findViewById(R.id.btn_bottom_02).performClick();
		assertFalse(A.getTrackContent().isRunning());
		assertNull(shadowOf(nm).getNotification(R.drawable.notify_recordingindicator));

		// the file keeps the moving time, the accuracy and the negative altitude
		assertEquals(40000, Track.getTrackInfo(trk("morning_run")).getTrackTime(true));
		Track saved = load(trk("morning_run"));
		assertEquals(3, saved.getLocations().size());
		assertEquals(8, saved.getLocations().get(1).getAccuracy(), 0);
		assertEquals(-5, saved.getLocations().get(1).getAltitude(), 0);
		assertEquals(T0 + 20000, saved.getLocations().get(1).getTime());
	}

	@Test
	public void writtenTrkReadsBackSigned() throws Exception {
		File file = writeTrk("dead_sea", DEAD_SEA, 90000);
		assertEquals(90000, Track.getTrackInfo(file).getTrackTime(true));
		Track track = load(file);
		assertEquals(-12, track.getLocations().get(0).getAltitude(), 0);
		assertEquals(-20, track.getLocations().get(1).getAltitude(), 0);
		assertEquals(12, track.getLocations().get(1).getAccuracy(), 0);
		assertEquals(90, track.getLocations().get(1).getBearing(), 0);
		assertEquals(5, track.getLocations().get(1).getSpeed(), 1e-6);
		assertEquals(T0 + 60000, track.getLocations().get(1).getTime());
	}

	@Test
	public void listShowsHidesSortsAndRemembersTracks() throws Exception {
		writeTrk("alpha", DEAD_SEA, 0);
		writeTrk("beta", new double[][] { { 49.0, 200, 5, T0 + 86400000 }, { 49.01, 210, 5, T0 + 86460000 } }, 0);
		TrackListScreen list = trackList(true);
		ListView lv = list.getListView();
		// newest first by default, then by name
		assertEquals("beta", ((DataInfo) lv.getAdapter().getItem(0)).getName());
		list.findViewById(R.id.btn_sort_by_name).performClick();
		assertEquals("alpha", ((DataInfo) lv.getAdapter().getItem(0)).getName());
		ListView sorted = lv;
		AppRun.waitFor(() -> sorted.getChildCount() == 2);

		// a tap on the checkbox side shows the track
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		AppRun.waitFor(() -> A.getMapItemManager().existMapItem("TRACK_beta"));
		assertFalse(A.getMapItemManager().existMapItem("TRACK_alpha"));

		// shown again at the next start
		run.stop();
		run = new AppRun();
		main = run.start().get();
		AppRun.waitFor(() -> A.getMapItemManager().existMapItem("TRACK_beta"));

		list = trackList(true);
		lv = list.getListView();
		assertTrue(lv.isItemChecked(1));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		assertFalse(A.getMapItemManager().existMapItem("TRACK_beta"));
		assertEquals("", Settings.getPrefString(Settings.KEY_B_MAP_LAST_TRACK, ""));
	}

	@Test
	public void hidingTrackKeepsOtherWhoseNameContainsIt() throws Exception {
		writeTrk("Trip", DEAD_SEA, 0);
		writeTrk("Trip2", DEAD_SEA, 0);
		TrackListScreen list = trackList(true);
		list.findViewById(R.id.btn_sort_by_name).performClick();
		ListView lv = list.getListView();
		AppRun.waitFor(() -> lv.getChildCount() == 2);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		// selecting all while both are shown lists each once
		list.findViewById(R.id.btn_select_all).performClick();
		assertEquals("Trip;Trip2;", Settings.getPrefString(Settings.KEY_B_MAP_LAST_TRACK, ""));

		// hiding "Trip" keeps "Trip2" whole
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("Trip2;", Settings.getPrefString(Settings.KEY_B_MAP_LAST_TRACK, ""));
	}

	@Test
	public void menuInfoAndDelete() throws Exception {
		writeTrk("alpha", DEAD_SEA, 0);
		writeTrk("beta", DEAD_SEA, 0);
		TrackListScreen list = trackList(true);
		list.findViewById(R.id.btn_sort_by_name).performClick();

		trackMenu(list, 0, R.string.info);
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& main.getString(R.string.ok).equals(((AlertDialog) ShadowDialog.getLatestDialog())
						.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		trackMenu(list, 0, R.string.profile);
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(TrackProfileScreen.class.getName(), profile.getComponent().getClassName());
		assertEquals(trk("alpha").getAbsolutePath(), profile.getStringExtra("filePath"));

		trackMenu(list, 1, R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
		assertFalse(trk("beta").exists());
		assertTrue(trk("alpha").exists());
		assertEquals(1, list.getListView().getAdapter().getCount());
	}

	@Test
	public void exportGivesValidGpxThatImportsBack() throws Exception {
		writeTrk("deadsea", DEAD_SEA, 0);
		Track original = load(trk("deadsea"));
		TrackListScreen list = trackList(true);
		// GPX times are UTC whatever the phone's zone
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		try {
			trackMenu(list, 0, R.string.export);
			AppRun.waitFor(() -> Loc.get(R.string.track_x_exported, "deadsea").equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
		File gpx = new File(FileSystem.ROOT + "tracksexport/deadsea.gpx");

		NodeList hdops = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx)
				.getElementsByTagName("hdop");
		assertEquals(3, hdops.getLength());
		for (int i = 0; i < hdops.getLength(); i++)
			assertEquals("trkpt", hdops.item(i).getParentNode().getNodeName());

		final ArrayList<Route> routes = new ArrayList<Route>();
		DataImport.parseGeoData(gpx, new FileImportHandler() {
			public void onStart(String fileName) {}
			public void onStop() {}
			public void addWaypoint(Waypoint waypoint) {}
			public void addRoute(Route route) { routes.add(route); }
		});
		assertEquals(1, routes.size());
		assertEquals(3, routes.get(0).getWaypoints().size());
		for (int i = 0; i < 3; i++) {
			Location back = routes.get(0).getWaypoints().get(i).getLocation();
			Location was = original.getLocations().get(i);
			assertEquals(was.getLatitude(), back.getLatitude(), 1e-6);
			assertEquals(was.getAltitude(), back.getAltitude(), 0.1);
			assertEquals(was.getTime(), back.getTime());
		}
	}

	@Test
	public void profileLoadsOnceZoomsPansAndReadsOut() throws Exception {
		writeTrk("deadsea", DEAD_SEA, 0);
		int dialogs = ShadowDialog.getShownDialogs().size();
		Intent intent = new Intent(main, TrackProfileScreen.class).putExtra("filePath", trk("deadsea").getAbsolutePath());
		TrackProfileScreen profile = Robolectric.buildActivity(TrackProfileScreen.class, intent).setup().get();
		View graph = ((LinearLayout) profile.findViewById(R.id.layoutTrackGraphScreenLinearLayout01)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 5; i++) {
			graph.draw(new Canvas(bitmap));
			AppRun.waitFor(() -> true);
			Thread.sleep(50);
		}
		// one load, so one loading dialog
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		float total = field(graph, "totalDist");
		assertTrue(total > 2000);

		// zoomed in twice as wide, dragged 100 px to the left and let go at x = 100: a quarter of the way
		((ZoomControls) profile.findViewById(R.id.layoutTrackGraphScreenZoomControls01)).getChildAt(1).performClick();
		graph.draw(new Canvas(bitmap));
		long now = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		graph.draw(new Canvas(bitmap));
		assertEquals(total / 4, field(graph, "lastClickedDist"), 1);
		@SuppressWarnings("unchecked")
		java.util.Vector<android.graphics.PointF> points = (java.util.Vector<android.graphics.PointF>) get(graph, "points");
		assertEquals((points.get(0).y + points.get(1).y) / 2, field(graph, "lastClickedHeight"), 0.5);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

		// a track of one point has no length: still loaded once, not on every draw
		writeTrk("single", new double[][] { DEAD_SEA[0] }, 0);
		intent = new Intent(main, TrackProfileScreen.class).putExtra("filePath", trk("single").getAbsolutePath());
		graph = ((LinearLayout) Robolectric.buildActivity(TrackProfileScreen.class, intent).setup().get()
				.findViewById(R.id.layoutTrackGraphScreenLinearLayout01)).getChildAt(0);
		for (int i = 0; i < 5; i++) {
			graph.draw(new Canvas(bitmap));
			AppRun.waitFor(() -> true);
			Thread.sleep(50);
		}
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
	}

	private static Object get(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static float field(Object o, String name) throws Exception {
		return (Float) get(o, name);
	}
}
