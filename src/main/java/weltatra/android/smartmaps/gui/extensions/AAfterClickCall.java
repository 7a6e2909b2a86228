package weltatra.android.smartmaps.gui.extensions;

/**
 * Callback for work to run after a button click.
 */
public abstract class AAfterClickCall {

	/**
	 * is raised after click button
	 */
	public abstract void onClick();
}
