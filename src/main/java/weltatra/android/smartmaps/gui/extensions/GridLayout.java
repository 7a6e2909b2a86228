/*
 * Lays children out in a fixed grid of equal cells, filling row by row in child order. The column
 * and row counts come from styled attributes, where each defaults to 1, or from the constructor or
 * setItemsCount. onMeasure divides the padded size into cells, measures every child to exactly one
 * cell and stores the cell size in fields. onLayout reads those fields, so it relies on a measure
 * pass having run first. The same counts give each child its grid position for layout animations.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import weltatra.android.smartmaps.R;

public class GridLayout extends ViewGroup {
    private int mNumColumns;
    private int mNumRows;
    private int mColumnWidth;
    private int mRowHeight;

    /**
     * Chains through the attribute constructor, which sets both counts to 1 because there are no
     * attributes, then overrides them with the given counts.
     */
    public GridLayout(Context context, int mNumColumns, int mNumRows) {
        this(context, null);
		this.mNumColumns = mNumColumns;
		this.mNumRows = mNumRows;

    }
    
    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout,
                defStyle, 0);
        // Styleable index 0 is read as the column count and index 1 as the row count, each falling
        // back to 1.
        mNumColumns = a.getInt(0, 1);
        mNumRows = a.getInt(1, 1);
        a.recycle();
    }

    /**
     * Does not request a new layout, so the counts apply at the next measure. Both must be
     * positive, because they are used as divisors in onMeasure and
     * attachLayoutAnimationParameters.
     */
    public void setItemsCount(int column, int row) {
		this.mNumColumns = column;
		this.mNumRows = row;
	}
    
    public int getNumColumns() {
        return mNumColumns;
    }

    public int getNumRows() {
        return mNumRows;
    }
    
    protected void attachLayoutAnimationParameters(View child,
            LayoutParams params, int index, int count) {
        GridLayoutAnimationController.AnimationParameters animationParams =
            (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;

        if (animationParams == null) {
            animationParams = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = animationParams;
        }
        
        animationParams.count = count;
        animationParams.index = index;
        animationParams.columnsCount = mNumColumns;
        animationParams.rowsCount = mNumRows;

        // With 3 columns, index 7 gives column 7 % 3 = 1 and row 7 / 3 = 2. The row count is not
        // used to wrap, so children past columns × rows fall below the last row.
        animationParams.column = index % mNumColumns;
        animationParams.row = index / mNumColumns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Cell size is derived from the given size, so an unbounded dimension has nothing to
        // divide.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("GridLayout cannot have UNSPECIFIED dimensions");
        }
        
        // Example: width 300, padding 10 on each side, 4 columns gives (300 - 20) / 4 = 70. Any
        // integer remainder is left empty at the right or bottom.
        final int columnWidth = (widthSize - getPaddingLeft() - getPaddingRight()) / mNumColumns;
        final int rowHeight = (heightSize - getPaddingTop() - getPaddingBottom()) / mNumRows;
        
        mColumnWidth = columnWidth;
        mRowHeight = rowHeight;
        
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }

        // Reports the full given size even in AT_MOST mode, not the size of the children.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int columnCount = mNumColumns;
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int columnWidth = mColumnWidth;
        final int rowHeight = mRowHeight;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int visibility = child.getVisibility();
            // Position comes from the child index i, so a GONE child still holds its cell and
            // leaves a gap.
            if (visibility != GONE) {
                final int col = i % columnCount;
                final int row = i / columnCount;
                // Example: column 2 with cell width 70 and left padding 10 gives a left edge at 2
                // × 70 + 10 = 150.
                final int childLeft = col * columnWidth + paddingLeft;
                final int childTop = row * rowHeight + paddingTop;
                child.layout(childLeft, childTop,
                             childLeft + child.getMeasuredWidth(),
                             childTop + child.getMeasuredHeight());
            }
        }
    }
}
