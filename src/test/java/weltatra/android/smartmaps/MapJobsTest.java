package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import standin.MapDefinitionHost;
import standin.TileHost;
import weltatra.android.smartmaps.gui.MapSelect;
import weltatra.android.smartmaps.gui.MapSelectQuick;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.maps.MapScreenViewSettings;
import weltatra.android.smartmaps.maps.OnlineMapLayer;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.geometry.Point2D;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	/** the maps folder under the root the app chooses at start (each test has its own) */
	static File maps() {
		return new File(Environment.getExternalStorageDirectory(), Main.APP_NAME + "/maps");
	}

	AppRun run = new AppRun();

	/** the map index and the online map list are kept in static fields; each test has its own root */
	@Before
	public void forgetMapsOfEarlierRoots() throws Exception {
		for (String field : new String[] { "files", "areaData" })
			set(FileMapPsManager.class, field, null);
		set(FileMapPsTypeOnlineManager.class, "onlineManager", null);
	}

	@After
	public void stop() {
		if (run.controller != null)
			run.stop();
	}

	@Test
	public void offlineMapOpensAtStartZoomsThroughItsLevelsAndPansIntoTheNeighbourMap() throws Exception {
		twoMaps();
		Main main = start();
		FileMapLayer layer = A.getMapContent().getFileMapLayer();
		assertSame(layer, A.getMapContent().getActualMapLayer());
		assertTrue(layer.getFirstManager().filePath.endsWith("praha.mxo"));
		// the centre (458384, 5547510) is pixel (192, 245) of the scale 10000, 60 px up-left still in tile (0, 0)
		assertEquals(colour(1, 0, 0, 0), centrePixel(main));

		main.ibZoomOut.performClick();
		assertEquals(25000, zoomValue(layer));
		assertEquals(colour(1, 1, 0, 0), centrePixel(main));
		main.ibZoomIn.performClick();
		assertEquals(10000, zoomValue(layer));
		assertEquals(colour(1, 0, 0, 0), centrePixel(main));

		// a finger dragged west moves the view east, past the map's edge at 459024 into the .mpx map beside it
		drag(main, -400);
		assertEquals(458384 + 800, centre().x, 10);
		assertEquals(colour(2, 0, 0, 0), centrePixel(main));
	}

	@Test
	public void aFlungMapGlidesOnAfterTheFingerLiftsAndStopsAtTheEdgeOfTheLoadedMaps() throws Exception {
		twoMaps();
		Main main = start();
		View view = main.mapView;
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f + 100;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - 30 * i, y, 0));
		double[] last = { 0 };
		AppRun.waitFor(() -> {
			double now = centre().x;
			boolean still = now == last[0];
			last[0] = now;
			return still && sleep(300);
		});
		// the finger moved 60 px (120 m); the glide goes on east up to the edge of the only loaded map (no
		// drawing here loads the one beside it)
		assertTrue(last[0] > 459000 && last[0] <= 459024);
	}

	@Test
	public void pinchingTheFingersTogetherStepsOutToTheNextScale() throws Exception {
		twoMaps();
		Main main = start();
		pinch(main.mapView, 300, 100);
		FileMapLayer layer = A.getMapContent().getFileMapLayer();
		assertEquals(25000, zoomValue(layer));
		assertEquals(1f, MapContentZoom.MAP_SCALE_MULTIPLE, 0);
		assertEquals(colour(1, 1, 0, 0), centrePixel(main));
		assertEquals(458384, centre().x, 10);
	}

	@Test
	public void rotationAndPseudo3dKeepTheMapAtTheCentreAndALongPressThereOpensTheCentreMenu() throws Exception {
		twoMaps();
		Main main = start();
		ActionsMan.getAction(ActionsMan.ACTION_MAP_ROTATE).doAction();
		assertTrue(MapScreenViewSettings.isCanvasRotateEnabled());
		assertEquals(colour(1, 0, 0, 0), centrePixel(main));
		ActionsMan.getAction(ActionsMan.ACTION_MAP_PLASTIC_MODE).doAction();
		assertTrue(MapScreenViewSettings.isCanvasPseudo3dEnabled());
		assertEquals(colour(1, 0, 0, 0), centrePixel(main));
		ActionsMan.getAction(ActionsMan.ACTION_MAP_ROTATE).doAction();
		ActionsMan.getAction(ActionsMan.ACTION_MAP_PLASTIC_MODE).doAction();
		assertFalse(MapScreenViewSettings.isCanvasRotateEnabled() || MapScreenViewSettings.isCanvasPseudo3dEnabled());

		Dialog before = ShadowDialog.getLatestDialog();
		float x = main.mapView.getWidth() / 2f, y = main.mapView.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		main.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
		assertSame(before, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu != before && menu.isShowing());
		assertEquals(main.getString(R.string.map_center), shadowOf(menu).getTitle().toString());
	}

	@Test
	public void mapSelectListsOfflineAndOnlineMapsAndOpensTheTappedOne() throws Exception {
		twoMaps();
		Main main = start();
		AppRun.waitFor(() -> FileMapPsTypeOnlineManager.getInstatnce().getMapSize() == 2);
		MapSelect select = mapSelect(main);
		Spinner spinner = (Spinner) select.findViewById(R.id.spinner_top);
		assertEquals("Czech Republic", spinner.getItemAtPosition(0));
		assertEquals(select.getString(R.string.others), spinner.getItemAtPosition(1));
		assertEquals("SmartMaps - online", spinner.getItemAtPosition(2));
		ListView list = (ListView) select.findViewById(R.id.list_view_data);
		assertEquals(2, list.getCount());
		tap(list, 1, true);
		assertTrue(select.isFinishing());
		assertTrue(A.getMapContent().getFileMapLayer().getFirstManager().filePath.endsWith("praha_east.mpx"));

		select = mapSelect(main);
		spinner = (Spinner) select.findViewById(R.id.spinner_top);
		list = (ListView) select.findViewById(R.id.list_view_data);
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list, 0, true);
		assertTrue(A.getMapContent().getActualMapLayer() instanceof OnlineMapLayer);
		assertEquals("Blank", A.getMapContent().getActualMapLayer().getProviderName());
		assertTrue(((MenuButton) main.getLocatorBottomPanel().llMain.getChildAt(0)).getText().startsWith("Blank"));
		// the zoom buttons step the online layer one level in and back out
		int level = A.getMapContent().getActualMapLayer().getZoomLevel();
		main.ibZoomIn.performClick();
		assertEquals(level + 1, A.getMapContent().getActualMapLayer().getZoomLevel());
		main.ibZoomOut.performClick();
		assertEquals(level, A.getMapContent().getActualMapLayer().getZoomLevel());

		select = mapSelect(main);
		spinner = (Spinner) select.findViewById(R.id.spinner_top);
		list = (ListView) select.findViewById(R.id.list_view_data);
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		tap(list, 0, true);
		FileMapPsTypeOnline online = (FileMapPsTypeOnline) A.getMapContent().getFileMapLayer().getFirstManager();
		assertSame(A.getMapContent().getFileMapLayer(), A.getMapContent().getActualMapLayer());
		assertEquals("detail", online.getMapTextID());
	}

	@Test
	public void mapSelectDeletesTheCheckedMapFiles() throws Exception {
		twoMaps();
		Main main = start();
		MapSelect select = mapSelect(main);
		ListView list = (ListView) select.findViewById(R.id.list_view_data);
		tap(list, 1, false);
		Button delete = (Button) select.findViewById(R.id.btn_delete_selected);
		assertTrue(delete.isEnabled());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> select.isFinishing());
		assertFalse(new File(maps(), "praha_east.mpx").exists());
		assertTrue(new File(maps(), "praha.mxo").exists());
		StoreManagerMapInfo[] left = FileMapPsManager.getMapsAllSingleSorted(-1, false);
		assertEquals(2, left.length);
		assertTrue(left[0].filePath.endsWith("praha.mxo") && left[1].filePath.endsWith("praha.mxo"));
	}

	@Test
	public void quickSelectFromTheBottomPanelListsTheMapsAtTheCentreOnlineOnesIncluded() throws Exception {
		twoMaps();
		Main main = start();
		AppRun.waitFor(() -> FileMapPsTypeOnlineManager.getInstatnce().getMapSize() == 2);
		((MenuButton) main.getLocatorBottomPanel().llMain.getChildAt(0)).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MapSelectQuick.class.getName(), intent.getComponent().getClassName());
		MapSelectQuick quick = Robolectric.buildActivity(MapSelectQuick.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// header, the two zoom levels of the map at the centre, header, the two online maps
		assertEquals(6, items.getCount());
		assertEquals("Detail 1:10.000", ((DataInfo) items.getItem(4)).getName());
		shadowOf(dialog).clickOnItem(4);
		assertTrue(quick.isFinishing());
		assertEquals("detail", ((FileMapPsTypeOnline) A.getMapContent().getFileMapLayer().getFirstManager()).getMapTextID());
	}

	@Test
	public void quickSelectListsAMapKeptTwiceOnceEvenWithANameUnderTenCharacters() throws Exception {
		// the same map twice over the centre, its category "CZ" written over the helper's: "Brno (CZ)"
		for (String name : new String[] { "brno.mxo", "brno_old.mxo" }) {
			mxo(new File(maps(), name), 1, "Brno", 458000, 5548000);
			try (RandomAccessFile file = new RandomAccessFile(new File(maps(), name), "rw")) {
				file.seek(8 + 264);
				file.write(Arrays.copyOf("CZ".getBytes("UTF-16LE"), 128));
			}
		}
		config(458384, 5547510);
		Main main = start();
		AppRun.waitFor(() -> FileMapPsTypeOnlineManager.getInstatnce().getMapSize() == 2);
		((MenuButton) main.getLocatorBottomPanel().llMain.getChildAt(0)).performClick();
		Robolectric.buildActivity(MapSelectQuick.class, shadowOf(main).getNextStartedActivity()).setup();
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// header, the two zoom levels once, header, the two online maps
		assertEquals(6, items.getCount());
		assertEquals("Brno (CZ)", ((DataInfo) items.getItem(1)).getDescription());
	}

	@Test
	public void onlineMapShowsTheTilesOfTheStandInZoomsIntoItsChildMapAndComesBackAtTheNextStart() throws Exception {
		config(458384, 5547510);
		Main main = start();
		AppRun.waitFor(() -> FileMapPsTypeOnlineManager.getInstatnce().getMapSize() == 2);
		// no offline map here: the quick select lists its header, "Detail" and "Overview"
		((MenuButton) main.getLocatorBottomPanel().llMain.getChildAt(0)).performClick();
		Robolectric.buildActivity(MapSelectQuick.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("overview", ((FileMapPsTypeOnline) A.getMapContent().getFileMapLayer().getFirstManager()).getMapTextID());
		AppRun.waitFor(() -> centrePixel(main) == onlineColour(0, 8));
		main.ibZoomIn.performClick();
		FileMapPsTypeOnline detail = (FileMapPsTypeOnline) A.getMapContent().getFileMapLayer().getFirstManager();
		assertEquals("detail", detail.getMapTextID());
		AppRun.waitFor(() -> centrePixel(main) == onlineColour(0, 4));
		main.ibZoomIn.performClick();
		AppRun.waitFor(() -> centrePixel(main) == onlineColour(1, 2));

		// the online map and its zoom come back at the next start, from the stored map list and tiles
		run.stop();
		run = new AppRun();
		Main again = run.start().get();
		// with the stand-in out of reach the tiles come from the disk cache
		Settings.setPrefString(Settings.KEY_S_STAND_IN_SERVER, "http://127.0.0.1:9");
		detail = (FileMapPsTypeOnline) A.getMapContent().getFileMapLayer().getFirstManager();
		assertEquals("detail", detail.getMapTextID());
		assertEquals(1, detail.getActualZoomLevel());
		AppRun.waitFor(() -> centrePixel(again) == onlineColour(1, 2));
	}

	@Test
	public void theMapItsZoomAndTheCentreAreRestoredAtTheNextStart() throws Exception {
		twoMaps();
		Main main = start();
		main.ibZoomOut.performClick();
		main.mapView.moveMapContent(true, 50, 25);
		Point2D.Double centre = centre();
		run.stop();

		run = new AppRun();
		main = start();
		FileMapLayer layer = A.getMapContent().getFileMapLayer();
		assertTrue(layer.getFirstManager().filePath.endsWith("praha.mxo"));
		assertEquals(25000, zoomValue(layer));
		assertEquals(centre.x, centre().x, 2);
		assertEquals(centre.y, centre().y, 2);
	}

	/** colour of the stand-in's tile under the point centrePixel reads, at a zoom of the given metres per pixel */
	static int onlineColour(int zoom, int mppx) {
		int x = (int) ((458384 - MapDefinitionHost.AREA_E) / mppx - 60) / MapDefinitionHost.TILE;
		int y = (int) ((MapDefinitionHost.AREA_N - 5547510) / mppx - 60) / MapDefinitionHost.TILE;
		return TileHost.colour(zoom, x, y);
	}

	/** starts the app and draws its screen once, as the device does before the user's first touch */
	Main start() throws Exception {
		Main main = run.start().get();
		draw(main);
		return main;
	}

	/**
	 * One finger dragged across the map by dx px in five steps, the screen drawn after each; it is held still
	 * before it is lifted, so it does not fling.
	 */
	static void drag(Main main, float dx) {
		View view = main.mapView;
		float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f + 100;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
			draw(main);
		}
		for (int t = 600; t <= 800; t += 50)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + t, t < 800 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx, y, 0));
		draw(main);
	}

	/** two fingers on a horizontal line through the screen centre, moved from one distance apart to another */
	static void pinch(View view, float from, float to) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, cx, cy, from, 1));
		view.dispatchTouchEvent(fingers(down, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx, cy, from, 2));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(fingers(down, 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 5, 2));
		view.dispatchTouchEvent(fingers(down, 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx, cy, to, 2));
		view.dispatchTouchEvent(fingers(down, 210, MotionEvent.ACTION_UP, cx, cy, to, 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MotionEvent fingers(long down, long after, int action, float cx, float cy, float distance, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -distance : distance) / 2;
			coords[i].y = cy;
		}
		return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** opens the map select screen through its action */
	static MapSelect mapSelect(Main main) {
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_MAP_SELECT).doAction();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MapSelect.class.getName(), intent.getComponent().getClassName());
		MapSelect select = Robolectric.buildActivity(MapSelect.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return select;
	}

	/** a tap on a row of the list: on its left part opens, on its right 50 dp checks it */
	static void tap(ListView list, int position, boolean left) {
		float x = left ? 10 : list.getWidth() - 5;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the two hand-made maps side by side (a .mxo and a .mpx) and the centre in the first one */
	static void twoMaps() throws Exception {
		mxo(new File(maps(), "praha.mxo"), 1, "Praha", 458000, 5548000);
		mxo(new File(maps(), "praha_east.mpx"), 2, "Praha East", 459024, 5548000);
		config(458384, 5547510);
	}

	/** the map centre in UTM33 metres */
	static Point2D.Double centre() {
		return FileMapLayer.convertGeoToMap(Waypoint.mapProjection, A.getMapContent().getLastCenterPoint());
	}

	static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
		return true;
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** scale of the zoom level the first loaded map shows */
	static int zoomValue(FileMapLayer layer) {
		FileMapTypeAbstract manager = layer.getFirstManager();
		return manager.getZoomValue(manager.getActualZoomLevel());
	}

	/** the colour the map screen shows 60 px up and left of its centre (the position mark covers the centre) */
	static int centrePixel(Main main) {
		Bitmap bitmap = draw(main);
		return bitmap.getPixel(bitmap.getWidth() / 2 - 60, bitmap.getHeight() / 2 - 60) & 0xffffff;
	}

	static Bitmap draw(Main main) {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		main.mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** the app's config file (in the root the app chooses) with the map centre at (easting, northing) */
	static void config(int e, int n) throws Exception {
		File config = new File(maps().getParentFile(), "config/smartmaps.cfg");
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write(("<SmartMapsSettings\n    Position=\"" + e + ".0," + n + ".0\"\n>\n</SmartMapsSettings>\n").getBytes());
		out.close();
	}

	/** colour of a tile of a hand-made map */
	static int colour(int map, int zoom, int x, int y) {
		return (40 * map) << 16 | (40 + 80 * zoom) << 8 | (20 + 60 * x + 120 * y);
	}

	/**
	 * Writes a .mxo or .mpx map (notes D-maps 6): mapID -2, two zoom levels over the same 1024 m square whose
	 * top-left corner is (eLeft, nTop) in UTM33, with that square as its border polygon: scale 10000 at 2 m/px
	 * (512 px, 2x2 tiles) and scale 25000 at 4 m/px (256 px, 1 tile); 256 px tiles, each a plain PNG in
	 * colour(map, zoom, x, y). In a .mpx the header
	 * and the zoom records are XOR-coded and each is followed by a pad byte.
	 */
	static void mxo(File file, int map, String name, double eLeft, double nTop) throws Exception {
		boolean mpx = file.getName().endsWith(".mpx");
		int[][] levels = { { 10000, 2 }, { 25000, 4 } };
		int pad = mpx ? 1 : 0, headerSize = 432, zoomSize = 80;
		ByteBuffer header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(0, 1).putInt(4, -2).putInt(416, levels.length).putInt(420, zoomSize);
		put(header, 8, ("id_" + name).getBytes("US-ASCII"));
		put(header, 72, name.getBytes("UTF-16LE"));
		put(header, 200, "cz".getBytes("US-ASCII"));
		put(header, 264, "Czech Republic".getBytes("UTF-16LE"));
		ByteArrayOutputStream out = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(mpx ? 0x504C4D58 : 0x504C584F)
				.putInt(headerSize).array());
		out.write(code(header.array(), mpx));
		out.write(new byte[pad]);
		// after the zoom records: the border (its four corners as y, x), no serials, no user parameters
		ByteBuffer rest = ByteBuffer.allocate(4 + 4 * 8 + 8).order(ByteOrder.LITTLE_ENDIAN).putInt(4);
		for (int[] corner : new int[][] { { 0, 0 }, { 1024, 0 }, { 1024, 1024 }, { 0, 1024 } })
			rest.putInt((int) nTop - corner[1]).putInt((int) eLeft + corner[0]);
		int dataStart = 8 + headerSize + pad + levels.length * (zoomSize + pad) + rest.capacity();
		for (int z = 0; z < levels.length; z++) {
			int px = 1024 / levels[z][1], count = px / 256;
			ByteArrayOutputStream tiles = new ByteArrayOutputStream();
			ByteBuffer index = ByteBuffer.allocate(4 + 4 * count * count).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
			int tilesStart = dataStart + data.size() + index.capacity();
			for (int y = 0; y < count; y++)
				for (int x = 0; x < count; x++) {
					index.putInt(tilesStart + tiles.size());
					byte[] png = png(256, colour(map, z, x, y));
					tiles.write(png.length & 0xff);
					tiles.write(png.length >> 8);
					tiles.write(png);
				}
			ByteBuffer zoom = ByteBuffer.allocate(zoomSize).order(ByteOrder.LITTLE_ENDIAN);
			zoom.putInt(8, levels[z][0]).putInt(12, px).putInt(16, px).putInt(20, 256).putInt(24, 256);
			zoom.putDouble(40, eLeft).putDouble(48, nTop).putDouble(56, eLeft + 1024).putDouble(64, nTop - 1024);
			zoom.putInt(72, dataStart + data.size()).putInt(76, index.capacity() + tiles.size());
			out.write(code(zoom.array(), mpx));
			out.write(new byte[pad]);
			data.write(index.array());
			data.write(tiles.toByteArray());
		}
		out.write(rest.array());
		out.write(data.toByteArray());
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(out.toByteArray());
		stream.close();
	}

	static void put(ByteBuffer buffer, int at, byte[] bytes) {
		buffer.position(at);
		buffer.put(bytes);
	}

	/** the .mpx coding: each byte XORed with (its index * 147) & 0xFF */
	static byte[] code(byte[] block, boolean xor) {
		for (int i = 0; xor && i < block.length; i++)
			block[i] ^= (byte) (i * 147);
		return block;
	}

	static byte[] png(int size, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size; j++)
				image.setRGB(i, j, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
