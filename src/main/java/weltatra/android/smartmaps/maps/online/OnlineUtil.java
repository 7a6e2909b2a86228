/*
 * Static conversions between latitude/longitude and world pixel coordinates for a provider at a
 * given zoom. Spherical Mercator uses the provider's precomputed tables, and the ellipsoidal
 * variant uses a separate formula. A bounds check on tile indices is also included.
 * OnlineProvider's pixelToGeo and geoToPixel delegate here.
 */
package weltatra.android.smartmaps.maps.online;

import android.location.Location;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class OnlineUtil {
	
	private static String TAG = "OnlineUtil";
	
	/**
	 * Returns the geopoint in WGS84 coordinate system and given zoom level
	 * for the given bitmap coordinates.
	 */
	public static Location getPosition(Point2D.Double center, int zoom, OnlineProvider provider) {
		double latitude = 0;
		if (provider.mProjection == OnlineProvider.PROJECTION_MERCATOR_SPHERIC) {
			// Inverse spherical Mercator, converted to degrees. A point on the map center's y
			// gives latitude 0.
			latitude = (2 * Math.atan(Math.exp(
					(center.y - provider.mapCenterInPixelsAtZoom[zoom].y) / (-1.0 * provider.longitudeRadianWidthInPixels[zoom]))) - Math.PI / 2.0) / (Math.PI / 180.0);
		} else if (provider.mProjection == OnlineProvider.PROJECTION_MERCATOR_ELLIPSODIC) {
			// This branch sizes the world as 1 << zoom rather than taking it from the provider's
			// pixel tables.
			double e = Math.sqrt(2.72335601265E11)/ 6378137.0;
			int mapWidthInTilesAtZoom = 1 << zoom;
			// The spherical estimate, turned into radians below, seeds the fixed-point iteration.
			latitude = (2 * Math.atan(Math.exp(
					(center.y - mapWidthInTilesAtZoom / 2)
						/ (-1 * (mapWidthInTilesAtZoom / (Math.PI * 2.0)))))
							- Math.PI / 2.0) / (Math.PI / 180.0);
			latitude *= Math.PI/180;
			double b = (center.y - (mapWidthInTilesAtZoom / 2)) * 2 / (-1 * (mapWidthInTilesAtZoom / (Math.PI * 2.0)));
			double delta = Math.asin(1 - (Math.pow((1 - Math.sin(latitude) * e), e) * (1 + Math.sin(latitude)))/(Math.exp(b) * Math.pow((1 + Math.sin(latitude) * e), e)));
			// iterate until two successive approximations converge
			while (Math.abs(latitude - delta) >= 0.0000001) {
				latitude = delta;
				delta = Math.asin(1 - (Math.pow((1 - Math.sin(latitude) * e), e) * (1 + Math.sin(latitude)))/(Math.exp(b) * Math.pow((1 + Math.sin(latitude) * e), e)));
			}
			// The loop works in radians until two successive values differ by less than 1e-7; the
			// result is converted back to degrees here.
			latitude = delta * 180/ Math.PI;
		}
		// Longitude is linear in x for both projections. At zoom 10, x 1024 gives
		// (1024-512)/(1024/360) = 180.
		double longitude = (center.x - provider.mapCenterInPixelsAtZoom[zoom].x) / provider.longitudeDegreeWidthInPixels[zoom];

		Location location = new Location(TAG);
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		return location;
	}
	
	/**
	 * Returns bitmap coordinate relative to the reference system of the reference zoom level point
	 * @param lat - latitude
	 * @param lon - longitude
	 * @param refZoomLvl - reference zoom level
	 * @param onlineContent - content which will be transform
	 * @return bitmap coordinate, or [0, 0] on error
	 */
	public static Point2D.Double getBitmapCoordinate(double lat, double lon, int refZoomLvl, OnlineProvider onlineContent) {
		double mapX = 0, mapY = 0;
		try {
			// Example: lon 180 at zoom 10 gives 512 + 1024/360*180 = 1024.
			mapX = onlineContent.mapCenterInPixelsAtZoom[refZoomLvl].x + onlineContent.longitudeDegreeWidthInPixels[refZoomLvl] * lon;
			
			if (onlineContent.mProjection == OnlineProvider.PROJECTION_MERCATOR_SPHERIC) {
				double d = Math.sin(lat * (Math.PI / 180.0));
				// Clamping keeps the log finite at the poles, where the sine reaches ±1.
				if (d > 0.9999)
					d = 0.9999;
				if (d < -0.9999)
					d = -0.9999;
				// Uses the center's x, which equals its y because the table stores a square
				// center. Latitude 0 maps to the center row.
				mapY = onlineContent.mapCenterInPixelsAtZoom[refZoomLvl].x + 0.5 * Math.log((1 + d) / (1 - d)) * (-1.0) * onlineContent.longitudeRadianWidthInPixels[refZoomLvl];
			} else if (onlineContent.mProjection == OnlineProvider.PROJECTION_MERCATOR_ELLIPSODIC) {
				double latRad = lat * Math.PI/180;
				double e = Math.sqrt(2.72335601265E11) / 6378137.0;
				mapY = Math.log((1 + Math.sin(latRad))/(1 - Math.sin(latRad)))/2;
				mapY = mapY-(e*Math.log((1+Math.sin(latRad)*e)/(1-Math.sin(latRad)*e)))/2;
				
				int mapWidthInTilesAtZoom = 1 << refZoomLvl;
				
				mapY = (mapWidthInTilesAtZoom/(Math.PI * 2.0))*mapY;
				mapY = (mapWidthInTilesAtZoom/2.0) - mapY;
				// Only this branch floors y; the spherical result keeps its fraction.
				mapY = Math.floor(mapY);
			}
		} catch (Exception e) {
			Logger.e(TAG, "getBitmapCoordinate(), lat: " + lat + " lon: " + lon + " ref. zoom: " + refZoomLvl +
					" info: " + onlineContent.toString(), e);
			// A zoom outside 0..31 throws inside the try and lands here, so callers get (0, 0)
			// instead of an exception.
			return new Point2D.Double(0.0, 0.0);
		}
		
		return new Point2D.Double(mapX, mapY);
	}
	
	public static boolean isValidTile(int x, int y, int z, OnlineProvider onlineContent) {
		if(x >= 0 && y >= 0) {
			// The center doubled is the world width in pixels. Example at zoom 10 with 256-pixel
			// tiles: the width is 1024, so x 4 (1024 pixels) is rejected and x 3 passes.
			if (onlineContent.mapCenterInPixelsAtZoom[z].x * 2 <= x * onlineContent.getTileSize())
				return false;
			if (onlineContent.mapCenterInPixelsAtZoom[z].y * 2 <= y * onlineContent.getTileSize())
				return false;
			// The zoom range is checked only after the table lookups, so z must already be a valid
			// table index.
			if(z < onlineContent.getMinimumZoomLevel() || z > onlineContent.getMaximumZoomLevel()) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;	
	}
	
}
