package weltatra.android.smartmaps.projection;

/**
 * Reference ellipsoid given by its equatorial radius and reciprocal flattening.
 */
public class Ellipsoid {

	public static final Ellipsoid WGS_1984 = new Ellipsoid("WGS_1984", 6378137.0, 298.257223563);
	public static final Ellipsoid KRASOVSKY = new Ellipsoid("KRASOVSKY", 6378245.0, 298.3);

	public String name;
	public double equatorRadius;
	/** square of the first eccentricity */
	public double eccentricity2;

	public Ellipsoid(String name, double equatorRadius, double reciprocalFlattening) {
		this.name = name;
		this.equatorRadius = equatorRadius;
		double f = 1.0 / reciprocalFlattening;
		this.eccentricity2 = f * (2 - f);
	}
}
