/*
 * Models one path segment of a route, read from the attributes of an XML element, and turns its
 * category, route numbers and street name into the labels and icons shown for that segment. The
 * superclass constructor is handed the parser, and parseData fills the fields from it. The display
 * methods then pick what to show from those fields and from whether the owning route is
 * pedestrian, cycle or car. Lengths and times are stored scaled by 1000 from the raw attribute
 * values.
 */
package weltatra.android.smartmaps.geoData.route;

import java.util.ArrayList;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

public class RoutePath extends RouteElement {
	
	private static final String TAG = "RoutePath";
	
	/**
	 * Also serves as the unique id; stays 0 when the element has no iteration_id attribute.
	 */
	protected int iterationId;
	protected int categoryId;
	
	private String categoryName;
	// street name
	protected String routeDesc;
	// route number
	private String routeNum;
	// number of cycle path
	private String routeNumCycle;
	// number of touristic sign
	private String routeNumTourist;
	// meters
	protected double length;
	// meters
	protected double lengthA;
	// miliseconds
	protected long time;
	// miliseconds
	protected long timeA;
	protected double lengthofpath;
	
	public RouteCrossing crossNext;
	
	public RoutePath(Route route, XmlPullParser xpp) {
		super(route, xpp);
	}

	@Override
	protected void parseData(XmlPullParser xpp) {
		// Keys are matched exactly and case-sensitively. Empty values and the listed keys with
		// empty branches are read but ignored, and unknown keys fall through without effect.
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String key = xpp.getAttributeName(i).trim();
			String value = xpp.getAttributeValue(i).trim();
			
			if (value == null || value.length() == 0)
				continue;
			if (key.equals("id"))
				continue;
			if (key.equals("group_iteration_id"))
				continue;
			
			if (key.equals("iteration_id"))
				iterationId = Utils.parseInt(value);
			else if (key.equals("category_id"))
				categoryId = Utils.parseInt(value);
			else if (key.equals("category_name"))
				categoryName = value;
			else if (key.equals("route_desc"))
				routeDesc = value;
			else if (key.equals("route_num"))
				routeNum = value;
			else if (key.equals("route_num_eu"))
				;
			else if (key.equals("route_num_cycle"))
				routeNumCycle = value;
			else if (key.equals("route_num_turist"))
				routeNumTourist = value;
			else if (key.equals("restriction_id"))
				;
			else if (key.equals("length"))
				length = Utils.parseDouble(value) * 1000.0;
			else if (key.equals("num_length"))
				;
			else if (key.equals("length_a"))
				lengthA = Utils.parseDouble(value) * 1000.0;
			else if (key.equals("num_length_a"))
				;
			else if (key.equals("city"))
				;
			else if (key.equals("stateCode"))
				;
			else if (key.equals("direction"))
				;
			else if (key.equals("time"))
				time = (long) (Utils.parseDouble(value) * 1000.0);
			else if (key.equals("time_a"))
				timeA = (long) (Utils.parseDouble(value) * 1000.0);
		}
	}

	@Override
	protected String createDisplayName() {
		String name = null;
		try {
			// Pedestrian routes prefer the tourist sign over the cycle number, cycle routes the
			// reverse; both fall back to the street name and then to a fixed generic label.
			if (route.isRoutePedestrian()) {
				if (routeNumTourist != null) {
					name = "Turistická trasa";
				} else if (routeNumCycle != null) {
					name = "Cyklotrasa " + routeNumCycle;
				} else if (routeDesc != null) {
					name = routeDesc;
				} else {
					name = "Cesta";
				}
			} else if (route.isRouteCycle()) {
				if (routeNumCycle != null) {
					name = "Cyklotrasa " + routeNumCycle;
				} else if (routeNumTourist != null) {
					name = "Turistická trasa";
				} else if (routeDesc != null) {
					name = routeDesc;
				} else {
					name = "Cesta";
				}
			} else if (route.isRouteCar()) {
				// Only categories up to 7 show the road number, joined to the street name, e.g.
				// routeNum "5" and routeDesc "Main" give "5 - Main"; other categories show only
				// the street name.
				if (categoryId <= 7 && routeNum != null) {
					name = routeNum;
					if (routeDesc != null)
						name += " - " + routeDesc;
				} else {
					if (routeDesc != null)
						name = routeDesc;
					else
						name = "Cesta";
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "createDisplayName()", e);
		}
		// Null when the route is none of the three types or when a lookup threw.
		return name;
	}
	
	@Override
	protected String createDisplayDescription() {
		String desc = null;
		try {
			// Category name and street name are joined with a space, either one alone if the other
			// is null.
			if (route.isRoutePedestrian() || route.isRouteCycle()) {
				desc = categoryName;
				if (routeDesc != null) { 
					desc = (desc == null) ? routeDesc : desc + " " + routeDesc;
				}
			} else if (route.isRouteCar()) {
				desc = categoryName;	
			} 
		} catch (Exception e) {
			Logger.e(TAG, "createDisplayDescription()", e);
		}
		return desc;
	}

	@Override
	public int getUniqueId() {
		return iterationId;
	}

	@Override
	protected int getImagePrimaryInt() {
		int resource = R.drawable.img_empty;
		// Any category not listed here, including 0 when none was parsed, yields img_empty.
		switch (categoryId) {
		case 1:		return R.drawable.road_highway; 
		case 2:		return R.drawable.road_highway; 
		case 3:		return R.drawable.road_road; 
		case 4:		return R.drawable.road_road; 
		case 5:		return R.drawable.road_road; 
		case 6:		return R.drawable.road_road; 
		case 7:		return R.drawable.road_road; 
		case 8:		return R.drawable.road_street; 
		case 9:		return R.drawable.road_street;
		case 10:	return R.drawable.road_exit; 
		case 11:	return R.drawable.road_road; 
		case 12:	return R.drawable.road_road;
		case 13:	return R.drawable.road_exit; 
		case 14:	return R.drawable.road_road; 
		case 15:	return R.drawable.img_empty; 
		case 16:	return R.drawable.img_empty; 
		case 17:	return R.drawable.road_exit;

		case 40:	return R.drawable.img_empty;
		case 50:	return R.drawable.road_touristfoot; 
		case 51:	return R.drawable.road_touristcycle; 
		case 54:	return R.drawable.road_touristfoot;
		case 55:	return R.drawable.road_touristhard; 
		case 57:	return R.drawable.road_touristsoft; 
		case 60:	return R.drawable.road_touristsoft;
		case 71:	return R.drawable.img_empty;
		case 72:	return R.drawable.img_empty;
		case 73:	return R.drawable.img_empty;
		case 74:	return R.drawable.img_empty;
		case 75:	return R.drawable.img_empty;
		case 77:	return R.drawable.img_empty; 
		default:	break;
		}
		return resource;
	}

	@Override
	protected int getImageSecondaryInt() {
		// Same preference order as createDisplayName; car routes and paths with neither number get
		// img_empty.
		if (route.isRoutePedestrian()) {
			if (routeNumTourist != null)
				return getTouristSign(routeNumTourist);
			if (routeNumCycle != null)
				return R.drawable.road_cycle;
		} else if (route.isRouteCycle()) {
			if (routeNumCycle != null)
				return R.drawable.road_cycle;
			if (routeNumTourist != null)
				return getTouristSign(routeNumTourist);
		}
		return R.drawable.img_empty;
	}

	private int getTouristSign(String sign) {
		// Splits on commas and spaces after uppercasing, so "ce, mo" becomes the tokens CE and MO.
		// Tokens are compared whole, so "CE-M" never counts as CE.
		StringTokenizer st = new StringTokenizer(sign.trim().toUpperCase(), ", ");

		ArrayList<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		
		int image = 0;
		// These four flags cover every combination of the plain tokens CE, MO, ZE and ZL. The
		// chain below therefore leaves image at 0 only when none of them is present, e.g. CE plus
		// MO selects the red/blue sign.
		boolean czZE = tokens.contains("CE");
		boolean czMO = tokens.contains("MO");
		boolean czGR = tokens.contains("ZE");
		boolean czYE = tokens.contains("ZL");
		
		if (czZE && !czMO && !czGR && !czYE) { // Red
			image = R.drawable.tourist_sign_re;
		} else if (!czZE && czMO && !czGR && !czYE) { // Blue
			image = R.drawable.tourist_sign_bl;
		} else if (!czZE && !czMO && czGR && !czYE) { // Green
			image = R.drawable.tourist_sign_gr;
		} else if (!czZE && !czMO && !czGR && czYE) { // Yellow
			image = R.drawable.tourist_sign_ye;
		} else if (czZE && czMO && !czGR && !czYE) { // Red / Blue
			image = R.drawable.tourist_sign_bl_re;
		} else if (czZE && !czMO && czGR && !czYE) { // Green / Red
			image = R.drawable.tourist_sign_gr_re;
		} else if (czZE && !czMO && !czGR && czYE) { // Red / Yellow
			image = R.drawable.tourist_sign_re_ye;
		} else if (!czZE && czMO && czGR && !czYE) { // Blue / Green
			image = R.drawable.tourist_sign_bl_gr;
		} else if (!czZE && czMO && !czGR && czYE) { // Blue / Yellow
			image = R.drawable.tourist_sign_bl_ye;
		} else if (!czZE && !czMO && czGR && czYE) { // Green / Yellow
			image = R.drawable.tourist_sign_gr_ye;
		} else if (czZE && czMO && czGR && !czYE) { // Blue / Green / Red
			image = R.drawable.tourist_sign_bl_gr_re;
		} else if (czZE && czMO && !czGR && czYE) { // Blue / Red / Yellow
			image = R.drawable.tourist_sign_bl_re_ye;
		} else if (czZE && !czMO && czGR && czYE) { // Green Red Yellow
			image = R.drawable.tourist_sign_gr_re_ye;
		} else if (!czZE && czMO && czGR && czYE) { // Blue Green Yellow
			image = R.drawable.tourist_sign_bl_gr_ye;
		} else if (czZE && czMO && czGR && czYE) { // Blue / Green / Red /	Yellow
			image = R.drawable.tourist_sign_bl_gr_re_ye;
		}
		
		// The -M variants are used only without any plain token. They are tried in a fixed order
		// and the first match wins, so "ZE-M ZL-M" gives the green one.
		if (image == 0) {
			if (tokens.contains("CE-M")) {// Red
				image = R.drawable.tourist_sign_re_m;
			} else if (tokens.contains("MO-M")) { // Blue
				image = R.drawable.tourist_sign_bl_m;
			} else if (tokens.contains("ZE-M")) { // Green
				image = R.drawable.tourist_sign_gr_m;
			} else if (tokens.contains("ZL-M")) { // Yellow
				image = R.drawable.tourist_sign_ye_m;
			}
		}
		// NAU is the last fallback and is ignored whenever a colour sign matched.
		if (image == 0) {
			if (tokens.contains("NAU"))
				image = R.drawable.tourist_sign_learn;
		}
		
		if (image == 0)
			image = R.drawable.img_empty;
		
		return image;
	}
	
	@Override
	public void destroy() {
		
	}
	
	public int getIterationId() {
		return iterationId;
	}

	public double getLength() {
		return length;
	}

	public double getLengthA() {
		return lengthA;
	}

	/**
	 * Returns lengthofpath, a separate field from length and lengthA; parseData does not set it.
	 */
	public double getLegthOfPath() {
		return lengthofpath;
	}
	
	public long getTime() {
		return time;
	}
	
	public long getTimeA() {
		return timeA;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null". The length is the value in meters scaled from the length
		// attribute.
		return routeDesc + ", " + categoryName + 
				" (path, length:" + Utils.formatDistance(length, false) + 
				", locId:" + iterationId + ")";
	}
}
