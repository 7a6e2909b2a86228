/*
 * A self-drawn menu button: onDraw paints a solid background, optional edge borders, one drawable
 * placed centre, left, top or bottom, an optional hint in the top-right corner and one line of
 * text. A static initialiser reads the show-style preference and screen category once and fills
 * the shared row and icon heights and, through setColor, the shared colours. Callers set text,
 * image and borders, then call initialize(...), which copies the pressed or unpressed colours into
 * the paints; for TYPE_BUTTON, dispatchTouchEvent calls it on touch down and up. onMeasure takes a
 * size from a screen percentage, exact pixels or the text and image extent.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class MenuButton extends View {
	
	private static final String TAG = "SmButton";

	// my types
	public static final int TYPE_EMPTY = 0;
	/**
	 * Only TYPE_BUTTON follows touches; TYPE_EMPTY always gets the unpressed colours in
	 * initialize, and TYPE_TOGGLE_BUTTON switches colours only through explicit initialize calls.
	 */
	public static final int TYPE_BUTTON = 1;
	public static final int TYPE_TOGGLE_BUTTON = 2;
	
	/**
	 * Set once in the static block; both stay 0 when the screen category is outside 0–4 or the
	 * style is not "0", "1" or "2", and ICON_HEIGHT is 0 for style "1".
	 */
	public static int ROW_HEIGHT;
	public static int ICON_HEIGHT;
	public static final int DEFAULT_PADDING;
	
	private static final int DEFAULT_SIZE_BETWEEN_IMG_TEXT;
	
	
	/**
	 * Read by the three-argument setButton: "0" shows the image only, "1" the title only, "2" the
	 * title with the image above it.
	 */
	protected static String SHOW_STYLE;
	
	static {
		// get current show state
		SHOW_STYLE = Settings.getPrefString("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "2");
		Logger.d(TAG, "STYLE:" + SHOW_STYLE + ", SCREEN:" + Utils.getScreenCategory());

		// row and icon heights by screen category
		switch (Utils.getScreenCategory()) {
			// Categories 0–2 use fixed pixel values; categories 3 and 4 convert the same style
			// values from dp through Utils.getDpPixels.
			case 0:
				if (SHOW_STYLE.equals("0")) {
					ROW_HEIGHT = 35;
					ICON_HEIGHT = 30;
				} else if (SHOW_STYLE.equals("1")) {
					ROW_HEIGHT = 30;
					ICON_HEIGHT = 0;
				} else if (SHOW_STYLE.equals("2")) {
					ROW_HEIGHT = 50;
					ICON_HEIGHT = 30;
				}
				break;
			case 1:
				if (SHOW_STYLE.equals("0")) {
					ROW_HEIGHT = 50;
					ICON_HEIGHT = 40;
				} else if (SHOW_STYLE.equals("1")) {
					ROW_HEIGHT = 40;
					ICON_HEIGHT = 0;
				} else if (SHOW_STYLE.equals("2")) {
					ROW_HEIGHT = 60;
					ICON_HEIGHT = 40;
				}
				break;
			case 2:
				if (SHOW_STYLE.equals("0")) {
					ROW_HEIGHT = 70;
					ICON_HEIGHT = 50;
				} else if (SHOW_STYLE.equals("1")) {
					ROW_HEIGHT = 50;
					ICON_HEIGHT = 0;
				} else if (SHOW_STYLE.equals("2")) {
					ROW_HEIGHT = 90;
					ICON_HEIGHT = 50;
				}
				break;
			case 3:
				if (SHOW_STYLE.equals("0")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(50);
					ICON_HEIGHT = (int) Utils.getDpPixels(40);
				} else if (SHOW_STYLE.equals("1")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(40);
					ICON_HEIGHT = 0;
				} else if (SHOW_STYLE.equals("2")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(60);
					ICON_HEIGHT = (int) Utils.getDpPixels(40);
				}
				break;
			case 4:
				if (SHOW_STYLE.equals("0")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(50);
					ICON_HEIGHT = (int) Utils.getDpPixels(40);
				} else if (SHOW_STYLE.equals("1")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(40);
					ICON_HEIGHT = 0;
				} else if (SHOW_STYLE.equals("2")) {
					ROW_HEIGHT = (int) Utils.getDpPixels(60);
					ICON_HEIGHT = (int) Utils.getDpPixels(40);
				}
				break;
		}
		
		// The colour fields declared below have no initialisers, so the values setColor stores
		// here are kept and are ready before any constructor copies COLOR_NOT_SELECTED.
		setColor();
		setShowStyle();

		DEFAULT_PADDING = (int) Utils.getDpPixels(3);
		DEFAULT_SIZE_BETWEEN_IMG_TEXT = (int) Utils.getDpPixels(3);
	}
	
	public static int COLOR_NOT_SELECTED;
	private static int COLOR_SELECTED;
	private static int COLOR_NOT_SELECTED_LIGHT;
	private static int COLOR_SELECTED_LIGHT;
	public static int COLOR_TEXT_SELECTED;
	public static int COLOR_TEXT_NOT_SELECTED;
	
	/**
	 * Text colours follow the brightness of the unpressed colour: an RGB sum above 382, about half
	 * of 3×255, gives black unpressed and white pressed text, e.g. 200,200,200 sums to 600, so the
	 * text is black; otherwise they swap. Existing buttons pick up new values only on their next
	 * initialize call.
	 */
	public static void setColor() {
		COLOR_NOT_SELECTED = Settings.getColorButtons();
		COLOR_SELECTED = Settings.getColorButtonsSelected();
		COLOR_NOT_SELECTED_LIGHT = Settings.getColorButtonsLight();
		COLOR_SELECTED_LIGHT = Settings.getColorButtonsLightSelected();
		
		if (Color.red(COLOR_NOT_SELECTED) + Color.green(COLOR_NOT_SELECTED) + 
				Color.blue(COLOR_NOT_SELECTED) > 382) { 
			COLOR_TEXT_NOT_SELECTED = Color.BLACK;
			COLOR_TEXT_SELECTED = Color.WHITE;
		} else {
			COLOR_TEXT_NOT_SELECTED = Color.WHITE;
			COLOR_TEXT_SELECTED = Color.BLACK;
		} 
	}
	
	/**
	 * Affects only setButton calls made afterwards; buttons already set up keep their layout.
	 */
	public static void setShowStyle() {
		SHOW_STYLE = Settings.getPrefString("KEY_S_MAIN_MENU_SHOW_BUTTONS_STYLE", "2");
	}
	
	private int type;
	private int mBackgroundColor;
	private boolean mBackgroundLight;
	/**
	 * Integer.MIN_VALUE marks "no fixed colour"; any other value, stored by setBackgroundColor,
	 * replaces the pressed and unpressed background in onDraw.
	 */
	private int mBackgroundFixedColor;
	
	private Paint mTextPaint, mTextHintPaint;
	private String mTextHint, mText;

	/**
	 * Chooses which branch of onDraw places img and whether measureHeight counts the image; it
	 * stays POSITION_NONE until one of the image setters runs.
	 */
	private int imgPosition;
	private static final int POSITION_NONE = -1;
	private static final int POSITION_CENTER = 0;
	private static final int POSITION_TOP = 1;
	private static final int POSITION_LEFT = 2;
	private static final int POSITION_BOTTOM = 3;
	private static final int POSITION_RIGHT = 4;
	
	/**
	 * Resource id of the current img, or 0 when the image was given as a Drawable; the int setters
	 * compare against it to skip repeated loads.
	 */
	private int image;
	private Drawable img;
	/**
	 * -1 until onDraw first computes the drawn image size; every image setter resets it to -1.
	 */
	private int imgSize;
	
	private int mBorderWidth, mBorderWidthHalf;
	private Paint mBorderPaint;
	private boolean mBorderTop, mBorderLeft, mBorderBottom, mBorderRight;
	
	private boolean statePressed;
	
	/**
	 * A value of 0 means "not set", and onMeasure then falls back to the MeasureSpec.
	 */
	private int sizePercentX = 0;
	private int sizeExactX = 0;
	private int sizePercentY = 0;
	private int sizeExactY = 0;
	
	public int quickActionValue;
	
	/**
	 * Standard menu button constructor
	 * @param context
	 */
	public MenuButton(Context context, int buttonType) {
		super(context);
		type = buttonType;
		
		// Copies the static colour as it is at construction time; later setColor calls reach this
		// button only through initialize.
		mBackgroundColor = COLOR_NOT_SELECTED;
		mBackgroundLight = false;
		mBackgroundFixedColor = Integer.MIN_VALUE;
        
        imgPosition = POSITION_NONE;

        statePressed = false;
        
        // init creates mTextPaint, which the setters and initialize use, so it runs last in each
        // constructor.
        init();
	}
	
	/**
	 * Needed by the Android View
	 * @param context
	 * @param attrs
	 */
	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		type = TYPE_EMPTY;
		
		mBackgroundColor = COLOR_NOT_SELECTED;
		mBackgroundLight = false;
		mBackgroundFixedColor = Integer.MIN_VALUE;
        
        imgPosition = POSITION_NONE;
        
        statePressed = false;
        
        init();
	}
	
	/**
	 * Needed by the Android View
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		type = TYPE_EMPTY;
		
		mBackgroundColor = COLOR_NOT_SELECTED;
		mBackgroundLight = false;
		mBackgroundFixedColor = Integer.MIN_VALUE;
        
        imgPosition = POSITION_NONE;

        statePressed = false;
        
        init();
	}
	
	/**
	 * Internal initialisation
	 */
	private void init() {
		// set text paint features
		mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Utils.getTextSize(0));
        
        // set padding
        setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
        
        mText = "";
        // The -1 sentinel makes measureHeight use the drawable's intrinsic height until onDraw
        // sets a real size.
        imgSize = -1;
	}
	
	public void setButtonType(int buttonType) {
		type = buttonType;
	}
	
	public void setBackgroundLightStyle(boolean lightStyle) {
		mBackgroundLight = lightStyle;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Stores the colour instead of passing it to View, because onDraw paints the whole canvas
		// with its own background first.
		mBackgroundFixedColor = color;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setTextStyle(int size, Paint.Align align) {
		// The size also feeds the image shrink in onDraw and the text height in measureHeight.
		mTextPaint.setTextSize(size);
		mTextPaint.setTextAlign(align);
	}
	
	public void setTextStyle(int size, Paint.Align align, Typeface tf) {
		setTextStyle(size, align);
		mTextPaint.setTypeface(tf);
	}
	
	public void setTextHint(String text) {
		// The hint paint is created lazily; whether it exists decides both that onDraw draws the
		// hint and that the text is not halved toward the vertical centre.
		if (mTextHintPaint == null) {
			mTextHintPaint = new Paint();
	        mTextHintPaint.setAntiAlias(true);
	        mTextHintPaint.setTextSize(Utils.getTextSize(0));
	        mTextHintPaint.setTextAlign(Paint.Align.RIGHT);
		}
		mTextHint = text;
	}
	
	public void setImage(int resource) {
		// speed up if the image is set 2 times
		if (image != resource) {
			setImage(Images.getImageD(resource));
			// Assigned after the Drawable overload runs, because that overload sets this.image
			// back to 0.
			image = resource;
		}
	}
	
	public void setImage(Drawable image) {
		// Passing the drawable already shown returns early without changing imgPosition, so
		// setImageLeft with the same object after setImage keeps it centred.
		if (img != null)
			if (img == image)
				return;
		img = image;
		imgSize = -1;
		imgPosition = POSITION_CENTER;
		this.image = 0;
	}
	
	public void setImageLeft(int resource) {
		// speed up if the image is set 2 times
		if (image != resource) {
			setImageLeft(Images.getImageD(resource));
			image = resource;
		}
	}
	
	public void setImageLeft(Drawable image) {
		if (img != null) 
			if (img == image) 
				return;
		img = image;
		imgSize = -1;
		imgPosition = POSITION_LEFT;
		this.image = 0;
	}
	
	public void setImageTop(Drawable image) {
		if (img != null) 
			if (img == image) 
				return;
		img = image;
		imgSize = -1;
		imgPosition = POSITION_TOP;
		this.image = 0;
	}
	
	public void setImageBottom(Drawable image) {
		if (img != null) 
			if (img == image) 
				return;
		img = image;
		imgSize = -1;
		imgPosition = POSITION_BOTTOM;
		this.image = 0;
	}
	
	public void setBorders(int borderWidth, 
			boolean top, boolean left, boolean bottom, boolean right) {
			mBorderWidth = borderWidth;
			mBorderWidthHalf = borderWidth/2;
			// Integer halving turns a width of 1 into 0, so the half width is raised to at least
			// 1.
			if (mBorderWidthHalf == 0)
				mBorderWidthHalf = 1;
			
			// The new paint gets its colour only from initialize, so call setBorders before
			// initialize for the border to match the text colour.
			mBorderPaint = new Paint();
			mBorderPaint.setStrokeWidth(borderWidth); 
			mBorderPaint.setStyle(Paint.Style.STROKE); 
			
			mBorderTop = top;
			mBorderLeft = left;
			mBorderBottom = bottom;
			mBorderRight = right;
	}
	
	public void setPadding(int padding) {
		setPadding(padding, padding, padding, padding);
	}
	
	public void setButton(final String title, int resource, final String hint) {
		// A resource of -1 shows the R.drawable.img_empty placeholder.
		setButton(title, 
				resource == -1 ? Images.getImageD(R.drawable.img_empty) : Images.getImageD(resource),
				hint);
	}
	
	public void setButton(final String title, final Drawable image, final String text) {
		setButton(title, image, text, SHOW_STYLE);
	}
	
	public void setButton(final String title, final Drawable image, final String text, String showStyle) {
		try {
			if (showStyle.equals("0")) {
				setImage(image);
            } else if (showStyle.equals("1")) {
            	if (title != null)
            		setText(title);
            } else if (showStyle.equals("2")) {
            	if (title != null)
            		setText(title);
            	setImageTop(image);
            }
	        
	        // Applies the unpressed colours to the paints just configured.
	        initialize(false);
	        if (text != null && text.length() > 0) {
	            // The long-press dialog is added only for non-empty text; its OK button does
	            // nothing more than close it.
	            setOnLongClickListener(new OnLongClickListener() {
	            	
					@Override
					public boolean onLongClick(View v) {
						// The dialog title uses the image's bitmap, so the drawable given to
						// setButton must be a BitmapDrawable for the long press to work.
						new AlertDialog.Builder(getContext()).
		        			setCustomTitle(UtilsGUI.getCustomTitle(getContext(),
		        					((BitmapDrawable)image).getBitmap(), title, false)).
		        			setMessage(text).
							setPositiveButton(Loc.get(R.string.ok), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) { }
							}).show();
						return true;
					}
	            });
        	}
        } catch (Exception ex) {
        	// Any failure while setting up is logged and the button keeps whatever state it
        	// reached.
        	Logger.e(TAG, "setButton(" + title + ", " + image + ", " + text + "), e:" + ex.toString());
        }
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// ACTION_DOWN shows the pressed colours and ACTION_UP or ACTION_CANCEL restores them;
		// other actions, such as moves, keep the current state.
		if (type == TYPE_BUTTON) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				initialize(true);
			else if (event.getAction() == MotionEvent.ACTION_UP || 
					event.getAction() == MotionEvent.ACTION_CANCEL)
				initialize(false);
		}
		// Returning the superclass result keeps the normal click and long-click handling.
		return super.dispatchTouchEvent(event);
	}
	
	public void initialize() {
		// Reapplies the colours for the stored pressed state, e.g. after setColor or a change of
		// light style.
		initialize(statePressed);
	}
	
	public void initialize(boolean state) {
		statePressed = state;
		
		// TYPE_EMPTY ignores the state and does not call invalidate, so the colours appear on the
		// next redraw.
		if (type == TYPE_EMPTY) {
			mBackgroundColor = mBackgroundLight ? COLOR_NOT_SELECTED_LIGHT : COLOR_NOT_SELECTED;
			mTextPaint.setColor(COLOR_TEXT_NOT_SELECTED);
			if (mTextHintPaint != null)
				mTextHintPaint.setColor(COLOR_TEXT_NOT_SELECTED);
			if (mBorderPaint != null)
				mBorderPaint.setColor(COLOR_TEXT_NOT_SELECTED);
		} else {
			if (state) {
				mBackgroundColor = mBackgroundLight ? COLOR_SELECTED_LIGHT : COLOR_SELECTED;
				mTextPaint.setColor(COLOR_TEXT_SELECTED);
				if (mTextHintPaint != null)
					mTextHintPaint.setColor(COLOR_TEXT_SELECTED);
				if (mBorderPaint != null)
					mBorderPaint.setColor(COLOR_TEXT_SELECTED);				} else {
				mBackgroundColor = mBackgroundLight ? COLOR_NOT_SELECTED_LIGHT : COLOR_NOT_SELECTED;
				mTextPaint.setColor(COLOR_TEXT_NOT_SELECTED);
				if (mTextHintPaint != null)
					mTextHintPaint.setColor(COLOR_TEXT_NOT_SELECTED);
				if (mBorderPaint != null)
					mBorderPaint.setColor(COLOR_TEXT_NOT_SELECTED);
			}
			invalidate();
		}
	}
	
	public boolean isButtonPressed() {
		return statePressed;
	}
	
	public void setSizePercentWidth(int percent) {
		sizePercentX = percent;
	}
	
	public void setSizeExactHeight(int exactPixels) {
		sizeExactY = exactPixels;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// background
		if (mBackgroundFixedColor != Integer.MIN_VALUE)
			canvas.drawColor(mBackgroundFixedColor);
		else
			canvas.drawColor(mBackgroundColor);
		
		// border
		if (mBorderPaint != null) {
			// Lines follow the canvas clip bounds; the bottom line is raised by mBorderWidth so
			// its stroke is not cut off at the lower edge.
			if (mBorderTop) 
				canvas.drawLine(canvas.getClipBounds().left, canvas.getClipBounds().top, 
						canvas.getClipBounds().right, canvas.getClipBounds().top, mBorderPaint);
			if (mBorderLeft) 
				canvas.drawLine(canvas.getClipBounds().left, canvas.getClipBounds().top, 
						canvas.getClipBounds().left, canvas.getClipBounds().bottom, mBorderPaint);
			if (mBorderBottom) 
				canvas.drawLine(canvas.getClipBounds().left, canvas.getClipBounds().bottom - mBorderWidth, 
						canvas.getClipBounds().right, canvas.getClipBounds().bottom - mBorderWidth, mBorderPaint);
			if (mBorderRight) 
				canvas.drawLine(canvas.getClipBounds().right, canvas.getClipBounds().top, 
						canvas.getClipBounds().right, canvas.getClipBounds().bottom, mBorderPaint);
		}
		
		// image
		if (img != null) {
			// set maximal width / height
			int w = getHeight() - getPaddingTop() - getPaddingBottom();
			int h = getWidth() - getPaddingLeft() - getPaddingRight();
			
			// An image above or below text gives up the text size plus the gap in height; an image
			// beside the text gives up the measured text width plus the gap in width.
			if ((imgPosition == POSITION_TOP || imgPosition == POSITION_BOTTOM) && 
					(mText != null && mText.length() > 0))
				w = (int) (w  - (DEFAULT_SIZE_BETWEEN_IMG_TEXT + mTextPaint.getTextSize()));
			else if ((imgPosition == POSITION_LEFT || imgPosition == POSITION_RIGHT) && 
					(mText != null && mText.length() > 0))
				h = (int) (h  - (DEFAULT_SIZE_BETWEEN_IMG_TEXT + mTextPaint.measureText(mText)));
			
			// get maximal image size of height / width
			imgSize = Math.min(h < w && h < mTextPaint.getTextSize() ? w : h, w);
			
			// set image position
			if (imgPosition == POSITION_CENTER)
				img.setBounds((getWidth() - imgSize)/2, (getHeight() - imgSize)/2, 
						(getWidth() + imgSize)/2, (getHeight() + imgSize)/2);
			else if (imgPosition == POSITION_LEFT)
				img.setBounds(getPaddingLeft(), (getHeight() - imgSize)/2, 
						getPaddingLeft() + imgSize, (getHeight() + imgSize)/2);
			else if (imgPosition == POSITION_TOP)
				img.setBounds((getWidth() - imgSize)/2, getPaddingTop(), 
						(getWidth() + imgSize)/2, getPaddingTop() + imgSize);
			else if (imgPosition == POSITION_BOTTOM)
				img.setBounds((getWidth() - imgSize)/2, getHeight() - getPaddingBottom() - imgSize, 
						(getWidth() + imgSize)/2, getHeight() - getPaddingBottom());
			
			img.draw(canvas);
		}
		
		// text hint
		if (mTextHintPaint != null)
			canvas.drawText(mTextHint, getWidth() - getPaddingRight(), getPaddingTop() - mTextHintPaint.ascent(), mTextHintPaint);
		
		// text
		if (mText != null && mText.length() > 0) {
			float x = getPaddingLeft();
			// y starts as the height left after paddings and one text line. Example: height 60,
			// paddings 3, ascent -15, descent 4 gives 35; without a hint it is halved to 17.5, and
			// the baseline 3+17.5+15 = 35.5 puts the line's middle at 30, the centre.
			float y = getHeight() - (getPaddingTop() - mTextPaint.ascent() + mTextPaint.descent() + getPaddingBottom());
			
			if (imgPosition == POSITION_TOP)
				y = y + (imgSize + DEFAULT_SIZE_BETWEEN_IMG_TEXT);
			if (imgPosition == POSITION_LEFT)
				x = x + (imgSize + DEFAULT_SIZE_BETWEEN_IMG_TEXT);
			
			if (mTextHintPaint == null) 
				y = y/2; 
			
			// Text wider than the room right of x is cut to fit 15 pixels less and ends with
			// "..."; the result replaces mText, so getText returns the shortened string
			// afterwards.
			if (mTextPaint.measureText(mText) > getWidth() - x) {
				mText = mText.substring(0, mTextPaint.breakText(mText, true, getWidth() - x - 15, null));
				mText = mText + "...";
			}
			
			// Centred text is centred in the span from x to the right padding, which shifts it
			// right of an image on the left.
			if (mTextPaint.getTextAlign() == Paint.Align.CENTER)
				canvas.drawText(mText, x + ((getWidth() - x) - getPaddingRight())/2, getPaddingTop() + y - mTextPaint.ascent(), mTextPaint);
			else if (mTextPaint.getTextAlign() == Paint.Align.RIGHT)
				canvas.drawText(mText, getWidth() - getPaddingRight(), getPaddingTop() + y - mTextPaint.ascent(), mTextPaint);
			else if (mTextPaint.getTextAlign() == Paint.Align.LEFT)
				canvas.drawText(mText, x, getPaddingTop() + y - mTextPaint.ascent(), mTextPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		
		// Percentages apply to Const.SCREEN_WIDTH, e.g. 25 on a 1080-pixel screen gives 270; the
		// exact height takes priority only when no height percentage is set.
		if (sizePercentX != 0) 
			w = (int)(sizePercentX/100.0*Const.SCREEN_WIDTH);
		else if (sizeExactX != 0)
			w = 0;
		else
			w = measureWidth(widthMeasureSpec);
		
		if (sizePercentY != 0) 
			h = (int)(sizePercentY/100.0*Const.SCREEN_HEIGHT);
		else if (sizeExactY != 0) 
			h = sizeExactY;
		else
			h = measureHeight(heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// Under EXACTLY the spec wins; otherwise the width is the text width plus the horizontal
		// padding, capped by AT_MOST, and the image is not counted.
		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else {
			// we set the width by the string text
			float textWidth = mTextPaint.measureText(mText);
			result = (int) textWidth + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		return result;
	}
	
	/**
	 * Adds padding, one text line and, for centre, top or bottom images, the image height plus the
	 * gap, then caps the result by AT_MOST.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// The image term adds imgSize plus the gap. Before the first onDraw, imgSize is still -1,
		// so the drawable's intrinsic height is used instead.
		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else {
			// set initial height = paddings
			result = getPaddingTop() + getPaddingBottom();
			
			// in case that there is any text we add text height as well
			if (mText != null && mText.length() > 0)
				result += (int)(-1 * mTextPaint.ascent() + mTextPaint.descent());
			
			// in case that the image is on the top, we want to add his height
			if (imgPosition == POSITION_CENTER || imgPosition == POSITION_TOP || 
					imgPosition == POSITION_BOTTOM)
				result += Math.max(imgSize, img == null ? 0 : img.getIntrinsicHeight()) + DEFAULT_SIZE_BETWEEN_IMG_TEXT;
			
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		return result;
	}
}
