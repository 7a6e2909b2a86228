/*
 * Draws one map tile onto a canvas from an ImageRequest. This is either the tile bitmap,
 * optionally cropped, or a background with a status message. Status is signalled by shared 1×1
 * placeholder bitmaps handed out by the getters. drawTile treats any bitmap one pixel wide as a
 * placeholder and maps that exact instance to a localized label. The matrix and paint are shared
 * by all calls, and the matrix is reset on each draw.
 */
package weltatra.android.smartmaps.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.StringTokenizer;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;

public class MapImages {

	private static final String TAG = "MapImages";

	private static Bitmap mImageBackground, mImageBackgroundCached;
	/**
	 * These placeholders are told apart only by reference, so callers must pass back the very
	 * instance a getter returned.
	 */
	private static Bitmap imageBlank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static Bitmap imageNotExisted = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static Bitmap imageLoading = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static Bitmap imageConnectionNotFound = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static Bitmap imageUnknownProblem = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static Bitmap imageForbidden = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	public static int imageIconZoomSideSize;
	private static Matrix matrix = new Matrix();
	private static Paint paint = new Paint(); 
	
	static {
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		paint.setStyle(Paint.Style.STROKE);
	}

	public static void drawTile(Canvas canvas, ImageRequest ir, float scaleX, float scaleY) {
		try {
			if (canvas == null || ir == null || ir.img == null)
				return;
			
			if (ir.img.getWidth() > 1) {
				
				matrix.reset();
				matrix.preScale(scaleX, scaleY);
				matrix.postTranslate(ir.drawX + ir.reduceLeft, ir.drawY + ir.reduceTop);
				// Reduce values are divided by the scale to get source-bitmap pixels. Example:
				// scaleX 2, tileSizeX 256, reduceLeft 32 and reduceRight 0 crop from x 16 with
				// width 112. The matrix stretches that back to 224 and places it at drawX + 32.
				if(ir.reduceLeft > 0 || ir.reduceTop > 0 || ir.reduceRight > 0 || ir.reduceBottom > 0) {
					try {
						canvas.drawBitmap(Bitmap.createBitmap(ir.img, (int)(ir.reduceLeft / scaleX), (int)(ir.reduceTop / scaleY), 
								(int)((ir.tileSizeX - ir.reduceRight - ir.reduceLeft) / scaleX), (int)((ir.tileSizeY - ir.reduceBottom - ir.reduceTop) / scaleY)), matrix, paint);	
					} catch (IllegalArgumentException e) {
						// Bitmap.createBitmap rejects a crop outside the source or with no size;
						// the tile is then skipped with a warning.
						Logger.w(TAG, "drawTile - reduce(" + canvas + ", " + (ir != null) + "), e:" + e);
					}
				} else {
					canvas.drawBitmap(ir.img, matrix, paint);	
				}
			} else {
				matrix.reset();
				matrix.preScale(scaleX, scaleY);
				matrix.postTranslate(ir.drawX, ir.drawY);
				canvas.drawBitmap(getBackgroundImage(ir.tileSizeX), matrix, paint);
				
				String text = getLabelForImage(ir.img);
				if (text != null) {
					StringTokenizer st = new StringTokenizer(text, "\n");
					Vector<String> tokens = new Vector<String>();
					while (st.hasMoreTokens())
						tokens.add(st.nextToken());
					// Centres the lines vertically with 5 pixels of spacing. Example: two lines,
					// tileSizeY 256 and text size 16 give (256 - 16 - 5) / 2 = 117, so the
					// baselines sit at drawY + 117 and drawY + 138.
					int textPositionY = (int) ((ir.tileSizeY - (tokens.size() - 1) * paint.getTextSize() - (tokens.size() - 1) * 5) / 2f);
					for (int i = 0; i < tokens.size(); i++) {
						String token = (String) tokens.elementAt(i);
						// Each line is centred horizontally on its own measured width.
						int x = (int) (ir.drawX + (ir.tileSizeX - paint.measureText(token)) / 2f);
						int y = (int) (ir.drawY + textPositionY + i * (paint.getTextSize() + 5));
						canvas.drawText(token, x, y, paint);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "drawTile(" + canvas + ", " + ir.toString() + ")", e);
		}
	}
	
	/**
	 * Matching is by identity. Null gives the unknown-problem label, while the blank placeholder
	 * or any other bitmap gives no text.
	 */
	private static String getLabelForImage(Bitmap img) {
		if (img == null)
			return Loc.get(R.string.map_image_unknown_problem);
		else if (img == imageBlank) 
			return null;
		else if (img == imageConnectionNotFound)
			return Loc.get(R.string.map_image_connection_failed);
		else if (img == imageLoading)
			return Loc.get(R.string.map_image_loading);
		else if (img == imageNotExisted)
			return Loc.get(R.string.map_image_not_exist);
		else if (img == imageUnknownProblem)
			return Loc.get(R.string.map_image_unknown_problem);
		else if (img == imageForbidden)
			return Loc.get(R.string.map_image_access_denied);
		return null;
	}
	
	/**
	 * Loads the drawable once and keeps one resized copy, rebuilt only when a different width is
	 * requested. If the source is 256 wide, a 512 request builds a copy, a second 512 request
	 * reuses it, and a 256 request returns the source.
	 */
	private static final Bitmap getBackgroundImage(int width) {
		if (mImageBackground == null)
			mImageBackground = Images.getImageB(R.drawable.img_map_loading_tile_256);
		
		if(mImageBackground.getWidth() != width) {
			if(mImageBackgroundCached == null || mImageBackgroundCached.getWidth() != width) {
				mImageBackgroundCached = Images.resizeBitmap(mImageBackground, width);
			}
			return mImageBackgroundCached;
		}
		return mImageBackground;
	}
	
	public static Bitmap getImageNotExisted() {
		return imageNotExisted;
	}
	
	public static Bitmap getImageLoading() {
		return imageLoading;
	}
	
	public static Bitmap getImageConnectionNotFound() {
		return imageConnectionNotFound;
	}
	
	public static Bitmap getImageUnknownProblem() {
		return imageUnknownProblem;
	}
	
	public static Bitmap getImageForbidden() {
		return imageForbidden;
	}

	public static Bitmap getImageBlank() {
		return imageBlank;
	}
}
