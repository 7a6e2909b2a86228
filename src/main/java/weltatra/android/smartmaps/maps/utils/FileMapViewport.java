/*
 * Viewport whose pixel and map coordinates are linked by two affine transforms, a forward set and
 * a separately supplied inverse set. The constructor stores only the forward set and pixel size.
 * setInverseTransformParametres must be called next, because it builds the corners, center and
 * dimensions. appendHelmertParametres writes out both sets.
 */
package weltatra.android.smartmaps.maps.utils;

import java.io.DataOutputStream;
import java.io.IOException;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class FileMapViewport extends MapViewport {
	
	/**
	 * Fields without the inv suffix feed helmertTransform and those with it feed
	 * helmertTransformInverse; the inv fields stay zero until setInverseTransformParametres runs.
	 */
	private double X0, Y0, laXS, laXC, laYS, laYC, X0inv, Y0inv, laXSinv,
			laXCinv, laYSinv, laYCinv;
	
	private static final String TAG = "FileMapViewport";
	
	public FileMapViewport(double X0, double Y0, double laXS, double laXC,
			double laYS, double laYC, int xmax, int ymax) {
		super();
		this.X0 = X0;
		this.Y0 = Y0;
		this.laXC = laXC;
		this.laXS = laXS;
		this.laYC = laYC;
		this.laYS = laYS;
		this.xMax = xmax;
		this.yMax = ymax;
	}
	
	public void setInverseTransformParametres(double X0inv, double Y0inv,
			double laXSinv, double laXCinv, double laYSinv, double laYCinv) {
		
		this.X0inv = X0inv;
		this.Y0inv = Y0inv;
		this.laXSinv = laXSinv;
		this.laXCinv = laXCinv;
		this.laYSinv = laYSinv;
		this.laYCinv = laYCinv;
		
		// Calculate end points of viewport
		topLeft = helmertTransformInverse(0, 0);
		// The four pixel corners are mapped back first, since calculateDimension and
		// calculateCenter both read them.
		topRight = helmertTransformInverse(xMax, 0);
		bottomLeft = helmertTransformInverse(0, yMax);
		bottomRight = helmertTransformInverse(xMax, yMax);
		
		calculateDimension();
		calculateCenter();
	}
	
	/**
	 * Writes twelve doubles, the forward set then the inverse set, so a reader must use this
	 * order; an IOException is only logged, so the stream may hold part of the block.
	 */
	public void appendHelmertParametres(DataOutputStream dos) {
		try {
			dos.writeDouble(X0);
			dos.writeDouble(Y0);
			dos.writeDouble(laXS);
			dos.writeDouble(laXC);
			dos.writeDouble(laYS);
			dos.writeDouble(laYC);
			dos.writeDouble(X0inv);
			dos.writeDouble(Y0inv);
			dos.writeDouble(laXSinv);
			dos.writeDouble(laXCinv);
			dos.writeDouble(laYSinv);
			dos.writeDouble(laYCinv);
		} catch(IOException e) {
			Logger.e(TAG, "appendHelmertParametres() " + e.toString());
		}
	}
	
	private Point2D.Double helmertTransform(double lat, double lon) {
		// The int casts truncate toward zero, e.g. 12.9 becomes 12 and -0.5 becomes 0.
		int RX = (int) (X0 + laXC * lat - laYS * lon);
		int RY = (int) (Y0 + laXS * lat + laYC * lon);
		return new Point2D.Double(RX, RY);
	}
	
	private Point2D.Double helmertTransformInverse(double x, double y) {
		double x_trans = X0inv + laXCinv * x - laYSinv * y;
		double y_trans = Y0inv + laXSinv * x + laYCinv * y;
		// The two values are swapped on return: the first lands in y, which
		// convertToSecondaryPixelSystem passes back as the first argument of helmertTransform.
		return new Point2D.Double(y_trans, x_trans);
	}
	
	public Point2D.Double convertToPrimaryViewportSystem(float x, float y) {
		Point2D.Double p = helmertTransformInverse(x, y);
		return p;
	}
	
	@Override
	public Point2D.Double convertToSecondaryPixelSystem(Point2D.Double p) {
		return helmertTransform(p.y, p.x);
	}
	
}
