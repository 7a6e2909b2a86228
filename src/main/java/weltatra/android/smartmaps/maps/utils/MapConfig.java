package weltatra.android.smartmaps.maps.utils;

import weltatra.android.smartmaps.maps.fileMaps.CalibrationPoint;
import weltatra.android.smartmaps.projection.Ellipsoid;
import weltatra.android.smartmaps.projection.Projection;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Geometry of one zoom level of a north-up map: map pixel (0,0) lies at the top-left calibration
 * point and pixel (xmax,ymax) at the bottom-right one, both in projected metres (lon = easting,
 * lat = northing). Pixel y grows downward.
 */
public class MapConfig {

	public float tileSizeX, tileSizeY;
	public int xmax, ymax;

	private int zoomIndex;
	private double lonDiffPerPixel, latDiffPerPixel;
	private Projection projection;
	private FileMapViewport viewport;

	/**
	 * The name, the type (always 1) and the last flag (always false) are not needed by this
	 * geometry.
	 */
	public static MapConfig createConfigFromValues(String name, int type, CalibrationPoint tl,
			CalibrationPoint br, int xmax, int ymax, float tileSizeX, float tileSizeY, int zoomIndex,
			boolean flag) {
		MapConfig mc = new MapConfig();
		mc.xmax = xmax;
		mc.ymax = ymax;
		mc.tileSizeX = tileSizeX;
		mc.tileSizeY = tileSizeY;
		mc.zoomIndex = zoomIndex;
		mc.projection = new TransverseMercatorProjection();
		mc.projection.setEllipsoid(Ellipsoid.WGS_1984);

		// metres per pixel, both positive for a north-up map
		double mx = (br.lon - tl.lon) / xmax;
		double my = (tl.lat - br.lat) / ymax;
		mc.lonDiffPerPixel = mx;
		mc.latDiffPerPixel = my;

		// forward: pixel x = (E - E_left) / mx, pixel y = (N_top - N) / my
		mc.viewport = new FileMapViewport(-tl.lon / mx, tl.lat / my, -1 / my, 0, -1 / mx, 0, xmax, ymax);
		// inverse: N = N_top - my * y, E = E_left + mx * x
		mc.viewport.setInverseTransformParametres(tl.lat, tl.lon, mx, 0, my, 0);
		return mc;
	}

	public boolean isReady() {
		return viewport != null;
	}

	public int getMapZoom() {
		return zoomIndex;
	}

	public int getTileCountX() {
		return (int) Math.ceil(xmax / tileSizeX);
	}

	public int getTileCountY() {
		return (int) Math.ceil(ymax / tileSizeY);
	}

	public Projection getMapProjection() {
		return projection;
	}

	public FileMapViewport getMapViewPort() {
		return viewport;
	}

	public double getLonDiffPerPixel() {
		return lonDiffPerPixel;
	}

	public double getLatDiffPerPixel() {
		return latDiffPerPixel;
	}

	/**
	 * The four corners in projected metres, clockwise from the top-left.
	 */
	public Point2D.Int[] getMapBorder() {
		int[] corners = { MapViewport.CORNER_TOP_LEFT, MapViewport.CORNER_TOP_RIGHT,
				MapViewport.CORNER_BOTTOM_RIGHT, MapViewport.CORNER_BOTTOM_LEFT };
		Point2D.Int[] border = new Point2D.Int[4];
		for (int i = 0; i < 4; i++) {
			Point2D.Double p = viewport.getCorner(corners[i]);
			border[i] = new Point2D.Int((int) p.x, (int) p.y);
		}
		return border;
	}
}
