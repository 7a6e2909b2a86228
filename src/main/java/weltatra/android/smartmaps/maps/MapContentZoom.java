/*
 * Keeps a single static map scale factor and decides, for each zoom request, whether to stretch
 * the drawn map by changing MAP_SCALE_MULTIPLE or to move the map layer to another zoom level.
 * Because all state is static, every instance and caller shares the same scale, lock and pinch
 * flags. During a pinch, quickZoom sets the pinch flag so that zoomIn and zoomOut only rescale.
 * finalizeQuickZoom must then clear that flag and either keep the stretch or turn it into whole
 * level steps. setZoom performs the real level change.
 */
package weltatra.android.smartmaps.maps;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

public class MapContentZoom {

	private static String TAG = "MapContentZoom";

	/**
	 * Current drawing scale. The three fields below are always recomputed together from the same
	 * factor.
	 */
	public static float MAP_SCALE_MULTIPLE = 1.0f;
	public static float MAP_SCALE_MULTIPLE_DEFAULT;
	public static float MAP_SCALE_MULTIPLE_MIN;
	public static float MAP_SCALE_MULTIPLE_MAX;
	protected static boolean mPinchZoom = false;
	protected static boolean mZoomLock;
	protected static boolean mHybridZoom;
	
	static {
		// Reads the stored flag and writes it back, so the bounds exist before any zoom call; the
		// lock starts off and hybrid zoom starts on.
		setMapMultipleScale(Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false));
		mZoomLock = false;
		mHybridZoom = true;
	}
	
	public static void setMapMultipleScale(boolean value) {
		Settings.setPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", value);
		// Example: with the flag set and a stored factor of 1.75, scale and default become 1.75,
		// minimum 0.875 and maximum 2^5 × 1.75 = 56. With the flag cleared they are 1, 1, 0.5 and
		// 32.
		float doubleSize = 1;
		if (value)
			doubleSize = Settings.getPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 1.75f);
		MAP_SCALE_MULTIPLE = 1.0f * doubleSize;
		MAP_SCALE_MULTIPLE_DEFAULT = MAP_SCALE_MULTIPLE;
		MAP_SCALE_MULTIPLE_MIN = 0.5f * doubleSize;
		MAP_SCALE_MULTIPLE_MAX = (float) (Math.pow(2, 5) * doubleSize);
	}
	
	public static void setMapMultipleScaleAero(boolean value) {
		// Same bounds as setMapMultipleScale, but the flag goes under a different key while the
		// factor is still read from KEY_B_MAP_MULTIPLE_SIZED.
		Settings.setPrefBoolean("VALUE_AERO_DOUBLE", value);
		float doubleSize = 1;
		if (value)
			doubleSize = Settings.getPrefFloat("KEY_B_MAP_MULTIPLE_SIZED", 1.75f);
		MAP_SCALE_MULTIPLE = 1.0f * doubleSize;
		MAP_SCALE_MULTIPLE_DEFAULT = MAP_SCALE_MULTIPLE;
		MAP_SCALE_MULTIPLE_MIN = 0.5f * doubleSize;
		MAP_SCALE_MULTIPLE_MAX = (float) (Math.pow(2, 5) * doubleSize);
	}
	
	public static void lockZoom(boolean value) {
		mZoomLock = value;
		// Any stretch is dropped to the default whether the lock is being set or cleared.
		MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_DEFAULT;
		A.getMapContent().afterZoomAction();
	}

	public static void hybridZoom(boolean value) {
		mHybridZoom = value;
		if(A.getMapContent() != null)
			A.getMapContent().afterZoomAction();
		else
			A.registerMapContent(new MapContent());
	}
	
	public static boolean isHybridZoomActive() {
		return mHybridZoom;
	}
	
	public static boolean isPinchZoomActive() {
		return mPinchZoom;
	}

	public static boolean isZoomLock() {
		return mZoomLock;
	}

	/**
	 * Factors below 1 become their reciprocal because zoomOut divides: 0.8 becomes 1.25, giving
	 * the same ×0.8 result. A factor of exactly 1 leaves the scale unchanged.
	 */
	public void quickZoom(float multip) {
		mPinchZoom = true;
		if (multip > 1.0f) {
			zoomIn(multip);
		} else {
			multip = 1.0f / multip;
			zoomOut(multip);
		}
	}

	public void finalizeQuickZoom() {
		// we are not doing zooming anymore
		
		// we want to finalize zoom
		if (mPinchZoom && mHybridZoom) {
			mPinchZoom = false;
			A.getMapContent().afterZoomAction();
			A.getMapContent().repaint();
			return;
		} 
		// Cleared before the level steps below, so that zoomIn and zoomOut take their
		// level-changing branches instead of rescaling again.
		mPinchZoom = false;
		
		// we should not zoom real, only fake
		if(mZoomLock) {
			A.getMapContent().afterZoomAction();
			A.getMapContent().repaint();
			return;
		}

		
		// we want finalize zoom
		if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_DEFAULT) {
			int count = 0;
			int zoomIn = 0;
			float change;
			// at most three steps
			do {
				count++;
				change = MAP_SCALE_MULTIPLE_DEFAULT * 1.5f;
				if (MAP_SCALE_MULTIPLE > change) {
					zoomIn++;
					MAP_SCALE_MULTIPLE /= change;
					continue;
				}

				change = MAP_SCALE_MULTIPLE_DEFAULT * 0.67f;
				if (MAP_SCALE_MULTIPLE < change) {
					zoomIn--;
					MAP_SCALE_MULTIPLE *= MAP_SCALE_MULTIPLE_DEFAULT * 1.5f;
					continue;
				}

				break;
			} while (count <= 2);

			if (zoomIn != 0) {
				for (int i = 0; i < zoomIn; i++)
					zoomIn();
				while (zoomIn < 0) {
					zoomIn++;
					zoomOut();
				}
			}

			// Rebuilds the bounds from the stored flag after the level changes, so no stretch
			// remains.
			boolean value = Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false);
			setMapMultipleScale(value);
			A.getMapContent().afterZoomAction();

			A.getMapContent().repaint();

		} else {
			if (isHybridZoomActive()) {
				boolean value = Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false);
				setMapMultipleScale(value);
				A.getMapContent().afterZoomAction();

				A.getMapContent().repaint();
			}
		}
	}

	/**
	 * Zoom in one step.
	 */
	public void zoomIn() {
		zoomIn(2f);
	}
	
	/**
	 * Zoom in multi times.
	 * 
	 * @param multi
	 *            scale factor
	 */
	protected void zoomIn(float multi) {
		// there is no map
		if (A.getMapContent() == null)
			return;
		
		// Under the lock the scale is clamped: with max 32, a scale of 20 × 2 = 40 becomes 32.
		// Once the scale sits at the cap, no repaint happens.
		if (mZoomLock) {
			if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MAX) {
				MAP_SCALE_MULTIPLE *= multi;
				if (MAP_SCALE_MULTIPLE > MAP_SCALE_MULTIPLE_MAX)
					MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MAX;
				A.getMapContent().repaint();
			}
		}

		// we are locked to fake zooming
		else if (mPinchZoom && mHybridZoom) {
			if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MAX) {
				MAP_SCALE_MULTIPLE *= multi;
				if (MAP_SCALE_MULTIPLE > MAP_SCALE_MULTIPLE_MAX)
					MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MAX;
				A.getMapContent().repaint();
			}
		}
		//  we are zooming with pinch
		else if (mPinchZoom) {
			// Pinch without hybrid zoom has no clamp.
			MAP_SCALE_MULTIPLE *= multi;
			A.getMapContent().repaint();
		}
		else if (A.getMapContent().getActualMapLayer().getZoomLevel() >= A.getMapContent().getActualMapLayer().getMaxZoomLevel()) {			
			// At the top level nothing changes while the double-size flag is set; otherwise the
			// stretch resets to 1.0.
			if(Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false))
				return;
			MAP_SCALE_MULTIPLE = 1.0f;
			A.getMapContent().repaint();
		}
		else if (A.getMapContent().getActualMapLayer().getZoomLevel() < A.getMapContent().getActualMapLayer().getMaxZoomLevel()) {
			// The stretch resets unless the double-size flag is set; the level then moves one step
			// in.
			if(!Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false))
				MAP_SCALE_MULTIPLE = 1.0f;
			setZoom(A.getMapContent().getActualMapLayer().getNextZoomInLevel());
		}
	}

	/**
	 * Zoom out one step.
	 */
	public void zoomOut() {
		zoomOut(2f);
	}

	/**
	 * Zoom out multi times.
	 * 
	 * @param multi
	 *            scale factor
	 */
	protected void zoomOut(float multi) {
		// there is no map
		if (A.getMapContent() == null)
			return;
		
		// Mirror of zoomIn: divides by the factor, clamps at the minimum, and uses the minimum
		// level and the next zoom-out level.
		if (mZoomLock) {
			if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MIN) {
				MAP_SCALE_MULTIPLE /= multi;
				if (MAP_SCALE_MULTIPLE < MAP_SCALE_MULTIPLE_MIN)
					MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MIN;
				A.getMapContent().repaint();
			}
		}

		// we are locked to fake zooming
		else if(mPinchZoom && mHybridZoom) {
			if (MAP_SCALE_MULTIPLE != MAP_SCALE_MULTIPLE_MIN) {
				MAP_SCALE_MULTIPLE /= multi;
				if (MAP_SCALE_MULTIPLE < MAP_SCALE_MULTIPLE_MIN)
					MAP_SCALE_MULTIPLE = MAP_SCALE_MULTIPLE_MIN;
				A.getMapContent().repaint();
			}
		}
		//  we are zooming with pinch
		else if(mPinchZoom) {
			MAP_SCALE_MULTIPLE /= multi;
			A.getMapContent().repaint();
		}
		else if(A.getMapContent().getActualMapLayer().getZoomLevel() <= A.getMapContent().getActualMapLayer().getMinZoomLevel()) {			
			if(Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false))
				return;
			MAP_SCALE_MULTIPLE = 1.0f;
			A.getMapContent().repaint();
		}
		else if(A.getMapContent().getActualMapLayer().getZoomLevel() > A.getMapContent().getActualMapLayer().getMinZoomLevel()) {
			if(!Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false))
				MAP_SCALE_MULTIPLE = 1.0f;
			setZoom(A.getMapContent().getActualMapLayer().getNextZoomOutLevel());
		}
	}

	public static void setZoom(int zoom) {
		try {
			// we need clear tiles first
			A.getTileCache().clearCache();

			// first of all disable initialize state
			A.getMapItemManager().disableInitializeState();

			// set the new zoom level directly
			A.getMapContent().getActualMapLayer().setZoomLevelAbsolute(zoom);

			// Without a parent, the level is still set, but no move or repaint happens here.
			if (A.getMapContent().getParent() != null) {
				A.getMapContent().getParent().moveMapContent(false, 0f, 0f);
				A.getMapContent().repaint();
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so any steps that already ran stay in effect.
			Logger.e(TAG, "setZoom(" + zoom + ")", e);
		}
	}
}
