/*
 * Draws a set of waypoints as markers, each being a short vertical line from the point up to a box
 * that holds an icon, a shortened name or both, with a small circle at the anchor. initializeItem
 * converts every waypoint to screen coordinates, builds the item's screen and geographic
 * rectangles and fills the names array. drawItemPlastic transforms those stored points onto the
 * canvas, and getItemsAtRect hit-tests the same points. The hit test also writes each waypoint's
 * state: 1 when hit and 0 otherwise. State 2 hides a waypoint from both drawing and hit testing.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class PoiMapItem extends MapItem {

	private static final String TAG = "PoiMapItem";

	/**
	 * Values for style: the box shows the icon alone, the name alone, or the icon followed by the
	 * name.
	 */
	public static final int STYLE_ICON_ONLY = 0;
	public static final int STYLE_TEXT_ONLY = 1;
	public static final int STYLE_ICON_TEXT = 2;

	// font height for text
	private static int textHeight = Utils.getTextSize(0);

	// paint for text with picture
	public static Paint paintLines = new Paint();
	private static Paint paintLinesHightlight;
	public static Paint paintInner;
	private static Paint paintInnerHighlight;
	public static Paint paintText;

	static {
		paintLines.setColor(Color.BLACK);
		paintLines.setStyle(Style.STROKE);

		paintLinesHightlight = new Paint(paintLines);
		paintLinesHightlight.setColor(Color.RED);
		paintLinesHightlight.setStrokeWidth(2);

		paintInner = new Paint();
		paintInner.setColor(Color.GRAY);
		paintInner.setStyle(Style.FILL);

		paintInnerHighlight = new Paint(paintInner);
		paintInnerHighlight.setColor(Color.RED);
		paintInnerHighlight.setStrokeWidth(2);

		paintText = new Paint();
		paintText.setColor(Color.WHITE);
		paintText.setAntiAlias(true);
		paintText.setTextSize(textHeight);
	}

	private Bitmap icon;
	private PointF[] items;
	private String[] names;
	/**
	 * Marker geometry in pixels: length of the line from the anchor to the box, half the box
	 * width, and the anchor circle radius.
	 */
	private int sLineHeight, sWidthFromCenter, sCircleRadius;
	private RectF rectDraw, rectOnClick;

	private Waypoint[] waypoints;

	/**
	 * When moveOnlyIcon is set, only the icon is drawn, with its top-left corner at the point
	 * minus (moveOnlyIconX, moveOnlyIconY).
	 */
	private int iconWidth, iconHeight, style, moveOnlyIconX, moveOnlyIconY;
	private boolean moveOnlyIcon;

	/**
	 * The icon must not be null, because its size is read here to size the box.
	 */
	public PoiMapItem(Waypoint[] waypoints, Bitmap icon, int style) {
		super();
		this.waypoints = waypoints;
		this.style = style;
		this.icon = icon;
		iconWidth = icon.getWidth();
		iconHeight = icon.getHeight();

		initBasics();
	}

	/**
	 * No bitmap is stored here, so unless setIcon is called, box markers fall back to
	 * waypoints[i].paint and the icon-only mode draws no icon.
	 */
	public PoiMapItem(int iconSize, int style) {
		super();
		waypoints = new Waypoint[0];
		this.style = style;
		iconWidth = iconSize;
		iconHeight = iconSize;

		initBasics();
	}

	public PoiMapItem(int iconWidth, int iconHeight, int style) {
		super();
		waypoints = new Waypoint[0];
		this.style = style;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;

		initBasics();
	}

	private void initBasics() {
		moveOnlyIconX = moveOnlyIconY = 0;
		moveOnlyIcon = false;
		setIconSizes();

		rectDraw = new RectF();
		rectOnClick = new RectF();
	}

	/**
	 * (x, y) is the pixel inside the icon that sits on the location; drawing and hit testing both
	 * use this offset once the mode is on.
	 */
	public void setOnlyIconsMove(int x, int y) {
		moveOnlyIconX = x;
		moveOnlyIconY = y;
		moveOnlyIcon = true;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * The box width depends on style, so setStyle calls this again. For example, a text style with
	 * iconHeight 24 gives a half-width of 72 (a box about 145 px wide), iconHeight 40 gives 80,
	 * and STYLE_ICON_ONLY with iconWidth 20 gives 10.
	 */
	private void setIconSizes() {
		sCircleRadius = 3;
		sLineHeight = 10;
		if (style != STYLE_ICON_ONLY) {
			if (iconHeight < 32)
				sWidthFromCenter = iconHeight * 3;
			else
				sWidthFromCenter = iconHeight * 2;
		} else
			sWidthFromCenter = iconWidth / 2;
	}

	public Waypoint[] getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(Waypoint[] waypoints) {
		this.waypoints = waypoints;
		disableInitializeState();
	}
	
	/**
	 * Copies into an array one slot longer, so each add costs time proportional to the current
	 * count.
	 */
	public void addWaypoint(Waypoint waypoint) {
		Waypoint[] newWpt = new Waypoint[waypoints.length+1];
		for (int i = 0; i < waypoints.length; i++)
			newWpt[i] = waypoints[i];
		newWpt[waypoints.length] = waypoint;
		waypoints = newWpt;
		disableInitializeState();
	}

	public int getItemCount() {
		return waypoints.length;
	}

	@Override
	protected void drawItemOnTerrain(Canvas canvas, int offsetX, int offsetY) {

	}

	@Override
	protected void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform transform) {
		try {
			Rect clipBounds = canvas.getClipBounds();
			// The reference corner is (SCREEN_WIDTH, SCREEN_HEIGHT), and the culling radius is
			// twice the screen diagonal; on a 1080x1920 screen that is about 4404 px.
			int left = Const.SCREEN_WIDTH;
			int top = Const.SCREEN_HEIGHT;
			int radiusScreen = 2 * (int) Math.sqrt(Const.SCREEN_WIDTH * Const.SCREEN_WIDTH
					+ Const.SCREEN_HEIGHT * Const.SCREEN_HEIGHT);
			for (int i = 0; i < waypoints.length; i++) {
				// state 2 = invisible
				if (waypoints[i].state != 2) {
					PointF p = items[i];

					// check if the current icon is inside Screen
					if (p.x - left > Const.SCREEN_WIDTH) {
						continue;
					}
					if (p.y - top > Const.SCREEN_HEIGHT) {
						continue;
					}

					// check if the current icon is inside visible circle on
					// Screen
					double radius = Math.sqrt((p.x - left) * (p.x - left) + (p.y - top) * (p.y - top));
					// Skips points more than 50 px beyond the culling radius, measured from the
					// corner.
					if (radius - radiusScreen > 50) {
						continue;
					}

					// we move coordinates to transformed canvas
					PointF p2 = transform.transformPoint(p);

					// create rectangle for drawing
					rectDraw.set(p2.x - sWidthFromCenter, p2.y - sLineHeight - iconHeight, p2.x
							+ sWidthFromCenter + 1, p2.y - sLineHeight + 1);

					// if the point is not inside clip bounds, no draw is
					// performed (performance rule)
					if (!clipBounds.contains((int) p2.x, (int) p2.y)) {
						continue;
					}

					if (!moveOnlyIcon) {
						// paint line
						canvas.drawLine(p2.x, p2.y, p2.x, p2.y - sLineHeight, paintLines);
						// The fill is drawn before the content, and the outline is drawn after it
						// (below), so the border stays on top.
						canvas.drawRect(rectDraw, paintInner);

						if (style == STYLE_TEXT_ONLY) {
							// The baseline is raised by half the gap between box and text height,
							// to centre the text. With iconHeight 24 and textHeight 16, it sits 4
							// px above the box bottom.
							canvas.drawText(names[i], p2.x - sWidthFromCenter + 2, p2.y
									- sLineHeight - (iconHeight - textHeight) / 2, paintText);
						} else if (style == STYLE_ICON_TEXT) {
							if (icon != null)
								canvas.drawBitmap(icon, p2.x - sWidthFromCenter + 1, p2.y
										- sLineHeight - iconHeight + 1, paintText);
							else
								waypoints[i].paint(canvas, p2.x - sWidthFromCenter + 1, p2.y - sLineHeight
										- iconHeight + 1);
							// The text starts 5 px after an icon-wide slot.
							canvas.drawText(names[i], p2.x - sWidthFromCenter + iconWidth + 5, p2.y
									- sLineHeight - (iconHeight - textHeight) / 2, paintText);
						} else if (style == STYLE_ICON_ONLY) {
							if (icon != null)
								canvas.drawBitmap(icon, p2.x - sWidthFromCenter + 1, p2.y
										- sLineHeight - iconHeight + 1, null);
							else
								waypoints[i].paint(canvas, p2.x - sWidthFromCenter + 1, p2.y - sLineHeight
										- iconHeight + 1);
						}

						// paint circle and rectangle
						if (waypoints[i].state == 0) {
							canvas.drawCircle(p2.x, p2.y, sCircleRadius, paintInner);
							canvas.drawRect(rectDraw, paintLines);
						} else {
							canvas.drawCircle(p2.x, p2.y, sCircleRadius, paintInnerHighlight);
							canvas.drawRect(rectDraw, paintLinesHightlight);
						}
						// A black ring is drawn over the filled circle in both cases.
						canvas.drawCircle(p2.x, p2.y, sCircleRadius, paintLines);
					} else {
						if (icon != null) {
							// draw icon
							canvas.drawBitmap(icon, p2.x - moveOnlyIconX, p2.y - moveOnlyIconY, null);
						}
						// check if the current icon is picked up
						if (waypoints[i].state == 1) {
							rectDraw.set(p2.x - moveOnlyIconX, p2.y - moveOnlyIconY, p2.x
									- moveOnlyIconX + iconWidth, p2.y - moveOnlyIconY + iconHeight);
							canvas.drawRect(rectDraw, paintLinesHightlight);
						}
					}
				}

			}
		} catch (Exception e) {
			// Any exception ends drawing for the remaining markers in this pass.
			Logger.e(TAG, "drawItem(" + canvas + ")", e);
		}
	}

	@Override
	protected boolean initializeItem() {
		try {
			// Initialization goes ahead only when there is an actual map layer and, if that layer
			// is a FileMapLayer, it reports isReady.
			if (waypoints != null && A.getMapContent().getActualMapLayer() != null
					&& (!(A.getMapContent().getActualMapLayer() instanceof FileMapLayer) 
					|| ((FileMapLayer)A.getMapContent().getActualMapLayer()).isReady())) {
				// items[i] always matches waypoints[i], which drawing and hit testing depend on.
				items = new PointF[waypoints.length];

				// find item viewport
				float tmpLeft, tmpRight, tmpTop, tmpBottom;
				tmpTop = tmpLeft = Integer.MAX_VALUE;
				tmpRight = tmpBottom = Integer.MIN_VALUE;
				double doubleLeft, doubleRight, doubleTop, doubleBottom;
				doubleBottom = doubleLeft = Double.POSITIVE_INFINITY;
				doubleRight = doubleTop = Double.NEGATIVE_INFINITY;
				Location loc = new Location(TAG);
				
				FileMapLayer current = A.getMapContent().getFileMapLayer();
				for (int i = 0; i < waypoints.length; i++) {
					// set location to available points
					if (A.getMapContent().isOffLineMapEnable()) {
						// in FileMap we want to convert Lat & Lon to MAP
						// coordinates
						loc.setLatitude(waypoints[i].getLat());
						loc.setLongitude(waypoints[i].getLon());
						
						items[i] = current.convertMapToScreen(new Point2D.Double(loc.getLongitude(), loc.getLatitude()));
					} else {
						// Online, a single waypoint without a location makes the whole
						// initialization fail.
						loc = waypoints[i].getLocation();
						if (loc == null) {
							return false;
						}
						items[i] = A.getMapContent().getOnlineMapLayer()
								.convertGeoToScreen(loc);
					}
					
					// if we are out of map
					if (items[i].x == 0.0f && items[i].y == 0.0f)
						return false;

					// create viewport
					tmpTop = Math.min(tmpTop, items[i].y);
					tmpBottom = Math.max(tmpBottom, items[i].y);
					tmpLeft = Math.min(tmpLeft, items[i].x);
					tmpRight = Math.max(tmpRight, items[i].x);

					// The latitude range goes into doubleLeft and doubleRight, and the longitude
					// range into doubleBottom and doubleTop. So itemViewPortCoordinates ends up as
					// (min lon, max lat, max lon, min lat) in left, top, right, bottom order.
					doubleRight = Math.max(doubleRight, loc.getLatitude());
					doubleLeft = Math.min(doubleLeft, loc.getLatitude());
					doubleBottom = Math.min(doubleBottom, loc.getLongitude());
					doubleTop = Math.max(doubleTop, loc.getLongitude());

					// A zero-width or zero-height box is widened by 1 px, so one point at (100,50)
					// gives RectF(100,50,101,51).
					if (tmpLeft == tmpRight)
						tmpRight++;
					if (tmpTop == tmpBottom)
						tmpBottom++;
				}

				// With no waypoints the loop never runs, and the rectangle keeps its starting
				// extremes.
				itemViewPort = new RectF(tmpLeft, tmpTop, tmpRight, tmpBottom);

				itemViewPortCoordinates = new RectF((float) doubleBottom, (float) doubleRight, (float) doubleTop,
						(float) doubleLeft);

				// Names are rebuilt here because the text layout depends on the current waypoints.
				createNames();

				return items != null;
			}
		} catch (Exception e) {
			Logger.e(TAG, "initialize()", e);
		}

		return false;
	}

	public void createNames() {
		// The icon-only style draws no text, so it keeps no names.
		if (style == STYLE_ICON_ONLY) {
			names = null;
			return;
		}

		int space;
		if (style == STYLE_ICON_TEXT)
			space = iconWidth;
		else
			space = 0;

		names = new String[waypoints.length];
		for (int i = 0; i < waypoints.length; i++) {
			String temp = waypoints[i].getName();
			// The text width allowed is the box width minus the icon slot and 15 px. With a
			// half-width of 72 and a 24 px icon, that is 105 px. A longer name is cut at the
			// number of characters breakText says fit in 105 px, and "..." is added.
			if (paintText.measureText(temp) > sWidthFromCenter * 2 - space - 15) {
				temp = temp.substring(0, paintText.breakText(temp, true, sWidthFromCenter * 2
						- space - 15, null))
						+ "...";
			}

			names[i] = temp;
		}
	}

	@Override
	public void panItem(float x, float y) {
		// Shifts the stored screen points without converting the waypoints again.
		panItems(items, x, y);
	}

	/**
	 * Box size and name length both depend on style, so both are recomputed.
	 */
	public void setStyle(int style) {
		this.style = style;
		setIconSizes();

		createNames();
	}

	@Override
	protected void getItemsAtRect(ArrayList<GeoData> selectedItems, RectF viewport) {
		// This skips the hit test when items were built for a waypoint array of a different
		// length.
		if (items.length == waypoints.length) {
			Waypoint w;
			PointF p;
			// Walks backwards, so markers drawn later, which lie on top, are added to the
			// selection first.
			for (int i = waypoints.length - 1; i >= 0; i--) {
				w = waypoints[i];
				if (w.state == 2)
					continue;

				p = items[i];

				if (!moveOnlyIcon) {
					// The hit area is the whole marker, from the top of the box down to the
					// anchor, in the stored untransformed coordinates.
					this.rectOnClick.set(p.x - sWidthFromCenter, p.y - sLineHeight - iconHeight, p.x
							+ sWidthFromCenter, p.y);
				} else {
					this.rectOnClick.set(p.x - moveOnlyIconX, p.y - moveOnlyIconY, p.x
							- moveOnlyIconX + iconWidth, p.y - moveOnlyIconY + iconHeight);
				}

				// Each visible waypoint's state is rewritten, so an earlier selection is cleared
				// for waypoints the rectangle misses.
				if (RectF.intersects(viewport, this.rectOnClick)) {
					w.state = 1;
					selectedItems.add(w);
				} else {
					w.state = 0;
				}
			}
		}
	}
}
