/*
 * Keeps a binary index of the offline map files in the maps folder and answers which maps cover a
 * screen area. initializeOfflineMaps parses each file and writes one record per usable map into a
 * cache file, headed by a format version and the value of Coder.getSdCardId(). existsNewMaps reads
 * that file back to decide whether it must be rebuilt. checkAreaData loads it into storedMaps and
 * reloads it whenever the file's modification time changes. The query methods filter storedMaps by
 * zoom and by screen overlap, then proceedSingleSort orders, de-duplicates and filters the result.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import weltatra.android.smartmaps.LibCore;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class FileMapPsManager {

	private static final String TAG = "FileMapPsManager";
	
	public static final int MAP_CONFIG_FILE_VERSION = 2;

	public static String mcID;

	/**
	 * Map files found by getMapFiles; null means the folder has not been scanned yet.
	 */
	private static ArrayList<File> files;
	/**
	 * One entry per zoom level of every indexed map, rebuilt by checkAreaData from areaData.
	 */
	private static ArrayList<StoreManagerMapInfo> storedMaps;
	
	/**
	 * Raw bytes of the cache file together with its modification time, so that checkAreaData
	 * parses again only when the file has changed on disk.
	 */
	private static byte[] areaData;
	private static long lastModified;
	
	public static File getMapConfigFile() {
		return UtilsFile.getFile("/cache/map/_storeMapFiles.dat");
	}
	
	public static void deleteConfigFile() {
		FileSystem.delete(getMapConfigFile());
	}
	
	/**
	 * The list is built once a start (existsNewMaps drops the old one) and kept in a static field.
	 * Files added to "/maps/" later are not seen until the next start. A missing folder is also
	 * cached, as an empty list.
	 */
	public static ArrayList<File> getMapFiles() {
		if (files == null) {
			files = new ArrayList<File>();
			File dir = UtilsFile.getFile("/maps/");
			if (!dir.exists() || !dir.isDirectory()) {
				return files;
			}
			
			File[] child = dir.listFiles();
			Hashtable<String, File> map = new Hashtable<String, File>();
			// Keys are the file name minus its last 4 characters, so a later ending replaces an
			// earlier one for the same base name: with "city.map" and "city.mpx" only the .mpx is
			// kept, and .mxo wins over all. Hashtable order is not defined, so the list order is
			// not either.
			cacheMaps(map, child, ".map");
			cacheMaps(map, child, ".mpx");
			cacheMaps(map, child, ".mpo");
			cacheMaps(map, child, ".mxo");
			Enumeration<File> values = map.elements();
			while(values.hasMoreElements())
				files.add(values.nextElement());
		}
		return files;
	}
	
	private static void cacheMaps(Hashtable<String, File> cache, File[] child, String ending) {
		for (int i = 0; i < child.length; i++) {
			try {
				String name = child[i].getName();
				// The type is taken from the first dot, so "a.b.map" gives ".b.map" and matches no
				// ending. A name with no dot makes substring(-1) throw, and that is caught and
				// logged below.
				String typeName = name.substring(name.indexOf("."));
				if (typeName.equalsIgnoreCase(ending))
					cache.put(name.substring(0, name.length() - 4), child[i]);
			} catch (Exception e) {
				Logger.w(TAG, "cacheMaps() - wrong file:" + child[i]);
			}
		}
	}
	
	/**
	 * Returns true when the cache file must be rebuilt: it is missing or empty, no maps are
	 * present, the version or card id differs, the counts differ, a file is unknown or its
	 * modification time changed, or any read fails.
	 */
	public static boolean existsNewMaps() {
		try {
			// each start reads the maps folder again: a restart in the same process sees new maps
			files = null;
			ArrayList<File> mapFiles = getMapFiles();
			byte[] data = FileSystem.loadBytes(getMapConfigFile());
			if (data == null || data.length <= 0) {
				Logger.w(TAG, "existsNewMaps() - TRUE - no INIT file available!");
				return true;
			}
			if (mapFiles.size() == 0)
				return true;
			Hashtable<String, Long> cacheNames = new Hashtable<String, Long>();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// A version mismatch also deletes the file, so checkAreaData cannot parse it in an
			// older layout.
			int fileVersion = dis.readInt();
			if (fileVersion != MAP_CONFIG_FILE_VERSION) {
				Logger.w(TAG, "existsNewMaps() - TRUE - wrong file version");
				FileSystem.delete(getMapConfigFile());
				return true;
			}

			String sdCard = dis.readUTF();
			if (!sdCard.equals(Coder.getSdCardId())) {
				Logger.w(TAG, "existsNewMaps() - TRUE - IMEI in init file not match current IMEI!");
				Logger.w(TAG, "file: " + Arrays.toString(sdCard.getBytes()));
				Logger.w(TAG, "curr: " + Arrays.toString(Coder.getSdCardId().getBytes()));
				FileSystem.delete(getMapConfigFile());
				return true;
			}
			
			// Each record must be read field by field in the same order and widths that
			// initializeOfflineMaps writes, since the loop only needs the path and time but has to
			// step past the rest to reach the next record.
			while(dis.available() > 0) {
				// map file name
				String mapFileName = dis.readUTF();
				// map file last modify
				long modified = dis.readLong();
				// map name
				dis.readUTF();
				// mppx
				dis.readDouble();
				// corner points
				for(int k = 0; k < 4; k++)
					dis.readDouble();
				// zoom values, names
				int zoomCount = dis.readInt();
				for(int k = 0; k < zoomCount; k++) {
					// zoom value
					dis.readInt();
					// zoom name
					dis.readUTF();
				}
				// border points
				int borderCount = dis.readInt();
				for(int k = 0; k < borderCount; k++) {
					dis.readInt();
					dis.readInt();
				}
				
				cacheNames.put(mapFileName, modified);
			}
			
			// Records are keyed by absolute path. Maps that initializeOfflineMaps skipped (not
			// activated or not ready) have no record, so their presence makes the counts differ
			// and forces a rebuild.
			if (cacheNames.size() != mapFiles.size()) {
				Logger.w(TAG, "existsNewMaps() - TRUE - initialized and available map count, not correspond!");
				return true;
			}
			
			boolean find = true;
			for(int i = 0; i < mapFiles.size(); i++) {
				Long modified = cacheNames.get(mapFiles.get(i).getAbsolutePath());
				// The modification time must match exactly; touching a map file counts as a new
				// map.
				if (modified == null || mapFiles.get(i).lastModified() != modified) {
					find = false;
					break;
				}
			}

			dis.close();
			bais.close();
			
			return !find;
		} catch (Exception e) {
			Logger.e(TAG, "existsNewMaps()", e);
		}
		return true;
	}
	
	public static FileMapPsTypeAbstract parseMapFile(File file) {
		FileMapPsTypeAbstract f = null;
		// The extension test is on the lowercased name, so ".MAP" matches too. Any other name, or
		// a parsed map that is not ready, yields null.
		if (file.getName().toLowerCase().endsWith("map"))
			f = new FileMapPsTypeMap(file.getAbsolutePath());
		else if (file.getName().toLowerCase().endsWith("mpx"))
			f = new FileMapPsTypeMpx(file.getAbsolutePath());
		else if (file.getName().toLowerCase().endsWith("mpo"))
			f = new FileMapPsTypeMpo(file.getAbsolutePath());
		else if (file.getName().toLowerCase().endsWith("mxo")) {
			f = new FileMapPsTypeMxo(file.getAbsolutePath());
			Logger.e("FileMapPsManager", "parseMapFile:" + file.getAbsolutePath() + ", " + f);
		}

		if (f == null || !f.isReady()) {
			return null;
		}
		
		return f;
	}
	
	/**
	 * Initialize and save ofline maps
	 */
	public static void initializeOfflineMaps() {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			ArrayList<File> mapFiles = getMapFiles();
			
			// The old file is removed before writing so a failed run leaves only a partial file,
			// which existsNewMaps then rejects by count or read error.
			if (getMapConfigFile().exists())
				getMapConfigFile().delete();
			getMapConfigFile().getParentFile().mkdirs();

			fos = new FileOutputStream(getMapConfigFile());
			dos = new DataOutputStream(fos);

			dos.writeInt(MAP_CONFIG_FILE_VERSION);
			dos.writeUTF(Coder.getSdCardId());

			// Twenty progress units are split evenly over the files, e.g. 4 files give 5.0 per
			// step. The step is reported for every file, skipped or not. With no files the loop
			// never runs, so the division result is unused.
			float part = 20.0f / mapFiles.size();
			for (int i = 0; i < mapFiles.size(); i++) {
				FileMapPsTypeAbstract map = parseMapFile(mapFiles.get(i));
				if (map != null) {
					// Only activated maps whose zoom-0 config is ready get a record.
					if (A.getUtilsPS().isMapActivated(map)) {
						MapConfig fmc = map.getFileMapConfig(0);
						if (fmc.isReady()) {
							dos.writeUTF(mapFiles.get(i).getAbsolutePath());
							dos.writeLong(mapFiles.get(i).lastModified());
							dos.writeUTF(map.getMapName());
							dos.writeDouble(map.mppx);
							// Stores corner 1 then corner 4, each as y then x. checkAreaData reads
							// them back as borders[0..3] in this order.
							dos.writeDouble(fmc.getMapViewPort().getCorner(1).y);
							dos.writeDouble(fmc.getMapViewPort().getCorner(1).x);
							dos.writeDouble(fmc.getMapViewPort().getCorner(4).y);
							dos.writeDouble(fmc.getMapViewPort().getCorner(4).x);
							dos.writeInt(map.getZoomCount());
							for (int j = 0; j < map.getZoomCount(); j++) {
								dos.writeInt(map.getZoomValue(j));
								dos.writeUTF(map.getZoomName(j));
							}
							// A count of 0 is written when there is no polygon, so the reader
							// leaves the info without a polygon and falls back to the rectangle
							// test.
							if (map.mBorderPolygon.size() > 0) {
								dos.writeInt(map.mBorderPolygon.size());
								for (Point2D.Int pnt : map.mBorderPolygon) {
									dos.writeInt(pnt.y);
									dos.writeInt(pnt.x);
								}
							} else {
								dos.writeInt(0);
							}
						}
					}
				}
				LibCore.setProgress(part);
			}

			dos.flush();
			fos.flush();
		} catch (Exception e) {
			Logger.e(TAG, "initializeOfflineMaps()", e);
		} finally {
			Utils.closeStream(dos);
			Utils.closeStream(fos);
		}
	}

	/**
	 * A zoomValue of -1 returns every zoom level; any other value keeps only entries with that
	 * exact zoom.
	 */
	public static StoreManagerMapInfo[] getMapsAllSingleSorted(int zoomValue, boolean hideDuplicities) {
		ArrayList<StoreManagerMapInfo> rcnmi = new ArrayList<StoreManagerMapInfo>();
		
		if (checkAreaData() && storedMaps != null) {
			for (int i = 0; i < storedMaps.size(); i++) {
				StoreManagerMapInfo smi = storedMaps.get(i);
				if (zoomValue == -1)
					rcnmi.add(smi);
				else if (smi.zoomValue == zoomValue || zoomValue == -1) {
					rcnmi.add(smi);
				}
			}
		}
		
		return proceedSingleSort(rcnmi, hideDuplicities);
	}
	
	public static StoreManagerMapInfo[] getMapsAroundScreenSingleSorted(double screenTop, double screenLeft, 
			double screenBottom, double screenRight, boolean hideDuplicities){
		return proceedSingleSort(getMapsAroundScreen(screenTop, screenLeft, screenBottom, screenRight, -1), hideDuplicities);
	}
	
	public static ArrayList<StoreManagerMapInfo> getMapsAroundScreen(double screenTop, double screenLeft, 
			double screenBottom, double screenRight, int zoomValue) {
	
		ArrayList<StoreManagerMapInfo> rcnmi = new ArrayList<StoreManagerMapInfo>();
		
		if (checkAreaData() && storedMaps != null) {
			// RectF top receives screenBottom, matching rectMap, whose top is the smaller of the
			// two stored y values.
			RectF screenBorder = new RectF((float)screenLeft, (float)screenBottom, 
					(float)screenRight, (float)screenTop);
			
			for(int i = 0; i < storedMaps.size(); i++) {
				StoreManagerMapInfo smi = storedMaps.get(i);
				
				boolean inside = false;
				if (smi.mBorderPolygon != null) {
					Point2D.Int[] pol = smi.mBorderPolygon;
					// With a border polygon, the map counts as visible when any screen corner lies
					// inside the polygon, or the first polygon vertex lies inside the screen.
					// Coordinates are cast to int to match the integer polygon points.
					inside = isPointInPoly(new Point2D.Int((int)screenBorder.left, (int)screenBorder.top), pol)
					|| isPointInPoly(new Point2D.Int((int)screenBorder.left, (int)screenBorder.bottom), pol)
					|| isPointInPoly(new Point2D.Int((int)screenBorder.right, (int)screenBorder.top), pol)
					|| isPointInPoly(new Point2D.Int((int)screenBorder.right, (int)screenBorder.bottom), pol)
					|| screenBorder.contains(pol[0].x, pol[0].y);
				} else {
					// Without a polygon, the stored bounding rectangle is tested for overlap or
					// containment in either direction.
					inside = RectF.intersects(smi.rectMap, screenBorder) || 
							smi.rectMap.contains(screenBorder) || screenBorder.contains(smi.rectMap);
				}
				
				if (inside) {
					if (zoomValue == -1)
						rcnmi.add(smi);
					else if (smi.zoomValue == zoomValue || zoomValue == -1) {
						rcnmi.add(smi);
					}
				}
			}
		}
		
		return rcnmi;
	}

	private static boolean checkAreaData() {
		try {
			// File.lastModified is 0 for a missing file, so a deleted cache file differs from the
			// cached time and triggers a reload.
			if (areaData == null || lastModified != getMapConfigFile().lastModified()) {
				areaData = FileSystem.loadBytes(getMapConfigFile());
				lastModified = getMapConfigFile().lastModified();
				storedMaps = new ArrayList<StoreManagerMapInfo>();
				
				if (areaData != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(areaData);
					DataInputStream dis = new DataInputStream(bais);
					String mapName;
					String filePath;
					Point2D.Int[] mBorderPolygon;
					int zoomCount;
					double[] borders = new double[4];
					
					int version = dis.readInt();
					String sdCard = dis.readUTF();
					// An id mismatch returns false with storedMaps left empty, so every query
					// returns no maps.
					if (!sdCard.equals(Coder.getSdCardId())) {
						return false;
					}
					
					while(dis.available() > 0) {
						filePath = dis.readUTF();
						dis.readLong();
						mapName = dis.readUTF();
						
						double mppx = dis.readDouble();
						// A metres-per-pixel value above 10000 is taken as an unusable file: it is
						// deleted and false returned, so callers skip storedMaps for this call.
						if (mppx > 10000) {
							
							getMapConfigFile().delete();
							return false;
						}
						
						for(int i = 0; i < 4; i++)
							borders[i] = dis.readDouble();

						zoomCount = dis.readInt();
						
						int[] zoomValue = new int[zoomCount];
						String[] zoomName = new String[zoomCount];
						for(int i = 0; i < zoomCount; i++) {
							zoomValue[i] = dis.readInt();
							zoomName[i] = dis.readUTF();
						}
						
						int borderCount = dis.readInt();
						mBorderPolygon = new Point2D.Int[borderCount];
						for (int i = 0; i < borderCount; i++) {
							// stored y first, then x
							int y = dis.readInt();
							mBorderPolygon[i] = new Point2D.Int(dis.readInt(), y);
						}
						
						// Example: corner 1 at y=50, x=14 and corner 4 at y=49, x=15 give top 49,
						// bottom 50, left 14, right 15, so the RectF always has top ≤ bottom and
						// left ≤ right.
						float top = (float)Math.min(borders[0], borders[2]);
						float bottom = (float)Math.max(borders[0], borders[2]);
						float left = (float)Math.min(borders[1], borders[3]);
						float right = (float)Math.max(borders[1], borders[3]);
						
						RectF rectMap =  new RectF(left, top, right, bottom);
						// Each zoom level becomes its own entry, sharing one rectangle and one
						// polygon array; the polygon is attached only when it has points, which
						// getMapsAroundScreen relies on when it reads pol[0].
						for(int i = 0; i < zoomCount; i++) {
							StoreManagerMapInfo info = new StoreManagerMapInfo(filePath, mapName, zoomName[i], zoomValue[i], i, mppx);
							if (mBorderPolygon.length > 0)
								info.mBorderPolygon = mBorderPolygon;
							info.rectMap = rectMap;
							storedMaps.add(info);
						}
					}

					Utils.closeStream(dis);
					Utils.closeStream(bais);
				}
			}
		} catch (IOException e) {
			Logger.e(TAG, "checkAreaData()", e);
		}
		// An IOException while parsing is logged and still returns true, leaving whatever entries
		// were read before it.
		return true;
	}

	/**
	 * Check if given point is or is not inside the polygon
	 * @param p point to check
	 * @param poly polygon TBP
	 * @return whether is point inside the polygon
	 */
	private static boolean isPointInPoly(Point2D.Int p, Point2D.Int[] poly) {
		// Even-odd ray test: each edge crossing the horizontal line through p to the left of p
		// flips c. For the square (0,0),(10,0),(10,10),(0,10) and p=(5,5), only the edge at x=0
		// counts, so c ends true. The half-open y test counts a shared vertex once and keeps the
		// divisor nonzero. An empty array returns false.
		int i;
		boolean c = false;

		int j = poly.length - 1;
		for (i = 0; i < poly.length; j = i++) {
			if ((((poly[i].y < p.y) && (poly[j].y >= p.y)) ||
					((poly[j].y < p.y) && (poly[i].y >= p.y))) &&
					(poly[i].x + (double)(p.y - poly[i].y) / (poly[j].y - poly[i].y) * 
							(poly[j].x - poly[i].x) < p.x))
						c = !c;
		}
		return c;
	}
	
	private static StoreManagerMapInfo[] proceedSingleSort(ArrayList<StoreManagerMapInfo> al, boolean hideDuplicities) {
		Collections.sort(al, comparator);
		// The walk runs backwards so that removing index i+1 never shifts items not yet visited.
		// After sorting, duplicates are neighbours: same zoom and the same last 10 characters of
		// the name. Names shorter than 10 characters are compared whole.
		for(int i = al.size() - 2; i >= 0; i--) {
			int index = i + 1;
			StoreManagerMapInfo smi1 = al.get(index);
			StoreManagerMapInfo smi2 = al.get(i);
			if(hideDuplicities && 
			   smi1.zoomValue == smi2.zoomValue && 
			   smi1.mapName.endsWith(smi2.mapName.substring(Math.max(0, smi2.mapName.length() - 10)))) {
				al.remove(index);
			}
		}
		
		// Outside release builds the file extension is appended to the name, e.g. "City" from
		// "/x/city.mpx" becomes "City(.mpx)". These objects are the shared storedMaps entries, so
		// the trailing ")" check stops the suffix being added again on later calls.
		if (!Const.STATE_RELEASE) {
			for(int i = 0; i < al.size(); i++) {
				StoreManagerMapInfo smi = al.get(i);
				if (!smi.mapName.endsWith(")"))
					smi.mapName = smi.mapName + "(" + al.get(i).filePath.substring(al.get(i).filePath.lastIndexOf(".")) + ")";
			}
		}
		
		// sada vybere zda se prida jen mapa s konci _cr a nebo se pridaji vsechny snimky
			StoreManagerMapInfo[] smiArray = null;
		// When both preferences are set, only maps whose path ends in "aero_cr.mpx" or
		// "aero_cr.map" are kept. The first pass counts them to size the array and the second
		// fills it.
		if (Settings.getPrefBoolean("VALUE_AERO_MAP", true)
				&& Settings.getPrefBoolean("VALUE_AERO_MODE", false)) {
			int aero_karta = 0;
			for (int i = 0; i < al.size(); i++) {
				if (al.get(i).filePath.endsWith("aero_cr.mpx") || al.get(i).filePath.endsWith("aero_cr.map")) {
					aero_karta++;
				}
			}
			smiArray = new StoreManagerMapInfo[aero_karta];
			int y = 0;
			for (int i = 0; i < al.size(); i++) {
				if (al.get(i).filePath.endsWith("aero_cr.mpx") || al.get(i).filePath.endsWith("aero_cr.map")) {
					smiArray[y] = al.get(i);
					y++;
				}
			}
		} else {
			smiArray = new StoreManagerMapInfo[al.size()];
			int y = 0;
			for (int i = 0; i < al.size(); i++) {
				smiArray[y] = al.get(i);
				y++;
			}
		}
		
		try {
			// The array is sorted again with the same comparator; a failure is only logged and the
			// array is returned as it stands.
			Arrays.sort(smiArray, comparator);
		} catch (Exception e) {
			Logger.e(TAG, "getMapsAroundScreenSingleSorted() sort problem, e:" + e.toString());
		}
		return smiArray;
	}
	
	/**
	 * Orders by zoom value ascending, then by file path using String.compareTo, which
	 * proceedSingleSort needs so that entries of one zoom sit next to each other.
	 */
	private static Comparator<StoreManagerMapInfo> comparator = new Comparator<StoreManagerMapInfo>(){
		@Override
		public int compare(StoreManagerMapInfo smi1, StoreManagerMapInfo smi2) {
			if(smi1.zoomValue < smi2.zoomValue)
				return -1;
			else if (smi1.zoomValue > smi2.zoomValue) 
				return 1;
			else
				return smi1.filePath.compareTo(smi2.filePath);
		}};
}
