/*
 * Guides toward one fixed waypoint: actualizeState computes the bearing and distance from a given
 * location, and the getters return those stored values, so they read zero until actualizeState has
 * run.
 */
package weltatra.android.smartmaps.guiding;

import android.location.Location;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.utils.UtilsGeo;

public class WaypointGuide implements Guide {

	private float azimuth;
	private float distance;
	private Waypoint wpt;
	private int id;

	public WaypointGuide(Waypoint waypoint) {
		this.wpt = waypoint;
	}

	@Override
	public float getAzimuthToTaget() {
		return azimuth;
	}

	@Override
	public float getDistanceToTarget() {
		return distance;
	}

	@Override
	public String getMessage() {
		return "";
	}

	@Override
	public String getToName() {
		return wpt.getName();
	}
	
	public int getId()
	{
		return id;
	}
	
	@Override
	public Waypoint getActualTarget() {
		return wpt;
	}

	@Override
	public void actualizeState(Location at) {
		// Location.bearingTo yields degrees east of true north, in the range -180 to 180.
		azimuth = at.bearingTo(wpt.getLocation());
		distance = UtilsGeo.distanceBetweenF(at, wpt.getLocation());
	}

}
