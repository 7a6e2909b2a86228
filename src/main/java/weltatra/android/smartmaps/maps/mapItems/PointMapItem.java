/*
 * Keeps waypoints in a table keyed by id and draws each one through its own paint method, with an
 * optional label. A global icon becomes a shared normal style and a highlight style whose icon is
 * 1.25 times larger. Drawing assigns these styles to any waypoint that has none. initializeItem
 * builds the screen points. Drawing and hit testing pair items[i] with the i-th element of the
 * table's enumeration, so every change to the table calls disableInitializeState.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Utils;

public class PointMapItem extends MapItem {

	private final static String TAG = "PointMapItem";
	private static int textHeight = Utils.getTextSize(1);

	private static Paint mPaintTextNormal = new Paint();
	private static Paint mPaintTextHighlight;

	static {
		mPaintTextNormal.setColor(Color.BLACK);
		mPaintTextNormal.setAntiAlias(true);
		mPaintTextNormal.setTextSize(textHeight);
		// Black text with a white shadow of radius textHeight/4, offset 2 px right and down; the
		// highlight copy changes only the shadow, to red with a wider radius.
		mPaintTextNormal.setShadowLayer(textHeight / 4, 2, 2, Color.WHITE);
		
		mPaintTextHighlight = new Paint(mPaintTextNormal);
		mPaintTextHighlight.setShadowLayer(textHeight / 3, 2, 2, Color.RED);
	}

	private Hashtable<Long, Waypoint> waypoints;
	private PointF[] items;
	private GeoFileStyle mStyleNormal, mStyleHighlight;
	private Bitmap mIcon, mIconH;

	public PointMapItem(Bitmap icon) {
		super();

		waypoints = new Hashtable<Long, Waypoint>();
		setIcon(icon);
	}
	
	public void setIcon(Bitmap icon) {
		// A null icon is ignored, and the current styles stay as they are.
		if (icon == null)
			return;
		
		mIcon = icon;
		// A 32 px wide icon gives a 40 px highlight icon.
		mIconH = Images.resizeBitmap(mIcon, (int)(mIcon.getWidth() * 1.25f));
		
		// Waypoints still sharing the old global style by identity are reset, so drawing gives
		// them the new one; waypoints with their own style keep it.
		if (mStyleNormal != null) {
			Enumeration<Waypoint> elements = waypoints.elements();
			Waypoint wpt;
			while (elements.hasMoreElements()) {
				wpt = elements.nextElement();
				// override custom style after change of global one
				if (wpt.styleNormal != null && wpt.styleNormal == mStyleNormal) {
					wpt.styleNormal = null;
					wpt.styleHighlight = null;
				}
			}
		}
		
		mStyleNormal = new GeoFileStyle("styleNormal");
		mStyleNormal.setIcon(mIcon, 1.0f);

		mStyleHighlight = new GeoFileStyle("styleHighLight");
		mStyleHighlight.setIcon(mIconH, 1.0f);
	}
	
	public void addLocation(Location location) {
		Waypoint wpt = new Waypoint(TAG);
		wpt.setLocation(location, true);
		addWaypoint(wpt);
	}
	
	public void addWaypoint(Waypoint wpt) {
		// A waypoint whose id is already present replaces the earlier entry.
		waypoints.put(wpt.id, wpt);
		disableInitializeState();
	}
	
	public void addWaypoints(ArrayList<Waypoint> wpts) {
		Waypoint wpt;
		for (int i = 0; i < wpts.size(); i++) {
			wpt = wpts.get(i);
			waypoints.put(wpt.id, wpt);
		}
		
		disableInitializeState();
	}
	
	public void removeWaypoint(long id) {
		waypoints.remove(id);
		disableInitializeState();
	}
	
	public boolean isWaypointVisible(long id) {
		return waypoints.get(id) != null;
	}
	
	public int getWaypointsSize() {
		return waypoints.size();
	}

	@Override
	protected boolean initializeItem() {
		this.items = initializePoints(waypoints);

		return items != null;
	}

	@Override
	protected void drawItemOnTerrain(Canvas canvas, int offsetX, int offsetY) {

	}

	@Override
	protected void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform transform) {
		Enumeration<Waypoint> elements = waypoints.elements();
		Waypoint wpt;
		PointF p2;
		int offsetX, offsetY;
		for (PointF p : items) {
			p2 = transform.transformPoint(p);
			// The enumeration advances before the off-screen check, so it stays in step with items
			// even for skipped points.
			wpt = elements.nextElement();

			// Points more than 100 px outside the screen on any side are skipped.
			if (p2.x < -100 || p2.x > Const.SCREEN_WIDTH + 100 || 
					p2.y < -100 || p2.y > Const.SCREEN_HEIGHT + 100)
				continue;
			
			// try set style
			if (mStyleNormal != null && wpt.styleNormal == null) {
				wpt.styleNormal = mStyleNormal;
				wpt.styleHighlight = mStyleHighlight;
			}
			
			// state 2 = invisible
			if (SettingValues.POINT_MAP_ITEM_SHOW_LABEL && wpt.state != 2) {
				offsetX = 10;
				offsetY = 5;
				
				// With a style, the text starts half an icon width right of the point and is
				// raised to centre it on the icon height. With a 32x32 icon and textHeight 20,
				// that gives x+16 and baseline y-6.
				if (wpt.styleNormal != null) {
					offsetX = wpt.styleNormal.getIcon().getWidth();
					offsetY = (wpt.styleNormal.getIcon().getHeight() - textHeight) / 2;
				}
				
				String name = wpt.getName();
				if (name == null)
					name = "";
				else if (name.length() >= 15)
					name = name.substring(0, 12) + "...";
					
				// state 1 = highlighted
				if (wpt.state == 1)
					canvas.drawText(name, p2.x + offsetX / 2, p2.y - offsetY, mPaintTextHighlight);
				else
					canvas.drawText(name, p2.x + offsetX / 2, p2.y - offsetY, mPaintTextNormal);
			}
			// Each drawn waypoint is painted whatever its state; state 2 only suppresses the
			// label.
			wpt.paint(canvas, p2.x, p2.y);
		}
	}

	@Override
	protected void panItem(float x, float y) {
		panItems(items, x, y);
	}

	@Override
	protected void getItemsAtRect(ArrayList<GeoData> selectedItems, RectF viewport) {
		// double check
		if (items.length != waypoints.size())
			return;
		
		int i = -1;
		Enumeration<Waypoint> elements = waypoints.elements();
		Waypoint wpt;
		PointF p;
		
		while (elements.hasMoreElements()) {
			// The index is advanced before the state check, so items[i] keeps matching the
			// enumerated waypoint.
			i++;
			wpt = elements.nextElement();
			// state 2 = invisible
			if (wpt.state == 2)
				continue;
			
			p = items[i];
			if (wpt.onTap(viewport, p.x, p.y))
				selectedItems.add(wpt);
		}
	}
}
