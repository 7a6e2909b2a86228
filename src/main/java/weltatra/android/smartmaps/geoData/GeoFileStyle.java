/*
 * Holds how a map object is drawn: an icon (a given bitmap, or one loaded lazily from iconUrl)
 * plus line and polygon colors and settings. drawIcon and getTappedRect use the same hotspot
 * rules, so the tap area matches what was drawn; without an icon both use a small square around
 * the point. converDataToByte and convertByteToData store the settings in a versioned byte layout
 * and must keep the same field order. getScaledCopy builds a new style that keeps the icon and
 * rescales it.
 */
package weltatra.android.smartmaps.geoData;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

public class GeoFileStyle {

	/**
	 * Default line width
	 */
	public static int DEFAULT_LINE_WIDTH = 5;
	
	/**
	 * Default line color
	 */
	public static int DEFAULT_COLOR_LINE = Color.BLUE;

	/**
	 * Units for line width: pixels
	 */
	public static int LINE_UNIT_PIXELS = 0;

	/**
	 * Units for line width: metres
	 */
	public static int LINE_UNIT_METRES = 1;
	
	// Constants for icon hotspot
	public static final int HOTSPOT_BOTTOM_CENTER = 0;
	public static final int HOTSPOT_TOP_LEFT = 1;
	
	/**
	 * Written first by converDataToByte; convertByteToData accepts 1 and 2, and version 2 adds the
	 * hotspot and line units.
	 */
	private static final int VERSION = 2;
	
	/**
	 * Half-size in pixels of the fallback circle and tap square, so both span 12 by 12 around the
	 * point.
	 */
	public static final int NO_ICON_SIZE = 6;
	
	/**
	 * Null until setIcon or getIcon fills it; while null, drawIcon draws a colored circle.
	 */
	private Bitmap icon;
	/**
	 * iconSize -1 means no fixed size; a positive value makes getIcon resize the loaded bitmap to
	 * that width.
	 */
	private int iconColor, iconSize, iconHotSpot; 
	private String iconUrl;
	private float iconScale;

	private String name; 

	// Line style
	public int lineColor;
	public float lineWidth;
	public int lineUnits = LINE_UNIT_PIXELS;

	// Polygon style
	private int  polyColor;
	private boolean polyFill;
	private boolean polyOutline;

	// used for drawing icon
	private RectF mTapRect;

	private static String TAG = "GeoFileStyle";

	public GeoFileStyle(String name) {
		if (name == null)
			this.name = "";
		else
			this.name = name;
		iconColor = Color.BLUE;
		iconScale = 1;
		iconUrl = null;
		iconSize = -1;
		iconHotSpot = HOTSPOT_BOTTOM_CENTER;
		lineColor = DEFAULT_COLOR_LINE;
		lineWidth = DEFAULT_LINE_WIDTH;
		lineUnits = LINE_UNIT_PIXELS;
		polyColor = Color.RED;
		polyFill = false;
		polyOutline = true;
		mTapRect = new RectF();
	}

	public GeoFileStyle(String name, int hotSpot) {
		this(name);
		iconHotSpot = hotSpot;
	}

	/**
	 * Builds a default style, then uses the bitmap as its icon at the given scale.
	 */
	public GeoFileStyle(Bitmap icon, float scaleUp) {
		this("");
		setIcon(icon, scaleUp);
	}
	
	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIcon(Bitmap bitmap, float scaleUp) {
		// A null bitmap leaves both the icon and the scale unchanged.
		if (bitmap == null)
			return;

		icon = bitmap;
		// Caps the size at Images.SIZE_HUGE. If only the height is too large, the target width is
		// SIZE_HUGE*width/height in integer arithmetic, so the height lands near the cap.
		if (icon.getWidth() > Images.SIZE_HUGE) {
			icon = Images.resizeBitmap(icon, Images.SIZE_HUGE);
		} else if (icon.getHeight() > Images.SIZE_HUGE){
			// Calculate ratio to get "real" width for set height
			icon = Images.resizeBitmap(icon, Images.SIZE_HUGE * icon.getWidth()
					/ icon.getHeight());
		}
		
		// For a scale other than 1, the capped bitmap is replaced by the argument scaled to
		// (int)(scale*width); for example, scale 2 on a 32-pixel-wide bitmap gives width 64.
		iconScale = scaleUp;
		// scaling is applied to the original bitmap
		if (iconScale > 0 && iconScale != 1.0f && bitmap != null)
			icon = Images.resizeBitmap(bitmap, (int)(iconScale * bitmap.getWidth()));
	}

	public void setIconStyle(int color, String imageUrl, float scaleUp, int size) {
		iconColor = color;
		iconUrl = imageUrl;
		iconScale = scaleUp;
		iconSize = size;
		
		// The bitmap returned here is discarded; getIcon asks for it again when it builds the
		// icon.
		A.getImages().getB(iconUrl);
	}

	public void setIconStyle(int color, float scaleUp, int size) {
		iconColor = color;
		iconScale = scaleUp;
		iconSize = size;
	}
	
	public void setLineStyle(int color, float width) {
		lineColor = color;
		lineWidth = width;
		// Any width below 1, including 0 and negatives, becomes 5.
		if (lineWidth < 1)
			lineWidth = 5.0f;
	}
	
	public void setPolyStyle(int color, boolean fill, boolean outline) {
		polyColor = color;
		polyFill = fill;
		polyOutline = outline;
	}
	
	public void attachLineStyle(Paint paint) {
		paint.setColor(lineColor);
		// Set after setColor, so the alpha of 150 out of 255 overrides the color's own alpha.
		paint.setAlpha(150);
		paint.setStrokeWidth(lineWidth);		
	}

	public boolean drawPolyFill() {
		return polyFill;
	}

	public boolean drawPolyOutline() {
		return polyOutline;
	}
	
	public int getLineColor() {
		return lineColor;
	}

	public float getLineWidth() {
		return lineWidth;
	}
	
	public int getPolyColor() {
		return polyColor;
	}

	public int getLineUnits() {
		return lineUnits;
	}	
	
	public void attachPolyStyle(Paint paint) {
		paint.setColor(polyColor);
	}
	
	public Bitmap getIcon() {
		// Loads only when no icon exists and a URL is set. If no bitmap comes back, it returns
		// null and tries again on the next call.
		if (icon == null && iconUrl != null) {
			Bitmap bitmap = A.getImages().getB(iconUrl);
			if (bitmap != null) {
				if (iconSize > 0)
					setIcon(Images.resizeBitmap(bitmap, iconSize), iconScale);
				else
					setIcon(bitmap, iconScale);
			}
		}
		return icon;
	}
	
	/**
	 * Create a copy with specified scale 
	 */
	public GeoFileStyle getScaledCopy(float scale) {
		GeoFileStyle copy;
		copy = new GeoFileStyle(this.name);
		try {
			// getIcon may load the icon first. If one exists, the copy uses the new scale instead
			// of multiplying the old one. Otherwise the scales are multiplied, with a non-positive
			// old scale treated as 1, so 0 and 1.5 give 1.5. The hotspot, line and polygon
			// settings are not copied and keep their constructor defaults.
			if (getIcon() != null) {
				copy.setIcon(icon, scale);
			} else {
				copy.setIconStyle(iconColor, iconUrl, (iconScale > 0 ? iconScale : 1f) * scale, iconSize);
			}
		} catch (Exception e) {
			Logger.e(TAG, "getScaledCopy(" + scale + ")", e);
		}
		return copy;
	}
	
	public void drawIcon(Canvas c, float x, float y) {
		if (getIcon() != null) {
			if (iconHotSpot == HOTSPOT_BOTTOM_CENTER) {
				// Puts the bitmap's bottom middle on the point: a 32x40 icon at (100,200) is drawn
				// from (84,160). A hotspot value other than the two constants draws nothing.
				c.drawBitmap(icon, x - icon.getWidth() / 2, y - 
						icon.getHeight(), null);	
			} else if (iconHotSpot == HOTSPOT_TOP_LEFT) {
				c.drawBitmap(icon, x, y, null);
			}
		} else {
			// Without an icon, a filled circle of radius NO_ICON_SIZE is drawn in iconColor, with
			// a new Paint on each call.
			Paint p = new Paint();
			p.setColor(iconColor);
			c.drawArc(
					new RectF(x - NO_ICON_SIZE, y - NO_ICON_SIZE, x + NO_ICON_SIZE, y + NO_ICON_SIZE), 
					0.0f, 360.0f, true, p);
		}
	}

	/**
	 * Get actual RectF for tapped icon
	 * @param x
	 * @param y
	 * @return
	 */
	public RectF getTappedRect(float x, float y) {
		if (getIcon() != null) {
			if (iconHotSpot == HOTSPOT_BOTTOM_CENTER) {
				// Same anchor as drawIcon: for a 32x40 icon at (100,200) this gives
				// (84,160,116,200).
				mTapRect.set(x - icon.getWidth() / 2, y - icon.getHeight(), 
							x + icon.getWidth() / 2, y);
			} else if (iconHotSpot == HOTSPOT_TOP_LEFT) {
				mTapRect.set(x, y, icon.getWidth() + x, icon.getHeight() + y);
			}
		} else {
			GeoFileStyle.getTappedRect(mTapRect, x, y);
		}
		return mTapRect;
	}
	
	/**
	 * Set RectF to cover area for tapped cache, when icon is not available.
	 * @param cacheX x position of cache
	 * @param cacheY y position of cache
	 */
	public static RectF getTappedRect(RectF rect, float cacheX, float cacheY) {
		// For a point at (50,50) the rectangle is (44,44,56,56).
		rect.set(cacheX - NO_ICON_SIZE, cacheY - NO_ICON_SIZE,
				cacheX + NO_ICON_SIZE, cacheY + NO_ICON_SIZE);
		return rect;
	}
	
	// store and load data with waypoint
	public byte[] converDataToByte(boolean saveShowFill) {
		// The field order must match case 2 of convertByteToData. If saveShowFill is false, fill
		// is stored as false. On any exception it logs and returns null.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(20 * 512);
		DataOutputStream oos = new DataOutputStream(baos);
		try {
			oos.writeInt(VERSION);
			oos.writeInt(iconColor);
			UtilsIO.writeString(oos, iconUrl);
			oos.writeFloat(iconScale);
			oos.writeInt(iconSize);
			oos.writeInt(iconHotSpot);

			oos.writeInt(lineColor);
			oos.writeFloat(lineWidth);
			oos.writeInt(lineUnits);

			oos.writeInt(polyColor);
			oos.writeBoolean(saveShowFill ? polyFill : false);
			oos.writeBoolean(polyOutline);
			oos.flush();
			
			return baos.toByteArray();
		} catch (Exception e) {
			Logger.e(TAG, "convertDataToByte()", e);
		} finally {
			Utils.closeStream(oos);
			Utils.closeStream(baos);
		}
		return null;
	}
	
	public static GeoFileStyle convertByteToData(byte[] data) {
		// Null or empty input returns null before any read.
		if (data == null || data.length == 0)
			return null;
		
		GeoFileStyle style;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream ois = new DataInputStream(bais);
		try {
			int version = ois.readInt();

			switch (version) {
			case 1:
				// The style name is not stored, so TAG is used as the name. Version 1 has no
				// hotspot or line units, so those keep the constructor defaults.
				style = new GeoFileStyle(TAG);
				// Java evaluates the arguments left to right, so the reads follow the stream
				// order: color, URL, scale, size.
				style.setIconStyle(ois.readInt(), UtilsIO.readString(ois), ois.readFloat(), ois.readInt());
				style.setLineStyle(ois.readInt(), ois.readFloat());
				style.setPolyStyle(ois.readInt(), ois.readBoolean(), ois.readBoolean());
				break;
			case 2:
				style = new GeoFileStyle(TAG);
				style.setIconStyle(ois.readInt(), UtilsIO.readString(ois), ois.readFloat(), ois.readInt());
				style.iconHotSpot = ois.readInt();
				// Goes through setLineStyle, so a stored width below 1 reads back as 5.
				style.setLineStyle(ois.readInt(), ois.readFloat());
				style.lineUnits = ois.readInt();
				style.setPolyStyle(ois.readInt(), ois.readBoolean(), ois.readBoolean());
				break;
			default:
				// Any version other than 1 or 2 gives null.
				return null;
			}
			return style;
		} catch (Exception e) {
			Logger.e(TAG, "convertByteToData()", e);
		} finally {
			Utils.closeStream(ois);
			Utils.closeStream(bais);
		}
		return null;
	}
}
