/*
 * Holds one route destination read from XML attributes: a name, an iteration id and a location
 * kept in a waypoint. Whether the destination is in the plan is stored in that waypoint's
 * isChecked flag, read by isDestinationInPlan and set by enableDestToPlan.
 */
package weltatra.android.smartmaps.geoData.route;

import android.location.Location;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

public class RouteDestination {
	
	private static final String TAG = "RouteDestination";
	
	protected String name;
	private Waypoint wpt;
	protected int pathIterationId;
	
	
	
	/**
	 * Private, so instances come only from parse.
	 */
	private RouteDestination() {
		wpt = new Waypoint(TAG);
	}
		
	public boolean isDestinationInPlan() {
		return wpt.isChecked;
	}
	
	public Location getLocation() {
		return wpt.getLocation();
	}
	
	public String getName() {
		return name;
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// ////////// PARSING
	
	public static RouteDestination parse(XmlPullParser xpp) {
		RouteDestination dest = new RouteDestination();
		Location locWpt = new Location(TAG);
		
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i);
			String attrValue = xpp.getAttributeValue(i);
			
			if(attrValue == null)
				attrValue = "";

			// A missing value becomes "", so a "posx" or "posy" with no value makes Double.valueOf
			// throw NumberFormatException, which parse does not catch.
			if (attrName.equals("name")) {
				dest.name = attrValue;
				
			} else if (attrName.equals("posx")) {
				// posx is stored as latitude and posy as longitude, the same order RouteCrossing
				// uses for geographic input.
				locWpt.setLatitude(Double.valueOf(attrValue));
			} else if (attrName.equals("posy")) {
				locWpt.setLongitude(Double.valueOf(attrValue));
			} else if (attrName.equals("path_iteration_id")) {
				dest.pathIterationId = Utils.parseInt(attrValue);
			}
		}
		
		dest.wpt.setLocation(locWpt, false);
		return dest;
	}

	public void enableDestToPlan(boolean enable) {
		wpt.isChecked = enable;
	}
}
