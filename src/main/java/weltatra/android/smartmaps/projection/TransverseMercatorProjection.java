package weltatra.android.smartmaps.projection;

import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Ellipsoidal transverse Mercator (Krüger series to third order in n, sub-millimetre within a
 * UTM zone). Without setUTMZone the central meridian is 0° and the scale factor 1.
 */
public class TransverseMercatorProjection extends Projection {

	public TransverseMercatorProjection() {
		initialize();
	}

	public void setUTMZone(int zone) {
		projectionLongitude = Math.toRadians(6 * zone - 183);
		scaleFactor = 0.9996;
		falseEasting = 500000;
		initialize();
	}

	@Override
	protected void project(double lam, double phi, Point2D.Double dst) {
		double n = getN();
		double e = Math.sqrt(ellipsoid.eccentricity2);
		double sinPhi = Math.sin(phi);
		double t = Math.sinh(atanh(sinPhi) - e * atanh(e * sinPhi));
		double xi = Math.atan2(t, Math.cos(lam));
		double eta = atanh(Math.sin(lam) / Math.sqrt(1 + t * t));
		double[] alpha = { n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5,
				61 * n * n * n / 240 };
		double x = eta, y = xi;
		for (int j = 1; j <= 3; j++) {
			x += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			y += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		double k = scaleFactor * getA(n);
		dst.x = k * x;
		dst.y = k * y;
	}

	@Override
	protected void projectInverse(double x, double y, Point2D.Double dst) {
		double n = getN();
		double k = scaleFactor * getA(n);
		double xi = y / k, eta = x / k;
		double[] beta = { n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96, n * n / 48 + n * n * n / 15,
				17 * n * n * n / 480 };
		double[] delta = { 2 * n - 2 * n * n / 3 - 2 * n * n * n, 7 * n * n / 3 - 8 * n * n * n / 5,
				56 * n * n * n / 15 };
		double xi1 = xi, eta1 = eta;
		for (int j = 1; j <= 3; j++) {
			xi1 -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		double phi = chi;
		for (int j = 1; j <= 3; j++)
			phi += delta[j - 1] * Math.sin(2 * j * chi);
		dst.x = Math.atan2(Math.sinh(eta1), Math.cos(xi1));
		dst.y = phi;
	}

	// third flattening
	private double getN() {
		double f = 1 - Math.sqrt(1 - ellipsoid.eccentricity2);
		return f / (2 - f);
	}

	// radius of the rectifying sphere
	private double getA(double n) {
		return ellipsoid.equatorRadius / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
	}
}
