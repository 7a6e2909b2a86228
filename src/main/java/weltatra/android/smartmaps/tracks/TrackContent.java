/*
 * Records a track from location updates and keeps its screen and map overlay refreshed.
 * setRouteToSave supplies the track. trackStart switches it to state 1, so onLocationChanged
 * appends fixes and updates the notification, and trackStop returns it to state 0 and smooths it.
 * Registering a screen starts a background loop that ticks every 100 ms, posting UI refreshes and
 * redrawing the map item; lock guards the screen reference and thread creation.
 */
package weltatra.android.smartmaps.tracks;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.gui.TrackRecordScreen;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.maps.mapItems.TrackMapItem;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;

public class TrackContent implements LocationEventListener, Runnable {

	private static String TAG = "TrackContent";
	
	private Object lock = new Object();
	
	/** Route that is saved */
	private Track track;
	/** Holding layout */
	private TrackRecordScreen trackRecordScreen;
	/** Thread that refreshes the screen and the map item */
	private Thread thread;
	/** Time counted by the refresh thread in 100ms steps */
	private long sleepedTime = 0;
	
	public void setRouteToSave(Track track) {
		this.track = track;
	}
	
	public void removeRouteToSave() {
		// The track is kept while recording is in progress.
		if (isRunning() == false)
			this.track = null;
	}
	
	public Track getTrackToSave() {
		return track;
	}
	
	public void registerRouteScreen(TrackRecordScreen trackRecordScreen) {
		synchronized (lock) {
			this.trackRecordScreen = trackRecordScreen;
			// Only one refresh thread is started; a later screen reuses it.
			if (thread == null) 
				startTrackContent();
		}
	}
	
	public void unregisterRouteScreen() {
		synchronized (lock) {
			trackRecordScreen = null;
			// clear screen if it is not running
			if (isRunning() == false) {
				A.getMapItemManager().removeItem("mapRunningTrackRecordingItem");
				stopTrackContent();
			}
		}
	}
	
	public void trackStart() {
		try {
			// Keeps an earlier start time when resuming; if no track was set, the resulting
			// exception is caught and logged.
			if (track.getStartTime() == 0)
				track.setStartTime();
			setState(1);
			track.addLocation(A.getLocationState().getLocation(), true, true);
		} catch (Exception e) {
			Logger.e(TAG, "routeStart(), e:" + e.toString());
		}
	}
	
	public void trackStop() {
		setState(0);
		// The smoothed result replaces the field, so the final location is added to it.
		track = UtilsGeo.smoothMelda(track);
		track.addLocation(A.getLocationState().getLocation(), true, true);
		track.resetTrackStartTime();

		A.getMain().locatorSystemTopPanel.topBarTrackDist = "0";
	}
	
	public boolean isRunning() {
		if (track != null) {
			if (track.state == 1)
				return true;
		}
		return false;
	}
	
	public boolean isNewData() {
		return track.newData;
	}
	
	public void setNewData(boolean newData) {
		track.newData = newData;
	}

	private void setState(int state) {
		track.state = state;
		switch (state) {
		case 0:
			A.getNotifyManager().cancelNotification(R.drawable.notify_recordingindicator);
			break;
		}
	}
	
	public int getState() {
		if (track != null)
			return this.track.state;
		return 0;
	}
	
	private void startTrackContent() {
		try {
			Logger.i(TAG, "startTrackContent() (" + (System.currentTimeMillis() - Logger.TIMER) + "ms)");
			
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			Logger.e(TAG, "startTrackContent(), e: " + e.toString());
		}
	}
	
	public void stopTrackContent() {
		// Clearing the field ends run() at its next loop check, within about 100 ms.
		thread = null;
	}

	public void run() {
		try {
			Thread currentThread = Thread.currentThread();

			// The loop exits once thread no longer points to this thread, so a cleared or replaced
			// reference stops it.
			while (thread == currentThread) {
				synchronized (lock) {
					if (trackRecordScreen != null && trackRecordScreen.actualizeUi != null) {
						// Every 1000 ms all items refresh; on other 100 ms ticks only the time
						// items refresh, and only while recording. For example, 1000 posts all
						// items and 1100 posts the time items.
						if ((sleepedTime % 1000) == 0) {
							trackRecordScreen.actualizeUi.post(trackRecordScreen.actualizeAllItems);
						} else if (isRunning()){
							trackRecordScreen.actualizeUi.post(trackRecordScreen.actualizeTimeItems);
						}
					}

					// Every 3000 ms a non-empty track is drawn on the map, or removed when the
					// display option is off.
					if (track != null && (sleepedTime % 3000) == 0 && track.getLocations().size() > 0) {
						if (Settings.getPrefBoolean("KEY_B_TRACK_SHOW_DISPLAY_PATH", true)) {
							if (!A.getMapItemManager().existMapItem("mapRunningTrackRecordingItem"))
								A.getMapItemManager().addItem("mapRunningTrackRecordingItem", new TrackMapItem(track, false), 2);
							else
								((TrackMapItem)A.getMapItemManager().getItem("mapRunningTrackRecordingItem")).updateRoute(track);
						} else {
							A.getMapItemManager().removeItem("mapRunningTrackRecordingItem");
						}					
					}

					// 3600000 is a multiple of both 1000 and 3000, so wrapping to 0 keeps the
					// refresh cadence.
					if (sleepedTime >= 3600000) {
						sleepedTime = 0;
					} else {
						sleepedTime += 100;
					}
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			Logger.e(TAG, "run()", e);
		}
	}
	
	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> satellites) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes with a latitude or longitude of exactly 0 are dropped.
		if (location.getLatitude() == 0 || location.getLongitude() == 0)
			return;
		
		if (isRunning()) {
			track.addLocation(location, false, true);

			A.getNotifyManager().setNotification(R.drawable.notify_recordingindicator, track.getName(), Utils.formatTime(false, track.getTrackTime(false)) + ", " + Utils.formatDistance(track.getTrackDist(), false), false, 0, TrackRecordScreen.class, null, null);
			A.getMain().locatorSystemTopPanel.topBarTrackDist = String.valueOf(track.getTrackDist());
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public int getPriority() {
		return 3;
	}
}
