/*
 * Runs the main screen's one-time startup sequence, then turns the URI the app was opened with
 * into a map action. afterStartAction is a four-stage chain kept in static flags. Each call finds
 * the first unfinished stage and marks it done before doing its work. It then moves on by calling
 * itself again, or, for the news dialog, from a button handler, so the stages run in order even
 * across dialogs. Once every stage is done, a call falls through to manageIntentExtra, which turns
 * map links, geo URIs and file paths into a stored waypoint, a search or an import, and
 * clearAllStartActions resets the flags so the chain can run again.
 */
package weltatra.android.smartmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.gui.ActivationScreen;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

public class MainAfterStart {
    
    private static final String TAG = "MainAfterStart";
    
    /**
     * Progress flags for the stages of afterStartAction; they are static, so they persist until
     * clearAllStartActions resets them.
     */
    private static boolean stage01Completed = false;
    private static boolean stage02Completed = false;
    private static boolean stage03Completed = false;
    private static boolean stage04Completed = false;
    
    
    /**
     * Set to true at the end of stage four; clearAllStartActions does not reset it.
     */
    public static boolean aero;
    
    
    
    /**
     * CLear all start actions
     */
    public static void clearAllStartActions() {
	// clear
	stage01Completed = false;
	stage02Completed = false;
	stage03Completed = false;
	stage04Completed = false;
	
    }
    
    
    
    /**
     * Manage all actions after Main start
     */
    public static void afterStartAction() {
	// Each flag is set before its stage's work, so a recursive call or a re-entry from a dialog
	// button never repeats that stage. In stage one the chain continues at once only when the
	// activation check returns false; when it returns true, this call ends and the later stages
	// wait for another call.
	if (!stage01Completed) {
	    stage01Completed = true;
	    // test activation file
	    if (!A.getUtilsPS().testActivationXmlFile())
		afterStartAction();
	} else if (!stage02Completed) {
	    stage02Completed = true;
	    // Stage two only registers online maps and goes straight on to stage three.
	    A.getUtilsPS().registerOnlineMaps();
	    afterStartAction();
	} else if (!stage03Completed) {
	    stage03Completed = true;
	    final int lastVersion = Settings.getApplicationVersionLast();
	    final int actualVersion = Settings.getApplicationVersionActual();
	    
	    Logger.d(TAG, "last:" + lastVersion + ", " + actualVersion);
	    
	    // test new version
	    String newsText = getNews(lastVersion, actualVersion);
	    // With no news text, or with an info-box licence, the dialog is skipped and the stored
	    // last version is not updated here.
	    if (newsText == null || UtilsPS.isLicencedToInfoBox()) {
		afterStartAction();
	    } else {
		// In all three dialogs below, every button stores the actual version as the last one and
		// resumes the chain, so stage four runs only after the user answers.
		if (UtilsPS.isLicenced() && A.getUtilsPS().isAnyMapBuyed()) { // paid version
		    new AlertDialog.Builder(A.getMain())
		    		.setCustomTitle(UtilsGUI.getCustomTitle(A.getMain(), 
		    				android.R.drawable.ic_dialog_info, "O SmartMaps", false))
			        .setView(Main.getFilledWebView(A.getMain(), newsText))
			        .setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			        	Settings.setApplicationVersionLast(actualVersion);
			        	afterStartAction();
			            }
			        })
			        .show();
		    
		} else if (actualVersion == lastVersion || lastVersion == 0) { // first install or same version
		    // Reached on a first install (last version 0) or an unchanged version; in this branch
		    // getNews always returned the free-version page.
		    new AlertDialog.Builder(A.getMain())
		    		.setCustomTitle(UtilsGUI.getCustomTitle(A.getMain(), 
		    				android.R.drawable.ic_dialog_info, "SmartMaps FREE", false))
			        .setView(Main.getFilledWebView(A.getMain(), newsText))
			        .setPositiveButton(Loc.get(R.string.free_version), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			        	Settings.setApplicationVersionLast(actualVersion);
			        	afterStartAction();
			            }
			        })
			        .setNeutralButton(Loc.get(R.string.activation_app), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			        	Settings.setApplicationVersionLast(actualVersion);
			        	afterStartAction();
			        	
			        	// The chain is resumed before the activation screen is launched, so the
			        	// remaining stages do not wait for that screen.
			        	Intent intent = new Intent(A.getMain(), ActivationScreen.class);
			        	A.getMain().startActivity(intent);
			            }
			        })
			        .show();
		    
		} else { // first start of new version
		    // The versions differ and the last one is non-zero, so newsText holds the change notes
		    // from getNewsFromTo.
		    new AlertDialog.Builder(A.getMain())
		    		.setCustomTitle(UtilsGUI.getCustomTitle(A.getMain(), 
		    				android.R.drawable.ic_dialog_info, "SmartMaps FREE", false))
			        .setView(Main.getFilledWebView(A.getMain(), newsText))
			        .setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			        	Settings.setApplicationVersionLast(actualVersion);
			        	afterStartAction();
			            }
			        })
			        .show();
		}
	    }
	} else if (!stage04Completed) {
	    // Dialog 7 is shown only without an info-box licence, with the preference allowing it
	    // (default true) and with ActionsMan.screenStartMenu set.
	    stage04Completed = true;
	    // show startup menu
	    if (!UtilsPS.isLicencedToInfoBox() && Settings.getPrefBoolean("KEY_B_SHOW_STARTUP_MENU", true) &&
	    		ActionsMan.screenStartMenu)
		A.getMain().showDialog(7);
	    
	    // aero
	    Settings.setPrefBoolean("VALUE_AERO_MODE", false);
	    aero = true;
	    
	    afterStartAction();
	} else {
	    // After all four stages, every further call handles the launch intent; manageIntentExtra
	    // clears the intent data, so repeat calls do nothing more.
	    manageIntentExtra();
	}
    }
    
    
    
    /**
     * Get the news text
     * @return generated html string for news
     */
    public static String getNews(int lastVersion, int actualVersion) {
	// Example: last 5 and actual 6 give the notes between those versions, and last 0 gives the
	// free page. Last 6 and actual 6 give the free page only when no map is bought, otherwise
	// null, which afterStartAction treats as nothing to show.
	String newsText = null;
	
	if (actualVersion != lastVersion && lastVersion != 0) {
	    newsText = Main.getNewsFromTo(lastVersion, actualVersion);
	} else if (lastVersion == 0 || !A.getUtilsPS().isAnyMapBuyed()) {
	    // The asset is picked by language code, so a code of en loads en_free.html, and it is
	    // wrapped in an html document declared as UTF-8.
	    newsText = "<html><head><meta http-equiv=\"content-type\"" +
		" content=\"text/html; charset=utf-8\"></head><body>" + 
		Main.loadAssetString(Settings.getLanguageCode() + "_free.html");
	    newsText += "</body></html>";
	}
	Logger.d(TAG, "getNews:" + newsText);
	return newsText;
    }
    
    
    
    /**
     * Test the intent if is not empty and do right action
     */
    public static void manageIntentExtra() {
	// Skipped while an import runs, which leaves the intent data in place for a later call.
	if (A.getMain() != null && !A.getMain().isImportRunning()) {
	    double latitude = 0;
	    double longitude = 0;
	    Waypoint wpt = null;
	    String data = A.getMain().getIntent().getDataString();
	    // The data is replaced by an empty Uri before parsing, so each link is handled once; a
	    // later call reads an empty string and returns.
	    A.getMain().getIntent().setData(Uri.parse(""));
	    // nothing to handle
	    if (data == null || data.length() == 0)
		return;
	    
	    // Decoding first, so that escapes such as %2C become the commas the parsers below split
	    // on.
	    data = URLDecoder.decode(data);
	    try {
		// The tests run in order: the exact maps query prefix, then any google. link, mapy., geo:,
		// geo and file; a link matching an earlier test never reaches a later one.
		if (data.startsWith("http://maps.google.com/maps?q=") && 
			data.length() > "http://maps.google.com/maps?q=".length()) {
		    data = data.substring("http://maps.google.com/maps?q=".length());
		    // A leading letter marks hemisphere-prefixed degrees and minutes; anything else is
		    // read as a decimal pair.
		    boolean what = Character.isLetter(data.charAt(0));
		    final String originalData = data.trim();
		    
		    if (what) { // geocache with coordinates in degrees and minutes
			data = data.replace("\u00b0", "");
			
			// Example: N 50° 05.500 E 014° 25.500 (ABC) gives seven tokens. That yields latitude
			// 50 + 5.5/60 = 50.0917, longitude 14 + 25.5/60 = 14.425, and the name ABC, with the
			// first and last characters of the seventh token removed.
			StringTokenizer st = new StringTokenizer(data, " ");
			ArrayList<String> list = new ArrayList<String>();
			while (st.hasMoreTokens())
			    list.add(st.nextToken());
			// Fewer than seven tokens nulls data, which brings up the error dialog below.
			if (list.size() >= 7) {
			    final String import_name = list.get(6);
			    final String name = import_name.substring(1, import_name.length() - 1);
			    
			    wpt = new Waypoint(name);
			    GeocachingData gcData = new GeocachingData();
			    gcData.setCacheID(name);
			    wpt.geoCachingData = gcData;
			    
			    double import_lat = Utils.parseDouble((String) list.get(1)) + 
				(Utils.parseDouble((String) list.get(2)) / 60D);
			    // S negates the latitude and W the longitude; any other letter keeps the value
			    // positive.
			    if (((String) list.get(0)).equalsIgnoreCase("S"))
				import_lat = import_lat * -1;
			    latitude = import_lat;
			    
			    double import_lon = Utils.parseDouble((String) list.get(4)) + 
				(Utils.parseDouble((String) list.get(5)) / 60D);
			    if (((String) list.get(3)).equalsIgnoreCase("W"))
				import_lon = -import_lon;
			    longitude = import_lon;
			    
			    Location location = new Location("MainAfterStart");
			    location.setLatitude(latitude);
			    location.setLongitude(longitude);
			    wpt.setLocation(location, false);
			    PouWritter.addWaypointToStickDb(wpt, 2);
			} else {
			    data = null;
			}
			
		    } else { // plain coordinates
			// Commas and ampersands become separators, so 50.1,14.4 and 50.1&14.4 both give the
			// tokens 50.1 and 14.4; any tokens past the second are ignored.
			data = data.replace(",", " ");
			data = data.replace("&", " ");
			StringTokenizer st = new StringTokenizer(data, " ");
			ArrayList<String> list = new ArrayList<String>();
			while (st.hasMoreTokens())
			    list.add(st.nextToken());
			if (list.size() >= 2) {
			    double srcLat = Utils.parseDouble((String) list.get(0));
			    latitude = srcLat;
			    
			    double srcLon = Utils.parseDouble((String) list.get(1));
			    longitude = srcLon;
			    
			    Location location = new Location("MainAfterStart");
			    location.setLatitude(latitude);
			    location.setLongitude(longitude);
			    wpt = new Waypoint("Google maps");
			    wpt.setLocation(location, false);
			    PouWritter.addWaypointToStickDb(wpt, 0);
			} else {
			    data = null;
			}
		    }
		    
		    // The dialog is posted to the UI thread and quotes originalData, the trimmed text from
		    // before the degree signs were removed.
		    if (data == null) {
			A.getMain().runOnUiThread(new Runnable() {
			    public void run() {
				new AlertDialog.Builder(A.getMain())
				    .setTitle(Loc.get(R.string.error))
				    .setMessage(Loc.get(R.string.wrong_waypoint_x, originalData))
				    .setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				    })
				    .show();
			    }
			});
		    } else {
			A.getMapContent().disableCenteringForce();
			A.getMapContent().centerMap(wpt.getLocation());
		    }
		    
		} else if (data.contains("google.")) {
		    // The coordinates follow the first @, so .../@50.08,14.42,15z gives latitude 50.08 and
		    // longitude 14.42. A link without @ raises an index error, which the outer handler
		    // catches and only logs.
		    latitude = Utils.parseDouble(data.split("@")[1].split(",")[0]);
		    longitude = Utils.parseDouble(data.split("@")[1].split(",")[1].split(",")[0]);
		    Location location = new Location("MainAfterStart");
		    location.setLatitude(latitude);
		    location.setLongitude(longitude);
		    wpt = new Waypoint("Google maps");
		    wpt.setLocation(location, false);
		    PouWritter.addWaypointToStickDb(wpt, 0);
		    
		    A.getMapContent().disableCenteringForce();
		    A.getMapContent().centerMap(wpt.getLocation());
		} else if (data.contains("mapy.")) {
	            // Latitude is the value after y= and longitude the value after x=, each cut at the
	            // next &; a missing parameter fails into the outer handler.
	            latitude = Utils.parseDouble(data.split("y=")[1].split("&")[0]);
		    longitude = Utils.parseDouble(data.split("x=")[1].split("&")[0]);
		    Location location = new Location("MainAfterStart");
		    location.setLatitude(latitude);
		    location.setLongitude(longitude);
		    wpt = new Waypoint("Mapy.cz");
		    wpt.setLocation(location, false);
		    PouWritter.addWaypointToStickDb(wpt, 0);
		    
		    A.getMapContent().disableCenteringForce();
		    A.getMapContent().centerMap(wpt.getLocation());
		} else if (data.contains("geo:")) {
		    // There are three attempts, each falling to the next on an index error or a zero
		    // coordinate: the numbers before ?, then the numbers after q=, then a labelled q=
		    // point or a text search.
		    try {
			// coordinates before the query part
			if (data.contains("?")) {
			    // The variable names are the reverse of the setters: geo:50.1,14.4 gives longitude
			    // 50.1 and latitude 14.4 here, and the setters below turn that back into latitude
			    // 50.1, longitude 14.4.
			    latitude = Utils.parseDouble(data.split("\\?")[0].split(",")[1]);
			    longitude = Utils.parseDouble(data.split("\\?")[0].split(",")[0].split(":")[1]);
			} else {
			    latitude = Utils.parseDouble(data.split(",")[1]);
			    longitude = Utils.parseDouble(data.split(",")[0].split(":")[1]);
			}
			// A zero in either value, as in geo:0,0?q=..., counts as no position and moves on to
			// the next attempt.
			if (longitude != 0 && latitude != 0) {
			    Location location = new Location("MainAfterStart");
			    location.setLatitude(longitude);
			    location.setLongitude(latitude);
			    wpt = new Waypoint("Geo point");
			    wpt.setLocation(location, false);
			    PouWritter.addWaypointToStickDb(wpt, 0);
			    
			    A.getMapContent().disableCenteringForce();
			    A.getMapContent().centerMap(wpt.getLocation());
			    A.getMapContent().repaint();
			} else {
			    throw new Exception();
			}
		    } catch (Exception e1) {
			try {
			    // coordinates in the query part
			    if (data.contains("?")) {
				// The same reversed order applies: q=50.1,14.4 ends up as latitude 50.1 and
				// longitude 14.4.
				latitude = Utils.parseDouble(data.split("q=")[1].split(",")[1]);
				longitude = Utils.parseDouble(data.split("q=")[1].split(",")[0]);
			    } else {
				// Without ? this repeats the parse of the first attempt, so it gives the same
				// result and drops to the query handling.
				latitude = Utils.parseDouble(data.split(",")[1]);
				longitude = Utils.parseDouble(data.split(",")[0].split(":")[1]);
			    }
			    if (longitude != 0 && latitude != 0) {
				Location location = new Location("MainAfterStart");
				location.setLatitude(longitude);
				location.setLongitude(latitude);
				wpt = new Waypoint("Geo point");
				wpt.setLocation(location, false);
				PouWritter.addWaypointToStickDb(wpt, 0);
				
				A.getMapContent().disableCenteringForce();
				A.getMapContent().centerMap(wpt.getLocation());
				A.getMapContent().repaint();
			    } else {
				throw new Exception();
			    }
			} catch (Exception e2) {
			    // labeled point or text search
			    String query = null;
			    // The text after the first q= is the query. q=50.1,14.4(Home) gives latitude 50.1,
			    // longitude 14.4 and a waypoint named Home, while q=Main Street goes to the
			    // search. With no q= nothing happens, and an error here reaches the outer handler.
			    if (data.split("q=").length > 1)
				query = data.split("q=")[1];
			    if (query != null) {
				if (query.contains("(")) {
				    latitude = Utils.parseDouble(query.split("\\(")[0].split(",")[0]);
				    longitude = Utils.parseDouble(query.split("\\(")[0].split(",")[1]);
				    Location location = new Location("MainAfterStart");
				    location.setLatitude(latitude);
				    location.setLongitude(longitude);
				    wpt = new Waypoint(query.split("\\(")[1].split("\\)")[0]);
				    wpt.setLocation(location, false);
				    PouWritter.addWaypointToStickDb(wpt, 0);
				    
				    A.getMapContent().disableCenteringForce();
				    A.getMapContent().centerMap(wpt.getLocation());
				    A.getMapContent().repaint();
				} else {
				    A.getMain().invokeSearch(query);
				}
			    }
			}
		    }
		} else if (data.contains("geo")) {
		    // Same steps as the geo: branch minus the q= coordinate attempt, for links that
		    // contain geo but not geo:.
		    try {
			// coordinates before the query part
			if (data.contains("?")) {
			    latitude = Utils.parseDouble(data.split("\\?")[0].split(",")[1]);
			    longitude = Utils.parseDouble(data.split("\\?")[0].split(",")[0].split(":")[1]);
			} else {
			    latitude = Utils.parseDouble(data.split(",")[1]);
			    longitude = Utils.parseDouble(data.split(",")[0].split(":")[1]);
			}
			if (longitude != 0 && latitude != 0) {
			    Location location = new Location("MainAfterStart");
			    location.setLatitude(longitude);
			    location.setLongitude(latitude);
			    wpt = new Waypoint("Geo point");
			    wpt.setLocation(location, false);
			    PouWritter.addWaypointToStickDb(wpt, 0);
			    
			    A.getMapContent().disableCenteringForce();
			    A.getMapContent().centerMap(wpt.getLocation());
			    A.getMapContent().repaint();
			} else {
			    throw new Exception();
			}
		    } catch (Exception e1) {
			// labeled point or text search
			String query = null;
			if (data.split("q=").length > 1)
			    query = data.split("q=")[1];
			if (query != null) {
			    if (query.contains("(")) {
				latitude = Utils.parseDouble(query.split("\\(")[0].split(",")[0]);
				longitude = Utils.parseDouble(query.split("\\(")[0].split(",")[1]);
				Location location = new Location("MainAfterStart");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				wpt = new Waypoint(query.split("\\(")[1].split("\\)")[0]);
				wpt.setLocation(location, false);
				PouWritter.addWaypointToStickDb(wpt, 0);
				
				A.getMapContent().disableCenteringForce();
				A.getMapContent().centerMap(wpt.getLocation());
				A.getMapContent().repaint();
			    } else {
				A.getMain().invokeSearch(query);
			    }
			}
		    }
		} else if (data.startsWith("file")) {
		    if (data.toLowerCase().endsWith("gpx") || 
			    data.toLowerCase().endsWith("kml") ||
			    data.toLowerCase().endsWith("loc")) {
			Intent intent = new Intent(A.getMain(), ImportDataScreen.class);
			intent.putExtra("type", 10004);
			intent.putExtra("filePath", data.substring("file://".length()));
			A.getMain().startActivityForResult(intent, Const.REQUEST_IMPORT_SCREEN_MULTI_DATA);
		    }
		}
	    } catch (Exception e) {
		// Any exception from the branches above ends here and is only logged; no message is shown
		// to the user.
		Logger.e(TAG, "manageIntentExtra(), data:" + data + ", e:" + e.toString());
		e.printStackTrace();
	    }
	}
    }

}
