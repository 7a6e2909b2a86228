/*
 * Holds the static navigation configuration. It maps route criterion codes to label resources,
 * defines recompute, sound-timing and turn-angle constants, loads user navigation settings from
 * preferences, and resolves voice sounds. refreshSettings runs once from the static initializer
 * and again whenever it is called. Each run opens the selected voice zip, records its entries and
 * reloads the setting flags. getSoundFilePath then extracts a named sound from that zip into a
 * per-voice cache folder and reuses the cached file on later calls, and playSound hands the
 * resulting path to the audio service. The static fields soundsFile, soundCacheDir and
 * soundFileEntries are used only while soundsReady is true.
 */
package weltatra.android.smartmaps.geoData.route;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.audio.AudioPlayService;

public class RouteConfig {

	private static final String TAG = "RouteConfig";
	
	/**
	 * Holds the result of the latest initNavigationSounds call. While it is false,
	 * getSoundFilePath returns null before reading soundCacheDir or soundFileEntries.
	 */
	private static boolean soundsReady;

	// route criteria
	public static final int CRITERIUM_CAR_SHORTEST = 1;
	public static final int CRITERIUM_CAR_FASTEST = 3;
	public static final int CRITERIUM_CAR_ECONOMY = 4;
	public static final int CRITERIUM_CYCLE_LESS = 11;
	public static final int CRITERIUM_CYCLE_MORE = 13;
	public static final int CRITERIUM_CYCLE_ROAD_BIKE = 17;
	public static final int CRITERIUM_CYCLE_PREFERED = 18;
	public static final int CRITERIUM_PEDESTRIAN = 21;
	public static final int CRITERIUM_PEDESTRIAN_TOURIST = 22;
	public static final int CRITERIUM_WATER_TRACKS = 43;
	public static final int CRITERIUM_WINTER_TRACKS = 41;
	public static final int CRITERIUM_AERO_TRACKS = 45;
	/**
	 * Maps each criterion code to the string resource for its label. CAR_SHORTEST and PEDESTRIAN
	 * share the same shortest label, and an unlisted code gives null from get.
	 */
	public static final Hashtable<Integer, Integer> CRITERIUM_TEXT;
	static {
		CRITERIUM_TEXT = new Hashtable<Integer, Integer>();
		CRITERIUM_TEXT.put(CRITERIUM_CAR_SHORTEST, R.string.shortest);
		CRITERIUM_TEXT.put(CRITERIUM_CAR_FASTEST, R.string.fastest);
		CRITERIUM_TEXT.put(CRITERIUM_CAR_ECONOMY, R.string.economic);
		CRITERIUM_TEXT.put(CRITERIUM_CYCLE_LESS, R.string.less_cycleroads);
		CRITERIUM_TEXT.put(CRITERIUM_CYCLE_MORE, R.string.more_cycleroads);
		CRITERIUM_TEXT.put(CRITERIUM_CYCLE_ROAD_BIKE, R.string.road_bike);
		CRITERIUM_TEXT.put(CRITERIUM_CYCLE_PREFERED, R.string.cycle_transit);
		CRITERIUM_TEXT.put(CRITERIUM_PEDESTRIAN, R.string.shortest);
		CRITERIUM_TEXT.put(CRITERIUM_PEDESTRIAN_TOURIST, R.string.turistics);
		CRITERIUM_TEXT.put(CRITERIUM_WATER_TRACKS, R.string.water);
		CRITERIUM_TEXT.put(CRITERIUM_WINTER_TRACKS, R.string.ski);
		CRITERIUM_TEXT.put(CRITERIUM_AERO_TRACKS, R.string.air);
	}
	
	public static final String MAP_ROUTE_ITEM = "mapRouteItem";
	
	// actual computed route file path
	public static final String TEMP_ROUTE_FILE = FileSystem.ROOT + "routes/_actual_route.nav";
	
	// max time between recomputing of route
	public static final long MAX_RECOMPUTE_EVERY_MILISEC = 5 * 1000;
	
	// end crossing point should be radius max 100 meters
	public static final float MAX_DISTANCE_TO_SECOND_CROSS = 100f;
	
	// user settings
	public static boolean SETTINGS_AUTOMATIC_RECOMPUTE;
	/**
	 * Stored as a float but parsed from an integer preference string. refreshSettings raises any
	 * value below 50 to 50.
	 */
	public static float SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE;
	public static boolean SETTINGS_CHECK_SPEED_LIMITS;
	public static boolean SETTINGS_AUTOMATIC_ZOOM;
		
	// time between sounds in milliseconds
	protected static final int[] SOUND_PLAY_TIMES = { 3000, 7000, 20000 };	
	// time between sounds for targets in milliseconds
	protected static final int[] SOUND_PLAY_TIMES_TARGETS = { 3000, 30000 };
	// reduction of time between sounds, in milliseconds
	protected static final int SOUND_TIME_REDUCTION = 1000;	
	// distances in meters where sounds will be played - ascending order
	protected static final int[] SOUND_DISTANCES = { 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 600, 700, 800, 900, 1000, 2000, 5000 };	
	
	// turn angle limits
	protected static int ANGLE_NO_MAX = 30;
	protected static int ANGLE_SLIGHT_MAX = 65;
	protected static int ANGLE_REGULAR_MAX = 120;
	protected static int ANGLE_HARD_MAX = 165;
	/**
	 * Thirty seconds in milliseconds, 30 * 1000 = 30000.
	 */
	public final static long MAX_OUT_OF_TRACK_SOUND = 30 * 1000;
	
	
	// voice sounds
	public static final String SOUND_NAVIGATION_IS_READY = "navigation ready";
	public static final String SOUND_OUT_OF_PATH = "out of path";
	public static final String SOUND_ROUTE_RECOMPUTED = "route recomputed";
	public static final String SOUND_METERS = "meters";
	public static final String SOUND_DESTINATION = "destination";
	public static final String SOUND_SEMIDESTINATION = "semidestination";
	public static final String SOUND_THEN = "then";
	public static final String SOUND_REACHED_SEMIDESTINATION = "reached semidestination";
	public static final String SOUND_REACHED_DESTINATION = "reached destination";
	
	/**
	 * The open voice zip. Each successful initNavigationSounds call replaces it and then closes
	 * the previous one.
	 */
	private static ZipFile soundsFile;
	/**
	 * Ends with the voice index and a slash, for example ROOT + "cache/sounds/1/", so sounds
	 * extracted from different voice zips never share a file.
	 */
	private static String soundCacheDir;
	private static ArrayList<ZipEntry> soundFileEntries;
	
	/**
	 * Keys are the SOUND_DISTANCES values plus 0, which maps to an empty name.
	 */
	protected static final Hashtable<Integer, String> SOUND_DISTANCES_NAME;
	static {
		SOUND_DISTANCES_NAME = new Hashtable<Integer, String>();
		SOUND_DISTANCES_NAME.put(0, "");
		SOUND_DISTANCES_NAME.put(50, "dist 050m");
		SOUND_DISTANCES_NAME.put(100, "dist 100m");
		SOUND_DISTANCES_NAME.put(150, "dist 150m");
		SOUND_DISTANCES_NAME.put(200, "dist 200m");
		SOUND_DISTANCES_NAME.put(250, "dist 250m");
		SOUND_DISTANCES_NAME.put(300, "dist 300m");
		SOUND_DISTANCES_NAME.put(350, "dist 350m");
		SOUND_DISTANCES_NAME.put(400, "dist 400m");
		SOUND_DISTANCES_NAME.put(450, "dist 450m");
		SOUND_DISTANCES_NAME.put(500, "dist 500m");
		SOUND_DISTANCES_NAME.put(600, "dist 600m");
		SOUND_DISTANCES_NAME.put(700, "dist 700m");
		SOUND_DISTANCES_NAME.put(800, "dist 800m");
		SOUND_DISTANCES_NAME.put(900, "dist 900m");
		SOUND_DISTANCES_NAME.put(1000, "dist 01km");
		SOUND_DISTANCES_NAME.put(2000, "dist 02km");
		SOUND_DISTANCES_NAME.put(5000, "dist 05km");
	}
	
	protected static final String[] SOUND_CROSS_CIRCLE_EXIT = {"turn circle 1", "turn circle 2", "turn circle 3", "turn circle 4",
			"turn circle 5", "turn circle 6", "turn circle 7", "turn circle 8", "turn circle 9", "turn circle 10" };
	
	protected static final int[] IMAGE_CROSS_CIRCLE_EXIT = { R.drawable.navigation_rightexit1, R.drawable.navigation_rightexit2, R.drawable.navigation_rightexit3,
			R.drawable.navigation_rightexit4, R.drawable.navigation_rightexit5, R.drawable.navigation_rightexit6  };
	
	static {
		// Runs when the class is first loaded, after the tables above are filled, so settings and
		// the voice zip are ready before any member is used.
		refreshSettings();
	}
	
	/**
	 * Re-reads every preference-backed value and reopens the voice zip, so call it again after
	 * navigation settings or the voice choice change. Automatic recompute stays off whenever
	 * PlannerContent.isEnableUnplan() is true, whatever the preference says.
	 */
	public static void refreshSettings() {
		soundsReady = initNavigationSounds();
		SETTINGS_AUTOMATIC_RECOMPUTE = Settings.getPrefBoolean("KEY_B_NAVIGATION_RECOMPUTE_AUTO", true)
			&& !PlannerContent.isEnableUnplan();
		SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE = Utils.parseInt(Settings.getPrefString(
				"KEY_B_NAVIGATION_RECOMPUTE_DISTANCE", "50"));
		// A stored value such as "20" becomes 50 here and is written back, so the preference
		// itself is corrected too.
		if (SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE < 50f) {
			SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE = Utils.parseInt("50");
			Settings.setPrefString("KEY_B_NAVIGATION_RECOMPUTE_DISTANCE", String.valueOf(SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE));
		}
		SETTINGS_CHECK_SPEED_LIMITS = Settings.getPrefBoolean("KEY_B_NAVIGATION_CHECK_SPEED_LIMITS", true);
		SETTINGS_AUTOMATIC_ZOOM = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_AUTOZOOM", true);
	}
	
	/**
	 * Does nothing when getSoundFilePath returns null, which happens when sounds are disabled or
	 * not ready, the entry is missing, or extraction fails.
	 */
	public static void playSound(String sound) {
		String soundFilePath = getSoundFilePath(sound);
		if (soundFilePath != null) {
			Intent playSoundIntent = new Intent(A.getApp(), AudioPlayService.class);
			playSoundIntent.putExtra("EXTRA_FILEPATHS", soundFilePath);
			A.getApp().startService(playSoundIntent);
		}
	}
	
	/**
	 * Accepts a sound name such as "meters", or a path that is already under soundCacheDir and
	 * ends in ".ogg", which is returned unchanged. A name resolves to soundCacheDir + name +
	 * ".ogg". An existing non-empty file there is reused. Otherwise the zip entries are scanned
	 * for one whose full name equals name + ".ogg", and that entry is extracted to the cache path.
	 * Returns null when nothing matches or any exception occurs.
	 */
	public static String getSoundFilePath(String sound) {
		// return quick, if sounds are not ready
		if (!soundsReady || sound == null || !Settings.getPrefBoolean("KEY_B_NAVIGATION_SOUNDS_ENABLED", true)) {
			return null;
		}
		// return quick, if sound is already a path to file
		if (sound.startsWith(soundCacheDir) && sound.endsWith(".ogg"))
			return sound;
		
		String soundName = sound + ".ogg";
		String soundPath = soundCacheDir + soundName;

		File fout = new File(soundPath);
		if (fout.exists()) {
			// A zero-length cache file is deleted so the extraction below can write it afresh
			// rather than returning an empty sound.
			if (fout.length() > 0)
				return soundPath;
			else
				fout.delete();
		}

		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			for (int i = 0, size = soundFileEntries.size(); i < size; i++) {
				if (soundName.equals(soundFileEntries.get(i).getName())) {
					inStream = soundsFile.getInputStream(soundFileEntries.get(i));
					
					// The whole entry is read into memory before the output file is created, so a
					// failed read leaves no partial cache file.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int c;
					while ((c = inStream.read()) != -1) {
						out.write(c);
					}
					
					fileOutputStream = new FileOutputStream(new File(soundPath));
					fileOutputStream.write(out.toByteArray());
					fileOutputStream.flush();
					
					// Returning from inside try still runs the finally block, which closes both
					// streams.
					return soundPath;
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, "getSoundFilePath(" + soundName + ")", ex);
		} finally {
			Utils.closeStream(inStream);
			Utils.closeStream(fileOutputStream);
		}
		return null;
	}
		
	/**
	 * First migrates older voice preference values: "stepan" becomes "0", and "zuzka" becomes "1"
	 * when more than one voice zip exists, otherwise "0". It then opens the zip at that index
	 * among the zip files in the voice folder. Returns false when there is no zip or an
	 * IOException occurs.
	 */
	private static boolean initNavigationSounds() {
		try  {
			// workaround for previous settings
			if (Settings.getPrefString("KEY_S_NAVIGATION_VOICE", "0").equalsIgnoreCase("stepan"))
				Settings.setPrefString("KEY_S_NAVIGATION_VOICE", "0");
			if (Settings.getPrefString("KEY_S_NAVIGATION_VOICE", "0").equalsIgnoreCase("zuzka")) {
				if (FileSystem.getFiles(FileSystem.ROOT + "voice/", "zip").length > 1)
					Settings.setPrefString("KEY_S_NAVIGATION_VOICE", "1");
				else
					Settings.setPrefString("KEY_S_NAVIGATION_VOICE", "0");
			}

			File[] voices = FileSystem.getFiles(FileSystem.ROOT + "voice/", "zip");
			// The index is a position in the array from FileSystem.getFiles. For example, "1" with
			// two zips picks the second, and "3" with two zips falls back to 0 below.
			int rightVoice = Integer.parseInt(Settings.getPrefString("KEY_S_NAVIGATION_VOICE", "0"));
			if (voices.length < 1)
				return false;
			else if (rightVoice >= voices.length)
				rightVoice = 0;
			
			File soundZipFile = voices[rightVoice];
			if (!soundZipFile.exists())
				return false;
			ZipFile previousSoundsFile = soundsFile;
			// The new zip is opened before the old one is closed, so if opening throws, soundsFile
			// still refers to the previous zip.
			soundsFile = new ZipFile(soundZipFile, ZipFile.OPEN_READ);
			Utils.closeStream(previousSoundsFile);
			
			soundCacheDir = FileSystem.ROOT + "cache/sounds/" + rightVoice + "/";
			new File(soundCacheDir).mkdirs();
			
			// A fresh list is built so that entries from a previously opened voice are not kept.
			soundFileEntries = new ArrayList<ZipEntry>();
			Enumeration<? extends ZipEntry> voiceEntries = soundsFile.entries();
			while (voiceEntries.hasMoreElements()) {
				soundFileEntries.add(voiceEntries.nextElement());
			}
		} catch (IOException ex) {
			Logger.e(TAG, "initNavigationSounds()", ex);
			return false;
		}
		return true;
	}
	
	public static boolean isSoundReady() {
		return soundsReady;
	}
	
	/**
	 * Vrati cislo pre zooom v zavislosti od rychlosti
	 * @param speed bude v m/s
	 */
	public static int getZoomValueForSpeed(float speed) {
		// Speed is in m/s. The bands end at 40 km/h (11.111112 m/s), 70 km/h (about 19.44 m/s) and
		// 110 km/h (about 30.56 m/s). For example, 25 m/s (90 km/h) fails the first two tests,
		// passes the third and returns 100000.
		if (speed < 11.111112f) {
			return 10000;
		} else if (speed < (70f / 3.6f)) {
			return 20000;				
		} else if (speed < (110f / 3.6f)) {
			return 100000;				
		} else {
			return 300000;				
		}
	}
}
