package weltatra.android.smartmaps.maps;

import android.view.MotionEvent;

/**
 * Callbacks between the map screen and its controller. The two centering methods differ only in
 * whether the current position is moved back to the screen centre. afterZoomChanged receives both
 * the hybrid zoom and the zoom lock state together.
 */
public interface MapScreenInterface {

	/**
	 * Called before drawing. This provide methods which
	 * handles correct screen state
	 */
	public void beforeDrawCall();

	/**
	 * Action which has to be done before processing TouchEvent action of
	 * MapScreen
	 * 
	 * @param event
	 *            Event for information recalculation
	 */
	public void beforeOnTouchProcess(MotionEvent event);

	/**
	 * Called when map rotation is changed. Have to be called when
	 * internal program state changed, not only by menu option. This will force
	 * automatically menu update to recognize correct changes
	 * 
	 * @param rotateByHand
	 *            New toggle state of rotation
	 */
	public void rotateByHandChanged(boolean rotateByHand);

	/**
	 * Called when track is enabled but track state changed This calls algorithm
	 * which reset current position to center of the screen
	 * 
	 * @param centering
	 *            New toggle state of centering
	 */
	public void centeringChanged(boolean centering);

	/**
	 * Called when track is enabled but track state changed. This do not call
	 * algorithm which reset current position to center of the screen, but only
	 * change global variables for further use.
	 * 
	 * @param centering
	 *            New toggle state of centering
	 */
	public void centeringChangedForce(boolean centering);
	
	/**
	 * Called when zoom mode is changed
	 * 
	 * @param hybridZoom
	 *            New state of fake zooming
	 * @param zoomLock
	 *            New state of zoom lock
	 */
	public void afterZoomChanged(boolean hybridZoom, boolean zoomLock);

}
