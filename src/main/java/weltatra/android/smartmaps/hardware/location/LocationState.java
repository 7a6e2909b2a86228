package weltatra.android.smartmaps.hardware.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.gui.location.SatelliteScreen;
import weltatra.android.smartmaps.hardware.sensors.Orientation;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.UtilsPS;

public class LocationState {

	private static final int GPS_ON = 0;
	private static final int GPS_ON_NMEA = 1;
	private static final int GPS_OFF = 2;

	public static final String SIMULATE_LOCATION = "SIMULATE_LOCATION";

	private static String TAG = "LocationState";

	/**
	 * Trip distance survives restarts through this preference.
	 */
	private static float distancePassed = Settings.getPrefFloat("KEY_F_LAST_KNOWN_TRIP_DISTANCE", 0); // passed distance
	private Timer mTimer;
	private Thread simulatorThread;
	/** actual location source */
	private int source = GPS_OFF;

	private double altitudeCorrection = 0.0d;
	private int lastSource = -1;
	private boolean speedCorrection = false;
	/** actual location */
	private Location location = Settings.getLastKnownLocation();

	/** prev valid location */
	private Location tempLocation = location;
	/** location change listeners */
	protected Vector<LocationEventListener> listeners = new Vector<LocationEventListener>();
	private boolean lastFixed = false;

	private boolean simulating = false;

	public LocationState() {
		// register me to static GpsConnection service
		GpsConnectionService.setLocationState(this);
	}

	public boolean isSimulating() {
		return simulating;
	}

	public void setSimulating(boolean on) {
		simulating = on;
	}

	public void setAltitudeCorrection(double altitudeCorr) {
		altitudeCorrection = altitudeCorr;
	}

	/**
	 * Set GPS status to OFF
	 */
	public void setGpsOff() {
		//save that user want gps off
		SettingsView.GPSoff = true;
		setLocation(GPS_OFF, null, true, null);
	}
	/**
	 * Set GPS status to OFF, without remembering the user's choice
	 */
	public void setGpsOffAero() {
		setLocation(GPS_OFF, null, true, null);
	}
	/**
	 * Set GPS status to OFF
	 * 
	 * @param loc
	 *            temp location
	 */
	public void setGpsOff(Location loc) {
		setLocation(GPS_OFF, loc, true, null);
	}

	public void destroy() {
		setLocation(GPS_OFF, location, false, null);
	}

	public void setGpsOnAero() {
		// Turning off first makes a running GPS restart, since setLocation returns early when the
		// source is unchanged.
		if (source == GPS_ON)
			setGpsOff(null);
		setLocation(GPS_ON, null, true, null);
	}

	/**
	 * Set GPS status to ON
	 */
	public void setGpsOn() {
		//save that user want GPS on
		SettingsView.GPSoff = false;
		if (source == GPS_ON)
			setGpsOff(null);
		setLocation(GPS_ON, null, true, null);
	}

	public void setGpsOnNmeaSimulator(File nmeaFile) {
		// Unlike setGpsOff(null), this also records that the user wants GPS off.
		if (source == GPS_ON)
			setGpsOff();
		setLocation(GPS_ON_NMEA, null, true, nmeaFile.getAbsolutePath());
	}

	private void setLocation(int newSource, Location tempLoc, boolean savePref, final String filePath) {
		Logger.w(TAG, "setLocation(" + newSource + ", " + tempLoc + "), actual:" + source);

		// Nothing to do when the source is unchanged and the temp location is absent or matches
		// the current coordinates. location must not be null here when tempLoc is given.
		if (source == newSource && (tempLoc == null || (location.getLatitude() == tempLoc .getLatitude() && location.getLongitude() == tempLoc.getLongitude())))
			return;

		MapContent.temploc = tempLoc;
		
		if (savePref) {
			// destroy() passes false so that shutting down does not overwrite the saved auto-start
			// choice.
			Settings.setPrefBoolean("KEY_B_START_GPS_AUTOMATICALLY", newSource == GPS_ON);
		}

		if (newSource == GPS_ON) {
			source = GPS_ON;
			boolean gpsDisabled = false;
			
			// start HW GPS receiving
			if (Settings.getPrefBoolean("KEY_B_GPS_BLUETOOTH_ENABLED", false)) {
				A.getBluetoothGps().connect();
				gpsDisabled = !A.getBluetoothGps().isEnabled();
			} else {

				String provider = android.provider.Settings.Secure.getString(Settings.getCurrentActivity().getContentResolver(), "location_providers_allowed");
				if (!provider.contains("network") && !provider.contains("gps")) {
					UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_gps_not_enabled_show_system_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(
											"android.settings.LOCATION_SOURCE_SETTINGS");
									Settings.getCurrentActivity().startActivity(intent);
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					gpsDisabled = true;
				} else {
					A.getMain().startService(new Intent(A.getMain(), GpsConnectionService.class));
				}

			}
			
			if (gpsDisabled && Settings.getCurrentActivity() instanceof SatelliteScreen) {
				((SatelliteScreen) Settings.getCurrentActivity()).notifyGpsDisable();
				// Only the satellite screen gets the GPS state switched back to off; elsewhere
				// source stays GPS_ON even though receiving did not start.
				setLocation(GPS_OFF, null, true, null);
			}
		}
		
		else if (newSource == GPS_ON_NMEA) {
			// source never holds GPS_ON_NMEA; a replay reports itself as GPS_ON, so the hardware
			// GPS checks also return true for it.
			source = GPS_ON;
			
			startNmeaSimulator(filePath);
			
		} else {
			lastFixed = false;
			// Clearing the reference ends the replay loop, which checks that its own thread is
			// still the current simulator thread, within one 200 ms pause.
			stopNmeaSimulator();
			
			// stop HW GPS receiving
			if (Settings.getPrefBoolean("KEY_B_GPS_BLUETOOTH_ENABLED", false) && A.getBluetoothGps().getState() != 0) {
				A.getBluetoothGps().disable();
			} else {
				A.getMain().stopService(new Intent(A.getMain(), GpsConnectionService.class));
			}

			source = GPS_OFF;
			onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED, null);
		}
		
		// Every switch ends by resending the current location so listeners refresh their state.
		onLocationChanged(location);
	}
	
	private void startNmeaSimulator(final String filePath) {
		simulatorThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				RandomAccessFile f = null;
				try {
					f = new RandomAccessFile(filePath, "r");
		            String line;
		            // replay the file line by line until the simulator is stopped
		            while (Thread.currentThread() == simulatorThread) {
						line = f.readLine();
						if (line != null)
							BluetoothGps.parseNmeaSentence(line);
						else
							break;
						
						try {
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch(Exception e) {
					Logger.e(TAG, "simulatorThread()", e);
				} finally {
					Utils.closeStream(f);
				}
			}
		});
		simulatorThread.start();
	}
	
	private void stopNmeaSimulator() {
		if (simulatorThread != null)
			simulatorThread = null;
	}

	/**
	 * Set actual location directly
	 * 
	 * @param location
	 *            the location
	 */
	public void setLocationDirectly(Location location) {
		onLocationChanged(location);
	}
	
	/**
	 * Set actual location directly in guiding screen
	 * 
	 * @param location
	 *            the location
	 */
	public void setLocationDueGuiding(Location location) {
		onLocationChangedDueGuiding(location);
	}

	public int getSource() {
		return source;
	}

	/**
	 * Return actual known location
	 * 
	 * @return copy of the actual location
	 */
	public Location getLocation() {
		// A copy, so callers cannot change the stored location.
		return new Location(location);
	}

	// ******************* LOCATION METHODS *******************

	/**
	 * Get actual location source
	 * 
	 * @return true if is gps on otherwise false
	 */
	public boolean isActuallyHardwareGpsOn() {
		return source == GPS_ON;
	}

	/**
	 * Get what is actual source of location
	 * 
	 * @return true if it is hardware gps otherwise false
	 */
	public boolean isActualLocationHardwareGps() {
		// location must have a non-null provider here.
		return source == GPS_ON && location.getProvider().equals("gps");
	}

	/**
	 * Get what is actual source of location
	 * 
	 * @return true if it is hardware network otherwise false
	 */
	public boolean isActualLocationHardwareNetwork() {
		return source == GPS_ON && location.getProvider().equals("network");
	}

	public boolean isActualLocationHardwareGpsFixed() {
		return lastFixed && isActualLocationHardwareGps();
	}

	/**
	 * Add listener for changing location
	 * 
	 * @param listener
	 *            listener
	 */
	synchronized public void addLocationChangeListener(LocationEventListener listener) {
		Logger.d(TAG, "addLocationChangeListener(" + listener + ")");
		if (listener == null)
			return;

		if (!listeners.contains(listener)) {
			listeners.add(listener);
			Logger.i(TAG, "addLocationChangeListener(" + listener + "), listeners:" + listeners.size());

			// sort listeners
			if (listeners.size() > 0)
				Collections.sort(listeners, new Comparator<LocationEventListener>() {
					public int compare(LocationEventListener l1, LocationEventListener l2) {
						// Ascending priority: the listener with the lowest value is notified
						// first.
						return l1.getPriority() - l2.getPriority();
					}
				});

			// restore the source that was switched off while paused
			if (lastSource != -1) {
				// lastSource is set only by the pause timer; the next added listener reapplies
				// it once, and the early return in setLocation skips it when that source is already
				// active.
				setLocation(lastSource, null, true, null);
				lastSource = -1;
			}
		}
	}

	/**
	 * Remove listener for changing location
	 * 
	 * @param listener
	 *            listener
	 */
	synchronized public void removeLocationChangeListener(LocationEventListener listener) {
		if (listeners.size() == 0)
			return;

		if (listener != null) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);

				Logger.i(TAG, "removeLocationChangeListener(" + listener + "), actualSize:" + listeners.size());
			}
		}
	}

	public void onActivityPause() {
		Logger.i(TAG, "onActivityPause()");

		// decide after a delay whether the GPS provider is still needed

		if (mTimer != null)
			mTimer.cancel();

		// The 2 s delay lets a following activity register its listener before GPS is switched
		// off; a new pause cancels any pending check.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (!Settings.existCurrentActivity())
						Settings.disableWakeLock();

					// If any of the three spinner settings equals 10, the provider stays on and
					// lastSource is left unchanged.
					if (Settings.getPrefInt("KEY_MAIN_SPINNER_01", 0) == 10 ||
							Settings.getPrefInt("KEY_MAIN_SPINNER_02", 4) == 10 ||
							Settings.getPrefInt("KEY_MAIN_SPINNER_03", 1) == 10) {
						// keep the provider and the last source as they are
					} 
					
					// if no other activity is registered / launched -> disable GPS provider 
					else if (listeners.size() == 0 && !Settings.existCurrentActivity()) {
						// Remembered so the next added listener can restore this source.
						lastSource = source;
						setLocation(GPS_OFF, null, true, null);
					}
					
					else {
						lastSource = -1;
					}
				} catch (Exception e) {
					Logger.e(TAG, "onActivityPauseInstant()", e);
				}

				mTimer = null;
			}
		}, 2000);
	}

	/**
	 * Remove all listeners
	 */
	synchronized public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Get handler of event that location has changed
	 * 
	 * @param newLoc
	 *            actual location of user
	 */
	public void onLocationChanged(Location newLoc) {
		final Location newLocation = newLoc;

		try {
			// While simulating, only locations marked SIMULATE_LOCATION pass; they are relabelled
			// as GPS so the rest of this method treats them as hardware fixes.
			if (isSimulating()) {
				if (newLoc.getProvider().equals(SIMULATE_LOCATION))
					newLoc.setProvider(LocationManager.GPS_PROVIDER);
				else
					return;
			}
			else if ((location.getProvider().equals(LocationManager.NETWORK_PROVIDER) 
					&& newLoc.getProvider().equals(LocationManager.GPS_PROVIDER)) 
					&& (location.getAccuracy() * 2.0f < newLoc.getAccuracy())) {
				// old location is from network, new from gps, and is much less accurate
				return;
			}

			// check for too big speed and possible GPS error
			if (!speedCorrection && newLoc.getTime() - location.getTime() < 5000L
					&& newLoc.getSpeed() > 100.0f
					&& newLoc.getSpeed() / location.getSpeed() > 2.0f) {
				newLoc.setSpeed(location.getSpeed());
				speedCorrection = true;
			} else
				speedCorrection = false;
			
			
			// check to turn on/off the compass digital sensor
			if ((Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true))
				&& (!A.getNavigationContent().isNavigating())
					&& (Orientation.guidingScreenActive
							|| !(newLoc.getSpeed() * 3.6f > SettingValues.GPS_COMPASS_SPEED_LIMIT)
							|| !Settings.getPrefBoolean(
									"KEY_B_DIGITAL_COMPASS_SWITCHOFF", true))) {
				Orientation.enableSensorsUsing = true;
			} else {
				Orientation.enableSensorsUsing = false;
			}

			// count distance, from the first GPS fix on
			if (!lastFixed)
				tempLocation = newLoc;
			double timeDiff = (double) (newLoc.getTime() - tempLocation
					.getTime()) / 1000;
			// Distance counts only between two consecutive GPS fixes, because lastFixed still
			// holds the previous fix's provider at this point.
			if (newLoc.getProvider().equals(LocationManager.GPS_PROVIDER) && lastFixed
					&& UtilsGeo.distanceBetween(tempLocation, newLoc) > SettingValues.ROUTE_MIN_STEP_DISTANCE
					&& timeDiff >= SettingValues.ROUTE_MIN_STEP_TIME) {
				setElapsedDistance(UtilsGeo.distanceBetweenF(tempLocation, newLoc), false);
				tempLocation = newLoc;
			}

			// correct altitude of hardware locations
			if (newLoc != location && (newLoc.getProvider().equals(LocationManager.GPS_PROVIDER) || newLoc.getProvider().equals(LocationManager.NETWORK_PROVIDER)))
				newLoc.setAltitude(newLoc.getAltitude() + altitudeCorrection);

			// assign last value
			location = newLoc;

			// lastFixed is true only while the latest location came from GPS.
			lastFixed = newLoc.getProvider().equals(LocationManager.GPS_PROVIDER);
			
			if (A.getMain() != null) {
				// Listeners run on the UI thread and receive the same object as newLoc, so they
				// see the speed and altitude corrections. Without a main activity nobody is
				// notified, but the stored state is still updated.
				A.getMain().runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < listeners.size(); i++)
							listeners.get(i).onLocationChanged(newLocation);
					}
				});
			}
		} catch (Exception e) {
			Logger.e(TAG, "onLocationChanged(" + newLoc + ")", e);
		}
	}

	public static float getElapsedDistance() {
		return distancePassed;
	}

	/**
	 * zero is applied after adding, so true always yields 0. Every call persists the total.
	 */
	public static void setElapsedDistance(float distanceToAdd, boolean zero) {
		distancePassed += distanceToAdd;
		if (zero)
			distancePassed = 0;
		Settings.setPrefFloat("KEY_F_LAST_KNOWN_TRIP_DISTANCE", distancePassed);
	}
	
	/**
	 * Get handler of event that location has changed
	 * 
	 * @param newLoc
	 *            actual location of user
	 */
	public void onLocationChangedDueGuiding(Location newLoc) {
		try {
			final Location newLocation = newLoc;
			if (A.getMain() != null) {
				A.getMain().runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < listeners.size(); i++)
							listeners.get(i).onLocationChanged(newLocation);
					}
				});
			}
		} catch (Exception e) {
			Logger.e(TAG, "onLocationChanged(" + newLoc + ")", e);
		}
	}
	
	// ********************* STATIC METHODS *********************

	/**
	 * Get last known location from system.
	 * 
	 * @return Location or null is no location is known
	 */
	public static Location getLastKnownLocation(Activity main) {
		/* for InfoBox use the previously stored location */ 
		if (UtilsPS.isLicencedToInfoBox()) {
			// Coordinates come from stored floats, defaulting to 0 when never stored; this branch
			// never returns null.
			Location location = new Location("");
			location.setLatitude(Settings.getPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LATITUDE", 0));
			location.setLongitude(Settings.getPrefFloat("KEY_F_LAST_KNOWN_LOCATION_LONGITUDE", 0));
			return location;
		}

		LocationManager mgr = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location gpsLocation = null;
		Location networkLocation = null;
		
		// gps last known location
		try {
			gpsLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (java.lang.SecurityException ex) {
			Logger.w(TAG, "Failed to retrieve location: access appears to be disabled.");
		} catch (IllegalArgumentException ex) {
			Logger.w(TAG, "Failed to retrieve location: device has no GPS provider.");
		}
		
		// network last known location
		try {
			networkLocation = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (java.lang.SecurityException ex) {
			Logger.w(TAG, "Failed to retrieve location: access appears to be disabled.");
		} catch (IllegalArgumentException ex) {
			Logger.w(TAG, "Failed to retrieve location: device has no network provider.");
		}
		
		// check both locations
		if (gpsLocation != null && networkLocation != null) {
			// The newer fix wins; on equal times the network fix is returned.
			return gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
		} else if (gpsLocation != null) {
			return gpsLocation;
		} else if (networkLocation != null) {
			return networkLocation;
		} else {
			return null;
		}
	}

	// ******************* GPS ONLY METHODS *******************

	/**
	 * This is just listener for updating gps status information
	 * 
	 * @param provider
	 *            provider name
	 * @param status
	 *            is status type
	 * @param extras
	 *            values
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onStatusChanged(provider, status, extras);
	}

	/**
	 * This is just listener for updating gps status information
	 */
	public void onProviderDisabled(String provider) {
	}

	/**
	 * This is just listener for updating gps status information
	 */
	public void onProviderEnabled(String provider) {
	}

	/**
	 * This is just listener for updating gps status information
	 */
	public void onGpsStatusChanged(int event, GpsStatus status) {
		ArrayList<SatellitePosition> pos = null;
		// A null status gives listeners a null list, as sent when GPS stops.
		if (status != null) {
			pos = new ArrayList<SatellitePosition>();
			for (GpsSatellite satellite : status.getSatellites()) {
				SatellitePosition satPos = new SatellitePosition();
				satPos.azimuth = satellite.getAzimuth();
				satPos.elevation = satellite.getElevation();
				satPos.prn = satellite.getPrn();
				// SNR is truncated to a whole number.
				satPos.snr = (int) satellite.getSnr();
				pos.add(satPos);
			}
		}

		postGpsSatelliteChange(pos);
	}

	public void onGpsStatusChanged(Hashtable<Integer, SatellitePosition> sats) {
		ArrayList<SatellitePosition> pos = null;
		if (sats != null) {
			pos = new ArrayList<SatellitePosition>();
			for (Enumeration<SatellitePosition> e = sats.elements(); e
					.hasMoreElements();) {
				pos.add(e.nextElement());
			}
		}

		postGpsSatelliteChange(pos);
	}

	private void postGpsSatelliteChange(final ArrayList<SatellitePosition> pos) {
		// Satellite updates are dropped while no activity is current.
		if (Settings.getCurrentActivity() == null) {
			return;
		}

		Settings.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++)
					listeners.get(i).onGpsStatusChanged(
							GpsStatus.GPS_EVENT_SATELLITE_STATUS, pos);
			}
		});
	}

}
