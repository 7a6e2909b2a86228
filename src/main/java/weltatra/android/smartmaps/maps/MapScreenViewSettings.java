package weltatra.android.smartmaps.maps;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Const;

/**
 * Static view flags read by the map drawing. Only pseudo3DAngle is initialised here; the other
 * flags start false and are set from within the package.
 */
public class MapScreenViewSettings {
	
	protected static float rotateDegree;
	protected static float pseudo3DAngle;
	protected static boolean screenPseudo3dEnable;
	protected static boolean screenRotateByHandEnabled;
	protected static boolean screenRotateEnable;	
	protected static boolean positionOrientationEnabled;
	protected static boolean mapCenterShift;
	
	static {
		// Stored as an int preference and widened to float, 0 when unset.
		pseudo3DAngle = (float) Settings.getPrefInt("KEY_I_MAP_PLASTIC_MODE_ANGLE", 0);
	}
	
	public static boolean isPositionOrientationEnabled() {
		return positionOrientationEnabled;
	}
	
	
	/**
	 * Call if we want know, if rotation by screen is enabled
	 * 
	 * @return If map rotating by hand option is enabled or not
	 */
	public static boolean isCanvasRotateByHandEnabled() {
		return screenRotateByHandEnabled;
	}
	
	/**
	 * Call if we want know, if we are drawing big map for
	 * rotating case
	 * 
	 * @return If we are in double sized screen mode
	 */
	public static boolean isCanvasDoubleSized() {
		// Any one of rotation, rotation by hand, pseudo 3D or centre shift makes the canvas double
		// sized.
		return (screenRotateEnable || 
				screenRotateByHandEnabled || 
				screenPseudo3dEnable ||
				mapCenterShift);
	}
	
	/**
	 * Call if we want know, if rotation is enabled, or not
	 * 
	 * @return if screen is rotated(by hand on not)
	 */
	public static boolean isCanvasRotateEnabled() {
		return screenRotateEnable || screenRotateByHandEnabled;
	}
	/**
	 * Call if we want know, if pseudo 3d is enabled, or not
	 * 
	 * @return if screen is 3d pseudo mode or not
	 */
	public static boolean isCanvasPseudo3dEnabled() {
		return screenPseudo3dEnable;
	}
	
	/**
	 * Returns the last set rotate value.
	 * 
	 * @return rotation in degrees
	 */
	public static float getRotateDegree() {
		return rotateDegree;
	}
		
	public static float getPseudo3DAngle() {
		return pseudo3DAngle;
	}
	
	public static float getMapCenterShiftValue() {
		// A quarter of Const.SCREEN_HEIGHT while the shift is on, otherwise 0; 800 gives 200.
		return (mapCenterShift) ? Const.SCREEN_HEIGHT / 4 : 0f;
	}
}
