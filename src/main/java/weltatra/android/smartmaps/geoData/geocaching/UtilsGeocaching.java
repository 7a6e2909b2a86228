/*
 * Static helpers that turn a GeocachingData's logs, waypoints and travel bugs into DataInfo rows
 * (title, text and a medium-size icon) and turn a GeocachingWaypoint into a styled map Waypoint.
 * Numeric cache and log type codes map to drawable icons, and waypoint type names map to icon
 * paths. No state is kept, so the methods can be called in any order.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.text.Html;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;

public class UtilsGeocaching {

	public UtilsGeocaching() {
	}
	
	/**
	 * One row for each log, in list order. Log HTML is rendered to plain text through
	 * Html.fromHtml, and the icon comes from the log type code.
	 */
	public static ArrayList<DataInfo> getLogsDataInfo(GeocachingData geo) {
		ArrayList<DataInfo> list = new ArrayList<DataInfo>();
		ArrayList<GeocachingLog> logs = geo.getLogs();
        for (int i = 0; i < logs.size(); i++) {
			GeocachingLog log = (GeocachingLog)logs.get(i);
			StringBuffer title = new StringBuffer();
			title.append(log.date); title.append(" - "); title.append(log.finder);
			// The count is shown only when positive. Example: finderFound 12 gives "date - finder
			// (12 found)".
			if (log.finderFound > 0) {
				title.append(" ("); title.append(log.finderFound); title.append(" found)");
			}
			list.add(new DataInfo(title.toString(), Html.fromHtml(log.logText).toString(),
					Images.resizeBitmap(UtilsGeocaching.getGeocachingLogTypeSymbol(log.type), Images.SIZE_MEDIUM)));
		}
		return list;
	}
	
	public static ArrayList<DataInfo> getWaypointsDataInfo(GeocachingData geo) {
		ArrayList<DataInfo> list = new ArrayList<DataInfo>();
        for (int i = 0; i < geo.getWaypoints().size(); i++) {
			GeocachingWaypoint wpt = (GeocachingWaypoint)geo.getWaypoints().get(i);
			// The icon is looked up by typeImagePath in the shared image store; when nothing is
			// found, Images.IMAGE_EMPTY_B takes its place.
			Bitmap b = A.getImages().getB(wpt.typeImagePath);
			list.add(new DataInfo(wpt.name, wpt.description,
					(b != null) ? Images.resizeBitmap(b, Images.SIZE_MEDIUM) : Images.IMAGE_EMPTY_B));
		}
		return list;
	}
	
	public static ArrayList<DataInfo> getTravelBugsDataInfo(GeocachingData geo) {
		// Sorts the travel bug list in place first, so the rows follow that order and geo's own
		// list is reordered as well.
		geo.sortTravelBugs();
		ArrayList<DataInfo> list = new ArrayList<DataInfo>();
        for (int i = 0; i < geo.getTravelBugs().size(); i++) {
			GeocachingTravelBug tb = (GeocachingTravelBug)geo.getTravelBugs().get(i);
			list.add(new DataInfo(tb.name, "", Images.resizeBitmap(
					A.getImages().getB(tb.imgUrl), Images.SIZE_MEDIUM)));
		}
		return list;
	}
	
	/**
	 * Codes 0 to 13 each select their own drawable; any other code gets the same icon as 0.
	 */
	public static Bitmap getGeocachingTypeSymbol(int caching_type)
	{
		switch (caching_type)
		{
		case 0  : return Images.getImageB(R.drawable.gc_type_traditional);
		case 1  : return Images.getImageB(R.drawable.gc_type_multi);
		case 2  : return Images.getImageB(R.drawable.gc_type_mystery);
		case 3  : return Images.getImageB(R.drawable.gc_type_virtual);
		case 4  : return Images.getImageB(R.drawable.gc_type_earth);
		case 5  : return Images.getImageB(R.drawable.gc_type_project_ape);
		case 6  : return Images.getImageB(R.drawable.gc_type_letterbox);
		case 7  : return Images.getImageB(R.drawable.gc_type_wherigo);
		case 8  : return Images.getImageB(R.drawable.gc_type_event);
		case 9  : return Images.getImageB(R.drawable.gc_type_mega_event);
		case 10 : return Images.getImageB(R.drawable.gc_type_cache_in_trash_out);
		case 11 : return Images.getImageB(R.drawable.gc_type_gps_adventure);
		case 12 : return Images.getImageB(R.drawable.gc_type_webcam);
		case 13 : return Images.getImageB(R.drawable.gc_type_locationless);
		default : return Images.getImageB(R.drawable.gc_type_traditional);
		}
	}
	
	/**
	 * Codes 0 to 4 select a log-type icon; any other code gets the general logo.
	 */
	public static Bitmap getGeocachingLogTypeSymbol(int logType)
	{
		switch (logType)
		{
		case 0  : return Images.getImageB(R.drawable.gc_log_found_it);
		case 1  : return Images.getImageB(R.drawable.gc_log_didn_found_it);
		case 2  : return Images.getImageB(R.drawable.gc_log_note);
		case 3  : return Images.getImageB(R.drawable.gc_log_needs_maintance);
		case 4  : return Images.getImageB(R.drawable.gc_log_needs_archive);
		default : return Images.getImageB(R.drawable.gc_logo);
		}
	}
	
	
	public static Waypoint getGcWaypoint(GeocachingWaypoint gcWpt, int reallySize) {
        Waypoint wpt = new Waypoint(gcWpt.name);
        // Description and type are stored as parameters under the codes 11 and 10.
        wpt.addParameter(gcWpt.description, 11);
        wpt.addParameter(gcWpt.type, 10);
        
        GeoFileStyle style = new GeoFileStyle("wptStyle");
        // The style uses blue, an icon chosen from the waypoint type, scale 1 and the caller's
        // reallySize. The highlight style is the same style scaled by 1.25.
        style.setIconStyle(Color.BLUE, getWaypointImagePathFromType(gcWpt.type), 1f, reallySize);
        wpt.styleNormal = style;
        wpt.styleHighlight = style.getScaledCopy(1.25f);
        // The Location takes the waypoint name as its provider string and only the latitude and
        // longitude are set.
        Location loc = new Location(gcWpt.name);
        loc.setLatitude(gcWpt.lat);
        loc.setLongitude(gcWpt.lon);
        wpt.setLocation(loc, false);
        return wpt;
	}
	
	/**
	 * Names are matched ignoring case. Only the question, final and parking types get their own
	 * image; trailhead, multicache stages and any unmatched type share the generic waypoint image.
	 */
	private static String getWaypointImagePathFromType(String type)
	{
		if (type.equalsIgnoreCase("Question to Answer"))  return "http://www.geocaching.com/images/wpttypes/sm/puzzle.jpg";
		if (type.equalsIgnoreCase("Final Location"))      return "http://www.geocaching.com/images/wpttypes/sm/flag.jpg";
		if (type.equalsIgnoreCase("Parking Area"))        return "http://www.geocaching.com/images/wpttypes/sm/pkg.jpg";
		if (type.equalsIgnoreCase("Trailhead"))           return "http://www.geocaching.com/images/wpttypes/sm/waypoint.jpg";
		if (type.equalsIgnoreCase("Stages of a Multicache")) return "http://www.geocaching.com/images/wpttypes/sm/waypoint.jpg";
		return "http://www.geocaching.com/images/wpttypes/sm/waypoint.jpg";
	}
}
