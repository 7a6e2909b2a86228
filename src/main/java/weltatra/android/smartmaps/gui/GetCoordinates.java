/*
 * Lets the user type or adjust a geographic point in one of several formats (degrees and minutes,
 * decimal degrees, degrees/minutes/seconds, UTM, or S-42) and then either return it to the caller,
 * hand it to SavePlace, or centre the map on it. onCreate builds the fixed frame through
 * setMainLayout, seeds lat/lon from the intent or the map-layer centre, and calls setCoordinates,
 * which rebuilds the fields for the current format from the fields lat, lon, azm and dis.
 * getCoordinates reads those fields back into the same state. View ids 1001–1008 mean different
 * fields in each format, so any read must happen while spinnerLastSelection still names the format
 * that built them. In the three WGS formats an azimuth/distance panel relates the point to the
 * map-layer centre, and the recount button converts in either direction.
 */
package weltatra.android.smartmaps.gui;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.projection.Ellipsoid;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * All screen state lives in instance fields. The views under llCoordinates are thrown away and
 * rebuilt from those fields whenever the format or a hemisphere changes, so a value counts as kept
 * only once it has been read back into the fields.
 */
public class GetCoordinates extends CustomActivity {

	/**
	 * Used as the log tag and, in parseResponse, as the provider name of the Location it builds.
	 */
	private static String TAG = "GetCoordinates";
	
	/**
	 * Copied from the "fromMainMenu" extra. When true, setCoordinates hides the azimuth/distance
	 * panel and the recount button in formats 0–2.
	 */
	private boolean fromMM;
	
	/**
	 * Names for the top format spinner. Each item's index is the case number used by the switches
	 * in setCoordinates and getCoordinates. The field is static, but onCreate replaces the list on
	 * each launch, so it always holds the latest launch's choices.
	 */
	private static ArrayList<String> spinnerItems;
	private RelativeLayout rlMain;
	private LinearLayout llTop, llCoordinates;
	private EditText name;

	/**
	 * lat and lon are signed decimal degrees, negative for south and west. azm (degrees) and dis
	 * (kilometres) give the bearing and distance from the current map-layer centre to lat/lon, and
	 * the recount handlers keep the two pairs in step.
	 */
	private double lat, lon, azm, dis;
	/**
	 * Index of the format whose views are currently in llCoordinates. It starts at 0, so the first
	 * build in onCreate always uses format 0, whatever format was stored.
	 */
	private int spinnerLastSelection = 0;

	/**
	 * layoutParamLine spans the full width with 5dp margins. A single instance is shared by every
	 * view that receives it.
	 */
	private static LinearLayout.LayoutParams layoutParamLine, layoutParamInline;
	
	public boolean isFromMM() {
		return fromMM;
	}

	public void setFromMM(boolean fromMM) {
		this.fromMM = fromMM;
	}

	static {
		// Created empty here. onCreate fills a fresh list before any spinner uses it.
		spinnerItems = new ArrayList<String>();
		
		// Full-width, wrap-height parameters with 5dp on every side. getTextView and getEditText
		// use them when "wanted" is false.
		layoutParamLine = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamLine.setMargins((int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5), (int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5));
		
		layoutParamInline = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamInline.setMargins((int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5), (int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5));
	}

	
	// ############################################
	// ############ INITIALIZATIONS ###############

	/**
	 * Starts GetCoordinates for a result; the picked point can be read back by parseResponse()
	 * @param activity
	 * @param requestCode
	 * @param okLabel
	 * @param addName
	 * @param fromMainMenu
	 */
	public static void callGetCoordinates(Activity activity, int requestCode, 
			String okLabel, boolean addName, boolean fromMainMenu) {
		// Only okLabel, addName and fromMainMenu are sent. Because no "lat"/"lon" extras are set,
		// onCreate starts from the map-layer centre. A null okLabel makes onCreate fall back to
		// the localized "move" label.
		final Intent intent = new Intent(activity, GetCoordinates.class);
		intent.putExtra("okLabel", okLabel);
		intent.putExtra("addName", addName);
		intent.putExtra("fromMainMenu",	fromMainMenu);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Reads back the "lat", "lon" and "name" extras written by the OK button when it is not
	 * started from the main menu. A null intent gives null. That includes a Map-button result,
	 * which sets RESULT_OK without any data.
	 */
	public static Waypoint parseResponse(Intent intent){
		if (intent != null){
			final double lat = intent.getDoubleExtra("lat", 0);
			final double lon = intent.getDoubleExtra("lon", 0);
			final String name = intent.getStringExtra("name");
			
			// Missing extras default to 0, so 0 is treated as "no value". A real point with lat or
			// lon exactly 0 is therefore also rejected. For example, lat 0.0 with lon 14.4 is
			// logged and returns null.
			if (lat != 0 && lon != 0) {
				final Waypoint wpt = new Waypoint(name);
				Location loc = new Location(TAG);
				loc.setLatitude(lat);
				loc.setLongitude(lon);
				wpt.setLocation(loc, true);
				return wpt;
			}
			
			// Reached only when one of the coordinates is exactly zero. The message logs all three
			// extras.
			Logger.w(TAG, "Problem in result - lat: " + lat + ", lon: " + lon + ", name: " + name);
			return null;
		} else {
			return null;
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// addName decides whether the name field exists. fromMainMenu decides the S-42 choice, the
		// Map button, the SavePlace hand-off and the hidden azimuth panel.
		final boolean addName = getIntent().getBooleanExtra("addName", false);
		final boolean fromMainMenu = getIntent().getBooleanExtra("fromMainMenu", false);
		setFromMM(fromMainMenu);
		
		// Insertion order fixes the indices 0–4 that the switch cases rely on. S-42 is appended
		// last, so indices 0–3 mean the same format whether or not it is offered.
		spinnerItems = new ArrayList<String>();
		spinnerItems.add("WGS (x° x.x')");
		spinnerItems.add("WGS (x.x°)");
		spinnerItems.add("WGS (x° x' x.x'')");
		spinnerItems.add("UTM");
		if (fromMainMenu) {
			spinnerItems.add("S-42");
		}
		
		// Must run before the lookups below. It creates llCoordinates, which setCoordinates fills,
		// and the bottom panel, whose buttons are fetched by id a few lines later.
		setMainLayout(addName, fromMainMenu);
		// lat and lon have to be set before setCoordinates, which formats them. Without extras
		// they default to the centre of the active map layer.
		lat = getIntent().getDoubleExtra("lat", A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude());
		lon = getIntent().getDoubleExtra("lon", A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude());
		// Builds format 0 because spinnerLastSelection is still 0. The stored format appears once
		// the format spinner's listener runs with its initial selection.
		setCoordinates();
		
		// The ids come from the three-button panel that UtilsGUI attached in setMainLayout.
		final Button buttonOk = (Button) findViewById(UtilsGUI.BOTTOM_PANEL_BUTTON_POSSITIVE);
		String okLabel = getIntent().getStringExtra("okLabel");
		if (okLabel == null)
			okLabel = Loc.get(R.string.move);
		buttonOk.setText(okLabel);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pulls the text currently in the fields into lat/lon before they are used or
				// returned; text that doesn't parse keeps the screen open.
				if (!getCoordinates()) {
					ManagerNotify.toastShortMessage(Loc.get(R.string.incorrect) + " " + Loc.get(R.string.coordinates));
					return;
				}
				// Stores the format in use so that setMainLayout preselects it next time.
				Settings.setPrefInt("KEY_S_PUT_UNITS_COORDINATES", spinnerLastSelection);
				// From the main menu the point goes straight to SavePlace. This branch has no name
				// field and no zero check.
				if(fromMainMenu){
					final Intent intent = new Intent( A.getMain(), SavePlace.class);
					intent.putExtra("lat", lat);
					intent.putExtra("lon", lon);
					// This screen is closed and SavePlace is started with the main activity as its
					// context. Both calls only queue work, so the two extras are already on the
					// intent.
					finish();
					A.getMain().startActivity(intent);
				}else{				
					// Without addName there is no name field, and "name" is returned as null.
					String temp_name = null;
					if (addName)
						temp_name = name.getText().toString();
					
					// Zero is rejected here because parseResponse on the caller's side would treat
					// it as missing anyway.
					if (lat == 0) {
						ManagerNotify.toastShortMessage(Loc.get(R.string.incorrect_latitude));
						return;
					}
					
					if (lon == 0) {
						ManagerNotify.toastShortMessage(Loc.get(R.string.incorrect_longitude));
						return;
					}
					
					// An empty typed name is replaced by the formatted coordinates, built with
					// Utils.formatLatitude and Utils.formatLongitude.
					if (addName && temp_name.length() == 0)
						temp_name = Utils.formatLatitude(lat) + ", " + Utils.formatLongitude(lon);
					
						// The keys match exactly what parseResponse reads.
						final Intent intent = new Intent();
						intent.putExtra("name", temp_name);
						intent.putExtra("lat", lat);
						intent.putExtra("lon", lon);
						
						setResult(RESULT_OK, intent);
						llCoordinates.clearFocus();
						finish();
				}

			}
		});
		
		// Neutral button: moves the map to the typed point and drops a waypoint there, instead of
		// returning the point.
		final Button buttonMap = (Button) findViewById(UtilsGUI.BOTTOM_PANEL_BUTTON_NEUTRAL);
		buttonMap.setText(Loc.get(R.string.map));
		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same parse gate as OK, so text that does not parse keeps the screen open with a
				// toast.
				if (!getCoordinates()) {
					ManagerNotify.toastShortMessage(Loc.get(R.string.incorrect) + " " + Loc.get(R.string.coordinates));
					return;
				}
				
				String temp_name = null;
				if (addName)
					temp_name = name.getText().toString();
				if (addName && temp_name.length() == 0)
					temp_name = Utils.formatLatitude(lat) + ", " + Utils.formatLongitude(lon);
				
				// set show location
				Location loc = new Location("bla");
				loc.setLatitude(lat);
				loc.setLongitude(lon);
				// now set this location to all needed modules
				A.getMapContent().disableCenteringForce();
				A.getMapContent().centerMap(loc);
				A.getLocationState().onLocationChanged(loc);
				
				// create waypoint
				final Waypoint wpt = new Waypoint(Loc.get(R.string.coordinates));
				wpt.setLocation(loc, false);
				PouWritter.addWaypointToStickDb(wpt, 1);
				
				A.getMapContent().repaint();
				// RESULT_OK without an intent, so a caller using parseResponse receives null from
				// this path.
				setResult(RESULT_OK);
				llCoordinates.clearFocus();
				finish();
			}
		});
		
		// The Map button is offered only when the screen is opened from the main menu.
		if (fromMainMenu)
			buttonMap.setVisibility(View.VISIBLE);
		else
			buttonMap.setVisibility(View.GONE);
		
		final Button buttonCancel = (Button) findViewById(UtilsGUI.BOTTOM_PANEL_BUTTON_NEGATIVE);
		buttonCancel.setText(Loc.get(R.string.cancel));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns no data, so parseResponse gives null.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Builds the part of the screen that never changes: an optional name field, the format spinner
	 * and the empty llCoordinates container, all in llTop above the bottom button panel.
	 */
	private void setMainLayout(boolean addName, boolean fromMainMenu) {
		rlMain = new RelativeLayout(this);
		
		// top section
		llTop = new LinearLayout(this);
		llTop.setOrientation(LinearLayout.VERTICAL);
		llTop.setGravity(Gravity.CENTER_HORIZONTAL);
		llTop.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// waypoint name
		if (addName) {
			// Created only when addName is set. The OK and Map handlers read it only under the
			// same condition.
			name = new EditText(this);
			name.setHint(Loc.get(R.string.name));
			name.setLayoutParams(layoutParamLine);
			llTop.addView(name);
		}
		final Spinner spinner = new Spinner(this);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerItems);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		// The stored index is checked against the current list. For example, a stored 4 (S-42)
		// with only four items, when not opened from the main menu, falls back to 0.
		final int storedSelection = Settings.getPrefInt("KEY_S_PUT_UNITS_COORDINATES", 0);
		spinner.setSelection(storedSelection < spinnerItems.size() ? storedSelection : 0);
		llTop.addView(spinner);
		// The steps must run in this order. getCoordinates reads the views with the old format's
		// ids, then the new index is stored, then setCoordinates rebuilds. Reversing the first two
		// steps would read the old views with the new format's ids. A read that fails leaves
		// lat/lon as they were, so the new format shows the last good point.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				getCoordinates();
				spinnerLastSelection = position;
				setCoordinates();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Holds only the current format's views, so findViewById calls on it resolve ids 1001–1016
		// to that format alone.
		llCoordinates = new LinearLayout(this);
		llCoordinates.setGravity(Gravity.CENTER_HORIZONTAL);
		llTop.addView(llCoordinates);
		
		// bottom buttons
		UtilsGUI.addBottom3ButtonPanelToActivity(this, rlMain, llTop, false);
		
		setContentView(rlMain);
	}
	
	/**
	 * Rebuilds llCoordinates from lat, lon, azm and dis for the format at spinnerLastSelection.
	 * Each branch assigns the fixed ids that getCoordinates and the recount handlers look up.
	 */
	private void setCoordinates() {
		Logger.i(TAG, "setCoordinates(), lat:" + lat + ", lon:" + lon);
		// Clearing first keeps every id unique. findViewById returns the first view it finds, so
		// views left from an earlier build would shadow the new ones.
		llCoordinates.removeAllViews();
		llCoordinates.setOrientation(LinearLayout.VERTICAL);
		
		double temp;
		// Magnitudes are shown in the fields. The sign is carried by the N/S and E/W spinners.
		final double lat_s = Math.abs(lat);
		// Below, a dis under 0.001 km resets both dis and azm to 0. For example, 0.0004 km is
		// shown as azimuth 0 and distance 0.
		final double lon_s = Math.abs(lon); 

		 // Initialize the value of bearing and distance to zero 
		 // if value is less than 0,001 (small)
		 if (dis<0.001) {dis=0;azm=0;}
			
		// switch units
		switch (spinnerLastSelection) {
		// WGS degrees + minutes
		case 0:

			// latitude
			LinearLayout latDeg = new LinearLayout(this);
			// Format 0 ids: 1001 N/S, 1002 lat degrees, 1003 lat minutes, 1004 E/W, 1005 lon
			// degrees, 1006 lon minutes, 1015 azimuth, 1016 distance. getCoordinates case 0 and
			// the recount handler use the same ids.
			final Spinner latS = getSpinner(new String[] { "N", "S" }, 1001);
			// The initial selection matches the sign of lat, so the listener's guard sees no
			// change when the rebuilt spinner reports it.
			latS.setSelection(lat >= 0 ? 0 : 1);
			latS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The listener also fires for the selection set while building. It acts only
					// when the chosen hemisphere contradicts the sign of lat, which means a real
					// user change. Without the guard, each rebuild would set off another rebuild.
					if (lat >= 0 && position == 1) {
						
						// Reads the typed point with the new hemisphere, then recomputes azm and dis
						// against the current map-layer centre so the offset panel matches the new
						// point. The layout is then rebuilt with the new sign.
						getCoordinates();
						
						// The centre is LAT/LONG and the point is Lat/Long, both in radians.
						// bearingR is the initial great-circle bearing from the centre to the
						// point. d uses the flat approximation R·√((Δλ·cos mean φ)² + Δφ²) with R
						// = 6371.01 km. Example: centre (0,0) and point (0°,1°E) give bearing 90°
						// and d ≈ 111.195 km.
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        // atan2 returns −π..π, so a point to the west gives a negative azimuth,
				        // for example −90°.
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        // term1 is taken as centre minus point, but it is squared, so its sign
				        // does not change d.
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
				        
                        // The rebuild shows the flipped sign in the spinner and the recomputed
                        // azimuth and distance.
                        setCoordinates();

					} else if (lat < 0 && position == 0) {

						// South to north. getCoordinates picks up the already changed spinner, so
						// lat becomes positive before azm and dis are recomputed.
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			latDeg.addView(latS);
			// The degrees field gets the whole part and the minutes field gets the fraction times
			// 60. Example: lat −49.5125 shows S, 49, 30.75'.
			temp = Math.floor(lat_s);
			// A degrees field with number=false and particalNumber=false gets a plain unsigned
			// integer keyboard. The minutes field, with number=true, accepts decimals.
			latDeg.addView(getEditText(Utils.formatDouble(temp, 0, 2), true,
					1002, false, false));
			latDeg.addView(getTextView("°", true));
			temp = lat_s - temp;
			temp *= 60;
			latDeg.addView(getEditText(Utils.formatDouble(temp, 4, 2), true,
					1003, true, false));
			latDeg.addView(getTextView("'", true));
			llCoordinates.addView(latDeg);

			// longitude
			LinearLayout lonDeg = new LinearLayout(this);
			final Spinner lonS = getSpinner(new String[] { "E", "W" }, 1004);
			lonS.setSelection(lon >= 0 ? 0 : 1);
			// Same guard and recomputation as the latitude spinner, applied to the E/W choice and
			// the sign of lon.
			lonS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (lon >= 0 && position == 1) {
						
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
				        
                        setCoordinates();

					} else if (lon < 0 && position == 0) {

						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			lonDeg.addView(lonS);
			temp = Math.floor(lon_s);
			// Longitude degrees are formatted separately from latitude, with their own
			// formatDouble arguments.
			lonDeg.addView(getEditText(Utils.formatDouble(temp, 0, 3), true,
					1005, false, false));
			lonDeg.addView(getTextView("°", true));
			temp = lon_s - temp;
			temp *= 60;
			lonDeg.addView(getEditText(Utils.formatDouble(temp, 4, 2), true,
					1006, true, false));
			lonDeg.addView(getTextView("'", true));
			llCoordinates.addView(lonDeg);
			
			LinearLayout horizontalLinearLayout_lonDeg = new LinearLayout(this);
			horizontalLinearLayout_lonDeg.setOrientation(LinearLayout.HORIZONTAL);
			
			// Converts in one direction only, chosen by which fields the user touched last, as
			// recorded by the touch listeners further down.
			Button button_recountTop = new Button(this);
			button_recountTop.setText(Loc.get(R.string.recount));
			button_recountTop.setTextSize(15);
			button_recountTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
					
					// A disabled azimuth field (1015) means a lat/lon field was touched, so
					// lat/lon are turned into azm/dis. Otherwise azm/dis are turned into lat/lon.
					// Each rebuild creates fresh, enabled views, which resets this choice.
					if ( !((TextView)llCoordinates.findViewById(1015)).isEnabled() )
					{
						// The sign comes from the spinner and applies to degrees plus minutes/60.
						// Example: S, 49, 30.75 gives −(49 + 0.5125) = −49.5125.
						double lat_ = (((Spinner) llCoordinates.findViewById(1001)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1002)).getText().toString())
						   	          + Double.parseDouble(((EditText) llCoordinates.findViewById(1003)).getText().toString())/60);
						
						double lon_ = (((Spinner) llCoordinates.findViewById(1004)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1005)).getText().toString())
									  + Double.parseDouble(((EditText) llCoordinates.findViewById(1006)).getText().toString())/60);
						
						// When the typed point equals the stored one, nothing is recomputed and
						// nothing is rebuilt.
						if (lon==lon_ && lat==lat_) return;
						
						lat  = lat_;
						lon  = lon_; 
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
		                setCoordinates();

					}
					else
					{
						// Nothing is done when the typed azimuth and distance equal the stored
						// ones.
						if (azm==Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString())
							&& dis==Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString())) return;
						azm = Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString());
						dis = Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString());                                                                   

                        // The bearing is converted to radians and the kilometres to an angular
                        // distance over the same 6371.01 km radius used for the forward
                        // calculation.
                        double r_dbear = azm * PI / 180;
						double r_adist = dis/6371.01;

						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
						
						// Great-circle destination from the map-layer centre. Example: centre
						// (0,0), azimuth 90 and distance 111.195 km give lat 0 and lon ≈ 1°.
						double newLatd = asin(sin(LAT)*cos(r_adist)+cos(LAT)*sin(r_adist)*cos(r_dbear)) ;
				        double newLond = LONG + atan2(sin(r_dbear)*sin(r_adist)*cos(LAT),cos(r_adist)-sin(LAT)*sin(newLatd));
                        
				        // Normalize into interval -180 +180
				        newLond=(newLond + 3*PI) % (2*PI) - PI;
				        
				        // The line above maps λ to −π..π. Example: 190° (3.316 rad) gives −170°.
				        // LONG and the atan2 term are each within ±π, so λ + 3π is always positive
				        // and Java's % never sees a negative operand.
				        lon  = newLond * 180 / PI;
                        lat  = newLatd * 180 / PI;						
                        
						setCoordinates();
					}
					} catch (NumberFormatException e) {
						// Any field that is not a number, including an empty one, ends here. The
						// values are left unchanged and nothing is rebuilt.
						Logger.e(TAG, "recount, last:" + spinnerLastSelection, e);
					}
				}
			});
			// The width of 110 is in raw pixels. The height fills the row it shares with the
			// azimuth/distance column.
			button_recountTop.setLayoutParams(new LinearLayout.LayoutParams(
					110, LinearLayout.LayoutParams.FILL_PARENT));
			horizontalLinearLayout_lonDeg.addView(button_recountTop);
			
			LinearLayout distUnits = new LinearLayout(this);
			LinearLayout horizontalLinearLayout_azimut = new LinearLayout(this);
			horizontalLinearLayout_azimut.addView(getTextView(getText(R.string.azimuth).toString(),true));
			
			LinearLayout horizontalLinearLayout_azimut1 = new LinearLayout(this);
			// The azimuth (1015) and distance (1016) fields are signed decimals. getCoordinates
			// parses them along with the coordinates.
			horizontalLinearLayout_azimut1.addView(getEditText(Utils.formatDouble(azm,2,3), true,1015, true, false));
			horizontalLinearLayout_azimut1.addView(getTextView("°", true));
			
            LinearLayout horizontalLinearLayout_distUnits = new LinearLayout(this);
			horizontalLinearLayout_distUnits.addView(getTextView(getText(R.string.distance).toString(), true));
			
			LinearLayout horizontalLinearLayout_distUnits1 = new LinearLayout(this);
			horizontalLinearLayout_distUnits1.addView(getEditText(Utils.formatDouble(dis,3,5), true,1016, true, false));
			horizontalLinearLayout_distUnits1.addView(getTextView("km", true));
            
			distUnits.setOrientation(LinearLayout.VERTICAL);
			distUnits.addView(horizontalLinearLayout_azimut);
			distUnits.addView(horizontalLinearLayout_azimut1);
			distUnits.addView(horizontalLinearLayout_distUnits);
			distUnits.addView(horizontalLinearLayout_distUnits1);
			
			distUnits.setGravity(Gravity.CENTER_HORIZONTAL);
			distUnits.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			horizontalLinearLayout_lonDeg.addView(distUnits);
			
			
			// From the main menu the row is only hidden. Its fields still exist, so getCoordinates
			// case 0 still parses 1015 and 1016.
			if(isFromMM()){
				horizontalLinearLayout_lonDeg.setVisibility(View.GONE);
			}
			
			llCoordinates.addView(horizontalLinearLayout_lonDeg);
			
			// Touching a latitude or longitude field disables the azimuth and distance fields,
			// which marks the direction for recount. Returning false lets the field still take
			// focus and open the keyboard.
			llCoordinates.findViewById(1002).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});         
			llCoordinates.findViewById(1003).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			
			llCoordinates.findViewById(1005).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});          
			llCoordinates.findViewById(1006).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});        
     
			// The reverse mark: touching azimuth or distance disables all four coordinate fields,
			// so recount takes the azm/dis branch.
			llCoordinates.findViewById(1015).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1003)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1005)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1006)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			llCoordinates.findViewById(1016).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1003)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1005)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1006)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});   
			break;
			
			
		// WGS decimal degrees
		case 1:
			// Format 1 ids differ from format 0: 1001 N/S, 1002 lat value, 1003 E/W, 1004 lon
			// value. The recount handler and getCoordinates case 1 use this layout.
			LinearLayout latDeg1 = new LinearLayout(this);
			final Spinner latS1 = getSpinner(new String[] { "N", "S" }, 1001);
			latS1.setSelection(lat >= 0 ? 0 : 1);
			latS1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (lat >= 0 && position == 1) {
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					} else if (lat < 0 && position == 0) {
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			latDeg1.addView(latS1);
			// Shows |lat| as a single unsigned decimal. Example: −49.5125 appears as S with
			// 49.5125.
			latDeg1.addView(getEditText(Utils.formatDouble(lat_s, 6, 2), true,1002, true, false));
			latDeg1.addView(getTextView("°", true));

			LinearLayout lonDeg1 = new LinearLayout(this);
			final Spinner lonS1 = getSpinner(new String[] { "E", "W" }, 1003);
			lonS1.setSelection(lon >= 0 ? 0 : 1);
			// Same hemisphere guard and recomputation as the latitude spinner above, for E/W.
			lonS1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (lon >= 0 && position == 1) {
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					} else if (lon < 0 && position == 0) {
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			lonDeg1.addView(lonS1);
			lonDeg1.addView(getEditText(Utils.formatDouble(lon_s, 6, 3), true,1004, true, false));
			lonDeg1.addView(getTextView("°", true));
			
			LinearLayout horizontalLinearLayout_azimut2 = new LinearLayout(this);
			horizontalLinearLayout_azimut2.addView(getTextView(getText(R.string.azimuth).toString(),true));
			
			LinearLayout distUnits1 = new LinearLayout(this);
			distUnits1.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout horizontalLinearLayout_azimut5 = new LinearLayout(this);
			horizontalLinearLayout_azimut5.addView(getEditText(Utils.formatDouble(azm,2,3), true,1015, true, false));
			horizontalLinearLayout_azimut5.addView(getTextView("°", true));
			
            LinearLayout textlayout3 = new LinearLayout(this);
			textlayout3.addView(getTextView(getText(R.string.distance).toString(), true));
			
			LinearLayout horizontalLinearLayout_distUnits3 = new LinearLayout(this);
			horizontalLinearLayout_distUnits3.addView(getEditText(Utils.formatDouble(dis,3,5), true,1016, true, false));
			horizontalLinearLayout_distUnits3.addView(getTextView("km", true));
			
			LinearLayout horizontalLinearLayout_bottom = new LinearLayout(this);
			horizontalLinearLayout_bottom.setOrientation(LinearLayout.HORIZONTAL);
			
			Button button_recount = new Button(this);
			button_recount.setText(Loc.get(R.string.recount));
			button_recount.setTextSize(15);
			button_recount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
					
					// Same direction choice as format 0, based on whether the azimuth field is
					// enabled.
					if ( !((TextView)llCoordinates.findViewById(1015)).isEnabled() )
					{
						// This check compares the stored lat/lon with the numbers as typed, before
						// the hemisphere sign is applied.
						if (lat==Double.parseDouble(((EditText) llCoordinates.findViewById(1002)).getText().toString())
							&& lon==Double.parseDouble(((EditText) llCoordinates.findViewById(1004)).getText().toString())) return;
						// The spinner position 1 (S or W) negates the typed value.
						lat = (((Spinner) llCoordinates.findViewById(1001)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1002)).getText().toString()));
						lon = (((Spinner) llCoordinates.findViewById(1003)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1004)).getText().toString()));                                                                        
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));
				        azm=bearingR * 180 / PI;
				        dis=d;
						
                        setCoordinates();
					}
					else
					{
						if (azm==Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString())
							&& dis==Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString())) return;
						azm = Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString());
						dis = Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString());                                                                         
				
						// Same destination calculation and normalization as the
						// degrees-and-minutes format.
						double r_dbear = azm * PI / 180;
						double r_adist = dis/6371.01;

						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
						
						double newLatd = asin(sin(LAT)*cos(r_adist)+cos(LAT)*sin(r_adist)*cos(r_dbear)) ;
				        double newLond = LONG + atan2(sin(r_dbear)*sin(r_adist)*cos(LAT),cos(r_adist)-sin(LAT)*sin(newLatd));
				        
				        // Normalize into interval -180 +180
				        newLond=(newLond + 3*PI) % (2*PI) - PI;
						
				        lon  = newLond * 180 / PI;
						lat  = newLatd * 180 / PI;
						
						setCoordinates();
					}
					} catch (NumberFormatException e) {
						Logger.e(TAG, "recount, last:" + spinnerLastSelection, e);
					}
				}
			});
			button_recount.setLayoutParams(new LinearLayout.LayoutParams(
					110, LinearLayout.LayoutParams.FILL_PARENT));
			horizontalLinearLayout_bottom.addView(button_recount);
			distUnits1.addView(horizontalLinearLayout_azimut2);
			distUnits1.addView(horizontalLinearLayout_azimut5);
			distUnits1.addView(textlayout3);
			distUnits1.addView(horizontalLinearLayout_distUnits3);

			distUnits1.setGravity(Gravity.CENTER_HORIZONTAL);
			distUnits1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			horizontalLinearLayout_bottom.addView(distUnits1);

			llCoordinates.addView(latDeg1);
			llCoordinates.addView(lonDeg1);
			
			// Hidden from the main menu but still present, so getCoordinates case 1 can still read
			// 1015 and 1016.
			if(isFromMM()){
				horizontalLinearLayout_bottom.setVisibility(View.GONE);
			}
			
			llCoordinates.addView(horizontalLinearLayout_bottom);
			
			// As in format 0, touching a coordinate field marks recount to go from lat/lon to
			// azm/dis.
			llCoordinates.findViewById(1002).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			
			llCoordinates.findViewById(1004).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    			
			
			// Touching azimuth or distance disables the two coordinate value fields 1002 and 1004.
			llCoordinates.findViewById(1015).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1004)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			
			llCoordinates.findViewById(1016).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1004)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});   				
			
			break;

		// WGS degrees + minutes + seconds
		case 2:
			// Format 2 ids: 1001 N/S, 1002–1004 lat degrees/minutes/seconds, 1005 E/W, 1006–1008
			// lon degrees/minutes/seconds.
			LinearLayout latDeg3 = new LinearLayout(this);
			final Spinner latS3 = getSpinner(new String[] { "N", "S" }, 1001);
			latS3.setSelection(lat >= 0 ? 0 : 1);
			latS3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (lat >= 0 && position == 1) {
						
						getCoordinates();
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					} else if (lat < 0 && position == 0) {
						
						getCoordinates();
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
				        
						setCoordinates();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			latDeg3.addView(latS3);
			// Example: lat 49.5125 shows 49°, floor(30.75) = 30' and 0.75·60 = 45.0''.
			temp = Math.floor(lat_s);
			latDeg3.addView(getEditText(Utils.formatDouble(temp, 0, 2), true,1002, false, false));
			latDeg3.addView(getTextView("°", true));
			temp = lat_s - temp;
			temp *= 60;
			temp = Math.floor(temp);
			latDeg3.addView(getEditText(Utils.formatDouble(temp, 0, 2), true,1003, false, false));
			latDeg3.addView(getTextView("'", true));
			// Seconds are taken again from |lat| because temp already holds the floored minutes
			// and has lost the fraction.
			temp = lat_s - Math.floor(lat_s);
			temp *= 60;
			temp = temp - Math.floor(temp);
			temp *= 60;
			// Only the seconds field accepts decimals. The degrees and minutes fields take
			// unsigned integers.
			latDeg3.addView(getEditText(Utils.formatDouble(temp, 3, 2), true,1004, true, false));
			latDeg3.addView(getTextView("''", true));
			llCoordinates.addView(latDeg3);

			// longitude
			LinearLayout lonDeg3 = new LinearLayout(this);
			final Spinner lonS3 = getSpinner(new String[] { "E", "W" }, 1005);
			lonS3.setSelection(lon >= 0 ? 0 : 1);
			lonS3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (lon >= 0 && position == 1) {
						
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
				        
                        setCoordinates();
					} else if (lon < 0 && position == 0) {
						
						getCoordinates();
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
						setCoordinates();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			lonDeg3.addView(lonS3);
			// Longitude uses the same degree/minute/second split as latitude, into ids 1006–1008.
			temp = Math.floor(lon_s);
			lonDeg3.addView(getEditText(Utils.formatDouble(temp, 0, 3), true,1006, false, false));
			lonDeg3.addView(getTextView("°", true));
			temp = lon_s - temp;
			temp *= 60;
			temp = Math.floor(temp);
			lonDeg3.addView(getEditText(Utils.formatDouble(temp, 0, 2), true,1007, false, false));
			lonDeg3.addView(getTextView("'", true));
			temp = lon_s - Math.floor(lon_s);
			temp *= 60;
			temp = temp - Math.floor(temp);
			temp *= 60;
			lonDeg3.addView(getEditText(Utils.formatDouble(temp, 3, 2), true,1008, true, false));
			lonDeg3.addView(getTextView("''", true));
			llCoordinates.addView(lonDeg3);
			
			LinearLayout horizontalLinearLayout_lonDeg1 = new LinearLayout(this);
			horizontalLinearLayout_lonDeg1.setOrientation(LinearLayout.HORIZONTAL);
			
			Button button_recount1 = new Button(this);
			button_recount1.setText(Loc.get(R.string.recount));
			button_recount1.setTextSize(15);
			button_recount1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
					
					if ( !((TextView)llCoordinates.findViewById(1015)).isEnabled() )
					{
						// Example: S, 49, 30, 45 gives −(49 + 30/60 + 45/3600) = −49.5125.
						double lat_ = (((Spinner) llCoordinates.findViewById(1001)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1002)).getText().toString())
						   	          + Double.parseDouble(((EditText) llCoordinates.findViewById(1003)).getText().toString())/60
						   	          + Double.parseDouble(((EditText) llCoordinates.findViewById(1004)).getText().toString())/3600);
						
						double lon_ = (((Spinner) llCoordinates.findViewById(1005)).getSelectedItemPosition() == 1 ? -1 : 1) * (Double.parseDouble(((EditText) llCoordinates.findViewById(1006)).getText().toString())
									  + Double.parseDouble(((EditText) llCoordinates.findViewById(1007)).getText().toString())/60
									  + Double.parseDouble(((EditText) llCoordinates.findViewById(1008)).getText().toString())/3600);
						
						// Nothing is done when the typed point equals the stored one.
						if (lat==lat_ && lon==lon_) return;
						
						lat  = lat_;
						lon  = lon_;  
						
						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
				        double Long   = lon * PI / 180;
				        double Lat    = lat * PI / 180;
				        
				        double dLong = Long - LONG;
				        double y     = sin(dLong)*cos(Lat);
				        double x     = cos(LAT)*sin(Lat)-sin(LAT)*cos(Lat)*cos(LONG-Long);
				        double bearingR=atan2(y,x);
				        
				        double term1,term2,dlon,d;
				        term1=(LONG-Long);
				        term2=(LAT + Lat)/2;
				        dlon=term1*cos(term2);
				        d=6371.01*sqrt(dlon*dlon+(LAT-Lat)*(LAT-Lat));	        
				        azm=bearingR * 180 / PI;
				        dis=d;
						
                        setCoordinates();
					}
					else
					{
						if (azm==Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString())
							&& dis==Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString())) return;
						azm = Double.parseDouble(((EditText) llCoordinates.findViewById(1015)).getText().toString());
						dis = Double.parseDouble(((EditText) llCoordinates.findViewById(1016)).getText().toString());                                                                        
						
						// Same destination calculation and normalization as the other two WGS
						// formats.
						double r_dbear = azm * PI / 180;
						double r_adist = dis/6371.01;

						double LONG   = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * PI / 180;
						double LAT    = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * PI / 180;   
						
						double newLatd = asin(sin(LAT)*cos(r_adist)+cos(LAT)*sin(r_adist)*cos(r_dbear)) ;
				        double newLond = LONG + atan2(sin(r_dbear)*sin(r_adist)*cos(LAT),cos(r_adist)-sin(LAT)*sin(newLatd));
				        
				        // Normalize into interval -180 +180
				        newLond=(newLond + 3*PI) % (2*PI) - PI;
				        
				        lon  = newLond * 180 / PI;
						lat  = newLatd * 180 / PI;

						setCoordinates();
					}
					} catch (NumberFormatException e) {
						Logger.e(TAG, "recount, last:" + spinnerLastSelection, e);
					}
				}
			});
			button_recount1.setLayoutParams(new LinearLayout.LayoutParams(
					110, LinearLayout.LayoutParams.FILL_PARENT));
			horizontalLinearLayout_lonDeg1.addView(button_recount1);
			
			LinearLayout distUnits2 = new LinearLayout(this);
			LinearLayout horizontalLinearLayout_azimut3 = new LinearLayout(this);
			horizontalLinearLayout_azimut3.addView(getTextView(getText(R.string.azimuth).toString(),true));
			
			LinearLayout horizontalLinearLayout_azimut4 = new LinearLayout(this);
			horizontalLinearLayout_azimut4.addView(getEditText(Utils.formatDouble(azm,2,3), true,1015, true, false));
			horizontalLinearLayout_azimut4.addView(getTextView("°", true));
			
            LinearLayout horizontalLinearLayout_distUnits2 = new LinearLayout(this);
			horizontalLinearLayout_distUnits2.addView(getTextView(getText(R.string.distance).toString(),true));
			
			LinearLayout horizontalLinearLayout_distUnits5 = new LinearLayout(this);
			horizontalLinearLayout_distUnits5.addView(getEditText(Utils.formatDouble(dis,3,5), true,1016, true, false));
			horizontalLinearLayout_distUnits5.addView(getTextView("km", true));
            
			distUnits2.setOrientation(LinearLayout.VERTICAL);
			distUnits2.addView(horizontalLinearLayout_azimut3);
			distUnits2.addView(horizontalLinearLayout_azimut4);
			distUnits2.addView(horizontalLinearLayout_distUnits2);
			distUnits2.addView(horizontalLinearLayout_distUnits5);
			
			distUnits2.setGravity(Gravity.CENTER_HORIZONTAL);
			distUnits2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			horizontalLinearLayout_lonDeg1.addView(distUnits2);
			
			if(isFromMM()){
				horizontalLinearLayout_lonDeg1.setVisibility(View.GONE);
			}
			
			// Hidden from the main menu but still parsed by getCoordinates case 2.
			llCoordinates.addView(horizontalLinearLayout_lonDeg1);
			
			llCoordinates.findViewById(1002).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			llCoordinates.findViewById(1003).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});     
			llCoordinates.findViewById(1004).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});     
			llCoordinates.findViewById(1006).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});          
			llCoordinates.findViewById(1007).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});        
			llCoordinates.findViewById(1008).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1015)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1016)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});  
     
			// Touching azimuth or distance disables all six coordinate number fields.
			llCoordinates.findViewById(1015).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1003)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1004)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1006)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1007)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1008)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
			llCoordinates.findViewById(1016).setOnTouchListener(new View.OnTouchListener()
			{
			   public boolean onTouch(View v, MotionEvent event) 
			   {
				   try
				   {
		   			  ((TextView)llCoordinates.findViewById(1002)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1003)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1004)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1006)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1007)).setEnabled(false);
		   			  ((TextView)llCoordinates.findViewById(1008)).setEnabled(false);
				   }
				   catch (Exception e) 
				   {
				   }
				   
			      return false; 
			   } 
			});    
				
			break;

		// UTM
		case 3: 
			// available only datum WGS-84
			final TransverseMercatorProjection utmProjection = new TransverseMercatorProjection();
			utmProjection.setEllipsoid(Ellipsoid.WGS_1984);
			// The zone is (lon+3)/6+30, rounded, with a fraction of exactly .5 rounding down.
			// Examples: lon 14.4 gives 32.9, so zone 33. lon 10 gives 32.17, so zone 32. lon −100
			// gives 13.83, so zone 14.
			int zone = (int) ((lon + 3) / 6 + 30);
			double tempZone = ((lon + 3) / 6 + 30) - zone;
			if (tempZone > 0.5)
				zone += 1;
			utmProjection.setUTMZone(zone);
			final Point2D.Double mapPoint = new Point2D.Double();
			// The input point is (x = lon, y = lat). getCoordinates reads the inverse result the
			// same way.
			utmProjection.transform(new Point2D.Double(lon, lat), mapPoint);
			LinearLayout mapX = new LinearLayout(this);
			mapX.addView(getTextView("X", true));
			// X is id 1001, Y is 1002 and the zone spinner is 1003, which is what getCoordinates
			// case 3 looks up.
			mapX.addView(getEditText(Utils.formatDouble(mapPoint.x, 3, 2), true,1001, true, false));
			mapX.addView(getTextView("m", true));
			llCoordinates.addView(mapX);
			LinearLayout mapY = new LinearLayout(this);
			mapY.addView(getTextView("Y", true));
			mapY.addView(getEditText(Utils.formatDouble(mapPoint.y, 3, 2), true,1002, true, false));
			mapY.addView(getTextView("m", true));
			llCoordinates.addView(mapY);
			LinearLayout zoneLayout = new LinearLayout(this);
			zoneLayout.addView(getTextView(Loc.get(R.string.zone), true));
			ArrayList<String> zoneArrayList = new ArrayList<String>();
			int i = 0;
			// The post-increment adds 1 through 60, giving 60 entries, so zone n sits at index
			// n−1.
			while (i++ < 60) 
				zoneArrayList.add(Utils.formatDouble(i, 0, 2));
			String[] zoneData = new String[zoneArrayList.size()];
			zoneArrayList.toArray(zoneData);
			final Spinner zoneSpinner = getSpinner(zoneData, 1003);
			zoneSpinner.setSelection(zone - 1);
			zoneLayout.addView(zoneSpinner);
			llCoordinates.addView(zoneLayout);
			break;

		// S-42
		case 4: 
			// available only with the Krasovsky ellipsoid
			final TransverseMercatorProjection utmProjection2 = new TransverseMercatorProjection();
			// The Krasovsky ellipsoid is used, and unlike UTM no zone is set on the projection
			// here or in getCoordinates.
			utmProjection2.setEllipsoid(Ellipsoid.KRASOVSKY);
			final Point2D.Double lonLatPoint2 = new Point2D.Double(lon, lat);
			final Point2D.Double mapPoint2 = new Point2D.Double();
			utmProjection2.transform(lonLatPoint2, mapPoint2);
			LinearLayout mapX2 = new LinearLayout(this);
			mapX2.addView(getTextView("X", true));
			// Only X (1001) and Y (1002) are shown. getCoordinates case 4 reads the same two ids.
			mapX2.addView(getEditText(Utils.formatDouble(mapPoint2.x, 3, 2), true,1001, true, false));
			mapX2.addView(getTextView("m", true));
			llCoordinates.addView(mapX2);
			LinearLayout mapY2 = new LinearLayout(this);
			mapY2.addView(getTextView("Y", true));
			mapY2.addView(getEditText(Utils.formatDouble(mapPoint2.y, 3, 2), true,1002, true, false));
			mapY2.addView(getTextView("m", true));
			llCoordinates.addView(mapY2);
			break;

		// Index 5 builds two empty numeric fields, 1001 and 1002. getCoordinates has no branch for
		// index 5, so it returns true without changing lat or lon.
		case 5: 
			LinearLayout mapX3 = new LinearLayout(this);
			mapX3.addView(getEditText("", true, 1001, true, false));
			mapX3.addView(getTextView("m", true));
			llCoordinates.addView(mapX3);
			LinearLayout mapY3 = new LinearLayout(this);
			mapY3.addView(getEditText("", true, 1002, true, false));
			mapY3.addView(getTextView("m", true));
			llCoordinates.addView(mapY3);
			break;
		}
	}
	
	// ############################################
	// ################### ACTS ###################
	
	private boolean getCoordinates() {
		// Any parse or lookup failure in the current format is logged and returns false. lat and
		// lon then keep their previous values.
		try {
			Spinner latS, lonS;
			EditText latM, lonM, latS1, lonS1;
			EditText azm_di, dis_di;
			// Branches on the format that built the current views. Each case must use exactly the
			// ids its setCoordinates case assigned.
			switch (spinnerLastSelection) {
			// WGs degree+min
			case 0:
				latS = (Spinner) llCoordinates.findViewById(1001); // lat spinner
				latM = (EditText) llCoordinates.findViewById(1002); // lat degrees
				latS1 = (EditText) llCoordinates.findViewById(1003); // lat
																	 // minutes
				lonS = (Spinner) llCoordinates.findViewById(1004); // lon spinner
				lonM = (EditText) llCoordinates.findViewById(1005); // lon degrees
				lonS1 = (EditText) llCoordinates.findViewById(1006); // lon
																	 // minutes
				azm_di = (EditText) llCoordinates.findViewById(1015); // azm
				dis_di = (EditText) llCoordinates.findViewById(1016); // dist
				// azm and dis are parsed before the coordinates. If a coordinate fails to parse
				// afterwards, azm and dis have already changed while lat and lon have not.
				azm = Double.parseDouble(azm_di .getText().toString());
				dis = Double.parseDouble(dis_di .getText().toString());
				// Builds text such as "S 49 30.75" from the selected hemisphere item and the
				// fields, and hands it to Utils.parseWGS84Coordinate.
				setLatLon(Utils.parseWGS84Coordinate(latS.getSelectedItem()
						+ " " + latM.getText().toString() + " "
						+ latS1.getText().toString()),
						Utils.parseWGS84Coordinate(lonS.getSelectedItem()
								+ " " + lonM.getText().toString() + " "
								+ lonS1.getText().toString()),
						azm, dis);
				break;

			// WGS decimal degrees
			case 1:
				latS = (Spinner) llCoordinates.findViewById(1001); // lat spinner
				latM = (EditText) llCoordinates.findViewById(1002); // lat
																	// value
				lonS = (Spinner) llCoordinates.findViewById(1003); // lon spinner
				lonM = (EditText) llCoordinates.findViewById(1004); // lon
																	// value
				azm_di = (EditText) llCoordinates.findViewById(1015); // azm
				dis_di = (EditText) llCoordinates.findViewById(1016); // dist
				azm = Double.parseDouble(azm_di.getText().toString());
			    dis = Double.parseDouble(dis_di.getText().toString());
				// A single value per axis, for example "N 49.5125".
				setLatLon(Utils.parseWGS84Coordinate(latS.getSelectedItem()
						+ " " + latM.getText().toString()), Utils.parseWGS84Coordinate(lonS.getSelectedItem()
						+ " " + lonM.getText().toString()),azm, dis);
				break;

			// WGS degree+min+sec
			case 2:
				latS = (Spinner) llCoordinates.findViewById(1001); // lat spinner
				latM = (EditText) llCoordinates.findViewById(1002); // lat degrees
				latS1 = (EditText) llCoordinates.findViewById(1003); // lat
																	 // minutes
				EditText latS2 = (EditText) llCoordinates.findViewById(1004); // lat
																			  // seconds
				lonS = (Spinner) llCoordinates.findViewById(1005); // lon spinner
				lonM = (EditText) llCoordinates.findViewById(1006); // lon degrees
				lonS1 = (EditText) llCoordinates.findViewById(1007); // lon
																	 // minutes
				EditText lonS2 = (EditText) llCoordinates.findViewById(1008); // lon
																			  // seconds
				azm_di = (EditText) llCoordinates.findViewById(1015); // azm
				dis_di = (EditText) llCoordinates.findViewById(1016); // dist
				azm = Double.parseDouble(azm_di.getText().toString());
				dis = Double.parseDouble(dis_di.getText().toString());
				// Four space-separated parts per axis, for example "S 49 30 45".
				setLatLon(Utils.parseWGS84Coordinate(latS.getSelectedItem()
						+ " " + latM.getText().toString() + " "
						+ latS1.getText().toString() + " "
						+ latS2.getText().toString()),
						Utils.parseWGS84Coordinate(lonS.getSelectedItem() + " "
								+ lonM.getText().toString() + " "
								+ lonS1.getText().toString() + " "
								+ lonS2.getText().toString()),
						azm, dis);
				break;
				
			// UTM
			case 3:
				final EditText mapX = (EditText) llCoordinates.findViewById(1001);
				final EditText mapY = (EditText) llCoordinates.findViewById(1002);
				final Spinner zoneSpinner = (Spinner) llCoordinates.findViewById(1003);
				// Easting and northing text are parsed with Utils.parseDouble.
				Point2D.Double mapPoint3 = new Point2D.Double(Utils.parseDouble(mapX.getText().toString()),
						Utils.parseDouble(mapY.getText().toString()));
				Point2D.Double lonLatPoint3 = new Point2D.Double();
				TransverseMercatorProjection utmProjection = new TransverseMercatorProjection();
				utmProjection.setEllipsoid(Ellipsoid.WGS_1984);
				// The zone comes from the selected spinner text, which setCoordinates built from
				// formatted numbers 1 to 60.
				utmProjection.setUTMZone(Utils.parseInt(zoneSpinner.getSelectedItem()));
				// inverse transform
				utmProjection.inverseTransform(mapPoint3, lonLatPoint3);
				// The inverse result holds lon in x and lat in y. azm and dis are passed through
				// unchanged because this format has no such fields.
				setLatLon(lonLatPoint3.y, lonLatPoint3.x, azm, dis);
				break;

			// S-42
			case 4:
				final EditText mapX2 = (EditText) llCoordinates.findViewById(1001);
				final EditText mapY2 = (EditText) llCoordinates.findViewById(1002);
				final Point2D.Double mapPoint2 = new Point2D.Double(
						Utils.parseDouble(mapX2.getText().toString()), Utils
								.parseDouble(mapY2.getText().toString()));
				final Point2D.Double lonLatPoint2 = new Point2D.Double();
				final TransverseMercatorProjection utmProjection2 = new TransverseMercatorProjection();
				utmProjection2.setEllipsoid(Ellipsoid.KRASOVSKY);
				// inverse transform
				utmProjection2.inverseTransform(mapPoint2, lonLatPoint2);
				setLatLon(lonLatPoint2.y, lonLatPoint2.x, azm, dis);
				break;
			}
			// Also returned for an index with no case, which changes nothing.
			return true;
		} catch (Exception e) {
			// Any failure ends here: a parse error, a missing view, or a cast to the wrong widget
			// type.
			Logger.e(TAG, "getCoordinates(), last:" + spinnerLastSelection, e);
			return false;
		}
	}
	
	/**
	 * The single place where getCoordinates commits a successful read. All four values are written
	 * together.
	 */
	private void setLatLon(double lat, double lon, double azm, double dis) {
		Logger.i(TAG, "setLatLon(), lat:" + lat + ", lon:" + lon);
		this.lat = lat;
		this.lon = lon; 
		this.azm = azm;
		this.dis = dis;
	}
	
	/**
	 * With wanted, the label wraps its content with 5dp vertical margins and weight 0.1, so in a
	 * row it takes little of the spare width. Otherwise it gets the shared full-width
	 * layoutParamLine.
	 */
	private TextView getTextView(String value, boolean wanted) {
		TextView temp = new TextView(this);
		temp.setText(value);
		temp.setTextAppearance(this, android.R.style.TextAppearance_Small);
		if (wanted) {
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(0, (int)Utils.getDpPixels(5), 0, (int)Utils.getDpPixels(5));
			// Against the EditText weight of 1, spare width goes mostly to the fields. In a
			// degrees/minutes row with weights 0.1, 1, 0.1, 1, 0.1, each field gets about 43% of
			// the extra width.
			layoutParam.weight = 0.1f;
			temp.setLayoutParams(layoutParam);
		} else
			temp.setLayoutParams(layoutParamLine);
		temp.setGravity(Gravity.CENTER_HORIZONTAL);
		return temp;
	}
	
	/**
	 * Builds a hemisphere or zone spinner from a fixed array. It gets a weight of 0.1 and the
	 * given id so the handlers can find it in llCoordinates.
	 */
	private Spinner getSpinner(String[] data, int id) {
		final Spinner spinner = new Spinner(this);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, data);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.setMargins((int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5), (int)Utils.getDpPixels(5),
				(int)Utils.getDpPixels(5));
		layoutParam.weight = 0.1f;
		spinner.setLayoutParams(layoutParam);
		// The id is how getCoordinates and the recount handlers find this spinner later.
		spinner.setId(id);
		return spinner;
	}
	
	/**
	 * Creates an EditTextPro holding the given text and id. The two flags choose the keyboard.
	 */
	private EditText getEditText(String value, boolean wanted, int id,
			boolean number, boolean particalNumber) {
		// The id is set so that getCoordinates and the recount handlers can find this field later.
		final EditText temp = new EditTextPro(this);
		temp.setText(value);
		temp.setId(id);
		if (wanted) {
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins((int) Utils.getDpPixels(5),
					(int) Utils.getDpPixels(5), 0, (int) Utils.getDpPixels(5));
			layoutParam.weight = 1f;
			temp.setLayoutParams(layoutParam);
		} else {
			temp.setLayoutParams(layoutParamLine);
		}

		// number adds decimals and particalNumber adds a sign: both give signed decimal, number
		// alone gives unsigned decimal, particalNumber alone gives signed integer, and neither
		// gives unsigned integer.
		if (number) {
			if (particalNumber) {
				temp.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else {
				temp.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		} else if (particalNumber) {
			temp.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else {
			temp.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		return temp;
	}
	public static void recomute() {
		
		
		
	}

}
