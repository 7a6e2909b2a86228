/*
 * Viewport for tiled online maps. Its primary system is Mercator coordinates on the WGS 1984
 * ellipsoid, and its secondary system is bitmap pixels of the active online provider. Conversions
 * go through OnlineUtil and the shared projection. The provider is looked up on every call, so
 * switching it affects later conversions.
 */
package weltatra.android.smartmaps.maps.utils;

import android.location.Location;

import weltatra.android.smartmaps.maps.online.OnlineProvider;
import weltatra.android.smartmaps.maps.online.OnlineUtil;
import weltatra.android.smartmaps.projection.Ellipsoid;
import weltatra.android.smartmaps.projection.MercatorProjection;
import weltatra.android.smartmaps.projection.Projection;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class OnlineMapViewport extends MapViewport {
	
	private int mZoom;
	/**
	 * Shared by all instances and set up once when the class loads.
	 */
	public static Projection proj;
	
	static {
		proj = new MercatorProjection();
		proj.setEllipsoid(Ellipsoid.WGS_1984);
		proj.initialize();
	}
	
	public OnlineMapViewport(int zoom) {
		this.mZoom = zoom;
		
		OnlineProvider provider = A.getOnlineManager().getActiveProvider();
		// The position of pixel (0,0) at zoom 10 gives the extent, and mirroring its signs yields
		// the four corners symmetric about the origin.
		Location loc = OnlineUtil.getPosition(new Point2D.Double(0, 0), 10, provider);
		double x = loc.getLatitude();
		double y = loc.getLongitude();
		int zoomTiles = (int) Math.pow(2, zoom);
		
		// initialize end points
		topLeft = proj.transform(new Point2D.Double(y, x));
		topRight = proj.transform(new Point2D.Double(-1.0d * y, x));
		bottomLeft = proj.transform(new Point2D.Double(y, -1.0d * x));
		bottomRight = proj.transform(new Point2D.Double(-1.0d * y, -1.0d * x));
		
		calculateCenter();
		calculateDimension();
		
		// Set after the base calculations, which don't read them; zoom 3 gives 8.
		this.xMax = zoomTiles;
		this.yMax = zoomTiles;
	}
	
	@Override
	public Point2D.Double convertToPrimaryViewportSystem(double x, double y) {
		OnlineProvider provider = A.getOnlineManager().getActiveProvider();
		Location loc = OnlineUtil.getPosition(new Point2D.Double(x, y), mZoom, provider);
		
		// Longitude goes to x and latitude to y.
		return proj.transform(new Point2D.Double(loc.getLongitude(), loc.getLatitude()));
	}
	
	@Override
	public Point2D.Double convertToSecondaryPixelSystem(Point2D.Double p) {
		Point2D.Double input = proj.inverseTransform(p);
		// input.y is passed as latitude and input.x as longitude.
		return OnlineUtil.getBitmapCoordinate(input.y, input.x, mZoom,
				A.getOnlineManager().getActiveProvider());
	}
	
}
