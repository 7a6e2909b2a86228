package weltatra.android.smartmaps.projection;

import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Ellipsoidal normal Mercator.
 */
public class MercatorProjection extends Projection {

	public MercatorProjection() {
		initialize();
	}

	@Override
	protected void project(double lam, double phi, Point2D.Double dst) {
		double e = Math.sqrt(ellipsoid.eccentricity2);
		double k = scaleFactor * ellipsoid.equatorRadius;
		dst.x = k * lam;
		dst.y = k * (atanh(Math.sin(phi)) - e * atanh(e * Math.sin(phi)));
	}

	@Override
	protected void projectInverse(double x, double y, Point2D.Double dst) {
		double e = Math.sqrt(ellipsoid.eccentricity2);
		double k = scaleFactor * ellipsoid.equatorRadius;
		double t = Math.exp(-y / k);
		double phi = Math.PI / 2 - 2 * Math.atan(t);
		// the latitude converges to well below a millimetre within a few steps
		for (int i = 0; i < 10; i++) {
			double es = e * Math.sin(phi);
			phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), e / 2));
		}
		dst.x = x / k;
		dst.y = phi;
	}
}
