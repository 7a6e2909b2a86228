package weltatra.android.smartmaps.gui.location;

import java.util.Date;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

/**
 * Approximate sun position. Results are cached in static fields shared by all callers.
 */
public class SunPosition {
	/** TAG for logger */
	private static final String TAG = "SunPosition";
	
	private static long lastGet;
	private static float sunAzimuth, sunHeight;
	private static float sunX, sunY, sunZ;
	
	
	/**
	 * Get sun azimuth in degree 0 - 360
	 */
	public static float getSunAzimuth() {
		computeSunPosition();
		
		// 57.29578 converts radians to degrees. The azimuth is stored as 0 to 2π, giving 0 to 360
		// degrees.
		return sunAzimuth * 57.29578f;
	}
	
	/**
	 * Get sun height in degree -90 - 90
	 */
	public static float getSunAltitude() {
		computeSunPosition();
		
		return sunHeight * 57.29578f;
	}
	
	public static float[] getSunCoo() {
		computeSunPosition();
		
		return new float[]{sunX, sunY, sunZ};
	}
	
	
	private static void computeSunPosition() {
		try {
			// compute at most once per minute
			long now = System.currentTimeMillis();
			// lastGet starts at 0, so the first call always computes. Within a minute the cached
			// values are returned, even if the location has changed.
			if (now - lastGet <= 60 * 1000)
				return;
			lastGet = now;
			
			// go from os to actual time
			Date date = new Date();
			int year = date.getYear() + 1900; // adding cus getYear return actual year - 1900
			int month = date.getMonth() + 1; // getMonth starts on zero, the formula counts from 1
			int day = date.getDate();
			double hours = date.getHours() + date.getTimezoneOffset() / 60.0; // local time to UTC
			double minutes = date.getMinutes();
			
			double timeUTC = hours + minutes / 60.0;
			// Each term uses integer division and truncates.
			double epoch = (367 * year - 7 * (year + (month + 9) / 12) / 4 +
					275 * month / 9 + day - 730530) + timeUTC / 24.0;
			
			// Calculate ecliptic inclination
			double eclipticInc = (23.4393 - 3.563E-7 * epoch) / 57.295780181884766;
			
			// Calculate sun's perihelion
			double sunPerihelion = (282.9404 + 4.70935E-5 * epoch) / 57.295780181884766;
			
			// Compute mean anomaly
			double ecc = 0.016709 - 1.151E-9 * epoch;
			double meanAnom = (356.0470 + 0.9856002585 * epoch) / 57.295780181884766;
			// reduce to [ 0, 2pi )
			double d;
			d = meanAnom / 6.283185307179586;
			// Subtracting whole turns keeps the angle in [0, 2π), negative angles included.
			meanAnom = meanAnom - 6.283185307179586 * Math.floor(d);

			// Solve Kepler
			double eccAnom = meanAnom + ecc * Math.sin(meanAnom) * (1 + ecc * Math.cos(meanAnom));
			// Calculate the sun's true anomaly
			double x = (Math.cos(eccAnom) - ecc);
			double y = (Math.sqrt(1 - ecc * ecc) * Math.sin(eccAnom));
			d = Math.atan2(y, x);
			double sunRadius = Math.sqrt(x * x + y * y);
			double trueAnom = d;

			double eclipticLon = trueAnom + sunPerihelion;

			// convert to equatorial cartesian
			x = Math.cos(eclipticLon) * sunRadius;
			y = Math.sin(eclipticLon) * sunRadius;
			double z = 0.0f;
			double x_equat = x;
			double y_equat = y * Math.cos(eclipticInc) + z * Math.sin(eclipticInc);
			double z_equat = y * Math.sin(eclipticInc) + z * Math.cos(eclipticInc);

			// convert equatorial to celestial lat/long
			double sunRA = Math.atan2(y_equat, x_equat);
			double sunDecl = Math.atan2(z_equat, Math.sqrt(x_equat * x_equat + y_equat * y_equat));
			
			// compute azimuth
			double lat = A.getLocationState().getLocation().getLatitude();
			double lon = A.getLocationState().getLocation().getLongitude();
			double latRad = lat / 57.295780181884766;
			// 0.26179938 is radians per hour, so this gives a value in hours.
			double gmst = (sunPerihelion + meanAnom + Math.PI) / 0.26179938474321635 + timeUTC;
			
			double hourAngle = gmst + lon / 15.0 - sunRA * 57.295780181884766 / 15.0;
			// Hours to radians: multiply by 15 degrees per hour, then divide by degrees per
			// radian.
			hourAngle = hourAngle * 15.0 / 57.295780181884766;
			
			sunX = (float) (Math.cos(hourAngle) * Math.cos(sunDecl)); 
			sunY = (float) (Math.sin(hourAngle) * Math.cos(sunDecl)); 
			sunZ = (float) (Math.sin(sunDecl));
			
			x = sunX * Math.sin(latRad) - sunZ * Math.cos(latRad);
			y = sunY;
			z = sunX * Math.cos(latRad) + sunZ * Math.sin(latRad);
			// Adding π moves the atan2 range from (−π, π] to (0, 2π].
			sunAzimuth = (float) (Math.atan2(y, x) + Math.PI);		
			sunHeight = (float) Math.asin(z);

			// correct sun position
			hourAngle = hourAngle - lon / 57.295780181884766;
			sunX = (float) (Math.cos(hourAngle) * Math.cos(sunDecl)); 
			sunY = (float) (Math.sin(hourAngle) * Math.cos(sunDecl)); 
			sunZ = (float) (Math.sin(sunDecl)); 
			
		} catch (Exception e) {
			// lastGet was already updated, so a failure keeps the old values and no retry happens
			// for a minute.
			Logger.e(TAG, "computeSunPosition(), e:" + e.toString());
		}

	}
}
