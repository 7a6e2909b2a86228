/*
 * Base for tile map providers. It holds a provider's zoom range, tile size, URL template and
 * projection type. It also precomputes per-zoom Mercator scale tables that OnlineUtil reads to
 * convert between geographic coordinates and map pixels. Subclasses supply how x, y and z become
 * URL text. getTile wraps x around the world width and puts that text in place of {c}.
 */
package weltatra.android.smartmaps.maps.online;

import android.graphics.Point;
import android.location.Location;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public abstract class OnlineProvider {

	private static final String TAG = "OnlineProvider";
	
	// providers names
	private static String[] providerNames = {
		"Blank"		
	};
	private static String[] providerDescriptions = {
		""
	};
	
	// provider types
	public static final int PROVIDER_BLANK = 0;	
	
	// projection types
	public static final int PROJECTION_MERCATOR_SPHERIC = 0;
	public static final int PROJECTION_MERCATOR_ELLIPSODIC = 1;
	
	// id of the actual map
	private int id;
	
	// provider number
	private int provider;
	
	// mode of aerial/map
	private String mode;
	
	private int minimumZoomLevel;
	
	private int maximumZoomLevel;
	
	/**
	 * Fixed at 19; neither constructor sets it.
	 */
	private int defaultZoomLevel = 19;
	
	private int tileSize;

	// server URL
	protected String mUrl;
	
	// provider projection
	protected int mProjection;
	
	// mppx value
	protected double mppx;
	
	// some MERCATOR projection math constants
	protected double[] longitudeDegreeWidthInPixels;
	protected double[] longitudeRadianWidthInPixels;
	protected Point2D.Double[] mapCenterInPixelsAtZoom;
	protected int[] mapWidthInTilesAtZoom;
	
	protected OnlineProvider(int id, int provider, String mode,
			int minimumZoomLevel, int maximumZoomLevel,
			int tileSize, String url, double mppx) {
		this(id, provider, mode,
				minimumZoomLevel, maximumZoomLevel,
				tileSize, url, PROJECTION_MERCATOR_SPHERIC, mppx);
	}
	
	protected OnlineProvider(int id, int provider, String mode,
			int minimumZoomLevel, int maximumZoomLevel,
			int tileSize, String url, int projection, double mppx) {
		this.id = id;
		this.provider = provider;
		this.mode = mode;
		this.minimumZoomLevel = minimumZoomLevel;
		this.maximumZoomLevel = maximumZoomLevel;
		this.tileSize = tileSize;
		this.mUrl = url;
		this.mProjection = projection;
		this.mppx = mppx;
		
		this.longitudeDegreeWidthInPixels = new double[32];
		this.longitudeRadianWidthInPixels = new double[32];
		this.mapCenterInPixelsAtZoom = new Point2D.Double[32];
		this.mapWidthInTilesAtZoom = new int[32];
		
		try {
			// Example with 256-pixel tiles: zoom 10 gives a 1024-pixel world, 1024/360 pixels per
			// degree, center (512, 512) and 4 tiles across. Below zoom 8 the integer tile count
			// truncates to 0.
			for (int i = 0; i <= 31; i++) {
				double mapWidthInPixelsAtZoom = Math.pow(2.0, i);
				this.longitudeDegreeWidthInPixels[i] = mapWidthInPixelsAtZoom / 360.0;
				this.longitudeRadianWidthInPixels[i] = mapWidthInPixelsAtZoom / (2.0 * Math.PI);
				this.mapCenterInPixelsAtZoom[i] = new Point2D.Double(mapWidthInPixelsAtZoom / 2.0,
						mapWidthInPixelsAtZoom / 2.0);
				this.mapWidthInTilesAtZoom[i] = (int) (mapWidthInPixelsAtZoom / (double) tileSize);
			}
		} catch (Exception e) {
			Logger.e(TAG, "MapnikProvider(), e:" + e.toString());
		}
	}
	
	public double getMppx() {
		return mppx;
	}
	
	public int getId() {
		return id;
	}
	
	public int getProviderType() {
		return provider;
	}
	
	public String getProviderName() {
		return providerNames[provider];
	}
	
	public String getProviderStyledName() {
		return providerNames[provider] + " " + providerDescriptions[provider];
	}
	
	public String getMode() {
		return mode;
	}
	
	public int getTileSize() {
		return tileSize;
	}
	
	public int getMinimumZoomLevel() {
		return minimumZoomLevel;
	}
	
	public int getMaximumZoomLevel() {
		return maximumZoomLevel;
	}
	
	public int getDefaultZoomLevel() {
		return defaultZoomLevel;
	}

	public Point getMapSize(int z) {
		// The world is square, so one tile count serves both axes; z must lie within 0..31 to
		// index the table.
		return new Point(mapWidthInTilesAtZoom[z], mapWidthInTilesAtZoom[z]);
	}
	
	public String getTile(int x, int y, int z) {
		x = fixTileX(x, z);
		
		return mUrl.replace("{c}", getCoordinatePart(x, y, z));
	}
		
	/**
	 * Wraps x into 0..width-1 for the zoom. Example with 4 tiles: -1 becomes 4-1=3, -4 becomes 4
	 * and then 0, and 5 becomes 1.
	 */
	public int fixTileX(int inX, int inZoom) {
		int mapSize = getMapSize(inZoom).x;
		if (inX < 0)
			inX = mapSize - (Math.abs(inX) % mapSize);
			
		return inX % mapSize;
	}
	
	public Location pixelToGeo(Point2D.Double point, int z) {
		return OnlineUtil.getPosition(point, z, this);
	}
	
	public Point2D.Double geoToPixel(Location loc, int z) {
		return OnlineUtil.getBitmapCoordinate(loc.getLatitude(), loc.getLongitude(), z, this);
	}
	
	/**
	 * Method to get the coordinate part of the tile url
	 * @param x - x value of the tile
	 * @param y - y value of the tile
	 * @param z - z value of the tile
	 * @return coordinate part of the tile url
	 */
	protected abstract String getCoordinatePart(int x, int y, int z);
	
	/**
	 * The zoom value as written into tile URLs, which may differ from the internal zoom z.
	 */
	public abstract int getZoomPart(int z);

}
