package weltatra.android.smartmaps.hardware.location;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Listener registered with LocationState. Listeners are sorted by getPriority in ascending order,
 * so a lower value is notified first.
 */
public interface LocationEventListener {

	public int getPriority();

	public void onLocationChanged(Location location);

	/**
	 * The list is null when GPS stops.
	 */
	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> satellites);

	public void onStatusChanged(String provider, int status, Bundle extras);
}
