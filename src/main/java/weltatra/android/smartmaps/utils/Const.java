/*
 * Collects app-wide constants: runtime switches for release and logging behaviour, screen
 * dimensions filled in at runtime, size levels for screens and text, request codes for results
 * returned by other screens, and mathematical constants.
 */
package weltatra.android.smartmaps.utils;

public class Const {

	/** states of application for easier change of app behaviour in some version */
	public static boolean STATE_RELEASE = true;
	/**
	 * Like STATE_RELEASE, these switches are public and not final, so code elsewhere can change
	 * them while the app runs.
	 */
	public static boolean STATE_DEBUG_LOGS = false;
	public static boolean STATE_TRACK_APPLICATION = true;
	public static boolean STATE_SAVE_LOG_TO_FILE = true;
	
	private static final boolean RELEASE = true;
	
	/** Constants for screen resolution */
	public static int SCREEN_WIDTH = 0;
	/**
	 * SCREEN_WIDTH and this height stay 0 until code assigns the real display size.
	 */
	public static int SCREEN_HEIGHT = 0;
	
	/**
	 * Levels rise by one from small (0) to the largest (4); the text sizes below use the same 0 to
	 * 4 scale.
	 */
	public static final int SCREEN_SIZE_SMALL = 0;
	public static final int SCREEN_SIZE_MEDIUM = 1;
	public static final int SCREEN_SIZE_LARGE = 2;
	public static final int SCREEN_SIZE_XLARGE = 3;
	public static final int SCREEN_SIZE_XXLARGE = 4;
	
	/** Constants for text size */
	public static final int TEXT_SIZE_SMALL = 0;
	public static final int TEXT_SIZE_MEDIUM = 1;
	public static final int TEXT_SIZE_BIG = 2;
	public static final int TEXT_SIZE_HUGE = 3;
	public static final int TEXT_SIZE_XHUGE = 4;
	
	/** encoder precision */
	public static final int PRECISION = 5;
	
	/** requests ******************************************************************************************************/
	
	public static final int REQUEST_GOOGLE_LOGIN = 20001;
	/**
	 * Each code is one more than the one before it, giving 20002 here and then 20003, 20004 and
	 * 20005; they stay clear of the 10000-range codes below, so each returned result matches
	 * exactly one request.
	 */
	public static final int REQUEST_GOOGLE_MAP = REQUEST_GOOGLE_LOGIN + 1;
	public static final int REQUEST_GOOGLE_MY_MAPS_WAYPOINT_DATA = REQUEST_GOOGLE_MAP + 1;
	public static final int REQUEST_GOOGLE_MY_MAPS_NEW_MAP = REQUEST_GOOGLE_MY_MAPS_WAYPOINT_DATA + 1;
	public static final int REQUEST_PATH_EDIT_DIALOG_DATA = REQUEST_GOOGLE_MY_MAPS_NEW_MAP + 1;

    /** requests ******************************************************************************************************/
	
	public static final int REQUEST_IMPORT = 10003;
	public static final int REQUEST_IMPORT_SCREEN_MULTI_DATA = 10004;
	public static final int REQUEST_IMPORT_SCREEN_SAVE_PLACE = 10005;
	public static final int REQUEST_IMPORT_SCREEN_GC_DATA = 10006;
	public static final int REQUEST_IMPORT_TRACK = 10014;
	public static final int REQUEST_IMPORT_SCREEN_MULTI_DATA_TRACK = 10015;

	public static final int REQUEST_LOCATION = 10100;
	
	/**
	 * Home (10120) and work (10121) are listed out of numeric order, but all location codes in
	 * 10100–10121 are distinct from every other code here.
	 */
	public static final int REQUEST_LOCATION_WORK = 10121;
	public static final int REQUEST_LOCATION_HOME = 10120;
	public static final int REQUEST_LOCATION_BY_MAP_CENTER = 10105;
	public static final int REQUEST_LOCATION_BY_POI = 10106;
	public static final int REQUEST_LOCATION_BY_COORDINATES = 10103;
	public static final int REQUEST_LOCATION_BY_CONTACT = 10102;
	public static final int REQUEST_LOCATION_BY_ADDRESS = 10101;
	public static final int REQUEST_LOCATION_BY_GPS = 10104;
	public static final int REQUEST_NAME = 10012;
	public static final int REQUEST_VOICE_INPUT = 10011;
	public static final int REQUEST_NAVIGATE_TO = 10009;
	public static final int REQUEST_FILE_MAP = 10013;
	public static final int REQUEST_BLUETOOTH_CONNECT = 10008;
	
	/** Constants for encoding  */
	
	public static final String LIN_SE = "\n"; 								// Line Separator  
	
	/**
	 * Multiplying radians by RHO gives degrees; because it is a float, it keeps only about seven
	 * significant digits of the long literal.
	 */
	public static final float RHO = 57.295779513082320876798154814105F; 	// 180 / PI 57.295779513082320876798154814105
	public static final double SQRT3 = 1.7320508075688772935274463415058723669428052538104;
	/**
	 * Natural logarithm of 10, so dividing ln(x) by it gives the base-10 logarithm.
	 */
	public static final double LOG10 = 2.30258509299404568401799145468436420760110148862877297603332790;
	public static final double LOGdiv2 = -0.6931471805599453;
}
