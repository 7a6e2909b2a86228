/*
 * Keeps an online and a file-based map layer, decides which one is active together with its
 * matching zoom handler, and tracks the last map centre. Location updates arrive through
 * onLocationChanged, which recentres the map while centering is on, may start a background thread
 * that re-enables centering, may switch maps or zoom by speed, and then repaints through the
 * registered MapScreenView. Zoom and map changes report back to that view's mapInterface whether
 * the zoom limits have been reached. saveLastState writes the centre, zoom and centering flag to
 * Settings, and the constructor reads the saved online zoom back.
 */
package weltatra.android.smartmaps.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.LocatorSystemTopPanel;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class MapContent implements LocationEventListener {

	protected static String TAG = "MapContent";

	/**
	 * When true and hardware GPS is not actually on, moving the map pushes the map centre into the
	 * location state as if it were a fix; set through initializeBasics.
	 */
	private boolean sentCoordinatesAsGps = true;
	/**
	 * Static copy of the active layer's centre, refreshed in setLastCenterAfterMove and passed on
	 * to guiding when guiding is active.
	 */
	public static Location temploc;
	/**
	 * Read once when the class loads; nothing shown reassigns it, so later preference changes do
	 * not reach autozoom.
	 */
	private static boolean SETTINGS_AUTOZOOM = Settings.getPrefBoolean("KEY_B_MAP_AUTOZOOM_ENABLED", false);
	private final static String KEY_B_MAP_CENTERING = "KEY_B_MAP_CENTERING";
	private final static boolean DEFAULT_MAP_CENTERING = true;
	/**
	 * Autozoom stays idle until 5000 ms have passed since this time; afterZoomAction refreshes it,
	 * so each zoom step pauses autozoom again.
	 */
	public static long lastZoomAction = System.currentTimeMillis();
	/**
	 * Map layer which is on top of the stack
	 */
	private MapLayer map;
	/**
	 * mapZoom below is always switched together with map, so that zoom steps act on the handler of
	 * the layer that is drawn.
	 */
	private OnlineMapLayer mapOnline;
	private FileMapLayer mapFile;
	private MapContentZoom mapZoom;
	/**
	 * Accessing the canvas thru this object
	 */
	private MapScreenView parent;
	/**
	 * Centering starts on when either preference is set; saveLastState writes the current flag
	 * back only under KEY_B_MAP_CENTERING.
	 */
	private boolean mMapModeCentering = Settings.getPrefBoolean(KEY_B_MAP_CENTERING, DEFAULT_MAP_CENTERING)
			|| Settings.getPrefBoolean("KEY_B_MAP_AUTOCENTER", false);
	/**
	 * Map is centered to actual location at least one once when program is
	 * running
	 */
	protected boolean mapCenteredToActualLocation = false;
	/**
	 * Last known map location, used during drawing after the state was restored
	 */
	protected Location lastCenterPoint;
	// map center which snapped thrue the program, use it to sync some objects
	// around
	protected Location lCP;
	/**
	 * Previous centre, used only in route test mode to derive a bearing toward the new centre.
	 */
	private Location lastLoc;
	protected Context context;
	private MapContentZoom mapZoomOnline;
	private MapContentZoom mapZoomFile;

	// Thread centering
	protected Thread centeringThread;
	/**
	 * Starts at 0, so the centering thread's first 3000 ms check passes at once unless the thread
	 * itself has already set this.
	 */
	protected long lastAction;

	public MapContent() {
		lastCenterPoint = Settings.getMapLastCenter();
		mapZoomOnline = new MapContentZoom();
		mapZoomFile = new MapContentZoom();
		mapZoom = mapZoomOnline;
		mapFile = new FileMapLayer();
		mapZoomFile = new PsMapContentZoom();
		mapOnline = new OnlineMapLayer();
		mapOnline.setZoomLevelAbsolute(Settings.getPrefInt("KEY_I_MAP_ONLINE_LAST_ZOOM", 19));
		mapZoomOnline = new MapContentZoom();
	}

	/**
	 * Only the file layer gets destroy(); the rest are just dropped, so zoomIn, zoomOut,
	 * setFileMap and drawMap's file checks must not run after this.
	 */
	public void destroyMapContent() {
		map = null;
		mapZoom = null;
		if (mapFile != null) {
			mapFile.destroy();
			mapFile = null;
		}
		if (mapOnline != null)
			mapOnline = null;
		mapZoomOnline = null;
		mapZoomFile = null;
		lastCenterPoint = null;
	}

	/**
	 * Controls whether map moves are reported as GPS positions; see setLocationDirectly.
	 */
	public void initializeBasics(boolean sentCoordinatesAsGps) {
		this.sentCoordinatesAsGps = sentCoordinatesAsGps;
	}

	/**
	 * Returns map layer concrete
	 */
	public OnlineMapLayer getOnlineMapLayer() {
		return mapOnline;
	}

	/**
	 * Returns map layer concrete
	 */
	public FileMapLayer getFileMapLayer() {
		return mapFile;
	}

	/**
	 * Returns the actual map layer which is on top
	 */
	public MapLayer getActualMapLayer() {
		return map;
	}

	/**
	 * Returns the map center snapshot
	 */
	public Location lCP() {
		return lCP;
	}

	/**
	 * Returns the zoom handler of the actual map
	 */
	public MapContentZoom getActualMapContentZoom() {
		return mapZoom;
	}

	/**
	 * Zoom in
	 */
	public void zoomIn() {
		Logger.d(TAG, "zoomIn()");
		mapZoom.zoomIn();
		afterZoomAction();
	}

	/**
	 * Zoom out
	 */
	public void zoomOut() {
		Logger.d(TAG, "zoomOut()");
		mapZoom.zoomOut();
		afterZoomAction();
	}

	/**
	 * Stamps the zoom time and refreshes the top panel first, then returns early unless a layer, a
	 * view and its mapInterface exist; otherwise it reports reachable zoom limits by one of three
	 * rules and finally updates the bottom map label.
	 */
	public void afterZoomAction() {
		Logger.d(TAG, "afterZoomAction()");
		lastZoomAction = System.currentTimeMillis();
		A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
		if (A.getMapContent().getActualMapLayer() == null
				|| getParent() == null
				|| getParent().mapInterface == null)
			return;
		// Pinch zoom, a zoom lock, or a non-file layer all use the plain limit rule below.
		if (MapContentZoom.isPinchZoomActive() || MapContentZoom.isZoomLock()
				|| !A.getMapContent().isOffLineMapEnable()) {
			if (parent != null && getActualMapLayer() != null) {
				int zoomLevel = getActualMapLayer().getZoomLevel();
				Logger.d(TAG, "afterZoomAction(), " + (zoomLevel == getActualMapLayer().getMaxZoomLevel()) + ", "
						+ (zoomLevel == getActualMapLayer().getMinZoomLevel()));
				// During pinch or lock the limits come from the static scale multiple and not from
				// the layer's zoom level.
				if (MapContentZoom.isPinchZoomActive() || MapContentZoom.isZoomLock()) {
					parent.mapInterface.afterZoomChanged(
							MapContentZoom.MAP_SCALE_MULTIPLE == MapContentZoom.MAP_SCALE_MULTIPLE_MAX,
							MapContentZoom.MAP_SCALE_MULTIPLE == MapContentZoom.MAP_SCALE_MULTIPLE_MIN);
				} else {
					parent.mapInterface.afterZoomChanged(zoomLevel == getActualMapLayer().getMaxZoomLevel(),
							zoomLevel == getActualMapLayer().getMinZoomLevel());
				}
			}
		} else {
			// For an online file map, the maximum counts as reached only at its highest level with
			// no map listing it as parent, and the minimum only at its lowest level with no parent
			// map found.
			if (A.getMapContent().getFileMapLayer()
					.getFirstManager() instanceof FileMapPsTypeOnline) {
				FileMapPsTypeOnline fm = (FileMapPsTypeOnline) A.getMapContent()
						.getFileMapLayer().getFirstManager();
				boolean maxchildren = (fm.getActualZoomLevel() == fm.getMaxZoomLevel()
						&& FileMapPsTypeOnlineManager.getInstatnce()
								.getMapManagerAsParentTo(fm.getMapTextID()) == null);
				boolean minchildren = (fm.getActualZoomLevel() == fm.getMinZoomLevel()
						&& FileMapPsTypeOnlineManager.getInstatnce().getMapManagerById(
								fm.getParentId()) == null);
				getParent().mapInterface.afterZoomChanged(maxchildren, minchildren);
			} else if (A.getMapContent().getFileMapLayer()
					.getFirstManager() instanceof FileMapPsTypeAbstract) {
				// Other file maps are looked up in the current map list: index 0 reports the first
				// flag and the last index the second; with three maps, index 0 gives (true, false)
				// and index 2 gives (false, true).
				StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);
				int actual = PsMapContentZoom.findActualMapInArray(A.getMapContent()
						.getFileMapLayer(), maps);
				if (getParent() != null) {
					getParent().mapInterface.afterZoomChanged(actual == 0, actual == maps.length - 1);
				}
			}

		}
		A.getMain().locatorBottomPanelSetMapLabel();
	}

	/**
	 * Set new map layer and its zoom handler
	 * 
	 * @param map
	 * @param online
	 */
	public void setMapLayer(MapLayer map, boolean online) {
		// A null layer is ignored; otherwise the online flag picks the zoom handler, and the map
		// is centred on the centre saved in Settings rather than on lastCenterPoint.
		if (map != null) {
			this.map = map;
			this.mapZoom = online ? mapZoomOnline : mapZoomFile;
			centerMap(Settings.getMapLastCenter());
		}

	}

	/**
	 * Center map to concrete place according algorithm - standart behavior
	 */
	public void centerMap(Location location) {
		// Marks the map as centred even when centerMapPrivate ends up changing nothing.
		mapCenteredToActualLocation = true;

		if (A.getNavigationContent().isNavigating()) {
			A.getMain().setModeForce(1);
		}

		// While navigating with centering on and snapped to the route, the nearest route point
		// replaces the given location.
		if (mMapModeCentering && A.getNavigationContent().isNavigating()
				&& A.getNavigationContent().getNavigator().isSnappedToRoute()) {
			centerMapPrivate(A.getNavigationContent().getNavigator().getNearestPointOnRoute());
		} else {
			centerMapPrivate(location);
		}
		LocatorSystemTopPanel.setLastBottomLine(null);
	}

	/**
	 * Helper to center map to concrete location
	 * 
	 * @param location
	 */
	private void centerMapPrivate(Location location) {
		Logger.w(TAG, "centerMapPrivate(" + location + ")");

		// With no layer or a null location the map and lastCenterPoint stay as they were; the
		// location object itself is kept, not a copy.
		if (map != null && location != null) {
			lastCenterPoint = location;
			A.getMapItemManager().disableInitializeState();
			map.setCenterLocation(lastCenterPoint);
		}
	}

	/**
	 * Set later center after map move - set last center appliance
	 */
	public void setLastCenterAfterMove() {
		// Reads the new centre from the active layer; a file layer without a first manager falls
		// back to the centre saved in Settings.
		if (map instanceof OnlineMapLayer)
			lastCenterPoint = mapOnline.getLocationCentre();
		else if (map instanceof FileMapLayer && ((FileMapLayer) map).getFirstManager() != null)
			lastCenterPoint = mapFile.getLocationCentre();
		else
			lastCenterPoint = Settings.getMapLastCenter();

		if (sentCoordinatesAsGps && !A.getLocationState().isActuallyHardwareGpsOn()) {
			setLocationDirectly();
		}
		// getActualMapLayer is dereferenced below, so this method requires an active layer.
		lCP = lastCenterPoint;
		temploc = A.getMapContent().getActualMapLayer().getLocationCentre();
		if(A.getGuidingContent().isGuiding()) {
			A.getLocationState().setLocationDueGuiding(temploc);
		}
	}

	/**
	 * This method can paste object location directly to the static class
	 */
	protected void setLocationDirectly() {
		// In route move testing the centre is given speed 15 and a bearing from the previous
		// centre, changing lastCenterPoint in place; lastLoc is a copy so later changes to the
		// centre leave it unchanged.
		if (A.getNavigationContent().isNavigating() && Route.MAP_MOVE_TESTING) {
			if (lastLoc != null) {
				lastCenterPoint.setSpeed(15f);
				lastCenterPoint.setBearing(lastLoc.bearingTo(lastCenterPoint));
			}
			lastLoc = new Location(lastCenterPoint);
		}
		// The same GPS check as in setLastCenterAfterMove guards the push, so callers may skip it.
		if (sentCoordinatesAsGps && !A.getLocationState().isActuallyHardwareGpsOn()) {
			A.getLocationState().setLocationDirectly(lastCenterPoint);
		}
		lCP = lastCenterPoint;
	}

	/**
	 * This can move the map
	 * 
	 * @param xDiff
	 * @param yDiff
	 */
	protected void moveMap(double xDiff, double yDiff) {
		map.pan(xDiff, yDiff);
		lastCenterPoint = new Location(map.getLocationCentre());

		setLocationDirectly();
		lCP = lastCenterPoint;
		repaint();
	}

	/**
	 * A null lastCenterPoint throws at the first write, which is caught and logged, so nothing
	 * else is saved in that case.
	 */
	public void saveLastState() {
		try {
			Logger.d(TAG, "saveLastState(), " + lastCenterPoint);
			// Coordinates are stored as float, so only about seven significant digits of latitude
			// and longitude survive.
			Settings.setPrefFloat("KEY_F_LAST_MAP_CENTER_LATITUDE",
					(float) lastCenterPoint.getLatitude());
			Settings.setPrefFloat("KEY_F_LAST_MAP_CENTER_LONGITUDE",
					(float) lastCenterPoint.getLongitude());
			// For the online layer the saved file path is cleared, so on restore no offline map
			// path is left set.
			if (mapOnline != null && map == mapOnline) {
				Settings.setPrefInt("KEY_I_MAP_ONLINE_LAST_ZOOM", mapOnline.getZoomLevel());
				Settings.setPrefInt("KEY_I_MAP_ONLINE_LAST_ACTIVE_PROVIDER",
						A.getOnlineManager().getActiveProvider().getId());
				Settings.setPrefString("KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH", "");
			} else if (mapFile != null && map == mapFile && mapFile.getFirstManager() != null) {
				FileMapTypeAbstract file = mapFile.getFirstManager();
				if (file instanceof FileMapPsTypeOnline) {
					// The "http" prefix marks an online file map in the saved path, the same
					// prefix isOnlineMapUsing tests on the manager's filePath.
					Settings.setPrefString("KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH", "http"
							+ ((FileMapPsTypeOnline) file).getMapTextID());
				} else {
					Settings.setPrefString("KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH",
							file.filePath);
				}
				Settings.setPrefInt("KEY_I_MAP_OFFLINE_LAST_MAP_ZOOM",
						file.getActualZoomLevel());
			}
			if (mMapModeCentering) {
				Settings.setPrefBoolean(KEY_B_MAP_CENTERING, true);
			} else {
				Settings.setPrefBoolean(KEY_B_MAP_CENTERING, false);
			}
		} catch (Exception e) {
			Logger.e(TAG, "saveLastState()", e);
		}
	}

	public Location getLastCenterPoint() {
		return lastCenterPoint;
	}

	/**
	 * Activates the provider, points the online layer at it, makes that layer and its zoom handler
	 * active and recentres on lastCenterPoint; any exception is logged and not rethrown.
	 */
	public void setOnlineMap(int provider) {
		Logger.w(TAG, "setOnlineMap(" + provider + ")");

		try {
			A.getOnlineManager().setActiveProvider(provider);
			mapOnline.setProvider(A.getOnlineManager().getActiveProvider(), false);
			map = mapOnline;
			mapZoom = mapZoomOnline;
			centerMap(lastCenterPoint);
			repaint();
		} catch (Exception e) {
			Logger.e(TAG, "setOnlineMaps()", e);
		}
	}

	/**
	 * Sets new map
	 * 
	 * @param mm
	 * @param location
	 */
	public void setFileMap(FileMapTypeAbstract mm, Location location) {
		Logger.w(TAG, "setFileMap(" + mm + ", " + location + ")");
		try {
			if (mm != null) {
				// show() does not block, so the cache clearing and map switch below still run
				// while the dialog is open; its OK button deletes the config file and calls
				// showDialogFinish(3).
				if (mm instanceof FileMapPsTypeAbstract
						&& !A.getUtilsPS()
								.isMapActivated((FileMapPsTypeAbstract) mm)) {
					new AlertDialog.Builder(A.getMain())
							.setTitle(Loc.get(R.string.error))
							.setMessage("TRY TO SET INVALID MAP - THAT SHOULD NOT EVER HAPPEN!!!")
							.setPositiveButton(Loc.get(R.string.ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											FileMapPsManager.deleteConfigFile();
											A.getMain().showDialogFinish(3);
										}
									}).show();
				}
				// The tile cache is cleared before the new manager is added.
				A.getTileCache().clearCache();
				// Layer and zoom handler switch only when the file layer accepts the manager;
				// location may be null, as autozoom passes, and then centerMapPrivate leaves the
				// centre as it is unless the snapped-route rule applies.
				if (mapFile.addNextMapManager(mm, true, true)) {
					map = mapFile;
					mapZoom = mapZoomFile;
					centerMap(location);
				}
			} else {
				// Reached only for a null manager, so the logged value is always false.
				Logger.e(TAG, "setFileMap() problem - " + (mm != null));
			}
			repaint();
		} catch (Exception e) {
			Logger.e(TAG, "setFileMap(), e: " + e.toString());
		}
	}

	/**
	 * True only for a file layer; a null layer gives false.
	 */
	public boolean isOffLineMapEnable() {
		boolean isOffLine = getActualMapLayer() instanceof FileMapLayer;
		return isOffLine;
	}

	/**
	 * Redraws and the zoom-limit reports reach the view only after this is called.
	 */
	public void registerParent(MapScreenView parent) {
		this.parent = parent;
		A.getMapItemManager().disableInitializeState();
	}

	public void unregisterParent() {
		this.parent = null;
	}

	/**
	 * @return the parent
	 */
	public MapScreenView getParent() {
		return parent;
	}

	/**
	 * Skipped while no view is registered or the view is not shown.
	 */
	public void repaint() {
		if (parent != null && parent.isShown()) {
			parent.redraw();
		}
	}

	/**
	 * Draws the map, or blank tiles when no map layer is set
	 * 
	 * @param canvas
	 * @param width
	 * @param height
	 */
	public void drawMap(Canvas canvas, int width, int height) {
		try {

			if (parent != null) {

				// Called before every draw, also when no layer is set.
				parent.mapInterface.beforeDrawCall();
			}

			if (map != null) {
				map.drawMap(canvas, width, height);

				// After each draw, unless pinching, the file layer's limit flags are sent again
				// with the same rules as afterZoomAction; the file layer is checked even when the
				// online layer is the one drawn.
				if (!MapContentZoom.isPinchZoomActive()) {
					if (A.getMapContent().getFileMapLayer()
							.getFirstManager() instanceof FileMapPsTypeOnline) {
						FileMapPsTypeOnline fm = (FileMapPsTypeOnline) A.getMapContent()
								.getFileMapLayer().getFirstManager();
						boolean maxchildren = (fm.getActualZoomLevel() == fm.getMaxZoomLevel()
								&& FileMapPsTypeOnlineManager.getInstatnce()
										.getMapManagerAsParentTo(fm.getMapTextID()) == null);
						boolean minchildren = (fm.getActualZoomLevel() == fm.getMinZoomLevel()
								&& FileMapPsTypeOnlineManager.getInstatnce().getMapManagerById(
										fm.getParentId()) == null);
						if (parent != null) {
							getParent().mapInterface.afterZoomChanged(maxchildren, minchildren);
						}

					} else if (A.getMapContent().getFileMapLayer()
							.getFirstManager() instanceof FileMapPsTypeAbstract) {
						StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);
						int actual = PsMapContentZoom.findActualMapInArray(A
								.getMapContent().getFileMapLayer(), maps);
						if (getParent() != null) {
							getParent().mapInterface.afterZoomChanged(actual == 0, actual == maps.length - 1);
						}
					}
				}
			} else {
				// Without a layer, blank 256-pixel tiles are laid from -128 on each axis; for 500
				// by 300 the columns start at -128, 128 and 384 and the rows at -128 and 128,
				// giving 6 tiles.
				Vector<ImageRequest> allImageRequests = new Vector<ImageRequest>();
				int tileSize = 256;
				int xstart = -1 * (tileSize / 2);
				int ystart = -1 * (tileSize / 2);

				for (int xTile = xstart; xTile < width; xTile += tileSize) {
					for (int yTile = ystart; yTile < height; yTile += tileSize) {
						ImageRequest imageRequest = new ImageRequest("", tileSize, tileSize,
								xTile, yTile);
						imageRequest.img = MapImages.getImageBlank();
						allImageRequests.add(imageRequest);
					}
				}

				for (int i = 0; i < allImageRequests.size(); i++) {
					ImageRequest imageRequest = allImageRequests.get(i);
					MapImages.drawTile(canvas, imageRequest, MapContentZoom.MAP_SCALE_MULTIPLE,
							MapContentZoom.MAP_SCALE_MULTIPLE);
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, "drawMap()", e);
		}
	}

	/**
	 * Runs only when not navigating, autozoom and centering are on and at least 5000 ms have
	 * passed since the last zoom; the target zoom value comes from the location's speed.
	 */
	public void ifautozoomactivated(Location location) {
		if (!A.getNavigationContent().isNavigating()
				&& SETTINGS_AUTOZOOM
				&& isOffLineMapUsing()
				&& isMapCentering()
				&& System.currentTimeMillis() - lastZoomAction > 5000) {
			FileMapTypeAbstract fileMap = A.getMapContent().getFileMapLayer()
					.getFirstManager();
			// For offline maps the list is scanned from its end for the first map whose zoom value
			// does not exceed the target; with values 5000, 20000 and 100000 in that order and a
			// target of 20000, index 2 is skipped and index 1 is chosen.
			int actualZoomvalue = fileMap.getZoomValue(fileMap.getActualZoomLevel());
			int zoomValue = RouteConfig.getZoomValueForSpeed(location.getSpeed());
			if (actualZoomvalue != zoomValue) {
				StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);
				if (maps.length > 0) {
					for (int i = maps.length - 1; i >= 0; i--) {
						if (maps[i].zoomValue <= zoomValue) {
							PsMapContentZoom.setMapAndZoom(
									A.getMapContent().getFileMapLayer(), maps[i], false);
							afterZoomAction();
							return;
						}
					}
				}
			}
		} else if (!A.getNavigationContent().isNavigating() && SETTINGS_AUTOZOOM
				&& isOnlineMapUsing() && isMapCentering()
				&& System.currentTimeMillis() - lastZoomAction > 5000) {
			int zoomValue = RouteConfig.getZoomValueForSpeed(location.getSpeed());
			FileMapPsTypeOnlineManager onlineManager = FileMapPsTypeOnlineManager.getInstatnce();
			FileMapPsTypeOnline onlineFile = null;
			int index = -1;
			// The last online map whose lowestRatio equals the target wins; index stays -1 when
			// none match.
			for (int i = 0; i < onlineManager.getMapSize(); i++) {
				if (onlineManager.getMapManager(i).lowestRatio == zoomValue) {
					index = i;
				}
			}
			int zoomLevelToSet = 0;
			boolean setZoomlevel = true;
			// With no match, a target of 20000 picks the last map and one of 300000 picks the map
			// at index 3, both at zoom level 0; a match uses that map at its maximum zoom level.
			if (index == -1 && zoomValue == 20000) {
				onlineFile = onlineManager.getMapManager(onlineManager.getMapSize() - 1);
			} else if (index == -1 && zoomValue == 300000) {
				onlineFile = onlineManager.getMapManager(3);
			} else {
				onlineFile = onlineManager.getMapManager(index);
				zoomLevelToSet = -1;
				setZoomlevel = false;
			}
			// The map is switched only when the layer's name differs from the chosen map's name or
			// its zoom level differs from zoomLevelToSet.
			if (!TextUtils.equals(getActualMapLayer().getMapLayerName(), onlineFile.getMapName())
					|| getActualMapLayer().getZoomLevel() != zoomLevelToSet) {
				if (setZoomlevel) {
					onlineFile.setZoom(zoomLevelToSet);
					setFileMap(onlineFile, null);
					afterZoomAction();
				} else {
					onlineFile.setZoom(onlineFile.getMaxZoomLevel());
					setFileMap(onlineFile, null);
					afterZoomAction();
				}

			}
		}
	}

	/**
	 * Returns false when the active layer is not a FileMapLayer; a FileMapLayer without a first
	 * manager makes the dereference throw. Online file maps are told apart by the "http" path prefix.
	 */
	public boolean isOffLineMapUsing() {
		// Like isOffLineMapUsing, this throws for a file layer without a first manager.
		return map instanceof FileMapLayer
				&& !((FileMapLayer) map).getFirstManager().filePath.startsWith("http");
	}

	public boolean isOnlineMapUsing() {
		return map instanceof FileMapLayer
				&& ((FileMapLayer) map).getFirstManager().filePath.startsWith("http");
	}

	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null lastCenterPoint throws in the first test; the exception is logged and autozoom
		// and repaint are skipped for this update.
		try {
			// if centering is on and location changed, center map...
			if (mMapModeCentering && (lastCenterPoint.getLatitude() != location.getLatitude()
					|| lastCenterPoint.getLongitude() != location.getLongitude())) {
				centerMap(location);
				// the top panel's coordinates show the map centre, which has just moved
				A.getMain().locatorTopPanelRefreshLocation(location);
			} else if (Utils.parseFloat(
					Utils.formatSpeed(A.getLocationState().getLocation().getSpeed(),
							true)) >= Utils.parseFloat(Settings.getPrefString(
							"KEY_B_MAP_AUTOCENTER_SPEED_LIMIT", "5"))
					&& !Settings.getPrefBoolean("VALUE_AERO_MODE", false)
					&& !A.getNavigationContent().isNavigating()
					&& Settings.getPrefBoolean("KEY_B_MAP_AUTOCENTER", false)
					&& A.getLocationState().isActuallyHardwareGpsOn()
					&& centeringThread == null) {
				// ...otherwise check if we should turn centering on
				startHoldCenter();
			}
			// Autozoom is checked on every update, whether or not the map was just recentred.
			ifautozoomactivated(location);
			repaint();
		} catch (Exception e) {
			Logger.e(TAG, "onLocationChanged(), e: " + e.toString());
		}
	}

	/**
	 * Status and satellite changes do not affect the map.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> satellites) {

	}

	public boolean isMapCentering() {
		return mMapModeCentering;
	}

	/**
	 * The centering methods set the flag and tell the view if one is registered; the Force
	 * variants call centeringChangedForce instead.
	 */
	public void enableCentering() {
		mMapModeCentering = true;
		if (parent != null)
			parent.mapInterface.centeringChanged(true);
	}

	public void disableCentering() {
		mMapModeCentering = false;
		if (parent != null)
			parent.mapInterface.centeringChanged(false);
	}

	public void enableCenteringForce() {
		mMapModeCentering = true;
		if (parent != null)
			parent.mapInterface.centeringChangedForce(true);
	}

	public void disableCenteringForce() {
		mMapModeCentering = false;
		if (parent != null)
			parent.mapInterface.centeringChangedForce(false);
	}

	/**
	 * The thread polls every 250 ms; once 3000 ms have passed since lastAction and the location
	 * comes from gps, network or SIMULATE_LOCATION, it centres, stamps lastAction, turns centering
	 * on and ends. It also ends when the field points to a newer thread or A.getApp() is null, and
	 * clears the field only while it still points to itself, so a newer thread stays registered.
	 */
	protected void startHoldCenter() {
		centeringThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread me = Thread.currentThread();
					while (centeringThread == me && A.getApp() != null) {

						Location location = A.getLocationState().getLocation();
						if (System.currentTimeMillis() - lastAction > 3000
								&& (location.getProvider().equals("gps")
										|| location.getProvider().equals(
												"network") || location.getProvider().equals(
										"SIMULATE_LOCATION"))) {
							centerMap(A.getLocationState().getLocation());
							lastAction = System.currentTimeMillis();
							repaint();
							mMapModeCentering = true;
							break;
						}
						Thread.sleep(250);
					}
					if (centeringThread == me) {
						centeringThread = null;
					}
				} catch (Exception e) {
					Logger.e(TAG, "startHoldCenter()", e);
				}
			}
		});
		centeringThread.start();
	}

	/**
	 * Starting a new thread replaces the field, so any thread already running sees it no longer
	 * matches and exits.
	 */
	public void setIsCentered() {
		this.mapCenteredToActualLocation = true;
		this.mMapModeCentering = true;
		startHoldCenter();
	}

}
