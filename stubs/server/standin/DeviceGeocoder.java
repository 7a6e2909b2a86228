/*
 * A stand-in for the device's geocoding service behind android.location.Geocoder, which the host
 * (Robolectric) doesn't have: a Robolectric shadow, registered for every run in robolectric.properties.
 * It answers from the addresses of the stand-in server's GeocoderHost: by name, those whose text holds
 * every word asked; by coordinates, the nearest ones within 20 km, nearest first.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
		List<Address> found = new ArrayList<Address>();
		for (String[] a : GeocoderHost.matching(name))
			if (found.size() < max)
				found.add(address(a));
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		List<String[]> near = new ArrayList<String[]>();
		List<Float> distances = new ArrayList<Float>();
		for (String[] a : GeocoderHost.ADDRESSES) {
			float[] d = new float[1];
			Location.distanceBetween(lat, lon, Double.parseDouble(a[8]), Double.parseDouble(a[9]), d);
			if (d[0] > REACH)
				continue;
			int i = 0;
			while (i < distances.size() && distances.get(i) <= d[0])
				i++;
			distances.add(i, d[0]);
			near.add(i, a);
		}
		List<Address> found = new ArrayList<Address>();
		for (int i = 0; i < near.size() && i < max; i++)
			found.add(address(near.get(i)));
		return found;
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
