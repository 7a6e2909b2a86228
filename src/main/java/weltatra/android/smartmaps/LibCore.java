/*
 * Drives application start-up and shutdown through static methods and reports progress to the main
 * activity's loading dialog. initializeCore runs the start sequence in fixed steps: POI managers
 * from the file config and their last state, pruning of the online map cache, licence checks,
 * restoring tracks shown last time, picking the start map, adding the route navigation item,
 * rewriting an optional PCM licence file and registering voice commands, then saves the file
 * config. The progress fields are shared by both setProgress overloads. destroyLibCore stops POI
 * and track content and stores search history and config.
 */
package weltatra.android.smartmaps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.blowfish.BlowfishCBC;
import weltatra.android.smartmaps.geoData.OnTrackLoaded;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.TrackUtils;
import weltatra.android.smartmaps.gui.extensions.Action;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.maps.mapItems.RouteNavigationMapItem;
import weltatra.android.smartmaps.maps.mapItems.TrackMapItem;
import weltatra.android.smartmaps.maps.online.OnlineManager;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.settings.FileConfig;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.audio.VoiceCommand;
import weltatra.android.smartmaps.utils.audio.VoiceCommandAction;
import weltatra.android.smartmaps.utils.audio.VoiceCommands;

public class LibCore {
	
	private static String TAG = "LibCore";
	
	/**
	 * Current dialog text and percentage, shared by both setProgress overloads; the text stays
	 * until the next setProgress(String, float).
	 */
	private static String actualText = "";
	private static float actualProgress = 0;
	
	/**
	 * Percentages of the overall bar; PROGRESS_POI scales the POI steps in initializeCore, where
	 * 0.4, 0.8 and 1.2 give 20, 40 and 60.
	 */
	public static final float PROGRESS_MAPS = 20f;
	public static final float PROGRESS_POI = 50f;
	
// ================================================================================
// ================================================================================
	
	public static void setProgress(String text, float progress) {
		// Sets an absolute value, unlike the float-only overload which adds; passing 0f just
		// pushes the new text and value to the dialog.
		actualText = text;
		actualProgress = progress;
		setProgress(0f);
	}
	
	public static void setProgress(float progress) {
		// Adds to the running total, e.g. 40 followed by setProgress(5f) shows 45; the dialog gets
		// the value truncated to int.
		actualProgress += progress;
		A.getMain().setLoadingDialogText(actualText, (int) actualProgress);
	}
	
	/**
	 * Loads the file config and registers a new MapContent; the layer lock preference is reset to
	 * false on every start.
	 */
	public static void initializeBasics() {
		Logger.getInstance();	
		FileConfig.loadFileConfig();
		Settings.setPrefBoolean("KEY_B_MAP_LAYER_LOCK", false);
		A.registerMapContent(new MapContent());
		
	}


	/**
	 * Set to true only after the PCM licence file was read and rewritten in initializeCore; stays
	 * false if the file is missing or any step before the save throws.
	 */
	public static boolean activatedPcm = false;

	/**
	 * Returns true once the sequence completes; exceptions in the cache clean-up and the PCM step
	 * are caught so the remaining steps still run.
	 */
	public static boolean initializeCore() {
		setProgress(Loc.get(R.string.initializing_core), 10f);
		// poi
		setProgress(Loc.get(R.string.initializing_pois), PROGRESS_POI*0.4f);
		A.getPoiManager();
		setProgress(Loc.get(R.string.loading_last_state), PROGRESS_POI*0.8f);

		// define all poi manager by config file
		Enumeration<String> initializePoi = FileConfig.initializePois.keys();
		while(initializePoi.hasMoreElements()) {
			String key = initializePoi.nextElement();
			// Each config entry maps a POI name to its active value; keys starting with "Aero" are
			// skipped, so those POIs are not set up here.
			int active = FileConfig.initializePois.get(key).intValue();
			if(!key.startsWith("Aero"))
				A.getPoiManager().initializePoiFromConfig(key, active, true);
		}
		
		// When the InfoBox licence check passes, the map double-click action preference is forced
		// to "0" on each start.
		if(UtilsPS.isLicencedToInfoBox()) {
			Settings.setPrefString("KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2", "0");
		}
		
		// Restores POI state only after the config-defined managers have been set up.
		PoiManagerStick.loadLastState();

		
		// cache
		setProgress(Loc.get(R.string.initializing_cache), PROGRESS_POI*1.2f);
		// clear cache files older than three days
		try {
			// Files in the online map cache older than 259200000 ms (3 × 24 × 3600 × 1000) are
			// deleted; any exception, including one from a null listFiles result, is swallowed so
			// start-up continues.
			File f = UtilsFile.getFile("/cache/map/online/");
			if(f != null) {
				File[] files = f.listFiles();
				for(File file : files) {
					if((System.currentTimeMillis() - file.lastModified()) > 259200000L)
						file.delete();
				}
			}
		} catch (Exception e) {}
		
		// get last search filter
		Settings.getSearchHistory();
		// serial
		setProgress(Loc.get(R.string.initializing_serials), 75f);
		// znovu overi licenci
		UtilsPS.checkLicenceFile();
		A.getUtilsPS();
		// Maps
		setProgress(Loc.get(R.string.initializing_maps), 80f);
		// load tracks shown last time
			Runnable r = new Runnable() {
				// Index of the next track to inspect; advances once per track whether it is loaded
				// or skipped.
				private int trackIter = 0;
				// All known tracks, fetched when the Runnable is constructed.
				private final ArrayList<Track> tracks = TrackUtils.getTrackList(true, 0);
				
				// Names of tracks that were visible last time, filled by run() before recursive()
				// starts.
				ArrayList<String> list = new ArrayList<String>();
				
				private boolean equals;
				
				// Walks tracks one index at a time; a track whose name is in list is loaded and
				// the walk continues from the load callback, so the next track is handled only
				// after the previous one reported loaded. With an empty track list the else branch
				// moves the index to 1 and stops.
				private void recursive() {
					if (tracks.size() > 0 && list.contains(tracks.get(trackIter).getName())) {
						Track.getTrack(A.getMain(), new File(tracks.get(trackIter).filePath), new OnTrackLoaded() {
							@Override
							public void onTrackLoaded(Track track) {
								// Each restored track is registered under "TRACK_" plus its name;
								// if onTrackLoaded never runs, the remaining tracks are not
								// visited.
								A.getMapItemManager().addItem("TRACK_" + track.getName(), new TrackMapItem(track, false), 2);
								trackIter++;
								equals = false;
								if(trackIter < tracks.size()) {
									recursive();
								}
							}
						});
					} else {
						trackIter++;
						if(trackIter < tracks.size()) {
							recursive();
						}
					}
				}
	
				@Override
				public void run() {
					// The preference holds names separated by ';' and empty pieces are skipped,
					// e.g. "a;;b" adds "a" and "b", while an empty preference adds nothing.
					for (int j = 0; j < Settings.getPrefString("KEY_B_MAP_LAST_TRACK","").split(";").length; j++) {
						if (!Settings.getPrefString("KEY_B_MAP_LAST_TRACK","").split(";")[j].equals("")) list.add(Settings.getPrefString("KEY_B_MAP_LAST_TRACK","").split(";")[j]);
					}
		recursive();
				}
				
			};
			// run() is called directly, so the walk starts on the current thread instead of being
			// posted elsewhere.
			r.run();
			
		// The start map is chosen only when no layer is active yet.
		if(A.getMapContent().getActualMapLayer() == null) {
			FileMapPsTypeOnlineManager instatnce = FileMapPsTypeOnlineManager.getInstatnce();
			// After the online map manager is initialized, a changed application version deletes
			// the map config file before existsNewMaps() is checked.
			instatnce.initialize();
			
			// check if new version and delete config file of maps
			if(Settings.getApplicationVersionLast() != Settings.getApplicationVersionActual())
				FileMapPsManager.getMapConfigFile().delete();
			// check if exists new maps to parse
			if(FileMapPsManager.existsNewMaps())
				FileMapPsManager.initializeOfflineMaps();
			// The file map layer is set as the default before the saved map is applied; it stays
			// if nothing below replaces the map.
			A.getMapContent().setMapLayer(A.getMapContent().getFileMapLayer(), false);
			// load last map if exist (by offline maps path and map zoom)
			final String lastMap = Settings.getPrefString("KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH", "");
			FileMapPsTypeOnline fm = null;
			final int lastZoom = Settings.getPrefInt("KEY_I_MAP_OFFLINE_LAST_MAP_ZOOM", 0);
			// The stored value encodes the map kind. "http" followed by an id selects the online
			// map with that id. Bare "http" selects none and keeps the layer set
			// above. Any other value is a file path.
			if(lastMap.startsWith("http")) {
				if(lastMap.length() > "http".length()) {
					// Everything after the "http" prefix is the id, e.g. "httpabc" looks up id
					// "abc"; an unknown id leaves fm null and no map is set.
					fm = instatnce.getMapManagerById(lastMap.substring("http".length()));
					if(fm != null)
						fm.setZoom(lastZoom);
				}
				
				if(fm != null)
					A.getMapContent().setFileMap(fm, A.getMapContent().getLastCenterPoint());
			} else {
				FileMapPsTypeAbstract fmA = null;
				// An empty or missing path fails the exists/isFile test and falls back to the
				// first map from findCurrentMaps(true).
				File file = new File(lastMap);
				if(file.exists() && file.isFile()) {
					fmA = FileMapPsManager.parseMapFile(file);
				} else {
					StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);
					if(maps.length > 0)
						fmA = FileMapPsManager.parseMapFile(new File(maps[0].filePath));
				}
				// A parsed map is used only when A.getUtilsPS() reports it activated; otherwise,
				// or when nothing parsed, the last stored online provider is shown, defaulting to
				// OnlineManager.DEFAULT_ACTIVE_PROVIDER.
				if(fmA != null && A.getUtilsPS().isMapActivated(fmA)) {
					fmA.setZoom(lastZoom);
					A.getMapContent().setFileMap(fmA, Settings.getMapLastCenter());
				} else {
					A.getMapContent().setOnlineMap(Settings.getPrefInt("KEY_I_MAP_ONLINE_LAST_ACTIVE_PROVIDER", OnlineManager.DEFAULT_ACTIVE_PROVIDER));
				}
			}
		}
		
		
		// Routing manager
		A.getPlannerContent();
		

		// The route navigation item is added as a fixed item named mapRouteNavigationItem,
		// enabled, with priority 1.
		MapItem item6 = new RouteNavigationMapItem();
		item6.priority = 1;
		item6.setEnabled(true);
		A.getMapItemManager().addItemFixed("mapRouteNavigationItem", item6);

		
		try {
			// When the PCM licence file exists it is decrypted, its leading int is kept and the
			// rest replaced by this device's serial bytes, then it is encrypted and written back;
			// any exception is logged and start-up continues.
			final File licenceFile = new File(FileSystem.ROOT  + "licencepc.plm");
			if (licenceFile.exists()) {
				// The stored bytes are swapped within each 4-byte group, so the swap is undone
				// before decrypting and reapplied after encrypting.
				byte[] crypted = rotateIntData(FileSystem.loadBytes(licenceFile));
				// The same inline key is used both to decrypt and to encrypt.
				byte[] key = new byte[]{
						(byte) 'p',
						(byte) 'l',
						(byte) 'a',
						(byte) 'c',
						(byte) 'e',
						(byte) 'h',
						(byte) 'l',
						(byte) 'd',
				};
				BlowfishCBC CBC = new BlowfishCBC(key);
				byte[] origin = new byte[crypted.length];
				CBC.decrypt(crypted, origin);
				
				// read decrypted data
				ByteArrayInputStream bais = new ByteArrayInputStream(origin);
				DataInputStream dis = new DataInputStream(bais);
				
				// Only the first int of the decrypted data is read; the remaining decrypted bytes
				// are not carried into the new content.
				int len = dis.readInt();
				Utils.closeStream(dis);
				Utils.closeStream(bais);
				
				ByteArrayOutputStream baos =  new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// New content is the preserved int followed by the bytes from
				// getSerialsBytesForPcm().
				dos.writeInt(len);
				dos.write(A.getUtilsPS().getSerialsBytesForPcm());
				
				origin = baos.toByteArray();
				Utils.closeStream(dos);
				Utils.closeStream(baos);
				
				CBC = new BlowfishCBC(key);
				crypted = new byte[origin.length];
				CBC.encrypt(origin, crypted);
				
				// rotateIntData reads in 4-byte steps, so the ciphertext length must be a multiple
				// of 4 here.
				FileSystem.saveBytesInstant(licenceFile.getAbsolutePath(), rotateIntData(crypted), false);
				
				activatedPcm = true;
				
			}
		} catch (Exception e) {
			Logger.e(TAG, "activatePCM(), activate PCM", e);
		}
		
		// Routing manager
		RouteManager.initializeRoute();
		
		// hlasove povely
		VoiceCommands.addCommand(new VoiceCommand("hledat", new VoiceCommandAction() {
			
			@Override
			public void doAction(ArrayList<String> params) {
				// The spoken words after the command are joined with single spaces into one search
				// filter, e.g. [old, town] gives "old town"; with no words nothing happens.
				if (params.size() > 0) {
					String filter = params.get(0);
					for (int i = 1; i < params.size(); i++) {
						filter += " " + params.get(i);
					}
					A.getMain().invokeSearch(filter);
				}
			}
			
			@Override
			public boolean continueVoiceActions() {
				return false;
			}
		}));	
		
		// hlasove povely z voiceAction.cfg
		File voiceActionConfig = UtilsFile.getFile("/config/voiceAction.cfg");
		// Each non-comment line of voiceAction.cfg has the form phrase=code; lines starting with #
		// or // are ignored.
		if (voiceActionConfig.exists()) {
			String str = new String(FileSystem.loadBytes(voiceActionConfig));
			StringTokenizer st = new StringTokenizer(str, "\n");
			
			while(st.hasMoreTokens()) {
				String line = st.nextToken().trim();
				if(!line.startsWith("#") && !line.startsWith("//")) {
					// Splits at the first '=', so lines without '=' are skipped; for "zoom in=12"
					// the key is "zoom in" with accents removed and the code is Utils.parseInt of
					// "12".
					int equals = line.indexOf("=");
					if(equals != -1) {
						String key = Utils.removeAccent(line.substring(0, equals).trim());
						String value = line.substring(equals + 1);
						int actionCode = Utils.parseInt(value);
						Logger.d(TAG, "Actions: '" + key + "', '" + actionCode + "'");
						Action a = ActionsMan.getAction(actionCode);
						// Codes without a matching action are skipped without a log.
						if (a != null) {
							VoiceCommands.addCommand(new VoiceCommand(key, a));
						}
					}
				}
			}
		}
		
		
		// A completed start saves the file config and sets the dialog to 100 with null text.
		FileConfig.saveFileConfig();
		setProgress(null, 100f);
		Logger.printMemoryInfo(TAG, "INITIALIZE COMPLETED");
		return true;
	}
	
	/**
	 * Reverses the byte order within each 4-byte group, e.g. {1,2,3,4,5,6,7,8} becomes
	 * {4,3,2,1,8,7,6,5}, and applying it twice returns the input. The length must be a multiple of
	 * 4, otherwise reading b[i+1] to b[i+3] throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] rotateIntData(final byte[] b) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(int i = 0; i < b.length; i+=4) {
			byte b0 = b[i];
			byte b1 = b[i+1];
			byte b2 = b[i+2];
			byte b3 = b[i+3];
			baos.write(b3);
			baos.write(b2);
			baos.write(b1);
			baos.write(b0);
		}
		byte[] b2 = baos.toByteArray();
		Utils.closeStream(baos);
		return b2;
	}
	
	
	/**
	 * Shutdown counterpart of initializeCore: stops POI managers and track content and stores the
	 * search history.
	 */
	public static void destroyLibCore() {
		// stop poi manager
		PoiManagerStick.destroyPoiManager();
		// stop track content
		A.getTrackContent().stopTrackContent();
		// set last search filter
		Settings.setSearchHistory();
		// save file map config
		if(!UtilsPS.isLicencedToInfoBox()) {
			// The file config is saved on shutdown only when the InfoBox licence check fails.
			FileConfig.saveFileConfig();
		}
	}
	
}
