package weltatra.android.smartmaps.guiding;

/**
 * Receives the guiding state on the UI thread after each location change.
 */
public interface GuidingListener {

	/**
	 * @param textLines
	 *            text about the target, null when there is no target (guiding stopped)
	 * @param azimuthToTarget
	 *            bearing to the target in degrees
	 * @param distance
	 *            distance to the target in metres
	 */
	public void receiveGuideEvent(String textLines, float azimuthToTarget, double distance);
}
