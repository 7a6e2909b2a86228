package weltatra.android.smartmaps.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.FileImportHandler;
import weltatra.android.smartmaps.geoData.Route;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingWaypoint;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;

public class PouImport {

	/**
	 * Key of the fallback file, kept outside the cache type keys 0 to 13 used by
	 * createFilesToWrite.
	 */
	private static final int TYPE_DEFAULT = 10001;

	private static final String TAG = "FilePouImport";
	
	/** 
	 * obsahuje zoznam mien suborov, kam je nutne zapisovat, hashovany
	 * podla typu bodu
	 */
	private static Hashtable<Integer, String> filesToWrite;
	/**
	 * zoznam vsetkych stavov nacitanych filov,
	 * klucom je FILE_PATH a clenom je PouWritterFileState
	 */
	private static Hashtable<String, PouWritterFileState> pouWritterFileStates;
	/**
	 * vnutorny counter
	 */
	private static int pointsCount, tracksCount;
	/**
	 * Like the tables above, this is static and replaced by every import, so two imports must not
	 * run at the same time.
	 */
	private static ArrayList<GeocachingWaypoint> gcWaypoints;
	
	
	
	/**
	 * import suboru s viacerymi typmi dat
	 * @param filePath
	 * @param premix
	 * @param postfix
	 * @param classItem
	 * @param overwrite
	 * @param gcPath
	 */
	public static void importMultiDataFile(String filePath, final String premix, final String postfix, 
			PoiCategory classItem, final boolean overwrite, final String gcPath) {
		Logger.w(TAG, "importMultiDataFile(" + filePath + ", " + premix + ", " + postfix + ", " + 
				(classItem == null ? "null" : classItem.getName()) + ", " + overwrite + 
				", " + gcPath + ")");
		
		final long taime = System.currentTimeMillis();
		try {			
			if (createFilesToWrite(premix, postfix, classItem, overwrite)) {
				// nastavuj body
				if (gcPath != null) {
					// nacitaj data zo suboru
					A.getMain().actualizeProgressCounter(Loc.get(R.string.loading));
					gcWaypoints = new ArrayList<GeocachingWaypoint>();
					// The gc file is parsed completely before the main file, so every extra
					// waypoint is available when caches are matched below.
					DataImport.parseGeoData(new File(gcPath), new FileImportHandler() {
						@Override
						public void onStart(String filePath) {
						}
						@Override
						public void onStop() {}
						@Override
						public void addRoute(Route route) {}
						@Override
						public void addWaypoint(Waypoint wp) {
							GeocachingWaypoint gcw = new GeocachingWaypoint();
							
							gcw.name = wp.getName();
							gcw.addDescription(wp.getParameter(11));
							gcw.addDescription(wp.getParameter(10));
							
							gcw.lat = wp.getLocation().getLatitude();
							gcw.lon = wp.getLocation().getLongitude();
							gcw.type = wp.styleName;
							gcWaypoints.add(gcw);
						}
					});
				} else {
					gcWaypoints = null;
				}
				pointsCount = 0;
				tracksCount = 0;
		
				// nacitaj data zo suboru
				DataImport.parseGeoData(new File(filePath), new FileImportHandler() {
		
					private ArrayList<Waypoint> wpts;
					
					@Override
					public void onStart(String filePath) {
						wpts = new ArrayList<Waypoint>();
					}
		
					@Override
					public void onStop() {
						saveData();
					}
		
					@Override
					public void addWaypoint(Waypoint wp) {
						// priradenie dodatocnych waypointov ku keske
						if (gcWaypoints != null && wp.hasGeocachingData()) {
							final int items = gcWaypoints.size();
							for (int i = 0; i < items; i++) {
								GeocachingWaypoint gcwp = gcWaypoints.get(i);
								// The first two characters of the name are replaced by "gc" and
								// compared ignoring case. For example, "XY1A2B" becomes "gc1A2B"
								// and matches cache ID "GC1A2B". Names shorter than two characters
								// throw.
								String desc = "gc" + gcwp.name.substring(2);
								if (desc.equalsIgnoreCase(wp.geoCachingData.getCacheID()))
									wp.geoCachingData.addWaypoint(gcwp);
							}
						}
						
						this.wpts.add(wp);
						// Writes in batches of 25 to bound memory. onStop saves the remainder.
						if (this.wpts.size() >= 25) {
							saveData();
						}
					}
		
					@Override
					public void addRoute(Route route) {
						tracksCount++;
						
						// vytvor novu cestu
						Track track = new Track(route, false);
		
						// nastav novy nazov
						String mame = track.getName();
						if (mame == null) {
							// Unnamed tracks are numbered by their order in the file, so the third
							// becomes "_track3".
							mame = "_track" + tracksCount;
						}
		
						// vytvor novy track
						String pname = DataImport.createNewTrackName(mame);
						Track.createEmptyTrack(pname);
						Track tinfo = Track.getTrackInfo(new File(pname));
		
						// vloz trackpointy
						Vector pts = track.getWaypoints();
						Logger.i(TAG, " - import track, size:" + pts.size());
						for (int i = 0; i < pts.size(); i++) {
							tinfo.addLocation(((Waypoint) pts.get(i)).getLocation(), true, true);
		
						}

						// zobraz progress
						actualizeProgress();
					}
		
					/**
					 * metoda, ktora ulozi nazbierane body
					 */
					private void saveData() {
						// Counts the whole batch, including waypoints later skipped for lack of a
						// target file.
						pointsCount += wpts.size();
						
						// tu sa zapise waypoint do POU file
						addWaypointToPouFile(wpts);
		
						wpts.clear();
		
						// zobraz progress
						actualizeProgress();
					}
		
					private void actualizeProgress() {
						String msg = "";
						if (pointsCount > 0) {
							msg += Loc.get(R.string.imported_x_points, String.valueOf(pointsCount)) + "\n";
						}
						if (tracksCount > 0) {
							msg += Loc.get(R.string.imported_x_tracks, String.valueOf(tracksCount)) + "\n";
						}
						
						if (pointsCount == 0 && tracksCount == 0) {
							msg += Loc.get(R.string.importing);
						}
		
						A.getMain().actualizeProgressCounter(msg);
					}
				});
		
				// Null skips the waypoint validation, so only the files are restored.
				finishImport(null);
				// The dialog is posted to the UI thread, where Android requires views to be
				// created.
				A.getMain().runOnUiThread(new Runnable() {
					public void run() {
						String text = "";
						if (pointsCount > 0) {
							text += Loc.get(R.string.imported_x_points, String.valueOf(pointsCount)) + "\n";
						}
						if (tracksCount > 0) {
							text += Loc.get(R.string.imported_x_tracks, String.valueOf(tracksCount)) + "\n";
						}
		
						if (pointsCount == 0 && tracksCount == 0) {
							text += Loc.get(R.string.qei_no_data_imported);
						} 
		
						(new AlertDialog.Builder(A.getMain()))
							.setTitle(Loc.get(R.string.info))
							.setMessage(text)
							.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
					}
				});
			} else {
				A.getMain().runOnUiThread(new Runnable() {
					public void run() {
						(new AlertDialog.Builder(A.getMain()))
							.setTitle(Loc.get(R.string.error))
							.setMessage(Loc.get(R.string.qei_cannot_create_file_for_import))
							.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
					}
				});
			}
			Logger.w(TAG, "importMultiDataFile(" + filePath + ") finished time:" + (System.currentTimeMillis() - taime));
		} catch (Exception e) {
			Logger.e(TAG, "importMultiDataFile(" + filePath + ", " + premix + ", " + postfix + ", " + classItem + ", " + overwrite + ", " + gcPath + ")", e);
			finishImport(null);
			final String errorText = e.toString();
			A.getMain().runOnUiThread(new Runnable() {
				public void run() {
					(new AlertDialog.Builder(A.getMain()))
						.setTitle(Loc.get(R.string.error))
						.setMessage(errorText)
						.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
				}
			});
		}
	}
	
	
	/**
	 * import zoznamu waypointov
	 * @param wpts
	 * @param premix
	 * @param postfix
	 * @param classItem
	 * @param overwrite
	 */
	public static void importWaypoints(ArrayList<Waypoint> wpts, String premix, String postfix,  
			PoiCategory classItem, boolean overwrite) {
		// If a file cannot be created, nothing is written and no message is shown.
		if (createFilesToWrite(premix, postfix, classItem, overwrite)) {
			// tu sa zapise waypoint do POU file
			addWaypointToPouFile(wpts);
		
			finishImport(wpts);
		}
	}
	
	
	/**
	 * vytvorenie potrebnych suborov pre import
	 * @param premix
	 * @param postfix
	 * @param classItem
	 * @param overwrite
	 */
	private static boolean createFilesToWrite(String premix, String postfix, 
			PoiCategory classItem, boolean overwrite) {
		// sklad filov do ktoreho sa budu zapisovat
		filesToWrite = new Hashtable<Integer, String>();
		// sklad stavov vsetkych POU filov
		pouWritterFileStates = new Hashtable<String, PouWritterFileState>();
		
		// nasleduje rozdelenie do suborov
		if (classItem == null) {
			// default subor a subor pre kazdy typ kesky
			if (!createFileToWrite(null, premix, postfix, "default", "", TYPE_DEFAULT, overwrite))
				return false;
			
			// With no target category, one default file plus one file per cache type 0 to 13 is
			// prepared. The first failure stops and returns false, leaving the files made so far.
			for (int i = 0; i < 14; i++) {
				if (!createFileToWrite(null, premix, postfix, GeocachingData.getTypeAsString(i), 
						GeocachingData.getTypeAsString(i), i, overwrite))
					return false;
			}
		} else
			if (!createFileToWrite(classItem.filePath, premix, postfix, classItem.getName(), classItem.iconIdent, TYPE_DEFAULT, overwrite))
				return false;
		return true;
	}
	
	
	
	/**
	 * pripravi subor pre zapis
	 * @param filePathInput
	 * @param premix
	 * @param postfix
	 * @param name
	 * @param iconName
	 * @param type
	 * @param overwrite
	 * @return
	 */
	private static boolean createFileToWrite(String filePathInput, String premix, String postfix, String name, String iconName, int type, boolean overwrite) {
		// vypocitaj filePath
		String filePath;
		// Without a given path the name is built. For example, premix "a", postfix "b" and name
		// "default" give ROOT + "poi/a-b-default.pou".
		if (filePathInput != null && filePathInput.length() != 0)
			filePath = filePathInput;
		else
			filePath = FileSystem.ROOT + "poi/" + premix + "-" + postfix + "-" + name + ".pou";

		
		// skontroluj, ci subor existuje
		File file = new File(filePath);
		// An existing file is kept and written into unless overwrite is set. Otherwise it is
		// deleted, ignoring the delete result, and recreated empty.
		if (file.exists() && !overwrite) {
			// nastav do zoznamu
			filesToWrite.put(type, filePath);
		} else {
			// vymazat pred importom musim
			if (file.exists())
				file.delete();
			
			// vytvor novy prazdny subor
			if (!PouWritter.createEmptyPouFile(filePath, premix, postfix, name, iconName)) {
				Logger.e(TAG, "createFilesToWrite(" + filePath + "), error creating empty POU file!");
				return false;
			}
			
			filesToWrite.put(type, filePath);
		}
		// pridaj POUfile state
		pouWritterFileStates.put(filePath, new PouWritterFileState(filePath));
		return true;
	}
	

	/**
	 * metoda sa zavola, ked vznikne kolekcia bodov, ktore treba pridat k POU
	 * @param wpts
	 */
	private static void addWaypointToPouFile(ArrayList<Waypoint> wpts) {
		// pridaj pointy do filu
		try {
			// uloz do hashtable
			Hashtable<String, ArrayList<Waypoint>> wptsHash = new Hashtable<String, ArrayList<Waypoint>> ();
			
			for (int i = 0; i < wpts.size(); i++) {
				Waypoint wp = wpts.get(i);
				ArrayList<Waypoint> filePoints;
				String fileName = null;
				
				// definuj, kam nastavit waypoint
				if (wp.hasGeocachingData()) {
					// A cache type with no file of its own falls back to the default file. With
					// neither, the waypoint is logged and dropped.
					fileName = (String) filesToWrite.get(wp.geoCachingData.getType());
					if (fileName == null)
						fileName = (String) filesToWrite.get(TYPE_DEFAULT);
				} else {
					fileName = (String) filesToWrite.get(TYPE_DEFAULT);
				}
				
				// nemam do coho zapisovat
				if (fileName == null || fileName.length() == 0) {
					Logger.e(TAG, "addWaypointToPouFile(" + wp.getName() + "), not-possible to find correct file!");
					continue;
				}
			
				// pridaj do zoznamu
				filePoints = (ArrayList<Waypoint>) wptsHash.get(fileName);
				if (filePoints == null) {
					filePoints = new ArrayList<Waypoint>();
					wptsHash.put(fileName, filePoints);
				}
				filePoints.add(wp);
			}			

			
			// prejdi vsetky zapis do subroru spravnu kolekciu bodov
			Enumeration<String> enumeration = wptsHash.keys();
			while (enumeration.hasMoreElements()) {
				String name = enumeration.nextElement();
				ArrayList<Waypoint> filePoints = wptsHash.get(name);
				
				if (!PouWritter.addWaypointWithoutRestore(name, filePoints))
					pointsCount -= filePoints.size();
			}
		} catch (Exception e) {
			// One failure drops the rest of the batch with only a log entry.
			Logger.e(TAG, "addWaypointToPouFile(" + wpts.size() + ")", e);
		}
	}
	

	
	
	
	/**
	 * vytvori obnovenie a validaciu dat
	 */
	private static void finishImport(ArrayList<Waypoint> wpts) {
		if (filesToWrite != null && filesToWrite.size() != 0) {
			// Cleared first, so a second call does nothing until createFilesToWrite fills it
			// again.
			filesToWrite.clear();
			
			// priechod PouWritter Staty a uloz vsetkych
			Enumeration<String> enumeration = pouWritterFileStates.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				PouWritterFileState state = pouWritterFileStates.get(key);
				// obnov
				state.restore(true);
				
				// validuj este importovane waypointy
				if (wpts != null && wpts.size() > 0) {
					PoiCategory classItem = A.getPoiManager().getDatabaseCategoryPou(state.getFilePath());
					if (classItem != null) {
						for (Waypoint wp : wpts) {
							int index = classItem.findIndex(
									wp.getLocation().getLatitude(),
									wp.getLocation().getLongitude(),
									wp.getName());
							// Only waypoints found again by latitude, longitude and name are reset
							// to state 0. Others are skipped.
							if (index != -1)
								classItem.getWaypoints()[index].state = 0;
						}
						// natavi, ze tato tablka je nacitana
						classItem.setOnMapLoaded(true);
						// nastav ikonu tablky na mape
						classItem.setPoiMapItemVisible(true);
					}
				}
			}
			
			// vyprazdni zoznam stavov
			pouWritterFileStates.clear();
		}
	}
	
}
