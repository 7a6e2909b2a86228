package weltatra.android.smartmaps.utils.geometry;

import android.location.Location;

import java.util.ArrayList;

import weltatra.android.smartmaps.utils.UtilsGeo;

public class VectorUtils {
	private static final String TAG = "VectorUtils";

	/**
	 * Scans segments from wantedMinimalIndex and returns the INSIDE result closest to liveLoc
	 * under stopDistnace, or null if none qualifies. With checkNext > 0, the first such result
	 * closer than checkNext ends the scan at once. The list needs at least two units, because
	 * testVector reads neighbouring indices.
	 */
	public static VectorResult getNearestVector(ArrayList<VectorUnit> vectorUnits, int wantedMinimalIndex, Location liveLoc, double stopDistnace,
									  double checkNext) {

		int currIndex = wantedMinimalIndex;
		VectorResult nearest = null;

		int max = vectorUnits.size() - 1;

		for (int i = wantedMinimalIndex; i <= max; i++) {
			VectorResult res = testVector(vectorUnits, i, max, liveLoc);

			if (res.position == VectorResult.POSITION_INSIDE_TO_FIRST) {
				// we are near this part so we calculate distance to the new
				// virtual point
				if ((nearest == null || nearest.distActualNew > res.distActualNew)
						&& res.distActualNew < stopDistnace) {
					if (checkNext > 0) {
						if (res.distActualNew < checkNext) {
							nearest = res;
							break;
						}
					}
					nearest = res;

				}
			} else if (res.position == VectorResult.POSITION_BEFORE_TO_FIRST) {
				// nothing to do in this moment
			} else if (res.position == VectorResult.POSITION_AFTER_TO_SECOND) {
				currIndex = i;
			}
		}

		return nearest;
	}

	/**
	 * Test, if after liveLoc is nearest point on line determinated by two
	 * points or is needed to go on next line
	 * 
	 * @param points
	 * @param indexStart
	 * @param indexMax
	 * @param liveLoc
	 * @return
	 */
	public static VectorResult testVector(ArrayList<VectorUnit> points, int indexStart, int indexMax, Location liveLoc) {

		Location loc1 = null;
		Location loc2 = null;

		loc2 = points.get(indexStart).getLocation();

		// With no previous point, loc1 is the next point mirrored through loc2. For example, loc2
		// at lat 10 and next at lat 11 gives loc1 at lat 9, so the segment still points toward
		// next.
		if (indexStart == 0) {
			// no previous point, mirror the next one behind the first point
			Location next = points.get(indexStart + 1).getLocation();
			loc1 = new Location(liveLoc.getProvider());
			loc1.setLatitude(loc2.getLatitude() + (loc2.getLatitude() - next.getLatitude()) * 1d);
			loc1.setLongitude(loc2.getLongitude()
					+ (loc2.getLongitude() - next.getLongitude()) * 1d);
		} else if (indexStart == indexMax) {
			loc1 = points.get(indexStart - 1).getLocation();
			Location ahead = new Location(liveLoc.getProvider());
			ahead.setLatitude(loc2.getLatitude() + (loc2.getLatitude() - loc1.getLatitude()) * 1d);
			ahead.setLongitude(loc2.getLongitude()
					+ (loc2.getLongitude() - loc1.getLongitude()) * 1d);
		} else {
			loc1 = points.get(indexStart - 1).getLocation();
			points.get(indexStart + 1).getLocation();
		}

		// direction of the segment
		double a = loc2.getLatitude() - loc1.getLatitude();
		double b = loc2.getLongitude() - loc1.getLongitude();

		// line through loc1: normA * lat + a * lon + c = 0
		double normA = -1d * b;
		double c = -1d * (loc1.getLatitude() * normA + loc1.getLongitude() * a);

		// calculate for actual position
		double cAc = -1f * (liveLoc.getLatitude() * a + liveLoc.getLongitude() * b);

		// calculate intersection
		double x, y;
		// x is the longitude and y the latitude where the perpendicular through liveLoc meets the
		// segment line.
		x = (c * a - normA * cAc) / (normA * b - a * a);
		y = -(b * x + cAc) / a;

		// nearest point on the line
		Location nearestLoc = new Location("VectorUtils");
		// When a is 0 the segment runs along one latitude, and the division for y yields NaN or
		// Infinity, so loc1's latitude is used.
		nearestLoc.setLatitude((Double.isNaN(y) || Double.isInfinite(y)) ? loc1.getLatitude() : y);
		nearestLoc.setLongitude(x);

		// 1) distance 1 to 2
		double dist12 = UtilsGeo.distanceBetween(loc1.getLatitude(), loc1.getLongitude(),
				loc2.getLatitude(), loc2.getLongitude());
		double azi12 = loc1.bearingTo(loc2);

		// 2) distance 1 to new
		double dist1New = UtilsGeo.distanceBetween(loc1.getLatitude(), loc1.getLongitude(),
				nearestLoc.getLatitude(), nearestLoc.getLongitude());
		double azi1New = loc1.bearingTo(nearestLoc);

		// 3) distance actual to new
		double distActualNew = UtilsGeo.distanceBetween(liveLoc.getLatitude(), liveLoc.getLongitude(),
				nearestLoc.getLatitude(), nearestLoc.getLongitude());

		// calculate, if new point is at last point or have to continue to next
		// line
		int position = VectorResult.POSITION_BEFORE_TO_FIRST;
		// The foot counts as ahead of loc1 only if its bearing from loc1 matches the segment
		// bearing within 1 degree. Otherwise it lies behind loc1.
		if (Math.abs(azi1New - azi12) < 1d || Math.abs(azi1New - azi12) > 359d) {
			// new point is on line
			if (dist1New <= dist12) {
				// new point is between
				position = VectorResult.POSITION_INSIDE_TO_FIRST;
			} else {
				// new point is too far
				position = VectorResult.POSITION_AFTER_TO_SECOND;
			}
		} else {
			// point is before actual point
			position = VectorResult.POSITION_BEFORE_TO_FIRST;
		}
		return new VectorResult(indexStart, position, dist1New, dist12, distActualNew, loc1, loc2,
				nearestLoc);
	}

}
