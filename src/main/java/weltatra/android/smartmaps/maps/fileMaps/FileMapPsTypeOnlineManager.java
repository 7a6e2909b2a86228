/*
 * Keeps a shared list of online tile maps built from an XML map definition that is read from a
 * local cache file or downloaded and cached, and answers which of those maps cover a given
 * viewport. The singleton's initialize and downloadDefFile feed XML into
 * parseOnlineMapDefinitionFile, which builds one FileMapPsTypeOnline per map element with one
 * MapConfig per zoom element, sorts them coarsest first and swaps them into the static list. The
 * static viewport queries read that list, set each map's isInArea flag and then rewrite parent ids
 * by chaining the covering maps in that order. An instance must have been constructed before the
 * static queries return anything, because the constructor creates the list.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UTF8;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FileMapPsTypeOnlineManager {

	private static final String TAG = "FileMapPsTypeOnlineManager";

	/**
	 * Shared by the static queries and the instance methods; null until the constructor runs, and
	 * replaced wholesale by each successful parse, so callers should not keep a reference to it
	 * across a parse.
	 */
	private static ArrayList<FileMapPsTypeOnline> fileMapManagers;
	/**
	 * Lazily created singleton; the public constructor can still be called directly, which resets
	 * the shared list and lastUpdate.
	 */
	private static FileMapPsTypeOnlineManager onlineManager;

	/**
	 * Time of the last download attempt in milliseconds; 0 at construction so the first
	 * downloadDefFile call is never throttled.
	 */
	private long lastDownloadRequest;
	/**
	 * Set from the mapList element's lastUpdate attribute as soon as that start tag is parsed,
	 * even if the rest of the parse later fails.
	 */
	public static String lastUpdate;

	private static String mapDef2 = "" +
			"<mapList lastUpdate=\"12 Jul 2009 22:00:00 GMT\">" +
			"   <map id=\"evropa\" lastUpdate=\"22 Apr 2009 22:00:00 GMT\" mapName=\"Evropa 1:4.000.000\" mapName_cze=\"Evropa 1:4.000.000\" mapName_eng=\"Europe 1:4.000.000\" map_br_x=\"2857475.00\" map_br_y=\"3133232.00\" map_tl_x=\"-1862525.00\" map_tl_y=\"8113232.00\" maxZoom=\"3\" minZoom=\"0\" payed=\"0\">" +
			"       <zoom id=\"0\" mppx=\"5000.0\" name=\"1:40000000\">" +
			"           <zoomJsInfo DX=\"1250000.0\" DY=\"1250000.0\" bottomRightX=\"2997475.0\" bottomRightY=\"8123232.0\" countX=\"4\" countY=\"4\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"5000.0\" ratio=\"40000000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-2002525.0\" topLeftY=\"3123232.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"1\" mppx=\"2000.0\" name=\"1:16000000\">" +
			"           <zoomJsInfo DX=\"500000.0\" DY=\"500000.0\" bottomRightX=\"2994975.0\" bottomRightY=\"8124732.0\" countX=\"10\" countY=\"10\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"2000.0\" ratio=\"16000000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-2005025.0\" topLeftY=\"3124732.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"2\" mppx=\"1000.0\" name=\"1:8000000\">" +
			"           <zoomJsInfo DX=\"250000.0\" DY=\"250000.0\" bottomRightX=\"2869975.0\" bottomRightY=\"8124732.0\" countX=\"19\" countY=\"20\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"1000.0\" ratio=\"8000000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-1880025.0\" topLeftY=\"3124732.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"3\" mppx=\"500.0\" name=\"1:4000000\">" +
			"           <zoomJsInfo DX=\"125000.0\" DY=\"125000.0\" bottomRightX=\"2869475.0\" bottomRightY=\"8124982.0\" countX=\"38\" countY=\"40\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"500.0\" ratio=\"4000000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-1880525.0\" topLeftY=\"3124982.0\"/>" +
			"       </zoom>" +
			"   </map>" +
			"   <map id=\"evropa-auto\" lastUpdate=\"22 Apr 2009 22:00:00 GMT\" mapName=\"Automapa 1:800.000\" mapName_cze=\"Automapa 1:800.000\" mapName_eng=\"Carmap 1:800.000\" map_br_x=\"2853630.00\" map_br_y=\"3134867.00\" map_tl_x=\"-1864870.00\" map_tl_y=\"8115617.00\" maxZoom=\"1\" minZoom=\"0\" parentId=\"evropa\" payed=\"0\">" +
			"       <zoom id=\"0\" mppx=\"250.0\" name=\"1:2000000\">" +
			"           <zoomJsInfo DX=\"62500.0\" DY=\"62500.0\" bottomRightX=\"2869380.0\" bottomRightY=\"8125242.0\" countX=\"76\" countY=\"80\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"250.0\" ratio=\"2000000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-1880620.0\" topLeftY=\"3125242.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"1\" mppx=\"100.0\" name=\"1:800000\">" +
			"           <zoomJsInfo DX=\"25000.0\" DY=\"25000.0\" bottomRightX=\"2856856.0\" bottomRightY=\"8125343.0\" countX=\"189\" countY=\"200\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"100.0\" ratio=\"800000\" tileH=\"250\" tileW=\"250\" topLeftX=\"-1868144.0\" topLeftY=\"3125343.0\"/>" +
			"       </zoom>" +
			"   </map>" +
			"   <map id=\"autoatlas_cr_100e\" lastUpdate=\"21 May 2009 22:00:00 GMT\" mapName=\"Automapa 1:100.000\" mapName_cze=\"Automapa 1:100.000\" mapName_eng=\"Carmap 1:100.000\" map_br_x=\"790125.00\" map_br_y=\"5371164.00\" map_tl_x=\"281375.00\" map_tl_y=\"5660064.00\" maxZoom=\"2\" minZoom=\"0\" parentId=\"evropa-auto\" payed=\"0\">" +
			"       <zoom id=\"0\" mppx=\"50.0\" name=\"1:500000\">" +
			"           <zoomJsInfo DX=\"12500.0\" DY=\"12500.0\" bottomRightX=\"792000.0\" bottomRightY=\"5665614.0\" countX=\"41\" countY=\"24\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"50.0\" ratio=\"500000\" tileH=\"250\" tileW=\"250\" topLeftX=\"279500.0\" topLeftY=\"5365614.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"1\" mppx=\"25.0\" name=\"1:250000\">" +
			"           <zoomJsInfo DX=\"6250.0\" DY=\"6250.0\" bottomRightX=\"791938.0\" bottomRightY=\"5662520.0\" countX=\"82\" countY=\"47\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"25.0\" ratio=\"250000\" tileH=\"250\" tileW=\"250\" topLeftX=\"279438.0\" topLeftY=\"5368770.0\"/>" +
			"       </zoom>" +
			"       <zoom id=\"2\" mppx=\"15.0\" name=\"1:100000\">" +
			"           <zoomJsInfo DX=\"3750.0\" DY=\"3750.0\" bottomRightX=\"790680.0\" bottomRightY=\"5661897.0\" countX=\"136\" countY=\"78\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"15.0\" ratio=\"100000\" tileH=\"250\" tileW=\"250\" topLeftX=\"280680.0\" topLeftY=\"5369397.0\"/>" +
			"       </zoom>" +
			"   </map>" +
			"<map id=\"ctm80\" lastUpdate=\"30 Jun 2014 22:00:00 GMT\" mapName=\"Cykloturistick\u00e1 mapa 1:75.000\" mapName_cze=\"Cykloturistick\u00e1 mapa 1:75.000\" map_br_x=\"1053369.00\" map_br_y=\"5290623.00\" map_tl_x=\"287592.00\" map_tl_y=\"5658013.00\" maxZoom=\"0\" minZoom=\"0\" parentId=\"cesko-slovensko-100\" payed=\"0\"><zoom id=\"0\" mppx=\"7.0\" name=\"1:75000\"><zoomJsInfo DX=\"1750.0\" DY=\"1750.0\" bottomRightX=\"1060304.0\" bottomRightY=\"5669997.0\" countX=\"448\" countY=\"246\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"7.0\" ratio=\"75000\" tileH=\"250\" tileW=\"250\" topLeftX=\"276304.0\" topLeftY=\"5239497.0\"/></zoom></map><map id=\"tm40\" lastUpdate=\"30 Jun 2014 22:00:00 GMT\" mapName=\"Cykloturistick\u00e1 mapa 1:40.000\" mapName_cze=\"Cykloturistick\u00e1 mapa 1:40.000\" map_br_x=\"1053369.00\" map_br_y=\"5290623.00\" map_tl_x=\"287592.00\" map_tl_y=\"5658013.00\" maxZoom=\"0\" minZoom=\"0\" parentId=\"tm50\" payed=\"0\"><zoom id=\"0\" mppx=\"3.6\" name=\"1:40000\"><zoomJsInfo DX=\"900.0\" DY=\"900.0\" bottomRightX=\"1055714.0\" bottomRightY=\"5659998.0\" countX=\"864\" countY=\"413\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"3.6\" ratio=\"40000\" tileH=\"250\" tileW=\"250\" topLeftX=\"278114.0\" topLeftY=\"5288298.0\"/></zoom></map><map id=\"pm-cz-sk-10\" lastUpdate=\"25 Jun 2014 22:00:00 GMT\" mapName=\"Podrobn\u00e1 mapa 1:10.000\" mapName_cze=\"Podrobn\u00e1 mapa 1:10.000\" map_br_x=\"1053176.00\" map_br_y=\"5288865.00\" map_tl_x=\"291392.00\" map_tl_y=\"5657332.00\" maxZoom=\"1\" minZoom=\"0\" parentId=\"tm25\" payed=\"0\"><zoom id=\"0\" mppx=\"2.0\" name=\"1:20000\"><zoomJsInfo DX=\"500.0\" DY=\"500.0\" bottomRightX=\"1087313.0\" bottomRightY=\"5665999.0\" countX=\"1600\" countY=\"800\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"2.0\" ratio=\"20000\" tileH=\"250\" tileW=\"250\" topLeftX=\"287313.0\" topLeftY=\"5265999.0\"/></zoom><zoom id=\"1\" mppx=\"1.0\" name=\"1:10000\"><zoomJsInfo DX=\"250.0\" DY=\"250.0\" bottomRightX=\"1087313.0\" bottomRightY=\"5666000.0\" countX=\"3200\" countY=\"1600\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"1.0\" ratio=\"10000\" tileH=\"250\" tileW=\"250\" topLeftX=\"287313.0\" topLeftY=\"5266000.0\"/></zoom></map><map id=\"tm25\" lastUpdate=\"25 Jun 2014 22:00:00 GMT\" mapName=\"Turistick\u00e1 mapa 1:25.000\" mapName_cze=\"Turistick\u00e1 mapa 1:25.000\" mapName_eng=\"Tourist map 1:25.000\" map_br_x=\"790270.00\" map_br_y=\"5372932.00\" map_tl_x=\"289901.00\" map_tl_y=\"5657648.00\" maxZoom=\"0\" minZoom=\"0\" parentId=\"tm40\" payed=\"0\"><zoom id=\"0\" mppx=\"2.5\" name=\"1:25000\"><zoomJsInfo DX=\"625.0\" DY=\"625.0\" bottomRightX=\"791151.0\" bottomRightY=\"5657648.0\" countX=\"802\" countY=\"458\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"2.5\" ratio=\"25000\" tileH=\"250\" tileW=\"250\" topLeftX=\"289901.0\" topLeftY=\"5371398.0\"/></zoom></map><map id=\"tm50\" lastUpdate=\"25 Jun 2014 22:00:00 GMT\" mapName=\"Turistick\u00e1 mapa 1:50.000\" mapName_cze=\"Turistick\u00e1 mapa 1:50.000\" mapName_eng=\"Tourist map 1:50.000\" map_br_x=\"790270.00\" map_br_y=\"5372932.00\" map_tl_x=\"289902.00\" map_tl_y=\"5657647.00\" maxZoom=\"0\" minZoom=\"0\" parentId=\"zlm_60\" payed=\"0\"><zoom id=\"0\" mppx=\"5.0\" name=\"1:50000\"><zoomJsInfo DX=\"1250.0\" DY=\"1250.0\" bottomRightX=\"791152.0\" bottomRightY=\"5657647.0\" countX=\"401\" countY=\"229\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"5.0\" ratio=\"50000\" tileH=\"250\" tileW=\"250\" topLeftX=\"289902.0\" topLeftY=\"5371397.0\"/></zoom></map><map id=\"zlm_60\" lastUpdate=\"11 Dec 2013 23:00:00 GMT\" mapName=\"Zimn\u00ed ly\u017ea\u0159sk\u00e1 mapa \u010cR\" mapName_cze=\"Zimn\u00ed ly\u017ea\u0159sk\u00e1 mapa \u010cR\" map_br_x=\"782363.00\" map_br_y=\"5376819.00\" map_tl_x=\"287453.00\" map_tl_y=\"5658051.00\" maxZoom=\"0\" minZoom=\"0\" parentId=\"ctm80\" payed=\"0\"><zoom id=\"0\" mppx=\"6.0\" name=\"1:60000\"><zoomJsInfo DX=\"1500.0\" DY=\"1500.0\" bottomRightX=\"782408.0\" bottomRightY=\"5658436.0\" countX=\"330\" countY=\"188\" fileType=\"png\" iconSize=\"16\" metersPerPixel=\"6.0\" ratio=\"60000\" tileH=\"250\" tileW=\"250\" topLeftX=\"287408.0\" topLeftY=\"5376436.0\"/></zoom></map>" +
			"</mapList>";

	/**
	 * Source of the map definition; its hash below names the local cache file, so both initialize
	 * and the download callback read and write the same path.
	 */
	private static final String mapDefUrl = "http://mapserver.example/omsmap/servlets/locify?ident=YOUR_IDENT&action=mapdef&tilesplit=1";

	private static final String mapDefUrlHashed = Utils.hashString(mapDefUrl);

	/**
	 * Creates the instance on first call and returns the same one afterwards; the check and
	 * assignment are not synchronized.
	 */
	public static FileMapPsTypeOnlineManager getInstatnce() {
		if (onlineManager == null)
			onlineManager = new FileMapPsTypeOnlineManager();
		return onlineManager;
	}

	/**
	 * Replaces the static list with an empty one, so building a second instance discards maps
	 * already parsed.
	 */
	public FileMapPsTypeOnlineManager() {
		fileMapManagers = new ArrayList<FileMapPsTypeOnline>();
		lastUpdate = "";
		lastDownloadRequest = 0;
	}

	public int getMapSize() {
		return fileMapManagers.size();
	}

	/**
	 * Returns 0 for an empty list rather than consulting indexOf; otherwise the position by
	 * equals, or -1 when the manager is not present.
	 */
	public int indexOfMapManager(FileMapPsTypeOnline fileMapManager) {
		if (fileMapManagers.size() > 0) {
			return fileMapManagers.indexOf(fileMapManager);
		}
		return 0;
	}

	/**
	 * Linear scan returning the first map whose text id equals mapID; null or empty ids, no match,
	 * and any exception during the scan all yield null.
	 */
	public FileMapPsTypeOnline getMapManagerById(String mapID) {
		try {
			if (mapID == null || mapID.length() == 0)
				return null;
			FileMapPsTypeOnline mapManager = null;
			for (int i = 0; i < fileMapManagers.size(); i++) {
				mapManager = fileMapManagers.get(i);
				if (mapManager.getMapTextID() != null && mapManager.getMapTextID().equals(mapID)) {
					return mapManager;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "VelsaTiaManager.getMapManagerById(" + mapID + ")", e);
		}
		return null;
	}

	/**
	 * Finds the first map whose parentId equals the given id, that is, a child of that map;
	 * because refreshMapOrder rewrites parent ids on every viewport query, the answer depends on
	 * the last such query.
	 */
	public FileMapPsTypeOnline getMapManagerAsParentTo(String parentMapID) {
		try {
			if (parentMapID == null || parentMapID.length() == 0)
				return null;

			FileMapPsTypeOnline mapManager = null;
			for (int i = 0; i < fileMapManagers.size(); i++) {
				mapManager = fileMapManagers.get(i);
				if (mapManager.getParentId() != null && mapManager.getParentId().equals(parentMapID)) {
					return mapManager;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "VelsaTiaManager.getMapManagerAsParentTo(" + parentMapID + ")", e);
		}
		return null;
	}

	/**
	 * Starts from an empty list so that a failed or empty parse of the cache leaves nothing
	 * behind, which the isEmpty check then turns into a download.
	 */
	public void initialize() {
		try {
			fileMapManagers.clear();
			if (FileSystem.exists(FileSystem.ROOT + "cache/map/" + mapDefUrlHashed)) {
				// The parse replaces the list only on reaching the end of the document, so any
				// exception inside it leaves the list empty here.
				parseOnlineMapDefinitionFile(new String(FileSystem.loadBytes(new File(FileSystem.ROOT + "cache/map/" + mapDefUrlHashed))), false);
				if (fileMapManagers.isEmpty()) {
					downloadDefFile();
				}
			} else {
				downloadDefFile();
			}
		} catch (Exception e) {
			Logger.e(TAG, "initialize()", e);
		}
	}

	/**
	 * Throttled to one request per 60 seconds measured from the previous attempt, regardless of
	 * whether that attempt succeeded.
	 */
	public void downloadDefFile() {
		// at most one request per minute
		if ((System.currentTimeMillis() - lastDownloadRequest) > 60000L) {
			// The receiver ignores null or empty responses; otherwise it saves the raw bytes to
			// the cache file first, so the next initialize can use them, and then parses them into
			// the list.
			HttpRequest request = new HttpRequest(0,
					new HttpGet(mapDefUrl), new HttpReceiver() {
				@Override
				public void receiveData(HttpRequest request) {
					try {
						if (request.getResponseData() != null && request.getResponseData().length > 0) {
							FileSystem.saveBytes(FileSystem.ROOT + "cache/map/"
									+ mapDefUrlHashed, request.getResponseData());
							// After a new definition is loaded, the cached online tiles are
							// deleted recursively so tiles from the previous definition are not
							// reused.
							parseOnlineMapDefinitionFile(
									new String(request.getResponseData()), false);
							// delete tiles
							FileSystem.deleteAll(FileSystem.ROOT + "cache/map/online/", true);
						}

					} catch (Exception e) {
						Logger.e(TAG, "downloadDefFile()", e);
					}
				}
			});

			new HttpConnection().executeHttpRequest(request);
			// The timestamp is taken after the request is handed over, so the next 60 second
			// window starts from the call, not from the response.
			lastDownloadRequest = System.currentTimeMillis();
		}

	}

	/**
	 * Direct list access; an index outside 0 to getMapSize() - 1 throws from ArrayList.get.
	 */
	public FileMapPsTypeOnline getMapManager(int index) {
		return fileMapManagers.get(index);
	}

	/**
	 * Orders maps by their first zoom's metres per pixel, largest first, so coarse maps come
	 * before detailed ones; for example mppx 5.0 sorts ahead of 2.5. Every compared map needs at
	 * least one entry in maps.
	 */
	private static Comparator<FileMapPsTypeOnline> comparator = new Comparator<FileMapPsTypeOnline>() {
		@Override
		public int compare(FileMapPsTypeOnline lhs, FileMapPsTypeOnline rhs) {
			return Double.compare(rhs.maps[0].mppx, lhs.maps[0].mppx);
		}
	};

	/**
	 * Sorts the visible maps coarsest first, optionally drops near-duplicate neighbours, then
	 * returns them as an array that in aero mode holds only the aero maps.
	 */
	private static FileMapPsTypeOnline[] proceedSingleSort(ArrayList<FileMapPsTypeOnline> visibleMapsList, boolean isMapChwChecked) {
		// filter out the same maps
		Collections.sort(visibleMapsList, comparator);
		FileMapPsTypeOnline map;
		FileMapPsTypeOnline topMap;
		// Walks adjacent pairs from the end so that removing the later element of a pair never
		// shifts pairs not yet visited.
		for (int i = visibleMapsList.size() - 2; i >= 0; i--) {
			map = visibleMapsList.get(i + 1);
			topMap = visibleMapsList.get(i);
			if (isMapChwChecked) {
				if (map.getActualZoomLevel() != topMap.getActualZoomLevel())
					continue;
				// Compares against the last 10 characters of the earlier map's name (the whole
				// name if it is shorter); for example "A map 1:25.000" and "B map 1:25.000" share
				// "p 1:25.000", so the second is dropped when both are at the same actual zoom
				// level.
				if (map.mapName.endsWith(topMap.mapName.substring(Math.max(0, topMap.mapName.length() - 10)))) {
					// same zoom level and same name ending, remove the following map
					visibleMapsList.remove(i + 1);
				}
			}
		}

		// In non-release builds the file extension, with its dot, is appended once, e.g.
		// "Name(.map)"; the endsWith(")") guard stops repeated queries from appending it again.
		if (!Const.STATE_RELEASE) {
			for (int i = 0; i < visibleMapsList.size(); i++) {
				FileMapPsTypeOnline map1 = visibleMapsList.get(i);
				if (!map1.mapName.endsWith(")")) {
					map1.mapName = map1.mapName + "("
							+ visibleMapsList.get(i).filePath.substring(visibleMapsList.get(i).filePath.lastIndexOf(".")) + ")";
				}
			}
		}

		FileMapPsTypeOnline[] mas1;
		// When both aero preferences are on, the result is restricted to maps whose file path ends
		// in aero_cr.mpx or aero_cr.map; the first pass counts them to size the array and the
		// second fills it in list order.
		if (Settings.getPrefBoolean("VALUE_AERO_MAP", true)
				&& Settings.getPrefBoolean("VALUE_AERO_MODE", Settings.DEFAULT_VALUE_AERO_MODE)) {
			int size = 0;
			int size2 = 0;
			for (int i = 0; i < visibleMapsList.size(); i++) {
				if (visibleMapsList.get(i).filePath
						.endsWith("aero_cr.mpx")
						|| visibleMapsList.get(i).filePath
						.endsWith("aero_cr.map")
						) {
					size++;
				}
			}
			mas1 = new FileMapPsTypeOnline[size];
			for (int i = 0; i < visibleMapsList.size(); i++) {
				if (visibleMapsList.get(i).filePath
						.endsWith("aero_cr.mpx")
						|| visibleMapsList.get(i).filePath
						.endsWith("aero_cr.map")
						) {
					mas1[size2] = visibleMapsList.get(i);
					size2++;
				}
			}
		} else {
			// Otherwise every remaining visible map is copied in its sorted order.
			mas1 = new FileMapPsTypeOnline[visibleMapsList
					.size()];
			for (int i = 0; i < visibleMapsList.size(); i++) {
				mas1[i] = visibleMapsList.get(i);
			}
		}

		try {
			// A sort failure is only logged; the array is then returned in the order in which it
			// was filled.
			Arrays.sort(mas1, comparator);
		} catch (Exception e) {
			Logger.e(TAG,
					"getMapsAroundScreenSingleSorted() sort problem, e:"
							+ e.toString());
		}
		return mas1;
	}

	/**
	 * Passes -1 as the zoom level so maps at every zoom level are considered before sorting and
	 * filtering.
	 */
	public static FileMapPsTypeOnline[] getMapsAroundScreenSingleSorted(double bottom, double left, double top,
																		double right, boolean isMapChwChecked) {
		return proceedSingleSort(getMapsAroundScreen(bottom, left, top, right, -1), isMapChwChecked);
	}


	/**
	 * Collects maps whose border overlaps the viewport, optionally only those whose actual zoom
	 * level equals zoomLevel, with -1 meaning any level.
	 */
	public static ArrayList<FileMapPsTypeOnline> getMapsAroundScreen(double bottom, double left, double top, double right, int zoomLevel) {
		ArrayList<FileMapPsTypeOnline> newFileMapManagers = new ArrayList<FileMapPsTypeOnline>();

		// Returns an empty list before any instance has created the shared list.
		if (fileMapManagers == null) return newFileMapManagers;

		// Viewport coordinates are truncated to int when tested against the integer border
		// polygon.
		RectF viewportRect = new RectF((float) left, (float) top, (float) right, (float) bottom);

		FileMapPsTypeOnline mapManager = null;
		for (int i = 0; i < fileMapManagers.size(); i++) {
			boolean isAdd = false;
			mapManager = fileMapManagers.get(i);
			// Maps without a config are never added and keep whatever isInArea value they had
			// before.
			if (mapManager.getMapConfig() != null) {
				Point2D.Int[] borderPolygon = mapManager.getMapConfig().getMapBorder();

				// map is in area if one of the four viewport corners lies inside its border,
				// or if its border starts inside the viewport
				if (isPointInPoly(new Point2D.Int((int) viewportRect.left, (int) viewportRect.top), borderPolygon) ||
						isPointInPoly(new Point2D.Int((int) viewportRect.left, (int) viewportRect.bottom), borderPolygon) ||
						isPointInPoly(new Point2D.Int((int) viewportRect.right, (int) viewportRect.top), borderPolygon) ||
						isPointInPoly(new Point2D.Int((int) viewportRect.right, (int) viewportRect.bottom), borderPolygon) ||
						(borderPolygon.length > 0 && isPointInRect(borderPolygon[0], viewportRect))) {
					mapManager.isInArea = true;
					isAdd = true;
				} else {
					mapManager.isInArea = false;
					isAdd = false;
				}
			}
			// Only maps found in the viewport reach the zoom filter.
			if (isAdd) {
				if (zoomLevel == -1) {
					newFileMapManagers.add(mapManager);
				} else if (mapManager.getActualZoomLevel() == zoomLevel || zoomLevel == -1) {
					newFileMapManagers.add(mapManager);
				}
			}
		}
		// Runs over the whole shared list, not just the returned maps, using the isInArea flags
		// set above.
		refreshMapOrder();
		return newFileMapManagers;
	}

	/**
	 * Chains the maps currently in the viewport by rewriting parent ids, walking the list in its
	 * coarsest-first order.
	 */
	private static void refreshMapOrder() {
		// refresh parent ids
		ArrayList<FileMapPsTypeOnline> sublayerList = new ArrayList<FileMapPsTypeOnline>();
		for (int i = 0; i < fileMapManagers.size(); i++) {
			FileMapPsTypeOnline tmpMaper = new FileMapPsTypeOnline(fileMapManagers.get(i).getMapTextID(), fileMapManagers.get(i).getParentId(), fileMapManagers.get(i).getMinZoomLevel(), fileMapManagers.get(i).getMaxZoomLevel(), fileMapManagers.get(i).getActualZoomLevel(), fileMapManagers.get(i).getMapID(), fileMapManagers
					.get(i).payed, fileMapManagers.get(i).isInArea, fileMapManagers.get(i).lowestRatio, fileMapManagers.get(i).maps, fileMapManagers.get(i).predixMapName, fileMapManagers.get(i).mapName, fileMapManagers.get(i).mMapConfig);
			// A copy holding the current values is kept in sublayerList, so later setParentId
			// calls on the listed maps do not alter what the chain compares against.
			if (tmpMaper.isInArea) {
				if (sublayerList.size() > 0) {
					// Each covering map after the first gets as parent the previous covering map's
					// first zoom id with its last two characters cut off; for example a value
					// "tm50_0" becomes "tm50". The first covering map keeps its existing parent
					// id.
					fileMapManagers.get(i).setParentId(sublayerList.get(sublayerList.size() - 1).maps[0].mapZoomId.substring(0, sublayerList.get(sublayerList.size() - 1).maps[0].mapZoomId.length() - 2));
				}
				sublayerList.add(tmpMaper);
			} else {
				// Maps outside the viewport lose their parent id, so getMapManagerAsParentTo can
				// no longer reach them.
				fileMapManagers.get(i).setParentId(null);
			}
		}
	}

	/**
	 * Uses min and max on each axis so the test holds whichever way the y axis runs; points on the
	 * edges count as inside.
	 */
	private static boolean isPointInRect(Point2D.Int point, RectF rect) {
		return point.x >= Math.min(rect.left, rect.right) && point.x <= Math.max(rect.left, rect.right)
				&& point.y >= Math.min(rect.top, rect.bottom) && point.y <= Math.max(rect.top, rect.bottom);
	}

	// ray casting: toggles for every border edge crossed left of the point
	private static boolean isPointInPoly(Point2D.Int point, Point2D.Int[] fromPoints) {
		int i, j;
		int nvert = fromPoints.length;
		boolean c = false;
		// j trails i by one vertex, wrapping to the last vertex on the first pass, so every edge
		// including the closing one is tested once; an empty polygon yields false.
		for (i = 0, j = nvert - 1; i < nvert; j = i++) {
			// The half-open straddle test counts a vertex lying exactly on the ray only once and
			// also guarantees the two y values differ, so the division is never by zero. For the
			// square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x=0 crosses
			// left of the point, giving one toggle and a result of inside.
			if ((fromPoints[i].y < point.y && fromPoints[j].y >= point.y || fromPoints[j].y < point.y && fromPoints[i].y >= point.y)
					&& fromPoints[i].x + (double) (point.y - fromPoints[i].y) / (fromPoints[j].y - fromPoints[i].y)
					* (fromPoints[j].x - fromPoints[i].x) < point.x) {
				c = !c;
			}
		}
		return c;
	}

	/**
	 * Encodes the string to UTF-8 bytes to match the utf-8 reader used by the stream overload.
	 */
	public void parseOnlineMapDefinitionFile(String data, boolean onlyDefaults) {
		parseOnlineMapDefinitionFile(new ByteArrayInputStream(UTF8.encode(data)), onlyDefaults);
	}

	/**
	 * Parses the map definition XML and replaces the list of online maps with its content.
	 */
	public void parseOnlineMapDefinitionFile(InputStream isi, boolean onlyDefaults) {
		// Maps are collected here and published only at the end of the document, so a parse that
		// throws leaves the previous list in place.
		ArrayList<FileMapPsTypeOnline> tempFileMapManagers = new ArrayList<FileMapPsTypeOnline>();

		InputStreamReader reader = null;

		try {
			XmlPullParserFactory factory = null;

			factory = XmlPullParserFactory.newInstance();
			reader = new InputStreamReader(isi, "utf-8");
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);

			// These values carry state between parser events: each zoom end uses the map id, name
			// and map object from the enclosing map element and the corners, sizes and ratio from
			// the zoomJsInfo read just before it.
			String mapId = "";
			String mapName = "";
			FileMapPsTypeOnline fileMapManager = null;
			String parentId = null;
			int minZoomLevel = 0;
			int maxZoomLevel = 0;
			CalibrationPoint topNode = null;
			CalibrationPoint bottomNode = null;

			double metersPerPixel = 0;

			String zoomId = "";
			int ratio = 0;
			int tileW = 0;
			int tileH = 0;
			int countX = 0;
			int countY = 0;

			// The loop exits only on END_DOCUMENT or through an exception from the parser or the
			// handlers, which the catch below logs.
			while (true) {
				int eventType = xpp.next();
				if (eventType == XmlPullParser.START_TAG) {
					String elName = xpp.getName();
					if (elName.equals("mapList")) {
						// Attribute values are read without a namespace, which fits plain
						// unprefixed attributes.
						lastUpdate = xpp.getAttributeValue(null, "lastUpdate");
					} else if (elName.equals("map")) {
						mapId = xpp.getAttributeValue(null, "id");

						mapName = null;
						// Picks the English or Czech name for those language codes and falls back
						// to the plain mapName attribute when that localized name is missing or
						// empty, and for every other language.
						if (Settings.getLanguageCode().equals("en"))
							mapName = xpp.getAttributeValue(null, "mapName_eng");
						else if (Settings.getLanguageCode().equals("cs"))
							mapName = xpp.getAttributeValue(null, "mapName_cze");

						if (mapName == null || mapName.length() == 0) {
							mapName = xpp.getAttributeValue(null, "mapName");
						}

						parentId = xpp.getAttributeValue(null, "parentId");

						topNode = new CalibrationPoint();
						topNode.lat = Utils.parseDouble(xpp.getAttributeValue(null, "map_tl_y")); // latitude
						topNode.lon = Utils.parseDouble(xpp.getAttributeValue(null, "map_tl_x")); // longitude

						bottomNode = new CalibrationPoint();
						bottomNode.lat = Utils.parseDouble(xpp.getAttributeValue(null, "map_br_y")); // latitude
						bottomNode.lon = Utils.parseDouble(xpp.getAttributeValue(null, "map_br_x")); // longitude

						minZoomLevel = Utils.parseInt(xpp.getAttributeValue(null, "minZoom"));
						maxZoomLevel = Utils.parseInt(xpp.getAttributeValue(null, "maxZoom"));

						fileMapManager = new FileMapPsTypeOnline(mapId, parentId, mapName, minZoomLevel, maxZoomLevel, topNode, bottomNode);
						// Only the exact value "0" means not paid; any other value means paid, and
						// a missing attribute throws, ending the parse without replacing the list.
						if (xpp.getAttributeValue(null, "payed").equals("0")) {
							fileMapManager.payed = false;
						} else {
							fileMapManager.payed = true;
						}

					} else if (elName.equals("zoom")) {
						zoomId = xpp.getAttributeValue(null, "id");
						xpp.getAttributeValue(null, "name");
						metersPerPixel = Utils.parseDouble(xpp.getAttributeValue(null, "mppx"));
					} else if (elName.equals("zoomJsInfo")) {
						tileW = Utils.parseInt(xpp.getAttributeValue(null, "tileW"));
						tileH = Utils.parseInt(xpp.getAttributeValue(null, "tileH"));
						// Counts are converted to pixel sizes here, e.g. countX 4 with tileW 250
						// gives a width of 1000 pixels.
						countX = Utils.parseInt(xpp.getAttributeValue(null, "countX")) * tileW;
						countY = Utils.parseInt(xpp.getAttributeValue(null, "countY")) * tileH;
						// The zoom-level corners replace the map-level ones for this zoom: this
						// point pairs topLeftY with bottomRightX and carries the full pixel size
						// as its x and y.
						bottomNode = new CalibrationPoint();
						bottomNode.lat = Utils.parseDouble(xpp.getAttributeValue(null, "topLeftY"));
						bottomNode.lon = Utils.parseDouble(xpp.getAttributeValue(null, "bottomRightX"));
						bottomNode.x = countX;
						bottomNode.y = countY;

						// This point pairs bottomRightY with topLeftX and keeps its default pixel
						// position.
						topNode = new CalibrationPoint();
						topNode.lat = Utils.parseDouble(xpp.getAttributeValue(null, "bottomRightY"));
						topNode.lon = Utils.parseDouble(xpp.getAttributeValue(null, "topLeftX"));

						ratio = Utils.parseInt(xpp.getAttributeValue(null, "ratio"));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elName = xpp.getName();
					if (elName.equals("map")) {
						// The map is added once its closing tag is reached, after all its zoom
						// elements have been attached.
						tempFileMapManagers.add(fileMapManager);
					} else if (elName.equals("zoom")) {
						// The zoom map id joins map id and zoom id with an underscore, e.g. "tm50"
						// and "0" give "tm50_0".
						String zoomMapId = mapId + "_" + zoomId;
						// Every zoom config is built from the most recent zoomJsInfo values and
						// then gets the same zone and false easting set on its projection,
						// whatever the map's bounds are.
						MapConfig tmpMConfig = MapConfig.createConfigFromValues(mapName, 1, topNode, bottomNode, countX, countY, tileW, tileH, Utils.parseInt(zoomId), false);
						((TransverseMercatorProjection) tmpMConfig.getMapProjection()).setUTMZone(33);
						((TransverseMercatorProjection) tmpMConfig.getMapProjection()).setFalseEasting(3500000);
						fileMapManager.addMap(Utils.parseInt(zoomId), 0, zoomMapId, mapName, tmpMConfig, ratio, metersPerPixel);
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {

					// Copies to an array, sorts coarsest first with the shared comparator and
					// copies back, so the published list is already in the order refreshMapOrder
					// and the queries rely on.
					FileMapPsTypeOnline[] semaforem = new FileMapPsTypeOnline[tempFileMapManagers.size()];
					for (int i = 0; i < tempFileMapManagers.size(); i++) {
						semaforem[i] = tempFileMapManagers.get(i);
					}
					Arrays.sort(semaforem, comparator);
					tempFileMapManagers.clear();
					for (int i = 0; i < semaforem.length; i++) {

						tempFileMapManagers.add(semaforem[i]);
					}
					// The static reference is swapped in one assignment, so readers see either the
					// old list or the complete new one.
					fileMapManagers = null;
					fileMapManagers = tempFileMapManagers;
					break;
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, "parseMapDefinitions()", e);
		} finally {
			// Both the caller's stream and the reader are closed whether the parse succeeded or
			// failed.
			Utils.closeStream(isi);
			Utils.closeStream(reader);
		}
	}

}
