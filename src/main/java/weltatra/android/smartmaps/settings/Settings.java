/*
 * Holds the app's settings: preference key names, their default values and the codes they may
 * take, plus static helpers that read and write the default SharedPreferences. Every typed getter
 * returns its given default, and every setter does nothing, when A.getApp() returns null; each
 * setter commits at once. Beyond plain preferences, the class derives menu button colours from one
 * stored colour and caches the UI language code. It also loads and saves the search history file
 * into SearchProvider.lastFounded, stores the last known location and map centre, applies
 * fullscreen mode and holds a screen wake lock. Static state shared across calls includes the
 * current activity, the cached language code, the wake lock and the wgs location, which
 * getMapLastCenter sets and getSearchHistory passes to each new Waypoint.
 */
package weltatra.android.smartmaps.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.SearchActivity;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.SearchProvider;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsColor;
import weltatra.android.smartmaps.utils.UtilsFile;

/**
 * Every member is static, so the class is used without instances, and its mutable statics are
 * shared by every caller in the process.
 */
public class Settings {

	/**
	 * Log tag, also used as the provider name of the Location objects built by
	 * getLastKnownLocation and getMapLastCenter.
	 */
	private static final String TAG = "Settings";

	/**
	 * Set through setCurrentActivity. getCurrentActivity falls back to A.getMain() when this is
	 * null, but enableWakeLock and disableWakeLock read this field directly to reach the window,
	 * so a window flag is only changed once an activity has been set.
	 */
	private static Activity currentActivity;
	
	
	public static final boolean DEFAULT_NAVIGATION_MODE_PLASTIC = false; 
		
	/**
	 * Default values for Settings
	 */
	public static final String DEFAULT_GUIDING_WALKED_POINT_DISTANCE = "100";
	public static final boolean DEFAULT_MAP_SERVICE_POI_ITEMS_HIDE = false;
	public static final int DEFAULT_ITINERARE_SORT_TYPE = 2;
	public static final int DEFAULT_TRACK_SORT_TYPE = 2;
	public static final int DEFAULT_PLANNER_SORT_TYPE = 2;
	public static final int DEFAULT_POI_SORT_TYPE = 1;
	public static final boolean DEFAULT_GUIDING_COMPASS_SOUNDS = false;
	public static final boolean DEFAULT_MAP_DOUBLE_SIZED = false;
	/**
	 * Resolution multipliers: the default 1.75 equals VALUE_TWO_TIMES, and the named steps run 1,
	 * 1.75, 2.5, 3.5, so the factor is not the multiple its name gives.
	 */
	public static final float DEFAULT_MAP_MULTIPLE_SIZED = 1.75F;
	public static final float VALUE_FOUR_TIMES = 3.5F;
	public static final float VALUE_THREE_TIMES = 2.5F;
	public static final float VALUE_TWO_TIMES = 1.75F;
	public static final float VALUE_ONE_TIME = 1F;
	public static final boolean DEFAULT_SHOW_STARTUP_MENU = true;
	public static final boolean DEFAULT_START_GPS_AUTOMATICALLY = true;
	public static final boolean DEFAULT_GOOGLE_DEFAULT_ADDRESS_SEARCH = false;
	public static final boolean DEFAULT_ENABLE_ADVERTISEMENT = true;
	/**
	 * Not final, unlike most defaults here, so any code can change it at runtime and every later
	 * reader sees the new value.
	 */
	public static boolean HIDE_SETTINGS_ADVERTISEMENTS = true;
	public static final String DEFAULT_GPS_COMPASS_SPEED_LIMIT = "5";
	public static final boolean DEFAULT_FULLSCREEN = false;
	/**
	 * VALUE_FIRST_RUN is a compile-time constant (99), so this forward reference is inlined and is
	 * already set when the class initializes; 99 lies outside the storage codes 0 (internal) and 1
	 * (external).
	 */
	public static final int DEFAULT_KEY_S_DEFAULT_STORAGE = Settings.VALUE_FIRST_RUN;
	/**
	 * String.valueOf(0.0) gives "0.0"; setAltitudeCorrection reads this as a string preference and
	 * parses it back to 0.0.
	 */
	public static final String DEFAULT_GPS_ALTITUDE_MANUAL_CORRECTION = String.valueOf(0.0);
	public static final boolean DEFAULT_MAP_LEFTHANDED = false;
	/**
	 * Not final: the default itself can be reassigned at runtime, which changes what later
	 * getPrefBoolean calls fall back to.
	 */
	public static boolean DEFAULT_MAP_SHOW_SCALE = true;
	public static final boolean DEFAULT_GPS_BLUETOOTH_ENABLED = false;
	public static final boolean DEFAULT_MAP_FLOW_MOVE = false;
	/**
	 * Not final like DEFAULT_MAP_SHOW_SCALE, so the fallback seen by callers can change while the
	 * app runs.
	 */
	public static boolean DEFAULT_MAP_SIMPLE_MULTI_TOUCH = false;
	public static final boolean DEFAULT_SCREEN_LOCK_ROTATE = false;
	public static final int DEFAULT_APP_LAUNCH_NUMBER = 1;
	/**
	 * Kept as a string, not an int, and not final, so it can be reassigned at runtime.
	 */
	public static String DEFAULT_MAIN_QUICK_MENU_ITEM_COUNT = "4";
	public static final boolean DEFAULT_MAP_CENTERING = true;
	public static final boolean DEFAULT_NIGHT_MODE_ENABLED = false;

	public static final boolean DEFAULT_ROUTE_USE_FIRST_CLASS_ROADS = true;
	public static final boolean DEFAULT_ROUTE_USE_PAYED_ROADS = true;
	public static final String DEFAULT_ROUTE_PATH_WIDTH = "10";
	/**
	 * Colour defaults are packed ARGB ints; for example, this one has alpha 255, red 0, green 254
	 * and blue 244.
	 */
	public static final int DEFAULT_ROUTE_PATH_COLOR = Color.argb(255, 0, 254, 244);
	/**
	 * Alpha 200 makes the default track colour partly transparent, unlike the fully opaque route
	 * and plan defaults.
	 */
	public static final int DEFAULT_TRACK_SHOW_TRACK_COLOR = Color.argb(200, 0, 0, 255);
	/**
	 * Stored in text form, derived from GeoFileStyle's default line width, so it matches the
	 * string-typed width preferences.
	 */
	public static final String DEFAULT_TRACK_SHOW_TRACK_WIDTH = String.valueOf(GeoFileStyle.DEFAULT_LINE_WIDTH);
	public static final int DEFAULT_PLAN_SHOW_PLAN_COLOR = Color.argb(255, 0, 0, 244);
	public static final String DEFAULT_PLAN_SHOW_PLAN_WIDTH = "5";
	/**
	 * Parses to alpha 204 (0xcc), red 255, green 129 and blue 6; the getColorButtons* helpers
	 * derive their shades from these channels when no colour is stored.
	 */
	public static final int DEFAULT_MENU_SHOW_MENU_MAIN_COLOR = Color.parseColor("#ccff8106"); //orange
	/**
	 * The referenced string is a compile-time constant, so this forward reference resolves to "2"
	 * (bottom panel) at class initialization.
	 */
	public static final String DEFAULT_MAP_DOUBLE_CLICK_ACTION_ENABLED = Settings.VALUE_MAP_DOUBLE_CLICK_ACTION_ENABLED_BOTTOM_PANEL;
	public static final boolean DEFAULT_MAP_OFFLINE_MODE_FOR_ONLINE_MAPS = false;
	public static final String ENABLED_GUIDE_ON = "ENABLED_GUIDE_ON";

	public static final String DEFAULT_MAP_ROTATE_ANGLE_PORTRAIT = "0";
	public static final String DEFAULT_MAP_ROTATE_ANGLE_LANDSCAPE = "0";

	public static final String DEFAULT_MAP_OFFLINE_LAST_MAP_FILEPATH = "httpctm80";	
	public static final int DEFAULT_MAP_ONLINE_LAST_ZOOM = 19;	

	//map manipulation
	public static final boolean DEFAULT_MAP_LAYER_LOCK = false;
	public static final boolean DEFAULT_MAP_POI_ITEMS_HIDE = false;
	public static final boolean DEFAULT_MAP_ITEM_SHOW_LABEL = false;
	public static final boolean DEFAULT_MAP_SHOW_ACCURACY_CIRCLE = false;
	public static final boolean DEFAULT_MAP_AUTOCENTER = false;    
	public static final boolean DEFAULT_MAP_AUTOZOOM_ENABLE = false;    
	public static final boolean DEFAULT_MAP_SHOW_COURSE_ENABLED = true;	
	public static final boolean DEFAULT_MAP_ROTATION_ENABLED = false;
	public static final boolean DEFAULT_MAP_HYBRID_ZOOM = false;
	public static final boolean DEFAULT_MAP_SHIFT_CENTER_ENABLED = false;
	public static final boolean DEFAULT_MAP_SHOW_PLANNING_DISTANCES = true;
	
	public static final boolean DEFAULT_MAP_PLASTIC_MODE = false;
	/**
	 * Upper bound for the plastic mode tilt; the default angle of 30 below sits at half of it.
	 */
	public static final int DEFAULT_MAX_MAP_PLASTIC_MODE_ANGLE = 60;
	public static final int DEFAULT_MAP_PLASTIC_MODE_ANGLE = 30;
	
	public static final boolean DEFAULT_MAP_SHOW_CENTER_CROSS = true;
	/**
	 * zoom buttons on main screen
	 */
	public static final boolean DEFAULT_MAIN_ZOOM_BUTTONS_VISIBLE = true;
	public static final boolean DEFAULT_MAIN_ZOOM_BUTTONS_BACKGROUND = false;
	public static final boolean DEFAULT_MAIN_ZOOM_HW_BUTTONS_ENABLE = false;
	public static final boolean DEFAULT_MAIN_ZOOM_SMALL_BUTTONS = false;
	/**
	 * panels and actionbar on main screen control
	 */
	public static final boolean DEFAULT_MAIN_ACTIONBAR_VISIBILITY = true;
	public static final boolean DEFAULT_MAIN_TOP_PANEL_VISIBLE = false;
	public static final boolean DEFAULT_MAIN_LAYER_PANEL_VISIBLE = true;
	public static final boolean DEFAULT_MAIN_BOTTOM_PANEL_VISIBLE = false;
	/**
	 * Resolves to "2", the style showing both image and text.
	 */
	public static final String DEFAULT_MAIN_MENU_SHOW_BUTTONS_STYLE = Settings.VALUE_MAIN_MENU_SHOW_BUTTONS_STYLE_IMG_TEXT;
	/** which panels works and how they're visible */
	public static final boolean DEFAULT_MAIN_QUICK_MENU_ENABLED = true;
	public static final boolean DEFAULT_MAIN_QUICK_MENU_VISIBLE = true;
	/**
	 * Resolves to "3", the accuracy and satellites panel code.
	 */
	public static final String DEFAULT_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY = Settings.VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_ACC_SAT;
	public static final String DEFAULT_MAIN_SCREEN_LEFT_PANEL_ACTIONS = "30090 10010";
	/**
	 * Mutable static shared by all callers; its initial value is a raw int with no named constant
	 * here.
	 */
	public static int screenOrientation = 4;
	/**
	 * some special rules in apps
	 */
	public static final boolean DEFAULT_QUICK_MARKERS_USE_ONLY_ONE = true;

	/**
	 * default gui settings
	 */
	public static final int DEFAULT_MAIN_SPINNER_01 = 0;
	public static final int DEFAULT_MAIN_SPINNER_02 = 4;
	public static final int DEFAULT_MAIN_SPINNER_03 = 1;
	public static final int DEFAULT_MAIN_ACTUAL_SPINNER_NUMBER = 0;

	/**
	 * units section
	 */
	public static final String DEFAULT_UNITS_ALTITUDE = Settings.VALUE_UNITS_ALTITUDE_ME;
	public static final String DEFAULT_UNITS_LENGTH = Settings.VALUE_UNITS_LENGTH_ME;
	public static final String DEFAULT_UNITS_COORDINATES = Settings.VALUE_UNITS_COORDINATES_DEC_MIN;
	public static final String DEFAULT_UNIT_ANGLE = Settings.VALUE_UNIT_ANGLE_DEGREE;
	/**
	 * Index 0 matches VALUE_PUT_UNITS_COORDINATES_DEC_MIN, the same format as the string default
	 * DEFAULT_UNITS_COORDINATES ("wgs2").
	 */
	public static final int DEFAULT_PUT_UNITS_COORDINATES = 0;

	/**
	 * track recording
	 */
	public static final String DEFAULT_TRACK_RECORD_INTERVAL_DIST = "25";
	public static final String DEFAULT_TRACK_RECORD_INTERVAL_TIME = "5";
	
	/**
	 * Loc.get runs once, when Settings is first initialized, so both the home and work defaults
	 * hold the same text fetched at that moment.
	 */
	public static final String DEFAULT_NAVIGATION_ADDRESS_HOME = Loc.get(R.string.location);
	public static final String DEFAULT_NAVIGATION_ADDRESS_WORK = Loc.get(R.string.location);
	public static final boolean DEFAULT_TRACK_SHOW_DISPLAY_PATH = true;
	public static final boolean DEFAULT_TRACK_SHOW_SHOW_POINTS = false;
	public static final boolean DEFAULT_TRACK_SHOW_TRACK_EXTIRPATE = true;

	public static final boolean DEFAULT_HARDWARE_COMPASS_SENSOR = true;
	public static final boolean DEFAULT_DIGITAL_COMPASS_ENABLED_SWITCHOFF = true;
	public static final boolean DEFAULT_NAVIGATION_MODE_GPS = true; 
	public static final boolean DEFAULT_NAVIGATION_MODE_CENTER = true;
	public static final boolean DEFAULT_NAVIGATION_MODE_AUTOCENTER = true;
	public static final boolean DEFAULT_NAVIGATION_MODE_DOUBLE_RESOLUTION = false;
	/**
	 * Float counterpart of the boolean double-resolution flag; 1.0 leaves the resolution unscaled.
	 */
	public static final float DEFAULT_NAVIGATION_MODE_MULTIPLE_RESOLUTION = 1.0F;
	public static final boolean DEFAULT_NAVIGATION_MODE_MINIMIZE = true;
	public static final boolean DEFAULT_NAVIGATION_MODE_HW_COMPASS = false;
	public static final boolean DEFAULT_NAVIGATION_MODE_ROTATION = true;
	public static final boolean DEFAULT_NAVIGATION_MODE_AUTOZOOM = true;
	/**
	 * Matches VALUE_NAVIGATION_MODE_BOTTOM_PANEL_MEDIUM below.
	 */
	public static final String DEFAULT_NAVIGATION_MODE_BOTTOM_PANEL = "1";
	public static final boolean DEFAULT_NAVIGATION_UNPLANNING = false;
	public static final boolean DEFAULT_NAVIGATION_RECOMPUTE_AUTO = true;
	public static final String DEFAULT_NAVIGATION_RECOMPUTE_DISTANCE = "50";

	public static final boolean DEFAULT_NAVIGATION_SOUNDS_ENABLED = true;
	/**
	 * Resolves to "0", VALUE_MUSIC_TYPE.
	 */
	public static final String DEFAULT_NAVIGATION_VOICE = Settings.VALUE_MUSIC_TYPE;
	public static final String DEFAULT_NAVIGATION_VOICE_TYPE = "0";
	public static final boolean DEFAULT_NAVIGATION_CHECK_SPEED_LIMITS = true;
	
	public static final boolean DEFAULT_GPS_SKYPLOT_ADDITIONAL_INFO = false;
	public static final boolean DEFAULT_GPS_SKYPLOT_3D_MODE = false;
	public static final boolean DEFAULT_GUIDING_SCREEN_EXTERNAL = false;
	
	public static final String DEFAULT_AUTOCENTER_SPEED_LIMIT = "5";

	/**
	 * services
	 */
	public static final boolean DEFAULT_SERVICE_GEOCACHING_AUTOLOGIN = false;
	public static final boolean DEFAULT_SERVICE_GEOCACHING_HIDE_FOUNDED = true;
	public static final int DEFAULT_SERVICE_PANORAMIO_SPINNER_INDEX = 2;
	public static final int DEFAULT_SERVICE_WIKIPEDIA_LANG = 0;

	/**
	 * default values for AERO navigation
	 */
	public static final boolean DEFAULT_VALUE_AERO_MODE = false;
	public static final boolean DEFAULT_VALUE_AERO_CENTER = true;
	public static final boolean DEFAULT_VALUE_AERO_AUTOCENTER = false;
	public static final boolean DEFAULT_VALUE_AERO_ISROUTED = false;
	public static final boolean DEFAULT_VALUE_AERO_ROTATION = false;
	public static final boolean DEFAULT_VALUE_AERO_AZIMUTH = true;
	public static final boolean DEFAULT_VALUE_AERO_MINIM = true;
	public static final boolean DEFAULT_VALUE_AERO_DOUBLE = false;
	public static final boolean DEFAULT_VALUE_AERO_MAP = true;
	public static final boolean DEFAULT_VALUE_AERO_POI = true;
	/**
	 * Kept as a string, like the other numeric settings read through getPrefString.
	 */
	public static final String DEFAULT_VALUE_AERO_SPEED_RATIO = "150";
	public static final boolean DEFAULT_VALUE_AERO_GPS = true;

	/**
	 * navigationModeBottomPanel values
	 */
	public static final String VALUE_NAVIGATION_MODE_BOTTOM_PANEL_MEDIUM = "1";
	public static final String VALUE_NAVIGATION_MODE_BOTTOM_PANEL_MAXIMUM = "2";
	public static final String VALUE_NAVIGATION_MODE_BOTTOM_PANEL_MINIMAL = "0";
	/**
	 * language codes
	 */
	public static final String VALUE_LANGUAGE_DEFAULT = "";
	public static final String VALUE_LANGUAGE_EN = "en";
	/**
	 * Language codes compared against Locale.getDefault().getLanguage() in getLanguageCode; Czech
	 * uses "cs", not "cz".
	 */
	public static final String VALUE_LANGUAGE_CZ = "cs";
	public static final String VALUE_LANGUAGE_SK = "sk";
	public static final String VALUE_LANGUAGE_DE = "de";
	public static final String VALUE_LANGUAGE_PL = "pl";
	/**
	 * values to select storage place
	 */
	public static final int VALUE_INTERNAL_STORAGE = 0;
	public static final int VALUE_EXTERNAL_STORAGE = 1;
	public static final int VALUE_FIRST_RUN = 99;
	/**
	 * mapa dvojtap akcia
	 */
	public static final String VALUE_MAP_DOUBLE_CLICK_ACTION_ENABLED_NONE = "0";
	public static final String VALUE_MAP_DOUBLE_CLICK_ACTION_ENABLED_TOP_PANEL = "1";
	public static final String VALUE_MAP_DOUBLE_CLICK_ACTION_ENABLED_BOTTOM_PANEL = "2";
	public static final String VALUE_MAP_DOUBLE_CLICK_ACTION_ENABLED_BOTH_PANELS = "3";
	
	/**
	 * topLeft panel
	 */
	public static final String VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_NONE = "0";
	public static final String VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_SPEED = "1";
	public static final String VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_ALTITUDE = "2";
	public static final String VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_ACC_SAT = "3";
	public static final String VALUE_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY_TIME_BAT = "4";
	/**
	 * style tlačitok - okrem obrázkov, aj s napismi, alebo len napismi
	 */
	public static final String VALUE_MAIN_MENU_SHOW_BUTTONS_STYLE_IMG = "0";
	public static final String VALUE_MAIN_MENU_SHOW_BUTTONS_STYLE_TEXT = "1";
	public static final String VALUE_MAIN_MENU_SHOW_BUTTONS_STYLE_IMG_TEXT = "2";

	/**
	 * Int index form of the coordinate format, separate from the string codes "wgs1", "wgs2" and
	 * "wgs3" used by the VALUE_UNITS_COORDINATES_* constants.
	 */
	public static final int VALUE_PUT_UNITS_COORDINATES_DEC_MIN = 0;
	public static final int VALUE_PUT_UNITS_COORDINATES_DEC = 1;
	public static final int VALUE_PUT_UNITS_COORDINATES_DEC_MIN_SEC = 2;
	public static final int VALUE_PUT_UNITS_COORDINATES_UTM = 3;
	public static final int VALUE_PUT_UNITS_COORDINATES_S42 = 4;	

	/**
	 * Codes read by enableWakeLock: "0" lets the screen turn off, "1" keeps it on only while
	 * hardware GPS is on, and "2" keeps it on always.
	 */
	public final static String VALUE_HIGHLIGHT_OFF = "0";
	public final static String VALUE_HIGHLIGHT_ONLY_GPS = "1";
	public final static String VALUE_HIGHLIGHT_ALWAYS = "2";
	public final static String DEFAULT_HIGHLIGHT = VALUE_HIGHLIGHT_ALWAYS;
	
	/**
	 * Each of these keys holds its own name as its string value.
	 */
	public final static String VALUE_AERO_AZIMUTH = "VALUE_AERO_AZIMUTH";
	public final static String VALUE_AERO_ROTATION = "VALUE_AERO_ROTATION";
	public final static String VALUE_AERO_MODE = "VALUE_AERO_MODE";
	public final static String VALUE_AERO_AUTOCENTER ="VALUE_AERO_AUTOCENTER";
	public final static String VALUE_AERO_CENTER = "VALUE_AERO_CENTER";
	public final static String VALUE_AERO_GPS = "VALUE_AERO_GPS";
	public final static String VALUE_AERO_MINIM = "VALUE_AERO_MINIM";
	public final static String VALUE_AERO_DOUBLE = "VALUE_AERO_DOUBLE";
	public final static String VALUE_AERO_MAP = "VALUE_AERO_MAP";
	public final static String VALUE_AERO_POI = "VALUE_AERO_POI";
	public final static String VALUE_AERO_ISROUTED = "VALUE_AERO_ISROUTED";
	public final static String VALUE_AERO_SPEED_RATIO = "VALUE_AERO_SPEED_RATIO";
	
	/**
	 * Voice output type codes; the numbering is not in declaration order, since "1" is
	 * notification and "2" ringtones.
	 */
	public final static String VALUE_MUSIC_TYPE = "0";
	public final static String VALUE_RINGTONES_TYPE = "2";
	public final static String VALUE_NOTIFICATION_TYPE = "1";

	/**
	 * Relative path: getSearchHistory opens it through UtilsFile.getFile("/" + path), while
	 * setSearchHistory writes it at FileSystem.ROOT + path.
	 */
	protected static final String FILE_CONFIG_SEARCH = "config/searchhistory.cfg";
	public static final String ID_GUIDED_WAYPOINT = "ID_GUIDED_WAYPOINT";
	
	
/* UNITS */
// Altitude units
	public static final String VALUE_UNITS_ALTITUDE_ME = "0";
	public static final String VALUE_UNITS_ALTITUDE_FT = "1";
// Length units
	public static final String VALUE_UNITS_LENGTH_ME = "0";
	public static final String VALUE_UNITS_LENGTH_IM = "1";
	public static final String VALUE_UNITS_LENGTH_NA = "2";
// Coordinates units
	public static final String VALUE_UNITS_COORDINATES_DEC_MIN = "wgs2";
	public static final String VALUE_UNITS_COORDINATES_DEC_MIN_SEC = "wgs3";
	public static final String VALUE_UNITS_COORDINATES_DEC = "wgs1";
// Angle units
	public static final String VALUE_UNIT_ANGLE_DEGREE = "0";
	public static final String VALUE_UNIT_ANGLE_MIL = "1";


	/**
	 * Read and written only by getApplicationVersionLast and setApplicationVersionLast, which
	 * store it as an int.
	 */
	private static final String KEY_S_APPLICATION_VERSION_LAST = "KEY_S_APPLICATION_VERSION_LAST";

	// activation
	public static final String KEY_S_ACTIVATION_LAST = "KEY_S_ACTIVATION_LAST";
	public static final String KEY_S_ACTIVATION_SCREEN_LAST_NAME = "KEY_S_ACTIVATION_SCREEN_LAST_NAME";
	public static final String KEY_S_ACTIVATION_SCREEN_LAST_PASSWORD = "KEY_S_ACTIVATION_SCREEN_LAST_PASSWORD";
	public static final String KEY_S_ACTIVATION_SCREEN_LAST_SERIAL = "KEY_S_ACTIVATION_SCREEN_LAST_SERIAL";

	// Main settings group
	
	public static final String KEY_S_LANGUAGE = "KEY_S_LANGUAGE";
	public static final String KEY_S_SEARCH_ADDRESS_SUGGESTIONS = "KEY_S_SEARCH_ADDRESS_SUGGESTIONS";
	public static final String KEY_B_APP_LAUNCH_NUMBER = "KEY_B_APP_LAUNCH_NUMBER";

	public static final String KEY_B_FULLSCREEN = "KEY_B_FULLSCREEN";
	public static final String KEY_B_SHOW_STARTUP_MENU = "KEY_B_SHOW_STARTUP_MENU";
	public static final String KEY_B_SCREEN_LOCK_ROTATE = "KEY_B_SCREEN_LOCK_ROTATE";
	public static final String KEY_B_GOOGLE_DEFAULT_ADDRESS_SEARCH = "KEY_B_GOOGLE_DEFAULT_ADDRESS_SEARCH";
	public static final String KEY_B_ENABLE_ADVERTISEMENT = "KEY_B_ENABLE_ADVERTISEMENT";
	public static final String KEY_B_START_GPS_AUTOMATICALLY = "KEY_B_START_GPS_AUTOMATICALLY";
	/**
	 * Float keys for the last known location, written together in one commit by
	 * setLastKnownLocation.
	 */
	public static final String KEY_F_LAST_KNOWN_LOCATION_LATITUDE = "KEY_F_LAST_KNOWN_LOCATION_LATITUDE";
	public static final String KEY_F_LAST_KNOWN_LOCATION_LONGITUDE = "KEY_F_LAST_KNOWN_LOCATION_LONGITUDE";
	private static final String KEY_F_LAST_KNOWN_LOCATION_ALTITUDE = "KEY_F_LAST_KNOWN_LOCATION_ALTITUDE";
	public static final String KEY_F_LAST_KNOWN_TRIP_DISTANCE = "KEY_F_LAST_KNOWN_TRIP_DISTANCE";
	public static final String KEY_F_LAST_MAP_CENTER_LATITUDE = "KEY_F_LAST_MAP_CENTER_LATITUDE";
	public static final String KEY_F_LAST_MAP_CENTER_LONGITUDE = "KEY_F_LAST_MAP_CENTER_LONGITUDE";
	public static final String KEY_S_HIGHLIGHT = "KEY_S_HIGHLIGHT";
	public static final String KEY_B_DIGITAL_COMPASS_SWITCHOFF = "KEY_B_DIGITAL_COMPASS_SWITCHOFF";
	public static final String KEY_B_HARDWARE_COMPASS_SENSOR = "KEY_B_HARDWARE_COMPASS_SENSOR";
	public static final String KEY_S_ITINERARE_SORT_TYPE = "KEY_S_ITINERARE_SORT_TYPE";
	public static final String KEY_S_TRACK_SORT_TYPE = "KEY_S_TRACK_SORT_TYPE";
	public static final String KEY_S_PLANNER_SORT_TYPE = "KEY_S_PLANNER_SORT_TYPE";
	public static final String KEY_S_POI_SORT_TYPE = "KEY_S_POI_SORT_TYPE";
	public static final String KEY_B_GUIDING_COMPASS_SOUNDS = "KEY_B_GUIDING_COMPASS_SOUNDS";
	public static final String KEY_MAIN_ACTIONBAR_VISIBILITY = "KEY_MAIN_ACTIONBAR_VISIBILITY";
	public static final String KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH = "KEY_S_MAP_OFFLINE_LAST_MAP_FILEPATH";
	public static final String KEY_I_MAP_OFFLINE_LAST_MAP_ZOOM = "KEY_I_MAP_OFFLINE_LAST_MAP_ZOOM";
	public static final String KEY_S_MAP_OFFLINE_PATHS = "KEY_S_MAP_OFFLINE_PATHS";
	/**
	 * Not a preference key but the delimiter placed between entries of the KEY_S_MAP_OFFLINE_PATHS
	 * string.
	 */
	public static final String KEY_S_MAP_OFFLINE_PATHS_SEPARATOR = "###";
	public static final String KEY_S_MAP_ONLINE_PROVIDERS = "KEY_S_MAP_ONLINE_PROVIDERS";
	public static final String KEY_I_MAP_ONLINE_LAST_ACTIVE_PROVIDER = "KEY_I_MAP_ONLINE_LAST_ACTIVE_PROVIDER";
	public static final String KEY_I_MAP_ONLINE_LAST_ZOOM = "KEY_I_MAP_ONLINE_LAST_ZOOM";
	public static final String KEY_I_MAP_TOTAL_DOWNLOADED_DATA = "KEY_I_MAP_TOTAL_DOWNLOADED_DATA";
	public static final String KEY_S_PUT_UNITS_COORDINATES = "KEY_S_PUT_UNITS_COORDINATES";
	public static final String KEY_B_GPS_COMPASS_SPEED_LIMIT = "KEY_B_GPS_COMPASS_SPEED_LIMIT";
	public static final String KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION = "KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION";
	public static final String KEY_B_GPS_BLUETOOTH_ENABLED = "KEY_B_GPS_BLUETOOTH_ENABLED";
	public static final String KEY_S_GPS_BLUETOOTH_DEVICE_ID = "KEY_S_GPS_BLUETOOTH_DEVICE_ID";
	public static final String KEY_B_MAP_LEFTHANDED = "KEY_B_MAP_LEFTHANDED";
	public static final String KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE = "KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE";
	public static final String KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND = "KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND";
	public static final String KEY_B_MAP_SHOW_SCALE = "KEY_B_MAP_SHOW_SCALE";
	public static final String KEY_B_MAP_ROTATION_ENABLED = "KEY_B_MAP_ROTATION_ENABLED";
	public static final String KEY_B_MAP_HYBRID_ZOOM = "KEY_B_MAP_HYBRID_ZOOM";
	public static final String KEY_B_MAP_SHIFT_CENTER_ENABLED = "KEY_B_MAP_SHIFT_CENTER_ENABLED";
	public static final String KEY_B_MAP_SHOW_PLANNING_DISTANCES = "KEY_B_MAP_SHOW_PLANNING_DISTANCES";
	public static final String KEY_B_MAP_PLASTIC_MODE = "KEY_B_MAP_PLASTIC_MODE";
	public static final String KEY_I_MAP_PLASTIC_MODE_ANGLE = "KEY_I_MAP_PLASTIC_MODE_ANGLE";
	public static final String KEY_B_MAP_SHOW_CENTER_CROSS = "KEY_B_MAP_SHOW_CENTER_CROSS";
	public static final String KEY_B_MAP_SHOW_COURSE_ENABLED = "KEY_B_MAP_SHOW_COURSE_ENABLED";
	public static final String KEY_S_MAP_ROTATE_ANGLE_PORTRAIT = "KEY_S_MAP_ROTATE_ANGLE_PORTRAIT";
	public static final String KEY_S_MAP_ROTATE_ANGLE_LANDSCAPE = "KEY_S_MAP_ROTATE_ANGLE_LANDSCAPE";
	public static final String KEY_B_MAP_DOUBLE_SIZED = "KEY_B_MAP_DOUBLE_SIZED";
	public static final String KEY_B_MAP_MULTIPLE_SIZED = "KEY_B_MAP_MULTIPLE_SIZED";
	public static final String KEY_B_MAP_POI_ITEMS_HIDE = "KEY_B_MAP_POI_ITEMS_HIDE";
	public static final String KEY_B_MAP_ITEM_SHOW_LABEL = "KEY_B_MAP_ITEM_SHOW_LABEL";
	public static final String KEY_B_MAP_LAYER_LOCK = "KEY_B_MAP_LAYER_LOCK";
	public static final String KEY_B_MAP_LAST_TRACK = "KEY_B_MAP_LAST_TRACK";
	public static final String KEY_B_MAP_SHOW_ACCURACY_CIRCLE = "KEY_B_MAP_SHOW_ACCURACY_CIRCLE";
	public static final String KEY_B_MAP_AUTOCENTER = "KEY_B_MAP_AUTOCENTER";
	public static final String KEY_B_MAP_AUTOCENTER_SPEED_LIMIT = "KEY_B_MAP_AUTOCENTER_SPEED_LIMIT";
	/**
	 * The stored key string ends in "ENABLED" while the constant ends in "ENABLE"; saved values
	 * live under the string, so changing the string would lose the values already stored.
	 */
	public static final String KEY_B_MAP_AUTOZOOM_ENABLE = "KEY_B_MAP_AUTOZOOM_ENABLED";
	public static final String KEY_B_MAP_CENTERING = "KEY_B_MAP_CENTERING";
	public static final String KEY_B_MAP_FLOW_MOVE = "KEY_B_MAP_FLOW_MOVE";
	public static final String KEY_B_MAP_SIMPLE_MULTI_TOUCH = "KEY_B_MAP_SIMPLE_MULTI_TOUCH";
	public static final String KEY_B_MAP_OFFLINE_MODE_FOR_ONLINE_MAPS = "KEY_B_MAP_OFFLINE_MODE_FOR_ONLINE_MAPS";
	public static final String KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2 = "KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2";


	public static final String KEY_S_LAST_FILE_BROWSER_PATH = "KEY_S_LAST_FILE_BROWSER_PATH";

	// track recording
	public static final String KEY_S_TRACK_RECORD_INTERVAL_TIME = "KEY_S_TRACK_RECORD_INTERVAL_TIME";
	public static final String KEY_S_TRACK_RECORD_INTERVAL_DIST = "KEY_S_TRACK_RECORD_INTERVAL_DIST";
	public static final String KEY_B_TRACK_SHOW_DISPLAY_PATH = "KEY_B_TRACK_SHOW_DISPLAY_PATH";
	public static final String KEY_B_TRACK_SHOW_SHOW_POINTS = "KEY_B_TRACK_SHOW_SHOW_POINTS";
	public static final String KEY_I_TRACK_SHOW_TRACK_COLOR = "KEY_I_TRACK_SHOW_TRACK_COLOR";
	public static final String KEY_S_TRACK_SHOW_TRACK_WIDTH = "KEY_S_TRACK_SHOW_TRACK_WIDTH";
	public static final String KEY_B_TRACK_SHOW_TRACK_EXTIRPATE = "KEY_B_TRACK_SHOW_TRACK_EXTIRPATE";

	//import
	public static final String KEY_S_IMPORT_DATA_SCREEN_LAST_DATABASE = "KEY_S_IMPORT_DATA_SCREEN_LAST_DATABASE";
	public static final String KEY_S_IMPORT_DATA_SCREEN_LAST_CLASS = "KEY_S_IMPORT_DATA_SCREEN_LAST_CLASS";
	public static final String KEY_S_IMPORT_DATA_SCREEN_LAST_CATEGORY = "KEY_S_IMPORT_DATA_SCREEN_LAST_CATEGORY";

	// planner
	public static final String KEY_I_PLAN_SHOW_PLAN_COLOR = "KEY_I_PLAN_SHOW_PLAN_COLOR";
	public static final String KEY_S_PLAN_SHOW_PLAN_WIDTH = "KEY_S_PLAN_SHOW_PLAN_WIDTH";

	// route
	public static final String KEY_B_ROUTE_USE_FIRST_CLASS_ROADS = "KEY_B_ROUTE_USE_FIRST_ROAD";
	public static final String KEY_B_ROUTE_USE_PAYED_ROADS = "KEY_B_ROUTE_USE_PAYED_ROADS";
	public static final String KEY_S_ROUTE_PATH_WIDTH = "KEY_S_ROUTE_PATH_WIDTH";
	public static final String KEY_I_ROUTE_PATH_COLOR = "KEY_I_ROUTE_PATH_COLOR";

	// guiding screen settings
	public static final String KEY_S_GUIDING_WALKED_POINT_DISTANCE = "KEY_S_GUIDING_WALKED_POINT_DISTANCE";

	// menu settings
	public static final String KEY_S_DEFAULT_STORAGE = "KEY_S_DEFAULT_STORAGE";
	public static final String KEY_S_POI_BROWSER_SCREEN_LAST_DATABASE = "KEY_S_POI_BROWSER_SCREEN_LAST_DATABASE";
	public static final String KEY_S_POI_BROWSER_SCREEN_OPENED_CLASSES = "KEY_S_POI_BROWSER_SCREEN_OPENED_CLASSES";
	public static final String KEY_I_POI_BROWSER_SCREEN_SCROLLER_POSITION = "KEY_I_POI_BROWSER_SCREEN_SCROLLER_POSITION";
	public static final String KEY_B_MAIN_TOP_PANEL_VISIBLE = "KEY_B_MAIN_TOP_PANEL_VISIBLE";
	public static final String KEY_B_MAIN_BOTTOM_PANEL_VISIBLE = "KEY_B_MAIN_BOTTOM_PANEL_VISIBLE";
	public static final String KEY_B_MAIN_LAYER_PANEL_VISIBLE = "KEY_B_MAIN_LAYER_PANEL_VISIBLE";
	public static final String KEY_B_MAIN_QUICK_MENU_ENABLED = "KEY_B_MAIN_QUICK_MENU_ENABLED";
	public static final String KEY_B_MAIN_QUICK_MENU_VISIBLE = "KEY_B_MAIN_QUICK_MENU_VISIBLE";
	public static final String KEY_S_MAIN_QUICK_MENU_ITEM_COUNT = "KEY_S_MAIN_QUICK_MENU_ITEM_COUNT";
	public static final String KEY_S_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY = "KEY_S_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY";
	public static final String KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS = "KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS";
	/**
	 * Named with the I (int) prefix, but its stored string uses the S prefix; getColorButtons*
	 * read it with getPrefInt, so the stored value must be an int.
	 */
	public static final String KEY_I_MENU_SHOW_MENU_MAIN_COLOR = "KEY_S_MENU_SHOW_MENU_MAIN_COLOR";
	public static final String KEY_B_NAVIGATION_MODE_GPS = "KEY_B_NAVIGATION_MODE_GPS";
	public static final String KEY_B_NAVIGATION_MODE_CENTER = "KEY_B_NAVIGATION_MODE_CENTER";
	public static final String KEY_B_NAVIGATION_MODE_AUTOCENTER = "KEY_B_NAVIGATION_MODE_AUTOCENTER";
	public static final String KEY_B_NAVIGATION_MODE_DOUBLE_RESOLUTION = "KEY_B_NAVIGATION_MODE_DOUBLE_RESOLUTION";
	public static final String KEY_B_NAVIGATION_MODE_MULTIPLE_RESOLUTION = "KEY_B_NAVIGATION_MODE_MULTIPLE_RESOLUTION";
	public static final String KEY_B_NAVIGATION_MODE_AUTOZOOM = "KEY_B_NAVIGATION_MODE_AUTOZOOM";
	public static final String KEY_B_NAVIGATION_MODE_HW_COMPASS = "KEY_B_NAVIGATION_MODE_HW_COMPASS";
	/**
	 * The stored key ends in "_3D" while the constant says PLASTIC; the string is what
	 * SharedPreferences uses.
	 */
	public static final String KEY_B_NAVIGATION_MODE_PLASTIC = "KEY_B_NAVIGATION_MODE_3D";
	public static final String KEY_B_NAVIGATION_MODE_ROTATION = "KEY_B_NAVIGATION_MODE_ROTATION";
	public static final String KEY_B_NAVIGATION_MODE_MINIMIZE = "KEY_B_NAVIGATION_MODE_MINIMIZE";
	public static final String KEY_S_NAVIGATION_MODE_BOTTOM_PANEL = "KEY_S_NAVIGATION_MODE_BOTTOM_PANEL";

	// quick markers settings
	public static final String KEY_B_QUICK_MARKERS_USE_ONLY_ONE = "KEY_B_QUICK_MARKERS_USE_ONLY_ONE";

	// navigation settings
	public static final String KEY_S_NAVIGATION_ADDRESS_HOME = "KEY_S_NAVIGATION_ADDRESS_HOME";
	public static final String KEY_S_NAVIGATION_ADDRESS_WORK = "KEY_S_NAVIGATION_ADDRESS_WORK";
	public static final String KEY_B_NAVIGATION_RECOMPUTE_AUTO = "KEY_B_NAVIGATION_RECOMPUTE_AUTO";
	public static final String KEY_B_NAVIGATION_UNPLANNING = "KEY_B_NAVIGATION_UNPLANNING";
	public static final String KEY_B_NAVIGATION_RECOMPUTE_AUTO_LAST_STATE = "KEY_B_NAVIGATION_RECOMPUTE_AUTO_LAST_STATE";
	/**
	 * Constant marked S, stored string marked B; only the string matters for lookup.
	 */
	public static final String KEY_S_NAVIGATION_RECOMPUTE_DISTANCE = "KEY_B_NAVIGATION_RECOMPUTE_DISTANCE"; 
	public static final String KEY_B_NAVIGATION_SOUNDS_ENABLED = "KEY_B_NAVIGATION_SOUNDS_ENABLED";
	public static final String KEY_S_NAVIGATION_VOICE = "KEY_S_NAVIGATION_VOICE";
	public static final String KEY_S_NAVIGATION_VOICE_TYPE = "KEY_S_NAVIGATION_VOICE_TYPE";
	public static final String KEY_B_NAVIGATION_CHECK_SPEED_LIMITS = "KEY_B_NAVIGATION_CHECK_SPEED_LIMITS";
	
	/**
	 * Stored string drops the "B_" part of the constant name.
	 */
	public static final String KEY_B_NIGHT_MODE_ENABLED = "KEY_NIGHT_MODE_ENABLED";

	public static final String KEY_S_UNITS_ALTITUDE = "KEY_S_UNITS_ALTITUDE";
	public static final String KEY_S_UNITS_LENGTH = "KEY_S_UNITS_LENGTH";
	/** address of a stand-in server (e.g. "http://127.0.0.1:8080") that takes every request instead of
	 * the hosts the code names; unset (empty), requests go where they are addressed */
	public static final String KEY_S_STAND_IN_SERVER = "KEY_S_STAND_IN_SERVER";
	public static final String KEY_S_UNITS_COORDINATES = "KEY_S_UNITS_COORDINATES";
	public static final String KEY_S_UNIT_ANGLE = "KEY_S_UNIT_ANGLE";

	/** autologging */
	public static final String KEY_S_SERVICE_GEOCACHING_LOGIN_NAME = "KEY_S_SERVICE_GEOCACHING_LOGIN_NAME";
	public static final String KEY_S_SERVICE_GEOCACHING_LOGIN_PASSWORD = "KEY_S_SERVICE_GEOCACHING_LOGIN_PASSWORD";
	public static final String KEY_B_SERVICE_GEOCACHING_AUTOLOGIN = "KEY_B_SERVICE_GEOCACHING_AUTOLOGIN";

	/** autologging twitter */
	public static final String KEY_S_SERVICE_TWITTER_LOGIN_NAME = "KEY_S_SERVICE_TWITTER_LOGIN_NAME";
	public static final String KEY_S_SERVICE_TWITTER_LOGIN_PASSWORD = "KEY_S_SERVICE_TWITTER_LOGIN_PASSWORD";

	// filtration of geocaches in geocaching service
	public static final String KEY_B_SERVICE_GEOCACHING_HIDE_FOUNDED = "KEY_B_SERVICE_GEOCACHING_HIDE_FOUNDED";

	// hide POI items from Internet services
	public static final String KEY_B_MAP_SERVICE_POI_ITEMS_HIDE = "KEY_B_MAP_SERVICE_POI_ITEMS_HIDE";

	// button style on main menu
	public static final String KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE = "KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE";

	public static final String KEY_B_MAIN_ZOOM_SMALL_BUTTONS = "KEY_B_MAIN_ZOOM_SMALL_BUTTONS";
	public static final String KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE = "KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE";

	public static final String KEY_B_GPS_SKYPLOT_ADDITIONAL_INFO = "KEY_B_GPS_SKYPLOT_ADDITIONAL_INFO";
	public static final String KEY_B_GPS_SKYPLOT_3D_MODE = "KEY_B_GPS_SKYPLOT_3D_MODE";

	public static final String KEY_I_SERVICE_PANORAMIO_SPINNER_INDEX = "KEY_I_SERVICE_PANORAMIO_SPINNER_INDEX";
	public static final String KEY_I_SERVICE_WIKIPEDIA_LANG = "KEY_I_SERVICE_WIKIPEDIA_LANG";

	public static final String KEY_B_GUIDING_SCREEN_EXTERNAL = "KEY_B_GUIDING_SCREEN_EXTERNAL";

	/**
	 * main screen spinners
	 */
	public static final String KEY_MAIN_ACTUAL_SPINNER_NUMBER = "KEY_MAIN_ACTUAL_SPINNER_NUMBER";
	public static final String KEY_MAIN_SPINNER_01 = "KEY_MAIN_SPINNER_01";
	public static final String KEY_MAIN_SPINNER_02 = "KEY_MAIN_SPINNER_02";
	public static final String KEY_MAIN_SPINNER_03 = "KEY_MAIN_SPINNER_03";


	/**
	 * Internet warning screen
	 */
    public static final String KEY_B_SHOW_NET_WARNING_SERVICES_AGREED = "KEY_B_SHOW_NET_WARNING_SERVICES_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_UPDATE_SCREEN_AGREED = "KEY_B_SHOW_NET_WARNING_UPDATE_SCREEN_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_ACTIVATION_SCREEN_AGREED = "KEY_B_SHOW_NET_WARNING_ACTIVATION_SCREEN_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_FIND_ADDRESS_AGREED = "KEY_B_SHOW_NET_WARNING_FIND_ADDRESS_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_ONLINE_MAP_AGREED = "KEY_B_SHOW_NET_WARNING_ONLINE_MAP_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_PANORAMIO_AGREED = "KEY_B_SHOW_NET_WARNING_PANORAMIO_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_SAVE_POINT_GET_ADDRESS_AGREED = "KEY_B_SHOW_NET_WARNING_SAVE_POINT_GET_ADDRESS_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_GEOCACHING_LOGS = "KEY_B_SHOW_NET_WARNING_GEOCACHING_LOGS";
    public static final String KEY_B_SHOW_NET_WARNING_GEOCACHING_AGREED = "KEY_B_SHOW_NET_WARNING_GEOCACHING_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED = "KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED";
    public static final String KEY_B_SHOW_NET_WARNING_NAVIGATE_AGREED = "KEY_B_SHOW_NET_WARNING_NAVIGATE_AGREED";

    
    
    
    /**
     * Non-null only while this class holds the lock: enableWakeLock creates and acquires it, and
     * disableWakeLock releases it and sets it back to null.
     */
    private static PowerManager.WakeLock wakeLock;

	/**
	 * Deletes the main config file, the planner's default track and the temporary route file,
	 * hides all POI items, then wipes every shared preference.
	 */
	public static void clearAllPreferences() {
		FileSystem.delete(FileSystem.ROOT + "config/smartmaps.cfg");
		FileSystem.delete(PlannerContent.DEFAULT_TRACK);
		File routeFile = new File(RouteConfig.TEMP_ROUTE_FILE);
		// The route file is checked before deletion; a missing file is left alone.
		if (routeFile.exists()) {
			routeFile.delete();
		}
		// hide all POI items
		A.getPoiManager().setItemsVisible(false);
		// Uses A.getMain() as the context rather than A.getApp(); commit writes synchronously, so
		// the cleared state is on disk when this returns.
		PreferenceManager.getDefaultSharedPreferences(A.getMain()).edit().clear().commit();
	}

	// BOOLEAN
	public static boolean getPrefBoolean(String key, boolean defaultValue) {
		// Returns the caller's default, not an error, when A.getApp() is null.
		if (A.getApp() == null) 
			return defaultValue;
		return PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getBoolean(key, defaultValue);
	}

	/**
	 * commit() writes synchronously on the calling thread; its boolean result is ignored.
	 */
	public static void setPrefBoolean(String key, boolean newValue) {
		// Silently drops the write when A.getApp() is null.
		if (A.getApp() == null)
            return;
		PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).edit().putBoolean(key, newValue).commit();
	}

    // INT
	public static int getPrefInt(String key, int defaultValue) {
		// Same null guard as getPrefBoolean: the default comes back without touching storage.
		if (A.getApp() == null) 
			return defaultValue;
		return PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getInt(key, defaultValue);
	}

	/**
	 * Mirrors setPrefBoolean for ints; the value is lost if A.getApp() is null.
	 */
	public static void setPrefInt(String key, int newValue) {
		if (A.getApp() == null) 
			return;
		PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).edit().putInt(key, newValue).commit();
	}

	// FLOAT
	public static float getPrefFloat(String key, float defaultValue) {
		if (A.getApp() == null) 
			return defaultValue;
		return PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getFloat(key, defaultValue);
	}

	/**
	 * Mirrors the other setters and commits one float.
	 */
	public static void setPrefFloat(String key, float newValue) {
		if (A.getApp() == null) 
			return;
		PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).edit().putFloat(key, newValue).commit();
	}

	// STRING
	public static String getPrefString(String key, String defaultValue) {
		if (A.getApp() == null) 
			return defaultValue;
		return PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getString(key, defaultValue);
	}

	/**
	 * Mirrors the other setters; with A.getApp() null, nothing is written.
	 */
	public static void setPrefString(String key, String newValue) {
		if (A.getApp() == null) 
			return;
		PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).edit().putString(key, newValue).commit();
	}

	/**
	 * Get last stored application version
	 */
	public static int getApplicationVersionLast() {
		// Unlike getPrefInt, there is no null check, so A.getApp() must be non-null here; with
		// nothing stored, the result is 0.
		return PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getInt(KEY_S_APPLICATION_VERSION_LAST, 0);
	}
	
	/**
	 * Reads versionCode from the package's own PackageInfo; if the package name is not found, the
	 * error is logged and 0 is returned, the same value getApplicationVersionLast gives when
	 * nothing is stored.
	 */
	public static int getApplicationVersionActual() {
		int version = 0;
		try {
			version = A.getApp().getPackageManager().getPackageInfo(
					A.getApp().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "getApplicationVersionActual()", e);
		}
		return version;
	}

	/**
	 * Stores under the same key getApplicationVersionLast reads, with no null guard on A.getApp().
	 */
	public static void setApplicationVersionLast(int version) {
		PreferenceManager.getDefaultSharedPreferences(A.getApp()).edit()
			.putInt(KEY_S_APPLICATION_VERSION_LAST, version).commit();
	}
	
	
	/**
	 * Colors for menu buttons
	 */
	
	public static int getColorButtons() {
		return Settings.getPrefInt(Settings.KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
	}

	public static int getColorButtonsSelected() {
		// The selected shade comes from UtilsColor.invert applied to the stored colour, not from
		// any separate stored value.
		return UtilsColor.invert(Settings.getPrefInt(KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR));
	}

	/**
	 * Keeps the RGB channels and divides alpha by 3 with integer division; for the default, alpha
	 * 204 becomes 68.
	 */
	public static int getColorButtonsDisabled() {
		int res = Settings.getPrefInt(KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
		int r = Color.red(res);
		int g = Color.green(res);
		int b = Color.blue(res);
		int a = Color.alpha(res);
		return Color.argb(a/3, r, g, b);
	}

	/**
	 * Same channels with alpha halved; the default's 204 becomes 102.
	 */
	public static int getColorButtonsLight() {
		int res = Settings.getPrefInt(KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
		int r = Color.red(res);
		int g = Color.green(res);
		int b = Color.blue(res);
		int a = Color.alpha(res);
		return Color.argb(a/2, r, g, b);
	}

	/**
	 * Each RGB channel becomes 255 minus the stored channel, and alpha is halved. For the default
	 * (255, 129, 6), the result is red 0, green 126, blue 249, with alpha 102.
	 */
	public static int getColorButtonsLightSelected() {
		int res = Settings.getPrefInt(KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
		int r = Color.red(Color.WHITE) - Color.red(res);
		int g = Color.green(Color.WHITE) - Color.green(res);
		int b = Color.blue(Color.WHITE) - Color.blue(res);
		int a = Color.alpha(res);
		return Color.argb(a/2, r, g, b);
	}

	/**
	 * Alpha divided by 6, the faintest shade; for the default, 204 becomes 34.
	 */
	public static int getColorButtonsLightDisabled() {
		int res = Settings.getPrefInt(KEY_I_MENU_SHOW_MENU_MAIN_COLOR, DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
		int r = Color.red(res);
		int g = Color.green(res);
		int b = Color.blue(res);
		int a = Color.alpha(res);
		return Color.argb(a/6, r, g, b);
	}

	/**
	 * Cached language code: null until getLanguageCode derives it or setLanguage sets it.
	 */
	private static String loca = null;

	/**
	 * Derives the code once from the default Locale and then returns the cached value. Only "cs"
	 * and "de" are kept; any other language, including "sk" and "pl", maps to "en". For example, a
	 * German device gives "de", and a Slovak one gives "en".
	 */
	public static String getLanguageCode() {
		if (loca == null) {
			String lang = Locale.getDefault().getLanguage();
			// A null language returns "en" without caching, so the next call checks the locale
			// again.
			if (lang == null) {
				return VALUE_LANGUAGE_EN;
			} else if (lang.equals(VALUE_LANGUAGE_CZ)) {
				loca = VALUE_LANGUAGE_CZ;
			} else if (lang.equals(VALUE_LANGUAGE_DE)) {
				loca = VALUE_LANGUAGE_DE;
			} else {
				loca = VALUE_LANGUAGE_EN;
			}
		}
		return loca;
	}

	/**
	 * Overrides the cached code with no validation; passing null makes the next getLanguageCode
	 * call derive the code from the locale again.
	 */
	public static void setLanguage(String loca) {
		Settings.loca = loca;
	}

	/**
	 * Loads the search history file into SearchProvider.lastFounded. A missing file returns with
	 * the list untouched.
	 */
	public static void getSearchHistory() {
		File f = UtilsFile.getFile("/" + FILE_CONFIG_SEARCH);
		StringBuffer sb = new StringBuffer();
		if (!f.exists())
			return;

		// Each Waypoint is built from the shared wgs location, which getMapLastCenter sets, so the
		// result depends on whether that method has already run.
		Waypoint wpt = new Waypoint(wgs);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;
			// counter is the list index of the entry this loop just added; because it starts at 0,
			// the get(counter) calls reach the new entries only when lastFounded was empty before
			// the call.
			int counter = 0;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
				// Only lines containing the ";;;" separator become entries; other lines are
				// skipped, and counter stays in step with the additions.
				if (line.contains(";;;")) {
					// Field 0 goes to setLon and field 1 to setLat; both are map coordinates that
					// convertMapToGeo turns into a geographic Location.
					wpt.setLon(Utils.parseDouble(line.split(";;;")[0]));
					wpt.setLat(Utils.parseDouble(line.split(";;;")[1]));
					Location location = FileMapLayer.convertMapToGeo(
							Waypoint.mapProjection, wpt.getLat(), wpt.getLon());
					wpt.setLocation(location, false);
					wpt.setName(line.split(";;;")[2]);
					SearchProvider.lastFounded.add(SearchActivity.getDataInfoFromWaypoint(wpt));
					// The description is optional: a line with only three fields keeps whatever
					// description getDataInfoFromWaypoint produced.
					if (line.split(";;;").length > 3)
						SearchProvider.lastFounded.get(counter).setDescription(line.split(";;;")[3]);
					// The entry gets the converted geographic coordinates through setCoordinates,
					// while its lat and lon fields keep the raw map values from the file.
					SearchProvider.lastFounded.get(counter).setCoordinates(location.getLatitude(), location.getLongitude());
					SearchProvider.lastFounded.get(counter).lat = wpt.getLat();
					SearchProvider.lastFounded.get(counter).lon = wpt.getLon();
					SearchProvider.lastFounded.get(counter).setName(line.split(";;;")[2]);
					counter++;
				}
				// A fresh Waypoint for each line, so entries added earlier do not share one
				// object.
				wpt = new Waypoint(wgs);
			}
		} catch (IOException e) {
			Logger.e(TAG, "getSearchHistory()", e);
		} finally {
			// Runs on success and after an IOException, so the reader is closed either way.
			Utils.closeStream(br);
		}
	}

	/**
	 * Rewrites the history file from SearchProvider.lastFounded, one line per entry:
	 * lat;;;lon;;;name;;;description.
	 */
	public static void setSearchHistory() {
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < SearchProvider.lastFounded.size(); index++) {
			// additionalData is cast to Waypoint, so every entry in the list must carry a Waypoint
			// there, or the cast throws ClassCastException.
			Waypoint wpt = (Waypoint) SearchProvider.lastFounded.get(index).additionalData;
			sb.append(wpt.getLat() + ";;;");
			sb.append(wpt.getLon() + ";;;");
			sb.append(wpt.getName() + ";;;");
			// getRawDescription is written as-is, so a null description becomes the text "null" in
			// the file.
			sb.append(SearchProvider.lastFounded.get(index).getRawDescription() + "\n");
		}
		// An empty list writes an empty file.
		FileSystem.saveBytesInstant(FileSystem.ROOT + FILE_CONFIG_SEARCH,
		sb.toString().getBytes(), false);
	}

	/**
	 * Fallback coordinates used when no location has been saved yet, and by getMapLastCenter when
	 * its conversion yields NaN.
	 */
	public static final float DEFAULT_LAST_KNOWN_LOCATION_LATITUDE = 50.07967f;
	public static final float DEFAULT_LAST_KNOWN_LOCATION_LONGITUDE = 14.42980f;
	private static final float DEFAULT_LAST_KNOWN_LOCATION_ALTITUDE = 0.0f;
	public static final float DEFAULT_LAST_KNOWN_TRIP_DISTANCE = 0.0f;

	/**
	 * Builds a new Location from the three stored floats, using the defaults above for any that
	 * are missing.
	 */
	public static Location getLastKnownLocation() {
		final Location l = new Location(TAG);
		l.setLatitude(Settings.getPrefFloat(KEY_F_LAST_KNOWN_LOCATION_LATITUDE, DEFAULT_LAST_KNOWN_LOCATION_LATITUDE));
		l.setLongitude(Settings.getPrefFloat(KEY_F_LAST_KNOWN_LOCATION_LONGITUDE, DEFAULT_LAST_KNOWN_LOCATION_LONGITUDE));
		l.setAltitude(Settings.getPrefFloat(KEY_F_LAST_KNOWN_LOCATION_ALTITUDE, DEFAULT_LAST_KNOWN_LOCATION_ALTITUDE));
		return l;
	}

	/**
	 * Writes all three coordinates in one commit from A.getLocationState().getLocation(); each
	 * double is narrowed to float.
	 */
	public static void setLastKnownLocation() {
		try {
			PreferenceManager.getDefaultSharedPreferences(
					A.getApp())
					.edit()
					.putFloat(KEY_F_LAST_KNOWN_LOCATION_LATITUDE,
							(float) A.getLocationState().getLocation()
									.getLatitude())
					.putFloat(KEY_F_LAST_KNOWN_LOCATION_LONGITUDE,
							(float) A.getLocationState().getLocation()
									.getLongitude())
					.putFloat(KEY_F_LAST_KNOWN_LOCATION_ALTITUDE,
							(float) A.getLocationState().getLocation()
									.getAltitude()).commit();
		} catch (Exception e) {
			// Any exception, such as having no current location, is logged, and nothing is stored.
			Logger.e(TAG, "setLastKnownLocation()", e);
		}
	}

	/**
	 * Shared result of the last getMapLastCenter conversion; getSearchHistory passes it to each
	 * new Waypoint.
	 */
	public static Location wgs;

	/**
	 * Converts FileConfig.utm's x and y through FileMapLayer.convertMapToGeo with
	 * Waypoint.mapProjection, storing the result in wgs before copying it into the returned
	 * Location.
	 */
	public static Location getMapLastCenter() {
		final Location l = new Location(TAG);

		wgs = FileMapLayer.convertMapToGeo(Waypoint.mapProjection,
				FileConfig.utm.x, FileConfig.utm.y);
		l.setLatitude(wgs.getLatitude());
		l.setLongitude(wgs.getLongitude());

		// Comparing the text form with "NaN" detects a NaN double. Each coordinate falls back on
		// its own to the stored last known value, so a NaN latitude is replaced even when the
		// longitude is valid.
		if (String.valueOf(l.getLatitude()).equals("NaN"))
			l.setLatitude(getLastKnownLocation().getLatitude());
		if (String.valueOf(l.getLongitude()).equals("NaN"))
			l.setLongitude(getLastKnownLocation().getLongitude());
		return l;
	}

	/**
	 * Parses the stored correction string and passes it to the location state; a value that fails
	 * to parse is caught and logged, and the old correction is kept.
	 */
	public static void setAltitudeCorrection() {
		try {
			A.getLocationState().setAltitudeCorrection(
					Utils.parseDouble(Settings.getPrefString(
							Settings.KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION, String
									.valueOf(Settings.DEFAULT_GPS_ALTITUDE_MANUAL_CORRECTION))));
		} catch (Exception e) {
			Logger.e(TAG, "setTrackRecord()", e);
		}
	}

	/**
	 * Logs every stored key with its value at verbose level; getAll() is fetched again for each
	 * key.
	 */
	public static void printAllSettings() {
		final Iterator<String> iterator = PreferenceManager.getDefaultSharedPreferences(
				A.getApp()).getAll().keySet().iterator();
		Logger.v(TAG, "Settings");
		while (iterator.hasNext()) {
			final String itr = iterator.next();
			// stored passwords are never written to the log
			Object value = itr.contains("PASSWORD") ? "***" :
					PreferenceManager.getDefaultSharedPreferences(A.getApp()).getAll().get(itr);
			Logger.v(TAG, "Keys: " + itr + ", value: " + value);
		}
	}

	/**
	 * Changes the window only when the activity is Main and the fullscreen preference is on. It
	 * returns true whenever no exception occurs, including when nothing was changed, and false
	 * only after a logged exception.
	 */
	public static boolean setFullscreen(final Activity activity) {
		try {
			Logger.w("Settings", "setFullscreen(" + activity.getLocalClassName() + "), title:" +
					activity.getTitle());
			if (activity instanceof Main && Settings.getPrefBoolean(
                    Settings.KEY_B_FULLSCREEN, Settings.DEFAULT_FULLSCREEN)) {
				// API 19 and above use immersive sticky mode; older versions only set the window's
				// fullscreen flag.
				if (Build.VERSION.SDK_INT > 18) {
					final View decorView = activity.getWindow().getDecorView();
					final Window windowView = activity.getWindow();
					// The system can show the bars again after user input; this listener reapplies
					// the immersive flags when the fullscreen bit is clear, and sets the window's
					// fullscreen flag on every change.
					decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								decorView.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
										View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
							}
							windowView.setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					});
					// Applies the same flags once now, since the listener only runs after the next
					// visibility change.
					activity.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
					windowView.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					activity.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			return true;
		} catch (Exception e) {
			Logger.e("Settings", "setFullScreen(" + activity + "), e:" + e.toString());
		}
		return false;
	}

	/**
	 * True only when setCurrentActivity has stored a non-null activity; getCurrentActivity may
	 * still return A.getMain() when this is false.
	 */
	public static boolean existCurrentActivity() {
		return !(currentActivity == null);
	}

	public static Activity getCurrentActivity() {
		// Falls back to A.getMain() when no current activity is set.
		return currentActivity == null ? A.getMain() : currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		Settings.currentActivity = currentActivity;
	}

	/**
	 * Acquires or releases the screen wake lock to match the highlight preference, and creates a
	 * new lock only when none is held. For example, "1" with hardware GPS off releases a held
	 * lock, while "2" acquires one if none is held.
	 */
	public static void enableWakeLock() {
		try {
			String highlight = Settings.getPrefString(Settings.KEY_S_HIGHLIGHT,
					Settings.DEFAULT_HIGHLIGHT);
			// screen may turn off when highlight is off, or set to GPS only while GPS is off
			boolean disable = highlight.equals(Settings.VALUE_HIGHLIGHT_OFF) ||
					(highlight.equals(Settings.VALUE_HIGHLIGHT_ONLY_GPS) &&
					!A.getLocationState().isActuallyHardwareGpsOn());

			// Each call only moves between held and not held: a repeated call in the same state
			// does nothing, so the lock is never acquired twice.
			if (disable && wakeLock != null)
				disableWakeLock();
			else if (!disable && wakeLock == null){
				PowerManager pm = (PowerManager) A.getApp().getSystemService(Context.POWER_SERVICE);
				// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while it is held.
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Settings");
				wakeLock.acquire();
				// On API 11 and above, the current activity's window also gets
				// FLAG_KEEP_SCREEN_ON, which disableWakeLock clears.
				if (Utils.isAPI11orMore()) {
					Settings.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}

		} catch (Exception e) {
			// Any exception, including a null current activity, is only logged; by then the lock
			// may already be acquired and stored.
			Logger.e(TAG, "enableWakeLock(), e:" + e.toString());
		}
	}

	/**
	 * Does nothing when no lock is held.
	 */
	public static void disableWakeLock() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
				if (Utils.isAPI11orMore()) {
					Settings.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				// Cleared after a normal release and after an exception alike, so the next
				// enableWakeLock can create a fresh lock.
				wakeLock = null;
			} catch (Exception ex) {
				wakeLock = null;
			}
		}
	}
}
