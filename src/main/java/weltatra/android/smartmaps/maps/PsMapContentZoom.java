/*
 * Handles zoom steps for file-based maps; nothing happens unless the active layer is a
 * FileMapLayer whose first manager is a FileMapTypeAbstract. With zoom lock or hybrid pinch,
 * zoomIn and zoomOut scale MAP_SCALE_MULTIPLE within its min and max; plain pinch scales it
 * without bounds. Otherwise they reset the scale and step between maps. For Ps-type managers the
 * step moves to a neighbour in the list from findCurrentMaps, located by findActualMapInArray and
 * loaded by setMapAndZoom. For online-type managers the zoom level changes, and at its limit the
 * code switches to a linked map. Exceptions are logged rather than thrown.
 */
package weltatra.android.smartmaps.maps;

import android.location.Location;

import java.io.File;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class PsMapContentZoom extends MapContentZoom {
	private static final String TAG = "VelsatiaMapContentZoom";

	@Override
	protected void zoomIn(float aStep) {
		
		try {		
			// If the active layer is not a FileMapLayer this cast throws, and the catch below logs
			// it, so the call does nothing.
			FileMapLayer fml = (FileMapLayer) A.getMapContent().getActualMapLayer();
			if (fml.getFirstManager() == null) {
				return;
			}
			if (fml.getFirstManager() instanceof FileMapTypeAbstract) {
				// Multiplies by the step and clamps at the maximum; once at the maximum, no
				// repaint is done.
				if (mZoomLock) {
					if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MAX) {
						MAP_SCALE_MULTIPLE *= aStep;
						if (MAP_SCALE_MULTIPLE > MAP_SCALE_MULTIPLE_MAX) {
							MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MAX;
						}
						A.getMapContent().repaint();
					}
				} else if (mPinchZoom && mHybridZoom) {
					if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MAX) {
						MAP_SCALE_MULTIPLE *= aStep;
						if (MAP_SCALE_MULTIPLE > MAP_SCALE_MULTIPLE_MAX) {
							MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MAX;
						}
						A.getMapContent().repaint();
					}
				} else if (mPinchZoom) {
					// Plain pinch zoom applies the step with no bound.
					MAP_SCALE_MULTIPLE *= aStep;
					A.getMapContent().repaint();
				} else {
					// Scale resets to 1 unless the double-sized preference is on.
					if (!Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false)) {
						MAP_SCALE_MULTIPLE = 1.0f;
					}
					
					if (fml.getFirstManager() instanceof FileMapPsTypeAbstract) {
						StoreManagerMapInfo[] maps = findCurrentMaps(true);
						
						int currentZoomIndex = findActualMapInArray(fml, maps);
						
						// Zoom in moves to the previous entry, e.g. index 3 loads maps[2]; index
						// -1 (current map not found) loads maps[0]; index 0 does nothing.
						if (currentZoomIndex > 0) {
							setMapAndZoom(fml, maps[currentZoomIndex - 1], false);
						} else if (currentZoomIndex != 0 && maps.length > 0) {						
							setMapAndZoom(fml, maps[0], false);
						}
					} else if (fml.getFirstManager() instanceof FileMapPsTypeOnline) {						
						// Steps the level until the maximum, then switches to the map returned by
						// getMapManagerAsParentTo for this map's text ID and starts it at its
						// minimum zoom.
						if (fml.getZoomLevel() < fml.getMaxZoomLevel()) {
							setZoom(fml.getZoomLevel() + 1);
						} else {
							if (fml.getFirstManager() instanceof FileMapPsTypeOnline) {
								FileMapPsTypeOnline mapInfo = FileMapPsTypeOnlineManager.getInstatnce().getMapManagerAsParentTo(((FileMapPsTypeOnline)fml.getFirstManager()).getMapTextID());
								if (mapInfo != null) {
									A.getMapContent().setFileMap(mapInfo, null);
									setZoom(mapInfo.getMinZoomLevel());
								}
							}
						}
					}				
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "zoomIn()", e);
		}
	}
	
	@Override
	protected void zoomOut(float aStep) {
		
		try {
			FileMapLayer fml = (FileMapLayer) A.getMapContent().getActualMapLayer();
			if (fml.getFirstManager() == null) {
				return;
			}
			if (fml.getFirstManager() instanceof FileMapTypeAbstract) {
				if (mZoomLock) {
					if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MIN) {
						MAP_SCALE_MULTIPLE /= aStep;
						if (MAP_SCALE_MULTIPLE < MAP_SCALE_MULTIPLE_MIN) {
							MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MIN;
						}
						A.getMapContent().repaint();
					}
				}
				else if (mPinchZoom && mHybridZoom) {
					if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MIN) {
						MAP_SCALE_MULTIPLE /= aStep;
						if (MAP_SCALE_MULTIPLE < MAP_SCALE_MULTIPLE_MIN) {
							MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MIN;
						}
						A.getMapContent().repaint();
					}
				} else if (mPinchZoom) {
					MAP_SCALE_MULTIPLE /= aStep;
					A.getMapContent().repaint();
				} else {
					if (!Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false)) {
						MAP_SCALE_MULTIPLE = 1.0f;
					}
					
					if (fml.getFirstManager() instanceof FileMapPsTypeAbstract) {
						StoreManagerMapInfo[] maps = findCurrentMaps(true);
						int currentZoomIndex = findActualMapInArray(fml, maps);

						// Zoom out moves to the next entry; with five maps, index 2 loads maps[3],
						// index -1 loads maps[4], and index 4 does nothing.
						if (currentZoomIndex < maps.length - 1 && currentZoomIndex != -1) {
							setMapAndZoom(fml, maps[currentZoomIndex + 1], false);
						} else if (currentZoomIndex != maps.length - 1 && maps.length > 0){
							setMapAndZoom(fml, maps[maps.length - 1], false);
						}
					} else if (fml.getFirstManager() instanceof FileMapPsTypeOnline) {
						// At the minimum level it switches to the map with this map's parent ID
						// and opens it at its maximum zoom.
						if (fml.getZoomLevel() > fml.getMinZoomLevel()) {
							setZoom(fml.getZoomLevel() - 1);
						} else {
							if (fml.getFirstManager() instanceof FileMapPsTypeOnline) {
								FileMapPsTypeOnline mapInfo = FileMapPsTypeOnlineManager.getInstatnce().getMapManagerById(((FileMapPsTypeOnline)fml.getFirstManager()).getParentId());
								if (mapInfo != null) {
									A.getMapContent().setFileMap(mapInfo, null);
									setZoom(mapInfo.getMaxZoomLevel());
								}
							}
						}
					}				
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "zoomOut(), e:" + e.toString());
		}
	}
	
	protected boolean isZoomPossible() {
		return true;
	}
	
	// /////////////////////////////////////////////////
	// ////////////// zoom map methods /////////////////
	
	public static int findActualMapInArray(FileMapLayer fml, StoreManagerMapInfo[] maps) {
		// An entry matches when both its zoom value and its zoom index equal the manager's current
		// ones. The result is the last match with the manager's file path, else the first match,
		// else -1. The first manager must be a FileMapPsTypeAbstract, or the cast throws.
		int currentZoomIndex = -1;
		
		FileMapPsTypeAbstract mapManager = (FileMapPsTypeAbstract) fml.managers.get(0);
		for (int i = 0; i < maps.length; i++) {
			if (maps[i].zoomValue == mapManager.getZoomValue(mapManager.getActualZoomLevel())
				&& maps[i].zoomIndexInMapFile == mapManager.getActualZoomLevel()) {
				if (currentZoomIndex == -1) {
					currentZoomIndex = i;
				} else {
					// once a match is found, later matches must have the same file path too
					if (maps[i].filePath.equals(mapManager.getFilePath())) {
						currentZoomIndex = i;
					}
				}
			}
		}
		
		return currentZoomIndex;
	}

	public static void setMapAndZoom(FileMapLayer fml, StoreManagerMapInfo mapInfo, boolean setCenter) {
		// Read before any map switch, so the same place stays centered afterwards.
		Location oldCenter = A.getMapContent().getLastCenterPoint();
		
		// The file is parsed again when it is not loaded, when a new center is asked for, or when
		// the online layer is active.
		if (!fml.alreadyLoaded(mapInfo.filePath) || setCenter || A.getMapContent().getActualMapLayer() instanceof OnlineMapLayer) {
			FileMapPsTypeAbstract mapManager;
			// Together the two preferences load a fixed file instead of mapInfo.filePath. The zoom
			// index still comes from mapInfo.
			if (Settings.getPrefBoolean("VALUE_AERO_MODE", Settings.DEFAULT_VALUE_AERO_MODE) && Settings.getPrefBoolean("VALUE_AERO_MAP", true))
				mapManager = FileMapPsManager.parseMapFile(UtilsFile.getFile("/maps/aero_cr.mpx"));		
			else {
				File mapFile = new File(mapInfo.filePath);
				mapManager = FileMapPsManager.parseMapFile(mapFile);
			}

			// The old center is replaced by the center of the new map's viewport at the chosen
			// zoom index, converted with that map's projection.
			if (setCenter) {
				oldCenter = FileMapLayer.convertMapToGeo(mapManager.getFileMapConfig(mapInfo.zoomIndexInMapFile).getMapProjection(), 
						mapManager.getFileMapConfig(mapInfo.zoomIndexInMapFile).getMapViewPort().getCenter().x, 
						mapManager.getFileMapConfig(mapInfo.zoomIndexInMapFile).getMapViewPort().getCenter().y);
			}

			// Order matters: the map is set first, then centered, then zoomed to mapInfo's index.
			A.getMapContent().setFileMap(mapManager, null);
			
			A.getMapContent().centerMap(oldCenter);
			MapContentZoom.setZoom(mapInfo.zoomIndexInMapFile);
		} else if (A.getMapContent().getActualMapLayer() instanceof OnlineMapLayer) {
			A.getMapContent().setMapLayer(A.getMapContent().getFileMapLayer(), true);
			A.getMapContent().centerMap(oldCenter);
			MapContentZoom.setZoom(mapInfo.zoomIndexInMapFile);
		} else {
			A.getMapContent().centerMap(oldCenter);
			MapContentZoom.setZoom(mapInfo.zoomIndexInMapFile);
		}
		
		// Runs after every branch, with zero offsets.
		A.getMain().mapView.moveMapContent(false, 0, 0);
	}
	
	// //////////////////////////////////////////////
	// ////////////// find map methods /////////////
	
	public static StoreManagerMapInfo[] findCurrentMaps(boolean sort) {	
		// The last center is converted with Waypoint.mapProjection, then maps are searched in a
		// square of half-width 0.01 map units around it.
		Location centerLocation = A.getMapContent().getLastCenterPoint();
		Point2D.Double targetPoint = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, centerLocation);
		
		double tolerance_area = 0.01;
		// The bounds go in the order y+0.01, x−0.01, y−0.01, x+0.01, and sort is passed through
		// unchanged.
		StoreManagerMapInfo[] psMapManagers = FileMapPsManager.getMapsAroundScreenSingleSorted(
				targetPoint.y + tolerance_area, targetPoint.x - tolerance_area, 
				targetPoint.y - tolerance_area, targetPoint.x + tolerance_area, sort);
		
		return psMapManagers;
	}

}
