package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingFieldNotes;
import weltatra.android.smartmaps.geoData.geocaching.UtilsGeocaching;
import weltatra.android.smartmaps.maps.mapItems.PoiMapItem;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;

/**
 * ZAKLADNI MANAGER 
 * trieda, vykonava sticky zaznamy
 */
public class PoiManagerStick {
	
	private static final String TAG = "PoiManagerStick";
	
	// IDENTIFIKATORE
	public static final int DATABASE_STICK_GUIDE = 0;
	public static final int DATABASE_STICK_SEARCH = 1;
	public static final int DATABASE_STICK_WAYPOINTS = 2;
	public static final int DATABASE_STICK_FOUNDED_CACHES = 3;
	
	// sticky databazy
	public static FilePou databaseStickGuide;
	public static FilePou databaseStickSearch;
	public static FilePou databaseStickWaypoints;
	public static FilePou databaseStickFoundedCaches;
	// ikony pre sticky vrstvy
	private static Bitmap stickIconGuide;
	private static Bitmap stickIconSearch;
	private static Bitmap stickIconWaypoints;
	// nastavnie STICKY POU a INDEX
	protected static final String FILE_POU_STICKY_GUIDE = FileSystem.ROOT + "poi/sticky_guide.pou";
	protected static final String FILE_POU_STICKY_SEARCH = FileSystem.ROOT + "poi/sticky_search.pou";
	protected static final String FILE_POU_STICKY_WAYPOINTS = FileSystem.ROOT + "poi/sticky_waypoints.pou";
	protected static final String FILE_POU_STICKY_FOUNDED_CACHES = FileSystem.ROOT + "poi/sticky_founded_caches.pou";
	
	
	

	
	// ################################################################
	// ################## NACITANIE DATABAZ PRI BOOT ##################
	// ################################################################
	
	/**
	 * nacita vsetky sticky databazy, ak este nie su nacitane
	 */
	public static void loadLastState() {
		// The guide field stands for all four databases. destroyPoiManager clears them together,
		// and while this field is null (never loaded, failed or empty), every call reloads all
		// four.
		if (databaseStickGuide == null) {
			initializeStickDatabase(DATABASE_STICK_GUIDE);
			initializeStickDatabase(DATABASE_STICK_SEARCH);
			initializeStickDatabase(DATABASE_STICK_WAYPOINTS);
			initializeStickDatabase(DATABASE_STICK_FOUNDED_CACHES);
		}
	}
	
	/**
	 * loading - inicializacia len raz
	 * v pripade, ze db neexistuje vytvori novu
	 * vola spravnu inicializaciu na zaklade DB ID
	 * @param dbID - id databazy
	 */
	public static void initializeStickDatabase(int dbID) {
		// Any failure is only logged and leaves the field for this id as it was, so callers must
		// expect null from getStickDatabase.
		try {
			// ak neexistuje tak vytvor novu databazu
			if (!new File(getStickFilePathFromDbType(dbID)).exists())
				createEmptyDatabase(dbID);
			
			// For an unknown id the path is null, so nothing was created and this File constructor
			// throws into the catch.
			FilePou db = new FilePou(new File(getStickFilePathFromDbType(dbID)));
			// A file with no classes is never assigned to its field, so that database stays null.
			if (db.classes.size() == 0) {
				// subor nema ziadnu triedu, nie je co inicializovat
			} else {
				// Assumes the first class has at least one category. An empty one throws and is
				// logged.
				PoiCategory category = db.classes.get(0).categories.get(0);
				// odoznac, ze je databaza prebrana
				category.setOnMapLoaded(true);
				// natavi styl
				category.setStyle(0);
				
				// natavenie nastaveni pre klasicky zaznam a vratenie
				switch (dbID) {
				case DATABASE_STICK_GUIDE:
					databaseStickGuide = db;
					break;
				case DATABASE_STICK_SEARCH:
					databaseStickSearch = db;
					break;
				case DATABASE_STICK_WAYPOINTS:
					databaseStickWaypoints = db;
					break;
				case DATABASE_STICK_FOUNDED_CACHES:
					// This is assigned before the icon work, so a failure in the loop below is
					// only logged and the database stays loaded.
					databaseStickFoundedCaches = db;
					
					PoiMapItem item = (PoiMapItem) A.getMapItemManager().getItem(category.getUniqueName());
					// The layer icon is dropped because each waypoint below gets its own icon from
					// its field note.
					item.setIcon(null);
					
					Waypoint[] all = category.getWaypoints();
					// nacitaj zoznam kesiek pre aktualne reportovane nalezy a nastav im styl
					for (int i = 0; i < all.length; i++) {
						ArrayList<GeocachingFieldNotes> fnotes = GeocachingFieldNotes.getFieldNotes(category.getWaypoint(all[i]).geoCachingData.getCacheID());
						
						// =======
						// == pre kazdu kesku nastav styl log_typu aktualneho founde						
						GeoFileStyle style = new GeoFileStyle(TAG, 1);
						// -1 stands for a cache with no field note. Otherwise the first note's log
						// type picks the symbol.
						int type = -1;
						if (fnotes != null && fnotes.size() > 0)	// poznacka existuje
							type = fnotes.get(0).type;
						style.setIcon(Images.resizeBitmap(UtilsGeocaching.getGeocachingLogTypeSymbol(type), 
								Images.SIZE_MEDIUM), 1.0f);
						// One style object serves both states, so a highlighted cache looks the
						// same as a normal one.
						all[i].styleNormal = style;
						all[i].styleHighlight = style;
						// =====
					}
					break;
				}
			}
		} catch (final Exception e) {
			Logger.e(TAG, "initializeStickDatabase(" + dbID + "), e:" + e.toString());
		}
	}
	
	/**
	 * inicializacia databazy sticky
	 * @param dbID
	 */
	private static void createEmptyDatabase(int dbID) {
		switch (dbID) {
		case DATABASE_STICK_GUIDE:
			PouWritter.createEmptyPouFile(FILE_POU_STICKY_GUIDE, "STICK_GUIDE", "STICK_GUIDE", "STICK_GUIDE", getStickIconName(DATABASE_STICK_GUIDE));
			break;
		case DATABASE_STICK_SEARCH:
			PouWritter.createEmptyPouFile(FILE_POU_STICKY_SEARCH, "STICK_SEARCH", "STICK_SEARCH", "STICK_SEARCH", getStickIconName(DATABASE_STICK_SEARCH));
			break;
		case DATABASE_STICK_WAYPOINTS:
			PouWritter.createEmptyPouFile(FILE_POU_STICKY_WAYPOINTS, "STICK_WAYPOINTS", "STICK_WAYPOINTS", "STICK_WAYPOINTS", getStickIconName(DATABASE_STICK_WAYPOINTS));
			break;
		case DATABASE_STICK_FOUNDED_CACHES:
			PouWritter.createEmptyPouFile(FILE_POU_STICKY_FOUNDED_CACHES, "STICK_FOUNDED_CACHES", "STICK_FOUNDED_CACHES", "STICK_FOUNDED_CACHES", getStickIconName(DATABASE_STICK_FOUNDED_CACHES));
			break;
		}
	}
	
	// ################################################################
	// ################################################################
	// ################################################################
	
	
	
	

	/**
	 * vrati databazu podla cesty k suboru
	 * @param filePath
	 * @return
	 */
	public static FilePou getStickDatabase(String filePath) {
		return getStickDatabase(getStickDbTypeFromFilePath(filePath));
	}
	
	/**
	 * vrati databazu podla id databazy
	 * @param dbID
	 * @return
	 */
	public static FilePou getStickDatabase(int dbID) {
		switch (dbID) {
		case DATABASE_STICK_GUIDE:
			return databaseStickGuide;
		case DATABASE_STICK_SEARCH:
			return databaseStickSearch;
		case DATABASE_STICK_WAYPOINTS:
			return databaseStickWaypoints;
		case DATABASE_STICK_FOUNDED_CACHES:
			return databaseStickFoundedCaches;
		}
		return null;
	}
	
	
	/**
	 * vrati defaultnu ikonu
	 */
	public static Bitmap getStickIcon(String iconName) {
		// Bitmaps are loaded on first request and cached in static fields that destroyPoiManager
		// leaves alone. A null iconName throws.
		if (iconName.equals(getStickIconName(DATABASE_STICK_GUIDE))) {
			if (stickIconGuide == null)
				stickIconGuide = Images.getImageB(R.drawable.img_symbol_waypoint_01);
			return stickIconGuide;
		}
		if (iconName.equals(getStickIconName(DATABASE_STICK_SEARCH))) {
			if (stickIconSearch == null)
				stickIconSearch = Images.getImageB(R.drawable.img_symbol_waypoint_02);
			return stickIconSearch;
		}
		if (iconName.equals(getStickIconName(DATABASE_STICK_WAYPOINTS))) {
			if (stickIconWaypoints == null)
				stickIconWaypoints = Images.getImageB(R.drawable.img_symbol_waypoint_03);
			return stickIconWaypoints;
		}
		
		// Founded caches get no shared icon, because their waypoints carry per-cache icons set
		// during initialisation.
		if (iconName.equals(getStickIconName(DATABASE_STICK_FOUNDED_CACHES))) {
			return null; 
		}
		
		return null;
	}
	

	
	/**
	 * vrati cestu k suboru na zaklade id databazy
	 * @param dbID - id databazy
	 * @return cesta k suboru, alebo null
	 */
	public static String getStickFilePathFromDbType(int dbID) {
		switch (dbID) {
		case DATABASE_STICK_GUIDE:
			return FILE_POU_STICKY_GUIDE;
		case DATABASE_STICK_SEARCH:
			return FILE_POU_STICKY_SEARCH;
		case DATABASE_STICK_WAYPOINTS:
			return FILE_POU_STICKY_WAYPOINTS;
		case DATABASE_STICK_FOUNDED_CACHES:
			return FILE_POU_STICKY_FOUNDED_CACHES;
		}
		return null;
	}
	
	
	/**
	 * vrati plan DB ID na zaklade file patu
	 * @param file - file path
	 * @return plan DB ID, ak chyba vraciam -1
	 */
	public static int getStickDbTypeFromFilePath(String file) {
		// Paths are matched case-insensitively against the fixed paths. Anything else gives -1,
		// which getStickDatabase turns into null. Unlike isStickPouFile, a null path throws.
		if (file.equalsIgnoreCase(FILE_POU_STICKY_GUIDE)) {
			return DATABASE_STICK_GUIDE;
		} else if (file.equalsIgnoreCase(FILE_POU_STICKY_SEARCH)) {
			return DATABASE_STICK_SEARCH;
		} else if (file.equalsIgnoreCase(FILE_POU_STICKY_WAYPOINTS)) {
			return DATABASE_STICK_WAYPOINTS;
		} else if (file.equalsIgnoreCase(FILE_POU_STICKY_FOUNDED_CACHES)) {
			return DATABASE_STICK_FOUNDED_CACHES;
		}
		return -1;
	}
	
	
	

	
	
	/**
	 * vrati true, ak je subor sticky POU subor
	 * @param file
	 * @return
	 */
	public static boolean isStickPouFile(String file) {
		if (file != null && (file.equalsIgnoreCase(FILE_POU_STICKY_GUIDE) 
				|| file.equalsIgnoreCase(FILE_POU_STICKY_SEARCH)
				|| file.equalsIgnoreCase(FILE_POU_STICKY_WAYPOINTS)
				|| file.equalsIgnoreCase(FILE_POU_STICKY_FOUNDED_CACHES)))
			return true;
		return false;
	}
	
	
	/**
	 * Vracia na zaklade ID name ikonu - pre vyuzitie ukladania zaznamu
	 * @param dbID
	 * @return
	 */
	public static String getStickIconName(int dbID) {
		switch (dbID) {
		case DATABASE_STICK_GUIDE:
			return "DATABASE_STICK_GUIDE_ICON";
		case DATABASE_STICK_SEARCH:
			return "DATABASE_STICK_SEARCH_ICON";
		case DATABASE_STICK_WAYPOINTS:
			return "DATABASE_STICK_WAYPOINTS_ICON";
		case DATABASE_STICK_FOUNDED_CACHES:
			return "DATABASE_STICK_FOUNDED_CACHES_ICON";
		}
		// The empty name matches none of the names checked in getStickIcon, which then returns
		// null.
		return "";
	}
	
	
	
	/**
	 * linka, ktora zrusi vsetky databazy a uvolni tak zdroje
	 */
	public static void destroyPoiManager() {
		// Only the database fields are cleared. The next loadLastState rereads every file.
		databaseStickGuide = null;
		databaseStickSearch = null;
		databaseStickWaypoints = null;
		databaseStickFoundedCaches = null;
	}
	

	
	/**
	 * vrati pocet bodov v databazach
	 * @return
	 */
	public static int getDatabasesPointCount() {
		// Databases with no classes are never assigned, so the null checks below skip them.
		int pointsCount = 0;
		try {			
			FilePou db = getStickDatabase(DATABASE_STICK_GUIDE);
			if (db != null)
				pointsCount += db.classes.get(0).categories.get(0).getItemCount();
			db = getStickDatabase(DATABASE_STICK_SEARCH);
			if (db != null)
				pointsCount += db.classes.get(0).categories.get(0).getItemCount();
			db = getStickDatabase(DATABASE_STICK_WAYPOINTS);
			if (db != null)
				pointsCount += db.classes.get(0).categories.get(0).getItemCount();
			db = getStickDatabase(DATABASE_STICK_FOUNDED_CACHES);
			if (db != null)
				pointsCount += db.classes.get(0).categories.get(0).getItemCount();
		} catch (final Exception e) {
			// Any failure discards the partial sum and reports zero points.
			Logger.e(TAG, "getDatabasesPointCount()", e);
			return 0;
		}
		return pointsCount;
	}
}
