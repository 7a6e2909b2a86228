/*
 * Runs route navigation by holding one RouteGuide at a time and feeding it location updates as a
 * LocationEventListener. navigationStart registers this listener and builds the guide.
 * navigationStop destroys the route's crossings, unregisters the listener and restores the normal
 * position marker. A non-null guide is the only navigating flag.
 */
package weltatra.android.smartmaps.navigation;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteCrossing;
import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.maps.mapItems.MyPositionMapItem;
import weltatra.android.smartmaps.utils.A;

public class NavigationContent implements LocationEventListener {

	private static Location lastLoc;

	private RouteGuide guide;

	public RouteGuide getNavigator() {
		return guide;
	}

	public boolean isNavigating() {
		return guide != null;
	}

	/**
	 * Starting while already navigating stops the old route first, so its crossings are destroyed
	 * and guiding is stopped before the new guide exists.
	 */
	public void navigationStart(Route route) {
		if (isNavigating())
			navigationStop();

		A.getLocationState().addLocationChangeListener(this);

		A.getGuidingContent().guideStop();

		guide = new RouteGuide(route);
		// The guide is seeded with the current fix only when it comes from GPS or network
		// hardware; otherwise it waits for the first accepted update.
		if (A.getLocationState().isActualLocationHardwareGps() || A.getLocationState().isActualLocationHardwareNetwork()) {
			guide.actualizeState(A.getLocationState().getLocation());
			lastLoc = A.getLocationState().getLocation();
		}
		MyPositionMapItem.setDrawGpsPosition(false);
	}

	public void navigationStop() {
		if (guide != null) {
			for (RouteCrossing rc : guide.route.getCrossings()) {
				rc.destroy();
			}
			guide = null;
			A.getLocationState().removeLocationChangeListener(this);
		}
		if (A.getGuidingContent().isGuiding())
			A.getGuidingContent().guideStop();

		MyPositionMapItem.setDrawGpsPosition(true);
	}

	public Waypoint getTargetWaypoint() {
		if (guide == null)
			return null;
		return guide.getActualTargetPoint();
	}

	public int getPriority() {
		return 3;
	}

	public void onGpsStatusChanged(int event, ArrayList<SatellitePosition> list) {

	}

	public void onLocationChanged(Location location) {
		// Updates reach the guide only while navigating, and only from the gps or network provider
		// unless simulation or Route.MAP_MOVE_TESTING lets any provider through.
		if (guide != null && (A.getLocationState().isSimulating() || location.getProvider().equals("gps")
				|| location.getProvider().equals("network") || Route.MAP_MOVE_TESTING)) {
			guide.actualizeState(location);
		}
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
