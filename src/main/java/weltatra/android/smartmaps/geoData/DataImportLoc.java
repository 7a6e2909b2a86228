/*
 * Reads a LOC file through an XmlPullParser and passes each waypoint element to the handler as a
 * Waypoint with its name, coordinates and link. The outer loop watches for loc and waypoint start
 * tags. Each waypoint is read by an inner loop that advances the same parser to the waypoint's end
 * tag. The shared sActual state makes the import stop when a waypoint starts in any state other
 * than 0 or STATE_RTE.
 */
package weltatra.android.smartmaps.geoData;

import android.location.Location;

import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parse LOC of Groundspeak format to the internal structures. 
 */
public class DataImportLoc  extends DataImport {

	private static final String TAG = "DataImportLoc";
	
	/**
	 * Only STATE_WPT is set here; STATE_RTE is one of the two states in which a waypoint may
	 * start.
	 */
	private static final int STATE_RTE = 11;
	private static final int STATE_WPT = 13;
	
	
	/**
	 * Variant with no import name, so onStart receives null.
	 */
	protected static void parseLoc(XmlPullParser parser, FileImportHandler fileImport) {
		parseLoc(null, parser, fileImport);
	}
	
	/**
	 * Reads a LOC file and passes each waypoint element to fileImport as a Waypoint, between its
	 * onStart and onStop. It stops at the loc end tag or at the end of the document.
	 */
	protected static void parseLoc(String importName, XmlPullParser parser, FileImportHandler fileImport) {
		Logger.d(TAG, "parseLoc()");
		
		// onStop is in the finally block, so the handler gets it on every exit, including the
		// early returns and exceptions.
		fileImport.onStart(importName);
		try {
			GeocachingData item = null;
	
			sBefore = 0; 
			sActual = 0;
			int event = parser.nextToken();
			do {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// do nothing
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					Logger.i(TAG, "tagName:" + tagName);
					
					if (tagName.equalsIgnoreCase("loc")) {
						// parsing <loc> node
						String provider = parser.getAttributeValue(null, "src");
						if (provider != null && provider.length() > 0) {
							if (provider.equalsIgnoreCase("groundspeak")) {
								item = new GeocachingData();
							}
						}

					} else if (tagName.equalsIgnoreCase("waypoint")) {
						// start of cache
						try {
							// In any other state the else branch ends the whole import.
							if (sActual == 0 || sActual == STATE_RTE) {
								int eventActual = STATE_WPT;
								setState(eventActual);
								
								Waypoint waypoint = new Waypoint("");
								
								// The inner loop starts at the waypoint start tag and advances the
								// shared parser itself, so the outer loop resumes after the
								// waypoint's end tag.
								int eventInside = parser.getEventType();
								while (eventInside != XmlPullParser.END_DOCUMENT) {
									eventInside = parser.nextToken();
									if (eventInside == XmlPullParser.START_TAG) {
										String element = parser.getName();
										
										if (element.equalsIgnoreCase("name")) {
											// parsing waypoint id
											if (item != null)
												item.setCacheID(parser.getAttributeValue(null, "id"));
											String waypointName = parser.nextText();
											if (item != null)
												item.setName(waypointName);
											waypoint.setName(waypointName);
											
										} else if (element.equalsIgnoreCase("coord")) {
											// just set the location, unknown altitude
											Location actLoc = new Location(TAG);
											// Latitude and longitude come from attributes; the
											// altitude is left unset.
											actLoc.setLatitude(Utils.parseDouble(parser.getAttributeValue(null, "lat")));
											actLoc.setLongitude(Utils.parseDouble(parser.getAttributeValue(null, "lon")));
											waypoint.setLocation(actLoc, false);
											
										} else if (element.equalsIgnoreCase("link")) {
											// The link text becomes a one-element URL array.
											waypoint.setUrl(new String[] { parser.nextText() });
										}
										
									} else if (eventInside == XmlPullParser.END_TAG) {
										String element = parser.getName();
										
										if (element.equalsIgnoreCase("waypoint")) {
											// we are finished here
											setState(0);
											
											fileImport.addWaypoint(waypoint);
											// This break leaves the inner while loop, not the
											// switch; the outer case ends at its own break.
											break;
										}
									}
								}
								
							} else {
								Logger.w(TAG, "parseLoc() - 'waypoint' name error!!!");
								return;
							}
						} catch (Exception e) {
							// A failing waypoint is dropped: the error is logged, the state goes
							// back to 0 so the next waypoint can be read, and reading continues
							// with the next token.
							Logger.e(TAG, "parseLoc()", e);
							e.printStackTrace();
							setState(0);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("loc"))
						// we ended loc tag
						return;
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				}	
				
				event = parser.nextToken();
			} while (event != XmlPullParser.END_DOCUMENT);
			
		} catch (Exception e) {
			Logger.e(TAG, "parseLoc(" + parser + ", " + fileImport + ")", e);
			e.printStackTrace();
		} finally {
			fileImport.onStop();
		}
	}
}
