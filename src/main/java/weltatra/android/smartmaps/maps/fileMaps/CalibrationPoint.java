/*
 * Pairs a pixel position on a map image with its latitude and longitude, printed as [x,y] =
 * {lat,lon}.
 */
package weltatra.android.smartmaps.maps.fileMaps;

/** Represents a map calibration point. */
public class CalibrationPoint {

	public float x = 0;
	public float y = 0;
	public double lat = 0;
	public double lon = 0;

	/** Constructor */
	public CalibrationPoint() {
	}

	/** Constructor */
	public CalibrationPoint(float x, float y, double lat, double lon) {
		this.x = x;
		this.y = y;
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "[" + x + "," + y + "] = {" + lat + "," + lon + "}";
	}
}
