/*
 * Draws a list of waypoints as map markers on the top drawing layer and reports which markers a
 * rectangle touches. Each marker is a short vertical line rising from the waypoint's screen point
 * to a box holding an icon, a name or both, with a small circle at the point. initializeItem turns
 * every waypoint's latitude and longitude into a screen point in the items array, stores pixel and
 * geographic bounds and builds shortened names. drawItemPlastic and getItemsAtRect then read items
 * and names by the same index as waypoints. getItemsAtRect writes each waypoint's state, which
 * drawItemPlastic uses to pick normal or red paints.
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

public class PictureMapItem extends MapItem {
	
    private static final String TAG = "PoiMapItem";
    
    // constants
    public static final int STYLE_ICON_ONLY = 0;
    public static final int STYLE_TEXT_ONLY = 1;
    public static final int STYLE_ICON_TEXT = 2;

    // paints
    private static int textHeight = Utils.getTextSize(0);
    public static Paint paintLines = new Paint();
    private static Paint paintLinesHightlight = null;
    public static Paint paintInner = null;
    private static Paint paintInnerHighlight = null;
    public static Paint paintText = null;
    static {
		// inner draw paint
		paintLines.setColor(Color.BLACK);
		paintLines.setStyle(Style.STROKE);
		// The highlight paints copy the base paints so they keep the same style, changing only the
		// colour to red and the width to 2.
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
    };
    
    // work variables      
    private Waypoint[] waypoints = null;
    /**
     * Screen points parallel to waypoints, filled by initializeItem and shifted by panItem.
     */
    private PointF[] items = null;
    private RectF rectDraw = null;
    private RectF rectOnClick = null;
    /**
     * Shortened names parallel to waypoints; null in icon-only style.
     */
    private String[] names = null;
    
    private int style;
    
    /**
     * Constructor sizes drive setIconSizes and createNames, while drawing and hit tests measure
     * each waypoint's own icon.
     */
    private int iconWidth, iconHeight;
    private Bitmap icon;
    
    // style of items
    private int sCircleRadius;
    private int sWidthFromCenter;
    private int sLineHeight;
    
    /**
     * When set, only the bitmap is drawn, with its top-left corner placed at the point minus these
     * offsets, and hit tests use that same rectangle.
     */
    private boolean moveOnlyIcon;
    private int moveOnlyIconX;
    private int moveOnlyIconY;

    public PictureMapItem(Waypoint[] waypoints, Bitmap icon, int style) {
        super();
        this.waypoints = waypoints;
        this.style = style;
        this.icon = icon;
        
        // The icon is dereferenced here, so this constructor needs a non-null bitmap.
        this.iconWidth = icon.getWidth();
        this.iconHeight = icon.getHeight();
        
        initBasics();
    }
	public PictureMapItem(int iconWidth, int iconHeight, int style) {
        super();
        // These constructors leave icon null, so drawing falls back to each waypoint's own paint
        // until setIcon is called.
        this.waypoints = new Waypoint[0];
        this.style = style;
        
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        
        initBasics();
    }
	public PictureMapItem(int iconSize, int style) {
        super();
        this.waypoints = new Waypoint[0];
        this.style = style;
        
        this.iconWidth = iconSize;
        this.iconHeight = iconSize;
        
        initBasics();
    }
    private void initBasics() {
    	
        moveOnlyIconX = 0;
        moveOnlyIconY = 0;
        moveOnlyIcon = false;
        
        setIconSizes();
        rectDraw = new RectF();
        rectOnClick = new RectF();
    }
    
    public void setOnlyIconsMove(int iconMoveX, int iconMoveY) {
    	this.moveOnlyIconX = iconMoveX;
    	this.moveOnlyIconY = iconMoveY;
    	this.moveOnlyIcon = true;
    }
    
    public void setIcon(Bitmap icon) {
    	this.icon = icon;
    }
    
    /**
     * Half the box width depends on the style: text styles use three times the icon height below
     * 32 pixels and twice it otherwise, so 24 gives 72 and 48 gives 96. Icon-only uses half the
     * icon width, so the box matches the icon.
     */
    private void setIconSizes() {
    	this.sCircleRadius = 3;
        this.sLineHeight = 10;
        if (style != STYLE_ICON_ONLY) {
        	if (iconHeight < 32) {
        		this.sWidthFromCenter = iconHeight * 3;
        	} else {
        		this.sWidthFromCenter = iconHeight * 2;
        	}
        } else {
        	this.sWidthFromCenter = iconWidth / 2;
        }
    }
    
    public Waypoint[] getWaypoints() {
    	return waypoints;
    }

    public void setWaypoints(Waypoint[] waypoints) {
        this.waypoints = waypoints;  
        // Marks the item as not initialized so screen points and names are rebuilt for the new
        // array.
        this.disableInitializeState();
    }
    
    public void addWaypoint(Waypoint waypoint) {
    	// Copies into an array one longer, so each add costs time in proportion to the current
    	// count.
    	Waypoint[] wayp = new Waypoint[waypoints.length + 1];
    	for (int i = 0; i < waypoints.length; i++)
    		wayp[i] = waypoints[i];
    	wayp[waypoints.length] = waypoint;
    	waypoints = wayp;
        this.disableInitializeState();
    }
    
    public int getItemCount() {
        return waypoints.length;
    }

    @Override
    protected void drawItemOnTerrain(Canvas canvas, int offsetX, int offsetY) {
        // nothing
    }

    @Override
    public void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform trasf) {
        try {
        	Rect r = canvas.getClipBounds();
        	int width = Const.SCREEN_WIDTH;
			int height = Const.SCREEN_HEIGHT;
			// Twice the screen diagonal, truncated before doubling: a 480 by 800 screen gives
			// sqrt(870400) ≈ 932.9, then 932 * 2 = 1864.
			int maxSceenDiameter = (int) Math.sqrt((double) (Const.SCREEN_WIDTH * Const.SCREEN_WIDTH + Const.SCREEN_HEIGHT * Const.SCREEN_HEIGHT)) * 2;
        	
            for (int i = 0; i < waypoints.length; i++) {
            	
            	// state 2 - waypoint is not drawn
            	if (waypoints[i].state == 2)
            		continue;
            	
            	PointF p = items[i];
            	// Skips points with x beyond two screen widths, y beyond two screen heights, or a
            	// distance from (screen width, screen height) more than 50 pixels past the doubled
            	// diagonal.
            	if (p.x - width > Const.SCREEN_WIDTH || p.y - height > Const.SCREEN_HEIGHT ||
            			Math.sqrt((p.x - width) * (p.x - width) + (p.y - height) * (p.y - height)) -
            			maxSceenDiameter > 50)
            		continue;
            	
            	// Each waypoint's own icon size is held locally, so later calls such as
            	// createNames still see the sizes from setIconSizes.
            	int iconHeight = waypoints[i].styleNormal.getIcon().getHeight();
            	int iconWidth = waypoints[i].styleNormal.getIcon().getWidth();
            	int sWidthFromCenter = style == STYLE_ICON_ONLY ? iconWidth / 2 : this.sWidthFromCenter;
            	
            	PointF drawPoint = trasf.transformPoint(items[i]);
            	
            	this.rectDraw.set(drawPoint.x - sWidthFromCenter, drawPoint.y - sLineHeight - iconHeight,
            			drawPoint.x + sWidthFromCenter + 1, drawPoint.y - sLineHeight + 1);
            	
            	// The test uses only the anchor point, so a marker whose point is outside the clip
            	// bounds is not drawn even if its box would overlap.
            	if (!r.contains((int) drawPoint.x, (int) drawPoint.y))
            		continue;
            	
            	if (!moveOnlyIcon) {
                    // line
                    canvas.drawLine(drawPoint.x, drawPoint.y, drawPoint.x, drawPoint.y - sLineHeight, paintLines);

                    // rect
                    canvas.drawRect(rectDraw, paintInner);
                    
                    if (style == STYLE_TEXT_ONLY) {
                        // The baseline sits half the gap between icon height and text height above
                        // the box bottom.
                        canvas.drawText(names[i], drawPoint.x - sWidthFromCenter + 2, drawPoint.y - sLineHeight - (iconHeight - textHeight) / 2, paintText);
                    } else if (style == STYLE_ICON_TEXT) {     
                    	// A shared icon set on this item takes precedence over each waypoint's own
                    	// drawing.
                    	if (icon != null)
                    		canvas.drawBitmap(icon, drawPoint.x - sWidthFromCenter + 1, drawPoint.y - sLineHeight - iconHeight + 1, paintText);
                    	else
                    		waypoints[i].paint(canvas, drawPoint.x - sWidthFromCenter + 1, drawPoint.y - sLineHeight - iconHeight + 1);
                    	
                        canvas.drawText(names[i], drawPoint.x - sWidthFromCenter + iconWidth + 5, drawPoint.y - sLineHeight - (iconHeight - textHeight) / 2, paintText);
                    } else if (style == STYLE_ICON_ONLY) {
                    	if (icon != null)
                    		canvas.drawBitmap(icon, drawPoint.x - sWidthFromCenter + 1, drawPoint.y - sLineHeight - iconHeight + 1, null);
                    	else
                    		waypoints[i].paint(canvas, drawPoint.x - sWidthFromCenter + 1, drawPoint.y - sLineHeight - iconHeight + 1);
                    }
                    
                	// Outline and circle come after the fill and content, so the border is painted
                	// over them; any state other than 0 gets the red variants.
                	if (waypoints[i].state == 0) {
                        // small circle
                        canvas.drawCircle(drawPoint.x, drawPoint.y, sCircleRadius, paintInner);

                        // rect
                        canvas.drawRect(rectDraw, paintLines);
                	} else {
                		// small circle
                        canvas.drawCircle(drawPoint.x, drawPoint.y, sCircleRadius, paintInnerHighlight);

                        // rect
                        canvas.drawRect(rectDraw, paintLinesHightlight);
                	}
                    
                    // A black ring is always drawn last around the circle, also over the red fill.
                    canvas.drawCircle(drawPoint.x, drawPoint.y, sCircleRadius, paintLines);            		
            	} else {
            		// In moved-icon mode no line, box or text is drawn, and nothing at all unless
            		// a shared icon is set.
            		if (icon != null)
            			canvas.drawBitmap(icon, drawPoint.x - moveOnlyIconX , drawPoint.y - moveOnlyIconY , null);
            		
            		// state 1 - waypoint is highlighted
            		if (waypoints[i].state == 1) {
            			// rectDraw is reused here for the red frame around the moved icon.
            			this.rectDraw.set(drawPoint.x - moveOnlyIconX, drawPoint.y - moveOnlyIconY,
            					drawPoint.x - moveOnlyIconX + iconWidth, drawPoint.y - moveOnlyIconY + iconHeight);
            			canvas.drawRect(rectDraw, paintLinesHightlight);
            		}
            	}
            }
        } catch (Exception e) {
            // An exception ends drawing of the remaining waypoints for this pass and is only
            // logged.
            Logger.e(TAG, "drawItem(" + canvas + ")", e);
        }
    }

    /**
     * Returns false without building positions when there are no waypoints, no active layer, or
     * the active layer is a file layer that is not ready.
     */
    @Override
    protected boolean initializeItem() {
        try {
            if (waypoints == null)
                return false;

            if (A.getMapContent().getActualMapLayer() == null || (
                    A.getMapContent().getActualMapLayer() instanceof FileMapLayer && !((FileMapLayer) A.getMapContent().getActualMapLayer()).isReady()))
                return false;

            this.items = new PointF[waypoints.length];

            // prepare objects
            float minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            double maxLat = Double.NEGATIVE_INFINITY, minLat = Double.POSITIVE_INFINITY;
            double maxLon = Double.NEGATIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
            
            FileMapLayer map = A.getMapContent().getFileMapLayer();
            Location location = new Location(TAG);
            
            for (int i = 0; i < waypoints.length; i++) {
                // get position         
                if (A.getMapContent().isOffLineMapEnable()) {
                    location.setLatitude(waypoints[i].getLat());
                    location.setLongitude(waypoints[i].getLon());
                    // The offline layer takes longitude as x and latitude as y; the shared
                    // Location only carries the values.
                    items[i] = map.convertMapToScreen(new Point2D.Double(location.getLongitude(), location.getLatitude()));
                } else {
                	// Online conversion uses the waypoint's own Location, and one null location
                	// fails the whole initialization.
                	location = waypoints[i].getLocation();
                	if (location == null)
                		return false;
                    items[i] = A.getMapContent().getOnlineMapLayer().convertGeoToScreen(location);
                }
                
                // check position
                if (items[i].x == 0 && items[i].y == 0) {
                    return false;
                }

                // remember max and min
                minY = Math.min(minY, items[i].y);
                maxY = Math.max(maxY, items[i].y);
                minX = Math.min(minX, items[i].x);
                maxX = Math.max(maxX, items[i].x);
                maxLat = Math.max(maxLat, location.getLatitude());
                minLat = Math.min(minLat, location.getLatitude());
                minLon = Math.min(minLon, location.getLongitude());
                maxLon = Math.max(maxLon, location.getLongitude());

                // Keeps the pixel bounds at least one pixel wide and high, so a single waypoint at
                // (50, 80) gives a view port of (50, 80, 51, 81).
                if (maxX == minX)
                    maxX += 1;
                if (maxY == minY)
                    maxY += 1;
            }

            // set view port
            this.itemViewPort = new RectF(minX, minY, maxX, maxY);
            // North is placed on top like the screen: left is min longitude, top is max latitude,
            // bottom is min latitude.
            this.itemViewPortCoordinates = new RectF((float)minLon, (float)maxLat, (float)maxLon, (float)minLat);
            
            createNames();

            // items was created above, so reaching here returns true.
            return (this.items != null);
        } catch (Exception e) {
            Logger.e(TAG, "initialize()", e);
            return false;
        }
    }
    
    /**
     * Text space is 2 * sWidthFromCenter minus the icon width in icon-text style minus 15: a half
     * width of 72 leaves 129 pixels for text-only and 105 with a 24-pixel icon. breakText counts
     * the characters that fit that space and "..." is appended to them.
     */
    public void createNames() {
    	if (style == STYLE_ICON_ONLY) {
    		names = null;
    		return;
    	}
    	
    	int iconWidth = 0;
    	if (style == STYLE_ICON_TEXT)
    		iconWidth = this.iconWidth;
    	
    	names = new String[waypoints.length];
        for (int i = 0; i < waypoints.length; i++) {
            // get name
            String name = waypoints[i].getName();
    
            // text ellipsize
            if (paintText.measureText(name) > 2 * sWidthFromCenter - iconWidth - 15) {
                int count = paintText.breakText(name, true, 2 * sWidthFromCenter - iconWidth - 15, null);
                name = name.substring(0, count) + "...";
            }
            names[i] = name;
        }
    }

    @Override
    public void panItem(float diffLon, float diffLat) {
        // Shifts the cached screen points through the shared MapItem routine instead of converting
        // coordinates again.
        panItems(items, diffLon, diffLat);
    }
    
    public void setStyle(int style) {
    	this.style = style;
    	// Sizes must be recomputed before names because the shortening width depends on
    	// sWidthFromCenter.
    	setIconSizes();
    	createNames();
    }

	@Override
	protected void getItemsAtRect(ArrayList<GeoData> geoData, RectF rect) {
		// A length mismatch means the waypoints changed after initialization, so no hit test is
		// done.
		if (items.length != waypoints.length)
			return;
		
        // Walks from last to first, so the marker drawn last, and on top, is added to the result
        // first.
        for (int i = waypoints.length - 1; i >= 0; i--) {
        	
        	// state 2 - waypoint is not drawn
        	if (waypoints[i].state == 2)
        		continue;
        	
        	int iconHeight = waypoints[i].styleNormal.getIcon().getHeight();
        	int iconWidth = waypoints[i].styleNormal.getIcon().getWidth();
        	int sWidthFromCenter = style == STYLE_ICON_ONLY ? iconWidth / 2 : this.sWidthFromCenter;
        	
        	PointF p = items[i];

            if (!moveOnlyIcon) {
                // The clickable area runs from the top of the box down to the point itself,
                // covering the line, without the one-pixel extension used when drawing.
                this.rectOnClick.set(p.x - sWidthFromCenter, p.y - sLineHeight - iconHeight,
                        p.x + sWidthFromCenter, p.y);
                        
            } else {
            	this.rectOnClick.set(p.x - moveOnlyIconX, p.y - moveOnlyIconY,
                        p.x - moveOnlyIconX + iconWidth, p.y - moveOnlyIconY + iconHeight);
            }
        	
            // state 1 - highlighted, state 0 - normal
            if (RectF.intersects(rect, rectOnClick)) {
                waypoints[i].state = 1;
                geoData.add(waypoints[i]);
            } else {
            	waypoints[i].state = 0;
            }
        }
	}
}
