/*
 * Streams a KML document through an XmlPullParser and hands each Point to the handler as a
 * Waypoint and each LineString, Polygon or MultiGeometry as a Route. The main loop records the
 * element it is inside in the shared static sActual/sBefore state. It keeps name, description,
 * styleUrl and an inline style in locals until a Point, LineString or Polygon end tag uses them.
 * Style and StyleMap elements are read by parseStyle and parseStyleMap, which advance the same
 * parser up to their own end tag. Their results go into two static tables that parseKml resets on
 * each call and that finalizeStyleMap, attachStyle and the two getters read.
 */
package weltatra.android.smartmaps.geoData;

import android.graphics.Color;
import android.location.Location;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parse KML format to the internal structures. 
 */
public class DataImportKml extends DataImport {

	private static final String TAG = "DataImportKml";
	
	/**
	 * Element states for the main loop; values from 101 up are set while a Style's sub-elements
	 * are read, except STATE_STYLE_MAP, which the main loop sets.
	 */
	private static final int STATE_DOCUMENT = 1;
	private static final int STATE_FOLDER = 2;
	private static final int STATE_LINE_STRING = 3;
	private static final int STATE_MULTIGEOMETRY = 4;
	private static final int STATE_PLACEMARK = 5;
	private static final int STATE_POINT = 6;
	private static final int STATE_POLYGON = 7;
	private static final int STATE_SCREEN_OVERLAY = 8;
	private static final int STATE_STYLE = 9;
	
	private static final int STATE_ICON_STYLE = 101;
	private static final int STATE_LABEL_STYLE = 102;
	private static final int STATE_POLY_STYLE = 103;
	private static final int STATE_LINE_STYLE = 105;
	private static final int STATE_STYLE_MAP = 104;
	
	
	/** Available styles in KML */
	private static Hashtable<String, GeoFileStyle> styles;
	/**
	 * StyleMaps by id; finalizeStyleMap fills each map's normal and highlight styles from the
	 * styles table.
	 */
	private static Hashtable<String, GeoFileStyleMap> stylesMap;
	
	/**
	 * Variant with no import name, so onStart receives null.
	 */
	protected static void parseKml(XmlPullParser parser, FileImportHandler fileImport) {
		parseKml(null, parser, fileImport);
	}
	
	/**
	 * Both tables are replaced at the start, so styles never carry over between imports. On any
	 * exception the error is logged and the method returns without calling onStop; otherwise
	 * onStop follows the kml end tag or the end of the document.
	 */
	protected static void parseKml(String importName, XmlPullParser parser, FileImportHandler fileImport) {
		styles = new Hashtable<String, GeoFileStyle>();
		stylesMap = new Hashtable<String, GeoFileStyleMap>();
		
		fileImport.onStart(importName);
		
		try {
			String description = "";
			String name = "";
			String styleUrl = null;
	
			sBefore = 0; 
			sActual = 0;
			
			
			// Numbers the fallback route names _track1, _track2 and so on; it grows only when a
			// route is handed to fileImport.
			int trackCount = 1;
			Route actTrackRoute = null;
			Waypoint actPointPoint = null;
			
			GeoFileStyle actStyle = null;
			
			
			int event = parser.nextToken();
			parsing:
			do {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// do nothing
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					
					
					if (tagName.equalsIgnoreCase("Coordinates")) {
						// loading content of 'coordinates' tag 
						String lineString = parser.nextText().replace('\t', ' ').replace('\n', ' ').trim();
						
						// A Point's coordinates are lon,lat[,alt] and only the first two tokens
						// are used: "14.42,50.08,0" sets longitude 14.42 and latitude 50.08.
						if (sActual == STATE_POINT) {
							// create waypoint, for now, no parsing of altitude
							actPointPoint = new Waypoint("");
							
							Location actLoc = new Location(TAG);
							StringTokenizer tokenizer = new StringTokenizer(lineString, ",");
							if (tokenizer.hasMoreTokens()) 
								actLoc.setLongitude(Double.parseDouble(tokenizer.nextToken()));
							if (tokenizer.hasMoreElements()) 
								actLoc.setLatitude(Double.parseDouble(tokenizer.nextToken()));
							actPointPoint.setLocation(actLoc, true);
						
							
						} else if ((sActual == STATE_LINE_STRING) || (sActual == STATE_POLYGON)) {
							// create Track
							if (sBefore != STATE_MULTIGEOMETRY)
								actTrackRoute = new Route();
							// Inside a MultiGeometry the route made at its start tag is reused, so
							// every LineString or Polygon in it adds points to one route. A name
							// is set only if the route has none yet, with _track plus trackCount
							// when name is null: after a Point end cleared name and with
							// trackCount at 3, the route becomes _track3.
							if (actTrackRoute.getName() == null || actTrackRoute.getName().length() == 0)
								actTrackRoute.setName((name != null) ? name : ("_track" + trackCount));
							// polygon route type
							if (STATE_POLYGON == sActual)
								actTrackRoute.routeType = 1;
							
							// first, we need separate lat/long areas
							Vector<String> areas = new Vector<String>();
							// Tuples are separated by whitespace, since tabs and newlines became
							// spaces above, and their values by commas.
							StringTokenizer tokenizer = new StringTokenizer(lineString, " ");
							while (tokenizer.hasMoreTokens())
								areas.add(tokenizer.nextToken());
							

							// go through array and parse data
							for (int i = 0; i < areas.size(); i++) {
								
								// second, split lat/long/alt
								Vector<String> areas2 = new Vector<String>();
								tokenizer = new StringTokenizer(areas.elementAt(i), ",");
								while (tokenizer.hasMoreTokens())
									areas2.add(tokenizer.nextToken());
								
								// Tuples with fewer than two values are skipped and altitude
								// defaults to 0: "16.1,49.2 16.2,49.3,250" adds two points, the
								// first at altitude 0 and the second at 250.
								if (areas2.size() > 1) {
									
									// parse lat/long/alt
									double lon = Double.parseDouble(areas2.elementAt(0));
									double lat = Double.parseDouble(areas2.elementAt(1));
									float alt = 0f;
									if (areas2.size() > 2)
										alt = Float.parseFloat(areas2.elementAt(2));
									
									// add position to the track route
									Location actLoc = new Location("gps");
									actLoc.setLatitude(lat);
									actLoc.setLongitude(lon);
									actLoc.setAltitude(alt);
									// Each point gets the current time, not a time read from the
									// file.
									actLoc.setTime(System.currentTimeMillis());
									actTrackRoute.addWaypoint(new Waypoint(actLoc));
								}
							}
						}
					

					} else if (tagName.equalsIgnoreCase("Document")) {
						setState(STATE_DOCUMENT);
						

					} else if (tagName.equalsIgnoreCase("Description")) {
						description = parser.nextText();
						
						
					} else if (tagName.equalsIgnoreCase("Folder")) {
						setState(STATE_FOLDER);
					
						
					} else if (tagName.equalsIgnoreCase("LineString")) {
						setState(STATE_LINE_STRING);
					
						
					} else if (tagName.equalsIgnoreCase("MultiGeometry")) {
						setState(STATE_MULTIGEOMETRY);
						
						// create new Track
						actTrackRoute = new Route();
					

					} else if (tagName.equalsIgnoreCase("Name")) {
						// Name and description are kept until a Point, LineString or Polygon end
						// tag uses and clears them, so the latest Name read before that end tag
						// wins.
						name = parser.nextText();
						
						
					} else if (tagName.equalsIgnoreCase("Placemark")) {
						setState(STATE_PLACEMARK);
						
						
					} else if (tagName.equalsIgnoreCase("Point")) {
						setState(STATE_POINT);
						
						
					} else if (tagName.equalsIgnoreCase("Polygon")) {
						setState(STATE_POLYGON);
						
						
					} else if (tagName.equalsIgnoreCase("ScreenOverlay")) {
						setState(STATE_SCREEN_OVERLAY);
						
						
					} else if (tagName.equalsIgnoreCase("Style")) {
						setState(STATE_STYLE);
						
						// create a new style
						actStyle = new GeoFileStyle(parser.getAttributeValue(null, "id"));
						// parseStyle consumes every token up to this Style's end tag and passes
						// the sBefore value it saw on entry to setState before returning.
						parseStyle(parser, actStyle);
						
						// and put into the array
						if (sActual == STATE_DOCUMENT || sActual == STATE_FOLDER) {
							if (styles == null)
								styles = new Hashtable<String, GeoFileStyle>();
							styles.put(actStyle.getName(), actStyle);
							actStyle = null;
						}
					
					} else if (tagName.equalsIgnoreCase("StyleMap")) {
						setState(STATE_STYLE_MAP);

						// parseStyleMap reads tokens up to the matching StyleMap end tag, so the end
						// tag's work is done here.
						GeoFileStyleMap tempStyleMap = new GeoFileStyleMap(parser.getAttributeValue(null, "id"));
						parseStyleMap(parser, tempStyleMap);
						if (stylesMap == null)
							stylesMap = new Hashtable<String, GeoFileStyleMap>();
						// A later StyleMap with the same id replaces the earlier one, and all maps
						// are then resolved again against the styles stored so far.
						stylesMap.put(tempStyleMap.name, tempStyleMap);
						setState(STATE_DOCUMENT);
						finalizeStyleMap();

					} else if (tagName.equalsIgnoreCase("StyleUrl")) {
						// skip the leading '#'
						styleUrl = parser.nextText().substring(1);
					}					
					break;
				case XmlPullParser.END_TAG:
					String tagName2 = parser.getName();
					
					// Leaving a Folder always goes back to the Document state, however deep the
					// nesting.
					if (tagName2.equalsIgnoreCase("Folder")) {
						setState(STATE_DOCUMENT);	
						
					} else if (tagName2.equalsIgnoreCase("MultiGeometry")) {
						// The route built from all of the MultiGeometry's children is handed over
						// here, once for the whole group.
						if (actTrackRoute != null) {
							fileImport.addRoute(actTrackRoute);
							trackCount++;
							actTrackRoute = null;
						}
						
					} else if (tagName2.equalsIgnoreCase("Point")) {
						// The collected name and description go to the waypoint and are cleared so
						// they do not carry into the next feature.
						if (name != null) {
							actPointPoint.setName(name);
							name = null;
						}
						if (description != null) {
							// description parameter type
							actPointPoint.addParameter(description, 10);
							description = null;
						}
						// A styleUrl wins over an inline style; for an inline style the highlight
						// is a copy scaled by 1.25.
						if (styleUrl != null) {
							actPointPoint.styleName = styleUrl;
							attachStyle(actPointPoint);
							styleUrl = null;
						} else if (actStyle != null) {
							actPointPoint.styleNormal = actStyle;
							actPointPoint.styleHighlight = actStyle.getScaledCopy(1.25f); 
							actStyle = null;
						}
						fileImport.addWaypoint(actPointPoint);
						
					} else if (tagName2.equalsIgnoreCase("Style")) {
						setState(sBefore);
					
					} else if (tagName2.equalsIgnoreCase("StyleMap")) {
						setState(STATE_DOCUMENT);					

						// now can be tuned styles in hashtable
						finalizeStyleMap();
						
						
					} else if (tagName2.equalsIgnoreCase("LineString") ||
							tagName2.equalsIgnoreCase("Polygon")) {
						// Same handling of name and style as for a Point; a line or polygon inside
						// a MultiGeometry is not handed over here but at the MultiGeometry end
						// tag.
						if (name != null) {
							actTrackRoute.setName(name);
							name = null;
						}
						
						if (styleUrl != null) {
							actTrackRoute.styleName = styleUrl;
							attachStyle(actTrackRoute);
							styleUrl = null;
						} else if (actStyle != null) {
							actTrackRoute.styleNormal = actStyle;
							actStyle = null;
						}

						if (sBefore != STATE_MULTIGEOMETRY) {
							fileImport.addRoute(actTrackRoute);
							trackCount++;
							actTrackRoute = null;
						}
						
						setState(sBefore);

					} else if (tagName2.equalsIgnoreCase("kml")) {
						// end of document, here can be stopped parsing
						break parsing;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break parsing;
				default:
				}	
				event = parser.nextToken();
			} while (event != XmlPullParser.END_DOCUMENT);
			
		} catch (Exception e) {
			Logger.e(TAG, "parseKml()", e);
			return;
		}

		fileImport.onStop();
	}
	
	
	/**
	 * Reads a Style's sub-elements from the shared parser and stops after its end tag. Values
	 * build up in locals that are not reset between sub-styles, so a LineStyle without its own
	 * Color reuses the color read in an earlier IconStyle. Defaults are blue, scale and width 0,
	 * and fill and outline true. Each IconStyle, LineStyle or PolyStyle end tag copies the current
	 * values into tempStyle, and an exception is only logged.
	 */
	private static void parseStyle(XmlPullParser parser, GeoFileStyle tempStyle) {
		int stateLeave = sBefore;
		
		int tempColor = Color.BLUE;
		float tempFloat = 0.0f;
		float tempWidth = 0.0f;
		boolean tempBoolFill = true;
		boolean tempBoolOutline = true;
		String tempHref = null;

		try {
			int event = parser.nextToken();
			do {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// do nothing
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					
					if (tagName.equalsIgnoreCase("IconStyle")) {
						setState(STATE_ICON_STYLE);
						
					} else if (tagName.equalsIgnoreCase("LabelStyle")) {
						setState(STATE_LABEL_STYLE);

					} else if (tagName.equalsIgnoreCase("LineStyle")) {
						setState(STATE_LINE_STYLE);
						
					} else if (tagName.equalsIgnoreCase("PolyStyle")) {
						setState(STATE_POLY_STYLE);
						
					} else if (tagName.equalsIgnoreCase("Color")) {
						// KML writes colors as aabbggrr hex text, which is passed to this helper
						// as read.
						tempColor = Utils.fixColorAbgrToArgb(parser.nextText());
						
					} else if (tagName.equalsIgnoreCase("Fill")) {
						// Fill, Outline, Href, Scale and Width count only inside their own
						// sub-style; elsewhere the element is ignored and its text is left for the
						// loop to skip.
						if (sActual == STATE_POLY_STYLE)
							tempBoolFill = Utils.parseBoolean(parser.nextText());
						
					} else if (tagName.equalsIgnoreCase("Href")) {
						if (sActual == STATE_ICON_STYLE)
							tempHref = parser.nextText();
						
					} else if (tagName.equalsIgnoreCase("Outline")) {
						if (sActual == STATE_POLY_STYLE)
							tempBoolOutline = Utils.parseBoolean(parser.nextText());
					
					} else if (tagName.equalsIgnoreCase("Scale")) {
						if (sActual == STATE_ICON_STYLE)
							tempFloat = Utils.parseFloat(parser.nextText());
			
					} else if (tagName.equalsIgnoreCase("Width")) {
						if (sActual == STATE_LINE_STYLE)
							tempWidth = Utils.parseFloat(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					String tagName2 = parser.getName();

					if (tagName2.equalsIgnoreCase("IconStyle")) {
						tempStyle.setIconStyle(tempColor, tempHref, tempFloat, 0);
						
					} else if (tagName2.equalsIgnoreCase("LineStyle")) {
						tempStyle.setLineStyle(tempColor, tempWidth);
						
					} else if (tagName2.equalsIgnoreCase("PolyStyle")) {
						tempStyle.setPolyStyle(tempColor, tempBoolFill, tempBoolOutline);
						
					} else if (tagName2.equalsIgnoreCase("Style")) {
						// Passes the entry value of sBefore back to setState before control
						// returns to parseKml.
						setState(stateLeave);
						return;				
						
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				default:
				}	
				event = parser.nextToken();
			} while (event != XmlPullParser.END_DOCUMENT);
			
		} catch (Exception e) {
			Logger.e(TAG, "parseStyle(" + parser + ", " + 
					tempStyle + ")", e);
		}
		
	}
	
	/**
	 * Reads Pair elements up to the StyleMap end tag and stores each Key with its StyleUrl, minus
	 * the leading '#', through setPair. id and styleUrl are not reset per Pair, so a Pair without
	 * a Key reuses the previous key. Errors are logged and the caller goes on.
	 */
	private static void parseStyleMap(XmlPullParser parser, GeoFileStyleMap tempStyle) {
		
		String id = "";
		String styleUrl = "";
		
		try {
			int event = parser.nextToken();
			do {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// do nothing
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					
					if (tagName.equalsIgnoreCase("Pair")) {
						
					} else if (tagName.equalsIgnoreCase("Key")) {
						id = parser.nextText();
						
					} else if (tagName.equalsIgnoreCase("StyleUrl")) {
						styleUrl = parser.nextText().substring(1);
					}

					break;
				case XmlPullParser.END_TAG:
					String tagName2 = parser.getName();
					
					if (tagName2.equalsIgnoreCase("Pair")) {
						tempStyle.setPair(id, styleUrl);
						
					} else if (tagName2.equalsIgnoreCase("StyleMap")) {
						return;
					}	
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				}	
				event = parser.nextToken();
			} while (event != XmlPullParser.END_DOCUMENT);
			
		} catch (Exception e) {
			Logger.e(TAG, "parseStyleMap(" + parser + ")", e);
		}
		
	}
	
	/**
	 * Resolves every stored map's normal and highlight URLs to style objects, giving null for a
	 * URL with no matching style. It runs after each StyleMap, so earlier maps also pick up styles
	 * stored since then.
	 */
	private static void finalizeStyleMap() {
		if (stylesMap == null) 
			return;
		
		Enumeration<GeoFileStyleMap> tempStyleMap = stylesMap.elements();
		while (tempStyleMap.hasMoreElements()) {
			GeoFileStyleMap tempItem = tempStyleMap.nextElement();
			tempItem.styleNormal = getStyle(tempItem.styleNormalUrl);
			tempItem.styleHighLight = getStyle(tempItem.styleHighLightUrl);
		}
	}

	/**
	 * A StyleMap with the element's styleName takes precedence; otherwise a plain style is used,
	 * with a copy scaled by 1.25 as highlight. If neither matches, styleNormal becomes null and
	 * styleHighlight is left unchanged.
	 */
	private static void attachStyle(GeoData geoData) {

		if (geoData.styleName != null) {
			GeoFileStyleMap tempStyleMap = getStyleMap(geoData.styleName);
			if (tempStyleMap != null) {
				geoData.styleNormal = tempStyleMap.styleNormal;
				geoData.styleHighlight = tempStyleMap.styleHighLight;
			} else {
				geoData.styleNormal = getStyle(geoData.styleName);
				if (geoData.styleNormal != null)
					geoData.styleHighlight = geoData.styleNormal.getScaledCopy(1.25f);
			}
		}
	}
	
	/**
	 * Returns null for a null, empty or unknown id.
	 */
	private static GeoFileStyleMap getStyleMap(String styleName) {
		if (styleName == null || styleName.length() <= 0) 
			return null;
		
		if (stylesMap != null) {
			GeoFileStyleMap tempStyle = stylesMap.get(styleName);
			if (tempStyle != null)
				return tempStyle;
		}
		return null;
	}

	/**
	 * Returns null for a null, empty or unknown id.
	 */
	private static GeoFileStyle getStyle(String styleName) {
		if (styleName == null || styleName.length() <= 0) 
			return null;
		
		if (styles != null) {
			GeoFileStyle tempStyle = styles.get(styleName);
			if (tempStyle != null)
				return tempStyle;
		}
		return null;
	}
}
