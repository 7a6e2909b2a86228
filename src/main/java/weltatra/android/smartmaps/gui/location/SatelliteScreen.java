/*
 * Shows a satellite skyplot together with the current position, accuracy and satellite counts,
 * plus toggle buttons for GPS and the hardware compass. A preference picks either a 2D view or a
 * 3D touch view as the skyplot, and the screen3D flag then decides which of the two fields every
 * later call uses. The screen registers itself as a location listener in onStart and removes
 * itself in onStop, and its callbacks push each new location and satellite list into the text
 * views and the active skyplot. Turning GPS on first looks for cached .nmea files and offers to
 * replay one instead of the real receiver.
 */
package weltatra.android.smartmaps.gui.location;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class SatelliteScreen extends CustomActivity implements LocationEventListener {

	private static final String TAG = "SatelliteScreen";
	
	/**
	 * Key handed to UtilsGUI.slidingDrawerInit; appending the simple class name gives
	 * "KEY_B_BOTTOM_MENU_OPENSatelliteScreen", so the key differs from those of other screens.
	 */
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + 
			SatelliteScreen.class.getSimpleName();
	
	/**
	 * Chosen in createLayout from the 3D preference; only the view field matching this flag is
	 * touched by the callbacks.
	 */
	private boolean screen3D; 
	private Satellite2DView satelliteView;
	private TouchScreenView touchSurfaceView;
	
	private ToggleButton buttonGps;
	private ToggleButton buttonCompass;
	
	@Override
	public void onCreate(Bundle temp) {
		super.onCreate(temp);
		setContentView(R.layout.satellite_screen);
		
		// init sliding drawer
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
		
		// init buttons
		buttonGps = (ToggleButton) findViewById(R.id.btn_gps_hardware);
		buttonCompass = (ToggleButton) findViewById(R.id.btn_compass);
		((Button) findViewById(R.id.btn_settings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingDrawer)findViewById(R.id.slider_drawer)).close();				
				Intent i = new Intent(SatelliteScreen.this, SettingsView.class);
				i.putExtra("type", 9);
				startActivity(i);
			}
		});
		((Button) findViewById(R.id.btn_gps)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingDrawer)findViewById(R.id.slider_drawer)).close();			
				// Opens the system location source settings by its action string, so the user can
				// enable providers there.
				Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				startActivity(i);				
			}
		});
		
		// Must run after both toggle buttons are looked up, because createLayout sets their
		// checked state and listeners.
		createLayout();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key goes to the drawer helper first; the default handling runs only if the
		// helper does not consume it.
		if (UtilsGUI.slidingDrawerMenuKey(this, event))
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds the skyplot from the current preference and binds the two toggles; called from
	 * onCreate and again from onResume when the 2D/3D preference has changed.
	 */
	private void createLayout() {
		screen3D = Settings.getPrefBoolean("KEY_B_GPS_SKYPLOT_3D_MODE", false);
		
		LinearLayout main = (LinearLayout) findViewById(R.id.layoutSatelliteScreenLinearLayoutMain);
		// Clearing first keeps a rebuild from onResume from leaving the old and new skyplot side
		// by side.
		main.removeAllViews();		
		if (!screen3D) {
			this.satelliteView = new Satellite2DView(this);
			main.addView(satelliteView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			
		} else {
			this.touchSurfaceView = new TouchScreenView(this);		
			this.touchSurfaceView.parent = this;
			main.addView(touchSurfaceView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}		
		
		// The checked state is set before the listener is attached, so on the first build the
		// initial value does not start or stop GPS.
		buttonGps.setChecked(A.getLocationState().isActuallyHardwareGpsOn());
		buttonGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				if (!state) {
					A.getLocationState().setGpsOff();
					if (!screen3D) {
						// A null list empties the plot, so no stale satellites remain once GPS is
						// off.
						satelliteView.setSatellites(null);
						satelliteView.invalidate();
					} else {
						touchSurfaceView.setSatellites(null);
						touchSurfaceView.requestRender();
					}
						
				} else {
					// Case-insensitive suffix match, so a file named "track.NMEA" is offered as
					// well.
					final Vector<File> files = FileSystem.getFiles1(FileSystem.ROOT + "cache/", new FileFilter() {						
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().toLowerCase().endsWith(".nmea");
						}
					});
					
					// With no recorded files the real GPS starts at once, with no question asked.
					if (files.size() == 0) {
						A.getLocationState().setGpsOn();
						
					} else {
						UtilsGUI.showDialogQuestion(SatelliteScreen.this, R.string.qei_do_you_want_to_use_founded_nmea_file, 
								new DialogInterface.OnClickListener() {									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A single file is replayed directly; with several, a
										// chooser lists their names in the same order as files.
										if (files.size() == 1) {
											A.getLocationState().setGpsOnNmeaSimulator(files.get(0));
											
										} else {										
											ArrayList<DataInfo> data = new ArrayList<DataInfo>();
											for (int i = 0; i < files.size(); i++) {
												data.add(new DataInfo(files.get(i).getName()));
											}
											IconedListAdapter adapter = new IconedListAdapter(
													SatelliteScreen.this, data, null, true);
											AlertDialog d = new AlertDialog.Builder(SatelliteScreen.this).
												setCustomTitle(UtilsGUI.getCustomTitle(
														SatelliteScreen.this, -1, 
														getString(R.string.choose), false)).
												setAdapter(adapter, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The list position which equals the index into
														// files, because data was filled from files in the
														// same order.
														A.getLocationState().setGpsOnNmeaSimulator(files.get(which));
													}
												}).
												setNeutralButton(R.string.close,
														new DialogInterface.OnClickListener() {
															// Close only dismisses the chooser; no GPS source is
															// started.
															@Override
															public void onClick(DialogInterface dialog, int which) {
																// nothing
															}
												}).create();			

											d.setCancelable(true);
											d.setCanceledOnTouchOutside(true);		
											d.setOwnerActivity(SatelliteScreen.this);		
											d.show();
										}
										
										
									}
								}, new DialogInterface.OnClickListener() {									
									// Declining the replay starts the real GPS instead.
									@Override
									public void onClick(DialogInterface dialog, int which) {
										A.getLocationState().setGpsOn();
									}
								});
					}	
				}
				
				// Passing null leaves both counts at 0, so the plot is repainted and the text
				// reads "...: 0/0" until the next status update arrives.
				onGpsStatusChanged(0, null);
				Settings.enableWakeLock();
			}
		});
		
		buttonCompass.setChecked(Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true));
		buttonCompass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				// The preference is stored first so that manageSensors reads the new value when it
				// starts or stops the sensors.
				Settings.setPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", state);
				A.getRotator().manageSensors();
			}
		});
 	}	
	
	public void notifyGpsDisable() {
		// Unchecking fires the toggle listener, which turns GPS off and clears the plot.
		buttonGps.setChecked(false);
	}
	
	public void notifyBluetoothConnected() {
		// Stays checked only when hardware GPS is on and the Bluetooth GPS is connected; a change
		// of state runs the toggle listener.
		buttonGps.setChecked(A.getLocationState().isActuallyHardwareGpsOn() && 
				A.getBluetoothGps().isConnected());
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// check visibility of additional info layout
		((LinearLayout)findViewById(R.id.layoutSatelliteScreenLinearLayoutInfo)).setVisibility(
				Settings.getPrefBoolean("KEY_B_GPS_SKYPLOT_ADDITIONAL_INFO", false)? 
						View.VISIBLE : View.GONE);
		
		// The 3D view gets resume and pause calls in step with the activity, paired with onPause
		// below.
		if (screen3D) {
			touchSurfaceView.onResume();
		}		
		
		// check correct skyplot view (2D or 3D)
		if (this.screen3D != Settings.getPrefBoolean("KEY_B_GPS_SKYPLOT_3D_MODE", false))
			createLayout();
		
		// Location updates arrive only while registered, so the texts are refilled from the last
		// known location and the satellite line is reset.
		onLocationChanged(A.getLocationState().getLocation());
		onGpsStatusChanged(0, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.screen3D) {
			touchSurfaceView.onPause();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Registered here and removed in onStop, so callbacks reach this screen only between the
		// two.
		A.getLocationState().addLocationChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		A.getLocationState().removeLocationChangeListener(this);
	}

	@Override
	public void onLocationChanged(final Location location) {
		// The text views are updated inside runOnUiThread, so they are touched on the UI thread
		// whichever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.layoutSatelliteScreenTextView01)).setText(
						getString(R.string.latitude) + ": " + Utils.formatLatitude(location.getLatitude()));
				((TextView)findViewById(R.id.layoutSatelliteScreenTextView02)).setText(
						getString(R.string.longitude) + ": " + Utils.formatLongitude(location.getLongitude()));
				((TextView)findViewById(R.id.layoutSatelliteScreenTextView03)).setText(
						getString(R.string.altitude) + ": " + Utils.formatAltitude(location.getAltitude()));						
				((TextView)findViewById(R.id.layoutSatelliteScreenTextView04)).setText(
						getString(R.string.accuracy) + ": " + Utils.formatDistance(location.getAccuracy(), false));
			}
		});
	}

	@Override
	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> satellitePositions) {
		// Both counts stay 0 when no satellite list is given.
		int sats = 0;
		int used = 0;
		try {				
			if (satellitePositions != null) {
				if (!screen3D ) {
					sats = satelliteView.setSatellites(satellitePositions);
					used = satelliteView.countSatellitesFixed(satellitePositions);
				} else {
					sats = touchSurfaceView.setSatellites(satellitePositions);
					// The fixed count is taken from the static helper on Satellite2DView, so it
					// works without a 2D view.
					used = Satellite2DView.countSatellitesFixed(satellitePositions);
				}		
			}
			
			// repaint view
			if (!screen3D) 
				satelliteView.invalidate();
			else 
				touchSurfaceView.requestRender();
			
			
			((TextView) findViewById(R.id.layoutSatelliteScreenTextView05)).setText(
					getString(R.string.satellites) + ": " + used + "/" + sats);		
			
		} catch (Exception e) {
			// Any failure, for example a missing view, is only logged and leaves the satellite
			// text unchanged.
			Logger.e(TAG, "onGpsStatusChanged(" + event + ", " + satellitePositions + "), e:" + e.toString());
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// do nothing
	}
	
	@Override
	public int getPriority() {
		return 2;
	}
}
