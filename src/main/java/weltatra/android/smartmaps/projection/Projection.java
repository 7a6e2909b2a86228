package weltatra.android.smartmaps.projection;

import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Converts between geographic degrees (x = longitude, y = latitude) and projected metres
 * (x = easting, y = northing). The false easting and northing are taken over into the working
 * values only by initialize(), so a change made after it has no effect until the next
 * initialize().
 */
public abstract class Projection {

	protected Ellipsoid ellipsoid = Ellipsoid.WGS_1984;
	/** central meridian in radians */
	protected double projectionLongitude = 0;
	protected double scaleFactor = 1.0;
	protected double falseEasting = 0;
	protected double falseNorthing = 0;

	private double totalFalseEasting = 0;
	private double totalFalseNorthing = 0;

	/** Projects (longitude relative to the central meridian, latitude), both in radians, to metres without false origin. */
	protected abstract void project(double lam, double phi, Point2D.Double dst);

	/** Inverse of project: metres without false origin to (relative longitude, latitude) in radians. */
	protected abstract void projectInverse(double x, double y, Point2D.Double dst);

	public void setEllipsoid(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	public void setFalseEasting(double falseEasting) {
		this.falseEasting = falseEasting;
	}

	public void initialize() {
		totalFalseEasting = falseEasting;
		totalFalseNorthing = falseNorthing;
	}

	public Point2D.Double transform(Point2D.Double src) {
		return transform(src, new Point2D.Double());
	}

	public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
		project(Math.toRadians(src.x) - projectionLongitude, Math.toRadians(src.y), dst);
		dst.x += totalFalseEasting;
		dst.y += totalFalseNorthing;
		return dst;
	}

	public Point2D.Double inverseTransform(Point2D.Double src) {
		return inverseTransform(src, new Point2D.Double());
	}

	public Point2D.Double inverseTransform(Point2D.Double src, Point2D.Double dst) {
		projectInverse(src.x - totalFalseEasting, src.y - totalFalseNorthing, dst);
		dst.x = Math.toDegrees(dst.x + projectionLongitude);
		dst.y = Math.toDegrees(dst.y);
		return dst;
	}

	protected static double atanh(double x) {
		return 0.5 * Math.log((1 + x) / (1 - x));
	}
}
