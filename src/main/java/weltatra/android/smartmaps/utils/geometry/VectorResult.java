/*
 * Plain holder for the outcome of testing one waypoint segment against a live position: the
 * segment's end index, where the perpendicular foot falls, three distances from
 * UtilsGeo.distanceBetween, the segment endpoints and that foot point.
 */
package weltatra.android.smartmaps.utils.geometry;

import android.location.Location;

public class VectorResult {

	public static final int POSITION_BEFORE_TO_FIRST = 0;
	public static final int POSITION_INSIDE_TO_FIRST = 1;
	public static final int POSITION_AFTER_TO_SECOND = 2;

	public int waypointIndex;
	/**
	 * Holds one of the three POSITION_ constants; testVector picks INSIDE_TO_FIRST only when the
	 * foot lies along loc1→loc2 within dist12.
	 */
	public int position;
	public double dist1New;
	public double dist12;
	public double distActualNew;
	public Location loc1;
	public Location loc2;
	public Location result;

	public VectorResult(int waypointIndex, int position, double dist1New, double dist12,
			double distActualNew, Location loc1, Location loc2, Location result) {
		this.waypointIndex = waypointIndex;
		this.position = position;
		this.dist1New = dist1New;
		this.dist12 = dist12;
		this.distActualNew = distActualNew;

		this.loc1 = loc1;
		this.loc2 = loc2;
		this.result = result;
	}

	public String toString() {
		return "index:" + waypointIndex + ", position:" + position + ", d1N:" + dist1New + ", d12:"
				+ dist12 + ", dAN:" + distActualNew + ", " + result;
	}
}
