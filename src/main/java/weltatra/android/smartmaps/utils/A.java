/*
 * Holds the app's shared objects in static fields and hands them out. Most getters create their
 * object on first call and reuse it. The Application, Main and MapContent objects are only stored
 * when registered, and they are null until then. destroy tears the set down: it calls the shutdown
 * methods of the navigation, Bluetooth GPS, location, notification, map and orientation objects
 * before dropping each reference, so the next getter call builds a fresh instance. printState logs
 * the held references for inspection.
 */
package weltatra.android.smartmaps.utils;

import android.app.Application;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.gui.UpdateScreen;
import weltatra.android.smartmaps.guiding.GuidingContent;
import weltatra.android.smartmaps.hardware.location.BluetoothGps;
import weltatra.android.smartmaps.hardware.location.LocationState;
import weltatra.android.smartmaps.hardware.sensors.Orientation;
import weltatra.android.smartmaps.icons.IconsManager;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.maps.download.TileCache;
import weltatra.android.smartmaps.maps.mapItems.MapItemManager;
import weltatra.android.smartmaps.maps.online.OnlineManager;
import weltatra.android.smartmaps.navigation.NavigationContent;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.poi.PoiManager;
import weltatra.android.smartmaps.tracks.TrackContent;
import weltatra.android.smartmaps.utils.audio.ManagerAudio;

public class A {
	
	
	// log TAG
	private static String TAG = "A";
	
	/**
	 * Each line concatenates a field into the message, so an unset field shows as the text null
	 * and a set one shows by its toString.
	 */
	public static void printState() {
		Logger.i(TAG, "printState() - STATIC VARIABLES");
		Logger.i(TAG, "printStateSm() - STATIC VARIABLES");
		Logger.i(TAG, "iconsManager:" + iconsManager);
		Logger.i(TAG, "main:" + main);
		Logger.i(TAG, "navigationContent:" + navigationContent);
		Logger.i(TAG, "plannerContent:" + plannerContent);
		Logger.i(TAG, "poiManager:" + poiManager);
		Logger.i(TAG, "utilsPS:" + utilsPS);
		Logger.i(TAG, "trackContent:" + trackContent);
		Logger.i(TAG, "app:" + app);
		Logger.i(TAG, "bluetoothGps:" + bluetoothGps);
		Logger.i(TAG, "images:" + images);
		Logger.i(TAG, "locationState:" + locationState);
		Logger.i(TAG, "managerAudio:" + managerAudio);
		Logger.i(TAG, "managerNotify:" + managerNotify);
		Logger.i(TAG, "main:" + main);
		Logger.i(TAG, "onlineManager:" + onlineManager);
		Logger.i(TAG, "mapContent:" + mapContent);
		Logger.i(TAG, "mapItemManager:" + mapItemManager);
		Logger.i(TAG, "guidingContent:" + guidingContent);
		Logger.i(TAG, "rotator:" + rotator);
		Logger.i(TAG, "tileCache:" + tileCache);
	}
	
	/**
	 * Main destroy point for all activity, services and stuff 
	 */
	public static void destroy() {
		// Works on the fields directly rather than through the getters, so tearing down never
		// creates an object only to discard it; a shutdown call is made only when its object
		// exists, and always before the reference is cleared.
		iconsManager = null;
		
		if (navigationContent != null) {
			navigationContent.navigationStop();
			navigationContent = null;
		}
		plannerContent = null;
		poiManager = null;
		
		utilsPS = null;
		trackContent = null;
		
		if (bluetoothGps != null) {
			bluetoothGps.disable();
			bluetoothGps = null;
		}
		
		guidingContent = null;
		images = null;
		if (locationState != null) {
			locationState.removeAllListeners();
			locationState = null;
		}
		managerAudio = null;
		
		if (managerNotify != null) {
			managerNotify.destroyNotify();
			managerNotify = null;
		}
		main = null;
		onlineManager = null;
		
		if (mapContent != null) {
			mapContent.destroyMapContent();
			mapContent = null;
		}
		mapItemManager = null;
		
		// rotator is the Orientation object returned by getRotator; its listeners are removed the
		// same way as those of the location state.
		if (rotator != null) {
			rotator.removeAllListeners();
			rotator = null;
		}
		tileCache = null;
		// After this, getApp, getMain and getMapContent return null until the register methods run
		// again, while every lazy getter builds a new instance on its next call.
		app = null;
	}
	
	/////////////////// REGISTER /////////////////////////
	
	public static void registerApp(Application app) {
		// Must run before any code that relies on getApp, for example Coder's getSimId,
		// getSdCardId and getAndroidID, which pass getApp() on as their Context.
		A.app = app;
	}
	
	public static void registerMain(Main main) {
		A.main = main;
	}
	
	public static void registerMapContent(MapContent mapContent) {
		A.mapContent = mapContent;
	}
	
	/////////////////// GETTERS //////////////////////////
	
	private static Application app;
	/**
	 * Never created here: returns null before registerApp and after destroy.
	 */
	public static Application getApp() {
		return app;
	}

	private static IconsManager iconsManager;
	public static IconsManager getIconsManager() {
		// Built on first request and shared until destroy clears the field; the next call after
		// that builds a new one. The other lazy getters below follow the same rule.
		if (iconsManager == null)
			iconsManager = new IconsManager();
		return iconsManager;
	}
	
	/** main contents of smartmaps ************************************/
 	
	private static NavigationContent navigationContent;
	public static NavigationContent getNavigationContent() {
		if (navigationContent == null)
			navigationContent = new NavigationContent();
		return navigationContent;
	}
	
	private static PlannerContent plannerContent;
	public static PlannerContent getPlannerContent() {
		if (plannerContent == null)
			plannerContent = new PlannerContent();
		return plannerContent;
	}
	
	private static PoiManager poiManager;
	public static PoiManager getPoiManager() {
		if (poiManager == null)
			poiManager = new PoiManager();
		return poiManager;
	}
	
	private static UtilsPS utilsPS;
	public static UtilsPS getUtilsPS() {
		if (utilsPS == null)
			utilsPS = new UtilsPS();
		return utilsPS;
	}	
	
	private static TrackContent trackContent;
	public static TrackContent getTrackContent() {
		if (trackContent == null)
			trackContent = new TrackContent();
		return trackContent;
	}
	
	/** other objects **************************************************/
	
	private static BluetoothGps bluetoothGps;
	public static BluetoothGps getBluetoothGps() {
		if (bluetoothGps == null)
			bluetoothGps = new BluetoothGps();
		return bluetoothGps;
	}	
	
	private static GuidingContent guidingContent;
	public static GuidingContent getGuidingContent() {
		if (guidingContent == null)
			guidingContent = new GuidingContent();
		return guidingContent;
	}
	
	private static Images images;
	public static Images getImages() {
		if (images == null)
			images = new Images();
		return images;
	}

	private static LocationState locationState;
	public static LocationState getLocationState() {
		if (locationState == null)
			locationState = new LocationState();
		return locationState;
	}
	
	/**
	 * Protected rather than private, so code in the same package or in a subclass can also set it
	 * without calling registerMain.
	 */
	protected static Main main;
	public static Main getMain() {
		return main;
	}
	
	private static ManagerAudio managerAudio;
	public static ManagerAudio getManagerAudio() {
		if (managerAudio == null)
			managerAudio = new ManagerAudio();
		return managerAudio;
	}

	private static ManagerNotify managerNotify;
	public static ManagerNotify getNotifyManager() {
		if (managerNotify == null)
			managerNotify = new ManagerNotify();
		return managerNotify;
	}
	
	private static MapContent mapContent;
	/**
	 * Returns null until registerMapContent has stored an instance; unlike most getters here, it
	 * never creates one.
	 */
	public static MapContent getMapContent() {
		return mapContent;
	}
	
	private static MapItemManager mapItemManager;
	public static MapItemManager getMapItemManager() {
		if (mapItemManager == null)
			mapItemManager = new MapItemManager();
		return mapItemManager;
	}	
	
	private static TileCache tileCache;
	public static TileCache getTileCache() {
		if (tileCache == null)
			tileCache = new TileCache();
		return tileCache;
	}
	
	private static OnlineManager onlineManager;
	public static OnlineManager getOnlineManager() {
		if (onlineManager == null)
			onlineManager = new OnlineManager();
		return onlineManager;
	}
	
	private static Orientation rotator;
	public static Orientation getRotator() {
		if (rotator == null)
			rotator = new Orientation();
		return rotator;
	}
	
	private static UpdateScreen updateContent;
	public static UpdateScreen getUpdateContent() {
		// Lazy like the others, but setUpdateContent can replace the instance; passing null there
		// makes the next call here build a new UpdateScreen.
		if (updateContent == null)
			updateContent = new UpdateScreen();
		return updateContent;
	}

	public static void setUpdateContent(UpdateScreen updateContent) {
		A.updateContent = updateContent;
	}
}
