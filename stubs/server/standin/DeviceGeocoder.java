/*
 * A stand-in for the device's geocoding service behind android.location.Geocoder, which the host
 * (Robolectric) doesn't have: a Robolectric shadow, registered for every run in robolectric.properties.
 * It answers from the addresses of the stand-in server's GeocoderHost: by name, those whose text holds
 * every word asked; by coordinates, the nearest ones within 20 km, nearest first.
 */
package standin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

@Implements(Geocoder.class)
public class DeviceGeocoder {

	private static final float REACH = 20000;

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		return GeocoderHost.matching(name).stream().limit(max).map(DeviceGeocoder::address).collect(Collectors.toList());
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		return Arrays.stream(GeocoderHost.ADDRESSES).filter(a -> distance(lat, lon, a) <= REACH)
				.sorted(Comparator.comparingDouble(a -> distance(lat, lon, a))).limit(max)
				.map(DeviceGeocoder::address).collect(Collectors.toList());
	}

	/** metres from lat, lon to the address */
	private static float distance(double lat, double lon, String[] a) {
		float[] d = new float[1];
		Location.distanceBetween(lat, lon, Double.parseDouble(a[8]), Double.parseDouble(a[9]), d);
		return d[0];
	}

	/** street, cp, co, part, city, district, state, zipcode, lat, lon as an Address */
	private static Address address(String[] a) {
		Address address = new Address(Locale.getDefault());
		String number = a[2].isEmpty() ? a[1] : a[2];
		address.setAddressLine(0, a[0] + " " + number);
		address.setFeatureName(number);
		address.setLocality(a[4]);
		address.setSubAdminArea(a[5].isEmpty() ? null : a[5]);
		address.setAdminArea(a[6]);
		address.setPostalCode(a[7]);
		address.setLatitude(Double.parseDouble(a[8]));
		address.setLongitude(Double.parseDouble(a[9]));
		return address;
	}
}
