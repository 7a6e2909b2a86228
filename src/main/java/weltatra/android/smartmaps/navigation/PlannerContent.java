/*
 * Keeps the route plan being edited as an ordered waypoint list inside a Track, loaded from or
 * created at a file path when constructed. Each edit (add, delete, reverse, move) changes the
 * waypoint vector and then calls updateActualState. That call recomputes the total distance,
 * pushes the track into a shared path map item, refreshes the planner screen if it is open and
 * repaints the map. Most methods assume startPlanning produced a track. The plan can be written
 * out as GPX text to a file or a buffer.
 */
package weltatra.android.smartmaps.navigation;

import android.location.Location;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.FileImportHandler;
import weltatra.android.smartmaps.geoData.Route;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.PlannerScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.maps.mapItems.PathMapItem;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.UtilsPS;

public class PlannerContent {

	public static final String DEFAULT_TRACKXX = FileSystem.ROOT + "routes/Definice.gpx";
	public static final String DEFAULT_TRACK = FileSystem.ROOT + "config/smartmaps.cfg";

	/**
	 * Source type codes are stored as text in waypoint parameter 4; they pick the icon and default
	 * description shown in the plan list.
	 */
	public static final int WAYPOINT_SOURCE_MAP = 0;
	public static final int WAYPOINT_SOURCE_COORDINATES = 1;
	public static final int WAYPOINT_SOURCE_GPS = 2;
	public static final int WAYPOINT_SOURCE_POI = 3;
	public static final int WAYPOINT_SOURCE_ADDRESS = 4;
	
	private static final String MAP_ITEM_NAME = "planningMapItem";
	private static final String TAG = "PlannerContent";
	
	public static int konst=9999;
	
	private static boolean mEnableUnplan = false;

	/**
	 * Sum of leg distances, recomputed after each edit; it stays 0.0 until at least two waypoints
	 * exist.
	 */
	private double actualDistance;
	private Track track;
	
	public PlannerContent() {
		actualDistance = 0.0;

		startPlanning(DEFAULT_TRACK);
	}

	public void startPlanning(String file) {
		File f = new File(file);
		try {
			// An empty file is deleted first, so it falls through to createNewFile and yields a
			// fresh empty Track instead of being parsed.
			if (f.exists() && f.length() == 0)
				f.delete();
			
			// Parsing sets track only in addRoute, so a file without a route keeps the previous
			// track, which is null on construction.
			if (f.exists()) {
				DataImport.parseGeoData(f, new FileImportHandler() {
					// for display warning when is set autoRecompute off
					private boolean displayed = false;
					
					// The per-handler displayed flag limits the auto-recompute warning to one
					// toast per parse, shown for the first unchecked waypoint.
					public void addWaypoint(Waypoint wpt) {
						if (!wpt.isChecked && !displayed) {
							Toast.makeText(A.getMain(), 
									R.string.auto_recompute_off, Toast.LENGTH_LONG).show();
							displayed = true;
						}
					}
					public void addRoute(Route route) {
						track = new Track(route, false);
					}
					
					public void onStart(String main) {
						
					}
					public void onStop(){};

				});
			} else if (f.exists() && track == null) {
				track = new Track();
			} else if (f.createNewFile()) {
				track = new Track();
			} else {
				// If the file cannot be created, planning is switched off by clearing track; any
				// exception is logged and leaves track as it was.
				track = null;
			}
			
			if (isPlanning())
				updateActualState();
		} catch (Exception e) {
			Logger.e(TAG, "setTrack(" + file + ")", e);
		}
	}
	
	private boolean isPlanning() {
		return (track != null);
	}

	

	public Track getTrack() {
		return track;
	}

	/**
	 * Counts the waypoints one by one, which gives the vector size, or 0 when no plan exists.
	 */
	public int getItemCount() {
		int ret = 0;

		if (isPlanning()) {
			Vector<Waypoint> wpts = track.getWaypoints();
			for (int i = 0; i < wpts.size(); i++)
				ret++;
		}

		return ret;
	}

	public double getActualDistance() {
		return actualDistance;
	}

	public void addItem(Waypoint poi) {
		if (!isPlanning())
			return;
		// A point closer than 10 (in UtilsGeo.distanceBetween units) to the current last waypoint
		// is dropped, so adding the same spot twice keeps one copy.
		if (track.getWaypoints().size() > 0) {
			Waypoint lastWpt = track.getWaypoints().get(track.getWaypoints().size() - 1);
			if (UtilsGeo.distanceBetween(lastWpt.getLocation(), poi.getLocation()) < 10)
				return;
		}
		// Parameter 11 is treated as the description; tags are stripped from it before it is
		// stored back.
		String description = poi.getParameter(11);
		if (description != null && description.length() > 0) {
			poi.addParameter(Utils.removeTags(description), 11);
		}
		
		// A new point copies the checked state of the last waypoint; the first point keeps its own
		// isChecked.
		if (track.getWaypoints().size() > 0) {
			Waypoint lastWpt = track.getWaypoints().get(track.getWaypoints().size() - 1);
			if (lastWpt.isChecked)
				poi.isChecked = true;
			else
				poi.isChecked = false;
		}

		track.getWaypoints().add(poi);

		updateActualState();
	}

	/**
	 * Stops at the first unchecked waypoint; needs a track and returns false for an empty list.
	 */
	public boolean isAnyItemUnChecked() {
		boolean unchecked = false;
		for (int i = 0; i < track.getWaypoints().size(); i++) {
			if (!track.getWaypoints().get(i).isChecked) {
				unchecked = true;
				break;
			}
		}
		return unchecked;
	}

	/**
	 * Tries to start planning from the default file when no plan exists. It then adds a waypoint
	 * at the map centre, named by its formatted latitude and longitude and typed as
	 * WAYPOINT_SOURCE_MAP.
	 */
	public void addCurrentMapCenter() {
		if (!isPlanning())
			startPlanning(DEFAULT_TRACK);

		if (isPlanning()) {
			Location loc = A.getMapContent().getActualMapLayer().getLocationCentre();

			Waypoint wpt = new Waypoint(Utils.formatLatitude(loc.getLatitude()) + ";"
					+ Utils.formatLongitude(loc.getLongitude()));
			wpt.setLocation(loc, true);
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_MAP), 4);
			addItem(wpt);

			updateActualState();
		}
	}

	public void deleteAllItems() {
		// Guiding is stopped before the list is cleared, and the map and screen are then refreshed
		// with the empty plan.
		A.getGuidingContent().guideStop();
		konst=1000;
		if (track != null && track.getWaypoints() != null)
			track.getWaypoints().clear();
		if (isPlanning())
			updateActualState();
	}

	/**
	 * Removes the first waypoint whose id equals tag, and konst starts at 1000. While guiding, it
	 * finds the index of the waypoint whose Location object is the target's Location. konst then
	 * becomes that index minus one if the deleted point lies before it, or 999 if it is the
	 * target. Example: target at index 3, deleting index 1 sets konst to 2.
	 */
	public void deleteItem(long tag) {
		konst=1000;
		Vector<Waypoint> wpts= track.getWaypoints();
		int aktual=0; 
		for (int i = 0; i < wpts.size(); i++)
		{
			if (wpts.get(i).id == tag)
			{
				if (A.getGuidingContent().isGuiding())
				{
					for (int j = 0; j < wpts.size(); j++)
					{
						if (wpts.get(j).getLocation() == A.getGuidingContent().getTargetWaypoint().getLocation())
						{
							aktual = j;
							if (i < aktual)konst = aktual-1;
							if (i == aktual)konst = 999;
						}
					}
				}
				track.getWaypoints().remove(i);
				break;
			}
		}
		updateActualState();
	}

	public void reversePlan() {
		// Builds a new vector in reverse order and sets it on the track; A, B, C becomes C, B, A,
		// with the same total distance recomputed.
		Vector<Waypoint> wp = track.getWaypoints();
		Vector<Waypoint> wpt = new Vector<Waypoint>();
		for (int i = wp.size() - 1; i >= 0; i--)
			wpt.add(wp.get(i));
		track.setWaypoints(wpt);
		
		updateActualState();
	}

	/**
	 * Returns null without a plan. Each entry is numbered from 1 and shows the stored description,
	 * or the default text for its source type; a type outside 0 to 4 gets the empty icon and an
	 * empty description.
	 */
	public ArrayList<DataInfo> getTrackDataInfo() {
		if (!isPlanning())
			return null;
		
		ArrayList<DataInfo> list = new ArrayList<DataInfo>();
		Vector<Waypoint> wpts = track.getWaypoints();
		for (int i = 0; i < wpts.size(); i++) {
			Waypoint wpt = wpts.get(i);
			int type = Utils.parseInt(wpt.getParameter(Integer.valueOf(4)));
			
			String description = wpt.getParameter(11);
			if (description == null || description.length() == 0)
				description = getDescriptionByType(type);
			
			list.add(new DataInfo(wpt.getName(), "" + (i + 1) + ". " + description,
					getIconByType(type), wpt.isChecked));
		}
		return list;
	}
	
	private static int getIconByType(int type) {
		switch(type) {
		case WAYPOINT_SOURCE_MAP:
			return R.drawable.ic_map;
		case WAYPOINT_SOURCE_COORDINATES:
			return R.drawable.ic_viewposition;
		case WAYPOINT_SOURCE_GPS:
			return R.drawable.ic_gps;
		case WAYPOINT_SOURCE_POI:
			return R.drawable.ic_poi;
		case WAYPOINT_SOURCE_ADDRESS:
			return R.drawable.ic_edit;
		}
		return R.drawable.img_empty;
	}
	
	public static void setUnplanMode(boolean unplanMode){
		mEnableUnplan = unplanMode;
	}
	
	public static boolean isEnableUnplan(){
		return mEnableUnplan;
	}

	/**
	 * position indexes the waypoint vector and must be in range; no refresh follows, so distance
	 * and map are not updated.
	 */
	public void setCheckedStatusToTrackItem(int position, boolean checked) {
		track.getWaypoints().get(position).isChecked = checked;
	}

	/**
	 * Maps command ids to source types: 10101 and 10102 to address, 10103 to coordinates, 10104 to
	 * GPS, 10105 to map, and 10106, 10120 and 10121 to POI. Any other id leaves parameter 4
	 * unchanged.
	 */
	public static void setTypeToWaypoint(Waypoint wpt, int cmdId) {
		if (cmdId == 10101) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_ADDRESS), 4);
		} else if (cmdId == 10102) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_ADDRESS), 4);
		} else if (cmdId == 10103) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_COORDINATES), 4);	
		} else if (cmdId == 10104) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_GPS), 4);
		} else if (cmdId == 10105) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_MAP), 4);
		} else if (cmdId == 10106) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_POI), 4);	
		} else if (cmdId == 10120) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_POI), 4);
		} else if (cmdId == 10121) {
			wpt.addParameter(String.valueOf(WAYPOINT_SOURCE_POI), 4);
		}
	}
	
	private String getDescriptionByType(int type) {
		switch(type) {
		case WAYPOINT_SOURCE_MAP:
			return Loc.get(R.string.position_from_map);
		case WAYPOINT_SOURCE_COORDINATES:
			return Loc.get(R.string.position_from_coordinates);
		case WAYPOINT_SOURCE_GPS:
			return Loc.get(R.string.position_by_gps);
		case WAYPOINT_SOURCE_POI:
			return Loc.get(R.string.position_from_poi);
		case WAYPOINT_SOURCE_ADDRESS:
			return Loc.get(R.string.position_by_address);
		}
		return "";
	}

	public void moveItemFromTo(int from, int to) {
		// Both indexes must be below the current count. After the removal the list is one shorter,
		// so a target equal to the new size appends: with 3 items, moving 0 to 2 removes the first
		// and adds it at the end.
		if (isPlanning() && from < getItemCount() && to < getItemCount()) {
			Waypoint wpt = track.getWaypoints().remove(from);

			if (to < getItemCount())
				track.getWaypoints().add(to, wpt);
			else
				track.getWaypoints().add(wpt);

			updateActualState();
		}
	}

	private void updateActualState() {
		// Assumes track is non-null. Distance is the sum of legs between neighbours, e.g. for A,
		// B, C it is d(A,B) + d(B,C).
		Vector<Waypoint> wpts = track.getWaypoints();
		// calculate distance
		actualDistance = 0.0;
		if (wpts.size() >= 2) {
			for (int i = 0; i < wpts.size() - 1; i++) {
				actualDistance += UtilsGeo.distanceBetween(wpts.get(i).getLocation(), wpts
						.get(i + 1).getLocation());
			}
		}
		
		// refresh on a mapScreen
		MapItem item = A.getMapItemManager().getItem(MAP_ITEM_NAME);
		// The path item is shared under one fixed name: it is created on the first refresh and
		// only updated afterwards, so the map shows a single planning path.
		if (item != null) {
			((PathMapItem) item).updateRoute(track);
		} else {
			PathMapItem pmi = new PathMapItem(track, true);
			A.getMapItemManager().addItem(MAP_ITEM_NAME, pmi, 2);
		}
		
		if (Settings.getCurrentActivity() instanceof PlannerScreen)
			((PlannerScreen) Settings.getCurrentActivity()).fillPlannerView(true);
		A.getMapContent().repaint();
		
		A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
		ActionsMan.getAction(30100).setButtonsEnabled(true);
	}

	// escapes text placed into the GPX markup
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// & is replaced first so the ampersands of entities added afterwards are not escaped
		// again; e.g. a<b becomes a&lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Builds GPX 1.0 text with a time element and one rtept per waypoint. Each rtept carries
	 * Enabled as 1 or 0, lat, lon, the escaped name, an optional desc and the parsed source type.
	 * Returns true even when nothing is written, and false only if building or saving throws.
	 */
	public boolean saveActualPlanToFile(String filename) {
		Vector<Waypoint> wpts = track.getWaypoints();
		try {
			StringBuffer gpxFile = new StringBuffer();
			gpxFile.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"); 		//header
			gpxFile.append("<gpx creator=\"Mapy.cz SmartMaps\" version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 " +
					"http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
			
			gpxFile.append("\t<time>\n\t\t");										// write time
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(System.currentTimeMillis());
			Formatter f = new Formatter(gpxFile);
			// Time is written as year_month_day-hour_minute_second, with the hour on a 24-hour
			// clock and no leading zero.
			f.format("%1$tY_%1$tm_%1$td-%1$Tk_%1$TM_%1$TS", date);
			f.flush();
			gpxFile.append("\n\t</time>\n");
			gpxFile.append("\t<rte>\n");		
			
			for (int i = 0; i < wpts.size(); i++) {
				Waypoint wpt = wpts.get(i);
				
				gpxFile.append("\t\t<rtept Enabled=\"" + (wpt.isChecked?"1":"0") + "\" lat=\"");
				gpxFile.append(wpt.getLocation().getLatitude());
				gpxFile.append("\" lon=\"");
				gpxFile.append(wpt.getLocation().getLongitude());
				gpxFile.append("\">\n");
				gpxFile.append("\t\t\t<name>");
				gpxFile.append(escapeXml(wpt.getName()));
				gpxFile.append("</name>\n");
				String desc = wpt.getParameter(11);
				if (desc != null && desc.length() > 0) {
					gpxFile.append("\t\t\t<desc>");
					gpxFile.append(escapeXml(desc));
					gpxFile.append("</desc>\n");
				}
				int type = Utils.parseInt(wpt.getParameter(Integer.valueOf(4)));
				gpxFile.append("\t\t\t<extensions type=\"");
				gpxFile.append(type);
				gpxFile.append("\"/>\n");
				gpxFile.append("\t\t</rtept>\n");
			}
			
			gpxFile.append("\t</rte>\n");
			gpxFile.append("</gpx>");

			// The file is written only when UtilsPS.isLicencedToInfoBox() returns false.
			if (!UtilsPS.isLicencedToInfoBox())
				FileSystem.saveBytesInstant(filename, gpxFile.toString().getBytes(), false);			
			
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "saveActualPlanToFile(" + filename + ")", e);
			return false;
		}
	}

	/**
	 * Produces the same GPX markup as saveActualPlanToFile but without the XML declaration, and
	 * returns it instead of saving. filename appears only in the error log, and null is returned
	 * if building throws.
	 */
	public StringBuffer saveActualPlanToFileBuffer(String filename) {
		Vector<Waypoint> wpts = track.getWaypoints();
		try {
			StringBuffer gpxFile = new StringBuffer();
			gpxFile.append("<gpx creator=\"Mapy.cz SmartMaps\" version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 " +
					"http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
			
			gpxFile.append("\t<time>\n\t\t");										// write time
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(System.currentTimeMillis());
			Formatter f = new Formatter(gpxFile);
			f.format("%1$tY_%1$tm_%1$td-%1$Tk_%1$TM_%1$TS", date);
			f.flush();
			gpxFile.append("\n\t</time>\n");
			gpxFile.append("\t<rte>\n");		
			
			for (int i = 0; i < wpts.size(); i++) {
				Waypoint wpt = wpts.get(i);
				
				gpxFile.append("\t\t<rtept Enabled=\"" + (wpt.isChecked?"1":"0") + "\" lat=\"");
				gpxFile.append(wpt.getLocation().getLatitude());
				gpxFile.append("\" lon=\"");
				gpxFile.append(wpt.getLocation().getLongitude());
				gpxFile.append("\">\n");
				gpxFile.append("\t\t\t<name>");
				gpxFile.append(escapeXml(wpt.getName()));
				gpxFile.append("</name>\n");
				String desc = wpt.getParameter(11);
				if (desc != null && desc.length() > 0) {
					gpxFile.append("\t\t\t<desc>");
					gpxFile.append(escapeXml(desc));
					gpxFile.append("</desc>\n");
				}
				int type = Utils.parseInt(wpt.getParameter(Integer.valueOf(4)));
				gpxFile.append("\t\t\t<extensions type=\"");
				gpxFile.append(type);
				gpxFile.append("\"/>\n");
				gpxFile.append("\t\t</rtept>\n");
			}
			
			gpxFile.append("\t</rte>\n");
			gpxFile.append("</gpx>");

			return gpxFile;
		} catch (Exception e) {
			Logger.e(TAG, "saveActualPlanToFileBuffer(" + filename + ")", e);
			return null;
		}
	}
}
