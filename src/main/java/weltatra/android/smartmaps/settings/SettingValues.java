/*
 * Holds map, track, route and GPS settings as public static fields, read from Settings preferences
 * once, when the class is first loaded. Preferences stored as text are converted with
 * Utils.parseInt or Utils.parseFloat. The fields are not final, so they reflect later preference
 * changes only if other code assigns them.
 */
package weltatra.android.smartmaps.settings;

import weltatra.android.smartmaps.utils.Utils;

/**
 * Divide settigs into smaller groups for easier working with them
 */

public class SettingValues {

	// ///////////////////////////////////////////////////////////////////////
	// ROUTE SETTINGS
	// ///////////////////////////////////////////////////////////////////////

	public static int ROUTE_MAX_SPEED = 1000;
	
	// ///////////////////////////////////////////////////////////////////////
	// MAP SETTINGS
	// ///////////////////////////////////////////////////////////////////////

	public static boolean MAP_OFFLINE_MODE = Settings.getPrefBoolean("KEY_B_MAP_OFFLINE_MODE_FOR_ONLINE_MAPS", false);
	public static boolean MAP_SIMPLE_MULTI_TOUCH = Settings.getPrefBoolean("KEY_B_MAP_SIMPLE_MULTI_TOUCH", Settings.DEFAULT_MAP_SIMPLE_MULTI_TOUCH);
	public static boolean MAP_SHOW_ACCURACY_CIRCLE = Settings.getPrefBoolean("KEY_B_MAP_SHOW_ACCURACY_CIRCLE", false);
	public static boolean POINT_MAP_ITEM_SHOW_LABEL = Settings.getPrefBoolean("KEY_B_MAP_ITEM_SHOW_LABEL", false);
	public static boolean POINT_MAP_ITEM_SHOW_SCALE = Settings.getPrefBoolean("KEY_B_MAP_SHOW_SCALE", Settings.DEFAULT_MAP_SHOW_SCALE);
	/**
	 * Width is stored as a string preference and parsed to a float here.
	 */
	public static float TRACK_MAP_ITEM_ROUTE_WIDTH = Utils.parseFloat(Settings.getPrefString("KEY_S_TRACK_SHOW_TRACK_WIDTH", Settings.DEFAULT_TRACK_SHOW_TRACK_WIDTH));
	/**
	 * Color preferences are stored as ints, so no parsing is needed.
	 */
	public static int TRACK_MAP_ITEM_ROUTE_COLOR = Settings.getPrefInt("KEY_I_TRACK_SHOW_TRACK_COLOR", Settings.DEFAULT_TRACK_SHOW_TRACK_COLOR);
	
	/**
	 * An absent key yields the default "25", parsed to 25; the same pattern gives 5 for the time
	 * interval below.
	 */
	public static int ROUTE_MIN_STEP_DISTANCE = Utils.parseInt(Settings.getPrefString("KEY_S_TRACK_RECORD_INTERVAL_DIST", "25"));
	public static int ROUTE_MIN_STEP_TIME = Utils.parseInt(Settings.getPrefString("KEY_S_TRACK_RECORD_INTERVAL_TIME", "5"));
	
	public static int PATH_MAP_ITEM_COLOR = Settings.getPrefInt("KEY_I_PLAN_SHOW_PLAN_COLOR", Settings.DEFAULT_PLAN_SHOW_PLAN_COLOR);
	/**
	 * Falls back to "5", giving a path width of 5.0.
	 */
	public static float PATH_MAP_ITEM_WIDTH = Utils.parseFloat(Settings.getPrefString("KEY_S_PLAN_SHOW_PLAN_WIDTH", "5"));
	
	// ///////////////////////////////////////////////////////////////////////
	// GPS SETTINGS
	// ///////////////////////////////////////////////////////////////////////

	public static float GPS_COMPASS_SPEED_LIMIT = Utils.parseFloat(Settings.getPrefString("KEY_B_GPS_COMPASS_SPEED_LIMIT", "5"));
}
