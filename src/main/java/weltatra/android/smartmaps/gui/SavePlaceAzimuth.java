/*
 * Lets the user place a point by typing an azimuth in degrees and a distance from the centre of
 * the current map layer, plus optional name, info, address and contact fields. When the static
 * waypoint is set before launch, the form is prefilled from it and OK writes the edits back into
 * that waypoint's category file; otherwise OK builds a new waypoint and hands it to
 * ImportDataScreen. Form contents and panel states round-trip through a Bundle under three keys,
 * written in onSaveInstanceState and read in onCreate. computePoint fills the lati/longi fields
 * that both the OK handler and the background address lookup read.
 */
package weltatra.android.smartmaps.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class SavePlaceAzimuth extends CustomActivity  {
	
	/**
	 * Log tag, also used as the provider name of the Location built when an edited waypoint is
	 * moved.
	 */
	private static String TAG = "SavePlace";
		
	/**
	 * Bundle keys shared by onCreate and onSaveInstanceState: eleven field texts in a fixed order
	 * (name, info, azimuth, distance, street, city, post code, region, phone, email, url) and
	 * whether each collapsible panel is open.
	 */
	private static final String KEY_VALUES = "values";
	private static final String KEY_ADDRESS_OPEN = "address";
	private static final String KEY_PIM_OPEN = "pim";
	
	/**
	 * Waypoint to edit, set by the caller before starting this screen; null means a new point is
	 * created. onDestroy clears it once the screen finishes.
	 */
	public static Waypoint waypoint = null;
	
	private Button buttonGetAddress = null;
	private Button buttonOk = null;
	private Button buttonCancel = null;
	
	/**
	 * Output of computePoint, in degrees; a 0.0 on either axis makes the OK handler and getAddress
	 * treat the point as absent.
	 */
	private double longi = 0.0, lati = 0.0;
	
	private EditText editTextName, editTextInfo, editTextStreet, editTextCity, editTextPsc, 
		editTextRegion, editTextPhone, editTextEmail, editTextUrl, editTextAzm, editTextDis;
	
	private RelativeLayout rlMain = null;
	private LinearLayout llAddress = null;
	private ImageButton ibShowAddress = null;	
	private LinearLayout llPim = null;
	private ImageButton ibShowPim = null;
	
	/**
	 * Set while an address lookup runs; the progress dialog's cancel listener sets it back to
	 * null.
	 */
	private Thread searchThread = null;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_save_place_azimuth);	
		
		this.rlMain = (RelativeLayout) findViewById(R.id.layoutSavePlaceRelativeLayoutMain);
		
		// The waypoint only seeds the form on first creation; after recreation the saved state
		// wins, so the user's edits are not overwritten by the waypoint's stored values.
		Bundle data = null;
		if (waypoint != null && savedInstanceState == null) {
			data = new Bundle();
			
			// Only the first phone, mail and url entry is shown; an absent or empty array becomes
			// an empty string.
			String phone = "";
			if (waypoint.getPhone() != null && waypoint.getPhone().length > 0)
				phone = waypoint.getPhone()[0];
			String mail = "";
			if (waypoint.getMail() != null && waypoint.getMail().length > 0)
				mail = waypoint.getMail()[0];
			String url = "";
			if (waypoint.getUrl() != null && waypoint.getUrl().length > 0)
				url = waypoint.getUrl()[0];
			// parameters: 11 info, 16 street, 17 city, 19 post code, 18 region
			String[] values = new String[] { waypoint.getName(), waypoint.getParameter(11),
					"", "",
					waypoint.getParameter(16),
					waypoint.getParameter(17),
					waypoint.getParameter(19),
					waypoint.getParameter(18),
					phone, mail, url };
			// The azimuth and distance slots start empty, so an edited waypoint still needs both
			// typed before OK accepts it.
			data.putStringArray(KEY_VALUES, values);
			// Both panels start collapsed when editing.
			data.putBoolean(KEY_ADDRESS_OPEN, false);
			data.putBoolean(KEY_PIM_OPEN, false);
		} else 
			data = savedInstanceState;
		
		// Any exception while wiring the views is only logged, and the screen keeps whatever was
		// set up before it.
		try {
			this.editTextName = (EditText) findViewById(R.id.layoutSavePlaceEditTextName);
			this.editTextName.setHint(Loc.get(R.string.name));
			
			this.editTextInfo = (EditText) findViewById(R.id.layoutSavePlaceEditTextInfo);
			this.editTextInfo.setHint(Loc.get(R.string.info));
			
			this.editTextAzm = (EditText) findViewById(R.id.layoutSavePlaceEditTextAzimuth);
			// The distance hint gets a unit suffix from Utils.actualUnitsLength: 0 gives km, 1
			// gives ml, 2 gives nml, and any other value gives no suffix.
			String unitsLengthText = "";//dodaje sie jednoski odleglosci
			if (Utils.actualUnitsLength == 0)
				unitsLengthText = " (km)";
			else if (Utils.actualUnitsLength == 1)
				unitsLengthText = " (ml)";
			else if (Utils.actualUnitsLength == 2)
				unitsLengthText = " (nml)";
			this.editTextAzm.setHint(Loc.get(R.string.azimuth)+" (\u00B0)");
			this.editTextDis = (EditText) findViewById(R.id.layoutSavePlaceEditTextDistance);
			this.editTextDis.setHint(Loc.get(R.string.distance)+unitsLengthText);
			
			this.editTextStreet = (EditText) findViewById(R.id.layoutSavePlaceEditTextStreet);
			this.editTextStreet.setHint(Loc.get(R.string.street));

			this.editTextCity = (EditText) findViewById(R.id.layoutSavePlaceEditTextCity);
			this.editTextCity.setHint(Loc.get(R.string.city));
			
			this.editTextPsc = (EditText) findViewById(R.id.layoutSavePlaceEditTextPsc);
			this.editTextPsc.setHint(Loc.get(R.string.post_code));
			
			this.editTextRegion = (EditText) findViewById(R.id.layoutSavePlaceEditTextRegion);
			this.editTextRegion.setHint(Loc.get(R.string.region));
			
			this.editTextPhone = (EditText) findViewById(R.id.layoutSavePlaceEditTextCall);
			this.editTextPhone.setHint(Loc.get(R.string.phone));
			
			this.editTextEmail = (EditText) findViewById(R.id.layoutSavePlaceEditTextEmail);
			this.editTextEmail.setHint(Loc.get(R.string.email));
			
			this.editTextUrl = (EditText) findViewById(R.id.layoutSavePlaceEditTextUrl);
			this.editTextUrl.setHint(Loc.get(R.string.url));
			
			this.llAddress = (LinearLayout) findViewById(R.id.layoutSavePlaceLinearLayoutAddress);
			this.llPim = (LinearLayout) findViewById(R.id.layoutSavePlaceLinearLayoutPim);
			
			// show hide address panel
			this.ibShowAddress = (ImageButton) findViewById(R.id.layoutSavePlaceButtonShowAddress);
			this.ibShowAddress.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.ibShowAddress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggle: opens the panel unless it is currently visible.
					setPanelAddress(llAddress.getVisibility() != View.VISIBLE);
			}});
			
			// show hide pim panel
			this.ibShowPim = (ImageButton) findViewById(R.id.layoutSavePlaceButtonShowPim);
			this.ibShowPim.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.ibShowPim.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setPanelPim(llPim.getVisibility() != View.VISIBLE);
			}});
			
			// get address on cordinates button
			this.buttonGetAddress = (Button) findViewById(R.id.layoutSavePlaceButtonAddress);
			this.buttonGetAddress.setText(Loc.get(R.string.get_address_on_coordinates));
			this.buttonGetAddress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// if allowed to use Internet is needed
					ManagerNotify.showNetRequiredWarning(SavePlaceAzimuth.this, "KEY_B_SHOW_NET_WARNING_SAVE_POINT_GET_ADDRESS_AGREED", new AAfterClickCall() {
						
						@Override
						public void onClick() {
							// The lookup starts from the warning's callback rather than directly
							// from the click.
							getAddress();
					}});
			}});
			
			// OK button
			this.buttonOk = (Button) findViewById(R.id.btn_bottom_01);
			this.buttonOk.setText(Loc.get(R.string.ok));
			this.buttonOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// info, street, city, psc, region, phone, email
					String strInfo = editTextInfo.getText().toString();
					String strStreet = editTextStreet.getText().toString();
					String strCity = editTextCity.getText().toString();
					String strPsc = editTextPsc.getText().toString();
					String strRegion = editTextRegion.getText().toString();		 
					String strPhone = editTextPhone.getText().toString();
					String strMail = editTextEmail.getText().toString();
					String strUrl = editTextUrl.getText().toString();
					
					// A null name makes the save block below do nothing, with no message, and the
					// screen stays open; the other fields keep empty strings, which decide whether
					// a value is added or removed.
					String strName = UtilsGUI.getTextFromEditText(editTextName);
					
					// The user gets a toast and the form stays open when either field is missing.
					if (UtilsGUI.getTextFromEditText(editTextAzm) == null || UtilsGUI.getTextFromEditText(editTextDis) == null) {
						ManagerNotify.toastShortMessage(R.string.forgot_distance);
						return;
					}
					
					// Recomputes lati/longi from the current azimuth and distance so the saved
					// point matches the typed values.
					computePoint();
					
					// Saving needs a name and a nonzero latitude and longitude; otherwise the
					// click does nothing and the screen stays open.
					if (strName != null && lati != 0 && longi != 0) {
						if (waypoint == null) {
							Waypoint saveWaypoint = new Waypoint(strName);
							// New point: the provider name is taken from the last map centre
							// point.
							Location l = new Location(A.getMapContent().getLastCenterPoint().getProvider());
							l.setLatitude(lati);
							l.setLongitude(longi);
							
							// Altitude is copied only when the computed coordinates equal the
							// current location exactly; otherwise the Location gets no altitude.
							if (A.getLocationState().getLocation().getLatitude() == lati && 
									A.getLocationState().getLocation().getLongitude() == longi) {
								l.setAltitude(A.getLocationState().getLocation().getAltitude());
							}
							saveWaypoint.setLocation(l, false);
							
							// Only non-empty fields are attached, under the same parameter numbers
							// that are read when prefilling.
							if (strInfo.length() > 0)	
								saveWaypoint.addParameter(strInfo, 11);
							if (strStreet.length() > 0)	
								saveWaypoint.addParameter(strStreet, 16);
							if (strCity.length() > 0)
								saveWaypoint.addParameter(strCity, 17);
							if (strPsc.length() > 0)
								saveWaypoint.addParameter(strPsc, 19);
							if (strRegion.length() > 0)	
								saveWaypoint.addParameter(strRegion, 18);						
							
							if (strPhone.length() > 0)
								saveWaypoint.setPhone(new String[] { strPhone });						
							if (strMail.length() > 0)
								saveWaypoint.setMail(new String[] { strMail });
							if (strUrl.length() > 0)
								saveWaypoint.setUrl(new String[] { strUrl });
							
							// The new waypoint reaches ImportDataScreen through its static field,
							// and the main activity, not this screen, starts it and receives the
							// result.
							Intent intent = new Intent(SavePlaceAzimuth.this, ImportDataScreen.class);
							intent.putExtra("type", 10005);
							ImportDataScreen.saveWaypoint = saveWaypoint;
							A.getMain().startActivityForResult(intent, 10005);						
						} else {
							waypoint.setName(strName);
							
							// The Location is replaced only when the computed point differs from
							// the stored one, and setLat/setLon are reset to 0.0 together with it.
							if (lati != waypoint.getLocation().getLatitude() || longi != waypoint.getLocation().getLongitude()) {
								Location l = new Location(TAG);
								l.setLatitude(lati);
								l.setLongitude(longi);
								waypoint.setLocation(l, false);
								waypoint.setLat(0.0);
								waypoint.setLon(0.0);
							}
														
							// Edit mode mirrors the form: a non-empty field overwrites the stored
							// value and an empty one removes it, so clearing a field deletes the
							// entry.
							if (strInfo.length() > 0)
								waypoint.addParameter(strInfo, 11);
							else 
								waypoint.removeParametr(11);
								
							if (strStreet.length() > 0)
								waypoint.addParameter(strStreet, 16);
							else 
								waypoint.removeParametr(16);
							
							if (strCity.length() > 0)
								waypoint.addParameter(strCity, 17);
							else 
								waypoint.removeParametr(17);
							
							if (strPsc.length() > 0)
								waypoint.addParameter(strPsc, 19);
							else 
								waypoint.removeParametr(19);
							
							if (strRegion.length() > 0)
								waypoint.addParameter(strRegion, 18);
							else 
								waypoint.removeParametr(18);						
							
							if (strPhone.length() > 0)
								waypoint.setPhone(new String[] { strPhone });
							else 
								waypoint.removePhones();
							
							if (strMail.length() > 0)
								waypoint.setMail(new String[] { strMail });
							else 
								waypoint.removeMails();
							
							if (strUrl.length() > 0)
								waypoint.setUrl(new String[] { strUrl });
							else 
								waypoint.setUrl(null);
							
							// Persists the edit into the file of the waypoint's category;
							// waypoint.object must be a PoiCategory or the cast throws.
							PouWritter.editWaypoint(((PoiCategory)waypoint.object).filePath, waypoint);
						}
						// Reached only on a save path; onDestroy then clears the shared waypoint
						// because the screen is finishing.
						finish();
					}					
				}
			});
			
			// cancel button
			this.buttonCancel = (Button) findViewById(R.id.btn_bottom_02);
			this.buttonCancel.setText(Loc.get(R.string.cancel));
			this.buttonCancel.setOnClickListener(new View.OnClickListener() {				
				
				@Override
				public void onClick(View v) {
					finish();
			}});
			
			// update dialog if saved values are present
			if (data != null) {
				// The array must hold all eleven entries in KEY_VALUES order; a bundle without it
				// yields null, and the resulting exception is caught by the outer catch.
				String[] values = data.getStringArray(KEY_VALUES);
				this.editTextName.setText(values[0]);
				this.editTextInfo.setText(values[1]);
				this.editTextAzm.setText(values[2]);
				this.editTextDis.setText(values[3]);				
				this.editTextStreet.setText(values[4]);
				this.editTextCity.setText(values[5]);
				this.editTextPsc.setText(values[6]);
				this.editTextRegion.setText(values[7]);
				
				this.editTextPhone.setText(values[8]);
				this.editTextEmail.setText(values[9]);
				this.editTextUrl.setText(values[10]);
				
				setPanelAddress(data.getBoolean(KEY_ADDRESS_OPEN));
				setPanelPim(data.getBoolean(KEY_PIM_OPEN));
			} else {
				
				// With no data (a new point on first start), azimuth and distance are cleared and
				// both panels collapse.
				this.editTextAzm.setText("");
				this.editTextDis.setText("");
				
				setPanelAddress(false);
				setPanelPim(false);
			}
		} catch (Exception e) {
			Logger.e(TAG, "onCreate(), e:" + e.toString());
		}
	}
	
	/**
	 * Shows or hides the address panel, flips the arrow icon to match, and asks the main layout to
	 * lay out again.
	 */
	private void setPanelAddress(boolean show) {
		this.ibShowAddress.setImageResource(show ? R.drawable.ic_arrowtop :
			R.drawable.ic_arrowdown);
		this.llAddress.setVisibility(show ? View.VISIBLE : View.GONE);
		this.rlMain.requestLayout();
	}
	
	/**
	 * Same as setPanelAddress, for the phone, email and url panel.
	 */
	private void setPanelPim(boolean show) {
		this.ibShowPim.setImageResource(show ? R.drawable.ic_arrowtop :
			R.drawable.ic_arrowdown);
		this.llPim.setVisibility(show ? View.VISIBLE : View.GONE);
		this.rlMain.requestLayout();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the shared waypoint when the screen finishes makes the next launch start in
		// create mode; a recreated screen keeps editing it.
		if (isFinishing())
			waypoint = null;
	}
	
	/**
	 * Puts into lati/longi the point at the typed azimuth (degrees) and distance from the centre of
	 * the current map layer, not the GPS position.
	 */
	private void computePoint() {
		//przeliczanie odleglosci na stopnie
		double R = 6371.01;//srdnia wart promien ziemi
		// Worked case: distance 0 gives d_R 0, so yd equals ys and the atan2 term is atan2(0, 1) =
		// 0, leaving the point on the layer centre for any azimuth.
		double brng = (Utils.parseDouble(editTextAzm.getText().toString()) * Math.PI / 180.0);//wspolrzedn wprowadzone w stopniach
		double d = (Utils.parseDouble(editTextDis.getText().toString()));
		double xs = A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() * Math.PI / 180;
		double ys = A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() * Math.PI / 180;
		// Angular distance in radians: the typed distance divided by the mean Earth radius of
		// 6371.01.
		double d_R = d/R;
		// Great-circle destination formula: the latitude follows from the start latitude, the
		// angular distance and the bearing, and the longitude offset uses that new latitude.
		double yd = Math.asin(Math.sin(ys) * Math.cos(d_R) + Math.cos(ys)	* Math.sin(d_R) * Math.cos(brng));// lati d
		double xd = xs + Math.atan2(Math.sin(brng) * Math.sin(d_R) * Math.cos(ys), Math.cos(d_R) - Math.sin(ys) * Math.sin(yd));//longi d
		// Wraps longitude into [-pi, pi): for example xd = 3.5 gives (3.5 + 9.4248) mod 6.2832 =
		// 0.3584, minus 3.1416 = -2.7832, the same meridian as 3.5.
		xd = (xd + 3*Math.PI)%(2 * Math.PI) - Math.PI;
		longi = xd * 180/Math.PI;//longi d
		lati = yd * 180 / Math.PI;//lati d
	}
	
	/**
	 * Reverse-geocodes the computed point on a background thread and fills info, street, city,
	 * region, post code and phone from the first match; it returns before showing any dialog when
	 * either coordinate is 0.
	 */
	private void getAddress() {
		computePoint();
		// The coordinates are copied into finals so the thread uses the values from this click.
		final double latitude = this.lati;
		final double longitude = this.longi;
		if (latitude == 0 || longitude == 0)
			return;
		
		// show dialog while searching
		progressDialog = ProgressDialog.show(this, Loc.get(R.string.working), Loc.get(R.string.searching), true, true);		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
			@Override
			public void onCancel(DialogInterface dialog) {
				if(searchThread != null) {
					searchThread = null;
					progressDialog.dismiss();
				}
			}
		});
		
		// The thread dismisses this captured dialog, not the field, which a later lookup may
		// replace.
		final ProgressDialog searchDialog = progressDialog;
		searchThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// initiate Geocoder with actual locale
					Geocoder geocoder = new Geocoder(SavePlaceAzimuth.this); 
					// Copies the last map centre point and overrides its coordinates with the
					// computed ones.
					Location lastLocation = new Location(A.getMapContent().getLastCenterPoint());
					lastLocation.setLatitude(latitude);
					lastLocation.setLongitude(longitude);

					try {
						// Asks for at most one result.
						List<Address> lAddress = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
						if(lAddress != null && lAddress.size() > 0) {
							final Address address = lAddress.get(0); 
							// View updates are posted to the UI thread because this code runs on
							// the worker thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (address.getUrl() != null)
										editTextInfo.setText(address.getUrl());
									// getMaxAddressLineIndex() is the index of the last line
									for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
										// Only the first address line is used, and it goes into
										// the street field.
										if (i == 0)
											editTextStreet.setText(address.getAddressLine(i));	
									}
									if (address.getLocality() != null)
										editTextCity.setText(address.getLocality());
									if (address.getAdminArea() != null)
										editTextRegion.setText(address.getAdminArea());
									if (address.getPostalCode() != null)
										editTextPsc.setText(address.getPostalCode());
									if (address.getPhone() != null)
										editTextPhone.setText(address.getPhone());
								}
							});
							
						}
					} catch(Exception ex) {
						// A failed lookup is logged and reported with a toast; the finally block
						// dismisses the dialog whether or not a result came back.
						Logger.e(TAG, "search on Google, e:" + ex.toString());
						ManagerNotify.toastInternetProblem();
					} finally {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								searchDialog.dismiss();
							}
						});
					}
				} catch(Exception ex) {}
			}
		});
		
		searchThread.start();
	}
	
	/**
	 * Saves the eleven field texts in the same order onCreate reads them, plus whether each panel
	 * is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		String[] values = new String[] { editTextName.getText().toString(), editTextInfo.getText().toString(),
				editTextAzm.getText().toString(),
				editTextDis.getText().toString(),
				editTextStreet.getText().toString(),
				editTextCity.getText().toString(),
				editTextPsc.getText().toString(),
				editTextRegion.getText().toString(), editTextPhone.getText().toString(), 
				editTextEmail.getText().toString(), 
				editTextUrl.getText().toString() };
		outState.putStringArray(KEY_VALUES, values);
		outState.putBoolean(KEY_ADDRESS_OPEN, this.llAddress.getVisibility() == View.VISIBLE);
		outState.putBoolean(KEY_PIM_OPEN, this.llPim.getVisibility() == View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v(TAG, "onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode + ", intent: " + data);
		
		// A RESULT_OK carrying data for request 10103 resets azimuth and distance to 0.
		if (requestCode == 10103 && resultCode == Activity.RESULT_OK && data != null) {
			this.editTextAzm.setText("0");
			this.editTextDis.setText("0");
		}
	}
}
