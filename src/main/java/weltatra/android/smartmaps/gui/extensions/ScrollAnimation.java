package weltatra.android.smartmaps.gui.extensions;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/** This Animation changes the 'mCurrent' value from mFrom to mTo over the course
 *  of DURATION millis. This is all done using an interpolator so that it looks
 *  nice.
 * 
 */
class ScrollAnimation extends Animation {
	private static final long DURATION = 750; //msecs
	
	private float mFrom, mTo;
	private float mCurrent;
	
	public ScrollAnimation() {
		super();
		setDuration(DURATION);
		setInterpolator(new DecelerateInterpolator());
	}
	
	/**
	 * Callers pass the current position as from, so a reversal mid-way does not jump.
	 */
	public void startScrolling(float from, float to) {
		mFrom = from;
		mTo = to;
		startNow();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// Nothing is attached to a view. The owner must call getTransformation and then read
		// getCurrent. interpolatedTime runs from 0 to 1, already decelerated.
		mCurrent = mFrom + (mTo - mFrom) * interpolatedTime;
	}
	
	public float getCurrent() {
		return mCurrent;
	}
}
