/*
 * A GeoData with an empty name that holds an ordered list of waypoints and a type, either line or
 * filled. The list starts empty. getWaypoints returns the stored list itself, and setWaypoints
 * stores the given list itself, so outside changes affect the route.
 */
package weltatra.android.smartmaps.geoData;

import java.util.ArrayList;

public class Route extends GeoData {

	// Route types
	public static final int TYPE_LINE = 0;
	public static final int TYPE_FILLED = 1;

	// Route type, see documented types above
	public int routeType;
	
	private ArrayList<Waypoint> routeWaypoints;

	public Route() {
		super("");
		setBasicValues();
		routeWaypoints = new ArrayList<Waypoint>();
	}

	private void setBasicValues() {
		routeType = TYPE_LINE;
	}

	public ArrayList<Waypoint> getWaypoints() {
		return routeWaypoints;		
	}
	
	public void setWaypoints(ArrayList<Waypoint> routeWaypoints) {
		this.routeWaypoints = routeWaypoints;
	}
	
	public void addWaypoint(Waypoint waypoint) {
		routeWaypoints.add(waypoint);
	}
}
