/*
 * Loads and saves the app's XML settings file, which keeps settings as attributes of a root
 * SmartMapsSettings element and also holds POIInMap elements. loadFileConfig first scans the raw
 * text line by line to pull the last map position and zoom into the static utm and zoom fields. It
 * then patches that text and may write it back, and finally SAX-parses the file with a fresh
 * FileConfig instance. During parsing, startElement copies root attributes into Settings
 * preferences and passes POIInMap elements to PoiManager. Root attributes it does not recognise go
 * into the static smartMapsSettings table, which saveFileConfig later fills from the preferences
 * and the map state, writes back out, and then clears. The aero variant writes a small file and
 * immediately parses it back.
 */
package weltatra.android.smartmaps.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.poi.PoiManager;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.geometry.Point2D;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class for reading and writing the SmartMaps configuration file
 * 
 */
public class FileConfig extends DefaultHandler {

	// ==========================================================================================
	// INNER FIELDS
	// ==========================================================================================

	private static final String TAG = "FileConfig";

	/**
	 * Both paths are relative and are resolved by prefixing "/" for UtilsFile.getFile or by
	 * prefixing FileSystem.ROOT when writing.
	 */
	protected static final String FILE_CONFIG_AERO = "config/smartmaps_aero.cfg";
	public static final String FILE_CONFIG = "config/smartmaps.cfg";
	
	public static String path;
	
    // parameters in config
    public static Hashtable<String, Integer> initializePois = new Hashtable<String, Integer>();
    /**
     * The reference is final, but loadFileConfig overwrites x and y in place: from the Position
     * attribute when it can be read, or with fallback values if reading the file throws.
     */
    public final static Point2D.Double utm = new Point2D.Double(458384.84, 5547510.06);
    /**
     * Defaults to 3 and is replaced by the Zoom attribute found during the line scan in
     * loadFileConfig.
     */
    public static int zoom = 3;
    /**
     * Becomes true only after a Zoom attribute was found in the config file, so callers can tell a
     * restored zoom from the default.
     */
    public static boolean fromConfigFile = false;
    
    // xml structure
	private static final String MAP_LAST_POSITION = "Position";
	/**
	 * Attribute names of the root element; startElement compares them case-sensitively, while
	 * element names are compared ignoring case. ZOOM and MAP_LAST_POSITION have no branch in
	 * startElement, so when parsed they fall into smartMapsSettings until saveFileConfig
	 * overwrites them.
	 */
	private static final String ZOOM = "Zoom";
	private static final String CENTER_GPS = "CenterGPS";
	private static final String COORD_FORMAT = "CoordFormat";
	private static final String DISABLE_POI_IN_MAP = "DisablePOIInMap";
	private static final String START_MENU_ENABLED = "StartMenuEnabled";
	private static final String DOUBLE_SIZED = "DoubleSize";
	private static final String FULLSCREEN_ENABLED = "FullScreenEnabled";
	private static final String ZOOM_BUTTONS_VISIBLE = "ZoomButtonsVisible";
	private static final String HIDE_PANELS = "DoubleClickPanels";
	private static final String TRACK_DISTANCE_LIMIT = "TrackDistanceLimit";
	private static final String TRACK_TIME_LIMIT = "TrackTimeLimit";
	private static final String MULTIPLE_SIZED = "MultipleSize";
	private static final String LANGUAGE = "Language";
	private static final String MAIN_COLOR = "MainColor";
	private static final String MENU_SHOW_IMAGES = "MenuShowImages";
	private static final String MENU_SHOW_TEXT = "MenuShowText";
	private static final String ROTATION_ENABLED = "RotationEnabled";
	private static final String SHOW_LAYER = "ShowLayer";
	private static final String SMALL_ZOOM_BUTTONS_ENABLED = "SmallZoomButtonsEnabled";
	private static final String SHOW_QUICK_MENU = "ShowQuickMenu";
	private static final String TURNOFF_DIGITAL_COMPASS = "TurnOffDigitalCompass";
	private static final String SPEED_LIMIT_FOR_COMPASS = "SpeedLimitForCompass";
	private static final String QUICKMENU_ITEMS = "QuickMenuItems";
	private static final String SHOW_SCALE = "ShowScale";
	private static final String SHOW_TRACK_DURING_RECORD = "ShowTrackDuringRecording";
	private static final String SHOW_ZOOM_BUTTONS = "ShowZoomButtons";
	private static final String ENABLE_HW_ZOOM = "HWZoomButtons";
	private static final String ENABLE_GUIDE_ON = "EnableGuideOn";
	private static final String ID_GUIDED_WAYPOINT = "ID_GUIDED_WAYPOINT";
	private static final String SCREEN_ORIENTATION_LOCK = "ScreenOrientationLock";
	private static final String ENABLE_HYBRID_ZOOM = "EnableHybridZoom";
	private static final String DEFAULT_STORAGE = "DefaultStorage";
	private static final String REVERSE_CONTROLO_ENABLED = "ReverseControlEnabled";
	private static final String UNPLANNING = "Unplanning";
	private static final String NAVIGATION_AUTORECOMPUTE = "AutoRecompute";
	private static final String IS_ACTUAL_AERO_ROUTED = "IsActualAeroRouted";
	private static final String AERO_SPEED_RATIO = "AeroSpeedRatio";
	
	// attributes collected for saving config, unknown attributes are kept here too
	private static Hashtable<String, String> smartMapsSettings;
	
	// ==========================================================================================
	// METHODS
	// ==========================================================================================
    
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Any exception is logged in the catch below and swallowed, so one bad element does not
		// stop the parse, but the rest of that element's attributes are skipped.
		try {
			if (localName.equalsIgnoreCase("SmartMapsSettings")) {
				String value_showMenuImage = null;
				String value_showMenuText = null;
				// Walks every root attribute; recognised names are written straight into
				// preferences, the two menu values are held back for the decode after the loop,
				// and the rest are kept for saving.
				for (int i = 0; i < attributes.getLength(); i++) {
					String parameterName = attributes.getLocalName(i);
					String parameterValue = attributes.getValue(i);
					
					// Empty names or values are skipped, so an empty attribute never overwrites a
					// preference and is not carried into smartMapsSettings.
					if (parameterName.length() == 0 || parameterValue.length() == 0)
						continue;
					if (parameterName.equals(CENTER_GPS)) {
						// Boolean attributes are true only for the exact string "1"; "0", "true"
						// or anything else gives false, which matches the "1"/"0" written by
						// saveFileConfig.
						Settings.setPrefBoolean("KEY_B_MAP_CENTERING", parameterValue.equals("1"));
					} else if (parameterName.equals(COORD_FORMAT)) {
						Settings.setPrefString("KEY_S_UNITS_COORDINATES", parameterValue);
						// Called right after the coordinate format preference is written, so
						// anything it reads from settings already sees the new value.
						Utils.initFromSettings();
					} else if (parameterName.equals(DISABLE_POI_IN_MAP)) {
						Settings.setPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", parameterValue.equals("1"));
					} else if (parameterName.equals(START_MENU_ENABLED)) {
						Settings.setPrefBoolean("KEY_B_SHOW_STARTUP_MENU", parameterValue.equals("1"));
					} else if (parameterName.equals(FULLSCREEN_ENABLED)) {
						Settings.setPrefBoolean("KEY_B_FULLSCREEN", parameterValue.equals("1"));
					} else if (parameterName.equals(ZOOM_BUTTONS_VISIBLE)) {
						Settings.setPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND", parameterValue.equals("1"));
					} else if (parameterName.equals(HIDE_PANELS)) {
						Settings.setPrefString("KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2", parameterValue);
					} else if (parameterName.equals(TRACK_DISTANCE_LIMIT)) {
						Settings.setPrefString("KEY_S_TRACK_RECORD_INTERVAL_DIST", parameterValue);
					} else if (parameterName.equals(TRACK_TIME_LIMIT)) {
						Settings.setPrefString("KEY_S_TRACK_RECORD_INTERVAL_TIME", parameterValue);
					} else if (parameterName.equals(DOUBLE_SIZED)) {
						Settings.setPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", parameterValue.equals("1"));
					} else if (parameterName.equals(TURNOFF_DIGITAL_COMPASS)) {
						Settings.setPrefBoolean("KEY_B_DIGITAL_COMPASS_SWITCHOFF", parameterValue.equals("1"));
					} else if (parameterName.equals(SPEED_LIMIT_FOR_COMPASS)) {
						Settings.setPrefString("KEY_B_GPS_COMPASS_SPEED_LIMIT", parameterValue);
					} else if (parameterName.equals(SHOW_QUICK_MENU)) {
						Settings.setPrefBoolean("KEY_B_MAIN_QUICK_MENU_ENABLED", parameterValue.equals("1"));
					} else if (parameterName.equals(QUICKMENU_ITEMS)) {
						Settings.setPrefString("KEY_S_MAIN_QUICK_MENU_ITEM_COUNT", parameterValue);
					} else if (parameterName.equals(SMALL_ZOOM_BUTTONS_ENABLED)) {
						Settings.setPrefBoolean("KEY_B_MAIN_ZOOM_SMALL_BUTTONS", parameterValue.equals("1"));
					} else if (parameterName.equals(MULTIPLE_SIZED)) {
						// parseFloat throws on a non-numeric value such as "big"; the outer catch
						// then ends the loop, so later attributes and the menu style decode are
						// skipped.
						Settings.setPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", Float.parseFloat(parameterValue));
					} else if (parameterName.equals(LANGUAGE)) {
						Settings.setPrefString("KEY_S_LANGUAGE", parameterValue);
					} else if (parameterName.equals(MAIN_COLOR)) {
						// The file keeps the colour in the order handled by fixColorRgbaToArgb,
						// and saveFileConfig converts back with fixColorArgbToRgba, so the two
						// conversions must stay paired.
						Settings.setPrefInt("KEY_S_MENU_SHOW_MENU_MAIN_COLOR",
								Utils.fixColorRgbaToArgb(parameterValue));
					} else if (parameterName.equals(MENU_SHOW_IMAGES)) {
						// Kept until the loop ends because the button style is derived from this
						// value and MenuShowText together, and either may come first.
						value_showMenuImage = parameterValue;
					} else if (parameterName.equals(MENU_SHOW_TEXT)) {
						value_showMenuText = parameterValue;
					} else if (parameterName.equals(ROTATION_ENABLED)) {
						Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", parameterValue.equals("1"));
					} else if (parameterName.equals(SHOW_LAYER)) {
						Settings.setPrefBoolean("KEY_B_MAIN_LAYER_PANEL_VISIBLE", parameterValue.equals("1"));
					} else if (parameterName.equals(SHOW_SCALE)) {
						Settings.setPrefBoolean("KEY_B_MAP_SHOW_SCALE", parameterValue.equals("1"));
					} else if (parameterName.equals(SHOW_TRACK_DURING_RECORD)) {
						Settings.setPrefBoolean("KEY_B_TRACK_SHOW_DISPLAY_PATH", parameterValue.equals("1"));
					} else if (parameterName.equals(SHOW_ZOOM_BUTTONS)) {
						Settings.setPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE", parameterValue.equals("1"));
					} else if (parameterName.equals(ENABLE_HW_ZOOM)) {
						Settings.setPrefBoolean("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE", parameterValue.equals("1"));
					} else if (parameterName.equals(ENABLE_GUIDE_ON)) {
						Settings.setPrefBoolean("ENABLED_GUIDE_ON", parameterValue.equals("1"));
					} else if (parameterName.equals(ID_GUIDED_WAYPOINT)) {
						// Same abort behaviour as the float case: a non-integer value stops
						// reading the remaining attributes.
						Settings.setPrefInt("ID_GUIDED_WAYPOINT", Integer.parseInt(parameterValue));
					} else if (parameterName.equals(SCREEN_ORIENTATION_LOCK)) {
						Settings.setPrefBoolean("KEY_B_SCREEN_LOCK_ROTATE", parameterValue.equals("1"));
					} else if (parameterName.equals(ENABLE_HYBRID_ZOOM)) {
						Settings.setPrefBoolean("KEY_B_MAP_HYBRID_ZOOM", parameterValue.equals("1"));
					} else if (parameterName.equals(REVERSE_CONTROLO_ENABLED)) {
						Settings.setPrefBoolean("KEY_B_MAP_LEFTHANDED", parameterValue.equals("1"));
					} else if (parameterName.equals(UNPLANNING)) {
						Settings.setPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", parameterValue.equals("1"));
					} else if (parameterName.equals(NAVIGATION_AUTORECOMPUTE)) {
						Settings.setPrefBoolean("KEY_B_NAVIGATION_RECOMPUTE_AUTO",
								parameterValue.equals("1"));
					} else if (parameterName.equals(IS_ACTUAL_AERO_ROUTED)) {
						Settings.setPrefBoolean("VALUE_AERO_ISROUTED", parameterValue.equals("1"));
					} else if (parameterName.equals(AERO_SPEED_RATIO)) {
						Settings.setPrefString("VALUE_AERO_SPEED_RATIO", parameterValue);
					} else if (parameterName.equals(DEFAULT_STORAGE)) {
						Settings.setPrefInt("KEY_S_DEFAULT_STORAGE", Integer.parseInt(parameterValue));
					} else {
						// smartMapsSettings must already be created by the load methods before
						// parsing; a null table throws here and the catch logs it. Keeping unknown
						// attributes lets saveFileConfig write them back unchanged.
						smartMapsSettings.put(parameterName, parameterValue);
					}
				}
				
				// main menu show images & show text decode
				if (value_showMenuImage != null && value_showMenuImage.length() > 0 && value_showMenuText != null && value_showMenuText.length() > 0) {
					// Decodes to the style saveFileConfig encodes: images 0 and text 1 gives "1",
					// images 1 and text 0 gives "0", and any other pair, such as 1 and 1, gives
					// "2". If either value is missing or empty, the preference is left as it was.
					if (value_showMenuImage.equals("0") && value_showMenuText.equals("1")) 
						Settings.setPrefString("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "1");
					else if (value_showMenuImage.equals("1") && value_showMenuText.equals("0")) 
						Settings.setPrefString("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "0");
					else 
						Settings.setPrefString("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "2");
				}
			} else if (localName.equalsIgnoreCase("POIInMap")) {
				// the color attribute is read but not used
				attributes.getValue("color");
				// Utils.parseInt is applied to the raw attribute values, and a POI type is enabled
				// only when enable equals 1.
				boolean enable = Utils.parseInt(attributes.getValue("enable")) == 1;
				String id = attributes.getValue("id");
				int iconShow = Utils.parseInt(attributes.getValue("showicon"));
				int nameShow = Utils.parseInt(attributes.getValue("showname"));
				
				// Elements without an id are ignored completely, so nothing reaches initializePois
				// or the POI manager.
				if (id != null && id.length() > 0) {
					// 0 = icon only, 1 = name only, 2 = name and icon
					int showPoi = 2;
					// Example: showicon 1 and showname 0 gives 0; showicon 0 and showname 1 gives
					// 1; both 1, both 0 or missing values stay at 2.
					if (iconShow == 1 && nameShow == 0)
						showPoi = 0;
					else if (iconShow == 0 && nameShow == 1)
						showPoi = 1;
					
					// create poi type here and set parameters to this type
					initializePois.put(id, showPoi);
					// The same id and mode are also recorded in initializePois just above, so the
					// static map and the POI manager receive matching values.
					A.getPoiManager().initializePoiFromConfig(id, showPoi, enable);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "startElement(" + uri + ", " + localName + ", " + qName + ", " + attributes + ")", e);
		}
	}
	
	/**
	 * These handlers do nothing because all data sits in start-tag attributes, so text, end tags
	 * and document boundaries carry nothing to read.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	
	// ==========================================================================================
	// AERO METHODS
	// ==========================================================================================
    
    
    /**
     * Write the aero config file, then load it when it exists and is not empty
     */
    public static void loadFileAeroConfig(boolean isForAero) {
    	// This file is rebuilt on every call: the table is reset, the file is rewritten from
    	// current POI state, and the new content is parsed back.
    	File file = UtilsFile.getFile("/" + FILE_CONFIG_AERO);
     
    	// Reset before the save and parse, so unknown attributes seen during this parse land in an
    	// empty table instead of mixing with earlier loads.
    	smartMapsSettings = new Hashtable<String, String>();
    	saveFileAeroConfig(file.getPath(), isForAero);

    	file = UtilsFile.getFile("/" + FILE_CONFIG_AERO);
    	try {
    		// A missing or empty file is skipped silently; any parser or I/O error is only logged.
    		if (file.exists() && file.length() > 0) {
    			SAXParserFactory fabrique = SAXParserFactory.newInstance();
    			SAXParser parser = fabrique.newSAXParser();
    			XMLReader lecteur = parser.getXMLReader();
    			FileConfig gestionnaire = new FileConfig();
    			lecteur.setContentHandler(gestionnaire );
    			InputSource fichierALire = new InputSource(new FileInputStream(file));
    			// Parsing routes the POI elements through startElement and updates the POI
    			// manager. The root written by saveFileAeroConfig has no attributes, so the
    			// settings loop runs zero times.
    			lecteur.parse(fichierALire);
    		}
    	} catch (Exception e) {
    		Logger.e(TAG, "loadConfigFile()", e);
    	}
    }
    
    /**
     * Save configuration for aero planning
     */
    public static void saveFileAeroConfig(String filename, boolean isForAero) {
    	StringBuffer fileBuffer = new StringBuffer();
    	// Builds a root element with no attributes around the POI fragment that PoiManager
    	// produces for the given aero flag.
    	fileBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    	fileBuffer.append("<SmartMapsSettings>\n");
    	fileBuffer.append(PoiManager.getPoiToConfigFileAero(isForAero));
    	fileBuffer.append("</SmartMapsSettings>");
    	FileSystem.saveBytesInstant(filename, fileBuffer.toString().getBytes(), false);
    }

    
    // ==========================================================================================
	// GENERIC METHODS
	// ==========================================================================================
	
    /**
     * Load config file information, when it exist and when it's not empty
     */
    public static void loadFileConfig() {
    	// Starts a fresh table so only this file's unknown attributes are carried into the next
    	// save.
    	smartMapsSettings = new Hashtable<String, String>();
    	
    	// The first call returns false and the second true only when the preference has never been
    	// stored, so it is set to true only on the first run and an explicit false is kept.
    	if (!Settings.getPrefBoolean("KEY_B_DIGITAL_COMPASS_SWITCHOFF", 
    			false) && Settings.getPrefBoolean(
    					"KEY_B_DIGITAL_COMPASS_SWITCHOFF", true)) {
			Settings.setPrefBoolean("KEY_B_DIGITAL_COMPASS_SWITCHOFF", true);
		}
    	
    	File file = UtilsFile.getFile("/" + FILE_CONFIG);
    	
    	// load actual settings a new place
    	StringBuffer buf1 = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try {
			// This raw text pass runs before the SAX parse, copies every line into buf1 with
			// newlines restored, and pulls out the position and zoom, which the parser does not
			// handle.
			reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				buf1.append(line);
				buf1.append("\n");
				// This relies on each attribute sitting on its own indented line, as
				// saveActualPlanToFileConfig writes it. A line such as
				// Position="458384.84,5547510.06" is split after "Position=", cut at the next
				// space, and split on the comma. The leading quote is removed from "458384.84 and
				// the trailing quote from 5547510.06", giving 458384.84 and 5547510.06.
				if (line.contains(" " + MAP_LAST_POSITION))  {
					utm.x = Utils.parseDouble(line.split(" " + MAP_LAST_POSITION + "=")[1].split(" ")[0]
							.split(",")[0].substring(1, line.split(" " + MAP_LAST_POSITION + "=")[1].split(" ")[0]
							                                .split(",")[0].length()));
					utm.y = 	Utils.parseDouble(line.split(" " + MAP_LAST_POSITION + "=")[1].split(" ")[0]
							.split(",")[1].substring(0, line.split(" " + MAP_LAST_POSITION + "=")[1].split(" ")[0]
							                         .split(",")[1].length()-1));
			
					// compute last known position in geo coordinates

					if (UtilsPS.isLicencedToInfoBox()) {
						// Converts the map coordinates to geographic latitude and longitude with
						// the waypoint projection and stores them as floats, so the last known
						// location is available before the map is shown.
						Settings.setPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LATITUDE", 
								(float) FileMapLayer.convertMapToGeo(Waypoint.mapProjection, utm.x, utm.y).getLatitude());
						Settings.setPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LONGITUDE", 
								(float) FileMapLayer.convertMapToGeo(Waypoint.mapProjection, utm.x, utm.y).getLongitude());
					} else {
						Settings.setPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LATITUDE", 
								(float) FileMapLayer.convertMapToGeo(Waypoint.mapProjection, utm.x, utm.y).getLatitude());
						Settings.setPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LONGITUDE", 
								(float) FileMapLayer.convertMapToGeo(Waypoint.mapProjection, utm.x, utm.y).getLongitude());
					}
			
				} 
				// For a line with Zoom="3", the text after "Zoom=" is cut at the next quote
				// followed by a space, and both quotes are replaced by spaces, leaving " 3 " for
				// Utils.parseInt.
				if (line.contains(" " + ZOOM + "="))  {
					// preset zoom for the map zoom restore
					zoom = Utils.parseInt(line.split(" " + ZOOM + "=")[1].split("\" ")[0].replace("\"", " "));
					fromConfigFile = true;
				}
			}
			reader.close();
		} catch (Exception e) {
			// if the config file can't be read, use the default position
			utm.x = 667174;
			utm.y = 5474549;
			// The stream is closed here only on failure; on success it is closed inside the try.
			Utils.closeStream(reader);
		}
		
    	// correct format string define and save info into normal config file
    	String corr = buf1.toString().replace("PLCoordFormat::", " ");
    	corr = corr.replace("<Way", "<gpx");
    	corr = corr.replace("</Way>", "</gpx>");
    	
    	// The patched text is written only when isLicencedToInfoBox is false; otherwise the file
    	// on disk stays as it was.
    	if (!UtilsPS.isLicencedToInfoBox()) 
        	FileSystem.saveBytesInstant(FileSystem.ROOT + FILE_CONFIG, corr.getBytes(), false);

    	// start parse config file
    	try {
    		// The SAX parse reads from the File object resolved above, not from buf1, so it sees
    		// whatever is on disk at this point.
    		if (file.exists() && file.length() > 0) {
    			SAXParserFactory fabrique = SAXParserFactory.newInstance();
    			SAXParser parser = fabrique.newSAXParser();
    			XMLReader lecteur = parser.getXMLReader();
    			FileConfig gestionnaire = new FileConfig();
    			lecteur.setContentHandler(gestionnaire);
    			InputSource fichierALire = new InputSource(new FileInputStream(file));
    			lecteur.parse(fichierALire);
    		}
    	} catch (Exception e) {
    		// A parse failure deletes the config file.
    		Logger.e(TAG, "loadConfigFile()", e);
    		// delete config file if it exist
    		UtilsFile.getFile("/" + FILE_CONFIG).delete();
    	}
    }
    
    /**
     * Save configuration to the XML file
     */
    public static void saveFileConfig() {
    	try {
    		// The table can be null because this method nulls it after writing, or because no load
    		// ran. When a load did run, unknown attributes collected during it are kept and saved
    		// along with the known ones.
    		if (smartMapsSettings == null)
        		smartMapsSettings = new Hashtable<String, String>();

        	// Each known setting is copied from preferences, and the second argument of each
        	// getter is the value used when the preference is unset. Booleans are encoded as
        	// "1"/"0" to match the check in startElement.
        	smartMapsSettings.put(CENTER_GPS, Settings.getPrefBoolean("KEY_B_MAP_CENTERING", true) ? "1" : "0");
        	smartMapsSettings.put(COORD_FORMAT, 
        			Settings.getPrefString("KEY_S_UNITS_COORDINATES", "wgs2"));
        	smartMapsSettings.put(DISABLE_POI_IN_MAP, 
        			Settings.getPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", false) ? "1" : "0");
        	smartMapsSettings.put(DOUBLE_SIZED, 
        			Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false) ? "1" : "0");
        	smartMapsSettings.put(START_MENU_ENABLED, 
        			Settings.getPrefBoolean("KEY_B_SHOW_STARTUP_MENU", true) ? "1" : "0");
        	smartMapsSettings.put(HIDE_PANELS, 
        			Settings.getPrefString("KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2",
        					"2"));
        	// Float concatenation gives text such as "1.75", which Float.parseFloat reads back on
        	// load.
        	smartMapsSettings.put(MULTIPLE_SIZED, Settings.getPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 
        			1.75F) + "");
        	smartMapsSettings.put(LANGUAGE, Settings.getPrefString("KEY_S_LANGUAGE", ""));
        	smartMapsSettings.put(MAIN_COLOR, Utils.fixColorArgbToRgba(Settings.getPrefInt(
        			"KEY_S_MENU_SHOW_MENU_MAIN_COLOR", Settings.DEFAULT_MENU_SHOW_MENU_MAIN_COLOR)));
        	String menuShowButtonStyle = Settings.getPrefString(
        			"KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE",
        			"2");
        	// Encodes the button style into two flags: "1" gives images 0 and text 1, "0" gives
        	// images 1 and text 0, and "2" or any other value gives 1 and 1. startElement reverses
        	// this mapping.
        	smartMapsSettings.put(MENU_SHOW_IMAGES, menuShowButtonStyle.equals("1") ? "0" : "1");
        	smartMapsSettings.put(MENU_SHOW_TEXT, menuShowButtonStyle.equals("0") ? "0" : "1");
        	smartMapsSettings.put(FULLSCREEN_ENABLED, 
        			Settings.getPrefBoolean("KEY_B_FULLSCREEN", false) ? "1" : "0");
        	smartMapsSettings.put(ZOOM_BUTTONS_VISIBLE, 
        			Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND", false) ? "1" : "0");
        	smartMapsSettings.put(QUICKMENU_ITEMS, 
        			Settings.getPrefString("KEY_S_MAIN_QUICK_MENU_ITEM_COUNT", 
        					Settings.DEFAULT_MAIN_QUICK_MENU_ITEM_COUNT));
        	smartMapsSettings.put(TRACK_DISTANCE_LIMIT, Settings.getPrefString(
        			"KEY_S_TRACK_RECORD_INTERVAL_DIST", "25"));
        	smartMapsSettings.put(TRACK_TIME_LIMIT, Settings.getPrefString(
        			"KEY_S_TRACK_RECORD_INTERVAL_TIME", "5"));
        	smartMapsSettings.put(ROTATION_ENABLED, 
        			Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false) ? "1" : "0");
        	smartMapsSettings.put(SHOW_LAYER, 
        			Settings.getPrefBoolean("KEY_B_MAIN_LAYER_PANEL_VISIBLE", true) ? "1" : "0");
        	smartMapsSettings.put(SMALL_ZOOM_BUTTONS_ENABLED, 
        			Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_SMALL_BUTTONS", false) ? "1" : "0");
        	smartMapsSettings.put(SHOW_QUICK_MENU, 
        			Settings.getPrefBoolean("KEY_B_MAIN_QUICK_MENU_ENABLED", true) ? "1" : "0");
        	smartMapsSettings.put(SHOW_SCALE, 
        			Settings.getPrefBoolean("KEY_B_MAP_SHOW_SCALE",
        					Settings.DEFAULT_MAP_SHOW_SCALE) ? "1" : "0");
        	smartMapsSettings.put(SHOW_TRACK_DURING_RECORD, 
        			Settings.getPrefBoolean("KEY_B_TRACK_SHOW_DISPLAY_PATH", true) ? "1" : "0");
        	smartMapsSettings.put(SHOW_ZOOM_BUTTONS, 
        			Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE", true) ? "1" : "0");
        	smartMapsSettings.put(ENABLE_HW_ZOOM, 
        			Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE", false) ? "1" : "0");
        	smartMapsSettings.put(ENABLE_GUIDE_ON, 
        			Settings.getPrefBoolean("ENABLED_GUIDE_ON", false) ? "1" : "0");
        	smartMapsSettings.put(ID_GUIDED_WAYPOINT, 
        			Settings.getPrefInt("ID_GUIDED_WAYPOINT", -1) + "");
        	smartMapsSettings.put(REVERSE_CONTROLO_ENABLED, 
        			Settings.getPrefBoolean("KEY_B_MAP_LEFTHANDED", false) ? "1" : "0");
        	smartMapsSettings.put(SCREEN_ORIENTATION_LOCK, 
        			Settings.getPrefBoolean("KEY_B_SCREEN_LOCK_ROTATE",
        					false) ? "1" : "0");
        	smartMapsSettings.put(ENABLE_HYBRID_ZOOM, 
        			Settings.getPrefBoolean("KEY_B_MAP_HYBRID_ZOOM", false) ? "1" : "0");
        	smartMapsSettings.put(UNPLANNING, 
        			Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false) ? "1" : "0");
        	smartMapsSettings.put(NAVIGATION_AUTORECOMPUTE,
        			Settings.getPrefBoolean("KEY_B_NAVIGATION_RECOMPUTE_AUTO", true) ? "1" : "0");
        	smartMapsSettings.put(IS_ACTUAL_AERO_ROUTED, Settings.getPrefBoolean("VALUE_AERO_ISROUTED",
        			false) ? "1" : "0");
        	smartMapsSettings.put(AERO_SPEED_RATIO, 
        			Settings.getPrefString("VALUE_AERO_SPEED_RATIO", "150"));
        	smartMapsSettings.put(DEFAULT_STORAGE,  
        			Settings.getPrefInt("KEY_S_DEFAULT_STORAGE", 99) + "");

        	// position change
        	Point2D.Double position = new Point2D.Double(
        			A.getMapContent().getLastCenterPoint().getLatitude(),
        			A.getMapContent().getLastCenterPoint().getLongitude());
    		Point2D.Double mapPoint = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, position.x, position.y);
    		// The coordinates are truncated to whole units but remain doubles, so 458384.84 is
    		// written as "458384.0". The Position scan in loadFileConfig reads these with
    		// Utils.parseDouble.
    		mapPoint.x = (int)mapPoint.x;
    		mapPoint.y = (int)mapPoint.y;
        	smartMapsSettings.put(MAP_LAST_POSITION, mapPoint.x + "," + mapPoint.y);
        	
        	// set zoom level
        	FileMapTypeAbstract activeManager = 
        			A.getMapContent().getFileMapLayer().getFirstManager();
        	// Searches the candidate maps for the one matching the active manager's map name and
        	// zoom index. The stored zoom counts from the end of the array: with 5 maps and a
        	// match at i = 1, z = 5 - 1 - 1 = 3. If no map matches, z stays 3.
        	StoreManagerMapInfo[] currentMaps = PsMapContentZoom.findCurrentMaps(true);
        	int z = 3;
        	// find the map and zoom level currently shown by the active manager
        	for (int i = 0; i < currentMaps.length; i++) {
				if (currentMaps[i].mapName.equals(activeManager.getMapName()) &&
						currentMaps[i].zoomIndexInMapFile == activeManager.getActualZoomLevel()) {
					z = (currentMaps.length - i - 1);
					break;
				}
			}
        	smartMapsSettings.put(ZOOM, z + "");
        	
        	// smartMapsSettings must be fully filled before this call, because the root element's
        	// attributes are taken from it. The POI elements and the closing root tag are appended
        	// afterwards.
        	StringBuffer content = saveActualPlanToFileConfig(FileSystem.ROOT + FILE_CONFIG);
        	content.append(PoiManager.getPoiToConfigFile()).append("</SmartMapsSettings>");
			// The content is built before this check, so a null root only skips the write.
			if (FileSystem.ROOT != null) {
				FileSystem.saveBytesInstant(FileSystem.ROOT + FILE_CONFIG, content.toString().getBytes(), false);
			}
			
        	// Nulling the table means saveActualPlanToFileConfig cannot run on its own again until
        	// a load or another save recreates it.
        	smartMapsSettings.clear();
        	smartMapsSettings = null;
    	} catch (Exception e) {
    		// An exception before the write, for example from the map content, leaves the file
    		// untouched and the table not cleared.
    		Logger.e(TAG, "saveFileConfig()", e);
    	}
    }
    
    /**
     * Save Actual Plan To File (Config)
     * @param filename
     */
    public static StringBuffer saveActualPlanToFileConfig(String filename) {
    	StringBuffer fileBuffer = new StringBuffer();
    	fileBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    	// The root start tag is left open so that attributes can follow; the ">" is appended after
    	// the last one.
    	fileBuffer.append("<SmartMapsSettings\n");
    	
    	Vector<String> keys = new Vector<String>(smartMapsSettings.keySet());
    	// Sorting makes the attribute order alphabetical and repeatable. Each attribute is written
    	// on its own line indented by four spaces, which is the layout the line scan in
    	// loadFileConfig depends on.
    	Collections.sort(keys);
    	Enumeration<String> enumer = keys.elements();
    	while (enumer.hasMoreElements()) {
    		String key = enumer.nextElement();
    		fileBuffer.append("    " + key + "=\"" + smartMapsSettings.get(key) + "\"\n");
    	}
    	fileBuffer.append(">\n");
    	// The planner's own XML for the current plan is placed between the root attributes and the
    	// POI elements the caller appends.
    	fileBuffer.append(A.getPlannerContent().saveActualPlanToFileBuffer(filename));
    	return fileBuffer;
    }
}
