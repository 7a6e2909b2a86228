/*
 * Draws a map scale: the labels 0, half width and full width, above a bar cut into four
 * alternating black and white quarters. The distance the view's width covers is measured by
 * projecting two points one degree of longitude apart onto the screen. Labels, paint and bar
 * bitmap are cached and rebuilt only when MapContentZoom.MAP_SCALE_MULTIPLE changes or
 * disableInitialize is called; other draws reuse them.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class ScaleView extends View {
	private static final String TAG = "ScaleView";

	private Paint paint;
	private String scaleStart = "0";
	private String scaleMiddle = "";
	private String scaleEnd = "";
	/**
	 * The zoom multiple seen at the last rebuild, compared on each draw to detect zoom changes.
	 */
	private float mLastMZoom;
	private boolean initialized;
	private Bitmap scaleImage;

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleView(Context context) {
		super(context);
	}

	/*
	 * forces the scale to be recomputed on the next draw
	 */
	public void disableInitialize() {
		initialized = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			if (!A.getMain().isInitialized()) {
				return;
			}

			// dont need to run this if not needed
			if (!SettingValues.POINT_MAP_ITEM_SHOW_SCALE
					|| A.getMapContent() == null
					|| A.getMapContent().getActualMapLayer() == null) {
				
				return;
			}

			// A change in the zoom multiple clears initialized, so the block below rebuilds the
			// labels and bar.
			if (MapContentZoom.MAP_SCALE_MULTIPLE != mLastMZoom) {
				mLastMZoom = MapContentZoom.MAP_SCALE_MULTIPLE;
				initialized = false;
			}

			if (!initialized) {
				Location loc1 = new Location("ScaleView");
				double scale;
				// File map layers are measured at the equator with a fixed 111319.4908 meters per
				// degree, while other layers use the current GPS latitude.
				if (A.getMapContent().getActualMapLayer() instanceof FileMapLayer) {
					loc1.setLatitude(0.0f);
					scale = 111319.4908; // one degree at equator

				} else {
					loc1.setLatitude(A.getLocationState()
							.getLocation().getLatitude());
					// Gives meters per degree of longitude at the current latitude. 57.29578
					// converts degrees to radians, and 6378137 is the equatorial Earth radius in
					// meters. At 60 degrees latitude this is about 55660 m.
					scale = (6378137 * Math.cos(A.getLocationState()
							.getLocation().getLatitude() / 57.29578f)) * 2 * Math.PI / 360.0;
				}
				// Longitudes 14 and 15 are one degree apart, so their screen distance gives pixels
				// per degree at this latitude.
				loc1.setLongitude(14.0f);
				PointF pt1 = A.getMapContent().getActualMapLayer()
						.convertGeoToScreen(loc1);

				loc1.setLongitude(15.0f);
				PointF pt2 = A.getMapContent().getActualMapLayer()
						.convertGeoToScreen(loc1);

				if ((pt1 == null) || (pt2 == null)) {
					// Returning here leaves initialized false, so the next draw tries again; if no
					// rebuild has succeeded yet, paint is still null.
					return;
				}

				// The pixel distance is summed as |dx| + |dy|. For example, 1113 px per degree at
				// the equator gives about 100 m per pixel, so a 480 px view spans 48 km and the
				// middle label reads 24 km.
				double screenMeters = Math.abs(pt1.x - pt2.x) + Math.abs(pt1.y - pt2.y);
				double mpp = scale / screenMeters;
				double screenWidth = getWidth();
				double totalWidth = screenWidth * mpp;

				// Widths of zero or less, or of 2000 km or more, show only "-" at the right end.
				if ((totalWidth > 0.0) && (totalWidth < 2000000)) {
					scaleStart = "0";
					scaleMiddle = Utils.formatDistance(totalWidth / 2.0, true);
					scaleEnd = Utils.formatDistance(totalWidth, false);
				} else {
					scaleStart = "";
					scaleMiddle = "";
					scaleEnd = "-";
				}
				paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setTextSize(Utils.getTextSize(0));
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.WHITE);

				createScaleImage();

				initialized = true;
			}

			float y = getHeight() - Utils.getDpPixels(10f);
			// The start label sits inset by half its own width, the middle label is centered, and
			// the end label is right-aligned to the view's edge.
			canvas.drawText(scaleStart, paint.measureText(scaleStart) / 2, y, paint);
			canvas.drawText(scaleMiddle, (getWidth() - paint.measureText(scaleMiddle)) / 2, y, paint);
			canvas.drawText(scaleEnd, getWidth() - paint.measureText(scaleEnd), y, paint);
			if (scaleImage != null) {
				canvas.drawBitmap(scaleImage, 0, getHeight() - Utils.getDpPixels(7f), null);
			}

		} catch (Exception e) {
			Logger.e(TAG, "onDraw(" + canvas + ")", e);
		}
	}

	private void createScaleImage() {
		// The bar bitmap is half the view's height and is drawn 7dp above the bottom edge. A view
		// with zero width, or a height under 2, makes createBitmap throw; the catch in onDraw logs
		// it.
		scaleImage = Bitmap.createBitmap(this.getWidth(), this.getHeight() / 2, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(scaleImage);
		
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		g.drawRect(g.getClipBounds(), p);
		
		p.setColor(Color.WHITE);
	    // Only quarters 1 and 3 are filled white, inset 1 px, so the black fill shows as a border
	    // and as quarters 0 and 2. With a width of 400, the white rectangles span x 101 to 199 and
	    // x 301 to 399.
	    for (int i = 0; i < 4; i++) 	{
	    	if (i % 2 == 0) {
	    		continue;
	    	} else {
	    		 g.drawRect(new RectF(
	    				 1 + i * (getWidth() / 4), 
	    				 1, 
	    				 (i + 1) * (getWidth() / 4) - 1, 
	    				 getHeight() / 2 - 1), p);
	    	}
	    }
	}
}
