package weltatra.android.smartmaps.hardware.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Hashtable;

import weltatra.android.smartmaps.utils.Logger;

/**
 * Receives fixes from the system GPS and network providers while it runs and passes them, with
 * provider status and satellites, to the LocationState registered through setLocationState.
 * LocationState starts and stops it.
 */
public class GpsConnectionService extends Service implements LocationListener {

	private static final String TAG = "GpsConnectionService";

	private static LocationState locationState;

	private LocationManager locationManager;

	private GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			Hashtable<Integer, SatellitePosition> sats = new Hashtable<Integer, SatellitePosition>();
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				SatellitePosition satPos = new SatellitePosition();
				satPos.azimuth = status.getAzimuthDegrees(i);
				satPos.elevation = status.getElevationDegrees(i);
				satPos.prn = status.getSvid(i);
				satPos.snr = (int) status.getCn0DbHz(i);
				sats.put(i, satPos);
			}
			if (locationState != null)
				locationState.onGpsStatusChanged(sats);
		}
	};

	public static void setLocationState(LocationState state) {
		locationState = state;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		requestUpdates(LocationManager.GPS_PROVIDER);
		requestUpdates(LocationManager.NETWORK_PROVIDER);
		try {
			locationManager.registerGnssStatusCallback(gnssCallback, null);
		} catch (Exception e) {
			Logger.e(TAG, "onCreate()", e);
		}
	}

	private void requestUpdates(String provider) {
		// A missing provider or permission only leaves that provider out.
		try {
			locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
		} catch (Exception e) {
			Logger.e(TAG, "requestUpdates(" + provider + ")", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only LocationState starts it, so a restart by the system without it is not wanted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (locationState != null)
			locationState.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (locationState != null)
			locationState.onStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (locationState != null)
			locationState.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (locationState != null)
			locationState.onProviderDisabled(provider);
	}
}
