package weltatra.android.smartmaps.guiding;

import android.location.Location;

import weltatra.android.smartmaps.geoData.Waypoint;

/**
 * Something GuidingContent guides to. actualizeState is called with each new location, the
 * getters then return the state for that location.
 */
public interface Guide {

	/**
	 * Bearing to the target in degrees (-180 to 180).
	 */
	public float getAzimuthToTaget();

	/**
	 * Distance to the target in metres.
	 */
	public float getDistanceToTarget();

	public String getMessage();

	public String getToName();

	public Waypoint getActualTarget();

	public void actualizeState(Location at);
}
