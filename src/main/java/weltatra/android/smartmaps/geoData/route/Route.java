/*
 * Holds one parsed route: its destinations, crossings, paths, the ordered track points and summary
 * figures such as length, time and heights. parseRoutingData reads routing XML with a pull parser
 * to fill these lists. It then names the route, links each crossing to its neighbouring paths and
 * crossings, binds every point to a crossing and path, and saves the raw bytes to the temporary
 * route file. initializeRouteFromFile reads that file back (a 4-byte version, then a
 * Blowfish-encrypted or plain payload) and parses it again. startSimulating steps a background
 * thread along the points once per second, pushing each location until stopSimulating clears the
 * shared flag or the last point is reached.
 */
package weltatra.android.smartmaps.geoData.route;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.blowfish.BlowfishCBC;
import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.mapItems.RouteMapItem;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.UtilsIO;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Route extends GeoData {

	private static final String TAG = "Route";

	/**
	 * Written as the first 4 bytes of a saved route file; on load, any other value leaves the data
	 * null, so the load returns null.
	 */
	private static final int FILE_VERSION_ENCRYPTED = 1;
	private static final int FILE_VERSION_NOT_ENCRYPTED = 1000;

	public static boolean MAP_MOVE_TESTING = false;
	private static boolean SAVE_FILE_ENCRYPTED = true;

	static {
		// Either condition switches saving to the plain format and turns on MAP_MOVE_TESTING;
		// loading accepts both formats by reading the version marker.
		if (UtilsFile.exists("/enable_testing.txt") || !Const.STATE_RELEASE) {
			SAVE_FILE_ENCRYPTED = false;
			MAP_MOVE_TESTING = true;
		}
	}

	/**
	 * Static, so every parse shares it; it holds the previous path of the current parse so that
	 * each path's own length can be derived from the cumulative lengthA values.
	 */
	private static RoutePath lastRP;

	private int criterium, ascent, descent, heightMax, heightMin;

	/**
	 * The simulation loop runs only while this is true and simThread is the running thread, so
	 * assigning a new thread in startSimulating makes an older thread leave its loop at its next
	 * check.
	 */
	private boolean playing = false;
	private volatile Thread simThread;

	private ArrayList<RouteDestination> destinations;
	private ArrayList<RouteCrossing> crossings;
	private ArrayList<RoutePath> paths;
	/**
	 * Points in route order; the speedChanges positions and the simulation's segment index both
	 * refer to indexes in this list.
	 */
	private ArrayList<VectorUnit> locations;
	/**
	 * Cache of drawables keyed by resource id, filled lazily by getImage.
	 */
	private Hashtable<Integer, Drawable> routeImages;

	// VectorUnit
	private VectorUnit vec1, vec2, vecActual;

	/**
	 * time is the route tag's time attribute times 1000; length starts as its length attribute
	 * times 1000 but is replaced by the last path's lengthA when paths exist;
	 * lastRoutePathIterationId ends as the last parsed destination's pathIterationId.
	 */
	protected long time;
	protected double length;
	protected int lastRoutePathIterationId;

	public Route() {
		super("");
		destinations = new ArrayList<RouteDestination>();
		crossings = new ArrayList<RouteCrossing>();
		paths = new ArrayList<RoutePath>();
		locations = new ArrayList<VectorUnit>();
		routeImages = new Hashtable<Integer, Drawable>();
	}

	/**
	 * Get actual route criterium
	 * 
	 * @return route route criterium
	 */
	public int getCriterium() {
		return criterium;
	}

	/**
	 * Is route for car
	 * 
	 * @return if so
	 */
	public boolean isRouteCar() {
		return isRouteCar(criterium);
	}

	/**
	 * Is route for bicycle
	 * 
	 * @return if so
	 */
	public boolean isRouteCycle() {
		return isRouteCycle(criterium);
	}

	/**
	 * is route for pedestrian
	 * 
	 * @return if so
	 */
	public boolean isRoutePedestrian() {
		return isRoutePedestrian(criterium);
	}

	// *****************************************************************************
	// ***************************** CUSTOM STUFF **********************************
	// *****************************************************************************

	/**
	 * Method for showing route on map
	 */
	public void showOnMap() {
		// Registers a new RouteMapItem under the key "mapRouteItem" with the argument 2, then
		// repaints the map content so the route appears.
		RouteMapItem md = new RouteMapItem(this);
		A.getMapItemManager().addItem("mapRouteItem", md, 2);
		A.getMapContent().repaint();
	}

	/**
	 * Simulates movement along the route points
	 */
	public void startSimulating() {
		// Needs at least two points, because the first step reads locations.get(0) and
		// locations.get(1); with fewer, the worker thread throws on that read.
		playing = true;
		Thread thread = new Thread(new Runnable() {

			// speed is in km/h and is divided by 3.6 for metres per second; each pass sleeps one
			// second, so the position advances one second of travel, e.g. 10 km/h moves about 2.78
			// m.
			float speed = 10;
			int targetVector = 1;
			float actualVectorDistance = 0;

			@Override
			public void run() {
				while (playing && simThread == Thread.currentThread()) {
					vec1 = locations.get(targetVector - 1);
					vec2 = locations.get(targetVector);

					float bearing = vec1.getLocation().bearingTo(vec2.getLocation());
					float distance = UtilsGeo.distanceBetweenF(vec1.getLocation(), vec2.getLocation());

					// While the offset is still inside the segment, a point is placed at that
					// offset along the bearing; otherwise the next branch moves to the next
					// segment and carries the overshoot, e.g. offset 102.5 on a 100 m segment
					// starts the next one at 2.5.
					if (actualVectorDistance < distance) {
						vecActual = vec1.getNewVector(bearing, actualVectorDistance);
						vecActual.getLocation().setBearing(bearing);
						// A point with speed 0 gets the fallback target speed 130.
						if (vec1.getSpeed() == 0)
							vecActual.setSpeed(130);
						else
							vecActual.setSpeed(vec1.getSpeed());

						vecActual.getLocation().setSpeed(speed / 3.6f);
						vecActual.getLocation().setProvider("SIMULATE_LOCATION");

						actualVectorDistance += speed / 3.6f;

						// Speed moves toward the point's speed by at most 2.5 per step, and the
						// new value only applies from the next step: at 10 toward 50 it becomes
						// 12.5, toward 11 it snaps to 11.
						if (vecActual.getSpeed() > speed + 2.5f) {
							speed += 2.5f;
						} else if (vecActual.getSpeed() < speed - 2.5f) {
							speed -= 2.5f;
						} else {
							speed = vecActual.getSpeed();
						}

						// The location is handed over on the UI thread, and only when A.getMain()
						// returns non-null; the posted runnable reads vecActual when it runs, not
						// when it is posted.
						if (A.getMain() != null) {
							A.getMain().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									A.getLocationState().setLocationDirectly(vecActual.getLocation());
								}
							});
						}

						// sleep for a while
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						targetVector++;
						actualVectorDistance -= distance;
						// Reaching the end of the list clears playing, so the loop ends without
						// reading past the last point.
						if (targetVector == locations.size()) {
							stopSimulating();
						}
					}
				}

				// Only the thread that still owns simThread publishes a final location, with
				// bearing and speed set to zero; this call is made directly from the worker
				// thread.
				if (vecActual != null && simThread == Thread.currentThread()) {
					vecActual.getLocation().setBearing(0f);
					vecActual.getLocation().setSpeed(0f);
					A.getLocationState().setLocationDirectly(vecActual.getLocation());
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		simThread = thread;
		thread.start();
	}

	/**
	 * Stop route simulation
	 */
	public void stopSimulating() {
		playing = false;
	}

	// *****************************************************************************
	// ***************************** GETTERS ***************************************
	// *****************************************************************************

	/**
	 * Overrided method to get nice HTML version of route for bubble info
	 */
	@Override
	public String toString() {
		// Builds an HTML table in orange text for the info bubble; the criterium label comes from
		// RouteConfig.CRITERIUM_TEXT, and an empty row splits the distance and time rows from the
		// altitude rows.
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"#ffa500\">");
		sb.append("<br /><table width=\"100%\">");

		addValuesToTableRow(sb, Loc.get(R.string.route_parametres),
				Loc.get(RouteConfig.CRITERIUM_TEXT.get(criterium)), "", false);
		addValuesToTableRow(sb, Loc.get(R.string.distance), Utils.formatDistance(length, false), "", false);
		addValuesToTableRow(sb, Loc.get(R.string.route_time), Utils.formatTime(true, time), "", false);
		addValuesToTableRow(sb, "", "", "", false);
		addValuesToTableRow(sb, Loc.get(R.string.max_altitude), Utils.formatAltitude(heightMax), "", false);
		addValuesToTableRow(sb, Loc.get(R.string.min_altitude), Utils.formatAltitude(heightMin), "", false);
		addValuesToTableRow(sb, Loc.get(R.string.uphill), Utils.formatAltitude(ascent), "", false);
		addValuesToTableRow(sb, Loc.get(R.string.downhill), Utils.formatAltitude(descent), "", false);

		sb.append("</table>");
		sb.append("</font>");
		return sb.toString();
	}

	/**
	 * @return the locations
	 */
	public ArrayList<VectorUnit> getPoints() {
		return locations;
	}

	/**
	 * @return the destinations
	 */
	public ArrayList<RouteDestination> getDestinations() {
		return destinations;
	}

	/**
	 * Retrieve destinations for given crossing
	 * 
	 * @param crossing
	 *            crossing from which we start
	 * @return arrayList of destinations
	 */
	public ArrayList<RouteDestination> getDestinationsForRecompute(RouteCrossing crossing) {
		// Skips crossings until the given one, matched by reference, then steps i back by one so
		// that same index is revisited with startAdding set. Its own destination and those of all
		// later crossings are collected, leaving out null or unnamed ones. For example, with
		// crossings c0, c1, c2 and c1 given, the result holds the destinations of c1 and c2. An
		// unknown crossing gives an empty list.
		ArrayList<RouteDestination> result = new ArrayList<RouteDestination>();
		boolean startAdding = false;

		for (int i = 0; i < crossings.size(); i++) {
			if (startAdding) {
				RouteDestination dest = crossings.get(i).getDestination(this);
				if (dest != null && dest.getName() != null) {
					result.add(dest);
				}
			} else if (crossing == crossings.get(i)) {
				// revisit this crossing so its own destination is included
				i--;
				startAdding = true;
			}
		}

		return result;
	}

	/**
	 * Get crossings
	 * 
	 * @return crossingList as ArrayList
	 */
	public ArrayList<RouteCrossing> getCrossings() {
		return crossings;
	}

	/**
	 * Get pathList as ArrayList
	 * 
	 * @return pathList as ArrayList
	 */
	public ArrayList<RoutePath> getPaths() {
		return paths;
	}

	/**
	 * Get route itinerary as a structure of alternate path and crossing
	 * 
	 * @return itinerary of path and crossing alternating
	 */
	public ArrayList<DataInfo> getRouteItirinare() {
		// Produces crossing 0, path 0, crossing 1, path 1, and so on, ending with the last
		// crossing; three crossings give c0, p0, c1, p1, c2, so paths must have at least one entry
		// fewer than crossings.
		ArrayList<DataInfo> result = new ArrayList<DataInfo>();

		RouteCrossing crossing;
		for (int i = 0; i < crossings.size(); i++) {
			if (i != 0)
				result.add(paths.get(i - 1).getDataInfo());
			crossing = crossings.get(i);
			result.add(crossing.getDataInfo());
		}

		return result;
	}

	/**
	 * Get routePath by id
	 * 
	 * @param id
	 *            id to search
	 * @return if exists, routePath, else null
	 */
	public RoutePath getPathById(int id) {
		// Linear scan that returns the first path with a matching unique id, or null when none
		// matches.
		for (RoutePath path : getPaths()) {
			if (path.getUniqueId() == id) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Get routeCrossing by id
	 * 
	 * @param id
	 *            id to search
	 * @return if exists, routeCrossing, else null
	 */
	public RouteCrossing getCrossingById(int id) {
		// Same scan as getPathById, over the crossings.
		for (RouteCrossing crossing : getCrossings()) {
			if (crossing.getUniqueId() == id) {
				return crossing;
			}
		}
		return null;
	}

	/**
	 * Return length of route
	 * @return length as double
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Return time of route
	 * @return time as long
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Get image which this route should have
	 * 
	 * @param imageId
	 *            resource image identifier
	 * @return image for this route
	 */
	public Drawable getImage(int imageId) {
		// A drawable that failed to load is replaced by img_empty, and that fallback is cached
		// too, so later calls for the same id do not try the load again.
		Drawable d = routeImages.get(imageId);
		if (d == null) {
			d = Images.getImageD(imageId, Images.SIZE_HUGE);
			if (d == null) {
				d = Images.getImageD(R.drawable.img_empty);
			}
			routeImages.put(imageId, d);
		}
		return d;
	}

	// *****************************************************************************
	// ***************************** PARSER ****************************************
	// *****************************************************************************

	/**
	 * Method for manual building route from just obtained byte array
	 * 
	 * @param data
	 *            route XML data
	 */
	public static Route parseRoutingData(byte[] data, boolean edit) {
		Route route = new Route();
		// Cleared so that the first path of this parse takes its own lengthA as its length.
		lastRP = null;

		Logger.i(TAG, "parseRoutingData(" + (data == null ? null : data.length) + ")");

		try {
			// parse route data from byteArray
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			// The bytes are decoded with the platform default charset.
			xmlParser.setInput(new StringReader(new String(data)));

			int event = xmlParser.getEventType();
			boolean endLoop = false;
			String eventTag = "";
			RouteCrossing crossing;
			int index = 0;
			// Only START_TAG events do any work; the loop stops at the closing route tag or the
			// end of the document, and nextToken also yields text, comments and other tokens,
			// which fall through.
			while (!endLoop) {
				switch (event) {
				case XmlPullParser.START_TAG:
					eventTag = xmlParser.getName();
					// *************************************************************************************
					// <route>
					if (eventTag.equalsIgnoreCase("route")) {
						parseRouteTag(route, xmlParser);
						// Exits the switch only; the end-tag checks below still run before the
						// next token.
						break;
					}
					// *************************************************************************************
					// <destinations>
					else if (eventTag.equalsIgnoreCase("destinations")) {
						break;
					}
					// *************************************************************************************
					// <destination>
					else if (eventTag.equalsIgnoreCase("destination")) {
						RouteDestination dest = RouteDestination.parse(xmlParser);
						// Unnamed destinations get "DEST_" plus their position among all
						// destinations, e.g. an unnamed third destination becomes DEST_2.
						if (dest.name == null) {
							dest.name = "DEST_" + index;
						}
						index++;
						route.destinations.add(dest);
						route.lastRoutePathIterationId = dest.pathIterationId;
					}
					// *************************************************************************************
					// <crossing>
					else if (eventTag.equalsIgnoreCase("crossing")
							|| eventTag.equalsIgnoreCase("startCrossing")) {
						// Both tag names append a crossing in document order; that order is later
						// paired with paths by index when crossings are linked.
						crossing = new RouteCrossing(route, xmlParser);
						route.crossings.add(crossing);
					}
					// *************************************************************************************
					// <path>
					else if (eventTag.equalsIgnoreCase("path")) {
						RoutePath path = new RoutePath(route, xmlParser);
						if (lastRP != null) {
							// lengthA is cumulative, so a path's own length is the difference from
							// the previous path: lengthA values 1200 then 3000 give 1200 and 1800.
							double lengthOfPath = path.lengthA - lastRP.lengthA;
							lastRP = path;
							lastRP.lengthofpath = lengthOfPath;
						} else {
							path.lengthofpath = path.lengthA;
							lastRP = path;
						}
						route.paths.add(path);
					}
					// *************************************************************************************
					// <vectorPoints>
					else if (eventTag.equalsIgnoreCase("vectorPoints")
							|| eventTag.equalsIgnoreCase("sectionPoints")) {
						// The text holds count triples of lat, lon and alt separated by
						// whitespace; the first is absolute and each later one is subtracted from
						// the running totals. Example: "500 700 10 3 -2 1" gives (500,700,10) then
						// (497,702,9). Too few tokens throws, which makes the whole parse return
						// null.
						int pointCount = Utils.parseInt(xmlParser.getAttributeValue(null, "count"));

						int lat = 0, lon = 0, alt = 0;
						VectorUnit p;
						StringTokenizer st = new StringTokenizer(xmlParser.nextText());
						for (int i = 0; i < pointCount; i++) {
							// get lat lon
							int newLat = Utils.parseInt(st.nextToken());
							int newLon = Utils.parseInt(st.nextToken());
							int newAlt = Utils.parseInt(st.nextToken());
							if (i == 0) {
								lat = newLat;
								lon = newLon;
								alt = newAlt;
							} else {
								lat -= newLat;
								lon -= newLon;
								alt -= newAlt;
							}
							p = new VectorUnit(lat, lon, alt);

							// do not add very short distance
							if (Math.abs(newLat) > 1 || Math.abs(newLon) > 1) {
								route.locations.add(p);
							}
						}
					} else if (eventTag.equalsIgnoreCase("speedChanges")) {
						// Speed changes are ignored when they come before any points, since they
						// refer to point indexes.
						if (route.locations.size() == 0) {
							break;
						}
						StringTokenizer st = new StringTokenizer(xmlParser.nextText());
						ArrayList<Integer> speeds = new ArrayList<Integer>();
						while (st.hasMoreTokens()) {
							speeds.add(Utils.parseInt(st.nextToken()));
						}

						// Values must come in pairs; an empty or odd list is logged and ignored.
						if (speeds.size() == 0 || speeds.size() % 2 != 0) {
							Logger.w(TAG, "invalid speedChanges tag");
							break;
						}

						// pairs of (start position, speed), applied from the end
						int actualSize = route.locations.size();
						int i, j;
						for (i = speeds.size() - 1; i >= 1; i -= 2) {
							int speed = speeds.get(i);
							int position = speeds.get(i - 1);

							for (j = actualSize - 1; j >= position; j--) {
								route.locations.get(j).setSpeed(speed);
							}

							actualSize = position;
						}
					}
				}
				// Only the closing route tag ends the loop; closing tags of nested elements are
				// passed over.
				if (event == XmlPullParser.END_TAG) {
					eventTag = xmlParser.getName();
					if (eventTag.equalsIgnoreCase("route")) {
						endLoop = true;
					}
				}
				if (event == XmlPullParser.END_DOCUMENT) {
					endLoop = true;
				}
				if (!endLoop) {
					event = xmlParser.nextToken();
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, "parseNearest()", ex);
			// Any exception during parsing, including malformed numbers or missing tokens, yields
			// null instead of a partly filled route.
			return null;
		}

		// set routeName
		if (route.destinations.size() == 0) {
			route.name = "Unknown";
		} else if (route.destinations.size() == 1) {
			route.name = route.destinations.get(0).name;
		} else {
			RouteDestination destFirst = route.destinations.get(0);
			RouteDestination destLast = route.destinations.get(route.destinations.size() - 1);
			route.name = destFirst.name + " -> " + destLast.name;
		}

		// set routeLength
		if (route.paths.size() > 0)
			route.length = route.paths.get(route.paths.size() - 1).lengthA;

		// link every crossing with its neighbouring paths and crossings
		int crSize = route.crossings.size();
		RouteCrossing crossing;
		// Crossing i gets paths[i-1] as pathBefore, and that path's crossNext is set back to
		// crossing i; every crossing but the last gets crossings[i+1] and paths[i] as its next
		// crossing and path. This code runs outside the try block, so too few paths throws to the
		// caller.
		for (int i = 0; i < crSize; i++) {
			crossing = route.crossings.get(i);
			crossing.pathBefore = i == 0 ? null : route.paths.get(i - 1);
			if (crossing.pathBefore != null) {
				crossing.pathBefore.crossNext = crossing;
			}

			if (i < (crSize - 1)) {
				crossing.crossNext = route.crossings.get(i + 1);
				crossing.pathNext = route.paths.get(i);
			}

			crossing.initializeBasics();
		}

		// initialize basics
		crSize = route.crossings.size();
		// At this point every crossing is linked, so this second initializeBasics pass sees the
		// links of later crossings as well.
		for (int i = 0; i < crSize; i++) {
			route.crossings.get(i).initializeBasics();
		}

		// now for every point determine what crossing it belong to
		Logger.w(TAG, "PARSED 4");

		// Each crossing scans forward from where the previous match stopped. Points before it are
		// bound to crossing -1 and to its pathBefore id (or -1); the first point closer than 5 is
		// bound to the crossing itself. If crossing c1 with pathBefore p0 matches at point 40,
		// points before 40 get (-1, p0) and point 40 gets (c1, p0). A crossing with no close point
		// binds every remaining point, and the next crossing rescans from the same start.
		int maxLength = route.locations.size();
		int startVector = 0;
		VectorUnit vec;
		for (int i = 0; i < crSize; i++) {
			crossing = route.crossings.get(i);
			for (int j = startVector; j < maxLength; j++) {
				vec = route.locations.get(j);
				double distance = crossing.getDistanceToVec(vec);
				if (distance < 5) {
					vec.bindTo(crossing.getUniqueId(),
							crossing.pathBefore != null ? crossing.pathBefore.getUniqueId() : -1);
					startVector = j + 1;
					break;
				}

				vec.bindTo(-1, crossing.pathBefore != null ? crossing.pathBefore.getUniqueId() : -1);
			}
		}

		Logger.w(TAG, "PARSED 5, points:" + route.getPoints().size());

		// Only a route with at least one point is saved to the temporary route file and returned;
		// loading that file parses it again, so it is saved again too.
		if (route.getPoints().size() > 0) {
			encryptAndSaveRouteFile(RouteConfig.TEMP_ROUTE_FILE, data);
			return route;
		} else
			return null;
	}

	/**
	 * Copies only the numeric attributes the route keeps; empty names or values and every other
	 * attribute, listed or not, are ignored.
	 */
	private static void parseRouteTag(Route route, XmlPullParser xpp) {
		// read route attributes
		String attrName, attrValue;
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			attrName = xpp.getAttributeName(i);
			attrValue = xpp.getAttributeValue(i);
			if (attrName.length() == 0 || attrValue.length() == 0)
				continue;

			if (attrName.equals("criterium")) {
				route.criterium = Utils.parseInt(attrValue);
			} else if (attrName.equals("param")) {
			} else if (attrName.equals("contextId")) {
			} else if (attrName.equals("timeSec")) {
			} else if (attrName.equals("length")) {
				route.length = Utils.parseDouble(attrValue) * 1000D;
			} else if (attrName.equals("time")) {
				route.time = (long) (Utils.parseDouble(attrValue) * 1000D);
			} else if (attrName.equals("ascent")) {
				route.ascent = Utils.parseInt(attrValue);
			} else if (attrName.equals("descent")) {
				route.descent = Utils.parseInt(attrValue);
			} else if (attrName.equals("heightMin")) {
				route.heightMin = Utils.parseInt(attrValue);
			} else if (attrName.equals("heightMax")) {
				route.heightMax = Utils.parseInt(attrValue);
			} else if (attrName.equals("heightStart")) {
			} else if (attrName.equals("heightEnd")) {
			} else if (attrName.equals("tl_x")) {
			} else if (attrName.equals("tl_y")) {
			} else if (attrName.equals("br_x")) {
			} else if (attrName.equals("br_y")) {
			} else if (attrName.equals("id")) {
			}
		}
	}

	// *****************************************************************************
	// ***************************** STATIC METHODS ********************************
	// *****************************************************************************

	/**
	 * Load route from file, decrypting it if needed
	 * 
	 * @param filePath
	 *            path to the route file
	 * @return route from file or null
	 */
	public static Route initializeRouteFromFile(String filePath) {
		Logger.d(TAG, "initializeRouteFromFile(" + filePath + "), exist:" + new File(filePath).exists());
		// The argument is true for every path except the temporary route file.
		RouteManager.destroyNavigation(!filePath.equals(RouteConfig.TEMP_ROUTE_FILE));
		FileInputStream fis = null;
		byte[] data = null;

		try {
			if (new File(filePath).exists()) {
				fis = new FileInputStream(new File(filePath));
				// The first 4 bytes give the format version; the remaining available bytes are
				// read in one call and, for the encrypted version, decrypted in place.
				int fileFormatVersion = UtilsIO.readInt(fis, 4);
				if (fileFormatVersion == FILE_VERSION_ENCRYPTED) {
					data = new byte[fis.available()];
					fis.read(data);
					getBlowfish().decrypt(data);
				} else if (fileFormatVersion == FILE_VERSION_NOT_ENCRYPTED) {
					data = new byte[fis.available()];
					fis.read(data);
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, "initializeRouteFromFile(" + filePath + ")", ex);
		} finally {
			Utils.closeStream(fis);
		}

		// A missing file, an unknown version or a read error all leave data null and give null.
		if (data == null) {
			return null;
		} else {
			return parseRoutingData(data, false);
		}
	}

	private static void encryptAndSaveRouteFile(String filePath, byte[] dataToSave) {
		Logger.d(TAG, "encryptAndSaveRouteFile(" + filePath + ", " + dataToSave + ")");
		DataOutputStream dosWriter = null;
		try {
			// Parent folders are checked before the output file is opened.
			FileSystem.checkFolders(filePath);
			dosWriter = new DataOutputStream(new FileOutputStream(filePath));

			if (SAVE_FILE_ENCRYPTED) {
				BlowfishCBC b = getBlowfish();
				// The cipher works on 8-byte blocks, so the data is extended to the next multiple
				// of 8 and the extra bytes are set to -1: 13 bytes become 16, with bytes 13 to 15
				// set to -1. Lengths already a multiple of 8 are left as they are.
				if (dataToSave.length % 8 != 0) {
					byte[] dataLengthEnlarged = new byte[(dataToSave.length / 8 + 1) * 8];
					System.arraycopy(dataToSave, 0, dataLengthEnlarged, 0, dataToSave.length);
					// fill out rest by -1
					for (int i = dataToSave.length; i < dataLengthEnlarged.length; i++) {
						dataLengthEnlarged[i] = -1;
					}
					dataToSave = dataLengthEnlarged;
				}

				byte[] data = new byte[dataToSave.length];
				b.encrypt(dataToSave, data);

				// write file version and data
				UtilsIO.writeInt4(dosWriter, FILE_VERSION_ENCRYPTED);
				dosWriter.write(data);
			} else {
				UtilsIO.writeInt4(dosWriter, FILE_VERSION_NOT_ENCRYPTED);
				dosWriter.write(dataToSave);
			}

		} catch (Exception ex) {
			Logger.e(TAG, "saveToRouteFile()", ex);
		} finally {
			Utils.closeStream(dosWriter);
		}
	}

	/**
	 * The key is the decimal text of a fixed integer, zero-padded to 56 bytes; a new cipher is
	 * built on each call, and null is returned if building it fails.
	 */
	private static BlowfishCBC getBlowfish() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		BlowfishCBC result = null;

		try {
			baos = new ByteArrayOutputStream(8);
			dos = new DataOutputStream(baos);
			dos.write(String.valueOf(2397649).getBytes());

			// pad key with zeros to 56 bytes
			for (int i = dos.size(); i < 56; i++) {
				dos.write(0);
			}

			byte[] blowfishKey = baos.toByteArray();
			result = new BlowfishCBC(blowfishKey);

		} catch (Exception ex) {
			Logger.e(TAG, "", ex);
		} finally {
			Utils.closeStream(baos);
			Utils.closeStream(dos);
		}

		return result;
	}

	/**
	 * Car criteria are 1, 3 and 4; the car, cycle and pedestrian sets share no value, so at most
	 * one of the three checks is true, and a criterium in none of them makes all three false.
	 */
	public static boolean isRouteCar(int criterium) {
		return criterium == 4
				|| criterium == 3
				|| criterium == 1;
	}

	/**
	 * Cycle criteria are 11, 13, 17 and 18.
	 */
	public static boolean isRouteCycle(int criterium) {
		return criterium == 11
				|| criterium == 13
				|| criterium == 18
				|| criterium == 17;
	}

	/**
	 * Pedestrian criteria are 21 and 22.
	 */
	public static boolean isRoutePedestrian(int criterium) {
		return criterium == 21
				|| criterium == 22;
	}
}
