/*
 * Represents one crossing on a route, read from the attributes of an XML element, and derives from
 * them what navigation shows and says there. parseData fills the fields and converts the position
 * so both map and geographic coordinates exist. initializeBasics must then run, after pathNext and
 * the route's destinations are known, to choose the crossing image, the turn command, the turn
 * image and the sound keys. Those results feed the display name and images, getAngleVectors (a
 * short polyline around the crossing along route points), and getSoundForDistance, which consumes
 * a per-crossing schedule of announcement times as distance shrinks.
 */
package weltatra.android.smartmaps.geoData.route;

import android.location.Location;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.navigation.PlaceSound;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

import org.xmlpull.v1.XmlPullParser;

public class RouteCrossing extends RouteElement{ 
	
	private static final String TAG = "RouteCrossing";
	
	/**
	 * Links to neighbouring route parts: pathBefore supplies the distance in the description and
	 * must be set for any sound, pathNext can force the turn command and lengthen the forward
	 * polyline, and crossNext's turn sound can be chained after this one.
	 */
	public RoutePath pathBefore;
	public RoutePath pathNext;
	public RouteCrossing crossNext;
	
	private boolean isChecked = true;
	protected int id;	// Unikátní kód křižovatky
	
	protected String locId;
	private int typeId;
	protected String typeName;
	protected int angleDelta;
	protected String name;
	private String nameCycle;
	private String nameTourist;
	/**
	 * After parsing, posx/posy hold map-grid coordinates (truncated to whole units in the
	 * geographic branch) and posxGeo/posyGeo hold longitude/latitude.
	 */
	private double posx;
	private double posy;
	private double posxGeo;
	private double posyGeo;
	private String city;
	private int ringRoadExit;
	private float ringRoadLength;
	private String navCmd;
	private Location location;
	/**
	 * Pending announcement times in ascending order; the last entry is the next one to fire. Built
	 * lazily and emptied by destroy, so a destroyed crossing starts a fresh schedule.
	 */
	private ArrayList<Integer> soundTimes;
	private int SOUND_INDEX_NONE = -1;
	/**
	 * Index into the route's destinations when locId is "DEST_n", otherwise -1.
	 */
	private int destinationIndex = -1;
	
	private int crossTypeImage;
	private int angleImage;
	private String crossTypeSound;
	private String angleTurnSound;

	/**
	 * The super constructor calls parseData before this class's field initializers run, so fields
	 * written in parseData must not have initializers or they would be overwritten afterwards.
	 */
	public RouteCrossing(Route route, XmlPullParser xpp) {
		super(route, xpp);
		
		// keep the id read from the data, generate one only if it is missing
		if (id == 0)
			id = (int)(Math.random() * Integer.MAX_VALUE);
	}
	
	@Override
	protected void parseData(XmlPullParser xpp) {
		for(int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i).trim();
			String attrValue = xpp.getAttributeValue(i).trim();
			
			// Empty values are skipped, so the field keeps its default instead of taking a parsed
			// zero or empty string.
			if(attrValue == null || attrValue.length() == 0)
				continue;
			
			if(attrName.equals("id")) {
				id = Utils.parseInt(attrValue);
				if(id == 0)
					id = (int) (Math.random() * Integer.MAX_VALUE);
				
			} else if(attrName.equals("loc_id")) {
				locId = attrValue;
				
			} else if(attrName.equals("type_id")) {
				typeId = Utils.parseInt(attrValue);
				
			} else if(attrName.equals("type_name")) {
				typeName = attrValue;
				
			} else if(attrName.equals("angle_delta")) {
				angleDelta = Utils.parseInt(attrValue);
			} else if(attrName.equals("name")) {
				name = attrValue;
			} else if(attrName.equals("name_cycle")) {
				nameCycle = attrValue;
			} else if(attrName.equals("name_turist")) {
				nameTourist = attrValue;
				
			} else if(attrName.equals("posx")) {
				posx = Utils.parseDouble(attrValue);
			} else if(attrName.equals("posy")) {
				posy = Utils.parseDouble(attrValue);
			} else if(attrName.equals("city")) {
				city = attrValue;
				
			} else if(attrName.equals("ring_road_exit")) {
				ringRoadExit = Utils.parseInt(attrValue);
			} else if(attrName.equals("navCmd")) {
				navCmd = attrValue;
			} else if(attrName.equals("ring_road_length")) {
				// Scaled by 1000, so "0.25" becomes 250; getAngleVectors adds this to the backward
				// polyline length of a type 10 crossing.
				ringRoadLength = Utils.parseFloat(attrValue) * 1000;
			}
		}
		
        // After parsing - convert projection (to have same grid for pixel transformation)
		if (posx < 1000 && posy < 1000) {
	        // Values both under 1000 are taken as degrees, posx as latitude and posy as longitude;
	        // for example posx=50.08, posy=14.42 gives latitude 50.08, longitude 14.42, and the
	        // map coordinates are then computed from them.
	        posyGeo = posx;
	        posxGeo = posy;	        
	        Point2D.Double p = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, posx, posy);
	        posx = (int)p.x;
	        posy = (int)p.y;
		} else {
			// Otherwise the values are already map coordinates, and the geographic pair is derived
			// from them.
			Location l = FileMapLayer.convertMapToGeo(Waypoint.mapProjection, posx, posy);
	        posyGeo = l.getLatitude();
	        posxGeo = l.getLongitude(); 
		}
	}
	
	/**
	 * Reads pathNext and route.getDestinations(), so it gives correct images and sounds only once
	 * those are set; "DEST_3" in locId yields destinationIndex 3.
	 */
	protected void initializeBasics() {
		this.destinationIndex = -1;
		this.crossTypeImage = R.drawable.img_empty;
		this.crossTypeSound = "";
		this.angleImage = R.drawable.img_empty;
		this.angleTurnSound = "";
		
		if(locId != null && locId.startsWith("DEST_"))
			destinationIndex = Utils.parseInt(locId.substring(("DEST_").length()));
		
		// specific image for a crossing
		switch (typeId) {
		// Type -1 marks a destination point; the image depends on its position: first is start,
		// last is end, anything between is a border image.
		case -1:
			if (this.destinationIndex != -1) {
				if (this.destinationIndex == 0) {
					crossTypeImage = R.drawable.cross_start;
				} else if (this.destinationIndex == route.getDestinations().size() - 1) {
					crossTypeImage = R.drawable.cross_end;
				} else {
					crossTypeImage = R.drawable.cross_border;
				}
			}
			break;
		case 1:
			// A normal crossing gets the tourist image when a tourist name was parsed.
			crossTypeImage = nameTourist == null ? R.drawable.cross_normal : R.drawable.cross_tourist;
			crossTypeSound = "cross normal";
			break;
		case 2:
			crossTypeImage = R.drawable.cross_special;
			crossTypeSound = "";
			break;
		case 3:
			crossTypeImage = R.drawable.cross_light;
			crossTypeSound = "cross light";
			break;
		case 4:
			crossTypeImage = R.drawable.cross_tourist;
			crossTypeSound = "cross normal";
			break;
		case 5:
			crossTypeImage = R.drawable.cross_exit;
			crossTypeSound = "cross exit";
			break;
		case 6:
			crossTypeImage = R.drawable.cross_entrance;
			crossTypeSound = "cross entrance";
			break;
		case 7:
			crossTypeImage = R.drawable.cross_tunnel;
			crossTypeSound = "";
			break;
		case 8:
			crossTypeImage = R.drawable.cross_border;
			crossTypeSound = "";
			break;
		case 9:
			crossTypeImage = R.drawable.cross_out;
			crossTypeSound = "cross highway exit";
			break;
		// Types 0 and 10 are roundabouts; they get no angle-based command below, only an
		// exit-number image and sound.
		case 0:
		case 10:
			crossTypeImage = R.drawable.cross_circle;
			crossTypeSound = "cross circle";
			break;
		case 12:
			crossTypeImage = R.drawable.cross_circle;
			crossTypeSound = "";
			break;
		default:
			break;
		}
		
		// specific image for an angle
		if (navCmd == null) {
			if (this.typeId != 0 && this.typeId != 10) {
				double angleA = Math.abs(angleDelta);
				// The absolute angle selects the command by the first RouteConfig threshold it
				// does not exceed; beyond ANGLE_HARD_MAX it becomes a U-turn.
				if (angleA <= RouteConfig.ANGLE_NO_MAX) {
					navCmd = "R";
				} else {
					// A positive angleDelta is a left turn, so -50 picks the right-hand variant
					// (MP, P or OP) of whichever band 50 falls in.
					boolean isLeftAngle = angleDelta > 0;
					if (angleA <= RouteConfig.ANGLE_SLIGHT_MAX) {
						navCmd = isLeftAngle ? "ML" : "MP";
					} else if (angleA <= RouteConfig.ANGLE_REGULAR_MAX) {
						navCmd = isLeftAngle ? "L" : "P";
					} else if (angleA <=  RouteConfig.ANGLE_HARD_MAX) {
						navCmd = isLeftAngle ? "OL" : "OP";
					} else {
						navCmd = "U";
					}
				}
			} else {
				// Exits 1 to 6 map to array slots 0 to 5; any other exit number leaves the empty
				// image and no sound.
				if (ringRoadExit > 0 && ringRoadExit <= 6) {
					angleImage = RouteConfig.IMAGE_CROSS_CIRCLE_EXIT[ringRoadExit - 1];
					angleTurnSound = RouteConfig.SOUND_CROSS_CIRCLE_EXIT[ringRoadExit - 1];
				}
			}
			
			// force the turn command by the category of the next path
			if (pathNext != null) {
				// A next path of category 10 or 13 overrides the computed command even at a
				// roundabout, and the block below then replaces the exit image with the right or
				// left turn image.
				if(pathNext.categoryId == 10) {
					navCmd = "P";
				} else if(pathNext.categoryId == 13) {
					navCmd = "L";
				}
			}
		}
		
		// Commands match case-insensitively; a U-turn reuses the hard-left image but has its own
		// sound.
		if (navCmd != null) {
			if (navCmd.equalsIgnoreCase("L")) {
				angleImage = R.drawable.navigation_left;
				angleTurnSound = "turn left";
			} else if (navCmd.equalsIgnoreCase("ML")) {
				angleImage = R.drawable.navigation_slightleft;
				angleTurnSound = "turn left slight";
			} else if (navCmd.equalsIgnoreCase("OL")) {
				angleImage = R.drawable.navigation_hardleft;
				angleTurnSound = "turn left hard";
			} else if (navCmd.equalsIgnoreCase("P")) {
				angleImage = R.drawable.navigation_right;
				angleTurnSound = "turn right";
			} else if (navCmd.equalsIgnoreCase("MP")) {
				angleImage = R.drawable.navigation_slightright;
				angleTurnSound = "turn right slight";
			} else if (navCmd.equalsIgnoreCase("OP")) {
				angleImage = R.drawable.navigation_hardright;
				angleTurnSound = "turn right hard";
			} else if (navCmd.equalsIgnoreCase("R")) {
				angleImage = R.drawable.navigation_straight;
				angleTurnSound = "turn straight";
			} else if (navCmd.equalsIgnoreCase("U")) {
				angleImage = R.drawable.navigation_hardleft;
				angleTurnSound = "turnaround";
			}
		}
	}

	@Override
	protected String createDisplayName() {
		// Priority: start or end label, then the planner waypoint's name for intermediate
		// destinations, then the mode-specific name, then the plain name, then the city, and
		// finally "".
		String disname = null;
    	try {
			if (destinationIndex == 0) {
				disname = "Start";
			} else if (destinationIndex == route.getDestinations().size() - 1) {
				disname = "Cíl";
			} else if (destinationIndex != -1) {
				// Looks up the waypoint by the same index in the planner's track, so that list
				// must line up with the route's destinations.
				disname = A.getPlannerContent().getTrack().getWaypoints().get(destinationIndex).getNameHtml();
			} else if (route.isRoutePedestrian()) {
				// Pedestrian routes prefer the tourist name, cycle routes the cycle name, each
				// falling back to the other.
				if (nameTourist != null) {
					disname = nameTourist;
				} else if (nameCycle != null) {
					disname = nameCycle;
				}
			} else if (route.isRouteCycle()) {
				if (nameCycle != null) {
					disname = nameCycle;
				} else if (nameTourist != null) {
					disname = nameTourist;
				}
			}
			if (disname == null && name != null && name.length() > 0) {
				disname = name;
			}
			if (disname == null && city != null && city.length() > 0) {
				disname = city;
			}
		} catch (Exception e) {
			// On an exception, whatever name was already chosen is returned, or "" if none.
			Logger.e(TAG, "createDisplayName()", e);
		}
    	return disname == null ? "" : disname;
	}

	@Override
	protected String createDisplayDescription() {
		String disdesc = null;
    	try {
    		// Bold length of the path leading to this crossing (0 when there is none) followed by
    		// the type name.
    		disdesc = "<b>" + Utils.formatDistance(pathBefore != null ? pathBefore.lengthA : 0d, false) + "</b>, " + typeName;
		} catch (Exception e) {
			Logger.e(TAG, "getDisplayDescription()", e);
		}
    	return disdesc;
	}

	@Override
	protected int getImagePrimaryInt() {
		return crossTypeImage;
	}

	@Override
	protected int getImageSecondaryInt() {
		return angleImage;
	}
	
	@Override
	public int getUniqueId() {
		return id;
	}

	@Override
	public void destroy() {
		if (soundTimes != null) {
			soundTimes.clear();
			soundTimes = null;
		}
	}
	
	public boolean IsCrossingIncludeInPlanning() {
		return isChecked;
	}
	
	public int getRouteCrossingAngle() {
		return angleDelta;
	}
	
	public Location getLocation() {
		// Built once from the geographic pair and cached.
		if (location == null) {
			location = new Location(TAG);
			location.setLatitude(posyGeo);
			location.setLongitude(posxGeo);
		}
		return location;
	}
	
	protected double getDistanceToVec(VectorUnit vector) {
		return vector.distanceTo(posx, posy);
	}
	
	/**
	 * Uses the route passed in rather than the stored one; null for crossings that are not
	 * destinations.
	 */
	public RouteDestination getDestination(Route route) {
		if (destinationIndex != -1) {
			return route.getDestinations().get(destinationIndex);
		}
		return null;
	}
	
	/**
	 * Returns points from about distance behind the crossing to about distance ahead of it, along
	 * route points, with the crossing point in between.
	 */
	public ArrayList<VectorUnit> getAngleVectors(double distance) {
		ArrayList<VectorUnit> vectors = new ArrayList<VectorUnit>();
		ArrayList<VectorUnit> selected = new ArrayList<VectorUnit>();
		ArrayList<VectorUnit> routeVectors = route.getPoints();
		
		int size = routeVectors.size();			
		int indCross = 0;
		// Finds the first route point bound to this crossing's id; if none matches, indCross ends
		// at size and the result is empty.
		for (indCross = 0; indCross < size; indCross++) {
			if (routeVectors.get(indCross).getBindedPrimary() == id) {
				break;
			}
		}
		
		double start = distance; 
		// A crossing on the very first route point also yields an empty list, since there is
		// nothing behind it.
		if (indCross > 0 && indCross < size) {
			int indCrossBefore = indCross - 1;
			int indCross_ForwardArray = indCross + 1;
			if (indCross < size - 1) {
				indCross_ForwardArray = indCross + 1;
			}
			
			// ring road exit has different distance for getting polyline
			if (this.typeId == 10) {
				// A roundabout's backward stretch is lengthened by the parsed ring road length.
				start += ringRoadLength;
			}
			
			double sideLength = 0;
			// prejeti na predchozi cesty
			while (indCrossBefore >= 0) {
				VectorUnit v1 = routeVectors.get(indCrossBefore);
				VectorUnit v2 = routeVectors.get(indCrossBefore + 1);

				double d = v1.distanceTo(v2);
				sideLength += d;
	
				// Example: distance 50 with backward segments of 30 and 40: after the first, 30 ≤
				// 50 so its far end is kept; after the second, 70 > 50, so a point 50 - 30 = 20
				// from v2 toward v1 ends the walk.
				if (sideLength > start) {
					VectorUnit wm = v2.getPointOnVector(
							(VectorUnit)v1, start - (sideLength - d));
					vectors.add(0, wm);
					break;
				} else {
					vectors.add(0, v1);
				}
				indCrossBefore--;
			}
			
			// add crossing
			vectors.add(routeVectors.get(indCross));
	
			// define distance for next element
			start = distance;
			sideLength = 0;
			// prejeti na nasledujici cesty
			while (indCross_ForwardArray < size) {
				VectorUnit v1 = (VectorUnit) routeVectors.get(indCross_ForwardArray - 1);
				VectorUnit v2 = (VectorUnit) routeVectors.get(indCross_ForwardArray);
				
				double d = v1.distanceTo(v2);

				sideLength += d;
				// Passing another bound point while still under twice the current reach extends
				// the reach by this crossing's pathNext length, so the polyline runs on past a
				// close following crossing.
				if (routeVectors.get(indCross_ForwardArray).getBindedPrimary() != -1) {
					if (pathNext != null) {
						if (sideLength < 2 * start) {
							start += pathNext.getLength();
						}
					}
				}
				
				if (sideLength > start) {
					VectorUnit wm = v1.getPointOnVector(
							(VectorUnit)v2, start - (sideLength - d));
					vectors.add(wm);
					break;
				} else {
					vectors.add(v2);
				}
				indCross_ForwardArray++;
			}
		}
		
		// remove vectors that are too close to their predecessor
		if (vectors.size() >= 3) {
	 		// Walking from the end, points closer than a tenth of distance to their predecessor
	 		// are dropped; with distance 50, a point 4 units from the previous one is removed.
	 		// Lists under three points are left as they are.
	 		for (int it = vectors.size() - 1; it > 0; it--) {
	 			VectorUnit a0 = vectors.get(it);
	 			VectorUnit a1 = vectors.get(it - 1);
	 			double distToPre = a0.distanceTo(a1);
	 			if (distToPre < distance / 10) {
	 				vectors.remove(a0);
	 			}
			}
		}
		return vectors;
	}
	
	/**
	 * Called repeatedly while approaching; returns a sound only when the estimated time to arrival
	 * reaches the next scheduled announcement time, and consumes that entry.
	 */
	public PlaceSound getSoundForDistance(double distance, float speed) {
		// check speed if not stoping
		if (speed < 3) {
			// A floor of 3 keeps the time estimate finite for a stopped or very slow vehicle.
			speed = 3;
		}
		
		// prepare array of times
		boolean isNewTimes = false;
		// Destinations use their own schedule of times.
		if (soundTimes == null) {
			soundTimes = new ArrayList<Integer>();
			if (destinationIndex != -1) {
				for (int i = 0; i < RouteConfig.SOUND_PLAY_TIMES_TARGETS.length; i++) {
					soundTimes.add(RouteConfig.SOUND_PLAY_TIMES_TARGETS[i]);
				}
			} else {
				for (int i = 0; i < RouteConfig.SOUND_PLAY_TIMES.length; i++) {
					soundTimes.add(RouteConfig.SOUND_PLAY_TIMES[i]);
				}
			}
			isNewTimes = true;
		}
			
		// no count, in case of not started navigation
		if (distance <= 0 || soundTimes.size() == 0) {
			return null;
		}
			
		// count expected time
		int remTime = (int) ((distance / (double)speed) * 1000) - 1000;
			
		// Example: distance 200 and speed 10 give 200/10*1000 - 1000 = 19000; with 20000 as the
		// last entry, 19000 is not later, so an announcement is considered.
		if (remTime > soundTimes.get(soundTimes.size() - 1)) {
			return null;
		}
			
		PlaceSound sound = null;
		// On later calls the last entry is always consumed, but a sound is produced only if it was
		// due within 2500 of the remaining time.
		if (!isNewTimes) {
			clearUnwantedSounds(remTime);
			if (soundTimes.remove(soundTimes.size() - 1) - remTime < 2500) {
				sound = getSoundForDistance(soundTimes.size(), distance);
			} 
		} else {
			// On the first call a sound is always attempted; the last entry is consumed only if it
			// is already within 2500.
			clearUnwantedSounds(remTime);
			if (soundTimes.get(soundTimes.size() - 1) - remTime < 2500) {
				soundTimes.remove(soundTimes.size() - 1);
			}
			sound = getSoundForDistance(soundTimes.size(), distance);
		}
				
		return sound;
	}
	
	/**
	 * Drops entries whose time has passed: with [3000, 8000, 15000] and remTime 5000, 15000 goes
	 * because 5000 < 8000, then it stops since 5000 is not below 3000. At least one entry is
	 * always kept.
	 */
	private void clearUnwantedSounds(int remTime) {
		while (soundTimes.size() > 1 && 
				remTime < soundTimes.get(soundTimes.size() - 2)) {
			soundTimes.remove(soundTimes.size() - 1);
		}
	}
	
	/**
	 * index is the count of announcements still scheduled, so 0 means the final one; the returned
	 * list names sound parts in playback order.
	 */
	private PlaceSound getSoundForDistance(int index, double distance) {
		if (pathBefore == null) {
			return null;
		}
		
		int indexDistance = getSoundIndexForDistance(distance);
		// Beyond the largest distance band there is nothing to announce, so null is returned.
		String order = indexDistance != SOUND_INDEX_NONE ? RouteConfig.getSoundFilePath(RouteConfig.SOUND_DISTANCES_NAME.get(indexDistance)) : null;
		
		if (order == null && indexDistance == SOUND_INDEX_NONE) {
			return null;
		} 
		
		// pokud je zbyvajici cesta pred turnem kratka -> pouzij vetu turn1, potom turn2
		String next = null;
		String angleSound = null;
		// On the final announcement, a short next path (under 100) to a crossing that is not a
		// destination adds "then" and that crossing's turn sound.
		if (index == 0 && pathNext != null && crossNext != null) {
			if (crossNext.destinationIndex == -1 && pathNext.lengthofpath < 100) {
				next = RouteConfig.getSoundFilePath("then");
				angleSound = crossNext.angleTurnSound;
			}
		}

		if (next != null) {
			// Inside the closest band the distance part is left out.
			if (indexDistance == 0) {
				return new PlaceSound(indexDistance, 
						new String[] {angleTurnSound, next, angleSound});
			} else {
				return new PlaceSound(indexDistance, 
						new String[] {crossTypeSound, order, "meters", 
											angleTurnSound, next, angleSound});
			}
		}
		
		// The start destination is never announced; the end and intermediate ones have their own
		// phrases.
		if (destinationIndex != -1) {
			if (destinationIndex == 0) {
				return null;
			} else if (destinationIndex == route.getDestinations().size() - 1) {
				if (index == 0) {
					return new PlaceSound(indexDistance, 
												new String[] {"reached destination"});
				} else {
					return new PlaceSound(indexDistance, 
							new String[] {"destination", order, "meters"});
				}
			} else {
				// Intermediate destinations decide "reached" by the distance band rather than the
				// announcement index.
				if (indexDistance == 0) {
					return new PlaceSound(indexDistance, 
												new String[] {"reached semidestination"});
				} else {
					return new PlaceSound(indexDistance, 
							new String[] {"semidestination", order, "meters"});
				}
			}
		} else {
			// The final announcement says only the turn; earlier ones give type, distance and
			// turn.
			if (index == 0) {
				return new PlaceSound(indexDistance, 
											new String[] {angleTurnSound});
			} else {
				return new PlaceSound(indexDistance, 
						new String[] {crossTypeSound, order, "meters", angleTurnSound});
			}
		}
	}
	
	/**
	 * Returns 0 below the first threshold, otherwise the threshold value just below distance (not
	 * its position), or -1 beyond all thresholds; with thresholds 50, 100, 200, a distance of 120
	 * returns 100.
	 */
	private int getSoundIndexForDistance(double distance) {
		for (int i = 0; i < RouteConfig.SOUND_DISTANCES.length; i++) {
			if (distance < RouteConfig.SOUND_DISTANCES[i]) {
				if (i == 0) {
					return 0;
				} else {
					return RouteConfig.SOUND_DISTANCES[i - 1];
				}
			}
		}
		return SOUND_INDEX_NONE;
	}
	
	public String getLocId() {
		return locId;
	}
	
	@Override
	public String toString() {
		return typeName + " (crossId:" + id + ", angle:" + angleDelta +
				", locId:" + locId + ", typeId:" + typeId + ")";
	}
}
