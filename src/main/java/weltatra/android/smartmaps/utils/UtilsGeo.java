/*
 * Geographic helpers for an Android map app: reverse geocoding through the platform Geocoder,
 * great-circle distances, conversion between coordinates and 12-character base-32 hashes, and
 * three ways to smooth a Track's altitude profile in place. The hash encoder and decoder share
 * numbits, the character table and its reverse lookup. smoothMelda depends on initSmoothMelda
 * filling the static kernel fields first. Every smoother writes new altitudes into the Track's own
 * Location objects and then feeds each segment's distance and height change to addElevation, which
 * is how the track's elevation statistics are rebuilt.
 */
package weltatra.android.smartmaps.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.geometry.Point2D;
import weltatra.android.smartmaps.utils.math.PolynomialRegression;

public class UtilsGeo {

	/** Const for address type | City */
	public static final int ADDRESS_TYPE_CITY = 0;
	/** Const for address type | Street */
	public static final int ADDRESS_TYPE_STREET = 1;
	
	/** Kernel weights for altitude smoothing */
	private static double[] buf;
	/** Inverse of the sum of all kernel weights */
	private static double SumInv;

	/**
	 * Bits per axis. Longitude and latitude bits are interleaved into 60 bits, which is 12
	 * characters of 5 bits each.
	 */
	private static int numbits = 6 * 5;
	private static final String TAG = "UtilsGeo";
	
    /**
     * 32 symbols, so the position of a character in this array is its 5-bit value.
     */
    private static final char[] digits = { '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n',
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    
	/**
	 * Reverse of digits, filled by the static block below with each character's index 0 to 31, for
	 * decoding.
	 */
	private static final Hashtable<Character, Integer> lookup = new Hashtable<Character, Integer>();
	static {
        int i = 0;
        for (char c : digits)
                lookup.put(c, i++);
	}
	
	/**
	 * Method for getting address list from location
	 * @param latitude latitude of location
	 * @param longitude longitude of location
	 * @return actual address list or null
	 */
	public static List<Address> getAddressList(double latitude, double longitude) {
		Geocoder gcd = new Geocoder(A.getApp());
		List<Address> addresses = null;
		// Wraps the longitude back into range once, so 190 becomes -170; a value beyond one extra
		// turn stays out of range.
		if (longitude < -180)
			longitude += 360;
		else if (longitude > 180)
			longitude -= 360;
		try {
			// Asks for at most one result. A failure is only logged and ends in a null return, the
			// same as an empty result.
			addresses = gcd.getFromLocation(latitude, longitude, 1);
		} catch (Exception e) {
			Logger.w(TAG, "getAddressList(), getting of address, e:" + e.toString());
		}
		if (addresses != null && addresses.size() > 0)
			return addresses;
		return null;
	}
	
	/**
	 * Method for getting address as string from location
	 * @param latitude latitude of location
	 * @param longitude longitude of location
	 * @param addressType address type
	 * @return actual address text from location
	 */
	public static String getAddress(double latitude, double longitude, int addressType) {		
		List<Address> addresses = getAddressList(latitude, longitude); 
		StringBuffer sb = new StringBuffer();
		// If there is a result, city mode prefers the locality and falls back to the feature name.
		// Street mode joins the first two address lines with a newline. Any other type returns an
		// empty string.
		if (addresses != null && !addresses.isEmpty()) {
			if (addressType == ADDRESS_TYPE_CITY) {
				Address address = addresses.get(0);
				if (address.getLocality() != null)
					sb.append(address.getLocality());
				else if (address.getFeatureName() != null)
					sb.append(address.getFeatureName());
			} else if (addressType == ADDRESS_TYPE_STREET) {				
				Address address = addresses.get(0);
				String streetText = address.getAddressLine(0);
				if (streetText != null)
					sb.append(streetText);
				streetText = address.getAddressLine(1);
				if (streetText != null)
					sb.append("\n").append(streetText);				
			}
		} else {
			sb.append(Loc.get(R.string.unknown_address));
		} 
		return sb.toString();
	}
	
	/**
	 * Method for measuring distance in meters between two points
	 * @param previousLoc the previous location
	 * @param currentLoc the current location
	 * @return the distance between previous and current location in meters
	 */
	public static double distanceBetween(Location previousLoc, Location currentLoc) {
		double lat1 = previousLoc.getLatitude();
		double lon1 = previousLoc.getLongitude();
		double lat2 = currentLoc.getLatitude();		
		double lon2 = currentLoc.getLongitude();
		
		// Haversine formula on a sphere of 3958.75 miles, converted with 1609 meters per mile. One
		// degree of latitude gives c = 0.017453 rad, 69.09 miles, about 111,170 m.
		double R = 3958.75; // miles
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		double d = R * c;
		return d * 1609;
	}

	/**
	 * Method for measuring distance in meters between two points
	 * @param previousLoc the previous location
	 * @param currentLoc the current location
	 * @return the distance between previous and current location in meters
	 */
	public static float distanceBetweenF(Location previousLoc, Location currentLoc) {
		// Coordinates are rounded to float before the formula, so the result is coarser than the
		// double overload.
		float lat1 = (float) previousLoc.getLatitude();
		float lon1 = (float) previousLoc.getLongitude();
		float lat2 = (float) currentLoc.getLatitude();		
		float lon2 = (float) currentLoc.getLongitude();
		
		double R = 3958.75; // miles
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		double d = R * c;
		return (float) (d * 1609);
	}
	
	/**
	 * Method for measuring distance in meters between two points
	 * @param lat1 latitude of the first point
	 * @param lon1 longitude of the first point
	 * @param lat2 latitude of the second point
	 * @param lon2 longitude of the second point
	 * @return the distance between both points in meters
	 */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {		
		double R = 3958.75; // miles
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		double d = R * c;
		return d * 1609;
	}
	
	public static double[] geohashDecode(String hash) {
		 StringBuilder sb = new StringBuilder();
		 // Adding 32 forces a 6-digit binary string, and substring(1) drops the leading 1 to keep
		 // exactly 5 bits with leading zeros. Value 3 becomes 35, then "100011", then "00011".
		 for (char c : hash.toCharArray())
		         sb.append(Integer.toString(lookup.get(c) + 32, 2).substring(1));
		 BitSet lonset = new BitSet();
		 BitSet latset = new BitSet();
		 int j =0;
		 // Even bit positions hold longitude and odd positions hold latitude. Bits past the end of
		 // a short hash are read as 0.
		 for (int i=0; i< numbits*2;i+=2) {
		         boolean isSet = false;
		         if(i< sb.length())
		                 isSet = sb.charAt(i)=='1';
		         lonset.set(j++, isSet);
		 }
		 j=0;
		 for (int i=1; i< numbits*2;i+=2) {
		         boolean isSet = false;
		         if (i < sb.length())
		                 isSet = sb.charAt(i)=='1';
		         latset.set(j++, isSet);
		 }
		 double lon = decode(lonset, -180, 180);
		 double lat = decode(latset, -90, 90);
		 return new double[] {lat,lon};
	}
	
	private static double decode(BitSet bs, double floor, double ceiling) {
        double mid = 0;
        // BitSet.length() stops after the highest set bit, so trailing zero bits are never walked.
        // The result is the midpoint of the interval at that last set bit, and it is 0 when no bit
        // is set.
        for (int i=0; i<bs.length(); i++) {
                mid = (floor + ceiling) / 2;
                if (bs.get(i))
                        floor = mid;
                else
                        ceiling = mid;
        }
        return mid;
	}

	public static String geohashEncodeToUrl(double lat, double lon) {
		return "http://mapof.it/h/" + geohashEncode(lat, lon);
	}
	
	public static String geohashEncode(double lat, double lon) {
        // Each axis is bisected 30 times, and the bits are then interleaved longitude first and
        // read as one 60-bit number.
        BitSet latbits = getBits(lat, -90, 90);
        BitSet lonbits = getBits(lon, -180, 180);
        StringBuilder buffer = new StringBuilder();        
        for (int i = 0; i < numbits; i++) {
                buffer.append( (lonbits.get(i))?'1':'0');
                buffer.append( (latbits.get(i))?'1':'0');
        }
        return base32(Long.parseLong(buffer.toString(), 2));
	}
	
	private static BitSet getBits(double lat, double floor, double ceiling) {
        BitSet buffer = new BitSet(numbits);
        // Bisection: a value at or above the midpoint sets the bit and keeps the upper half. For
        // latitude 45, mid 0 sets the bit, mid 45 sets it again (>=), and mid 67.5 clears it.
        for (int i = 0; i < numbits; i++) {
                double mid = (floor + ceiling) / 2;
                if (lat >= mid) {
                        buffer.set(i);
                        floor = mid;
                } else {
                        ceiling = mid;
                }
        }
        return buffer;
	}

	private static String base32(long i) {
        char[] buf = new char[65];
        int charPos = 64;
        boolean negative = (i < 0);
        // The value is made non-positive so that the remainders stay in -31..0 and negation picks
        // the digit. Leading zero digits are not emitted.
        if (!negative)
                i = -i;
        while (i <= -32) {
                buf[charPos--] = digits[(int) (-(i % 32))];
                i /= 32;
        }
        buf[charPos] = digits[(int) (-i)];
        if (negative)
                buf[--charPos] = '-';
        return new String(buf, charPos, (65 - charPos));
	}

	private static void initSmoothMelda(int range) {
		// The kernel holds 2R+1 weights centred on index R. The weight at offset i is
		// exp(-sqrt(2i/range)): for range 12, offset 1 gives 0.665 and offset 12 gives 0.243.
		int R = (int) Math.ceil(range);
		buf = new double[R * 3];

		buf[R] = 1.0;
		double SumBuf = 0.0;
		double max = 2.0 / range;
		double c = max;
		for (int i = 1; i <= R; i++) {
			double val = Math.exp(-Math.sqrt(c));
			buf[R - i] = buf[R + i] = val;
			SumBuf += val;
			c += max;
		}
		// Reciprocal of the full kernel sum, used so that interior windows come out as weighted
		// means.
		SumInv = 1 / (2 * SumBuf + 1);
	}
	
	public static Track smoothMelda(Track track) {
		new Track();
		track.clearElevationInfo();
		int R = 12;
		// Overwrites the static kernel, which the loop below reads.
		initSmoothMelda(R);
		Vector<Location> path = track.getLocations();
		int tracklen = path.size();
		double[] dt = new double[tracklen];

		// The original altitudes are copied first, so each window averages raw values and not
		// already-smoothed neighbours.
		for (int i = 0; i < tracklen; i++) {
			dt[i] = path.get(i).getAltitude();
		}

		for (int i = 0; i < tracklen; i++) {
			int j1 = i - R;
			int j2 = i + R;
			int bi = 0;
			boolean slow = false;
			// At the track ends the window is clipped, and bi skips the kernel weights that fall
			// before index 0. The sum is then divided by the weights actually used, so edge points
			// are still weighted means.
			if (j1 < 0) {
				bi = 0 - j1;
				j1 = 0;
				slow = true;
			}
			if (j2 >= tracklen) {
				j2 = tracklen - 1;
				slow = true;
			}

			double sumBufPo = 0;
			if (slow) { // treatment of boundary effects
				double sumBuf = 0;
				while (j1 <= j2) {
					double v = buf[bi++];
					sumBufPo += dt[j1++] * v;
					sumBuf += v;
				}
				sumBufPo /= sumBuf;
			} else { // treatment of the part of the track
				while (j1 <= j2)
					sumBufPo += buf[bi++] * dt[j1++];
				sumBufPo *= SumInv;
			}
			track.getLocations().get(i).setAltitude((float) sumBufPo);
			
		}
		
		for (int i = 0; i < track.getLocations().size(); i++) {
			// Altitudes within 0.1 of zero are left out of the min/max.
			if (Math.abs(track.getLocations().get(i).getAltitude()) > 0.1) {				
				track.altitudeMax = Math.max(track.altitudeMax, track.getLocations().get(i).getAltitude());
				track.altitudeMin = Math.min(track.altitudeMin, track.getLocations().get(i).getAltitude());
			}
			
			if (i > 0) {
				Location prevLoc = track.getLocations().get(i - 1);
				Location nextLoc = track.getLocations().get(i);
				track.addElevation(UtilsGeo.distanceBetween(prevLoc, nextLoc), nextLoc.getAltitude() - prevLoc.getAltitude());
			}
		}
		
		return track;
	}
	
	public static void bspline(Track track) {
		
		// Walks backwards so that removals do not shift indices still to be visited. Only every
		// 100th point and the last point survive: with 250 points it keeps 0, 100, 200 and 249.
		for (int i = track.getLocations().size() - 1; i >= 0; i--) {
			if (i % 100 > 0 && i < track.getLocations().size() - 1) {
				track.getLocations().remove(i);
				track.onlyInfoTrackPointsCount--;
			} else {
				String.valueOf(i);
			}
		}
		
		for (int i = 0; i < track.getLocations().size(); i++) {
			
			if (i > 1 && i < track.getLocations().size() - 2) {
				// A point that is a peak or a valley against its direct neighbours is removed,
				// unless the points two away continue the same shape on both sides.
				if (((track.getLocations().get(i).getAltitude() > track.getLocations().get(i - 1).getAltitude()) && (track.getLocations().get(i).getAltitude() > track.getLocations().get(i + 1).getAltitude()))
					|| ((track.getLocations().get(i).getAltitude() < track.getLocations().get(i - 1).getAltitude()) && (track.getLocations().get(i).getAltitude() < track.getLocations().get(i + 1).getAltitude()))) 
				{
					if (!(track.getLocations().get(i - 2).getAltitude() < track.getLocations().get(i - 1).getAltitude() && track.getLocations().get(i + 2).getAltitude() < track.getLocations().get(i + 1).getAltitude())
							&& !(track.getLocations().get(i - 2).getAltitude() > track.getLocations().get(i - 1).getAltitude() && track.getLocations().get(i + 2).getAltitude() > track.getLocations().get(i + 1).getAltitude())) {
						track.getLocations().remove(i);
						track.onlyInfoTrackPointsCount--;
					}
				}
			}
		}
		
		//and now the smoother
		Point2D iControlPoints[] = new Point2D[track.onlyInfoTrackPointsCount];
		
		for (int i = 0; i < track.getLocations().size(); i++) {
			iControlPoints[i] = new Point2D.Double(
					i, track.getLocations().get(i).getAltitude());
		}
		
		int n = iControlPoints.length;
		
		double y0;
		double y1;
		double y2;
		double y3;
		
		for (int i = 1; i < (n - 2); i++) {
			if (iControlPoints[i] != null) {
				
				// x coordinates are read but not used
				iControlPoints[i - 1].getX();
				iControlPoints[i].getX();
				iControlPoints[i + 1].getX();
				iControlPoints[i + 2].getX();
				
				// Cubic coefficients of a uniform B-spline segment with control points i-1..i+2,
				// evaluated by Horner's rule at t = 0.5. For altitudes 0, 0, 6, 6 this gives y3=1,
				// y2=3, y1=3, y0=-2 and a result of 3. The control points keep the pre-smoothing
				// values, and the first point and the last two keep theirs.
				y0 = -iControlPoints[i - 1].getY() + (iControlPoints[i].getY() - iControlPoints[i + 1].getY()) * 3
						+ iControlPoints[i + 2].getY();
				y0 /= 6;
				y1 = iControlPoints[i - 1].getY() - 2 * iControlPoints[i].getY()
						+ iControlPoints[i + 1].getY();
				y1 /= 2;
				y2 = -iControlPoints[i - 1].getY() + iControlPoints[i + 1].getY();
				y2 /= 2;
				y3 = iControlPoints[i - 1].getY() + 4 * iControlPoints[i].getY()
						+ iControlPoints[i + 1].getY();
				y3 /= 6;
				
				// cubic B-spline segment evaluated at its midpoint
				double z = 0.5d;
				track.getLocations().get(i).setAltitude(y3 + (z * (y2 + (z * (y1 + (z * y0))))));
				
			}
		}
		
		for (int i = 0; i < iControlPoints.length; i++) {
			if (i > 0) {
				Location prevLoc = track.getLocations().get(i - 1);
				Location nextLoc = track.getLocations().get(i);
				track.addElevation(UtilsGeo.distanceBetween(prevLoc.getLatitude(), prevLoc.getLongitude(), nextLoc.getLatitude(), nextLoc.getLongitude()), nextLoc.getAltitude() - prevLoc.getAltitude());
			}
		}
	}
	
	public static void SmoothAltitudes(Track path) {
		// Fits a degree-10 polynomial of altitude against point index, then replaces every
		// altitude with the fitted value and rebuilds the elevation info from the new heights.
		double[] x = new double[path.onlyInfoTrackPointsCount];
		double[] y = new double[path.onlyInfoTrackPointsCount];
		
		for (int i = 0; i < x.length; i++) {
			y[i] = path.getLocations().get(i).getAltitude();
			x[i] = i;
		}
		
		PolynomialRegression poly = new PolynomialRegression(x, y, 10);
		
		path.clearElevationInfo();
		
		for (int i = 0; i < x.length; i++) {
			path.getLocations().get(i).setAltitude(poly.getYResult(i));
			if (i > 0) {
				Location prevLoc = path.getLocations().get(i - 1);
				Location nextLoc = path.getLocations().get(i);
				path.addElevation(UtilsGeo.distanceBetween(prevLoc.getLatitude(), prevLoc.getLongitude(), nextLoc.getLatitude(), nextLoc.getLongitude()), nextLoc.getAltitude() - prevLoc.getAltitude());
			}
		}
	}

}
