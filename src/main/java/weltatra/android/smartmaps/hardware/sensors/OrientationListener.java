/*
 * Receives azimuth, pitch and roll, in degrees, from Orientation on each forwarded update.
 */
package weltatra.android.smartmaps.hardware.sensors;

public interface OrientationListener {
	public void onOrientationChanged(float azimuth, float pitch, float roll);
}
