package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.GetLocation;
import weltatra.android.smartmaps.gui.GuidingScreen;
import weltatra.android.smartmaps.gui.ItirinareScreen;
import weltatra.android.smartmaps.gui.NavigationLoadScreen;
import weltatra.android.smartmaps.gui.NavigationSaveScreen;
import weltatra.android.smartmaps.gui.PlannerScreen;
import weltatra.android.smartmaps.gui.TrackProfileScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.guiding.CompassView;
import weltatra.android.smartmaps.guiding.TrackGuide;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.navigation.RouteGuide;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.audio.AudioPlayService;

/** Planner, route computation through the routing stand-in, itinerary, navigation and guiding, from Main's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

	// three points near the central meridian of the map grid: north 1.1 km, then east 1.1 km
	static final double[][] POINTS = { { 50.000, 15.000 }, { 50.010, 15.000 }, { 50.010, 15.0155 } };

	static File card;
	AppRun run;
	Main main;

	@Before
	public void setUp() throws Exception {
		// the tests of this class share one process, which keeps its file paths in statics: one card
		// for all, emptied before each test as for a new install but for the map list the process
		// fetched (it asks at most once a minute), and no route held from before
		if (card == null)
			card = Files.createTempDirectory("routejobs").toFile();
		clear(card, "map");
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		RouteManager.actualRoute = null;
		run = new AppRun();
		main = run.start().get();
		A.getLocationState().setGpsOn();
	}

	@AfterClass
	public static void removeCard() {
		clear(card, null);
		card.delete();
	}

	@After
	public void tearDown() {
		if (run != null)
			run.stop();
	}

	static void clear(File folder, String keep) {
		for (File file : folder.listFiles()) {
			if (file.getName().equals(keep))
				continue;
			if (file.isDirectory())
				clear(file, keep);
			file.delete();
		}
	}

	static Location loc(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** A GPS fix as the GPS service hands it to LocationState. */
	static void fix(double lat, double lon) throws Exception {
		A.getLocationState().onLocationChanged(loc(lat, lon));
		AppRun.waitFor(() -> true);
	}

	/** The screen the given one started; the given one pauses, as it goes behind. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		from.pause();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** A screen that finished goes away and the one behind comes back. */
	/** The load screen that behind opened lists only the named file; a tap on it loads it and closes the screen. */
	static void loadTheOnlyFile(ActivityController<?> behind, String name) throws Exception {
		ActivityController<NavigationLoadScreen> load = open(behind, NavigationLoadScreen.class);
		ListView files = load.get().findViewById(R.id.list_view_content);
		assertEquals(Arrays.asList(name), names(files));
		long t = SystemClock.uptimeMillis();
		files.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		files.performItemClick(files.getChildAt(0), 0, 0);
		back(load, behind);
	}

	static void back(ActivityController<?> closed, ActivityController<?> behind) throws Exception {
		assertTrue(closed.get().isFinishing());
		closed.pause().stop().destroy();
		behind.resume();
		AppRun.waitFor(() -> true);
	}

	/** The planner's add button, then GetLocation's "GPS" at a fix on the point. */
	static void addPoint(ActivityController<PlannerScreen> planner, double lat, double lon) throws Exception {
		fix(lat, lon);
		planner.get().findViewById(R.id.button_add).performClick();
		ShadowActivity.IntentForResult request = shadowOf(planner.get()).getNextStartedActivityForResult();
		assertEquals(GetLocation.class.getName(), request.intent.getComponent().getClassName());
		planner.pause();
		ActivityController<GetLocation> getLocation = Robolectric.buildActivity(GetLocation.class, request.intent).setup();
		clickItem(findList(getLocation.get().getWindow().getDecorView()), Loc.get(R.string.gps));
		shadowOf(planner.get()).receiveResult(request.intent, shadowOf(getLocation.get()).getResultCode(),
				shadowOf(getLocation.get()).getResultIntent());
		back(getLocation, planner);
	}

	static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	static void clickItem(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DataInfo) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no item " + name);
	}

	static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((DataInfo) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** A row of a list dialog or of the latest list, by its name. */
	static void dialogItem(String name) throws Exception {
		clickItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), name);
		AppRun.waitFor(() -> true);
	}

	static void yes() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> true);
	}

	/** Drags a planner row by its handle to the top of the list. */
	static void dragToTop(ListView list, int row) throws Exception {
		AppRun.waitFor(() -> true);
		View item = list.getChildAt(row - list.getFirstVisiblePosition());
		Rect handle = new Rect();
		item.findViewById(R.id.layoutIconedListAdapterImageView02).getGlobalVisibleRect(handle);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		float x = handle.centerX() - at[0] + 1, y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 1, 0));
	}

	@Test
	public void plannerAddReorderReverseDeleteSaveOpenAndKeep() throws Exception {
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_ROUTE_PLANNER).doAction();
		ActivityController<PlannerScreen> pc = open(run.controller, PlannerScreen.class);
		PlannerScreen planner = pc.get();
		for (double[] p : POINTS)
			addPoint(pc, p[0], p[1]);
		ListView list = planner.findViewById(R.id.list_view_data);
		String a = "N 50°00.000';E 15°00.000'", b = "N 50°00.600';E 15°00.000'", c = "N 50°00.600';E 15°00.930'";
		assertEquals(Arrays.asList(a, b, c), names(list));
		assertEquals(2217, A.getPlannerContent().getActualDistance(), 20);
		assertNotNull(A.getMapItemManager().getItem("planningMapItem"));

		dragToTop(list, 2);
		assertEquals(Arrays.asList(c, a, b), names(planner.findViewById(R.id.list_view_data)));
		planner.findViewById(R.id.button_reverse).performClick();
		assertEquals(Arrays.asList(b, a, c), names(planner.findViewById(R.id.list_view_data)));

		// a point's menu: delete from the plan
		list = planner.findViewById(R.id.list_view_data);
		list.performItemClick(list.getChildAt(1), 1, 1);
		dialogItem(Loc.get(R.string.delete_from_plan));
		assertEquals(Arrays.asList(b, c), names(planner.findViewById(R.id.list_view_data)));

		// save as a plan, clear, open it again
		planner.findViewById(R.id.button_save).performClick();
		ActivityController<NavigationSaveScreen> save = open(pc, NavigationSaveScreen.class);
		((EditText) save.get().findViewById(R.id.edit_text_01)).setText("trip");
		save.get().findViewById(R.id.btn_create_new).performClick();
		back(save, pc);
		File saved = new File(FileSystem.ROOT + "routes/trip.gpx");
		assertTrue(saved.exists());
		planner.findViewById(R.id.button_delete).performClick();
		yes();
		assertEquals(0, A.getPlannerContent().getItemCount());
		planner.findViewById(R.id.button_open).performClick();
		loadTheOnlyFile(pc, "trip.gpx");
		assertEquals(Arrays.asList(b, c), names(planner.findViewById(R.id.list_view_data)));

		// the map centre joins the plan (the map moved to A); all is kept for the next start
		planner.finish();
		back(pc, run.controller);
		A.getMapContent().disableCenteringForce();
		drawMap();
		A.getMapContent().centerMap(loc(POINTS[0][0], POINTS[0][1]));
		drawMap();
		ActionsMan.getAction(ActionsMan.ACTION_NAVIGATION_ADD_TO_PLAN).doAction();
		assertEquals(3, A.getPlannerContent().getItemCount());
		run.stop();
		main = run.start().get();
		assertEquals(3, A.getPlannerContent().getItemCount());
		assertEquals(b, A.getPlannerContent().getTrack().getWaypoints().get(0).getName());
		assertEquals(0, UtilsGeo.distanceBetween(A.getPlannerContent().getTrack().getWaypoints().get(2).getLocation(),
				loc(POINTS[0][0], POINTS[0][1])), 2);
		assertNotNull(A.getMapItemManager().getItem("planningMapItem"));
	}

	/** A voice pack in the voice folder (the sounds' names, tiny content), taken up as the settings screen does. */
	static void voicePack() throws Exception {
		new File(FileSystem.ROOT + "voice").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileSystem.ROOT + "voice/test.zip"));
		for (String name : new String[] { "navigation ready", "route recomputed", "out of path", "meters", "destination",
				"semidestination", "reached destination", "reached semidestination", "turn right", "turn left", "turn straight",
				"dist 050m", "dist 100m", "dist 200m", "dist 300m", "dist 500m", "dist 01km" }) {
			zip.putNextEntry(new ZipEntry(name + ".ogg"));
			zip.write(name.getBytes());
			zip.closeEntry();
		}
		zip.close();
		RouteConfig.refreshSettings();
	}

	/** Waypoints as the planner holds them. */
	static void plan(double[]... points) {
		A.getPlannerContent().deleteAllItems();
		for (double[] p : points) {
			Waypoint w = new Waypoint("P" + A.getPlannerContent().getItemCount());
			w.setLocation(loc(p[0], p[1]), true);
			PlannerContent.setTypeToWaypoint(w, 10105);
			A.getPlannerContent().addItem(w);
		}
	}

	/** Main's route dialog: the first criterion (car, fastest). */
	static void chooseCarFastest() throws Exception {
		AppRun.waitFor(() -> true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.waitFor(() -> true);
	}

	/** The warning that the net is needed: "don't ask again". */
	static void netAgreed() throws Exception {
		AppRun.waitFor(() -> true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	@Test
	public void routeFromPlannerThroughStandIn() throws Exception {
		plan(POINTS);
		ActionsMan.getAction(ActionsMan.ACTION_COMPUTE_PLAN).doAction();
		chooseCarFastest();
		netAgreed();
		AppRun.waitFor(() -> RouteManager.actualRoute != null && !RouteManager.isComputing());
		Route route = RouteManager.actualRoute;
		assertEquals(3, route.getCrossings().size());
		assertEquals(2, route.getPaths().size());
		assertEquals(2217, route.getLength(), 20);
		assertEquals(2217 / 25.0, route.getTime() / 1000.0, 2);
		// the crossings lie on the planned points; the turn at B is to the right (left is positive)
		for (int i = 0; i < 3; i++)
			assertEquals(0, UtilsGeo.distanceBetween(route.getCrossings().get(i).getLocation(), loc(POINTS[i][0], POINTS[i][1])), 2);
		assertEquals(-90, route.getCrossings().get(1).getRouteCrossingAngle(), 1);
		ArrayList<DataInfo> items = route.getRouteItirinare();
		assertEquals(5, items.size());
		assertEquals("Start", items.get(0).getName());
		assertEquals("P1", items.get(2).getName());
		assertNotNull(A.getMapItemManager().getItem("mapRouteItem"));
		assertEquals(ItirinareScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void routeToMapCentreWaitsForFixThenNavigates() throws Exception {
		voicePack();
		// the map moved to C, no fix yet
		A.getMapContent().disableCenteringForce();
		drawMap();
		A.getMapContent().centerMap(loc(POINTS[2][0], POINTS[2][1]));
		drawMap();
		Location centre = A.getMapContent().getLastCenterPoint();
		ActionsMan.getAction(ActionsMan.ACTION_NAVIGATE_TO_MAP_CENTER).doAction();
		chooseCarFastest();
		assertTrue(RouteManager.isComputeToPointDelayedEnable());
		fix(POINTS[0][0], POINTS[0][1]);
		AppRun.waitFor(() -> !RouteManager.isComputeToPointDelayedEnable());
		netAgreed();
		AppRun.waitFor(() -> A.getNavigationContent().isNavigating());
		Route route = RouteManager.actualRoute;
		assertEquals(2, route.getCrossings().size());
		assertEquals(0, UtilsGeo.distanceBetween(route.getCrossings().get(0).getLocation(), loc(POINTS[0][0], POINTS[0][1])), 2);
		assertEquals(0, UtilsGeo.distanceBetween(route.getCrossings().get(1).getLocation(), loc(POINTS[2][0], POINTS[2][1])), 2);
		assertEquals(1570, route.getLength(), 10);
	}

	@Test
	public void routeToPlaceKeepsWhereTheTargetCameFrom() throws Exception {
		voicePack();
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(loc(POINTS[2][0], POINTS[2][1]));
		drawMap();
		ActionsMan.getAction(ActionsMan.ACTION_NAVIGATE_TO).doAction();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		GetLocation place = Robolectric.buildActivity(GetLocation.class, asked.intent).setup().get();
		PoiJobsTest.clickEntry(place, R.string.map_center);
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		chooseCarFastest();
		fix(POINTS[0][0], POINTS[0][1]);
		AppRun.waitFor(() -> !RouteManager.isComputeToPointDelayedEnable());
		netAgreed();
		AppRun.waitFor(() -> A.getNavigationContent().isNavigating());
		Waypoint target = A.getPlannerContent().getTrack().getWaypoints().get(1);
		assertEquals(String.valueOf(PlannerContent.WAYPOINT_SOURCE_MAP), target.getParameter(4));
	}

	/** The planned points routed through the stand-in; the itinerary screen opens. */
	ActivityController<ItirinareScreen> routeAndItinerary() throws Exception {
		plan(POINTS);
		ActionsMan.getAction(ActionsMan.ACTION_COMPUTE_PLAN).doAction();
		chooseCarFastest();
		netAgreed();
		AppRun.waitFor(() -> RouteManager.actualRoute != null && !RouteManager.isComputing());
		return open(run.controller, ItirinareScreen.class);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The map screen draws itself (the online layer learns its size and scale from drawing). */
	void drawMap() throws Exception {
		main.mapView.draw(new Canvas(Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		AppRun.waitFor(() -> true);
	}

	/** The sound files handed to AudioPlayService since the last look. */
	static ArrayList<String> sounds() {
		ArrayList<String> sounds = new ArrayList<String>();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent started; (started = app.getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(AudioPlayService.class.getName()))
				sounds.add(started.getStringExtra("EXTRA_FILEPATHS"));
		return sounds;
	}

	/** The texts a view tree shows (text views and the app's self-drawn buttons). */
	static ArrayList<String> texts(View view, ArrayList<String> into) {
		if (view instanceof TextView)
			into.add(((TextView) view).getText().toString());
		if (view instanceof MenuButton && ((MenuButton) view).getText() != null)
			into.add(((MenuButton) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	@Test
	public void itineraryCentreInfoProfileSaveDeleteOpen() throws Exception {
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ItirinareScreen itinerary = ic.get();
		ListView list = itinerary.findViewById(R.id.list_view_data);
		assertEquals(Arrays.asList("Start", "Leg 1", "P1", "Leg 2", "Cíl"), names(list));
		double length = RouteManager.actualRoute.getLength();

		itinerary.findViewById(R.id.button_info).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		itinerary.findViewById(R.id.button_profile).performClick();
		assertEquals(TrackProfileScreen.class.getName(), shadowOf(itinerary).getNextStartedActivity().getComponent().getClassName());

		// save as .nav: written through Blowfish (version 1, no plain XML)
		itinerary.findViewById(R.id.button_save).performClick();
		ActivityController<NavigationSaveScreen> save = open(ic, NavigationSaveScreen.class);
		((EditText) save.get().findViewById(R.id.edit_text_01)).setText("tour");
		save.get().findViewById(R.id.btn_create_new).performClick();
		back(save, ic);
		byte[] saved = Files.readAllBytes(new File(FileSystem.ROOT + "routes/tour.nav").toPath());
		assertEquals(1, saved[0] | saved[1] | saved[2] | saved[3]);
		assertEquals(0, (saved.length - 4) % 8);
		assertTrue(!new String(saved, "ISO-8859-1").contains("<route"));

		// delete: no route, the buttons that need one are off
		itinerary.findViewById(R.id.button_delete).performClick();
		yes();
		assertEquals(null, RouteManager.actualRoute);
		assertTrue(!itinerary.findViewById(R.id.button_profile).isEnabled());
		assertTrue(!new File(RouteConfig.TEMP_ROUTE_FILE).exists());

		// open the saved itinerary again
		itinerary.findViewById(R.id.button_open).performClick();
		loadTheOnlyFile(ic, "tour.nav");
		assertEquals(3, RouteManager.actualRoute.getCrossings().size());
		assertEquals(length, RouteManager.actualRoute.getLength(), 0.1);
		list = itinerary.findViewById(R.id.list_view_data);
		assertEquals(5, list.getAdapter().getCount());

		// a tap on the turn shows it on the map
		list.performItemClick(list.getChildAt(2), 2, 2);
		dialogItem(Loc.get(R.string.map));
		assertTrue(itinerary.isFinishing());
		assertEquals(0, UtilsGeo.distanceBetween(A.getMapContent().getLastCenterPoint(), loc(POINTS[1][0], POINTS[1][1])), 5);
	}

	@Test
	public void navigationFollowsFixesPromptsAndRecomputesOffRoute() throws Exception {
		voicePack();
		fix(POINTS[0][0], POINTS[0][1]);
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		sounds();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		assertTrue(A.getNavigationContent().isNavigating());
		assertEquals(Arrays.asList(FileSystem.ROOT + "cache/sounds/0/navigation ready.ogg"), sounds());
		assertTrue(Main.isModeLocator() == false);

		// half way to the turn: 556 m to it, 1.67 km to the end
		fix(50.005, 15.000);
		RouteGuide guide = A.getNavigationContent().getNavigator();
		assertEquals(556, guide.distanceToFirstRouteCrossing, 5);
		assertEquals(1661, guide.distanceToEnd, 20);
		assertEquals("P1", guide.firstRouteCrossing.getDisplayName());
		assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<String>())
				.contains(Utils.formatDistance(guide.distanceToFirstRouteCrossing, false)));

		// nearing the via point at 10 m/s: 55 m passes the early slot, 39 m gives "reached" from the voice pack
		for (double lat : new double[] { 50.0095, 50.00965 }) {
			Location near = loc(lat, 15.000);
			near.setSpeed(10);
			A.getLocationState().onLocationChanged(near);
			AppRun.waitFor(() -> true);
		}
		assertEquals(Arrays.asList(FileSystem.ROOT + "cache/sounds/0/reached semidestination.ogg;"), sounds());
		assertTrue(new File(FileSystem.ROOT + "cache/sounds/0/reached semidestination.ogg").exists());

		// 360 m off to the east: a new route from here to the rest of the plan
		Route first = RouteManager.actualRoute;
		fix(50.005, 15.005);
		AppRun.waitFor(() -> RouteManager.actualRoute != first && RouteManager.actualRoute != null && !RouteManager.isComputing());
		Route again = RouteManager.actualRoute;
		assertEquals(0, UtilsGeo.distanceBetween(again.getCrossings().get(0).getLocation(), loc(50.005, 15.005)), 3);
		Location end = again.getCrossings().get(again.getCrossings().size() - 1).getLocation();
		assertEquals(0, UtilsGeo.distanceBetween(end, loc(POINTS[2][0], POINTS[2][1])), 3);
		assertTrue(A.getNavigationContent().isNavigating());
		assertTrue(sounds().contains(FileSystem.ROOT + "cache/sounds/0/route recomputed.ogg"));
	}

	@Test
	public void guidingToMapCentreTopPanelCompassStopsOnNavigation() throws Exception {
		voicePack();
		fix(POINTS[0][0], POINTS[0][1]);
		// the user shows the top panel's guide distance, moves the map to C and guides there
		Spinner spinner = main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner_03);
		spinner.setSelection(7);
		A.getMapContent().disableCenteringForce();
		drawMap();
		A.getMapContent().centerMap(loc(POINTS[2][0], POINTS[2][1]));
		drawMap();
		ActionsMan.getAction(ActionsMan.ACTION_GUIDE_ON).doAction();
		AppRun.waitFor(() -> true);
		assertTrue(A.getGuidingContent().isGuiding());
		Waypoint target = A.getGuidingContent().getTargetWaypoint();
		assertEquals(0, UtilsGeo.distanceBetween(target.getLocation(), loc(POINTS[2][0], POINTS[2][1])), 2);
		assertEquals("1.57km", A.getGuidingContent().getDistanceAsText());
		assertNotNull(A.getMapItemManager().getItem("mapGuidingItem"));
		View shown = spinner.getAdapter().getView(0, null, spinner);
		assertEquals("1.57", ((TextView) shown.findViewById(R.id.spinnerTextView1)).getText().toString());
		assertEquals("km", ((TextView) shown.findViewById(R.id.spinnerTextView2)).getText().toString());

		// the compass screen: target, distance and bearing (north-east) after the next fix
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_COMPASS).doAction();
		ActivityController<GuidingScreen> gc = open(run.controller, GuidingScreen.class);
		fix(50.005, 15.000);
		ArrayList<String> shownTexts = texts(gc.get().getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shownTexts.toString(), shownTexts.contains(Loc.get(R.string.navigation_marker)));
		assertTrue(shownTexts.toString(), shownTexts.contains(Utils.formatDistance(A.getGuidingContent().getGuide().getDistanceToTarget(), false)));
		assertEquals(1245, A.getGuidingContent().getGuide().getDistanceToTarget(), 10);
		assertEquals(63.5, A.getGuidingContent().getGuide().getAzimuthToTaget(), 1);
		// the compass's arrow points that way (the device faces north)
		View compass = find(gc.get().getWindow().getDecorView(), CompassView.class);
		Bitmap drawn = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(drawn));
		double r = Math.min(drawn.getWidth(), drawn.getHeight()) / 2 * 0.9 * 0.6, az = Math.toRadians(63.5);
		int cx = drawn.getWidth() / 2, cy = drawn.getHeight() / 2;
		assertEquals(0xff00a000, drawn.getPixel((int) (cx + r * Math.sin(az)), (int) (cy - r * Math.cos(az))));
		assertTrue(drawn.getPixel((int) (cx - r * Math.sin(az)), (int) (cy + r * Math.cos(az))) != 0xff00a000);
		gc.get().finish();
		back(gc, run.controller);

		// navigation takes over: guiding stops
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		assertTrue(A.getNavigationContent().isNavigating());
		assertTrue(!A.getGuidingContent().isGuiding());
		assertEquals(null, A.getMapItemManager().getItem("mapGuidingItem"));
	}

	@Test
	public void guidingAlongThePlanAdvancesAndFollowsDeletion() throws Exception {
		fix(POINTS[0][0], POINTS[0][1]);
		plan(POINTS);
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_ROUTE_PLANNER).doAction();
		ActivityController<PlannerScreen> pc = open(run.controller, PlannerScreen.class);
		pc.get().findViewById(R.id.button_guide).performClick();
		back(pc, run.controller);
		// standing on the first point: it counts as walked, the second is the target
		assertTrue(A.getGuidingContent().getGuide() instanceof TrackGuide);
		assertEquals("P1", A.getGuidingContent().getTargetWaypoint().getName());
		assertEquals("2/3", A.getGuidingContent().getGuide().getMessage());
		assertEquals(1112, A.getGuidingContent().getGuide().getDistanceToTarget(), 5);
		// the first point leaves the plan: the target stays P1, now 1/2
		A.getPlannerContent().deleteItem(A.getPlannerContent().getTrack().getWaypoints().get(0).id);
		fix(50.005, 15.000);
		assertEquals("P1", A.getGuidingContent().getTargetWaypoint().getName());
		assertEquals("1/2", A.getGuidingContent().getGuide().getMessage());
		// at P1 the guide moves on to P2
		fix(POINTS[1][0], POINTS[1][1]);
		assertEquals("P2", A.getGuidingContent().getTargetWaypoint().getName());
	}

	@Test
	public void simulationDrivesAlongTheRouteUntilStopped() throws Exception {
		voicePack();
		fix(POINTS[0][0], POINTS[0][1]);
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		// the navigator's options (its settings button): simulate
		main.showDialog(6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AppRun.waitFor(() -> A.getLocationState().getLocation().getLatitude() > POINTS[0][0] + 0.00001);
		Location moved = A.getLocationState().getLocation();
		assertTrue(A.getLocationState().isSimulating());
		assertEquals(POINTS[0][1], moved.getLongitude(), 0.00002);
		assertEquals(0, moved.getBearing(), 1);
		assertTrue(A.getNavigationContent().getNavigator().isSnappedToRoute());
		// stop: back to the locator
		main.showDialog(6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.waitFor(() -> Main.isModeLocator());
		assertTrue(!A.getLocationState().isSimulating());
		assertTrue(!A.getNavigationContent().isNavigating());
		// the drive ends standing where it was
		AppRun.waitFor(() -> A.getLocationState().getLocation().getSpeed() == 0);
		assertTrue(A.getLocationState().getLocation().getLatitude() > POINTS[0][0]);
	}

	@Test
	public void navigationEndKeepsTheUsersMapRotation() throws Exception {
		// the user has the map turn with the heading (the map menu's rotate)
		ActionsMan.getAction(ActionsMan.ACTION_MAP_ROTATE).doAction();
		assertTrue(Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false));
		voicePack();
		fix(POINTS[0][0], POINTS[0][1]);
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		assertTrue(A.getNavigationContent().isNavigating());
		// the navigator's options: stop; back in the locator the map still rotates
		main.showDialog(6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.waitFor(() -> Main.isModeLocator());
		assertTrue(Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false));
	}

	/** A fix at the given speed, more than 5 s after the last zoom (the auto-zoom's pause). */
	static void fixAtSpeed(double lat, double lon, float speed) throws Exception {
		MapContent.lastZoomAction -= 6000;
		Location l = loc(lat, lon);
		l.setSpeed(speed);
		A.getLocationState().onLocationChanged(l);
		AppRun.waitFor(() -> true);
	}

	@Test
	public void autoZoomPicksTheOnlineMapForTheSpeed() throws Exception {
		// the online overview map (from the map list of the map host) is shown
		voicePack();
		FileMapPsTypeOnlineManager online = FileMapPsTypeOnlineManager.getInstatnce();
		AppRun.waitFor(() -> online.getMapSize() == 2);
		A.getMapContent().setFileMap(online.getMapManagerById("overview"), loc(POINTS[0][0], POINTS[0][1]));
		fix(POINTS[0][0], POINTS[0][1]);
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		// under 40 km/h: the 1:10 000 map at its closest zoom
		fixAtSpeed(50.003, 15.000, 5);
		FileMapTypeAbstract shown = A.getMapContent().getFileMapLayer().getFirstManager();
		assertEquals("Detail 1:10.000", shown.getMapName());
		assertEquals(1, shown.getActualZoomLevel());
		// 40 to 70 km/h: no 1:20 000 map, the last of the list at its first zoom
		fixAtSpeed(50.006, 15.000, 15);
		shown = A.getMapContent().getFileMapLayer().getFirstManager();
		assertEquals("Detail 1:10.000", shown.getMapName());
		assertEquals(0, shown.getActualZoomLevel());
	}

	@Test
	public void offRouteWarningOnlyWhenMovingAway() throws Exception {
		// automatic recompute off (settings), so the guide stays on its route
		Settings.setPrefBoolean("KEY_B_NAVIGATION_RECOMPUTE_AUTO", false);
		voicePack();
		fix(POINTS[0][0], POINTS[0][1]);
		ActivityController<ItirinareScreen> ic = routeAndItinerary();
		ic.get().findViewById(R.id.button_navigate).performClick();
		back(ic, run.controller);
		String outOfPath = FileSystem.ROOT + "cache/sounds/0/out of path.ogg";
		// on the route, then 150 m beside it, then still beside it but nearer the turn: no warning
		for (double[] p : new double[][] { { 50.003, 15.000 }, { 50.004, 15.0021 }, { 50.005, 15.0021 } })
			fix(p[0], p[1]);
		assertTrue(!A.getNavigationContent().getNavigator().isSnappedToRoute());
		assertTrue(!sounds().contains(outOfPath));
		// back on the route, off it again and going away from the turn: the warning
		for (double[] p : new double[][] { { 50.006, 15.000 }, { 50.006, 15.0021 }, { 50.005, 15.0035 } })
			fix(p[0], p[1]);
		assertTrue(sounds().contains(outOfPath));
	}

	@Test
	public void routeRefusalsAndFailures() throws Exception {
		// one point: no route dialog, a hint
		plan(POINTS[0]);
		ActionsMan.getAction(ActionsMan.ACTION_COMPUTE_PLAN).doAction();
		assertEquals(Loc.get(R.string.planner_enter_two_pathpoints), ShadowToast.getTextOfLatestToast());

		// routing data on the card but no navigator licence: the offline router is not used, the net is asked for
		new File(FileSystem.ROOT + "rtdata").mkdirs();
		Files.write(new File(FileSystem.ROOT + "rtdata/psroutes.dat").toPath(), new byte[64]);
		plan(POINTS[0], new double[] { 51.5, -0.1 });
		ActionsMan.getAction(ActionsMan.ACTION_COMPUTE_PLAN).doAction();
		chooseCarFastest();
		assertEquals(Loc.get(R.string.qei_function_require_internet_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// London lies off the server's grid: an empty reply, no route
		netAgreed();
		AppRun.waitFor(() -> Loc.get(R.string.process_unsuccessful).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, RouteManager.actualRoute);

		// the server out of reach: the internet problem is told, no route
		run.server.stop();
		plan(POINTS);
		ActionsMan.getAction(ActionsMan.ACTION_COMPUTE_PLAN).doAction();
		chooseCarFastest();
		AppRun.waitFor(() -> Loc.get(R.string.qei_problem_with_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor(() -> !RouteManager.isComputing());
		assertEquals(null, RouteManager.actualRoute);
	}

}
