/*
 * Tracks the device heading (azimuth), pitch and roll and forwards them in degrees to registered
 * OrientationListener objects. The values come from the orientation sensor, from a rotation matrix
 * built from accelerometer and magnetometer readings, or from the GPS bearing. Adding or removing
 * a listener calls manageSensors, which releases and re-acquires the sensor and location
 * registrations based on the compass preference and the listener count. onSensorChanged and
 * onLocationChanged both end in sendOrientation, which stores the last values and forwards them
 * depending on the static flags. The mAzimuthFromGps flag is set by the preference and by GPS
 * fixes and cleared by every sensor event, so whichever source reported last decides whether
 * sensor azimuths are kept.
 */
package weltatra.android.smartmaps.hardware.sensors;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Logger;

public class Orientation implements SensorEventListener, LocationEventListener {

	private static final String TAG = "Rotator";
	
	/**
	 * When true, GPS bearings are ignored and every update reaches the listeners. Sensors are used
	 * until a fix says otherwise.
	 */
	public static boolean enableSensorsUsing = true;
	// While true, sensors are not unregistered in manageSensors().
	public static boolean guidingScreenActive;
	// Last azimuth reported to the top panel
	private float tempOrient = 0;
	
	/**
	 * Non-null only while this object is registered for sensor events; manageSensors uses null to
	 * mean "not registered".
	 */
	private SensorManager sensorManager;

	/**
	 * Duplicates are kept out by the contains checks in addListener and removeListener.
	 */
	private Vector<OrientationListener> listeners = new Vector<OrientationListener>();
	
	private float[] accels;
	private float[] mags;	
	/**
	 * Once the orientation sensor has reported, this stays non-null, so the rotation-matrix path
	 * in onSensorChanged is skipped from then on.
	 */
	private float[] orients;
	/**
	 * When true, sendOrientation keeps the GPS bearing in mLastAzimuth instead of overwriting it
	 * with sensor azimuths, unless the guiding screen is active.
	 */
	private boolean mAzimuthFromGps;
	
	// Last ten azimuth values, -999 marks an empty slot.
	private float[] mAzimuths = new float[10]; 
	public float mLastAzimuth;
	private float mLastPitch;
	private float mLastRoll;
	private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;	
	
	/**
	 * Each new listener re-runs manageSensors, which may tear the sensors down and register them
	 * again, clearing the azimuth history.
	 */
	public void addListener(OrientationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			Logger.i(TAG, "addListener("+ listener+ "), listeners.size():"+ listeners.size());
			manageSensors();
		}
	}
	
	public void removeListener(OrientationListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			Logger.i(TAG, "removeListener("+ listener+ "), listeners.size():"+ listeners.size());
			manageSensors();
		}
	}
	
	public void removeAllListeners() {
		listeners.clear();
		manageSensors();
	}
	
	/**
	 * Runs in two phases: first it releases the current registrations (sensors stay registered
	 * while the guiding screen is active), then it registers again if any listener remains.
	 */
	public void manageSensors() {		

		if (sensorManager != null && !guidingScreenActive) {
			// Listeners get a neutral 0,0,0 reading before the sensor feed stops.
			sendOrientation(0f,0f,0f);
			sensorManager.unregisterListener(this);
			sensorManager = null;
			A.getLocationState().removeLocationChangeListener(this);
		} else if (sensorManager == null) {
			// When the sensors were already released, location updates are dropped too; they are
			// added back below only if listeners remain.
			A.getLocationState().removeLocationChangeListener(this);
		}
			
		// The preference defaults to true (compass on), so GPS-only azimuth applies only when it
		// is explicitly switched off.
		mAzimuthFromGps = !Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true);
		if (listeners.size() > 0) {
			// compass sensor disabled, azimuth comes only from the GPS bearing
			if (!Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true)) {
				// In GPS-only mode the sensors are released and the method returns before any
				// sensor is registered.
				A.getLocationState().addLocationChangeListener(this);
				mLastAzimuth = 0;
				sendOrientation(0f,0f,0f);
				if (sensorManager != null) {
					sensorManager.unregisterListener(this);
				}
				sensorManager = null;
				return;
			}
			A.getLocationState().addLocationChangeListener(this);
			// Sensors are registered only when not already registered, which is the case when the
			// guiding screen kept them alive above.
			if (sensorManager == null) {
				sensorManager = (SensorManager) A.getMain().getSystemService(Context.SENSOR_SERVICE);
				Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);		
				Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);		
				mLastAccelerometerSet = false;
			    mLastMagnetometerSet = false;
				sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
				// -999 marks an empty slot, so calcDispersion averages only readings taken since
				// this registration.
				mAzimuths[0] = -999f;
		    	mAzimuths[1] = -999f;
		    	mAzimuths[2] = -999f;
		    	mAzimuths[3] = -999f;
		    	mAzimuths[4] = -999f;
		    	mAzimuths[5] = -999f;
		    	mAzimuths[6] = -999f;
		    	mAzimuths[7] = -999f;
		    	mAzimuths[8] = -999f;
		    	mAzimuths[9] = -999f;
			}
		}
	}

	 @Override
	 public void onAccuracyChanged(Sensor sensor, int accuracy) {
	 }

	 @Override 
	 public void onSensorChanged(SensorEvent event) {
		 // sensor data replaces the GPS based azimuth
		 mAzimuthFromGps = false;
		 try {
			 switch (event.sensor.getType()) {
			 case Sensor.TYPE_ACCELEROMETER:
				 // Values are copied because Android may reuse the event's array for later events.
				 this.accels = event.values.clone();
				 break;
			 case Sensor.TYPE_MAGNETIC_FIELD:
				 this.mags = event.values.clone();
				 break;
			 case Sensor.TYPE_ORIENTATION:
				 this.orients = event.values.clone();

				 if (A.getApp() == null) {
					 return;
				 }
					
				 // A boolean resource tells handhelds and tablets apart, and screen width against
				 // height gives the current layout.
				 if (!(A.getApp().getResources().getBoolean(R.bool.isTablet))){
					 // ** HANDLING HANDHELD DEVICES **
					 if (Const.SCREEN_HEIGHT > Const.SCREEN_WIDTH) { //VERTICAL
						 sendOrientation(event.values[0], event.values[1], event.values[2]);
					 }else{ // HORIZONTAL
						 // Adds 90 modulo 360: 300 becomes 30 and 100 becomes 190.
						 sendOrientation(event.values[0]-270 < 0 ? event.values[0]+90 : event.values[0]-270,
								 event.values[1], event.values[2]);
					 }
				 } else if (Const.SCREEN_HEIGHT < Const.SCREEN_WIDTH){
					 // ** HANDLING TABLETS **, HORIZONTAL
					 if (getDeviceDefaultOrientation() == 1) {
						 // The value 1 equals Configuration.ORIENTATION_PORTRAIT, so this shift by
						 // -90 modulo 360 applies to tablets whose natural orientation is
						 // portrait: 50 becomes 320 and 200 becomes 110.
						 if ((event.values[0]-90) < 0) {
							 event.values[0] = (float) (event.values[0]+270);
						 }else{
							 event.values[0] = (float) (event.values[0]-90);
						 }
					 }
					 sendOrientation(event.values[0], event.values[1], event.values[2]);
				 }else{// VERTICAL
					 // Adds 90 modulo 360; on a portrait-natural tablet the next step subtracts 90
					 // again, so the raw reading is sent (10 → 100 → 10, 300 → 30 → 300).
					 float azimuth;
					 if (event.values[0]-270 < 0) {
						 azimuth = event.values[0]+90;
					 }else{
						 azimuth = event.values[0]-270;
					 }

					 if (getDeviceDefaultOrientation() == 1){
						 float shifted = azimuth-90;
						 sendOrientation(shifted < 0 ? azimuth+270 : shifted, event.values[1], event.values[2]);
					 } else {
						 sendOrientation(azimuth, event.values[1], event.values[2]);
					 }
				 }
				 break;
			 default:
				 break;
			 }

			 // the rotation matrix is used only while no orientation sensor values are available
			 float rotationMatrix[] = new float[9];
			 float inclinationMatrix[] = new float[9];
			 // getRotationMatrix returns false when the readings cannot give a matrix, for example
			 // during free fall.
			 if (mags == null || accels == null || orients != null
					 || !SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accels, mags)) {
				 return;
			 }
			 float orientation[] = new float[3];
			 SensorManager.getOrientation(rotationMatrix, orientation);

			 // device orientation in degrees
			 float azim = (float) (orientation[0] * (180.0d / Math.PI));
			 float pitch = (float) (orientation[1] * (180.0d / Math.PI));
			 float roll = (float) (orientation[2] * (180.0d / Math.PI));

			 float newPitch;
			 if (!(A.getApp().getResources().getBoolean(R.bool.isTablet))) {
				 if (Const.SCREEN_HEIGHT < Const.SCREEN_WIDTH) {
					 // Landscape handheld: pitch and roll are swapped and negated, and the azimuth
					 // maps -90 → 180, 180 → 90 and 45 → 315.
					 newPitch = -roll;
					 roll = -pitch;
					 if (azim < 0) {
						 azim += 270;
					 } else if (azim > 90) {
						 azim -= 90;
					 } else {
						 azim += 270;
					 }
				 } else {
					 // Portrait handheld: the azimuth is wrapped into 0..360, so -30 becomes 330.
					 newPitch = -pitch - 90;
					 if (azim < 0) {
						 azim += 360;
					 }
				 }
			 } else if (Const.SCREEN_HEIGHT > Const.SCREEN_WIDTH) {
				 newPitch = -roll;
				 roll = -pitch;
				 // Portrait tablet: -120 gives 360 - 30 = 330, and 0 gives 360 - 270 = 90.
				 azim = 360 - (azim < -90 ? -azim - 90 : 270 - azim);
			 } else {
				 newPitch = -pitch - 90;
				 if (azim < 0) {
					 // Landscape tablet: the azimuth is mirrored, so -30 becomes 30 and 30 becomes
					 // 330.
					 azim = -azim;
				 } else {
					 azim = 360 - azim;
				 }
			 }
			 // Only this path is smoothed; orientation-sensor values are sent unfiltered.
			 sendOrientation((float) filterAzimuths(azim), newPitch, roll);
		 } catch (Resources.NotFoundException ex) {
		}
	}
    
    /**
     * Shifts the ten-slot history so index 0 holds the newest value and the oldest falls off.
     */
    private double filterAzimuths(float f) {
    	mAzimuths[9] = mAzimuths[8];
    	mAzimuths[8] = mAzimuths[7];
    	mAzimuths[7] = mAzimuths[6];
    	mAzimuths[6] = mAzimuths[5];
    	mAzimuths[5] = mAzimuths[4];
    	mAzimuths[4] = mAzimuths[3];
    	mAzimuths[3] = mAzimuths[2];
    	mAzimuths[2] = mAzimuths[1];
    	mAzimuths[1] = mAzimuths[0];
    	mAzimuths[0] = f;
    	
    	return calcDispersion();
	}
	
	// Calculates the mean azimuth of the stored values.
	private double calcDispersion() {
		// STEP : convert to sine and average
		double sumSin = 0;
		// Averaging sines and taking asin gives a result in -90..90; the plain mean in sumAzims
		// then picks the quadrant. If neighbouring readings jump by more than 358 the result is
		// fixed at 1, and if they jump by more than 340 the newest raw value is returned.
		double sumAzims = 0;
		int numFilledVars = 0;
		
		for (int i = 0; i < mAzimuths.length; i++) {
			if (mAzimuths[i] != -999) {
				sumSin += Math.sin(mAzimuths[i] * Math.PI / 180.0d);
				sumAzims += mAzimuths[i];
				numFilledVars += 1; 
			}
		}
		
		// After these divisions both sums hold means over the filled slots only.
		sumSin = sumSin / numFilledVars;
		sumAzims = sumAzims / numFilledVars;
		
		// STEP : calculate average azimuth
        double avg = Math.asin(sumSin) * 180.0d / Math.PI;
		
        // Output a fixed value if two neighbouring values differ almost by a full circle
        if (
    			mAzimuths[1] != -999 && Math.abs(mAzimuths[0]-mAzimuths[1]) > 358 ||
    			mAzimuths[2] != -999 && Math.abs(mAzimuths[1]-mAzimuths[2]) > 358 ||
    			mAzimuths[3] != -999 && Math.abs(mAzimuths[2]-mAzimuths[3]) > 358 ||
    			mAzimuths[4] != -999 && Math.abs(mAzimuths[3]-mAzimuths[4]) > 358 ||
    			mAzimuths[5] != -999 && Math.abs(mAzimuths[4]-mAzimuths[5]) > 358 ||
    			mAzimuths[6] != -999 && Math.abs(mAzimuths[5]-mAzimuths[6]) > 358 ||
    			mAzimuths[7] != -999 && Math.abs(mAzimuths[6]-mAzimuths[7]) > 358 ||
    			mAzimuths[8] != -999 && Math.abs(mAzimuths[7]-mAzimuths[8]) > 358 ||
    			mAzimuths[9] != -999 && Math.abs(mAzimuths[8]-mAzimuths[9]) > 358 
        		) avg = 1;
        
        // Just output simple azimuth if its dispersion is not good
        else if (
    			mAzimuths[1] != -999 && Math.abs(mAzimuths[0]-mAzimuths[1]) > 340 ||
    			mAzimuths[2] != -999 && Math.abs(mAzimuths[1]-mAzimuths[2]) > 340 ||
    			mAzimuths[3] != -999 && Math.abs(mAzimuths[2]-mAzimuths[3]) > 340 ||
    			mAzimuths[4] != -999 && Math.abs(mAzimuths[3]-mAzimuths[4]) > 340 ||
    			mAzimuths[5] != -999 && Math.abs(mAzimuths[4]-mAzimuths[5]) > 340 ||
    			mAzimuths[6] != -999 && Math.abs(mAzimuths[5]-mAzimuths[6]) > 340 ||
    			mAzimuths[7] != -999 && Math.abs(mAzimuths[6]-mAzimuths[7]) > 340 ||
    			mAzimuths[8] != -999 && Math.abs(mAzimuths[7]-mAzimuths[8]) > 340 ||
    			mAzimuths[9] != -999 && Math.abs(mAzimuths[8]-mAzimuths[9]) > 340 
        		) avg = mAzimuths[0];

        // If dispersion is ok, we can calculate value
        else {
        	// Example: all readings 120 give asin(0.866) = 60 and a mean of 120, so 180 - 60 =
        	// 120; all readings 300 give -60, so 360 - 60 = 300. Near north the plain mean is
        	// unreliable, so the newest reading picks the quadrant instead.
        	if (sumAzims > 30 && sumAzims < 330) {
        		if (sumAzims > 90 && sumAzims < 270) avg = 180 - avg;
        		if (sumAzims > 270) avg = 360 + avg;
        	}
        	else {
        		if (mAzimuths[0] > 90 && mAzimuths[0] < 270) avg = 180 - avg;
        		if (mAzimuths[0] > 270) avg = 360 + avg;
        	}
 		}

        return avg;
	}
	
	/**
	 * @param tempOrient azimuth
	 * @param pitch
	 * @param roll
	 */
	private void sendOrientation(float tempOrient, float pitch, float roll) {
		// Any exception, for example from the top panel, ends this update silently, including the
		// loop over the remaining listeners.
		try {		
			// notify the top panel when the azimuth changes by more than one degree
			if (Math.abs(this.tempOrient - tempOrient) > 1) {
				A.getMain().locatorSystemTopPanel.onAzimuthChanged(null);				
				// The reference value moves only when the panel is notified, so a slow drift
				// builds up until it passes one degree.
				this.tempOrient = tempOrient;
			}
			
			// Pitch and roll are always stored, but in GPS mode sensor azimuths are dropped unless
			// the guiding screen is active.
			if (!mAzimuthFromGps || guidingScreenActive)
				mLastAzimuth = tempOrient;
			mLastPitch = pitch;
			mLastRoll = roll;
			
			// Together this means: forward when sensors are enabled, when navigating, or when the
			// azimuth comes from GPS.
			if (enableSensorsUsing || 
					A.getNavigationContent().isNavigating() || 
					(mAzimuthFromGps && !enableSensorsUsing)) {
					for (OrientationListener listener : listeners) {
						listener.onOrientationChanged(mLastAzimuth, mLastPitch, mLastRoll); 
					}
			}
		} catch (Exception ex) {
		}
	}    

    // Uses the GPS bearing as azimuth while moving.
	@Override
	public void onLocationChanged(Location location) {
		// A fix is used only when it has both bearing and speed and the sensors are disabled.
		if (location.hasBearing() && location.hasSpeed() && !enableSensorsUsing) {
			mAzimuthFromGps = true;
			mLastAzimuth = location.getBearing();
			sendOrientation(mLastAzimuth, mLastPitch, mLastRoll);
		}
	}
	    
	/**
	 * A landscape configuration at rotation 0 or 180, or a portrait configuration at 90 or 270,
	 * means the display's natural orientation is landscape.
	 */
	public int getDeviceDefaultOrientation() {
		   
	    WindowManager windowManager =  (WindowManager) A.getMain().getSystemService(Context.WINDOW_SERVICE);
	    Configuration config = A.getMain().getResources().getConfiguration();
	    int rotation = windowManager.getDefaultDisplay().getRotation();
	   
	    if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
	            config.orientation == Configuration.ORIENTATION_LANDSCAPE
	        || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
	            config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
	      return Configuration.ORIENTATION_LANDSCAPE;
	    }
	    else {
	      return Configuration.ORIENTATION_PORTRAIT;
	    }
	} 
	
	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> gpss) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
