/*
 * Represents a route point known either by integer map coordinates or by latitude/longitude. For
 * the lat/lon form, the coordinates are set to NO_ELEMENT as a marker. getLocation turns map
 * coordinates into a geo Location once and caches it. distanceTo picks planar or geographic
 * distance by that marker. The derived-point methods work in the map plane and return new units
 * with coordinates truncated to int and z of 0. bindTo only records two ids for callers.
 */
package weltatra.android.smartmaps.utils.geometry;

import android.location.Location;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;

/**
 * x,y,z should not be negative
 */
public class VectorUnit {
	public static final int NO_ELEMENT = -1;
	private static final String TAG = "RouteVector";

	// Location
	private Location loc;
	private float speed;

	// Relative map offset
	private float cooX, cooY, cooZ;

	// binding info
	private int bindedPrimary = NO_ELEMENT;
	private int bindedSecondary = NO_ELEMENT;

	/**
	 * x must not be -1, since distanceTo treats cooX == NO_ELEMENT as meaning the unit was built
	 * from lat/lon.
	 */
	public VectorUnit(int x, int y, int z) {
		this.cooX = x;
		this.cooY = y;
		this.cooZ = z;
	}

	public VectorUnit(double lat, double lon) {
		this(NO_ELEMENT, NO_ELEMENT, NO_ELEMENT);

		this.loc = new Location(TAG);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public Location getLocation() {
		if (loc == null) {
			// Converts only on the first call; later setSpeed calls do not reach the cached
			// Location.
			this.loc = FileMapLayer.convertMapToGeo(Waypoint.mapProjection, cooX, cooY);
			loc.setAltitude(cooZ);
			loc.setSpeed(speed);
		}
		return loc;
	}

	public double distanceTo(VectorUnit nearest) {
		return distanceTo(nearest.cooX, nearest.cooY);
	}

	public double distanceTo(double tarX, double tarY) {
		// check if created from Location
		if (cooX != NO_ELEMENT) {
			// Planar distance in map units, e.g. (0,0) to (3,4) gives 5.
			return Math.sqrt((tarX - cooX) * (tarX - cooX) + (tarY - cooY) * (tarY - cooY));
		}

		// The target map point is converted to geo first, so the result comes from
		// Location.distanceTo.
		return loc.distanceTo(FileMapLayer.convertMapToGeo(Waypoint.mapProjection, tarX, tarY));
	}

	public int getBindedPrimary() {
		return bindedPrimary;
	}

	public int getBindedSecondary() {
		return bindedSecondary;
	}

	public void bindTo(int crossId, int pathId) {
		this.bindedPrimary = crossId;
		this.bindedSecondary = pathId;
	}

	public VectorUnit getPointOnVector(VectorUnit vector, double distance) {
		// An offset of 0 keeps the point on the line from this unit toward vector.
		return getPointNextToVector(vector, distance, 0);
	}

	/**
	 * 
	 * @param vector
	 * @param distance
	 * @param offset
	 *            offset in radians
	 */
	public VectorUnit getPointNextToVector(VectorUnit vector, double distance, double offset) {
		// get new azimuth
		double azimuth = Math.atan2(vector.cooX - cooX, vector.cooY - cooY) + offset;

		// calculate new x,y position
		double resultX = cooX + (distance * Math.sin(azimuth));
		// atan2(dx, dy) measures from +y toward +x, so a target straight up in y at distance 10
		// yields (cooX, cooY+10).
		double resultY = cooY + (distance * Math.cos(azimuth));
		return new VectorUnit((int) resultX, (int) resultY, 0);
	}

	public VectorUnit getNewVector(float degrees, float distance) {
		// degrees to radians
		double radAz = degrees / 57.29578f;

		// calculate new x,y position
		double xx = cooX;
		// 90 degrees moves the whole distance along +x; 0 moves it along +y.
		double resultX = xx + (distance * Math.sin(radAz));
		xx = cooY;
		double resultY = xx + (distance * Math.cos(radAz));
		return new VectorUnit((int) resultX, (int) resultY, 0);
	}

	public String toString() {
		// Forces lazy conversion so map-only units print their latitude and longitude.
		getLocation();
		return "crossId:" + bindedPrimary + ", pathId:" + bindedSecondary + ", " + cooX + ", " + cooY + ", " + getLocation().getLatitude() + ", "
				+ getLocation().getLongitude() + ", " + "speed:" + speed;
	}
}
