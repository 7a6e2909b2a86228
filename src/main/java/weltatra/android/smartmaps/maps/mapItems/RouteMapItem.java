/*
 * Draws a route as one stroked path on the terrain layer. initializeItem converts each route point
 * through the actual map layer's convertGeoToScreen and joins the results into pathTrack. panItem
 * shifts that path in place, and drawItemOnTerrain strokes it. The stroke paint is static and
 * shared by every instance, and only initFromSettings changes its color, width and corner
 * rounding.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

public class RouteMapItem extends MapItem {

	private static final String TAG = "RouteMapItem";

	private static Paint paintTrack = new Paint();

	static {
		paintTrack.setStyle(Style.STROKE);
		paintTrack.setAntiAlias(true);
		// This corner effect is replaced straight away by initFromSettings on the next line.
		paintTrack.setPathEffect(new CornerPathEffect(1.0f));
		
		initFromSettings();
	}
	
	/**
	 * Must be called again after the route preferences change, since the paint keeps the values
	 * read here. The width preference is stored as a string, with "10" as its default.
	 */
	public static void initFromSettings() {
		paintTrack.setColor(Settings.getPrefInt("KEY_I_ROUTE_PATH_COLOR", Settings.DEFAULT_ROUTE_PATH_COLOR));
		paintTrack.setStrokeWidth(Utils.parseInt(Settings.getPrefString("KEY_S_ROUTE_PATH_WIDTH", "10")));
		// When the preference is on, a 10 px corner radius rounds the path joints; when off,
		// antialiasing and rounding are both removed.
		if (Settings.getPrefBoolean("KEY_B_TRACK_SHOW_TRACK_EXTIRPATE", true)) {
			paintTrack.setAntiAlias(true);
			paintTrack.setPathEffect(new CornerPathEffect(10.0f));
		} else {
			paintTrack.setAntiAlias(false);
			paintTrack.setPathEffect(null);
		}
	}
	
	private Route route;
	private Path pathTrack;
	
	public RouteMapItem(Route route) {
		super();
		
		this.route = route;
	}
	
	@Override
	protected boolean initializeItem() {
		PointF[] points = initializeVectors(route.getPoints());
		
		// A new empty path is created before the checks, so panItem and drawing still have a path
		// when initialization fails.
		pathTrack = new Path();

		// Returns false when the points could not be converted, the route is empty, or the first
		// point is missing.
		if (points == null || points.length == 0 || points[0] == null) {
			return false;
		}

		// prepare path for drawing
		pathTrack.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			pathTrack.lineTo(points[i].x, points[i].y);
		}
		
		return true;
	}
	
	@Override
	public void panItem(float x, float y) {
		pathTrack.offset(x, y);
	}

	@Override
	protected void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform transform) {
	}

	@Override
	protected void drawItemOnTerrain(Canvas canvas, int offsetX, int offsetY) {
		canvas.drawPath(pathTrack, paintTrack);
	}
	
	@Override
	protected void getItemsAtRect(ArrayList<GeoData> selectedItems, RectF viewport) {
		// nothing to do here
	}
	
	public int getTrackPointCount() {
		// The count is 0 when there is no route.
		if (route != null)
			return route.getPoints().size();
		else
			return 0;
	}
	
	private PointF[] initializeVectors(ArrayList<VectorUnit> points) {
		try {
			// Returns null when there is no point list or no actual map layer, or when conversion
			// throws an exception, which is logged. Otherwise it returns one screen point per
			// route point, in order.
			if (points == null || A.getMapContent().getActualMapLayer() == null)
				return null;

			PointF[] pom2 = new PointF[points.size()];
			for (int i = 0; i < points.size(); i++) {
				pom2[i] = A.getMapContent().getActualMapLayer().convertGeoToScreen(points.get(i).getLocation());
			}
			
			return pom2;
		} catch (Exception e) {
			Logger.e(TAG, "initializeVectors()", e);
		}

		return null;
	}

}
