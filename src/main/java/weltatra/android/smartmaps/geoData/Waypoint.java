package weltatra.android.smartmaps.geoData;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.projection.Ellipsoid;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * Class for planceholder for Waypoint data, this will be done in one or more
 * classes, therefore general Waypoint is used. Basicaly just holds data
 */
public class Waypoint extends GeoData {
	
	private static final String TAG = "Waypoint";
	
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DIST = 1;
	public static final int SORT_BY_DATE = 2;
	
	/**
	 * Base offset added to every id built by generateId.
	 */
	public static final long MIN_GENERATED_ID = 1000000000;
	
	/**
	 * One projection is shared by all waypoints to convert between geographic and map coordinates.
	 */
	public static TransverseMercatorProjection mapProjection = null;
	static {
		mapProjection = new TransverseMercatorProjection();
		mapProjection.setEllipsoid(Ellipsoid.WGS_1984);
		mapProjection.setUTMZone(33);
		mapProjection.setFalseEasting(3500000);		
	}
	
	// ===========================================================
	// Fields
	// ===========================================================

	public GeocachingData geoCachingData;
	public WaypointExtra waypointExtra;
	/* State of highlight */
	public byte state;
	/* Checked state */
	public boolean isChecked;
	public Object object;
	protected Location location;
	
	public int dist;
	
	private int lat;
	private int lon;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public Waypoint(Location loc) {
		// The location's provider string becomes the waypoint name, and an id is derived from its
		// coordinates.
		this(loc.getProvider());
		setLocation(loc, true);
	}
	
	/**
	 * Constructor which setup the name of waypoint
	 */
	public Waypoint(String name){
		super(name);
		// New waypoints start checked and not highlighted.
		isChecked = true;
		state = 0;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public boolean hasGeocachingData(){
		return geoCachingData != null;
	}

	public boolean hasExtraData(){
		return waypointExtra != null;
	}
	
	public String getNameHtml(){
		if (geoCachingData != null){
			String ret = "";
			// for deleted/disabled caches set to red color and show all names has <s> on them
			if (!geoCachingData.available)
				ret += "<font color=\"red\"><s>";
			ret += geoCachingData.getName();
			if (!geoCachingData.available)
				ret += "</s></font>";
			return ret;
		} else return super.getName();
	}

	
	/**
	 * Get location object of waypoint, if it's not initialized yet, 
	 * it will be done on this line too
	 * @return waypoint location
	 */
	public Location getLocation() {
		// The location is created lazily on first request. If creation throws, null is returned
		// and creation is tried again on the next call.
		if (location == null){
			try {
				// Map coordinates are converted only when both values lie outside geographic
				// ranges. Otherwise an empty Location is created.
				if (lat > 90 && Math.abs(lon) > 180)
			    	location = FileMapLayer.convertMapToGeo(mapProjection, lon, lat);
				else location = new Location("Waypoint");
			} catch(Exception e){
				Logger.e(TAG, "getLocation()", e);
				location = null;
			}
	    }
	    return location;
	}
	
	/**
	 * Set the new location of waypoint
	 * @param newLoc the new location
	 * @param specifyId whether to generate a new id from the coordinates
	 */
	public void setLocation(Location newLoc, boolean specifyId) {
		location = newLoc;
		// Zeroing the cached map coordinates makes setLatLon recompute them from the new location
		// on the next read.
		lat = 0;
		lon = 0;
		if (specifyId)
			id = Waypoint.generateId(newLoc.getLatitude(), newLoc.getLongitude());
    }	

	public int getLat(){
		setLatLon();
		return lat;
	}
	
	public void setLat(double lat){
		this.lat = (int) lat;
	}
	
	public int getLon(){
		setLatLon();
		return lon;
	}

	public void setLon(double lon){
		this.lon = (int) lon;
	}

	private void setLatLon(){
		// Recomputation happens whenever either coordinate is zero. A genuine zero therefore
		// triggers it again on every read.
		if ((lat == 0 || lon == 0) && location != null) {
			Point2D.Double point = FileMapLayer.convertGeoToMap(mapProjection, location);
			lat = (int) point.y;
			lon = (int) point.x;
		}
	}
	
	/**
	 * Add custom fields to waypoint
	 * @param customData custom data
	 * @param type type of field
	 */
	public void addParameter(String customData, int type){
		// Null or blank data is ignored. Otherwise the trimmed value replaces any earlier value of
		// the same type.
		if (customData == null || customData.trim().length() == 0)
			return;
		
		try {
			if (waypointExtra == null)
				waypointExtra = new WaypointExtra();
			
			if (waypointExtra.parametres == null)
				waypointExtra.parametres = new Hashtable<Integer, String>();
			waypointExtra.parametres.put(type, customData.trim());
		} catch(Exception e){
			Logger.e(TAG, "addParameter(" + customData.trim() + ", " + type + ")", e);
		}
	}

	/**
	 * Get the specified type data from the waypoint
	 * @param type type for which the data is needed
	 * @return data of the specified type -> can be null
	 */
	public String getParameter(Integer type){
		if (waypointExtra == null || waypointExtra.parametres == null)
			return null;
		return waypointExtra.parametres.get(type);
	}
	
	/** 
	 * Remove the parametre from list of the parametres
	 * @param type type to be removed 
	 */
	public void removeParametr(int type){
		if (waypointExtra == null || waypointExtra.parametres == null)
			return;
		waypointExtra.parametres.remove(type);
	}	

	/**
	 * Get's phone values from waypoint
	 * @return the array of phones or null
	 */
	public String[] getPhone() {
		if (waypointExtra == null)
			return null;
		return waypointExtra.phone;
	}
	
	/**
	 * Add phones to this waypoint
	 * @param phones array of phones
	 */
	public void setPhone(String[] phones) {
		if (waypointExtra == null)
			waypointExtra = new WaypointExtra();
		waypointExtra.phone = phones;
	}
	
	/**
	 * This method remove all phones
	 */
	public void removePhones(){
		if (waypointExtra == null)
			return;
		waypointExtra.phone = null;		
	}

	/**
	 * Get's mails values from waypoint
	 * @return the array of mails or null
	 */
	public String[] getMail() {
		if (waypointExtra == null)
			return null;
		return waypointExtra.mail;
	}

	/**
	 * Add mail to this waypoint
	 * @param mails array of mails
	 */
	public void setMail(String[] mails) {
		if (waypointExtra == null)
			waypointExtra = new WaypointExtra();
		waypointExtra.mail = mails;
	}
	
	/**
	 * This method remove all mails
	 */
	public void removeMails(){
		if (waypointExtra == null)
			return;
		waypointExtra.mail = null;		
	}
	
	public void addUrl(String data){
		if (waypointExtra == null)
			waypointExtra = new WaypointExtra();
		if (waypointExtra.url == null)
			waypointExtra.url = new String[] {data};
		else {
			// The existing URLs are copied into a new array one element longer, so the old array
			// is not changed.
			ArrayList<String> array = new ArrayList<String>();
			for (String temp : waypointExtra.url)
				array.add(temp);
			array.add(data);
			waypointExtra.url = new String[array.size()];
			array.toArray(waypointExtra.url);
		}
	}
	
	/**
	 * Get's url values from waypoint
	 * @return the array of urls or null
	 */
	public String[] getUrl() {
		if (waypointExtra == null)
			return null;
		return waypointExtra.url;
	}
	
	/**
	 * Set urls of this waypoint
	 * @param url array of urls
	 */
	public void setUrl(String[] url) {
		if (waypointExtra == null)
			waypointExtra = new WaypointExtra();
		waypointExtra.url = url;
	}

	public void setBitmap(Bitmap bmp){
		// A null bitmap leaves any stored image in place.
		if (bmp != null){
			if (waypointExtra == null)
				waypointExtra = new WaypointExtra();
			waypointExtra.image = bmp;
		}
	}
	
	/**
	 * Get description of waypoint
	 * @return text of description
	 */
	public String toString() {
		return getDescription("white", true);
	}
	
	/**
	 * Get description of waypoint
	 * @param color text color
	 * @param all if we should add the latitude and longitude parametres
	 * @return text of description
	 */
	public String getDescription(String color, boolean all){
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"" + color + "\">");
		
		// Calling getLocation() here creates the location lazily when the field is still null.
		if (location != null || getLocation() != null){
			// ====== add common waypoint info ======
			if (all) {
				sb.append("<div align=\"center\"><small>");
				sb.append(Loc.get(R.string.latitude));
				sb.append(" | ");
				sb.append(Loc.get(R.string.longitude));
				sb.append("</small><br />\n");
				// Values beyond geographic ranges are treated as metres in S-42 and printed raw.
				if (location.getLatitude() > 90 || location.getLongitude() > 360) {
					sb.append(location.getLatitude());
					sb.append("m | ");
					sb.append(location.getLongitude());				
					sb.append("m (S-42)\n");					
				} else {
					sb.append(Utils.formatLatitude(location.getLatitude()));
					sb.append(" | ");
					sb.append(Utils.formatLongitude(location.getLongitude()));
					sb.append("\n");					
				}
				sb.append("</div>");
			}
			// Zero altitude, speed, bearing or time counts as unset and is not shown.
			if (location.getAltitude() != 0)
				addValueToBuffer(sb, Loc.get(R.string.altitude), Utils.formatAltitude(location
					.getAltitude()));
			if (location.getSpeed() != 0)
				addValueToBuffer(sb, Loc.get(R.string.speed), Utils.formatSpeed(location.getSpeed(), false));
			if (location.getBearing() != 0)
				addValueToBuffer(sb, Loc.get(R.string.azimuth), Utils.formatAngle(location.getBearing()));
			if (location.getTime() != 0) {
				Date date = new Date();
				date.setTime(location.getTime());			
				addValueToBuffer(sb, Loc.get(R.string.created), date.toLocaleString());
			}
		}
		
		// ====== add extended info ======
		if (waypointExtra != null && waypointExtra.parametres != null) {
			Enumeration<Integer> e = waypointExtra.parametres.keys();
			ArrayList<Integer> tmp = new ArrayList<Integer>();
			// collect keys from 10 up and sort them so parametres are shown in key order
			while (e.hasMoreElements()) {
				Integer nextElement = e.nextElement();
				// Only parameter keys 10 and above are shown, sorted ascending so the output order
				// is stable.
				if (nextElement >= 10) {
					tmp.add(nextElement);
				}
			}
			Collections.sort(tmp);
			for (Integer tmpI : tmp) {
				String content = waypointExtra.parametres.get(tmpI);
				if (content != null) {
					// Both real newlines and the literal two characters backslash-n become HTML
					// line breaks.
					content = content.replace("&nbsp;&nbsp;", "")
							.replace("\\n", "<br />").replace("\n", "<br />");
					// Keys 14 and 16 get an extra blank line before them.
					if (tmpI == 14 || tmpI == 16)
						sb.append("<br />\n");
					addValueToBuffer(sb, WaypointExtra.parametreNames.get(tmpI),
					"<br />&nbsp;&nbsp;" + content);
				}
			}
		}
		
		sb.append("</font>");
		return sb.toString();
	}

	public boolean onTap(RectF visRect, float lat, float lon) {
		try {
			// Without a normal style, a default tap rectangle is used.
			RectF rectangle = styleNormal != null ? 
					styleNormal.getTappedRect(lat, lon) :
					GeoFileStyle.getTappedRect(new RectF(), lat, lon);

			// A hit sets state 1, which is highlighted, and a miss clears it. If an exception
			// occurs, state is left unchanged and false is returned.
			if (RectF.intersects(rectangle, visRect)) {
				state = 1;
				return true;
			} else {
				state = 0;
				return false;
			}
		} catch (Exception e) {
			Logger.e(TAG, "onTap(" + visRect + ", " + lat + ", " + lon + ")", e);
		}
		return false;
	}

	public void paint(Canvas canvas, float lat, float lon) {
		// Only states 0 and 1 are drawn; any other state paints nothing.
		if (state == 0) {
			if (styleNormal != null) {
				styleNormal.drawIcon(canvas, lat, lon);
			} else {
				// if we do not have style enable, draw default waypoint icon
				Paint p = new Paint();
				p.setColor(0xFF0000FF);
				// Without a style, a filled circle 12 units across is drawn around the point: blue
				// when normal, green when highlighted.
				canvas.drawArc(new RectF(lat - 6, lon - 6, lat + 6, lon + 6), 0.0f, 360.0f, true, p);
			}
		} else if (state == 1) {
			if (styleHighlight != null) {
				styleHighlight.drawIcon(canvas, lat, lon);
			} else {
				// if we do not have style enable, draw default waypoint icon
				Paint p = new Paint();
				p.setColor(0xFF00FF00);
				canvas.drawArc(new RectF(lat - 6, lon - 6, lat + 6, lon + 6), 0.0f, 360.0f, true, p);
			}
		}
		
	}
	
	// ===========================================================
	// Methods static
	// ===========================================================
	
	/** Stored location to count the distances, only once per sort */
	static Location sortLoc;
	
	/**
	 * Format is Name#latitude#longitude. A name containing '#' cannot be read back by
	 * waypointFromString.
	 */
	public static String waypointToString(Waypoint wpt) {
		StringBuffer sb = new StringBuffer();
		sb.append(wpt.getName()).append('#');
		sb.append(wpt.getLocation().getLatitude()).append('#');
		sb.append(wpt.getLocation().getLongitude());
		return sb.toString();
	}
	
	public static Waypoint waypointFromString(String data) {
		try {
			// Empty input or input without '#' gives null. Missing or unparsable coordinates are
			// logged and also give null.
			if (data == null || data.length() == 0 || !data.contains("#"))
				return null;
			
			StringTokenizer st = new StringTokenizer(data, "#");
			Waypoint wpt = new Waypoint(st.nextToken());
			Location loc = new Location("Waypoint");
			loc.setLatitude(Double.parseDouble(st.nextToken()));
			loc.setLongitude(Double.parseDouble(st.nextToken()));		
			wpt.setLocation(loc, true);

			return wpt;
		} catch(Exception e){
			Logger.e(TAG, "waypointFromString(" + data + ")", e);
			return null;
		}
	}
	
	/**
	 * Get waypoint name from the waypoint string
	 * @param name like Name#latitude#longitude
	 * @return name of the waypoint
	 */
	public static String getNameFromString(String name){
		// Returns the text before the first '#'. Input without '#', including null, is returned
		// unchanged.
		if (name != null && name.length() > 0 && name.contains("#"))
			name = name.substring(0, name.indexOf("#"));
		return name;
	}
	
	public static void setNewLocation() {
		// The centre point is copied once per sort, so every distance in that sort uses the same
		// reference.
		sortLoc = new Location(A.getMapContent().getLastCenterPoint());
	}

	public static void sortWpts(Waypoint[] wpts, int type) {		
		if (type == SORT_BY_NAME){
			Arrays.sort(wpts, sortByNameComp);
		} else if (type == SORT_BY_DIST) {
			// Distances are reset to the -1 sentinel so that cached values from an earlier sort
			// are not reused.
			for (int i = 0, length = wpts.length; i < length; i++)
				wpts[i].dist = -1;
			setNewLocation();
			Arrays.sort(wpts, sortByDistComp);
			// A one-element array is never passed to the comparator, so its distance is computed
			// here.
			if (wpts.length == 1)
				wpts[0].dist = (int) UtilsGeo.distanceBetween(A.getMapContent()
						.getLastCenterPoint(), wpts[0].getLocation());
		}
	}
	
	public static void sortWpts(ArrayList<Waypoint> wpts, int type) {		
		if (type == SORT_BY_NAME){
			Collections.sort(wpts, sortByNameComp);
		} else if (type == SORT_BY_DIST) {
			for (Waypoint wpt : wpts)
				wpt.dist = -1;
			setNewLocation();
			Collections.sort(wpts, sortByDistComp);
			if (wpts.size() == 1)
				wpts.get(0).dist = (int) UtilsGeo.distanceBetween(A.getMapContent()
						.getLastCenterPoint(), wpts.get(0).getLocation());
		}
	}
	
	private static Comparator<Waypoint> sortByNameComp = 
			new Comparator<Waypoint>() {
		public int compare(Waypoint object1, Waypoint object2) {
			String string1 = Normalizer.normalize(
						object1.getName().toLowerCase(), Normalizer.Form.NFD)
						.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			String string2 = Normalizer.normalize(
						object2.getName().toLowerCase(), Normalizer.Form.NFD)
						.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			return string1.compareTo(string2);
		}
	};
	
	private static Comparator<Waypoint> sortByDistComp = new Comparator<Waypoint>() {
		public int compare(Waypoint object1, Waypoint object2) {
			// Each distance is computed at most once per sort and cached in dist.
			if (object1.dist == -1)
				object1.dist = (int) UtilsGeo.distanceBetween(sortLoc,
					object1.getLocation());
			if (object2.dist == -1)
				object2.dist = (int) UtilsGeo.distanceBetween(sortLoc,
					object2.getLocation());
			// Distances are whole metres after the int cast, so the difference stays within int
			// range for real distances.
			return (object1.dist - object2.dist);
		}
	};		
	
    public static void sortWaypoints(ArrayList<DataInfo> wpList, int sortType){
    	// Sort type 0 sorts by lowercase name; type 1 sorts by distance from the current GPS
    	// location.
    	if (sortType == 0) {
    		Collections.sort(wpList, new Comparator<DataInfo>() {
			@Override
			public int compare(DataInfo a, DataInfo b) {
				return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
			}
    		});
    	} else if (sortType == 1) {
			for (DataInfo di : wpList)
				di.distance = -1.0d;
			final Location gpsLocation = new Location(A.getLocationState().getLocation());
			Collections.sort(wpList, new Comparator<DataInfo>() {
				@Override
				public int compare(DataInfo a, DataInfo b) {
					double distFirst;
					double distSecond;
					if (a.distance == -1.0d)
						a.distance = UtilsGeo.distanceBetween(gpsLocation, a.getLocation());
					distFirst = a.distance;
					if (b.distance == -1.0d)
						b.distance = UtilsGeo.distanceBetween(gpsLocation, b.getLocation());
					distSecond = b.distance;
					// Distances are compared exactly, so values less than one apart still keep
					// their order.
					return Double.compare(distFirst, distSecond);
				}
			});
			// A single item never reaches the comparator, so its distance is set here.
			if (wpList.size() == 1)
				wpList.get(0).distance = UtilsGeo.distanceBetween(gpsLocation, wpList.get(0).getLocation());
		}		
    }
	
	/**
	 * This method generated id which should be unique for GPS waypoint.
	 * 
	 * @param latitude latitude of the waypoint
	 * @param longitude longitude of the waypoint
	 * @return id used as waypoint id
	 */
    public static long generateId(double latitude, double longitude) {
		// For example, latitude 50.0 and longitude 14.0 give 1000000000 + 50000000 + 14000 =
		// 1050014000.
		double su = MIN_GENERATED_ID + latitude * 1E6 + longitude * 1E3;
		return (long) su;
	}
	
	public Waypoint createDuplicate() {
		Waypoint ret = new Waypoint(getName());
		// The location object itself is shared, not copied, and the id is regenerated from its
		// coordinates; a missing location is first created from the map coordinates.
		ret.setLocation(getLocation(), true);
		ret.styleNormal = styleNormal;
		ret.styleHighlight = styleHighlight;
		if (waypointExtra != null)
			ret.waypointExtra = WaypointExtra.convertByteToData(waypointExtra.converDataToByte());
		ret.geoCachingData = geoCachingData;
		return ret;
	}
}
