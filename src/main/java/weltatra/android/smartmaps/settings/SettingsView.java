/*
 * Builds the app's settings screens on Android's preference framework and reacts when their values
 * change. onCreate reads a section type from the launching intent. createPreferences then builds
 * either the full tree or a single section, and setDependecies ties the quick-menu item count to
 * its toggle once the screen is set. onKeyChanged receives a changed key and refreshes map, route,
 * track, guiding and aero state, enabling or disabling dependent controls. Several editors also
 * push the new value into SettingValues at once through change listeners. The home and work
 * address pickers go out to GetLocation and come back through onActivityResult, which stores the
 * waypoint and reuses onKeyChanged to refresh the summary.
 */
package weltatra.android.smartmaps.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;

import java.io.File;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.ActivationScreen;
import weltatra.android.smartmaps.gui.GetLocation;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.CustomPreferenceActivity;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.guiding.GuidingContent;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.maps.mapItems.PathMapItem;
import weltatra.android.smartmaps.maps.mapItems.RouteMapItem;
import weltatra.android.smartmaps.maps.mapItems.TrackMapItem;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

/**
 * Preference activity whose content depends on the type extra. It can show the whole settings tree
 * or one section of it, so any code that looks up a preference by key must expect it to be absent
 * when another section is shown.
 */
public class SettingsView extends CustomPreferenceActivity {


	/** debug TAG */
	private static String TAG = "SettingsView";
	
	/**
	 * Section selectors passed in INTENT_EXTRA_TYPE. TYPE_ALL nests every section under one root;
	 * each other value makes that single section the root screen, as mapped in createPreferences.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_ONLY_SCREEN_AND_MENU = 1;
	public static final int TYPE_ONLY_MAPS = 2;
	public static final int TYPE_ONLY_NAVIGATION = 3;
	public static final int TYPE_ONLY_NAVIGATION_MODE = 4;
	public static final int TYPE_ONLY_ROUTE = 5;
	public static final int TYPE_ONLY_TRACK = 6;
	public static final int TYPE_ONLY_GUIDING = 7;
	public static final int TYPE_ONLY_PLANNING = 8;
	public static final int TYPE_ONLY_GPS = 9;
	public static final int TYPE_ONLY_MISCELLANEOUS = 10;
	public static final int TYPE_ONLY_AERO = 11;

	/**
	 * Intent extra key read in onCreate. When it is missing, TYPE_ALL is used.
	 */
	public static final String INTENT_EXTRA_TYPE = "type";
	
	/**
	 * Section chosen in onCreate. It must be set before createPreferences runs, because that
	 * method branches on it.
	 */
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent activity is set up first, then the title is set from the localized settings
		// string.
		super.onCreate(savedInstanceState);
		setTitle(Loc.get(R.string.settings));
		
		try {
			// Read before building, so createPreferences returns the requested section. An unknown
			// number falls through to an empty root screen.
			type = getIntent().getIntExtra(INTENT_EXTRA_TYPE, TYPE_ALL);
			setPreferenceScreen(createPreferences());
			setDependecies();
		} catch (Exception e) {
			Logger.e(TAG, "onCreate()", e);
			// One retry of the same build after the failure is logged. Because type was assigned
			// before anything that could throw, the retry builds the same section. A second
			// failure is only printed, which leaves the activity without a preference screen.
			try {
				setPreferenceScreen(createPreferences());
				setDependecies();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	
	/**
	 * Handles a key whose value has just changed. The checks are separate if statements, not an
	 * else-if chain, so one key can match several blocks. For example,
	 * KEY_B_NAVIGATION_RECOMPUTE_AUTO also reaches the RouteConfig block further down. The saved
	 * value is read back through Settings, not taken from an argument.
	 */
	@Override
	public void onKeyChanged(String key) {
		// handle recompute type 
		if (key.equals("KEY_B_NAVIGATION_RECOMPUTE_AUTO"))
			RouteConfig.refreshSettings();
		
		// voice type change needs a restart
		if (key.equals("KEY_S_NAVIGATION_VOICE_TYPE"))
			setNeedRestart();
		
		// change zoom buttons
		if (key.equals("KEY_B_MAP_LEFTHANDED") || 
				key.equals("KEY_B_MAIN_ZOOM_SMALL_BUTTONS"))
			setNeedRestart();
		
		// Mirrors the initial state set in createPreferenceScreenAndMenu. The small-button,
		// hybrid-zoom and background options are usable only while the zoom buttons are visible.
		// The casts expect these preferences to be present on the current screen.
		if (key.equals("KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE")) {
			CheckBoxPreference cbZoomHybrid = (CheckBoxPreference)findPreference("KEY_B_MAP_HYBRID_ZOOM");
			CheckBoxPreference cbZoomBtnSmall = (CheckBoxPreference)findPreference("KEY_B_MAIN_ZOOM_SMALL_BUTTONS");
			findPreference("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE");
			CheckBoxPreference cbZoomBtnBg = (CheckBoxPreference)findPreference("KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND");
			
			// The same default (true) as the checkbox declaration, so an unset key counts as
			// visible.
			if (Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE", true)) {
				cbZoomHybrid.setEnabled(true);
				cbZoomBtnBg.setEnabled(true);
				cbZoomBtnSmall.setEnabled(true);
			} else {
				cbZoomHybrid.setEnabled(false);
				cbZoomBtnBg.setEnabled(false);
				cbZoomBtnSmall.setEnabled(false);
			}
		}
		// Any new choice in the double-click list, whatever its value, shows the bottom panel and
		// the system action bar again and stores both visibility flags as true. The panels
		// therefore start from a known visible state under the new rule.
		if (key.equals("KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2")) {
			A.getMain().llBottom.setVisibility(View.VISIBLE);
			A.getMain().getSystemActionBar().show();
			Settings.setPrefBoolean("KEY_MAIN_ACTIONBAR_VISIBILITY", true);
			Settings.setPrefBoolean("KEY_B_MAIN_BOTTOM_PANEL_VISIBLE", true);
		}
		// Applies hybrid zoom at once from the stored flag. The default false matches the checkbox
		// default.
		if (key.equals("KEY_B_MAP_HYBRID_ZOOM")) {
			MapContentZoom.hybridZoom(Settings.getPrefBoolean("KEY_B_MAP_HYBRID_ZOOM", false));
		}
		// Rechecks the orientation lock on the main screen, then rebuilds the buttons of the
		// action with id 20170 using the new lock flag.
		if (key.equals("KEY_B_SCREEN_LOCK_ROTATE")) {
			A.getMain().checkLockOfScreenOrienation(true);
			ActionsMan.getAction(20170).reinitializeButtons(Settings.getPrefBoolean("KEY_B_SCREEN_LOCK_ROTATE", false));
		}
		// Recomputes the altitude correction from the stored text value.
		if (key.equals("KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION")) {
			Settings.setAltitudeCorrection();
		}
		
		// The info dialog is shown only when the option is switched on. Switching it off is
		// silent.
		if (key.equals("KEY_B_NAVIGATION_UNPLANNING")) {
			if(Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false))
				ManagerNotify.showUnplannInfoDialog(this);
		}
		// AERO MODE
		if (key.equals("VALUE_AERO_MODE")) {
			// These nine controls are the aero sub-options built in createPreferenceAero. Note
			// that center is the autocenter box and centerForce is the center box. The master
			// VALUE_AERO_MODE box itself is not touched here.
			CheckBoxPreference aero = (CheckBoxPreference)findPreference("VALUE_AERO_POI");
			CheckBoxPreference center = (CheckBoxPreference)findPreference("VALUE_AERO_AUTOCENTER");
			CheckBoxPreference map = (CheckBoxPreference)findPreference("VALUE_AERO_MAP");
			CheckBoxPreference rot = (CheckBoxPreference)findPreference("VALUE_AERO_ROTATION");
			CheckBoxPreference gps = (CheckBoxPreference)findPreference("VALUE_AERO_GPS");
			CheckBoxPreference centerForce = (CheckBoxPreference)findPreference("VALUE_AERO_CENTER");
			CheckBoxPreference doubleSized = (CheckBoxPreference)findPreference("VALUE_AERO_DOUBLE");
			CheckBoxPreference azimuth = (CheckBoxPreference)findPreference("VALUE_AERO_AZIMUTH");
			EditTextPreference sr = (EditTextPreference)findPreference("VALUE_AERO_SPEED_RATIO");
			
			// Aero mode on: first enable every sub-option, then apply each one whose stored flag
			// is set, using the same defaults as the declarations. Aero mode off undoes the same
			// effects in the else branch.
			if (Settings.getPrefBoolean("VALUE_AERO_MODE", false)) {
				aero.setEnabled(true);
				center.setEnabled(true);
				rot.setEnabled(true);
				gps.setEnabled(true);
				map.setEnabled(true);
				doubleSized.setEnabled(true);
				centerForce.setEnabled(true);
				azimuth.setEnabled(true);
				sr.setEnabled(true);
				
				// Exactly one of the two map sets is applied, so switching aero on always selects
				// a map source.
				if(Settings.getPrefBoolean("VALUE_AERO_MAP", true))
					A.getMain().SetAeroMap();
				else
					A.getMain().SetAllOfflineMaps();
				
				if(Settings.getPrefBoolean("VALUE_AERO_POI", true))
					FileConfig.loadFileAeroConfig(true);
				
				if(Settings.getPrefBoolean("VALUE_AERO_CENTER", true))
					A.getMapContent().enableCenteringForce();
				
				if(Settings.getPrefBoolean("VALUE_AERO_DOUBLE", false)) {
					MapContentZoom.setMapMultipleScaleAero(true);
					A.getMapContent().repaint();
				}
				
				// GPSoff gates both GPS calls. While it is false, toggling aero mode leaves the
				// GPS state alone.
				if(Settings.getPrefBoolean("VALUE_AERO_GPS", true) && GPSoff)
					A.getLocationState().setGpsOnAero();
				
				// Aero rotation works by writing the general map-rotation flag, not its own flag.
				// The else branch clears that flag again.
				if(Settings.getPrefBoolean("VALUE_AERO_ROTATION", false))
					Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", true);
				
				// Only the enable path calls the aero bottom-panel toggle. Turning aero mode off
				// does not call it.
				if(Settings.getPrefBoolean("VALUE_AERO_MINIM", true))
					A.getMain().toggleBottomPanelVisibilityAero(true);
			} else {
				// Effects are undone before the controls are disabled. Each undo is conditioned on
				// the same flag that applied it, so options that are stored off are left as they
				// are.
				if(Settings.getPrefBoolean("VALUE_AERO_POI", true))
					FileConfig.loadFileAeroConfig(false);
				if(Settings.getPrefBoolean("VALUE_AERO_CENTER", true))
					A.getMapContent().disableCenteringForce();
				if(Settings.getPrefBoolean("VALUE_AERO_DOUBLE", false)) {
					MapContentZoom.setMapMultipleScaleAero(false);
					A.getMapContent().repaint();
				}
				if(Settings.getPrefBoolean("VALUE_AERO_GPS", true) && GPSoff)
					A.getLocationState().setGpsOffAero();
				
				// This clears map rotation only when aero rotation is stored on, so a rotation
				// setting made outside aero mode survives when aero was not rotating.
				if(Settings.getPrefBoolean("VALUE_AERO_ROTATION", false))
					Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false);
				
				aero.setEnabled(false);
				center.setEnabled(false);
				rot.setEnabled(false);
				gps.setEnabled(false);
				map.setEnabled(false);
				doubleSized.setEnabled(false);
				centerForce.setEnabled(false);
				azimuth.setEnabled(false);
				sr.setEnabled(false);
			}
		}
		// Each single aero option applies only while aero mode is on. Otherwise its effect is
		// turned off. Example: POI checked with aero mode off loads the aero config with false.
		if (key.equals("VALUE_AERO_POI")) {
			if(Settings.getPrefBoolean("VALUE_AERO_POI", true) && Settings.getPrefBoolean("VALUE_AERO_MODE", false))
				FileConfig.loadFileAeroConfig(true);
			else
				FileConfig.loadFileAeroConfig(false);
		}
		// Same rule as POI: centering force is on only when both this flag and aero mode are set.
		if (key.equals("VALUE_AERO_CENTER")) {
			if(Settings.getPrefBoolean("VALUE_AERO_CENTER", true) && Settings.getPrefBoolean("VALUE_AERO_MODE", false))
				A.getMapContent().enableCenteringForce();
			else
				A.getMapContent().disableCenteringForce();
		}
		// Unlike the other aero options, there is no action with aero mode off. GPS is switched
		// off only when aero mode is on and the option was unchecked.
		if (key.equals("VALUE_AERO_GPS")) {
			if(Settings.getPrefBoolean("VALUE_AERO_GPS", true) && Settings.getPrefBoolean("VALUE_AERO_MODE", false))
				A.getLocationState().setGpsOnAero();
			else if(Settings.getPrefBoolean("VALUE_AERO_MODE", false))
				A.getLocationState().setGpsOffAero();
		}
		// Writes the general rotation flag. It ends up true only when both aero rotation and aero
		// mode are set, and it is cleared in every other case.
		if (key.equals("VALUE_AERO_ROTATION")) {
			if(Settings.getPrefBoolean("VALUE_AERO_ROTATION", false) && Settings.getPrefBoolean("VALUE_AERO_MODE", false))
				Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", true);
			else
				Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false);
		}
		
		// The speed-limit field applies only while the compass switch-off option is on. This
		// mirrors the initial state set in createPreferenceGps.
		if (key.equals("KEY_B_DIGITAL_COMPASS_SWITCHOFF")) {
			EditTextPreference speedLimit = (EditTextPreference)findPreference("KEY_B_GPS_COMPASS_SPEED_LIMIT");
			if (Settings.getPrefBoolean("KEY_B_DIGITAL_COMPASS_SWITCHOFF", true))
				speedLimit.setEnabled(true);
			else
				speedLimit.setEnabled(false);
		}
		
		// guiding compass sounds
		if (key.equals("KEY_B_GUIDING_COMPASS_SOUNDS"))
			A.getGuidingContent().refreshSettings();
		
		/* simple resolver */
		if (key.equals("KEY_S_LANGUAGE")
				|| key.equals("KEY_B_FULLSCREEN")
				|| key.equals("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE")
				|| key.equals("KEY_S_MAIN_QUICK_MENU_ITEM_COUNT")) {
			setNeedRestart();
		}
		
		// Highlight changes both reapply the wake lock now and call setNeedRestart.
		if (key.equals("KEY_S_HIGHLIGHT")) {
			Settings.enableWakeLock();
			setNeedRestart();
		}
		
		// set units
		if (key.equals("KEY_S_UNIT_ANGLE")
				|| key.equals("KEY_S_UNITS_LENGTH")
				|| key.equals("KEY_S_UNITS_ALTITUDE")
				|| key.equals("KEY_S_UNITS_COORDINATES")) {
			// Unit keys reload the unit formatting from settings and then refresh the main
			// screen's colors.
			Utils.initFromSettings();
			A.getMain().setNewColor();
		}
		
		// colors
		if (key.equals("KEY_S_MENU_SHOW_MENU_MAIN_COLOR") 
				|| key.equals("KEY_S_MAIN_TOP_LEFT_PANEL_FUNCTIONALITY")) {
			// The menu color is reapplied before the main screen is recolored.
			MenuButton.setColor();
			A.getMain().setNewColor();
		}
		
		// Each map-item class rereads its own display keys. Track, guiding, path and route
		// settings each go to their own initFromSettings or refreshSettings.
		if (key.equals("KEY_B_TRACK_SHOW_SHOW_POINTS") 
				|| key.equals("KEY_I_TRACK_SHOW_TRACK_COLOR") 
				|| key.equals("KEY_S_TRACK_SHOW_TRACK_WIDTH")
				|| key.equals("KEY_B_TRACK_SHOW_TRACK_EXTIRPATE")) {
			TrackMapItem.initFromSettings();
		}
		if (key.equals("KEY_S_GUIDING_WALKED_POINT_DISTANCE")) {
			GuidingContent.initFromSettings();
		}

		// Planning path keys. The color and width editors also set SettingValues in their own
		// listeners.
		if (key.equals("KEY_B_MAP_SHOW_PLANNING_DISTANCES")
				|| key.equals("KEY_S_PLAN_SHOW_PLAN_WIDTH")
				|| key.equals("KEY_I_PLAN_SHOW_PLAN_COLOR")) {
			PathMapItem.initFromSettings();
		}

		// Any of these navigation keys reloads the route configuration.
		if (key.equals("KEY_B_NAVIGATION_SOUNDS_ENABLED")
				|| key.equals("KEY_S_NAVIGATION_VOICE")
				|| key.equals("KEY_B_NAVIGATION_RECOMPUTE_AUTO")
				|| key.equals("KEY_B_NAVIGATION_RECOMPUTE_DISTANCE")
				|| key.equals("KEY_B_NAVIGATION_CHECK_SPEED_LIMITS")
				|| key.equals("KEY_B_NAVIGATION_MODE_AUTOZOOM")) {
			RouteConfig.refreshSettings();
		}

		if (key.equals("KEY_I_ROUTE_PATH_COLOR") 
				|| key.equals("KEY_S_ROUTE_PATH_WIDTH")) {
			RouteMapItem.initFromSettings();
		}
		
		// if change address, we should change summary to the screen
		if (key.equals("KEY_S_NAVIGATION_ADDRESS_HOME")) {
			// Only refreshes the summary when the preference is a PreferenceScreen on the current
			// screen. The fallback text here is the localized location string, while
			// createPreferenceNavigation uses Settings.DEFAULT_NAVIGATION_ADDRESS_HOME.
			Preference pref = findPreference(key);
			if (pref != null && pref instanceof PreferenceScreen) {
				((PreferenceScreen)pref).setSummary(Waypoint.getNameFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_HOME", Loc.get(R.string.location))));
			}
		} else if (key.equals("KEY_S_NAVIGATION_ADDRESS_WORK")) {
			Preference pref = findPreference(key);
			if (pref != null && pref instanceof PreferenceScreen) {
				((PreferenceScreen)pref).setSummary(Waypoint.getNameFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_WORK", Loc.get(R.string.location))));
			}
		}
	}
	
	/**
	 * Shared across instances. Both the aero-mode toggle in onKeyChanged reads it before changing
	 * GPS state; this class never assigns it.
	 */
	public static boolean GPSoff = true;
	

	/**
	 * Builds the hierarchy for the current type. TYPE_ALL adds eleven sub-screens to a new root,
	 * in this order. Any other known type returns that section's screen directly as the root. An
	 * unknown type returns the empty root.
	 */
	public PreferenceScreen createPreferences() {
   		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
   		
   		// Aero sits between navigation mode and route, and path comes after track. This list order
   		// is the order in which the sub-screens are added under the root.
   		if (type == TYPE_ALL) {
   			root.addPreference(createPreferenceScreenAndMenu());
   			root.addPreference(createPreferenceMaps());
   			root.addPreference(createPreferenceNavigation());
   			root.addPreference(createPreferenceNavigationMode());
   			root.addPreference(createPreferenceAero());
   			root.addPreference(createPreferenceRoute());
   			root.addPreference(createPreferenceTrack());
   			root.addPreference(createPreferencePath());
   			root.addPreference(createPreferenceGuiding());
   			root.addPreference(createPreferenceGps());
   			root.addPreference(createPreferenceMiscellaneous());
   		} else if (type == TYPE_ONLY_SCREEN_AND_MENU) {
   			return createPreferenceScreenAndMenu();
   		} else if (type == TYPE_ONLY_MAPS) {
   			return createPreferenceMaps();
   		} else if (type == TYPE_ONLY_NAVIGATION) {
   			return createPreferenceNavigation();
   		} else if (type == TYPE_ONLY_NAVIGATION_MODE) {
   			return createPreferenceNavigationMode();
   		} else if (type == TYPE_ONLY_ROUTE) {
   			return createPreferenceRoute();
   		} else if (type == TYPE_ONLY_TRACK) {
   			return createPreferenceTrack();
   		} else if (type == TYPE_ONLY_GUIDING) {
   			return createPreferenceGuiding();
   		} else if (type == TYPE_ONLY_PLANNING) {
   			return createPreferencePath();
   		} else if (type == TYPE_ONLY_GPS) {
   			return createPreferenceGps();
   		} else if (type == TYPE_ONLY_MISCELLANEOUS) {
   			return createPreferenceMiscellaneous();
   		} else if (type == TYPE_ONLY_AERO) {
   			return createPreferenceAero();
   		}
   		
   		// Reached only for TYPE_ALL or an unknown type. Every other branch returned already.
   		return root;
   	}
	
	/**
	 * Runs after setPreferenceScreen, because a dependency key is looked up in the attached
	 * hierarchy. With that, the item-count field is greyed out while the quick menu is off.
	 */
	private void setDependecies() {
		Preference pref = getPreferenceManager().findPreference("KEY_S_MAIN_QUICK_MENU_ITEM_COUNT");
		if (pref != null) {
			// Skipped when the count field is absent, that is, whenever the screen-and-menu
			// section is not part of the current type.
			pref.setDependency("KEY_B_MAIN_QUICK_MENU_ENABLED");
		}
	}

	/**
	 * GPS and sensors section: compass, optional Bluetooth, altitude and skyplot categories.
	 */
	private PreferenceScreen createPreferenceGps() {
		PreferenceScreen root = createPreferenceScreen(this, R.string.pref_gps_and_sensors);
		
        	PreferenceCategory catCompass = addNewPreferenceCategory(this, R.string.pref_gps_compass, root);
        	CheckBoxPreference cbDigitalCompass = addCheckBoxPreference(catCompass, R.string.pref_digital_compass_switchoff, R.string.pref_digital_compass_switchoff_desc, "KEY_B_DIGITAL_COMPASS_SWITCHOFF", true);
        	// Returning false rejects the edit, so the stored value stays unchanged. Example: "7"
        	// sets GPS_COMPASS_SPEED_LIMIT to 7 and is saved; "-3" parses to a negative number and
        	// is refused.
        	EditTextPreference eTextSpeed = addEditTextPreferenceR(catCompass, R.string.pref_gps_compass_speed_limit, R.string.pref_gps_compass_speed_limit_desc, "KEY_B_GPS_COMPASS_SPEED_LIMIT", "5", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int newSpeed = Utils.parseInt(newValue);
					if (newSpeed >= 0) {
						SettingValues.GPS_COMPASS_SPEED_LIMIT = newSpeed;
						return true;
					} else
						return false;
				}
			});
        	// set disabled fields
        	if (cbDigitalCompass.isChecked()) {
        		eTextSpeed.setEnabled(true);
        	} else {
        		eTextSpeed.setEnabled(false);
        	}

        	// The Bluetooth category and its checkbox exist only when Utils.isAndroid201OrMore()
        	// holds. Otherwise the key never appears on this screen.
        	if (Utils.isAndroid201OrMore()) {
	        	PreferenceCategory catBluetooth = addNewPreferenceCategory(this, R.string.pref_gps_bluetooth, root);
	        	addCheckBoxPreference(catBluetooth, R.string.pref_gps_bluetooth, R.string.pref_gps_bluetooth_desc, "KEY_B_GPS_BLUETOOTH_ENABLED", false);
        	}
        	
        	// Both categories are added to root before their items, so altitude comes before
        	// skyplot. The 3D skyplot option depends on Utils.isAndroid16OrMore().
        	PreferenceCategory catAltitude = addNewPreferenceCategory(this, R.string.pref_gps_altitude, root);
	    	PreferenceCategory catSkyplot = addNewPreferenceCategory(this, R.string.pref_gps_skyplot, root);
	    	addEditTextPreference(catAltitude, R.string.pref_gps_altitude_manual_correction, R.string.pref_gps_altitude_manual_correction_desc, "KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION", Settings.DEFAULT_GPS_ALTITUDE_MANUAL_CORRECTION, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    	if (Utils.isAndroid16OrMore())
	    		addCheckBoxPreference(catSkyplot, R.string.pref_gps_skyplot_3d_mode, R.string.pref_gps_skyplot_3d_mode_desc, "KEY_B_GPS_SKYPLOT_3D_MODE", false);
	    	addCheckBoxPreference(catSkyplot, R.string.pref_gps_skyplot_additional_info, R.string.pref_gps_skyplot_additional_info_desc, "KEY_B_GPS_SKYPLOT_ADDITIONAL_INFO", false);
    	    	
		return init(root, R.string.pref_gps_desc);
	}

	/**
	 * Screen and menu section: global display options, on-screen controls, and menu styling.
	 */
	private PreferenceScreen createPreferenceScreenAndMenu() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_screen_and_menu);
    	
    	PreferenceCategory catGlobal = addNewPreferenceCategory(this, R.string.pref_global, root);
    	PreferenceCategory catViewObjects = addNewPreferenceCategory(this, R.string.pref_graphics_items, root);
    	PreferenceCategory catMenuShow = addNewPreferenceCategory(this, R.string.pref_menu_show_menu, root);
    	
    	addCheckBoxPreference(catGlobal, R.string.pref_fullscreen, R.string.pref_fullscreen_desc, "KEY_B_FULLSCREEN", false);
    	addCheckBoxPreference(catGlobal, R.string.pref_lefthanded, R.string.pref_lefthanded_desc, "KEY_B_MAP_LEFTHANDED", false);
    	// List values are stored as strings "0" to "2". The default "2" is the third entry.
    	// Changing the value reaches the KEY_S_HIGHLIGHT branch of onKeyChanged.
    	addListPreference(catGlobal, R.string.pref_highlight, R.string.pref_highlight_desc, "KEY_S_HIGHLIGHT", "2",
        		new CharSequence[]{Loc.get(R.string.pref_highlight_off_text), Loc.get(R.string.pref_highlight_only_gps_text), Loc.get(R.string.pref_highlight_always_text)},
        		new CharSequence[]{"0", "1", "2"});
    	addCheckBoxPreference(catGlobal, R.string.menu_maps_lock_rotate, R.string.menu_maps_lock_rotate_desc, "KEY_B_SCREEN_LOCK_ROTATE", false);
    	
    	addCheckBoxPreference(catViewObjects, R.string.pref_main_layer_panel_visible, R.string.pref_main_layer_panel_visible_desc, "KEY_B_MAIN_LAYER_PANEL_VISIBLE", true);
    	// Besides saving the value, sets POINT_MAP_ITEM_SHOW_SCALE at once from the new boolean.
    	addCheckBoxPreference(catViewObjects, R.string.pref_map_show_scale, R.string.pref_map_show_scale_desc, "KEY_B_MAP_SHOW_SCALE", Settings.DEFAULT_MAP_SHOW_SCALE, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingValues.POINT_MAP_ITEM_SHOW_SCALE = Utils.parseBoolean(newValue);
				return true;
			}
		});
    	addCheckBoxPreference(catViewObjects, R.string.pref_main_zoom_buttons_visible, R.string.pref_main_zoom_buttons_visible_desc, "KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE", true);
    	    	
    	CheckBoxPreference cbZoomBtnSmall = addCheckBoxPreference(catViewObjects, R.string.pref_main_zoom_small_buttons, R.string.pref_main_zoom_small_buttons_desc, "KEY_B_MAIN_ZOOM_SMALL_BUTTONS", false);
    	CheckBoxPreference cbZoomHybrid = addCheckBoxPreference(catViewObjects, R.string.pref_main_hybrid_zoom, R.string.pref_main_hybrid_zoom_desc, "KEY_B_MAP_HYBRID_ZOOM", false);
    	CheckBoxPreference cbZoomBtnBg = addCheckBoxPreference(catViewObjects, R.string.pref_main_zoom_buttons_background, R.string.pref_main_zoom_buttons_background_desc, "KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND", false);
    	// These three options start disabled when the zoom buttons are hidden. onKeyChanged keeps
    	// this in step after later changes.
    	if (!Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE", true)) {
    		cbZoomBtnSmall.setEnabled(false);
    		cbZoomHybrid.setEnabled(false);
    		cbZoomBtnBg.setEnabled(false);
    	}
    	addCheckBoxPreference(catViewObjects, R.string.pref_main_zoom_buttons_HW, R.string.pref_main_zoom_buttons_HW_desc, "KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE", false);
    	addCheckBoxPreference(catViewObjects, R.string.pref_main_quick_menu_visible, R.string.pref_main_quick_menu_visible_desc, "KEY_B_MAIN_QUICK_MENU_ENABLED", true);
    	// Its dependency on the quick-menu toggle is set later by setDependecies, not here.
    	addEditTextPreference(catViewObjects, R.string.pref_main_quick_menu_item_count, R.string.pref_main_quick_menu_item_count_desc, "KEY_S_MAIN_QUICK_MENU_ITEM_COUNT", String.valueOf(Settings.DEFAULT_MAIN_QUICK_MENU_ITEM_COUNT), InputType.TYPE_CLASS_NUMBER);
    	// This key is watched in onKeyChanged, where any new choice makes both panels visible
    	// again.
    	addListPreference(catViewObjects, R.string.pref_map_double_click_action_enabled, R.string.pref_map_double_click_action_enabled_desc, "KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2", "2",
        		new CharSequence[]{Loc.get(R.string.pref_map_double_click_none_panels), Loc.get(R.string.pref_map_double_click_top_panel), Loc.get(R.string.pref_map_double_click_bottom_panel), Loc.get(R.string.pref_map_double_click_both_panels)},
        		new CharSequence[]{"0", "1", "2", "3"});
    	addCheckBoxPreference(catViewObjects, R.string.pref_show_startup_menu, R.string.pref_show_startup_menu_desc, "KEY_B_SHOW_STARTUP_MENU", true);
    	
    	addListPreference(catMenuShow, R.string.pref_menu_show_menu_buttons, R.string.pref_menu_show_menu_buttons_desc, "KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "2",
        		new CharSequence[]{Loc.get(R.string.pref_menu_show_menu_buttons_img), Loc.get(R.string.pref_menu_show_menu_buttons_text), Loc.get(R.string.pref_menu_show_menu_buttons_img_text)},
        		new CharSequence[]{"0", "1", "2"});
        	addColorPreference(catMenuShow, R.string.pref_menu_show_menu_main_color, R.string.pref_menu_show_menu_main_color_desc, "KEY_S_MENU_SHOW_MENU_MAIN_COLOR", Settings.DEFAULT_MENU_SHOW_MENU_MAIN_COLOR);
    	
    	return init(root, R.string.pref_screen_and_menu_desc);
    }

    /**
     * Maps section: resolution scaling, autozoom and autocentering.
     */
    private PreferenceScreen createPreferenceMaps() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_map);
    	
    	PreferenceCategory catResolution = addNewPreferenceCategory(this, R.string.pref_map_resolution, root);
    	// newValue arrives as a Boolean; it goes through its string, so only "true" yields true.
    	// The scale is applied and the map repainted before the value is saved.
    	addCheckBoxPreference(catResolution, R.string.pref_map_double_sized, R.string.pref_map_double_sized_desc, "KEY_B_MAP_DOUBLE_SIZED", false, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MapContentZoom.setMapMultipleScale(Boolean.valueOf(String.valueOf(newValue)));
				A.getMapContent().repaint();
				return true;
			}
		});
		    	
		// Builds labels "2x","3x","4x" with the stored values "2","3","4".
		CharSequence[] values = new CharSequence[3];
		CharSequence[] values2 = new CharSequence[3];
		for (int i = 0; i < 3; i++) {
			values[i] = String.valueOf(i + 2) + "x";
			values2[i] = String.valueOf(i + 2);
		}
    	// The list saves the chosen step under KEY_B_MAP_MULTIPLE_SIZEDx. The listener converts it
    	// into a float factor under KEY_B_MAP_MULTIPLE_SIZED, the key without the x.
    	addListPreference(catResolution, R.string.pref_map_multiple_sized, R.string.pref_map_multiple_sized_desc, "KEY_B_MAP_MULTIPLE_SIZEDx", "2", values, values2, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Example: choosing "3x" stores 2.50. Any other value leaves the stored factor as
				// it was.
				if (String.valueOf(newValue).equals("2"))
					Settings.setPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 1.75f);
				else if (String.valueOf(newValue).equals("3"))
					Settings.setPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 2.50f);
				else if (String.valueOf(newValue).equals("4"))
					Settings.setPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 3.50f);
				
				// Reapplies scaling using the current double-sized flag, which picks up the new
				// factor, then repaints.
				MapContentZoom.setMapMultipleScale(Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false));
				A.getMapContent().repaint();
				return true;
			}
		});

    	PreferenceCategory catAutozoom = addNewPreferenceCategory(this, R.string.pref_map_autozoom, root);
    	addCheckBoxPreference(catAutozoom, R.string.pref_navigation_mode_autozoom, R.string.pref_navigation_mode_autozoom_desc, "KEY_B_MAP_AUTOZOOM_ENABLED", false);

    	PreferenceCategory catTracking = addNewPreferenceCategory(this, R.string.pref_map_autocenter, root);
    	addCheckBoxPreference(catTracking, R.string.menu_maps_center, R.string.pref_map_autocenter_desc, "KEY_B_MAP_AUTOCENTER", false);
    	addEditTextPreference(catTracking, R.string.pref_map_autocenter_speed, R.string.pref_map_autocenter_speed_desc, "KEY_B_MAP_AUTOCENTER_SPEED_LIMIT", "5", InputType.TYPE_CLASS_NUMBER);

    	return init(root, R.string.pref_map_desc);
    }
	
	/**
	 * Navigation section: sound, voice pack, recompute, unplanning, and home and work address
	 * pickers.
	 */
	private PreferenceScreen createPreferenceNavigation() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_navigation);
    	    	
    	PreferenceCategory catSettings = addNewPreferenceCategory(this, R.string.pref_navigation_settings, root);
    	PreferenceCategory catAddress = addNewPreferenceCategory(this, R.string.location, root);
    	
    	addCheckBoxPreference(catSettings, R.string.pref_navigation_sounds_enabled, R.string.pref_navigation_sounds_enabled_desc, "KEY_B_NAVIGATION_SOUNDS_ENABLED", true);
    	// Voice packs are the zip files in the voice folder under FileSystem.ROOT. The stored
    	// value is the position in this array, so adding or removing a file can change which pack
    	// an earlier choice points to.
    	File[] packs = FileSystem.getFiles(FileSystem.ROOT + "voice/", "zip");
    	CharSequence values[] = new CharSequence[packs.length];
    	CharSequence indexes[] = new CharSequence[packs.length];
    	for (int i = 0; i < packs.length; i++) {
    		// The label is the file name up to its first dot. Example: "english.zip" becomes
    		// "english" with the value "0" when it is first.
    		values[i] = packs[i].getName().substring(0, packs[i].getName().indexOf("."));
    		indexes[i] = String.valueOf(i);
    	}
		addListPreference(catSettings, R.string.pref_navigation_sounds_pack, R.string.pref_navigation_sounds_pack_desc, "KEY_S_NAVIGATION_VOICE", "0", values, indexes);
		// Audio stream choices stored as "0" to "2". A change reaches the voice-type branch of
		// onKeyChanged.
		CharSequence valuesT[] = new CharSequence[3];
		CharSequence indexesT[] = new CharSequence[3];
		valuesT[0] = Loc.get(R.string.music_video_type);
		indexesT[0] = "0";
		valuesT[1] = Loc.get(R.string.notification_type);
		indexesT[1] = "1";
		valuesT[2] = Loc.get(R.string.ringtones_type);
		indexesT[2] = "2";
		addListPreference(catSettings, R.string.pref_navigation_sounds_type, R.string.pref_navigation_sounds_type_desc, "KEY_S_NAVIGATION_VOICE_TYPE", "0", valuesT, indexesT);
		addCheckBoxPreference(catSettings, R.string.pref_navigation_recompute_type, R.string.pref_navigation_recompute_type_desc, "KEY_B_NAVIGATION_RECOMPUTE_AUTO", true);
		addEditTextPreference(catSettings, R.string.pref_navigation_recompute_distance, R.string.pref_navigation_recompute_distance_desc, "KEY_B_NAVIGATION_RECOMPUTE_DISTANCE", "50", InputType.TYPE_CLASS_NUMBER);
		CheckBoxPreference cbUnplanning = addCheckBoxPreference(catSettings, R.string.pref_navigation_unplanning, R.string.pref_navigation_unplanning_desc, "KEY_B_NAVIGATION_UNPLANNING", false);
		// Unplanning needs a license plus either aero or navigator activation. Otherwise the box
		// is disabled and forced unchecked, which also clears the stored flag.
		if(UtilsPS.isLicenced() && (A.getUtilsPS().isAeroActivated() || A.getUtilsPS().isNavigatorActivated())) {
			cbUnplanning.setEnabled(true);
		} else {
			cbUnplanning.setEnabled(false);
			cbUnplanning.setChecked(false);
		}
		
		// Address pickers are plain screens with a click handler. The summary shows the name
		// parsed from the stored waypoint string.
		PreferenceScreen escreen = getPreferenceManager().createPreferenceScreen(this);
		escreen.setTitle(R.string.home_address);
		escreen.setSummary(Waypoint.getNameFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_HOME", Settings.DEFAULT_NAVIGATION_ADDRESS_HOME)));
		escreen.setKey("KEY_S_NAVIGATION_ADDRESS_HOME");
		// Starts GetLocation with request code 10120 for home (10121 below for work).
		// onActivityResult matches these numbers.
		escreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsView.this, GetLocation.class);
            	startActivityForResult(intent, 10120);
				return true;
			}
		});
		catAddress.addPreference(escreen);
		
		PreferenceScreen toscreen = getPreferenceManager().createPreferenceScreen(this);
		toscreen.setTitle(R.string.work_address);
		toscreen.setSummary(Waypoint.getNameFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_WORK", Settings.DEFAULT_NAVIGATION_ADDRESS_WORK)));
		toscreen.setKey("KEY_S_NAVIGATION_ADDRESS_WORK");
		toscreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsView.this, GetLocation.class);
            	startActivityForResult(intent, 10121);
				return true;
			}
		});
		catAddress.addPreference(toscreen);

    	return init(root, R.string.pref_navigation_desc);
    }
	
    /**
     * Navigation mode section: one category holding the rotation, centering, GPS, resolution,
     * bottom-panel and autozoom options.
     */
    private PreferenceScreen createPreferenceNavigationMode() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_navigation_mode);
    	
    	PreferenceCategory catSettings = addNewPreferenceCategory(this, R.string.pref_navigation_mode_desc, root);
    	// Only an alias, so the bottom-panel and autozoom items go into the same category as the
    	// rest.
    	PreferenceCategory catPanel = catSettings;

    	addCheckBoxPreference(catSettings, R.string.menu_maps_rotate, R.string.pref_navigation_mode_rotation_desc, "KEY_B_NAVIGATION_MODE_ROTATION", true);
    	addCheckBoxPreference(catSettings, R.string.menu_maps_center, R.string.pref_navigation_mode_centering_desc, "KEY_B_NAVIGATION_MODE_CENTER", true);
    	addCheckBoxPreference(catSettings, R.string.menu_maps_autocenter, R.string.pref_navigation_mode_autocentering_desc, "KEY_B_NAVIGATION_MODE_AUTOCENTER", true);
    	addCheckBoxPreference(catSettings, R.string.gps, R.string.pref_navigation_mode_gps_desc, "KEY_B_NAVIGATION_MODE_GPS", true);
    	addCheckBoxPreference(catSettings, R.string.pref_map_double_sized, R.string.pref_map_double_sized_desc, "KEY_B_NAVIGATION_MODE_DOUBLE_RESOLUTION", false);
    	addListPreference(catPanel, R.string.pref_navigation_mode_bottom_panel, R.string.pref_navigation_mode_bottom_panel_desc, "KEY_S_NAVIGATION_MODE_BOTTOM_PANEL", "1",
        		new CharSequence[]{Loc.get(R.string.pref_navigation_mode_bottom_panel_minimize), Loc.get(R.string.pref_navigation_mode_bottom_panel_medium), Loc.get(R.string.pref_navigation_mode_bottom_panel_maximum)},
        		new CharSequence[]{"0", "1", "2"});
    	addCheckBoxPreference(catPanel, R.string.pref_navigation_mode_autozoom, R.string.pref_navigation_mode_autozoom_desc, "KEY_B_NAVIGATION_MODE_AUTOZOOM", true);
    	

    	return init(root, R.string.pref_navigation_mode_desc);
    }
	
   /**
    * Aero section. The master box is usable only when aero is activated. Each sub-option is usable
    * only when aero is activated and VALUE_AERO_MODE is on. Each control repeats this check after
    * it is added.
    */
   private PreferenceScreen createPreferenceAero() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_aero);
    	PreferenceCategory actAero = addNewPreferenceCategory(this, R.string.pref_activation_aero, root);
    	PreferenceCategory prefAero = addNewPreferenceCategory(this, R.string.pref_aero_pref, root);
    	
    	// onKeyChanged enables and disables the sub-options when this box changes, but never
    	// changes this box's own enabled state.
    	CheckBoxPreference cbAero = addCheckBoxPreference(actAero, R.string.pref_activation_aero, R.string.pref_activation_aero_desc, "VALUE_AERO_MODE", false);
    	if(A.getUtilsPS().isAeroActivated())
			cbAero.setEnabled(true);
		else
			cbAero.setEnabled(false);

    	// Defaults declared here (map true, POI true, speed ratio "150", and so on) must match the
    	// defaults read in onKeyChanged, which reads these keys with the same fallbacks.
    	CheckBoxPreference map = addCheckBoxPreference(prefAero, R.string.pref_aero_map, R.string.pref_aero_map_desc, "VALUE_AERO_MAP", true);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			map.setEnabled(true);
   	   		else
   	   			map.setEnabled(false);
		} else
			map.setEnabled(false);
   	   	
   	   	CheckBoxPreference poi = addCheckBoxPreference(prefAero, R.string.pref_aero_poi, R.string.pref_aero_poi_desc, "VALUE_AERO_POI", true);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			poi.setEnabled(true);
   	   		else
   	   			poi.setEnabled(false);
		} else
			poi.setEnabled(false);
   	   	
   	 	EditTextPreference sr = addEditTextPreferenceR(prefAero, R.string.pref_aero_speed_ratio, R.string.pref_aero_speed_ratio_desc, "VALUE_AERO_SPEED_RATIO", "150", InputType.TYPE_CLASS_NUMBER);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			sr.setEnabled(true);
   	   		else
   	   			sr.setEnabled(false);
		} else
			sr.setEnabled(false);
   	   	   	
   	    CheckBoxPreference azimuth = addCheckBoxPreference(prefAero, R.string.pref_aero_azimuth, R.string.pref_aero_azimuth_desc, "VALUE_AERO_AZIMUTH", true);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			azimuth.setEnabled(true);
   	   		else
   	   			azimuth.setEnabled(false);
		} else
			azimuth.setEnabled(false);
   	   	   	 	
   	   	CheckBoxPreference rot = addCheckBoxPreference(prefAero, R.string.pref_aero_rotation, R.string.pref_aero_rotation_desc, "VALUE_AERO_ROTATION", false);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			rot.setEnabled(true);
   	   		else
   	   			rot.setEnabled(false);
		} else 
			rot.setEnabled(false);
   	   	   	 	
   	   	CheckBoxPreference center = addCheckBoxPreference(prefAero, R.string.pref_aero_center, R.string.pref_aero_center_desc, "VALUE_AERO_CENTER", true);
   	   	if(A.getUtilsPS().isAeroActivated()) {
   	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
   	   			center.setEnabled(true);
   	   		else
   	   			center.setEnabled(false);
		} else
			center.setEnabled(false);
   	   	   	 	
		CheckBoxPreference autocenter = addCheckBoxPreference(prefAero, R.string.pref_aero_autocenter, R.string.pref_aero_autocenter_desc, "VALUE_AERO_AUTOCENTER", false);
		  if(A.getUtilsPS().isAeroActivated()) {
	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
	   			autocenter.setEnabled(true);
	   		else
	   			autocenter.setEnabled(false);
		  } else
			autocenter.setEnabled(false);
		   	   	 	
		CheckBoxPreference gps = addCheckBoxPreference(prefAero, R.string.pref_aero_gps, R.string.pref_aero_gps_desc, "VALUE_AERO_GPS", true);
		  if(A.getUtilsPS().isAeroActivated()) {
	   		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
	   			gps.setEnabled(true);
	   		else
	   			gps.setEnabled(false);
		  } else
			gps.setEnabled(false);
	   	   	 	
		// Built with addCheckBoxPreference2. Its listener applies aero scaling and repaints at
		// once. onKeyChanged also sets it when aero mode is toggled.
		CheckBoxPreference double2 = addCheckBoxPreference2(prefAero, R.string.pref_map_double_sized, R.string.pref_aero_double_desc, "VALUE_AERO_DOUBLE", false, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MapContentZoom.setMapMultipleScaleAero(Boolean.valueOf(String.valueOf(newValue)));
				A.getMapContent().repaint();
				return true;
			}
		});
	   	  if(A.getUtilsPS().isAeroActivated()) {
		    	if (Settings.getPrefBoolean("VALUE_AERO_MODE", false))
		    		double2.setEnabled(true);
		    	else
		    		double2.setEnabled(false);
		   	  } else
				double2.setEnabled(false); 
    	   	
    	return init(root, R.string.pref_activation_aero_desc);
    }
	
	/**
	 * Route section: road-type options and route path color and width. A change to color or width
	 * reloads RouteMapItem in onKeyChanged.
	 */
	private PreferenceScreen createPreferenceRoute() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_route);
    	
    	PreferenceCategory catParams = addNewPreferenceCategory(this, R.string.pref_route_parametres, root);
		PreferenceCategory catDisplay = addNewPreferenceCategory(this, R.string.pref_show, root);
		
		addCheckBoxPreference(catParams, R.string.pref_route_use_payed_roads, R.string.pref_route_use_payed_roads_desc, "KEY_B_ROUTE_USE_PAYED_ROADS", true);
		addCheckBoxPreference(catParams, R.string.pref_route_use_first_class_roads, R.string.pref_route_use_first_class_roads_desc, "KEY_B_ROUTE_USE_FIRST_ROAD", true);

		addColorPreference(catDisplay, R.string.pref_route_path_color, R.string.pref_route_path_color_desc, "KEY_I_ROUTE_PATH_COLOR", Settings.DEFAULT_ROUTE_PATH_COLOR);
		addEditTextPreference(catDisplay, R.string.pref_route_path_width, R.string.pref_route_path_width_desc, "KEY_S_ROUTE_PATH_WIDTH", "10", InputType.TYPE_CLASS_NUMBER);		    	    	
    	
    	return init(root, R.string.pref_route_desc);
    }
	
    /**
     * Track section: recording intervals and how the track is drawn.
     */
    private PreferenceScreen createPreferenceTrack() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_track);
    	
		PreferenceCategory catRecord = addNewPreferenceCategory(this, R.string.pref_track_record, root);
		PreferenceCategory catDisplay = addNewPreferenceCategory(this, R.string.pref_show, root);
		
		// Rejects negative values. An accepted value becomes SettingValues.ROUTE_MIN_STEP_DISTANCE
		// at once. The input type allows decimals, but the value is parsed with Utils.parseInt.
		addEditTextPreference(catRecord, R.string.pref_track_record_interval_dist, R.string.pref_track_record_interval_dist_desc, "KEY_S_TRACK_RECORD_INTERVAL_DIST", "25", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newSpeed = Utils.parseInt(newValue);
				if (newSpeed >= 0) {
					SettingValues.ROUTE_MIN_STEP_DISTANCE = newSpeed;
					return true;
				} else
					return false;
			}
		});
		// Same check for the time interval, which sets ROUTE_MIN_STEP_TIME.
		addEditTextPreference(catRecord, R.string.pref_track_record_interval_time, R.string.pref_track_record_interval_time_desc, "KEY_S_TRACK_RECORD_INTERVAL_TIME", "5", InputType.TYPE_CLASS_NUMBER, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newSpeed = Utils.parseInt(newValue);
				if (newSpeed >= 0) {
					SettingValues.ROUTE_MIN_STEP_TIME = newSpeed;
					return true;
				} else
					return false;
			}
		});
		addCheckBoxPreference(catRecord, R.string.pref_track_display_path, R.string.pref_track_display_path_desc, "KEY_B_TRACK_SHOW_DISPLAY_PATH", true);

		addCheckBoxPreference(catRecord, R.string.pref_track_show_points, R.string.pref_track_show_points_desc, "KEY_B_TRACK_SHOW_SHOW_POINTS", false);
		// Color and width go straight into SettingValues without any range check. onKeyChanged
		// then calls TrackMapItem.initFromSettings for the same keys.
		addColorPreference(catRecord, R.string.pref_track_path_color, R.string.pref_track_path_color_desc, "KEY_I_TRACK_SHOW_TRACK_COLOR", Settings.DEFAULT_TRACK_SHOW_TRACK_COLOR, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingValues.TRACK_MAP_ITEM_ROUTE_COLOR = Utils.parseInt(newValue);
				return true;
			}
		});
		addEditTextPreference(catRecord, R.string.pref_track_path_width, R.string.pref_track_path_width_desc, "KEY_S_TRACK_SHOW_TRACK_WIDTH", String.valueOf(Settings.DEFAULT_TRACK_SHOW_TRACK_WIDTH), InputType.TYPE_CLASS_NUMBER, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingValues.TRACK_MAP_ITEM_ROUTE_WIDTH = Utils.parseInt(newValue);
				return true;
			}
		});
		addCheckBoxPreference(catDisplay, R.string.pref_track_path_extirpate, R.string.pref_track_path_extirpate_desc, "KEY_B_TRACK_SHOW_TRACK_EXTIRPATE", true);
		
		return init(root, R.string.pref_track_desc);
    }
	
    /**
     * Guiding section: compass sounds and the walked-point distance. Both are reloaded through
     * onKeyChanged.
     */
    private PreferenceScreen createPreferenceGuiding() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_guiding);
    	
    	PreferenceCategory catNotify = addNewPreferenceCategory(this, R.string.pref_guiding_notify, root);
    	PreferenceCategory catFunctionality = addNewPreferenceCategory(this, R.string.pref_functionality, root);
    	
    	addCheckBoxPreference(catNotify, R.string.pref_guiding_compass_sounds, R.string.pref_guiding_compass_sounds_desc, "KEY_B_GUIDING_COMPASS_SOUNDS", false);
    	// String.valueOf on a string literal gives the same "100".
    	addEditTextPreference(catFunctionality, R.string.pref_guiding_walked_point, R.string.pref_guiding_walked_point_desc, "KEY_S_GUIDING_WALKED_POINT_DISTANCE", String.valueOf("100"), InputType.TYPE_CLASS_NUMBER);
    	
        return init(root, R.string.pref_guiding_desc);
    }
	
    /**
     * Planning path section: distance labels and path color and width.
     */
    private PreferenceScreen createPreferencePath() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_path);
    	
		PreferenceCategory catShow = addNewPreferenceCategory(this, R.string.pref_show, root);
		
		addCheckBoxPreference(catShow, R.string.pref_map_show_planning_distances, R.string.pref_map_show_planning_distances_desc, "KEY_B_MAP_SHOW_PLANNING_DISTANCES", true);
    	// Updates the shared value, writes the int preference itself and repaints before the
    	// framework saves the value.
    	addColorPreference(catShow, R.string.pref_path_color, R.string.pref_path_color_desc, "KEY_I_PLAN_SHOW_PLAN_COLOR", Settings.DEFAULT_PLAN_SHOW_PLAN_COLOR, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingValues.PATH_MAP_ITEM_COLOR = Utils.parseInt(newValue);
				Settings.setPrefInt("KEY_I_PLAN_SHOW_PLAN_COLOR", Utils.parseInt(newValue));
				A.getMapContent().repaint();
				return true;
			}
		});
		// Width is applied and repainted right away without a range check. PathMapItem also
		// rereads it in onKeyChanged.
		addEditTextPreference(catShow, R.string.pref_path_width, R.string.pref_path_width_desc, "KEY_S_PLAN_SHOW_PLAN_WIDTH", String.valueOf("5"), InputType.TYPE_CLASS_NUMBER, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SettingValues.PATH_MAP_ITEM_WIDTH = Utils.parseInt(newValue);
				A.getMapContent().repaint();
				return true;
			}
		});	
		
		return init(root, R.string.pref_path_desc);
    }

	/**
	 * Miscellaneous section: language, units, quick markers, activation and factory reset.
	 */
	private PreferenceScreen createPreferenceMiscellaneous() {
    	PreferenceScreen root = createPreferenceScreen(this, R.string.pref_misc);
    	PreferenceCategory catLocale = addNewPreferenceCategory(this, R.string.pref_misc_locale, root);
    	PreferenceCategory catUnits = addNewPreferenceCategory(this, R.string.pref_units, root);
    	PreferenceCategory catQuickMarkers = addNewPreferenceCategory(this, R.string.pref_misc_quick_markers, root);
    	PreferenceCategory catActivation = addNewPreferenceCategory(this, R.string.pref_misc_activation, root);
    	PreferenceCategory catOthers = addNewPreferenceCategory(this, R.string.pref_misc_others, root);
    	
    	// Four fixed languages. Labels come from getLanguageText, and the values are the language
    	// codes.
    	CharSequence[] languages = new CharSequence[4];
		languages[0] = getLanguageText("cs");
		languages[1] = getLanguageText("sk");
		languages[2] = getLanguageText("en");
		languages[3] = getLanguageText("pl");
		CharSequence[] valueLanguages = new CharSequence[4];
		valueLanguages[0] = "cs";
		valueLanguages[1] = "sk";
		valueLanguages[2] = "en";
		valueLanguages[3] = "pl";
		// The default is the device language, so on a device whose language is none of the four,
		// the default matches no list entry.
		String language = getBaseContext().getResources().getConfiguration().locale.getLanguage();		
		// Sets needRestart directly. onKeyChanged also calls setNeedRestart for KEY_S_LANGUAGE.
		addListPreference(catLocale, R.string.pref_language, R.string.pref_language_desc, "KEY_S_LANGUAGE", language, languages, valueLanguages, new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				needRestart = true;
				return true;
			}
		});
    	// Coordinate format values "wgs1" to "wgs3" with the default "wgs2". Unit keys reload the
    	// unit formatting in onKeyChanged.
    	addListPreference(catUnits, R.string.pref_units_coordinates, R.string.pref_units_coordinates_desc, "KEY_S_UNITS_COORDINATES", "wgs2",
        		new CharSequence[]{Loc.get(R.string.pref_units_coordinates_dec), Loc.get(R.string.pref_units_coordinates_dec_min), Loc.get(R.string.pref_units_coordinates_dec_min_sec)},
        		new CharSequence[]{"wgs1", "wgs2", "wgs3"});
    	addListPreference(catUnits, R.string.pref_units_length, R.string.pref_units_length_desc, "KEY_S_UNITS_LENGTH", "0",
        		new CharSequence[]{Loc.get(R.string.pref_units_length_me), Loc.get(R.string.pref_units_length_im), Loc.get(R.string.pref_units_length_na)},
        		new CharSequence[]{"0", "1", "2"});
    	addListPreference(catUnits, R.string.pref_units_altitude, R.string.pref_units_length_desc, "KEY_S_UNITS_ALTITUDE", "0",
        		new CharSequence[]{Loc.get(R.string.pref_units_altitude_me), Loc.get(R.string.pref_units_altitude_ft)},
        		new CharSequence[]{"0", "1"});
    	addListPreference(catUnits, R.string.pref_units_angle, R.string.pref_units_angle_desc, "KEY_S_UNIT_ANGLE", "0",
        		new CharSequence[]{Loc.get(R.string.pref_units_angle_degree), Loc.get(R.string.pref_units_angle_mil)},
        		new CharSequence[]{"0", "1"});
    	
      	// Built by hand, not with a helper. It is saved under KEY_B_QUICK_MARKERS_USE_ONLY_ONE
      	// with default true.
      	CheckBoxPreference quickMarkers = new CheckBoxPreference(this);
      	quickMarkers.setTitle(Loc.get(R.string.pref_misc_qucik_markers_use_only_one));
      	quickMarkers.setSummary(Loc.get(R.string.pref_misc_qucik_markers_use_only_one_desc));
      	quickMarkers.setKey("KEY_B_QUICK_MARKERS_USE_ONLY_ONE");
      	quickMarkers.setDefaultValue(true);
		catQuickMarkers.addPreference(quickMarkers);
		
		PreferenceScreen escreen = getPreferenceManager().createPreferenceScreen(this);

		// The screen carries an intent for ActivationScreen. The click listener finishes this
		// activity and returns false, so the framework then goes on to start that intent.
		Intent intent = new Intent(new Intent(this, ActivationScreen.class));
		escreen.setIntent(intent);

		escreen.setTitle(Loc.get(R.string.pref_misc_activation_activate_map));
		escreen.setSummary(Loc.get(R.string.pref_misc_activation_activate_map_desc));
		escreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsView.this.finish();
				return false;
			}
		});
		catActivation.addPreference(escreen);
		PreferenceScreen escreen2 = getPreferenceManager().createPreferenceScreen(this);
		escreen2.setTitle(Loc.get(R.string.pref_misc_others_factory_reset));
		escreen2.setSummary(Loc.get(R.string.pref_misc_others_factory_reset_desc));
		// Shows a confirmation first. Only OK marks the factory reset and closes the activity, and
		// Cancel only closes the dialog.
		escreen2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(SettingsView.this)
				.setTitle(Loc.get(R.string.pref_misc_others_factory_reset))
				.setMessage(Loc.get(R.string.qei_do_you_really_want_to_reset_to_default_settings))
				.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reset flag is set before finish() so that it is already in place
						// when the activity closes.
						SettingsView.this.setNeedFactoryReset();
						SettingsView.this.finish();
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
				return true;
			}
		});
		catOthers.addPreference(escreen2);
		
    	return init(root, R.string.pref_misc_desc);
    }
	
    /**
     * Maps a language code to its localized name. Any code other than cs, en, pl or sk gives an
     * empty string.
     */
    private static String getLanguageText(String lang) {
    	if (lang.equals("cs"))
			return Loc.get(R.string.pref_language_cs);
		else if (lang.equals("en"))
			return Loc.get(R.string.pref_language_en);
		else if (lang.equals("pl"))
			return Loc.get(R.string.pref_language_pl);
		else if (lang.equals("sk"))
			return Loc.get(R.string.pref_language_sk);
		else
			return "";
    }
	
    /**
     * Handles the result of the address pickers started in createPreferenceNavigation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Logger.w(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    	// Cancelled or empty results are ignored. The data intent itself is not read further,
    	// because the waypoint is taken from the static GetLocation.returnedWaypoint.
    	if (((resultCode != RESULT_OK) || (data == null)))
    		return;

    	// 10120 is home and 10121 is work, the same codes as the click handlers. A null waypoint
    	// leaves the stored address unchanged.
    	if (requestCode == 10120) {
    		Waypoint wpt = GetLocation.returnedWaypoint;
    		if (wpt != null) {
    			Settings.setPrefString("KEY_S_NAVIGATION_ADDRESS_HOME", Waypoint.waypointToString(wpt));
    			// Calls onKeyChanged directly after storing, so the visible summary shows the new
    			// waypoint name.
    			onKeyChanged("KEY_S_NAVIGATION_ADDRESS_HOME");
    		}
    	} else if (requestCode == 10121) {
    		Waypoint wpt = GetLocation.returnedWaypoint;
    		if (wpt != null) {
    			Settings.setPrefString("KEY_S_NAVIGATION_ADDRESS_WORK", Waypoint.waypointToString(wpt));
    			onKeyChanged("KEY_S_NAVIGATION_ADDRESS_WORK");
    		}
    	}
    }
}
