/*
 * Keeps a static table that maps integer action ids to Action objects, each with a localized name,
 * an optional hint, an icon, flags, some with a preference key and default, and a click listener;
 * the table is filled once in the static initializer. Other code looks actions up by id or by name
 * and runs them, and several listeners send the user to the update action when data they need is
 * missing. The quick buttons in the main screen's left panel are assigned actions through a
 * chooser dialog. Their ids are stored as a space-separated string in the preference
 * "KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", and restoreActualState reads that string back to rebuild
 * the panel.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.GetLocation;
import weltatra.android.smartmaps.gui.GuidingScreen;
import weltatra.android.smartmaps.gui.ItirinareScreen;
import weltatra.android.smartmaps.gui.LegendScreen;
import weltatra.android.smartmaps.gui.MapSelect;
import weltatra.android.smartmaps.gui.PlannerScreen;
import weltatra.android.smartmaps.gui.SavePlace;
import weltatra.android.smartmaps.gui.SavePlaceChoice;
import weltatra.android.smartmaps.gui.TrackListScreen;
import weltatra.android.smartmaps.gui.TrackRecordScreen;
import weltatra.android.smartmaps.gui.UpdateScreen;
import weltatra.android.smartmaps.gui.location.SatelliteScreen;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.services.GeocachingService;
import weltatra.android.smartmaps.services.Panoramio;
import weltatra.android.smartmaps.services.PicturesService;
import weltatra.android.smartmaps.services.WeatherWunderground;
import weltatra.android.smartmaps.services.Wikipedia;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.audio.VoiceCommands;

/**
 * Holds only static members, so the table and its listeners exist once per process and are shared
 * by every activity that uses them.
 */
public class ActionsMan {

	private static final String TAG = "ActionsMan";

	/**
	 * Set to false when ACTION_SCREEN_UPDATE_FIRST runs; this class only writes it.
	 */
	public static boolean screenStartMenu = true;	
	/**
	 * Keyed by action id. Hashtable enumeration order is not defined, which is why
	 * setActionForButton sorts what it lists and getAction(String) returns whichever match it
	 * meets first.
	 */
	private static Hashtable<Integer, Action> actions = new Hashtable<Integer, Action>();

	/**
	 * Sentinel id for an empty quick button. It is stored in MenuButton.quickActionValue and in
	 * the saved panel string, and restoreActualState also uses it for tokens it cannot parse.
	 */
	public static final int ACTION_ADD_BUTTON = -1;
	
	/**
	 * Ids are grouped by range: 10000s for services, 20000s for screens and 30000s for map and
	 * navigation. The chooser dialog sorts by numeric id, so these ranges fix its order.
	 */
	public static final int ACTION_SERVICES = 10000;
	public static final int ACTION_SERVICE_GEOCACHING = 10010;
	public static final int ACTION_SERVICE_PANORAMIO = 10020;
	public static final int ACTION_SERVICE_PICTURES = 10025;
	public static final int ACTION_SERVICE_SEND_SMS_WITH_LOCATION = 10030;
	public static final int ACTION_SERVICE_SEND_SMS_AUTH = 10040;
	public static final int ACTION_SERVICE_WEATHER_WUNDERGROUND = 10050;
	public static final int ACTION_SERVICE_WIKIPEDIA = 10060;
	public static final int ACTION_SERVICE_VOICE_INPUT = 10070;
	
	/**
	 * Order of declaration does not matter, only the value: 20061 sorts right after 20060 and
	 * 20069 before 20070 in the chooser.
	 */
	public static final int ACTION_SCREEN_COMPASS = 20010;
	public static final int ACTION_SCREEN_GPS = 20020;
	public static final int ACTION_SCREEN_LEGEND = 20030; 
	public static final int ACTION_SCREEN_MAP_SELECT = 20040;
	public static final int ACTION_SCREEN_ROUTE_PLANNER = 20050; 
	public static final int ACTION_SCREEN_POIBROWSE = 20060;
	public static final int ACTION_SCREEN_CANCELPOI = 20061;
	public static final int ACTION_SCREEN_SAVE_POINT = 20070;
	public static final int ACTION_SCREEN_SAVE = 20069;
	public static final int ACTION_SCREEN_TRACK_RECORD = 20080;	
	public static final int ACTION_SCREEN_UPDATE = 20090;
	public static final int ACTION_SCREEN_UPDATE_FIRST = 20095;
	public static final int ACTION_SCREEN_UPDATE_SECOND = 20096;
	public static final int ACTION_SCREEN_FIND_ADDRESS = 20100;
	public static final int ACTION_SCREEN_ITIRINARE = 20110;	
	public static final int ACTION_SCREEN_ONLINE_MANUAL = 20120;
	public static final int ACTION_SCREEN_NEWS = 20130;
	public static final int ACTION_SCREEN_FACEBOOK = 20140;
	public static final int ACTION_SCREEN_GOOGLEPLAY = 20150;
	public static final int ACTION_SCREEN_MYSMARTMAPS = 20160;
	public static final int ACTION_SCREEN_LOCK_ROTATE = 20170;
	
	public static final int ACTION_NAVIGATION_ADD_TO_PLAN = 30010;
	public static final int ACTION_MAP_ROTATE = 30030;
	public static final int ACTION_MAP_COURSE = 30040;
	public static final int ACTION_MAP_LAYER_LOCK = 30050;
	public static final int ACTION_MAP_HIDE = 30060;
	public static final int ACTION_GUIDE_ON = 30070;
	public static final int ACTION_MAP_PLASTIC_MODE = 30080;
	/**
	 * 30020 places this entry before ACTION_MAP_ROTATE (30030) in the chooser, although it is
	 * declared later.
	 */
	public static final int ACTION_MAP_DOUBLE_SIZED = 30020;
	public static final int ACTION_MAP_MULTIPLE_SIZED = 30025;
	public static final int ACTION_NAVIGATE_TO = 30090;
	public static final int ACTION_NAVIGATE_TO_MAP_CENTER = 30095;
	public static final int ACTION_COMPUTE_PLAN = 30100;
	
	
	
	static {
		///////////////////////////////////////////
		// SERVICES /////////////////////////////// 
		///////////////////////////////////////////
		actions.put(ACTION_SERVICES, new Action(Loc.get(R.string.services), null, R.drawable.ic_search, true, new OnClickListener() {
			// Opens main's dialog 1, the same dialog ACTION_SCREEN_CANCELPOI opens when no service
			// is running.
			public void onClick(View v) {A.getMain().showDialog(1);}}));
		actions.put(ACTION_SERVICE_GEOCACHING, new Action(Loc.get(R.string.geocaching), null, R.drawable.service_icon_geocaching, true, new OnClickListener() {							
			// The service is created only in the callback passed to the network warning, under its
			// own preference key. If the icons file is missing, a question dialog is shown
			// instead, and its confirm button runs the update action.
			public void onClick(View v) {
				ManagerNotify.showNetRequiredWarning(A.getMain(), "KEY_B_SHOW_NET_WARNING_GEOCACHING_AGREED", new AAfterClickCall() {
					@Override
					public void onClick() {
						// getAction inside a listener reads the table at click time, so it finds
						// entries such as ACTION_SCREEN_UPDATE that are put later in this block.
						if (FileSystem.exists(SavePlace.getIconsFile())) {
							Main.service = new GeocachingService(0, null);
						} else UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.no_icons_file, 
								new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
									getAction(ACTION_SCREEN_UPDATE).doAction();
								}});
					}});
			}}));
		actions.put(ACTION_SERVICE_PANORAMIO, new Action(Loc.get(R.string.panoramio), null, R.drawable.service_icon_panoramio, true, new OnClickListener() {							
			// Same network-warning pattern as geocaching but with its own key and no icons-file
			// check.
			public void onClick(View v) {
				ManagerNotify.showNetRequiredWarning(A.getMain(), "KEY_B_SHOW_NET_WARNING_PANORAMIO_AGREED", new AAfterClickCall() {
					@Override
					public void onClick() {
						Main.service = new Panoramio();
					}});
			}}));
		
		actions.put(ACTION_SERVICE_PICTURES, new Action(Loc.get(R.string.personal_pictures), null, R.drawable.ic_gallery, true, new OnClickListener() {							
			// Needs no network warning. Unlike the other services here, it also refreshes the
			// bottom panel's POI buttons right after being set.
			public void onClick(View v) {
				Main.service = new PicturesService();
				A.getMain().getLocatorBottomPanel().RefreshPoiButtons();
			}}));
		
		// SEND SMS W LOCATION /////////////////////////////////////////////////////////
		actions.put(ACTION_SERVICE_SEND_SMS_WITH_LOCATION, new Action(Loc.get(R.string.send_sms_with_location), null, R.drawable.service_icon_send_sms, true, new OnClickListener() {							
			public void onClick(View v) {
				UtilsGeo.geohashEncode(A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude(), 
						A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude());
				
				// ACTION_SENDTO with a bare "smsto:" URI leaves the recipient for the user to
				// choose in the messaging app. The body puts the current layer centre's longitude
				// as x and latitude as y, at zoom 18.
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("smsto:"));
				smsIntent.putExtra("sms_body", Loc.get(R.string.im_here) + ": http://mapy.cz/zakladni?x=" + A.getMapContent().getActualMapLayer().getLocationCentre().getLongitude() +
						"&y=" + A.getMapContent().getActualMapLayer().getLocationCentre().getLatitude() + "&z=18");
				// Any failure to start the messaging activity, for example when none can handle
				// the intent, ends in the generic unknown-problem toast.
				try {
					A.getMain().startActivity(smsIntent);
				} catch (Exception e) {
					ManagerNotify.toastUnknownProblem();
				}
			}}));
		// Created directly, with no network warning; its fourth constructor argument is false,
		// unlike the other services.
		actions.put(ACTION_SERVICE_WIKIPEDIA, new Action(Loc.get(R.string.wikipedia), null, R.drawable.service_icon_wikipedia, false, new OnClickListener() {
			public void onClick(View v) {
				Main.service = new Wikipedia();
			}}));
		actions.put(ACTION_SERVICE_WEATHER_WUNDERGROUND, new Action(Loc.get(R.string.weather), null, R.drawable.service_icon_wunderground, true, new OnClickListener() {
			public void onClick(View v) {
				Main.service = new WeatherWunderground();
			}}));
		actions.put(ACTION_SERVICE_VOICE_INPUT, new Action(Loc.get(R.string.voice_input), null, R.drawable.ic_search, true, new OnClickListener() {
			public void onClick(View v) {
				VoiceCommands.requestVoiceInput();
			}}));
		
		///////////////////////////////////////////
		// SCREENS //////////////////////////////// 
		///////////////////////////////////////////
		actions.put(ACTION_SCREEN_FIND_ADDRESS, new Action(Loc.get(R.string.menu_points_address), Loc.get(R.string.menu_points_address_desc), R.drawable.ic_search, true, new OnClickListener() {							
			// Delegates to main's search; the panel itself does nothing else.
			public void onClick(View v) {A.getMain().invokeSearch();}}));
		actions.put(ACTION_SCREEN_POIBROWSE, new Action(Loc.get(R.string.menu_points_show), Loc.get(R.string.menu_points_show_desc), R.drawable.ic_poiinmap, true, new OnClickListener() {							
			public void onClick(View v) {new ShowPoi().execute();}}));
		actions.put(ACTION_SCREEN_ROUTE_PLANNER, new Action(Loc.get(R.string.menu_routes_planner), Loc.get(R.string.menu_routes_planner_desc), R.drawable.ic_routeenter, true, new OnClickListener() {							
			// Started from whichever activity Settings reports as current, while the itinerary
			// below is always started from main.
			public void onClick(View v) {Intent i = new Intent(Settings.getCurrentActivity(), PlannerScreen.class);
				Settings.getCurrentActivity().startActivity(i);}}));
		actions.put(ACTION_SCREEN_ITIRINARE, new Action(Loc.get(R.string.menu_routes_itirinare), Loc.get(R.string.menu_routes_itirinare_desc), R.drawable.ic_routeitinerary, true, new OnClickListener() {							
			public void onClick(View v) {Intent intent = new Intent(A.getMain(), ItirinareScreen.class);
				A.getMain().startActivity(intent);}}));
		actions.put(ACTION_SCREEN_ONLINE_MANUAL, new Action(Loc.get(R.string.online_manual), null, R.drawable.ic_helpmenu, false, new OnClickListener() {							
			public void onClick(View v) {Utils.sentUrl(A.getMain(), "http://www.vendor-maps.example/navody/android/");}}));
		actions.put(ACTION_SCREEN_FACEBOOK, new Action(Loc.get(R.string.facebook), null, R.drawable.facebook, false, new OnClickListener() {							
			public void onClick(View v) {
				try
				{
				    A.getApp().getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
				    try {
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/FACEBOOK_PROFILE_ID"));
						// FLAG_ACTIVITY_NEW_TASK is required here because the activity is started
						// from the application context, not from an activity.
						facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						A.getApp().startActivity(facebookIntent);
				    } catch (Exception e) {
				    	Utils.sentUrl(A.getMain(), "http://www.facebook.com/vendormaps");
				    }
				} catch( PackageManager.NameNotFoundException e )
				{
					Utils.sentUrl(A.getMain(), "http://www.facebook.com/vendormaps");
				}
				
			}}));
		actions.put(ACTION_SCREEN_GOOGLEPLAY, new Action(Loc.get(R.string.googleplay), null, R.drawable.googleplay, false, new OnClickListener() {							
			public void onClick(View v) {
				// A market: URI built from this app's own package name. ActivityNotFoundException
				// means no store app handles it, and the user gets a long toast instead.
				Uri uri = Uri.parse("market://details?id=" + A.getMain().getPackageName());
	    		Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
	    		try {
	    			A.getMain().startActivity(i2);
	    		} catch (ActivityNotFoundException e) {
	    			Toast.makeText(A.getMain(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
	    		}
			}}));
		actions.put(ACTION_SCREEN_MYSMARTMAPS, new Action(Loc.get(R.string.my_smartmaps), null, R.drawable.img_icon_small2, false, new OnClickListener() {							
			public void onClick(View v) {Utils.sentUrl(A.getMain(), "http://www.vendor-maps.example/moje-mapy/vyhody-registrace/");}}));
		actions.put(ACTION_SCREEN_NEWS, new Action(Loc.get(R.string.news), null, R.drawable.ic_search, false, new OnClickListener() {							
			// Opens main's dialog 3.
			public void onClick(View v) {A.getMain().showDialog(3);}}));
		actions.put(ACTION_GUIDE_ON, new Action(Loc.get(R.string.guide_on), null, R.drawable.ic_navigate, false, new OnClickListener() {							
			public void onClick(View v) {
				// The target is the centre of the current map layer, not the GPS position.
				Location location = A.getMapContent().getActualMapLayer().getLocationCentre();
				
				// create new waypoint and put it on the stack for navigation
				Waypoint wpt = new Waypoint(Loc.get(R.string.navigation_marker));
				wpt.setLocation(location, false);
				// The waypoint is stored in the stick database first. Then the first category of
				// its first class is searched by latitude and longitude, so guidance is enabled on
				// the stored entry rather than on the local object.
				PouWritter.addWaypointToStickDb(wpt, 0);

				// now search for it
				int position;
				if ((position = PoiManagerStick.databaseStickGuide.classes.get(0).categories.get(0).findIndex(wpt.getLocation().getLatitude(), 
						wpt.getLocation().getLongitude())) != -1) {
					WaypointUtils.enableGuide(PoiManagerStick.databaseStickGuide.classes.get(0).categories.get(0).
							getWaypoints()[position], A.getMain());
				}

				A.getMapContent().repaint();
			}}));
		
		// COMPUTE ROUTE ///////////////////////////////////////////////////////////////
		actions.put(ACTION_COMPUTE_PLAN, new Action(Loc.get(R.string.compute_route), null, R.drawable.ic_routemenu, true, new OnClickListener() {							
			public void onClick(View v) {
				// A route needs at least two planner items: with one item the user only gets a
				// toast asking for two points.
				if (A.getPlannerContent().getItemCount() > 1) {
					A.getMain().showRoutePlanDialogFromPlanner();
				} else Toast.makeText(A.getMain(), R.string.planner_enter_two_pathpoints, Toast.LENGTH_SHORT).show();
				
			}}));
		
		// COMPASS /////////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_COMPASS, new Action(Loc.get(R.string.menu_tracks_compass), Loc.get(R.string.menu_tracks_compass_desc), R.drawable.ic_compass, true, new OnClickListener() {							
			public void onClick(View v) {
				// Opens the compass and guiding screen on top of the current activity.
				Intent intent = new Intent(Settings.getCurrentActivity(), GuidingScreen.class);
				Settings.getCurrentActivity().startActivity(intent);}}));
		
		// GPS /////////////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_GPS, new Action(Loc.get(R.string.menu_settings_gps), Loc.get(R.string.menu_settings_gps_desc), R.drawable.ic_gpsmenu, true, new OnClickListener() {
			public void onClick(View v) {Intent intent = new Intent(Settings.getCurrentActivity(), SatelliteScreen.class);
				Settings.getCurrentActivity().startActivity(intent);}}));
		
		// LEGEND //////////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_LEGEND, new Action(Loc.get(R.string.legend), null, R.drawable.ic_legend, true, new OnClickListener() {
			public void onClick(View v) {
				// The legend screen needs /config/legend.xml under the app's file area. Without
				// it, a question dialog offers the update action.
				if (UtilsFile.getFile("/config/legend.xml").exists()) {
					Intent intent = new Intent(Settings.getCurrentActivity(), LegendScreen.class);
					Settings.getCurrentActivity().startActivity(intent);
				} else { 
					UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_no_legend_required_data, 
							new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
								// show the update screen
								getAction(ACTION_SCREEN_UPDATE).doAction();
							} });
				}
			}}));
		
		// MAP SELECT //////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_MAP_SELECT, new Action(Loc.get(R.string.menu_maps_select), Loc.get(R.string.menu_maps_select_desc), R.drawable.ic_selectmap, true, new OnClickListener() {							
			public void onClick(View v) {
				Intent intent = new Intent(Settings.getCurrentActivity(), MapSelect.class);
				Settings.getCurrentActivity().startActivity(intent);}}));
		
		// DOWNLOAD MANAGER ////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_UPDATE, new Action(Loc.get(R.string.menu_settings_update), Loc.get(R.string.menu_settings_update_desc), R.drawable.ic_www , false, new OnClickListener() {
			public void onClick(View v) {
				// The screen opens only from the callback of the network warning.
				ManagerNotify.showNetRequiredWarning(Settings.getCurrentActivity(), "KEY_B_SHOW_NET_WARNING_UPDATE_SCREEN_AGREED", new AAfterClickCall() {
					@Override
					public void onClick() {
						// When the notify manager holds a pending intent, sending it replaces
						// opening UpdateScreen. A CanceledException is only printed, and no screen
						// opens in that case.
						if (A.getNotifyManager().getMoodIntent2() != null){
							try {
								A.getNotifyManager().getMoodIntent2().send(A.getMain(), 0, new Intent());
							} catch (PendingIntent.CanceledException e) { e.printStackTrace(); }
						} else {
							Intent intent = new Intent(Settings.getCurrentActivity(), UpdateScreen.class);
							Settings.getCurrentActivity().startActivity(intent);							
						}
					}});

			}}));
		actions.put(ACTION_SCREEN_UPDATE_FIRST, new Action(Loc.get(R.string.menu_settings_update), Loc.get(R.string.menu_settings_update_desc), R.drawable.ic_www , false, new OnClickListener() {
			public void onClick(View v) {
				// Cleared before the warning is shown, so it stays false even if the user
				// declines.
				screenStartMenu = false;
				// Uses the update-specific warning variant but the same agreement key as
				// ACTION_SCREEN_UPDATE.
				ManagerNotify.showNetRequiredWarningUpdate(Settings.getCurrentActivity(), "KEY_B_SHOW_NET_WARNING_UPDATE_SCREEN_AGREED", new AAfterClickCall() {
					@Override
					public void onClick() {
						Intent intent = new Intent(Settings.getCurrentActivity(), UpdateScreen.class);
						final FileMapPsTypeOnlineManager instatnce = FileMapPsTypeOnlineManager.getInstatnce();

						// switch to the last online map at its maximum zoom
						FileMapPsTypeOnline manager = instatnce.getMapManager(instatnce.getMapSize()-1);
						manager.setZoom(manager.getMaxZoomLevel());
						A.getMapContent().setFileMap(manager, null);
						
						// The intent is built first but started only after the map switch.
						Settings.getCurrentActivity().startActivity(intent);							
					}});

			}}));
		
		// CANCEL POIS /////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_CANCELPOI, new Action(Loc.get(R.string.menu_points_hide_services), Loc.get(R.string.menu_points_hide_services_desc), R.drawable.ic_cancel, true, "KEY_B_MAP_SERVICE_POI_ITEMS_HIDE", false , new OnClickListener() {
			public void onClick(View v) {
				// With at least one service running, this toggles the visibility of service items
				// to the opposite of the hide flag. With none running, it opens the services
				// dialog and sets the hide flag to true.
				if (A.getPoiManager().getCountRunningService() > 0) {
					// The listener reads the preference named in this Action's constructor, so it
					// relies on that value being current when the click reaches it.
					A.getPoiManager().setServiceItemsVisible(!Settings.getPrefBoolean("KEY_B_MAP_SERVICE_POI_ITEMS_HIDE", false));
			    	A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
					A.getMapContent().repaint();		
				} else {
					A.getMain().showDialog(1); 
					Settings.setPrefBoolean("KEY_B_MAP_SERVICE_POI_ITEMS_HIDE", true);
				}
			}}));
		
		// SCREEN LOCK ROTATE //////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_LOCK_ROTATE, new Action(Loc.get(R.string.menu_maps_lock_rotate), Loc.get(R.string.menu_maps_lock_rotate_desc), R.drawable.ic_layerlock , true, "KEY_B_SCREEN_LOCK_ROTATE", false , new OnClickListener() {
			public void onClick(View v) {
				// Passes false to main's orientation-lock check; the lock state itself comes from
				// the "KEY_B_SCREEN_LOCK_ROTATE" preference bound to this action.
				A.getMain().checkLockOfScreenOrienation(false);}}));
		
		
		// TRACK RECORD ////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_TRACK_RECORD, new Action(Loc.get(R.string.menu_tracks_record), Loc.get(R.string.menu_tracks_record_desc), R.drawable.ic_track, true, new OnClickListener() {
			public void onClick(View v) {
				// While a track is recording, this opens the recording screen; otherwise it opens
				// the list of stored tracks.
				if (A.getTrackContent().isRunning()){
					Intent intent = new Intent(Settings.getCurrentActivity(), TrackRecordScreen.class);
					Settings.getCurrentActivity().startActivity(intent);		
				} else {
					Intent intent = new Intent(Settings.getCurrentActivity(), TrackListScreen.class);
					Settings.getCurrentActivity().startActivity(intent);		
				}
			}}));
		
		// SAVE POINT //////////////////////////////////////////////////////////////////
		actions.put(ACTION_SCREEN_SAVE_POINT, new Action(Loc.get(R.string.save_point), null, R.drawable.ic_poisave, false, new OnClickListener() {							
			public void onClick(View v) {
				// Saving needs the icons file. The point saved is the last map centre, entered by
				// coordinates or by azimuth and distance from it.
				if (FileSystem.exists(SavePlace.getIconsFile())) {
					Intent intent = new Intent(Settings.getCurrentActivity(), SavePlaceChoice.class);
					Settings.getCurrentActivity().startActivity(intent);
				} else UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.no_icons_file, 
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							getAction(ACTION_SCREEN_UPDATE).doAction();
						} });
			}}));
		
		///////////////////////////////////////////
		// MAP //////////////////////////////////// 
		///////////////////////////////////////////

		// HIDE POINTS /////////////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_HIDE, new Action(Loc.get(R.string.menu_points_hide), Loc.get(R.string.menu_points_hide_desc), R.drawable.ic_disablepoiinmap, true, "KEY_B_MAP_POI_ITEMS_HIDE", false , new OnClickListener() {
			public void onClick(View v) {
				// Items are visible exactly when "KEY_B_MAP_POI_ITEMS_HIDE" is false. The top
				// panel and the map are then refreshed so the change shows at once.
				A.getPoiManager().setItemsVisible(!Settings.getPrefBoolean("KEY_B_MAP_POI_ITEMS_HIDE", false));
		    	A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
				A.getMapContent().repaint();		
			}}));
		
		// ROTATE //////////////////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_ROTATE, new Action(Loc.get(R.string.menu_maps_rotate), Loc.get(R.string.menu_maps_rotate_desc), R.drawable.ic_rotation, true, "KEY_B_MAP_ROTATION_ENABLED", false , new OnClickListener() {
			public void onClick(View v) {
				// Rotation and course display exclude each other. Turning on rotation clears the
				// course preference and resets the course button before the view is updated.
				Settings.setPrefBoolean("KEY_B_MAP_SHOW_COURSE_ENABLED", false);   // turn off course
				getAction(ACTION_MAP_COURSE).reinitializeButtons(false);
				// Orientation is handled before screen rotation here; the course action below
				// calls the same two methods in the reverse order.
				A.getMain().mapViewManagePositionOrientation();
				A.getMain().mapViewManageScreenRotate();
				A.getMain().locatorTopPanelRefreshAzimuth(null);
			}}));
		
		// COURSE //////////////////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_COURSE, new Action(Loc.get(R.string.menu_maps_course), Loc.get(R.string.menu_maps_course_desc), R.drawable.ic_course, true, "KEY_B_MAP_SHOW_COURSE_ENABLED", true , new OnClickListener() {
			public void onClick(View v) {
				// Both rotation preferences are cleared so neither form of rotation stays on while
				// the course is shown. The rotate button is then reset to match.
				Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false);   // turn off rotation
				Settings.setPrefBoolean("VALUE_AERO_ROTATION", false);   		// turn off rotation
				getAction(ACTION_MAP_ROTATE).reinitializeButtons(false);
				A.getMain().mapViewManageScreenRotate();
				A.getMain().mapViewManagePositionOrientation();
				A.getMain().locatorTopPanelRefreshAzimuth(null);
			}}));
		
		// LOCK LAYER //////////////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_LAYER_LOCK, new Action(Loc.get(R.string.menu_maps_lock), Loc.get(R.string.menu_maps_lock_desc), R.drawable.ic_layerlock, true, "KEY_B_MAP_LAYER_LOCK", false , new OnClickListener() {
			public void onClick(View v) {
				// Passes the stored lock flag to the zoom code, then repaints and runs the
				// after-zoom step so the map reflects the new lock state.
				MapContentZoom.lockZoom(Settings.getPrefBoolean("KEY_B_MAP_LAYER_LOCK", false));
				A.getMapContent().repaint();
				A.getMapContent().afterZoomAction();
			}}));
			
		// PLASTIC MODE ////////////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_PLASTIC_MODE, new Action(Loc.get(R.string.menu_maps_plastic_mode), Loc.get(R.string.menu_maps_plastic_mode_desc), R.drawable.ic_3d, false, "KEY_B_MAP_PLASTIC_MODE", false , new OnClickListener() {
			public void onClick(View v) {
				// All the work, including reading "KEY_B_MAP_PLASTIC_MODE", is left to main.
				A.getMain().mapViewManagePseudo3D();
			}}));
		
		// DOUBLE SIZED TILES //////////////////////////////////////////////////////////
		actions.put(ACTION_MAP_DOUBLE_SIZED, new Action(Loc.get(R.string.pref_map_double_sized), Loc.get(R.string.pref_map_double_sized_desc), R.drawable.ic_doublesize, true, "KEY_B_MAP_DOUBLE_SIZED", false , new OnClickListener() {
			public void onClick(View v) {
				// The tile scale follows the "KEY_B_MAP_DOUBLE_SIZED" preference, and the map is
				// repainted at once.
				MapContentZoom.setMapMultipleScale(Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false));
				A.getMapContent().repaint();
			}}));
		
		///////////////////////////////////////////
		// NAVIGATION ///////////////////////////// 
		///////////////////////////////////////////
		
		// NAVIGATE TO PLACE ///////////////////////////////////////////////////////////
		actions.put(ACTION_NAVIGATE_TO, new Action(Loc.get(R.string.menu_routes_to_place), Loc.get(R.string.menu_routes_to_place_desc), R.drawable.ic_routepoi, true, new OnClickListener() {
			public void onClick(View v) {
				// Navigation requires sound files. Without them, the dialog's confirm button runs
				// the update action and its second button only closes the dialog.
				if (RouteConfig.isSoundReady()) {
					Intent setupScreenIntent = new Intent(A.getMain(), GetLocation.class);
					
					setupScreenIntent.putExtra(String.valueOf(10120), true);
					setupScreenIntent.putExtra(String.valueOf(10121), true);
					setupScreenIntent.putExtra(String.valueOf(10104), false);
					// The chosen location comes back to main's onActivityResult under request code
					// 10009, with the three boolean extras keyed by the string form of their
					// numbers.
					A.getMain().startActivityForResult(setupScreenIntent, 10009);
				} else UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_no_sound_files_download, 
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							getAction(ACTION_SCREEN_UPDATE).doAction();
						} },
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						} });

			}}));
		
		actions.put(ACTION_NAVIGATE_TO_MAP_CENTER, new Action(Loc.get(R.string.navigate_to), null, R.drawable.ic_routepoi, false, new OnClickListener() {
			public void onClick(View v) {
				// Same sound-file check as above, but this skips the location chooser and plans
				// straight to the last map centre.
				if (RouteConfig.isSoundReady()) {
					Waypoint wpt = new Waypoint(Loc.get(R.string.map_center));
					// Uses the last centre point recorded by the map content and passes true as
					// the second argument, whereas ACTION_GUIDE_ON passes false.
					wpt.setLocation(A.getMapContent().getLastCenterPoint(), true);
					PlannerContent.setTypeToWaypoint(wpt, 10105);
					A.getMain().showRoutePlanDialogDirectPlan(wpt);
				} else UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_no_sound_files_download, 
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							getAction(ACTION_SCREEN_UPDATE).doAction();
						} },
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						} });
			}}));
		
		
		///////////////////////////////////////////
		// PLANNER ADDITIONAL ACTIONS ///////////// 
		///////////////////////////////////////////
		// ADD TO ROUTE PLANNER ////////////////////////////////////////////////////////
		actions.put(ACTION_NAVIGATION_ADD_TO_PLAN, new Action(Loc.get(R.string.add_to_plan), null, R.drawable.ic_poiwaypoint, true, new OnClickListener() {							
			// Adds the current map centre to the route planner with no confirmation.
			public void onClick(View v) {A.getPlannerContent().addCurrentMapCenter();}}));
		
	}
	
	/**
	 * Returns null for an id that is not in the table.
	 */
	public static Action getAction(int id) {
		return actions.get(id);
	}
	
	/**
	 * Compares names with equals, so it finds only the localized name fixed when the table was
	 * built. ACTION_SCREEN_UPDATE and ACTION_SCREEN_UPDATE_FIRST share the same name, so the
	 * enumeration order decides which of them is returned.
	 */
	public static Action getAction(String name) {
		Enumeration<Action> elements = actions.elements();
		while (elements.hasMoreElements()) {
			Action cur = elements.nextElement();
			if (cur.getName().equals(name)) return cur;
		}
		return null;
	}
	
	/**
	 * The id must be registered: for an unknown id cur is null, and the call fails with
	 * NullPointerException.
	 */
	public static DataInfo getActionAsDataInfo(int id) {
		Action cur = actions.get(id);
		return new DataInfo(cur.getName(), cur.getHint(), cur.getImgBitmap());
	}
	
	/**
	 * Same precondition as getActionAsDataInfo: an unknown id fails with NullPointerException.
	 */
	public static String getActionName(int id) {
		return actions.get(id).getName();
	}
	
	/**
	 * Puts a quick button back into its empty state: clicking it opens the action chooser for this
	 * slot, and the long-click listener is removed. The sentinel value makes saveActualState store
	 * -1 for this slot.
	 */
	public static void setMenuButtonToDefault(final int index, final MenuButton btn, final Activity activity) {
		btn.setButton(Loc.get(R.string.set), Images.getImageD(R.drawable.ic_add), null);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActionForButton(index, btn, activity);
			}
		});
		btn.setOnLongClickListener(null);
		btn.quickActionValue = ACTION_ADD_BUTTON;
	}
	
	public static void setActionForButton(final int index, final MenuButton btn, final Activity activity) {
		// fill the list
		final ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		// Only actions whose isVisibleInAddAction returns true are offered. The key is stored in
		// each DataInfo so the chosen row can be mapped back to its action.
		Enumeration<Integer> elements = actions.keys();
		while(elements.hasMoreElements()) {
			final int key = elements.nextElement();
			Action cur = actions.get(key);
			if (cur.isVisibleInAddAction()) data.add(new DataInfo(key, cur.getName(), "", cur.getImgBitmap()));
		}
		// sort the list
		Collections.sort(data, new Comparator<DataInfo>() {
			@Override
			public int compare(DataInfo d0, DataInfo d1) {
				return d0.getId() - d1.getId();
			}});
		IconedListAdapter list = new IconedListAdapter(activity, data, null, true);
		list.setTextView02Visible(0, true); 
		list.setTextView02NumberOfLines(1);
		AlertDialog ad = new AlertDialog.Builder(activity).setTitle(Loc.get(R.string.select_action)) 
				.setAdapter(list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is a row index into the sorted list, and it is turned back into an
						// action id here.
						final int id = data.get(which).getId();
						actions.get(id).setToLeftQuickMenuButton(index, btn, activity);
						btn.quickActionValue = id;
						// Stores the whole panel, not just this button, so the string matches
						// every button's current quickActionValue.
						saveActualState();
						ManagerNotify.toastShortMessage(R.string.qei_you_can_remove_button_by_long_click);
				}})
				.setNeutralButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
				}}).create();
		ad.setOwnerActivity(activity);
		// The dialog can also be dismissed with back or a tap outside, with the same effect as
		// cancel.
		ad.setCancelable(true);
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
	/**
	 * Writes every child's quickActionValue, in order, followed by a space, for example "30090
	 * 10010 -1 " for three buttons with the last one empty. Every child of the panel must be a
	 * MenuButton, or the cast fails; an empty panel stores "".
	 */
	public static void saveActualState() {
		String data = "";
		final LinearLayout leftMenuContent = A.getMain().leftMenuContent;
		for (int i = 0; i < leftMenuContent.getChildCount(); i++) {
			data += ((MenuButton)leftMenuContent.getChildAt(i)).quickActionValue + " ";
		}
		Settings.setPrefString("KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", data);
		
	}
	
	public static void restoreActualState(Activity activity) {
		try {
			// Without a stored value, the default is the navigate-to action followed by
			// geocaching, which gives "30090 10010".
			String data = Settings.getPrefString("KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", 
					ACTION_NAVIGATE_TO + " " + ACTION_SERVICE_GEOCACHING);
			Logger.d(TAG, "restoreActualState(" + activity + "), data:" + data);
			// StringTokenizer splits on whitespace, so the trailing space written by
			// saveActualState yields no extra token.
			StringTokenizer tok = new StringTokenizer(data);
			ArrayList<Integer> buttons = new ArrayList<Integer>();
			while (tok.hasMoreTokens()) {
				String strNum = tok.nextToken().trim();
				try {
					int number = Integer.parseInt(strNum);
					buttons.add(number);
				} catch (Exception e) {
					// A token that does not parse, for example "x", still takes its slot as an
					// empty button, so later buttons keep their positions.
					buttons.add(ACTION_ADD_BUTTON); 
				}
			}
			final LinearLayout leftMenuContent = A.getMain().leftMenuContent;
			for (int i = 0; i < leftMenuContent.getChildCount(); i++) {
				MenuButton btn = (MenuButton)leftMenuContent.getChildAt(i);
				// Buttons beyond the stored count become empty buttons. With "30090 10010" and
				// four buttons, slots 2 and 3 get the default.
				int value = i < buttons.size() ? buttons.get(i).intValue() : ACTION_ADD_BUTTON;
				if (value == ACTION_ADD_BUTTON) {
					setMenuButtonToDefault(i, btn, activity);
				} else {
					Action action = actions.get(value);
					// An id missing from the table leaves that button as it was, and
					// quickActionValue is not changed.
					if (action != null) {
						action.setToLeftQuickMenuButton(i, btn, activity);
						btn.quickActionValue = value; 
					}
				}
			}
		} catch (Exception e) { Logger.e(TAG, "restoreActualState(" + activity + ") , data:" + Settings.getPrefString("KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", ""), e); }
	}
}
