/*
 * Loads the point-of-interest databases from the poi folder and keeps them in one list, with the
 * bundled .poi files first and the user .pou databases after them. It also drives their visibility
 * on the map and their saved map configuration. The constructor fills the list once and fixes
 * numOfFixFiles, the boundary that the add, remove and lookup methods use so that they touch only
 * the user part. Each database holds classes and each class holds categories; the visibility
 * methods walk this tree and set each category, while the four service waypoint layers are found
 * by name through the map item manager. The config methods write the visible tree as POIInMap XML
 * lines, and initializePoiFromConfig reads one such id back to restore style, map loading and
 * waypoint guidance.
 */
package weltatra.android.smartmaps.poi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.LibCore;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsPS;

/**
 * Owns the ordered database list; the static helpers reach the live instance through
 * A.getPoiManager().
 */
public class PoiManager {

	private static final String TAG = "PoiManager";

	/** set once the POI databases have been loaded */
	public static boolean initialized = false;

	/**
	 * Fixed .poi databases occupy indices 0 to numOfFixFiles-1 and user .pou databases follow;
	 * sortDatabases keeps that split, and the user-only loops below depend on it.
	 */
	private ArrayList<FilePAbstract> databases;
	private int numOfFixFiles;  // count of the .poi databases, which are always listed before the .pou ones
	/**
	 * Read once when the class loads, inverting the stored hide flag (false means shown); the
	 * visibility setters overwrite it later.
	 */
	public static boolean isItemsVisible = !Settings.getPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", false);
	
	
	public PoiManager() {
		databases = new ArrayList<FilePAbstract>();

		long time = System.currentTimeMillis();
		Logger.d(TAG, "init - start");

		try {
			// Both folder listings are taken up front so the progress step can be split across
			// every file found.
			File[] filesPoi = FileSystem.getFiles(FileSystem.ROOT + "poi/", "poi");
			File[] filesPou = FileSystem.getFiles(FileSystem.ROOT + "poi/", "pou");

			// Loading reports half of the progress range in total, shared across the files; with 4
			// files each one adds 12.5. If no files exist, neither loop runs and no progress is
			// reported.
			float step = 50f / (filesPoi.length + filesPou.length);
			for (int i = 0; i < filesPoi.length; i++) {
				FilePoi filePoi = new FilePoi(filesPoi[i]);
				// A database whose first country code is "aero" is kept only when aero is
				// activated; every other .poi file is always added.
				if (filePoi.countryCode[0].equalsIgnoreCase("aero")) {
					if (A.getUtilsPS().isAeroActivated()) {
						databases.add(filePoi);
					}
				} else {
					databases.add(filePoi);
				}
				LibCore.setProgress(step);
			}

			// remember the count, these are the poi files and they are mandatory
			numOfFixFiles = databases.size();

			for (int i = 0; i < filesPou.length; i++) {
				// check if this segment exists in poi classes, if not, we can create pou classes
				if (PoiManagerStick.getStickDbTypeFromFilePath(filesPou[i].getAbsolutePath()) == -1) {
					addPouDatabase(new FilePou(filesPou[i]));
					LibCore.setProgress(step);
				}
			}

			Logger.d(TAG, "init - finished, time:" + (System.currentTimeMillis() - time));
		} catch (Exception e) {
			Logger.e(TAG, "PoiManager()", e);
		}

		initialized = true;
	}

	/**
	 * Turns a "d/d,m/m,s/s" rational triple into decimal degrees; "51/1,30/1,0/1" gives 51 + 30/60
	 * + 0/3600 = 51.5. A part without a "/" or a non-numeric part throws.
	 */
	private Double convertToDegree(String stringDMS) {
		Double result;

		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double d0 = new Double(stringD[0]);
		Double d1 = new Double(stringD[1]);
		Double degrees = d0 / d1;

		String[] stringM = DMS[1].split("/", 2);
		Double m0 = new Double(stringM[0]);
		Double m1 = new Double(stringM[1]);
		Double minutes = m0 / m1;

		String[] stringS = DMS[2].split("/", 2);
		Double s0 = new Double(stringS[0]);
		Double s1 = new Double(stringS[1]);
		Double seconds = s0 / s1;

		result = degrees + (minutes / 60) + (seconds / 3600);
		// Rounds the result to float precision by going through Float and back through its string
		// form.
		result = Double.parseDouble(String.valueOf(new Float(result)));

		return result;
	}

	private void sortDatabases() {
		Collections.sort(databases, new Comparator<FilePAbstract>() {

			@Override
			public int compare(FilePAbstract fm1, FilePAbstract fm2) {
				if ((fm1 instanceof FilePoi && fm2 instanceof FilePoi)
						|| fm1 instanceof FilePou && fm2 instanceof FilePou) {
					return fm1.getName().compareTo(fm2.getName());
				} else {
					if (fm1 instanceof FilePoi) {
						return -1;
					}
					return 1;
				}
			}
		});
	}

	/**
	 * Merges a user file into the user database of the same name, or appends it when none exists,
	 * then re-sorts the list. A file with no points is ignored. Only the first class and that
	 * class's first category are merged, so the file must hold at least one of each.
	 */
	public void addPouDatabase(FilePAbstract filePou) {
		if (filePou.getTotalPointsCount() == 0) {
			return;
		}

		boolean isIn = false;
		for (int i = numOfFixFiles; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			if (poiDatabase.getName().equals(filePou.getName())) {
				// check classes
				boolean isInClass = false;
				for (int d = 0; d < poiDatabase.classes.size(); d++) {
					// If the existing database already has a class of the same name, the new
					// category joins that class; otherwise the whole class is attached.
					if (poiDatabase.classes.get(d).getName().equals(filePou.classes.get(0).getName())) {
						isInClass = true;
						poiDatabase.classes.get(d).categories.add(filePou.classes.get(0).categories.get(0));
						break;
					}
				}

				if (!isInClass) {
					poiDatabase.classes.add(filePou.classes.get(0));
					isInClass = true;
				}

				isIn = true;
			}

			if (isIn) {
				break;
			}
		}

		if (!isIn) {
			databases.add(filePou);
		}

		sortDatabases();
	}

	/**
	 * Creates an empty placeholder user database for the given code; it is refused with false when
	 * any database, fixed or user, already has that name, ignoring case.
	 */
	public boolean addPouDatabase(String countryCode) {
		FilePou filePou = new FilePou(new File(""));
		filePou.version = 1;
		filePou.countryCode = new String[] { countryCode };

		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			if (poiDatabase.getName().equalsIgnoreCase(countryCode)) {
				return false;
			}
		}

		databases.add(filePou);
		sortDatabases();

		return true;
	}

	/**
	 * remove pou database from the local list of available pou databases, this
	 * function remove data only from this database file
	 * @param filePath
	 *            file to remove
	 * @param deleteFile
	 *            if the pou file should be deleted or not
	 */
	public void removePouDatabase(String filePath, boolean deleteFile) {
		// Visits only the user databases; the fixed .poi files are never changed here.
		for (int i = numOfFixFiles; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			// Walks classes from the end so that removing an emptied class does not shift classes
			// still to be visited.
			for (int poiDatabaseClass = poiDatabase.classes.size() - 1; poiDatabaseClass >= 0; poiDatabaseClass--) {
				poiDatabase.classes.get(poiDatabaseClass).removeCategory(filePath, deleteFile);

				if (poiDatabase.classes.get(poiDatabaseClass).categories.size() == 0) {
					poiDatabase.classes.remove(poiDatabaseClass);
				}
			}

			// A database left with no classes is removed from the list.
			if (poiDatabase.classes.size() == 0) {
				databases.remove(i);
			}
		}

		sortDatabases();
	}

	public void setItemsVisible(boolean visible) {
		isItemsVisible = visible;

		// The hide preference is saved only under the InfoBox licence; otherwise the change lasts
		// only for this session.
		if (UtilsPS.isLicencedToInfoBox()) {
			// if items should be visible then must be boolean set false
			Settings.setPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", !visible);
		}

		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract database = databases.get(i);
			for (int j = 0; j < database.classes.size(); j++) {
				PoiClass pClass = database.classes.get(j);
				for (int k = 0; k < pClass.categories.size(); k++) {
					PoiCategory pCategory = pClass.categories.get(k);

					// For the aero.poi category with aero mode on (it defaults to on),
					// visible=true sets it visible; every other case passes the requested value.
					if (Settings.getPrefBoolean("VALUE_AERO_MODE", true)
							&& pCategory.filePath
									.equalsIgnoreCase(FileSystem.ROOT + "poi/aero.poi") && visible) {
						pCategory.setPoiMapItemVisible(true);
					} else {
						pCategory.setPoiMapItemVisible(visible);
					}
				}
			}
		}
	}

	/**
	 * The four service layers are addressed by these fixed map item names; the same names recur in
	 * the two methods below and in setAllItemsVisible.
	 */
	public void removeAllServiceItems() {
		A.getMapItemManager().removeItem("PanoramioServiceWaypoints");
		A.getMapItemManager().removeItem("WikipediaServiceWaypoints");
		A.getMapItemManager().removeItem("PicturesServiceWaypoints");
		A.getMapItemManager().removeItem("WundergroundServiceWaypoints");
	}

	public void setServiceItemsVisible(boolean visible) {
		// others
		MapItem item = A.getMapItemManager().getItem("PanoramioServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("WikipediaServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("PicturesServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("WundergroundServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}
	}

	/**
	 * Counts how many of the four service layers currently exist in the map item manager, so the
	 * result is 0 to 4 whether or not they are enabled.
	 */
	public int getCountRunningService() {
		int running = 0;

		MapItem mapItem = A.getMapItemManager().getItem("PanoramioServiceWaypoints");
		if (mapItem != null) {
			running++;
		}

		mapItem = A.getMapItemManager().getItem("WikipediaServiceWaypoints");
		if (mapItem != null) {
			running++;
		}

		mapItem = A.getMapItemManager().getItem("PicturesServiceWaypoints");
		if (mapItem != null) {
			running++;
		}

		mapItem = A.getMapItemManager().getItem("WundergroundServiceWaypoints");
		if (mapItem != null) {
			running++;
		}

		return running;
	}

	/**
	 * Does what setItemsVisible and setServiceItemsVisible do together, except that under the
	 * InfoBox licence each category is then forced visible and marked loaded on the map, even when
	 * visible is false.
	 */
	public void setAllItemsVisible(boolean visible) {
		isItemsVisible = visible;

		if (UtilsPS.isLicencedToInfoBox()) {
			// if items should be visible then must be boolean set false
			Settings.setPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", !visible);
		}

		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract database = databases.get(i);
			for (int j = 0; j < database.classes.size(); j++) {
				PoiClass pClass = database.classes.get(j);
				for (int k = 0; k < pClass.categories.size(); k++) {
					PoiCategory pCategory = pClass.categories.get(k);

					if (Settings.getPrefBoolean("VALUE_AERO_MODE", true)
							&& pCategory.filePath
									.equalsIgnoreCase(FileSystem.ROOT + "poi/aero.poi") && visible) {
						pCategory.setPoiMapItemVisible(true);
					} else {
						pCategory.setPoiMapItemVisible(visible);
					}

					if (UtilsPS.isLicencedToInfoBox()) {
						pCategory.setPoiMapItemVisible(true);
						pCategory.setOnMapLoaded(true);
					}
				}
			}
		}

		// others
		MapItem item = A.getMapItemManager().getItem("PanoramioServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("WikipediaServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("PicturesServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}

		item = A.getMapItemManager().getItem("WundergroundServiceWaypoints");
		if (item != null) {
			item.setEnabled(visible);
		}
	}

	/**
	 * Passing true skips the fixed files and lists only user databases, each shown as name and
	 * class count, e.g. "Berlin (3)".
	 */
	public ArrayList<DataInfo> getDatabasesDataInfo(boolean withFixFiles) {
		int offset = 0;
		if (withFixFiles) {
			offset = numOfFixFiles;
		}
		ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		for (int i = offset; i < databases.size(); i++) {
			int countClasses = databases.get(i).classes.size();
			String text = databases.get(i).getName() + " (" + countClasses + ")";
			data.add(new DataInfo(text));
		}
		return data;
	}

	public int getDatabasesSize() {
		return databases.size();
	}

	public int getNumOfFixFiles() {
		return numOfFixFiles;
	}

	/**
	 * With withFixFiles true, index 0 means the first user database; an index at or past the end
	 * returns null.
	 */
	public FilePAbstract getDatabase(int index, boolean withFixFiles) {
		int newIndex = index;
		if (withFixFiles) {
			newIndex += numOfFixFiles;
		}

		if (newIndex < databases.size()) {
			return databases.get(newIndex);
		} else {
			return null;
		}
	}

	/**
	 * Finds a user category by exact file path, returning the first match or null.
	 */
	public PoiCategory getDatabaseCategoryPou(String filePath) {
		for (int i = numOfFixFiles; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			for (int j = 0; j < poiDatabase.classes.size(); j++) {
				PoiClass poiClass = poiDatabase.classes.get(j);
				for (int k = 0; k < poiClass.categories.size(); k++) {
					if (poiClass.categories.get(k).filePath.equals(filePath)) {
						return poiClass.categories.get(k);
					}
				}
			}
		}

		return null;
	}

	public static String getPoiToConfigFile() {
		return A.getPoiManager().getPoiToConfigFilePrivate();
	}

	/**
	 * Writes one XML line per visible category, with the id "database#class#category". When every
	 * category of a class is visible, a single class line replaces them, and when every class
	 * collapses, a single database line replaces those. The icon flag is 0 only for style 1 and
	 * the name flag is 0 only for style 0. A class with no categories never collapses, which also
	 * stops its database from collapsing.
	 */
	private String getPoiToConfigFilePrivate() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			String poiDatabaseString = "";
			boolean poiDatabaseFull = false;
			int poiDatabaseClassesEnable = 0;
			for (int j = 0; j < poiDatabase.classes.size(); j++) {
				PoiClass poiClass = poiDatabase.classes.get(j);
				String poiClassString = "";
				boolean poiClassFull = false;
				int poiClassCategoriesEnable = 0;
				for (int k = 0; k < poiClass.categories.size(); k++) {
					PoiCategory poiCategory = poiClass.categories.get(k);
					if (poiCategory.isAllVisible()) {
						poiClassCategoriesEnable++;
						poiClassString += "<POIInMap enable=\"" + 1 + "\" id=\""
								+ fixName(poiDatabase.getName(),
										poiDatabase.filePath.endsWith("pou")) + "#"
								+ fixName(poiClass.getName(), false) + "#"
								+ fixName(poiCategory.getName(), false) + "\" showicon=\""
								+ (poiCategory.style == 1 ? 0 : 1) + "\" showname=\""
								+ (poiCategory.style == 0 ? 0 : 1) + "\"/>\n";
						// Becomes true only once the last category of the class has been counted
						// as visible.
						if (poiClassCategoriesEnable == poiClass.categories.size()) {
							poiClassFull = true;
						}
					}
				}

				if (poiClassFull && poiClassCategoriesEnable == poiClass.categories.size()) {
					poiDatabaseClassesEnable++;
					poiDatabaseString += "<POIInMap enable=\"" + 1 + "\" id=\""
							+ fixName(poiDatabase.getName(), poiDatabase.filePath.endsWith("pou")) + "#"
							+ fixName(poiClass.getName(), false) + "\" showicon=\""
							+ (poiClass.categories.get(0).style == 1 ? 0 : 1) + "\" showname=\""
							+ (poiClass.categories.get(0).style == 0 ? 0 : 1) + "\"/>\n";

					if (poiDatabaseClassesEnable == poiDatabase.classes.size()) {
						poiDatabaseFull = true;
					}
				} else {
					poiDatabaseString += poiClassString;
				}
			}

			if (poiDatabaseFull && poiDatabaseClassesEnable == poiDatabase.classes.size()) {
				sb.append("<POIInMap enable=\"" + 1 + "\" id=\""
						+ fixName(poiDatabase.getName(), poiDatabase.filePath.endsWith("pou")) + "\" showicon=\""
						+ (poiDatabase.classes.get(0).getPoiCategory(0).style == 1 ? 0 : 1) + "\" showname=\""
						+ (poiDatabase.classes.get(0).getPoiCategory(0).style == 0 ? 0 : 1) + "\"/>\n");
			} else {
				sb.append(poiDatabaseString);
			}
		}

		return sb.toString();
	}

	public static String getPoiToConfigFileAero(boolean aeroEnable) {
		if (aeroEnable) {
			return A.getPoiManager().getPoiToConfigFilePrivateAero();
		} else {
			return A.getPoiManager().getPoiToConfigFilePrivateAeroDisable();
		}
	}

	/**
	 * Writes one disabled class-level line for each class of any database named Aero, ignoring
	 * case; other databases write nothing.
	 */
	private String getPoiToConfigFilePrivateAeroDisable() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			for (int j = 0; j < poiDatabase.classes.size(); j++) {
				PoiClass poiClass = poiDatabase.classes.get(j);
				if (poiDatabase.getName().equalsIgnoreCase("Aero")) {
					sb.append("<POIInMap enable=\"" + 0 + "\" id=\""
							+ fixName(poiDatabase.getName(), poiDatabase.filePath.endsWith("pou")) + "#"
							+ fixName(poiClass.getName(), false) + "\" showicon=\""
							+ (poiClass.categories.get(0).style == 1 ? 0 : 1) + "\" showname=\""
							+ (poiClass.categories.get(0).style == 0 ? 0 : 1) + "\" />\n");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Same as the disabled variant but with enable="1", so both produce the same set of ids.
	 */
	private String getPoiToConfigFilePrivateAero() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < databases.size(); i++) {
			FilePAbstract poiDatabase = databases.get(i);
			for (int j = 0; j < poiDatabase.classes.size(); j++) {
				PoiClass poiClass = poiDatabase.classes.get(j);
				if (poiDatabase.getName().equalsIgnoreCase("Aero")) {
					sb.append("<POIInMap enable=\"" + 1 + "\" id=\""
							+ fixName(poiDatabase.getName(), poiDatabase.filePath.endsWith("pou")) + "#"
							+ fixName(poiClass.getName(), false) + "\" showicon=\""
							+ (poiClass.categories.get(0).style == 1 ? 0 : 1) + "\" showname=\""
							+ (poiClass.categories.get(0).style == 0 ? 0 : 1) + "\" />\n");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * User database names get " (user)" appended so their ids differ from a fixed database of the
	 * same name, and "&" is escaped to "&amp;" for the XML attribute.
	 */
	private String fixName(String name, boolean isPou) {
		if (isPou) {
			name = name.replace(name, name + " (user)");
		}

		// fix names with special character inside
		name = name.replaceAll("&", "&amp;");
		return name;
	}

	/**
	 * Reverses one config id: three "#" tokens target a category, two a class, one the whole
	 * database. Each matched category gets the style and on-map flag, and any of its waypoints
	 * whose id equals the saved guided waypoint id gets guidance enabled again. An empty string
	 * gives no tokens, so nextToken throws and the error is only logged.
	 */
	public void initializePoiFromConfig(String poiString, int style, boolean onMap) {
		try {
			StringTokenizer parser = new StringTokenizer(poiString, "#");
			int size = parser.countTokens();

			String poiDatabaseName = null;
			String poiClassName = null;
			String poiCategoryName = null;
			if (size == 3) {
				poiDatabaseName = parser.nextToken();
				poiClassName = parser.nextToken();
				poiCategoryName = parser.nextToken();
			} else if (parser.countTokens() == 2) {
				poiDatabaseName = parser.nextToken();
				poiClassName = parser.nextToken();
			} else {
				poiDatabaseName = parser.nextToken();
			}

			// check name of poi, when contains charater (user)
			if (poiDatabaseName.contains("(user)")) {
				poiDatabaseName = poiDatabaseName.subSequence(0, poiDatabaseName.length() - 7).toString();
			}

			for (int i = 0; i < databases.size(); i++) {
				FilePAbstract poiDatabase = databases.get(i);
				// Names are matched exactly and case-sensitively; the search carries on through
				// later databases with the same name.
				if (poiDatabase.getName().equals(poiDatabaseName)) {
					if (poiClassName != null) {
						for (int j = 0; j < poiDatabase.classes.size(); j++) {
							PoiClass poiDatabaseClass = poiDatabase.classes.get(j);
							if (poiDatabaseClass.getName().equals(poiClassName)) {
								if (poiCategoryName != null) {
									for (int k = 0; k < poiDatabaseClass.categories.size(); k++) {
										PoiCategory poiDatabaseCategory = poiDatabaseClass.categories
												.get(k);
										if (poiDatabaseCategory.getName().equals(poiCategoryName)) {
											poiDatabaseCategory.setStyle(style);
											poiDatabaseCategory.setOnMapLoaded(onMap);

											// enable also guide
											for (int l = 0; l < poiDatabaseCategory.getWaypoints().length; l++) {
												if (poiDatabaseCategory.getWaypoints()[l].id == Settings
														.getPrefInt("ID_GUIDED_WAYPOINT", -1)) {
													WaypointUtils.enableGuide(
															poiDatabaseCategory.getWaypoints()[l],
															A.getMain());
												}
											}
											// A category match ends the whole call, while class
											// and database matches keep scanning.
											return;
										}
									}
								} else {
									for (int k = 0; k < poiDatabaseClass.categories.size(); k++) {
										PoiCategory poiDatabaseCategory = poiDatabaseClass.categories
												.get(k);
										poiDatabaseCategory.setStyle(style);
										poiDatabaseCategory.setOnMapLoaded(onMap);

										// enable also guide
										for (int l = 0; l < poiDatabaseCategory.getWaypoints().length; l++) {
											if (poiDatabaseCategory.getWaypoints()[l].id == Settings
													.getPrefInt("ID_GUIDED_WAYPOINT", -1)) {
												WaypointUtils.enableGuide(
														poiDatabaseCategory.getWaypoints()[l],
														A.getMain());
											}
										}
									}
								}
							}
						}
					} else {
						for (int j = 0; j < poiDatabase.classes.size(); j++) {
							PoiClass poiDatabaseClass = poiDatabase.classes.get(j);
							for (int k = 0; k < poiDatabaseClass.categories.size(); k++) {
								PoiCategory poiDatabaseCategory = poiDatabaseClass.categories.get(k);
								poiDatabaseCategory.setStyle(style);
								poiDatabaseCategory.setOnMapLoaded(onMap);

								// enable also guide
								for (int l = 0; l < poiDatabaseCategory.getWaypoints().length; l++) {
									if (poiDatabaseCategory.getWaypoints()[l].id == Settings
											.getPrefInt("ID_GUIDED_WAYPOINT", -1)) {
										WaypointUtils.enableGuide(poiDatabaseCategory.getWaypoints()[l],
												A.getMain());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "initializePoiFromConfig(" + poiString + ", " + style + "), e:" + e.toString());
		}
	}
}
