/*
 * Draws the platform horizontal progress bar with a text label on top that slides between the left
 * and right edges depending on the drawable's level. A level below 4000 sends the text right, and
 * a level above 6000 sends it back left. A ScrollAnimation provides the eased position, and the
 * drawable runs itself every 50 ms through scheduleSelf to advance it and redraw until the
 * animation ends. The text is drawn at full opacity while pressed or focused and at half opacity
 * otherwise.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.animation.AnimationUtils;

import weltatra.android.smartmaps.utils.Images;

public class SeekBarAnimatedTextDrawable extends Drawable implements Runnable {
	private static final long DELAY = 50; // msecs
	
	private Drawable mProgress;
	private Paint mPaint, mOutlinePaint;
	
	private String mText;
	private boolean mActive;
	private ScrollAnimation mAnimation;
	private float mTextXScale;
	/**
	 * The direction of the last slide: 1 toward the right, -1 toward the left, 0 before any slide.
	 * It keeps a new animation from restarting on every level change.
	 */
	private int mDelta;
	
	public SeekBarAnimatedTextDrawable(String text, boolean newMessage) {
		mProgress = Images.getImageD(android.R.drawable.progress_horizontal);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setTextSize(16f);
		mPaint.setColor(Color.BLACK);

		mOutlinePaint = new Paint(mPaint);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3f);
		mOutlinePaint.setColor(0xBBFFC300);		
		mOutlinePaint.setMaskFilter(new BlurMaskFilter(1f, BlurMaskFilter.Blur.NORMAL));
		
		mText = text;
		// A new message starts with its text at the right end, and any other message starts at the
		// left.
		mTextXScale = newMessage ? 1f : 0f;
		mAnimation = new ScrollAnimation();
	}
	
	public void setText(String text) {
		mText = text;
		invalidateSelf();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		mProgress.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	static final int[] STATE_FOCUSED = { android.R.attr.state_focused };

	@Override
	public boolean isStateful() {
		return true;
	}
	
	@Override
	protected boolean onStateChange(int[] state) {
		boolean focused = StateSet.stateSetMatches(STATE_FOCUSED, state);
		boolean pressed = StateSet.stateSetMatches(STATE_PRESSED, state);
		// Either pressed or focused counts as active, which switches the text alpha from 127 to
		// 255 in draw.
		mActive = pressed | focused;
		invalidateSelf();
		return false;
	}	
	
	@Override
	protected boolean onLevelChange(int level) {
		//Schedule the animation
		if (level < 4000 && mDelta <= 0) {
			mDelta  = 1;
			mAnimation.startScrolling(mTextXScale, 1);
			scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
		} else if (level > 6000 && mDelta >= 0) {
			mDelta = -1;
			mAnimation.startScrolling(mTextXScale, 0);
			scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
		}
		
		// Returning the progress drawable's result lets the view redraw when the bar's level
		// changes.
		return mProgress.setLevel(level);
	}
	
	@Override
	public void draw(Canvas canvas) {
		mProgress.draw(canvas);
		
		//Update the animation
		if (mAnimation.hasStarted() && ! mAnimation.hasEnded()) {
			mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
			mTextXScale = mAnimation.getCurrent();
		}
		
		Rect bounds = getBounds();
		
		// The text slides inside a 6 px margin on each side. With a width of 200 and text 60 px
		// wide, x runs from 6 at scale 0 to 6 + (200 - 60 - 12) = 134 at scale 1.
		final float xTrans = 6 + (mTextXScale * 
					(bounds.width() - mOutlinePaint.measureText(mText) - 6 - 6));
		final float yTrans = (bounds.height() + mPaint.getTextSize()) / 2;
		mOutlinePaint.setAlpha(mActive ? 255 : 127);
		mPaint.setAlpha(mActive ? 255 : 127);
		// The blurred outline is drawn first, so the solid fill ends up on top of it.
		canvas.drawText(mText, xTrans, yTrans, mOutlinePaint);
		canvas.drawText(mText, xTrans, yTrans, mPaint);
	}
	
	@Override
	public void run() {
		mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
		mTextXScale = mAnimation.getCurrent();
		if (! mAnimation.hasEnded()) {
			scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
		}

		invalidateSelf();
	}
}
