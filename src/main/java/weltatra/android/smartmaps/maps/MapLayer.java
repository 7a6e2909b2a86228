package weltatra.android.smartmaps.maps;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Base map layer. Converts between screen, map pixel and geo coordinates, and tracks the viewport
 * size from the last drawMap(Canvas, int, int).
 */
public abstract class MapLayer {

	public static int PAN_PIXELS = 10;

	protected int viewportWidth;
	protected int viewportHeight;

	protected float mLastMapScale;

	public abstract boolean drawMap(Canvas canvas, boolean initializeState);

	/**
	 * First converts indexes from canvas coordinates to general screen grid.
	 * This also depends on double size map feature etc. Than it can be direct
	 * transformed to map coordinates.
	 * 
	 * @param x
	 *            Is index X on the canvas coordinates
	 * @param y
	 *            Is index Y on the canvas coordinates
	 * @return Double point which can be used directly in
	 *         convertMapToGeo(...) function
	 */
	public abstract Point2D.Double convertScreenToMap(double x, double y);

	/**
	 * Convert some location on the map to the corresponding point of the
	 * screen.
	 * 
	 * @param dPoint
	 *            Point on the map
	 * @return Point on the screen
	 */
	public abstract PointF convertMapToScreen(Point2D.Double dPoint);

	public abstract Point2D.Double convertGeoToMap(Location mapPixel);

	public abstract Location convertMapToGeo(Point2D.Double dPoint);

	public Location convertScreenToGeo(double x, double y) {
		return convertMapToGeo(convertScreenToMap(x, y));
	}

	public PointF convertGeoToScreen(Location mapPixel) {
		return convertMapToScreen(convertGeoToMap(mapPixel));
	}

	/**
	 * Gets geo coordinates of the top-left and bottom-right screen corners.
	 * 
	 * @return Array of two locations.
	 */
	public Location[] getActualBoundingBoxGeoCoo() {
		// Uses the viewport from the last drawMap call. Before the first call both corners convert
		// from 0, 0.
		return new Location[] {convertScreenToGeo(0, 0), convertScreenToGeo(viewportWidth, viewportHeight)};
	}

	public abstract Location getLocationCentre();

	/**
	 * Gets name of the map template for default labeling.
	 * 
	 * @return Map template name.
	 */
	public abstract String getMapLayerName();

	/**
	 * Gets name of the provider for default labeling.
	 * 
	 * @return Provider name.
	 */
	public abstract String getProviderName();

	public abstract void setCenterLocation(Location location);

	public abstract void setCenterMapPixel(double x, double y);

	public abstract void setZoomLevelAbsolute(int zoom);

	/**
	 * Null or empty input does nothing. The rect starts 1x1 at the first point so a single
	 * location still has size. Map coordinates are truncated to int.
	 */
	public void setCenterAndOptimalZoom(Location[] location) {
		if (location == null || location.length == 0)
			return;
		Point2D.Double first = convertGeoToMap(location[0]);
		Rect rect = new Rect((int) first.x, (int) first.y, (int) (first.x + 1.0), (int) (first.y + 1.0));
		for (int i = 1; i < location.length; i++) {
			Point2D.Double point = convertGeoToMap(location[i]);
			rect.union((int) point.x, (int) point.y);
		}
		setCenterMapPixel(rect.centerX(), rect.centerY());
		setZoomForRect(rect);
	}

	/**
	 * The list must not be null. An empty list does nothing.
	 */
	public void setCenterAndOptimalZoom(ArrayList<Waypoint> waypoints) {
		Location[] location = new Location[waypoints.size()];
		for (int i = 0; i < waypoints.size(); i++)
			location[i] = waypoints.get(i).getLocation();
		setCenterAndOptimalZoom(location);
	}

	protected abstract void setZoomForRect(Rect rect);

	public abstract void pan(double dLon, double dLat);

	public abstract int getMaxZoomLevel();

	public abstract int getMinZoomLevel();

	public abstract int getZoomLevel();

	public abstract int getNextZoomInLevel();

	public abstract int getNextZoomOutLevel();

	/**
	 * Function take care about change of map content size (screen size, zooming). 
	 * Set up all of the variables to proper values and at the end launch drawMap().
	 * 
	 * @param canvas
	 *            that is used for drawing map - must be set up before
	 * @param width
	 *            of the current screen
	 * @param height
	 *            of the current screen
	 * @return result of drawMap(Canvas, boolean)
	 */
	public boolean drawMap(Canvas canvas, int width, int height) {
		// Initialize state starts when size or bitmap scale changed since the last call. The
		// fields are stored after the comparison, so the first call with a non-zero size always
		// triggers it.
		boolean mInitializeState = false;

		if (width != viewportWidth || height != viewportHeight || MapContentZoom.MAP_SCALE_MULTIPLE != mLastMapScale) {
			A.getMapItemManager().disableInitializeState();
			mInitializeState = true;
		}

		boolean firstSized = viewportWidth == 0;
		viewportWidth = width;
		viewportHeight = height;
		mLastMapScale = MapContentZoom.MAP_SCALE_MULTIPLE;
		// the layer has a centre from its first sized draw on: the top panel shows it
		if (firstSized && A.getMain() != null)
			A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());

		return drawMap(canvas, mInitializeState);
	}
}
