/*
 * Imports GPX XML from a pull parser into the import handler: each route or track is built point
 * by point and passed on as a Route, and each top-level waypoint is read in full, with any
 * Groundspeak or cp cache data, and passed on as a Waypoint. A single loop reads tokens. The
 * integer state held in sActual and sBefore decides which enclosing element a child tag belongs
 * to, and setState moves between states as elements open and close. The returnResults mode decides
 * whether waypoints go to the handler or the first one is returned. onStart runs before parsing,
 * and onStop runs when the loop ends or fails.
 */
package weltatra.android.smartmaps.geoData;

import android.location.Location;

import java.util.Date;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingAttributes;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingLog;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingTravelBug;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingWaypoint;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Adds GPX parsing to DataImport and uses its state fields sActual and sBefore and its setState
 * method.
 */
public class DataImportGpx extends DataImport {

	private final static String TAG = "DataImportGpx";
	
	/**
	 * Parser states stored in sActual; 0 means no element is being tracked at the top level. The
	 * first three mark an open route, track or waypoint.
	 */
	private final static int STATE_RTE = 11;
	private final static int STATE_TRK = 12;
	private final static int STATE_WPT = 13;
 
	/**
	 * Nested states used only inside a waypoint: the cache itself, and an attribute, log, travel
	 * bug or extra waypoint within it. Each nested state returns to STATE_CACHE when its element
	 * closes.
	 */
	private final static int STATE_CACHE = 14;
	private final static int STATE_CACHE_ATTRIBUT = 15;
	private final static int STATE_CACHE_LOG = 16;
	private final static int STATE_CACHE_TRAVEL_BUG = 17;
	private final static int STATE_CACHE_WAYPOINT = 18;

	/**
	 * Same parse, but the handler and the log get a null file path.
	 */
	protected static GeoData parseGpx(XmlPullParser xml, FileImportHandler fileImportHandler, int returnResults) {	
		return parseGpx(null, xml, fileImportHandler, returnResults);
	}
	
	/**
	 * With returnResults 0, each completed waypoint goes to the handler's addWaypoint. With 1, the
	 * first completed waypoint is returned, and a rte or trk start tag makes the method return
	 * null at once. With any other value, waypoints are parsed but neither stored nor returned.
	 * Routes are always passed to addRoute. Apart from the returned waypoint the result is null.
	 */
	protected static GeoData parseGpx(String filePath, XmlPullParser xml, FileImportHandler fileImportHandler, int returnResults) {
		Logger.d(TAG, "parseGpx(" + filePath + ")");
		
		fileImportHandler.onStart(filePath);
		try {
			// The state fields are static, so they are reset here; leftover state from an earlier
			// parse would otherwise make rte, trk and wpt tags be ignored.
			sBefore = 0;
			sActual = 0;
			// Import start time, used as the default time of every track point that has no time
			// tag of its own.
			long time = System.currentTimeMillis();
			// The route or track point being built. It is null between points, which is how a name
			// tag is told apart as the point's name or the route's name.
			Waypoint wptPoint = null;
			String creatorName = null;
			Route rte = null;
			// set once at least one route or track was added
			boolean parsed = false;
			// Set by the end of the document or by the closing gpx tag. It stops the outer loop
			// after the current token.
			boolean finished = false;
			
			while (true) {
				switch (xml.nextToken()) {
					/** TAG LISTENER */
					case XmlPullParser.START_TAG:
						String name = xml.getName();
						
						// name
						if (name.equalsIgnoreCase("name")) {
							// A name seen inside a point names that point; a name seen outside any
							// point becomes the route's name when the route closes.
							if (sActual == STATE_RTE || sActual == STATE_TRK) {
								if (wptPoint != null)
									wptPoint.setName(xml.nextText().trim());
								else
									creatorName = xml.nextText().trim();
							}
						
						// desc
						} else if (name.equalsIgnoreCase("desc")) {
							if (sActual == STATE_RTE || sActual == STATE_TRK) {
								if (wptPoint != null)
									wptPoint.addParameter(xml.nextText().trim(), 11);
							}
							
						// ele
						} else if (name.equalsIgnoreCase("ele")) {
							if ((sActual == STATE_RTE || sActual == STATE_TRK) && wptPoint != null)
								wptPoint.getLocation().setAltitude(Utils.parseDouble(xml.nextText()));
							
						// extensions
						} else if (name.equalsIgnoreCase("extensions")) {
							// Stores the extensions element's type attribute, parsed as an
							// integer, as parameter 4; the element's content is not read here.
							if (sActual == STATE_RTE || sActual == STATE_TRK) {
								if (wptPoint != null)
									wptPoint.addParameter(String.valueOf(
											Utils.parseInt(xml.getAttributeValue(null, "type"))), 4);
							}
							
						// type
						} else if (name.equalsIgnoreCase("type")) {
							if (sActual == STATE_RTE || sActual == STATE_TRK) {
								if (wptPoint != null)
									wptPoint.addParameter(xml.nextText(), 10);
							}
							
						// time
						} else if (name.equalsIgnoreCase("time")) {
							if (sActual == STATE_RTE || sActual == STATE_TRK) {
								if (wptPoint != null) {
									try {
										String ti = xml.nextText();
										// For "2010-05-04T12:30:45Z" this gives ymd "2010-05-04"
										// and hms "12:30:45", the eight characters after the T; a
										// fraction is skipped and a trailing offset is applied.
										// The Date setters read fields in the local time
										// zone, with the year counted from 1900 and the month from
										// 0, so the zone offset is added back to get UTC. On any
										// parse failure the point keeps its previous time.
										String ymd = ti.substring(0, ti.indexOf("T"));
										// Assumes exactly two digits each for hour, minute and
										// second. A shorter time either throws, and is caught
										// below, or gives wrong fields.
										String hms = ti.substring(ymd.length() + 1, ymd.length() + 9);
										// For "12:30:45.123+02:00" the rest after hms is
										// ".123+02:00"; stripping the fraction leaves "+02:00".
										String zone = ti.substring(ymd.length() + 9).replaceFirst("^\\.\\d+", "");
										long offset = 0;
										if (zone.length() >= 6 && (zone.charAt(0) == '+' || zone.charAt(0) == '-')) {
											// "+02:00" gives (2 * 60 + 0) * 60000 = 7,200,000 ms,
											// which is subtracted, so 12:30:45 local becomes
											// 10:30:45 UTC. A "Z" suffix is shorter than six
											// characters and keeps the offset at 0.
											offset = (Utils.parseInt(zone.substring(1, 3)) * 60L + Utils.parseInt(zone.substring(4, 6))) * 60000L;
											if (zone.charAt(0) == '-')
												offset = -offset;
										}
										
										Date dt = new Date(0);
										StringTokenizer strTok = new StringTokenizer(ymd, "-");
										dt.setYear(Utils.parseInt(strTok.nextToken()) - 1900);
										dt.setMonth(Utils.parseInt(strTok.nextToken()) - 1);
										dt.setDate(Utils.parseInt(strTok.nextToken()));
										strTok = new StringTokenizer(hms, ":");
										dt.setHours(Utils.parseInt(strTok.nextToken()));
										dt.setMinutes(Utils.parseInt(strTok.nextToken()));
										dt.setSeconds(Utils.parseInt(strTok.nextToken()));
										wptPoint.getLocation().setTime(dt.getTime() - dt.getTimezoneOffset() * 60000L - offset);
									} catch (Exception e) {
										Logger.w(TAG, "parseGpx() - tag TIME, e:" + e.toString());
									}
								}
							}
						
						// trkpt
						} else if (name.equalsIgnoreCase("trkpt")) {
							// Track points are only created inside a trk. A trkpt met in any other
							// state is ignored, and its end tag then finds no point to add.
							try {
								if (sActual == STATE_TRK) {
									wptPoint = new Waypoint("");
									Location loc = new Location("gps");
									loc.setLatitude(Utils.parseDouble(xml.getAttributeValue(null, "lat")));
									loc.setLongitude(Utils.parseDouble(xml.getAttributeValue(null, "lon")));
									loc.setTime(time);
									wptPoint.setLocation(loc, true);
								}
							} catch (Exception e) {
								Logger.w(TAG, "parseGpx() - 'trkpt' tag error!!!");
							}
							
						// trk
						} else if (name.equalsIgnoreCase("trk")) {
							// In single-waypoint mode a route or track ends the parse with null,
							// so a waypoint placed after it is never reached.
							if (returnResults == 1) {
								return null;
							}
							
							try {
								// A track is only started at the top level, so a trk nested in
								// another open route keeps the state unchanged.
								if (sActual == 0) {
									setState(STATE_TRK);
									rte = new Route();
								}
							} catch (Exception e) {
								Logger.w(TAG, "parseGpx() - 'rte' error!!!");
							}
							
						// rtept
						} else if (name.equalsIgnoreCase("rtept")) {
							try {
								if (sActual == STATE_RTE) {
									wptPoint = new Waypoint("");
									Location loc = new Location("gps");
									loc.setLatitude(Utils.parseDouble(xml.getAttributeValue(null, "lat")));
									loc.setLongitude(Utils.parseDouble(xml.getAttributeValue(null, "lon")));
									// Route points carry an Enabled flag, stored as the waypoint's
									// checked state; route points get no default time.
									wptPoint.isChecked = Utils.parseBoolean(xml.getAttributeValue(null, "Enabled"));
									wptPoint.setLocation(loc, true);
								}
							} catch (Exception e) {
								Logger.w(TAG, "parseGpx() - 'rtept' tag error!!!");
							}
							
						// rte
						} else if (name.equalsIgnoreCase("rte")) {
							if (returnResults == 1) {
								return null;
							}
							
							try {
								if (sActual == 0) {
									setState(STATE_RTE);
									rte = new Route();
								}
							} catch (Exception e) {
								Logger.w(TAG, "parseGpx() - 'rte' error!!!");
							}
							
						// wpt
						} else if (name.equalsIgnoreCase("wpt")) {
							try {
								// A waypoint is also accepted while a route is open. Any other
								// state, such as an open track, aborts the whole parse with null.
								if (sActual == 0 || sActual == STATE_RTE) {
									setState(STATE_WPT);
									// The location provider is set to the class tag here, not
									// "gps" as for route and track points.
									Location location = new Location(TAG);
									location.setLatitude(Utils.parseDouble(xml.getAttributeValue(null, "lat")));
									location.setLongitude(Utils.parseDouble(xml.getAttributeValue(null, "lon")));
									Waypoint waypoint = new Waypoint("");
									waypoint.setLocation(location, false);
									// Waypoint time is kept only as text; it is used later as the
									// hidden date when the owner tag carries none.
									String cacheTime = "";
									
									// fields for geocaching
									GeocachingData cache = null;
									GeocachingLog cacheLog = null;
									GeocachingTravelBug cacheTravelBug = null;
									GeocachingWaypoint cacheWaypoint = null;
									
									// This inner loop reads every token up to the closing wpt, so
									// the outer loop never sees the waypoint's child tags.
									boolean wptParsed = false;
									while (true) {
										switch (xml.nextToken()) {
											case XmlPullParser.START_TAG:
												String nameSub = xml.getName();
												
												// cmt
												if (nameSub.equalsIgnoreCase("cmt"))
													waypoint.addParameter(xml.nextText(), 11);
												
												// desc
												else if (nameSub.equalsIgnoreCase("desc"))
													waypoint.addParameter(xml.nextText(), 10);
												
												// ele
												else if (nameSub.equalsIgnoreCase("ele")) {
													waypoint.getLocation().setAltitude(Utils.parseFloat(xml.nextText()));
													// the point files keep the altitude in parameter 2
													waypoint.addParameter(String.valueOf((int) waypoint.getLocation().getAltitude()), 2);
												}
												
												// name
												else if (nameSub.equalsIgnoreCase("name"))
													waypoint.setName(xml.nextText());
													
												// sym
												else if (nameSub.equalsIgnoreCase("sym"))
													waypoint.styleName = xml.nextText();
														
												// time
												else if (nameSub.equalsIgnoreCase("time"))
													cacheTime = xml.nextText();
												
												// url
												else if (nameSub.equalsIgnoreCase("url"))
													waypoint.addUrl(xml.nextText());
														
												/** GEOCACHING - attribut */
												else if (nameSub.equalsIgnoreCase("groundspeak:attribute")) {
													if (sActual == STATE_CACHE) {
														setState(STATE_CACHE_ATTRIBUT);
														
														GeocachingAttributes attribute = new GeocachingAttributes();
														
														// For example id 6 with inc 1 gives 106, and with
														// inc 0 gives 6. Only when the sum is 0 is the
														// attribute looked up by its image URL instead.
														int id = Utils.parseInt(xml.getAttributeValue(null, "id")) + 
																Utils.parseInt(xml.getAttributeValue(null, "inc")) * 100;
														if (id != 0)
															attribute.setById(id);
														else {
															String cpImg = xml.getAttributeValue(null, "cpImg");
															if (cpImg != null && cpImg.length() > 0)
																attribute.setByImgUrl(cpImg);
														}
														
														// The attribute is complete on its start tag, so the
														// state returns to STATE_CACHE right away.
														cache.addAttribute(attribute);
														
														setState(STATE_CACHE);
													}
												
												/** GEOCACHING - cache */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:cache")) {
													// A new cache object is created on every
													// groundspeak:cache tag, whatever the state. Child
													// tags fill it only while the state is STATE_CACHE.
													cache = new GeocachingData();
													cache.setId(Utils.parseInt(xml.getAttributeValue(null, "id")));
													cache.setCacheID(xml.getAttributeValue(null, "cpWPT"));
													cache.available = Boolean.parseBoolean(xml.getAttributeValue(null, "available"));
													cache.archived = Boolean.parseBoolean(xml.getAttributeValue(null, "archived"));
													
													// initializing cache id by name
													if (cache.getCacheID().length() == 0) {
														// Uses the waypoint name as the cache id when it
														// looks like a GC code of 6 to 8 characters, for
														// example "GC1A2B3". This only works if the name tag
														// came before the cache tag.
														if (waypoint.getName().startsWith("GC") && 
																(waypoint.getName().length() > 5 && waypoint.getName().length() < 9)) {
															cache.setCacheID(waypoint.getName());
														}
													}
													setState(STATE_CACHE);
												
												/** GEOCACHING - container */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:container")) {
													if (sActual == STATE_CACHE)
														cache.setContainer(xml.nextText());
												
												/** GEOCACHING - country */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:country")) {
													if (sActual == STATE_CACHE)
														cache.setCountry(xml.nextText());
												
												/** GEOCACHING - date */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:date")) {
													if (sActual == STATE_CACHE_LOG)
														cacheLog.date = xml.nextText();
												
												/** GEOCACHING - difficulty */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:difficulty")) {
													if (sActual == STATE_CACHE)
														cache.setDifficulty(Utils.parseFloat(xml.nextText()));
												
												/** GEOCACHING - encoded_hints */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:encoded_hints")) {
													if (sActual == STATE_CACHE)
														cache.setEncodedHints(xml.nextText());
												
												/** GEOCACHING - exported */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:exported")) {
													if (sActual == STATE_CACHE)
														cache.setExported(xml.nextText());
												
												/** GEOCACHING - finder */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:finder")) {
													if (sActual == STATE_CACHE_LOG) {
														cacheLog.finderFound = Utils.parseInt(xml.getAttributeValue(null, "cpTotalFound"));
														cacheLog.finder = xml.nextText();
													}
												
												/** GEOCACHING - lastUpdated */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:lastUpdated")) {
													if (sActual == STATE_CACHE)
														cache.setLastUpdated(xml.nextText());
												
												/** GEOCACHING - log */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:log")) {
													if (sActual == STATE_CACHE) {
														cacheLog = new GeocachingLog();
														setState(STATE_CACHE_LOG);
													}
												
												/** GEOCACHING - long_description */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:long_description")) {
													if (sActual == STATE_CACHE)
														cache.setLongDescription(xml.nextText());
												
												/** GEOCACHING - name */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:name")) {
													if (sActual == STATE_CACHE) {
														cache.setName(xml.nextText());
														// The cache name replaces any name already read from
														// the wpt's own name tag.
														waypoint.setName(cache.getName());
													} else if (sActual == STATE_CACHE_TRAVEL_BUG)
														cacheTravelBug.name = xml.nextText();
												
												/** GEOCACHING - owner */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:owner")) { 
													if (sActual == STATE_CACHE) {
														// The cpHidden attribute wins; the wpt's time text
														// is used only when that attribute yields an empty
														// value.
														cache.setHidden(xml.getAttributeValue(null, "cpHidden"));
														if (cache.getHidden().length() == 0 && cacheTime.length() > 0)
															cache.setHidden(cacheTime);
														cache.setOwner(xml.nextText());
													}
												
												/** GEOCACHING - placed_by */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:placed_by")) {
													if (sActual == STATE_CACHE)
														cache.setPlacedBy(xml.nextText());
												
												/** GEOCACHING - short_description */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:short_description")) {
													if (sActual == STATE_CACHE)
														cache.setShortDescription(xml.nextText());
												
												/** GEOCACHING - state */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:state")) {
													if (sActual == STATE_CACHE)
														cache.setState(xml.nextText());
												
												/** GEOCACHING - terrain */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:terrain")) {
													if (sActual == STATE_CACHE)
														cache.setTerrain(Utils.parseFloat(xml.nextText()));
												
												/** GEOCACHING - text */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:text")) {
													if (sActual == STATE_CACHE_LOG)
														cacheLog.logText = xml.nextText();
												
												/** GEOCACHING - travelbug */	
												} else if (nameSub.equalsIgnoreCase("groundspeak:travelbug")) {
													if (sActual == STATE_CACHE) {
														cacheTravelBug = new GeocachingTravelBug();

														// When both ref and guid are present, the guid link
														// is written last and overrides the ref link.
														String ref = xml.getAttributeValue(null, "ref");
														if (ref != null) {
															cacheTravelBug.srcDetails = "http://www.geocaching.com/track/details.aspx?tracker=" + ref;
														}
														String cpImg = xml.getAttributeValue(null, "cpImg");
														if (cpImg != null)
															cacheTravelBug.imgUrl = cpImg;
														String guid = xml.getAttributeValue(null, "guid");
														if (guid != null) {
															cacheTravelBug.srcDetails = "http://www.geocaching.com/track/details.aspx?guid=" + guid;
														}
														setState(STATE_CACHE_TRAVEL_BUG);
													}
												
												/** GEOCACHING - type */
												} else if (nameSub.equalsIgnoreCase("groundspeak:type")) {
													if (sActual == STATE_CACHE)
														cache.setType(xml.nextText());
													else if (sActual == STATE_CACHE_LOG)
														cacheLog.setType(xml.nextText());
												
												} else if (nameSub.equalsIgnoreCase("cp:AdditionalWaypoint")) {
													if (sActual == STATE_CACHE) {
														cacheWaypoint = new GeocachingWaypoint();
														// Coordinates come from the latit and longtit
														// attributes of the element.
														cacheWaypoint.lat = Utils.parseDouble(xml.getAttributeValue(null, "latit"));
														cacheWaypoint.lon = Utils.parseDouble(xml.getAttributeValue(null, "longtit"));
														setState(STATE_CACHE_WAYPOINT);
													}
												} else if (nameSub.equalsIgnoreCase("cp:Type")) {
													if (sActual == STATE_CACHE_WAYPOINT) {
														cacheWaypoint.typeImagePath = xml.getAttributeValue(null, "img");
														cacheWaypoint.type = xml.nextText();
													}
												} else if (nameSub.equalsIgnoreCase("cp:Name")) {
													if (sActual == STATE_CACHE_WAYPOINT)
														cacheWaypoint.name = xml.nextText();
												} else if (nameSub.equalsIgnoreCase("cp:Note")) {
													if (sActual == STATE_CACHE_WAYPOINT)
														cacheWaypoint.description = xml.nextText();
												}
												break;
											// If the document ends inside a waypoint, both loops
											// stop and that waypoint is neither added nor
											// returned.
											case XmlPullParser.END_DOCUMENT:
												finished = true;
												wptParsed = true;
												break;
											case XmlPullParser.END_TAG:
												String name1 = xml.getName();
												if (name1.equalsIgnoreCase("wpt")) {
													// The state always goes back to 0 here, even when
													// the waypoint started inside an open route.
													setState(0);
													
													if (returnResults == 0)
														fileImportHandler.addWaypoint(waypoint);
													else if (returnResults == 1)
														return waypoint;
													wptParsed = true;
													
												/** GEOCACHING - cache */	
												} else if (name1.equalsIgnoreCase("groundspeak:cache")) {
													// The cache is attached only if no log, travel bug
													// or extra waypoint is still open. The state then
													// stays STATE_CACHE until the closing wpt.
													if (sActual == STATE_CACHE) {
														waypoint.geoCachingData = cache;
													}
													
												/** GEOCACHING - log */	
												} else if (name1.equalsIgnoreCase("groundspeak:log")) {
													if (sActual == STATE_CACHE_LOG) {
														// Logs, travel bugs and extra waypoints are added to
														// the cache only when their closing tag is seen
														// while their own state is active.
														cache.addLog(cacheLog);
														setState(STATE_CACHE);
													}
													
												/** GEOCACHING - travelbug */	
												} else if (name1.equalsIgnoreCase("groundspeak:travelbug")) {
													if (sActual == STATE_CACHE_TRAVEL_BUG) {
														cache.addTravelBug(cacheTravelBug);
														setState(STATE_CACHE);
													}
													
												} else if (name1.equalsIgnoreCase("cp:AdditionalWaypoint")) {
													if (sActual == STATE_CACHE_WAYPOINT) {
														cache.addWaypoint(cacheWaypoint);
														setState(STATE_CACHE);
													}
												}
												break;
										}
										
										// Leaves the inner loop after the closing wpt or the end
										// of the document; the outer switch then breaks on the
										// next statement.
										if (wptParsed)
											break;
									}
									
								} else {
									Logger.w(TAG, "parseGpx() - 'wpt' error, last:" + sActual + ", " + sBefore);
									return null;
								}
							} catch (Exception e) {
								// A failure inside a waypoint resets the state and drops that
								// waypoint. The outer loop then goes on from wherever the parser
								// stopped, possibly inside the waypoint's children.
								setState(0);
								Logger.e(TAG, "parseGpx()", e);
							}
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.END_TAG:
						String name1 = xml.getName();
						if (name1.equalsIgnoreCase("gpx"))
							finished = true;
						
						/** RTE,RTEPT/TRK,TRKPT */
						else if (name1.equalsIgnoreCase("rte") || name1.equalsIgnoreCase("trk")) {
							// Uses the name read outside any point, or the localized "track"
							// string when none was seen.
							if (creatorName != null)
								rte.setName(creatorName);
							else
								rte.setName(Loc.get(R.string.track));
							fileImportHandler.addRoute(rte);
							
							// Returns to the state that was active before the route or track
							// opened, and clears the route name so the next route starts unnamed.
							setState(sBefore);
							rte = null;
							creatorName = null;
							parsed = true;
						
						} else if (name1.equalsIgnoreCase("rtept") || name1.equalsIgnoreCase("trkpt")) {
							// A point is added to the route only at its own end tag, so a point
							// with no open route, or one that failed to parse, is dropped.
							if (rte != null && wptPoint != null) {
								rte.addWaypoint(wptPoint);
								wptPoint = null;
							}
						} else if (name1.equalsIgnoreCase("SmartMapsSettings")) {
							// When this settings element closes and no route or track has been
							// added yet, an empty Route is passed to the handler instead.
							if (!parsed)
								fileImportHandler.addRoute(new Route());
						}
						break;
				}
				if (finished)
					break;
			}
			
		} catch (Exception e) {
			// Any parse or I/O failure ends the loop. Routes and waypoints already passed to the
			// handler stay with it.
			Logger.e(TAG, "parseGpx(" + xml + ", " + fileImportHandler + ", " + returnResults + ")", e);
		}
		// Reached after a normal end or a caught failure. The early returns in single-waypoint
		// mode and the wpt state error leave before this call.
		fileImportHandler.onStop();
		return null;
	}
}
