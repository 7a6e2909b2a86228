package weltatra.android.smartmaps.guiding;

import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.maps.mapItems.GuidingMapItem;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;

/**
 * Guiding to one target (WaypointGuide) or along the plan (TrackGuide). While guiding it listens
 * to LocationState, keeps the guiding line on the map and tells its listeners the state after each
 * fix.
 */
public class GuidingContent implements LocationEventListener {

	private static final String TAG = "GuidingContent";

	private static final String MAP_ITEM_NAME = "mapGuidingItem";

	/**
	 * A plan point closer than this (metres) counts as walked, and the compass sound marks it.
	 */
	public static float walkedPointDistance = 100;

	private Guide guide;
	private GuidingMapItem mapItem;
	private Vector<GuidingListener> listeners = new Vector<GuidingListener>();

	private boolean compassSounds;
	/** target for which the arrival beep was already given */
	private Waypoint beepedTarget;
	private ToneGenerator toneGenerator;

	public GuidingContent() {
		initFromSettings();
		refreshSettings();
	}

	public static void initFromSettings() {
		walkedPointDistance = Utils.parseFloat(Settings.getPrefString("KEY_S_GUIDING_WALKED_POINT_DISTANCE", "100"));
	}

	public void refreshSettings() {
		compassSounds = Settings.getPrefBoolean("KEY_B_GUIDING_COMPASS_SOUNDS", false);
	}

	public boolean isGuiding() {
		return guide != null;
	}

	public Guide getGuide() {
		return guide;
	}

	/**
	 * @return the guide's own target instance, or null when not guiding
	 */
	public Waypoint getTargetWaypoint() {
		if (guide == null)
			return null;
		return guide.getActualTarget();
	}

	public void guideStart(Waypoint waypoint) {
		guideStart(new WaypointGuide(waypoint));
	}

	public void guideStart(Guide newGuide) {
		guide = newGuide;
		beepedTarget = null;
		mapItem = new GuidingMapItem(GuidingMapItem.GUIDE_STYLE_RED_ARROW, true, true);
		A.getMapItemManager().addItem(MAP_ITEM_NAME, mapItem, MapItem.PRIORITY_LOW);
		A.getLocationState().addLocationChangeListener(this);
		onLocationChanged(A.getLocationState().getLocation());
	}

	public void guideStop() {
		guide = null;
		mapItem = null;
		A.getLocationState().removeLocationChangeListener(this);
		A.getMapItemManager().removeItem(MAP_ITEM_NAME);
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).receiveGuideEvent(null, 0, 0);
	}

	/**
	 * A new listener gets the actual state at once.
	 */
	public void addGuidingListener(GuidingListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
		if (guide == null)
			listener.receiveGuideEvent(null, 0, 0);
		else
			listener.receiveGuideEvent(getText(), guide.getAzimuthToTaget(), guide.getDistanceToTarget());
	}

	public void removeGuidingListener(GuidingListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Distance to the target as "350m" or "1.52km" (dot decimal), "0" when not guiding.
	 */
	public String getDistanceAsText() {
		if (guide == null)
			return "0";
		float distance = guide.getDistanceToTarget();
		if (distance < 1000)
			return Math.round(distance) + "m";
		return (Math.round(distance / 10.0) / 100.0) + "km";
	}

	private String getText() {
		String message = guide.getMessage();
		if (message == null || message.length() == 0)
			return guide.getToName();
		return guide.getToName() + "\n" + message;
	}

	public void onLocationChanged(Location location) {
		if (guide == null || location == null)
			return;

		Waypoint previousTarget = guide.getActualTarget();
		guide.actualizeState(location);
		Waypoint target = guide.getActualTarget();
		// a target the guide has just left behind was walked
		Waypoint reached = (previousTarget != null && previousTarget != target) ? previousTarget : target;
		if (mapItem != null && target != null)
			mapItem.setWaypoints(location, target);

		// one beep when a target gets within the walked point distance
		if (compassSounds && reached != null && reached != beepedTarget
				&& UtilsGeo.distanceBetweenF(location, reached.getLocation()) < walkedPointDistance) {
			beepedTarget = reached;
			try {
				if (toneGenerator == null)
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
			} catch (Exception e) {
				Logger.e(TAG, "onLocationChanged(), beep", e);
			}
		}

		String text = getText();
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).receiveGuideEvent(text, guide.getAzimuthToTaget(), guide.getDistanceToTarget());
	}

	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> satellites) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Before LocatorSystemTopPanel (0) and MapContent (2), so they show the state of the same fix.
	 */
	public int getPriority() {
		return -1;
	}
}
