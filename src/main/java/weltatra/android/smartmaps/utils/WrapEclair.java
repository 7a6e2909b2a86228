/*
 * Wraps multi-touch MotionEvent calls and turns a two-finger gesture into pan, rotation and
 * finger-distance values. motionEventHandle keeps the previous finger positions and the running
 * rotation in static fields, so each gesture needs a POINTER_DOWN event to reset them before its
 * move events. printMotionEvent only logs an event.
 */
package weltatra.android.smartmaps.utils;

import android.view.MotionEvent;

import weltatra.android.smartmaps.maps.MapScreenViewSettings;

/**
 * Wrapper for Android Eclair multi-touch MotionEvent methods
 */
public class WrapEclair {
	
	/** Tag for logger */
	private static final String TAG = "WrapEclair";
	private static float lastX0;
	private static float lastX1;
	private static float lastY0;
	private static float lastY1;
	/**
	 * Rotation in radians summed over the gesture, starting from the map's current rotation.
	 */
	private static double accumulated;
	private static double lastAngle;
	
	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
	
	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
	
	/**
	 * Returns {dx, dy, rotation in degrees, finger distance}; dx and dy are the movement of the
	 * two fingers' midpoint since the last call with the sign reversed, e.g. x moving from 100 and
	 * 200 to 110 and 210 gives (300 - 320) / 2 = -10.
	 */
	public static float[] motionEventHandle(MotionEvent event) {
		float[] data = new float[4];
		
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			// 57.29578 is degrees per radian, so the map's current rotation is converted to
			// radians and the gesture continues from it.
			accumulated = MapScreenViewSettings.getRotateDegree() / 57.29578f;
			lastAngle = Math.atan2(x1-x0, y1-y0);
		} else {
			data[0] = (lastX0 + lastX1 - x0 - x1) / 2;
			data[1] = (lastY0 + lastY1 - y0 - y1) / 2;
			
			double alpha = Math.atan2(x1-x0, y1-y0);
			// Only the angle change since the last event is added to the running total.
			accumulated += alpha - lastAngle;
			lastAngle = alpha;
			data[2] = (float)(accumulated * 57.295780181884765625);
		}
		lastX0 = x0;
		lastY0 = y0;
		lastX1 = x1;
		lastY1 = y1;
		float distancex = (lastX0 - lastX1);
		float distancey = (lastY0 - lastY1);
		// Straight-line distance between the two fingers, e.g. (0,0) and (3,4) give 5.
		data[3] = (float)Math.sqrt(distancex * distancex + distancey * distancey);
		return data;
	}
	
	/** Show an event in the LogCat view, for debugging */
	public static void printMotionEvent(final MotionEvent event) {
	String names[] = { "DOWN" , "UP" ,
	"MOVE" , "CANCEL" ,
	"OUTSIDE" , "POINTER_DOWN" ,
	"POINTER_UP" , "7?" ,
	"8?" , "9?" };
	StringBuilder sb = new StringBuilder();
	final int action = event.getAction();
	final int actionCode = action & MotionEvent.ACTION_MASK;
	sb.append("event ACTION_" ).append(names[actionCode]);
	if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	|| actionCode == MotionEvent.ACTION_POINTER_UP) {
	// For pointer down or up, the bits above ACTION_POINTER_ID_SHIFT hold the index of the pointer
	// that changed.
	sb.append("(pid " ).append(
	action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	sb.append(")" );
	}
	sb.append("[" );
	for (int i = 0; i < getPointerCount(event); i++) {
	sb.append("#" ).append(i);
	sb.append("(pid " ).append(event.getPointerId(i));
	sb.append(")=" ).append((int) event.getX(i));
	sb.append("," ).append((int) event.getY(i));
	if (i + 1 < getPointerCount(event))
	sb.append(";" );
	}
	sb.append("]" );
	Logger.d(TAG, sb.toString());
	}	
}
