/*
 * Lets the user reorder list rows by dragging and reports each move to a listener. A press to the
 * right of a row's handle view makes onInterceptTouchEvent copy that row into a bitmap and show it
 * in a separate window that ignores touches. onTouchEvent then moves that window with the finger,
 * turns the finger position into a target position, calls drag on each change and scrolls the list
 * when the finger is near the top or bottom. On release or cancel it removes the window and calls
 * drop. Dragging needs a listener from setDragAndDropListener, and a non-null mDragView marks a
 * drag in progress.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.utils.Logger;

public class TouchListView extends ListView {
    private static final String TAG = "TouchListView";
    private Context mContext;

    private View mDragView;
    private GestureDetector mGestureDetector;

    /**
     * Raw screen y minus list-local y at the press, added to list coordinates to place the
     * floating window on screen; e.g. raw 500 and local 300 give 200.
     */
    private int mCoordOffset;
    private int mDragPos; // which item is being dragged
    private int mFirstDragPos; // where was the dragged item originally
    private int mDragPoint; // at what offset inside the item did the user
							// grab it
    private int mDragViewHeight;
    /**
     * Scroll thresholds in list coordinates: above mUpperBound or below mLowerBound the list
     * scrolls during a drag.
     */
    private int mUpperBound;
    private int mLowerBound;
    /**
     * List height captured when the drag starts; the scroll zones and the scroll reference point
     * are derived from it.
     */
    private int mHeight;
    /**
     * Scratch rectangle shared by several methods, so its contents are only meaningful right after
     * the call that fills it.
     */
    private Rect mTempRect = new Rect();
    /**
     * Snapshot shown in the floating window; it is recycled when replaced or when dragging stops.
     */
    private Bitmap mDragBitmap;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private DragAndDropListener mDnDListener;

    /** Callbacks for drag and drop of list items */
    public interface DragAndDropListener {
	/** Drag this specified position to new Position */
	public void drag(int from, int to);

	/** Drop this Item with specified position */
	public void drop(int from, int to);

	/** Remove this item from position */
	public void remove(int pos);
    }

    public TouchListView(Context context) {
	super(context);
	mContext = context;
    }

    public TouchListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	mContext = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	// Without a listener the list behaves as a plain ListView.
	if (mDnDListener != null) {
	    final int action = ev.getAction();
	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int itemnum = pointToPosition(x, y);
		if (itemnum == AdapterView.INVALID_POSITION) {
		    break;
		}
		// Child index is adapter position minus first visible position; the cast requires rows to
		// be ViewGroups.
		ViewGroup item = (ViewGroup) getChildAt(itemnum
			- getFirstVisiblePosition());

		mDragPoint = y - item.getTop();
		mCoordOffset = ((int) ev.getRawY()) - y;
		View dragHandle = item
			.findViewById(R.id.layoutIconedListAdapterImageView02);
		// A drag starts only when the press x lies right of the left edge of the handle's global
		// visible rectangle.
		dragHandle.getGlobalVisibleRect(mTempRect);
		// The dragHandle might match the entire bounds of the item, so
		// we
		// need
		// to restrict the hittable area.

		if (x > mTempRect.left) {
		    mDragViewHeight = item.getHeight();
		    item.setDrawingCacheEnabled(true);
		    // Create a copy of the drawing cache so that it does not
		    // get
		    // recycled
		    // by the framework when the list tries to clean up memory
		    Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

		    mWindowParams = new WindowManager.LayoutParams();
		    mWindowParams.gravity = Gravity.TOP;
		    mWindowParams.x = 0;
		    mWindowParams.y = item.getTop() + mCoordOffset;

		    mWindowParams.height = mDragViewHeight;
		    mWindowParams.width = item.getWidth();
		    // The window is not touchable, so later touch events still reach the list;
		    // layout-in-screen lets y be a screen coordinate.
		    mWindowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		    mWindowParams.format = PixelFormat.TRANSLUCENT;
		    mWindowParams.windowAnimations = 0;

		    ImageView v = new ImageView(mContext);
		    v.setBackgroundColor(Color.TRANSPARENT);
		    v.setImageBitmap(bitmap);
		    // The previous drag's snapshot is freed before the new one takes its place.
		    if (mDragBitmap != null)
			mDragBitmap.recycle();
		    mDragBitmap = bitmap;

		    mWindowManager = (WindowManager) mContext
			    .getSystemService(Context.WINDOW_SERVICE);
		    mWindowManager.addView(v, mWindowParams);
		    mDragView = v;

		    mDragPos = itemnum;
		    mFirstDragPos = mDragPos;
		    mHeight = getHeight();
		    // The bounds are widened to include the press point, so a press already inside a
		    // scroll zone does not scroll at once; e.g. height 900 and press y 100 give upper 100
		    // and lower 600.
		    mUpperBound = Math.min(y, mHeight / 3);
		    mLowerBound = Math.max(y, mHeight * 2 / 3);
		    // Returning false keeps the gesture with the list; a non-null mDragView then makes
		    // onTouchEvent run the drag.
		    return false;
		}

		// A press left of the handle clears mDragView, so onTouchEvent ignores this gesture.
		mDragView = null;
		break;
	    }
	}
	return super.onInterceptTouchEvent(ev);
    }

    /* 获取指定坐标可以获取到的item index */
    private int myPointToPosition(int x, int y) {
	Rect mRekt = mTempRect;
	int count = getChildCount();
	for (int i = count - 1; i >= 0; i--) {
	    final View child = getChildAt(i);
	    child.getHitRect(mRekt);
	    if (mRekt.contains(x, y)) {
		return getFirstVisiblePosition() + i;
	    }
	}
	return -1;
    }

    /**
     * Once the finger moves into the middle third, each bound returns to its normal third; e.g.
     * with height 900, an upper bound of 100 becomes 300 when y reaches 300.
     */
    private void adjustScrollBounds(int y) {
	if (y >= mHeight / 3) {
	    mUpperBound = mHeight / 3;
	}
	if (y <= mHeight * 2 / 3) {
	    mLowerBound = mHeight * 2 / 3;
	}
    }

    /*
     * restore size and visibility for all list items
     */
    private void unExpandViews(boolean deletion) {
	// Walks the children by index; on the first null child it optionally resets the adapter,
	// keeping the scroll position, then lays out again and retries that index, stopping only if it
	// is still null.
	for (int i = 0;; i++) {
	    View v = getChildAt(i);
	    if (v == null) {
		if (deletion) {
		    // HACK force update of mItemCount
		    int position = getFirstVisiblePosition();
		    int y = getChildAt(0).getTop();
		    setAdapter(getAdapter());
		    setSelectionFromTop(position, y);
		}
		// end hack
		layoutChildren(); // force children to be recreated where
				  // needed
		v = getChildAt(i);
		if (v == null) {
		    break;
		}
	    }
	    ViewGroup.LayoutParams params = v.getLayoutParams();
	    params.height = mDragViewHeight;
	    v.setLayoutParams(params);
	    v.setVisibility(View.VISIBLE);
	}
    }

    /* Sets every visible child to the dragged item's height
     * and makes it visible.                                             */
    private void doExpansion() {
	int childnum = mDragPos - getFirstVisiblePosition();
	if (mDragPos > mFirstDragPos) {
	    childnum++;
	}

	Logger.d(TAG, "doExpansion(), "+mDragPos+", "+mFirstDragPos+", "+getFirstVisiblePosition()+", "+childnum);
	View first = getChildAt(mFirstDragPos - getFirstVisiblePosition());

	for (int i = 0;; i++) {
	    View vv = getChildAt(i);
	    if (vv == null) {
		break;
	    }
	    int height = mDragViewHeight;

	    ViewGroup.LayoutParams params = vv.getLayoutParams();
	    params.height = height;
	    vv.setLayoutParams(params);
	    vv.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	if (mGestureDetector != null) {
	    mGestureDetector.onTouchEvent(ev);
	}

	// While a drag is active every event is consumed, so the list's own scrolling and clicks do
	// not run.
	if (mDnDListener != null && mDragView != null) {
	    int action = ev.getAction();
	    switch (action) {
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
		Rect r = mTempRect;
		mDragView.getDrawingRect(r);
		stopDragging();

		// drop is reported only for a target inside 0..getCount()-1.
		if (mDragPos >= 0 && mDragPos < getCount()) {
		    mDnDListener.drop(mFirstDragPos, mDragPos);
		}
		unExpandViews(false);
		break;

	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_MOVE:
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		dragView(x, y);
		// The target is taken from a point half a row above the floating row's top; e.g. y 400,
		// grab offset 20 and row height 100 give 330, and the row at 330 plus one is the target. A
		// miss gives -1 + 1 = 0.
		int itemnum = y - mDragPoint - mDragViewHeight / 2;

		itemnum = myPointToPosition(0, itemnum) + 1;
		if (y - mDragPoint - mDragViewHeight / 2 < 0) {
		    itemnum = 0;
		}
		Logger.d(TAG, x+", "+y+", "+itemnum+", "+mDragPos+", "+(y - mDragPoint - mDragViewHeight / 2)+", "+myPointToPosition(0, y - mDragPoint - mDragViewHeight / 2));
		if (itemnum >= 0) {
		    // The initial down always reports, later moves report only when the target changes.
		    if (action == MotionEvent.ACTION_DOWN
			    || itemnum != mDragPos) {
			mDnDListener.drag(mDragPos, itemnum);
			mDragPos = itemnum;
			doExpansion();
		    }
		    int speed = 0;
		    adjustScrollBounds(y);
		    // Speed is 16 beyond the midpoint between the bound and the edge, otherwise 4; e.g.
		    // height 900 and lower bound 600 give 16 for y over 750 and 4 from 601 to 750.
		    if (y > mLowerBound) {
			// scroll the list up a bit
			speed = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
		    } else if (y < mUpperBound) {
			// scroll the list down a bit
			speed = y < mUpperBound / 2 ? -16 : -4;
		    }
		    if (speed != 0) {
			// Scrolling moves the row at mid-height up or down by speed pixels with
			// setSelectionFromTop.
			int ref = pointToPosition(0, mHeight / 2);
			if (ref == AdapterView.INVALID_POSITION) {
			    // we hit a divider or an invisible view, check
			    // somewhere else
			    ref = pointToPosition(0, mHeight / 2 + getDividerHeight() + 64);
			}
			View v = getChildAt(ref - getFirstVisiblePosition());
			if (v != null) {
			    int pos = v.getTop();
			    setSelectionFromTop(ref, pos - speed);
			}
		    }
		}
		break;
	    }
	    return true;
	}
	return super.onTouchEvent(ev);
    }

    private void dragView(int x, int y) {
	// only the vertical position follows the finger
	mWindowParams.y = y - mDragPoint + mCoordOffset;
	mWindowManager.updateViewLayout(mDragView, mWindowParams);

    }

    /**
     * The image is detached from the view before its bitmap is recycled.
     */
    private void stopDragging() {
	WindowManager wm = (WindowManager) mContext
		.getSystemService(Context.WINDOW_SERVICE);
	wm.removeView(mDragView);
	((ImageView) mDragView).setImageDrawable(null);
	mDragView = null;
	if (mDragBitmap != null) {
	    mDragBitmap.recycle();
	}
	mDragBitmap = null;
    }

    /**
     * Passing null turns dragging off.
     */
    public void setDragAndDropListener(DragAndDropListener l) {
	mDnDListener = l;
    }
}
