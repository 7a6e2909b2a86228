package weltatra.android.smartmaps.gui.extensions;

/**
 * Callback run once GPS has been enabled, passed to the enable-GPS dialog.
 */
public abstract class AGpsEnable {

	/**
	 * is rise after gps was enabled
	 */
	public abstract void afterGpsEnabled();
}
