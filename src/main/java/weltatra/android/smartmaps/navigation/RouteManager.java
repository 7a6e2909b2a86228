/*
 * Computes a route through a track's waypoints, either offline with the PathUtil library when the
 * route file exists or online through an HTTP request, and turns the result into the shared
 * actualRoute. The compute step hands its result to routeComputed, which, depending on the
 * afterParse code, shows the itinerary, starts navigation or restarts it. Starting navigation
 * saves the current map and sensor preferences into the static l* fields and applies
 * navigation-mode preferences; stopping restores them, guarded by savedLocator so the restore runs
 * once per save. A polling thread can wait for a location fix before routing from the current
 * position to a target waypoint.
 */
package weltatra.android.smartmaps.navigation;

import android.content.DialogInterface;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.AGpsEnable;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.geometry.Point2D;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

import org.velsatia.pathutil.PathUtil;

public class RouteManager {

	private static final String TAG = "RouteManager";

	/**
	 * Route currently shown or navigated; replaced only by routeComputed or initializeRoute and
	 * set to null by destroyNavigation.
	 */
	public static Route actualRoute;
	private static boolean lMinimizedTopPanel;
	private static boolean lMinimizedLeftMenu;
	/**
	 * True between setNavigationSettings and the next setLocatorSettings; the l* fields below are
	 * meaningful only while it is set.
	 */
	private static boolean savedLocator;
	private static boolean lPlasticMode;
	private static boolean lRotation;
	private static boolean lCourse;
	private static boolean lCenter;
	private static boolean lGps;
	private static boolean lDoubleSized;
	private static boolean lDigitalCompass;

	/**
	 * Chooses what routeComputed does after a successful parse: show the itinerary, start
	 * navigation, or swap the route into a running navigation.
	 */
	private static final int AFTER_PARSE_ITIRINARY = 0, AFTER_PARSE_START = 1, AFTER_PARSE_RESTART = 2;
	/**
	 * Sentinel for "no heading"; transformAzimuth keeps it unchanged so both compute paths can
	 * test for it.
	 */
	private static final float NO_AZIMUTH = Float.MAX_VALUE;
	/**
	 * Set while an offline or online computation is in flight and cleared when it finishes or
	 * fails.
	 */
	private static boolean computing = false;
	
	/**
	 * The waiting loop keeps running only while this field still refers to its own thread;
	 * volatile makes a cancel from another thread visible to the loop.
	 */
	private static volatile Thread computeDelayedThread = null;

	public static boolean isComputing() {
		return computing;
	}
	
	/**
	 * True from computeToPointDelayed until cancelComputeToPointDelayed clears the thread
	 * reference.
	 */
	public static boolean isComputeToPointDelayedEnable() {
		return computeDelayedThread != null;
	}
	
	/**
	 * Replaces the middle layout's contents with a waiting button whose click cancels the pending
	 * computation, and asks the user to enable GPS; the dialog callback is empty because the
	 * waiting thread detects the fix by polling.
	 */
	public static void setMainScreenToComputeToPointDelayed() {
		A.getMain().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final LinearLayout layoutMiddle = 
						(LinearLayout) A.getMain().findViewById(R.id.linear_layout_middle);
				layoutMiddle.removeAllViews();
				layoutMiddle.setGravity(Gravity.CENTER);
				// draw disabling button
				MenuButton button = new MenuButton(A.getMain(), 1);
				button.setImageTop(Images.getImageD(R.drawable.ic_gps));
				button.setText(Loc.get(R.string.waiting_for_gps));
				button.initialize();
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// disable navigation
						RouteManager.cancelComputeToPointDelayed();
						layoutMiddle.removeAllViews();
					}
				});
				layoutMiddle.addView(button, LayoutParams.WRAP_CONTENT, MenuButton.ROW_HEIGHT);
				// show dialog
				ManagerNotify.showEnableGpsDialog(A.getMain(), new AGpsEnable() {
					@Override
					public void afterGpsEnabled() {
					}
				});
			}
		});
	}
	
	private static void clearMainScreenToComputeToPointDelayed() {
		A.getMain().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((LinearLayout) A.getMain().findViewById(R.id.linear_layout_middle)).removeAllViews();
			}
		});
	}
	
	/**
	 * Clearing the reference is enough to stop the waiting thread: it exits at its next loop
	 * check, at most about one second later.
	 */
	public static void cancelComputeToPointDelayed() {
		computeDelayedThread = null;
		clearMainScreenToComputeToPointDelayed();
	}
	
	/**
	 * Polls once a second for a GPS or network fix, then builds a two-point track from the current
	 * location to wptEnd and starts routing with navigation start; calling it again replaces the
	 * reference, so the older thread ends at its next check.
	 */
	public static void computeToPointDelayed(final int criterium, final Waypoint wptEnd) {
		computeDelayedThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					setMainScreenToComputeToPointDelayed();
					// Exits when cancelled or when this thread has been superseded by a newer
					// call.
					while(Thread.currentThread() == computeDelayedThread) {
						if (A.getLocationState().isActualLocationHardwareGpsFixed() ||
								A.getLocationState().isActualLocationHardwareNetwork()) {
							final Track track = new Track();
							final Location locStart = A.getLocationState().getLocation();
							// The start waypoint is named by its formatted latitude and longitude
							// joined with a semicolon.
							final Waypoint wptStart = new Waypoint(Utils.formatLatitude(locStart.getLatitude()) +
									";" + Utils.formatLongitude(locStart.getLongitude()));
							wptStart.setLocation(locStart, true);
							wptStart.addParameter(String.valueOf(2), 4);
							track.addWaypoint(wptStart);
							track.addWaypoint(wptEnd);
							// start routing
							A.getMain().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Planner contents are replaced so they match the track being
									// routed.
									A.getPlannerContent().deleteAllItems();
									A.getPlannerContent().addItem(wptStart);
									A.getPlannerContent().addItem(wptEnd);
									// Clears the waiting button and the thread reference before
									// routing; the break below then ends the loop.
									cancelComputeToPointDelayed();
									compute(track, criterium, locStart.getBearing(), AFTER_PARSE_START);
								}
							});
							// Only one routing request is made per wait; the loop never retries
							// after a fix.
							break;
						} else {
							Thread.sleep(1000);
						}
					}
				} catch (Exception ex) {
					// An interrupted sleep or any other failure lands here and removes the waiting
					// button.
					Logger.e(TAG, "computeToPointDelayed()", ex);
					clearMainScreenToComputeToPointDelayed();
				}
			}
		});
		computeDelayedThread.start();
	}
	
	public static void computeTrack(int criterium, Track track) {
		compute(track, criterium, Float.MAX_VALUE, AFTER_PARSE_ITIRINARY);
	}

	/**
	 * A bearing of exactly 0 is treated as no heading, so the route is searched without a
	 * direction constraint.
	 */
	public static void recomputeNavigatedTrack(int criterium, Track track, float azimuth) {
		if (azimuth == 0.0f) 
			azimuth = Float.MAX_VALUE;
		compute(track, criterium, azimuth, AFTER_PARSE_RESTART);
	}

	/**
	 * Needs at least two planner waypoints; aero mode is stopped first, with a toast telling the
	 * user it was deactivated.
	 */
	public static void computePlanner(int criterium) {
		Track track = A.getPlannerContent().getTrack();
		if (Settings.getPrefBoolean("VALUE_AERO_MODE", false)) {
			A.getMain().stopAeroMode();
			ManagerNotify.toastLongMessage(R.string.pref_deactivation_aero);
		}
		if (track == null || track.getWaypoints().size() < 2) {
			ManagerNotify.toastRoutingProblem();
		} else {
			compute(track, criterium, Float.MAX_VALUE, AFTER_PARSE_ITIRINARY);
		}
	}

	/**
	 * Converts the bearing once, then picks the path: offline on a worker thread when the
	 * navigator is activated, or when aero is activated and criterium is 45, and the route file
	 * exists; with no route file the user may run action 20090 or fall back to the online request
	 * after agreeing to the network warning; otherwise the online request follows the same
	 * warning.
	 */
	private static void compute(final Track track, final int criterium, float azimuth, final int afterParse) {
		final float newAzimuth = transformAzimuth(azimuth);
		final UtilsPS ups = A.getUtilsPS();
		if (ups.isNavigatorActivated() || (ups.isAeroActivated() &&
				criterium == 45)) {
			if (PathUtil.getRouteFile().exists()) {
				A.getMain().showProgressDialogRouteCompute();
				// Raised before the worker starts and cleared in its finally block, so a thrown
				// exception also resets it.
				computing = true;
				new Thread(new Runnable() {
					public void run() {
						try {
							computeOffline(track, criterium, newAzimuth, afterParse);
						} catch (Exception ex) {
							// Failures inside computeOffline, including a non-numeric speed ratio
							// preference, close the progress dialog here.
							Logger.e(TAG, "computeOffline()", ex);
							A.getMain().destroyProgressDialog();
						} finally {
							computing = false;
						}
					}
				}).start();
			} else {
				UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_no_routing_file_download,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActionsMan.getAction(20090).doAction();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ManagerNotify.showNetRequiredWarning(Settings.getCurrentActivity(), 
										"KEY_B_SHOW_NET_WARNING_NAVIGATE_AGREED", new AAfterClickCall() {
									@Override
									public void onClick() {
										computeNetAllowed(track, criterium, newAzimuth, afterParse);
									}
								});
							}
						});
			}
		} else {
			ManagerNotify.showNetRequiredWarning(
					Settings.getCurrentActivity(),
					"KEY_B_SHOW_NET_WARNING_NAVIGATE_AGREED", 
					new AAfterClickCall() {
				@Override
				public void onClick() {
					computeNetAllowed(track, criterium, newAzimuth, afterParse);
				}
			});
		}
	}

	/**
	 * Runs on the worker thread started by compute; each exit path removes the PathUtil session
	 * where one was created and closes the progress dialog.
	 */
	private static void computeOffline(Track track, int criterium, float azimuth,
			int afterParse) {
		Logger.d(TAG, "computeOffline(" + criterium + ", " + azimuth + ", " + afterParse + ")");

		PathUtil pu = PathUtil.getInstance();
		byte[] result = null;
		if( pu == null){
			// cannot get instance
			ManagerNotify.toastUnknownProblem();
			A.getMain().destroyProgressDialog();
			return;
		}
		// Creates the session that the destinations and search below use; pu.remove() ends it.
		pu.create();
		// lets add destinations
		Vector<Waypoint> waypoints = track.getWaypoints();
		for (int i = 0; i < waypoints.size(); i++) {
			Waypoint wp = waypoints.get(i);
			// Waypoints are projected from geographic coordinates into map coordinates before
			// being passed to the library as integers.
			Point2D.Double point = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, wp.getLocation());
			// A longitude above 500 cannot be degrees, so the stored pair is used unchanged as map
			// coordinates instead of the projected point.
			if (wp.getLocation().getLongitude() > 500) {
				point.setLocation(wp.getLocation().getLatitude(), wp.getLocation().getLongitude());
			}
			// Criterium 45 adds every point as a direct destination and sets the average speed
			// from the speed ratio preference, default 150.
			if (45 == criterium) {
				pu.addDestinationDirect((int) point.x, (int) point.y);
				int ratio = Integer.parseInt(Settings.getPrefString("VALUE_AERO_SPEED_RATIO", "150"));
				pu.setAverageSpeed(ratio);
			} else if (!wp.isChecked && UtilsPS.isLicenced() && Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false)){
				pu.addDestinationDirect((int) point.x, (int) point.y);
			} else {
				pu.addDestination((int) point.x, (int) point.y);
			}
			// Destination i is renamed DEST_i, so for three waypoints the names are DEST_0, DEST_1
			// and DEST_2.
			pu.renameDestination(i, "DEST_" + i);
		}
		long st = System.currentTimeMillis();
		// getParameter turns the road preferences into 0 or 1, which the library combines with the
		// criterium into its own criterium code.
		int parameter = getParameter(criterium);
		int cr = pu.getMatousCriteriumServer(criterium, parameter );
		// -1 means the library has no mode for this combination, so no search is made.
		if (cr == -1) {
			// something went wrong
			ManagerNotify.toastLongMessage("Current type of compute (criterium), not possible!");
			pu.remove();
			A.getMain().destroyProgressDialog();
			return;
		}

		// and do the search with requested criterium
		if (azimuth != NO_AZIMUTH) {
			// With a heading the search is constrained to start in that direction and the
			// itinerary is read without checking a success flag.
			pu.searchInDirectionAzimuth(cr, (int) azimuth, -1);
			result = pu.getItineraryMatousXML();
		} else {
			// Without a heading, a failed search leaves result null and shows a routing problem
			// toast before parsing continues.
			if (pu.search(cr)) {
				result = pu.getItineraryMatousXML();
			} else {
				ManagerNotify.toastRoutingProblem();	
			}
		}
		// Measures only the library search and the itinerary read; parsing is timed separately
		// below.
		long compute_time = System.currentTimeMillis() - st;

		FileSystem.saveBytes(FileSystem.ROOT + "route_test.xml", result);
		
		// The true flag is passed for library output; the online path passes false for server
		// output.
		Route newRoute = Route.parseRoutingData(result, true);
		routeComputed(newRoute, afterParse);
		// and lets destroy it
		pu.remove();
		A.getMain().destroyProgressDialog();

		if (!Const.STATE_RELEASE) {
			// Everything after the search is counted as parse time, including saving the file and
			// routeComputed.
			long parse = System.currentTimeMillis() - st - compute_time;
			ManagerNotify.toastLongMessage("Computed times:\n\nrouting (lib): " + ((double) compute_time) / 1000d + "s\nparsing (java): " + ((double) (parse)) / 1000d + "s");
		}
		ManagerNotify.toastLongMessage(Loc.get(R.string.computed_time) + ": " + ((double) compute_time) / 1000d + "s");

	}

	/**
	 * Returns 1 when the relevant preference is on: paid roads for car criteria, the first-road
	 * option for cycle criteria; every other criterium gets 0.
	 */
	private static int getParameter(int crit) {
		boolean parameter = false;
		if (Route.isRouteCar(crit)) {
			parameter = Settings.getPrefBoolean("KEY_B_ROUTE_USE_PAYED_ROADS", true); 
	    } else if (Route.isRouteCycle(crit)) {
	    	parameter = Settings.getPrefBoolean("KEY_B_ROUTE_USE_FIRST_ROAD", true);
	    } else {
	    	parameter = false;
	    }
		return parameter ? 1 : 0;
	}

	/**
	 * Sends the route request to the server and handles the reply asynchronously in the
	 * HttpReceiver; the progress dialog stays open until that reply arrives.
	 */
	private static void computeNetAllowed(final Track track, final int criterium, float azimuth, final int afterParse) {
		A.getMain().showProgressDialogRouteCompute();

		Vector<Waypoint> waypoints = track.getWaypoints();

		Hashtable<String, String> subHeaders = new Hashtable<String, String>();
		StringBuffer params = new StringBuffer("");

		// The heading, when present, goes first; both branches then add the crit and coord
		// parameters.
		if (azimuth != NO_AZIMUTH) {
			params.append("azimuth=");
			params.append(String.valueOf(azimuth));
			params.append("&crit=");
			// For example criterium 3 with parameter 1 sends crit=CAR_FASTEST_PAYED.
			params.append(getParamString(criterium, getParameter(criterium)));
			params.append("&coord=");
		} else {
			params.append("&crit=");
			params.append(getParamString(criterium, getParameter(criterium)));
			params.append("&coord=");
		}
		
        // Each waypoint adds longitude then latitude, each followed by a semicolon, so the list
        // ends with a trailing semicolon.
        for (Waypoint wp : waypoints) {
        	// A longitude above 300 marks stored map coordinates, which are sent in stored order,
        	// latitude then longitude.
        	if (wp.getLocation().getLongitude() > 300) {
        		params.append(String.valueOf(wp.getLocation().getLatitude()));
        		params.append(";");
        		params.append(String.valueOf(wp.getLocation().getLongitude()));
        		params.append(";");
        	} else {
    			params.append(String.valueOf(wp.getLon()));
    			params.append(";");
    			params.append(String.valueOf(wp.getLat()));
    			params.append(";");
        	}
		}
		
        
        // Only criterium 45 sends the speed ratio preference, again with a trailing semicolon.
        if (criterium== 45){
        	params.append("&value="+Settings.getPrefString("VALUE_AERO_SPEED_RATIO", "150")+";");
        }

		HttpRequest request = new HttpRequest(
				0,
				0,
				"http://routing.example/bridge/newbridge.php?" + params,
				subHeaders, 
				new HttpReceiver() {
					public void receiveData(HttpRequest httpRequest) {
						// A 404 response shows a fixed information dialog instead of parsing
						// anything.
						if (httpRequest.getResponseCode() == 404){
							UtilsGUI.showDialogInfo(Settings.getCurrentActivity(), "Děkujeme za váš zájem o testování, veřejné testování již bylo ukončeno a je možné zakoupit produkt TrasaPro na www.trasapro.example");
						} else {
							if (httpRequest.getResponseData() == null) {
								ManagerNotify.toastInternetProblem();
							} else {
								Route newRoute = Route.parseRoutingData(
										httpRequest.getResponseData(),
										false);
								routeComputed(newRoute, afterParse);
							}
						}
						
						// The flag and the progress dialog are cleared in the callback on every
						// response branch.
						computing = false;
						A.getMain().destroyProgressDialog();
					}
				});

		HttpConnection httpConnection = new HttpConnection();
		httpConnection.executeHttpRequest(request);
		// Raised after the request is handed to HttpConnection; the receiver above clears it.
		computing = true;
	}

	/**
	 * A route needs more than one crossing to count as usable; any other result, including null,
	 * drops the current navigation and route and shows a failure toast.
	 */
	private static void routeComputed(Route newRoute, int afterParse) {
		if (newRoute != null && newRoute.getCrossings().size() > 1) {
			// Restarting keeps the running navigation and only swaps the route; the other modes
			// clear the old route and navigation first so that the old map item is removed.
			if (afterParse != AFTER_PARSE_RESTART) {
				destroyNavigation(false);
			}
			actualRoute = newRoute;
			actualRoute.showOnMap();
			if (afterParse == AFTER_PARSE_ITIRINARY) {
				// Action 20110 is run for the itinerary case.
				ActionsMan.getAction(20110).doAction();
			} else if (afterParse == AFTER_PARSE_START) {
				startNavigation();
			} else if (afterParse == AFTER_PARSE_RESTART) {
				restartNavigation();
			}
		} else {
			// starting new position listener
			destroyNavigation(false);
			// showing toast that navigation not ready
			ManagerNotify.toastLongMessage(R.string.process_unsuccessful);
		}
	}

	// ********************************************
	// ********** INITIALIZATION SECTION **********
	// ********************************************

	public static void initializeRoute() {
		// Loads the default temporary route file.
		initializeRoute(RouteConfig.TEMP_ROUTE_FILE);
	}

	/**
	 * Parses on the UI thread: a path ending in "rte" is read whole as text and parsed like
	 * library output, any other path is loaded through Route.initializeRouteFromFile.
	 */
	public static void initializeRoute(final String path) {
		A.getMain().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Route route = null;
				if (path.endsWith("rte")){
					StringBuffer sb = new StringBuffer("");
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(path);
						InputStreamReader isr = new InputStreamReader(fis);
						char[] buf = new char[1024];
						int read;
						while ((read = isr.read(buf))!=-1){
							sb.append(buf, 0, read);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						Utils.closeStream(fis);
					}
					route = Route.parseRoutingData(new String(sb).getBytes(), true);
				} else {
					route = Route.initializeRouteFromFile(path);
				}
				// A failed load leaves the previous actualRoute in place.
				if (route != null) {
					actualRoute = route;
					// try to show navigation
					actualRoute.showOnMap();
				}
			}
		});
	}

	// ***************************************
	// ********** NAVIGATION SECTION *********
	// ***************************************

	public static void startNavigation() {
		// Needs a route with at least two points and a main activity; otherwise the internet
		// problem toast is shown.
		if (actualRoute == null || actualRoute.getPoints().size() < 2 ||
				A.getMain() == null) {
			ManagerNotify.toastInternetProblem();
			return;
		}

		Logger.d(TAG, "startNavigation!!");
		A.getMain().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				A.getNavigationContent().navigationStart(actualRoute);
				A.getMain().setMode(1);
				// Saves the user's map settings before overriding them; stopSimulation later
				// restores them through setLocatorSettings.
				RouteManager.setNavigationSettings();
				RouteConfig.playSound("navigation ready");
			}
		});
	}

	public static void startSimulation() {
		if (actualRoute == null || actualRoute.getPoints().size() < 2) {
			return;
		}

		// simulating on the start of the route
		A.getMapContent().centerMap(((VectorUnit) actualRoute.getPoints().get(0)).getLocation());

		// set into simulation mode
		A.getLocationState().setSimulating(true);

		// start navigation
		startNavigation();
		// Runs on the calling thread right after the navigation start has been posted to the UI
		// thread.
		actualRoute.startSimulating();
	}

	private static void restartNavigation() {
		if (actualRoute == null || actualRoute.getPoints().size() < 2) {
			return;
		}
		
		// Unlike startNavigation, this leaves the mode and the saved settings as they are.
		A.getNavigationContent().navigationStart(actualRoute);
		RouteConfig.playSound("route recomputed");
	}

	/**
	 * Ends any navigation, not only simulation: clears simulation mode, stops navigation, switches
	 * to mode 0 and restores the saved locator settings.
	 */
	public static void stopSimulation() {
		A.getMain().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				A.getLocationState().setSimulating(false);
				A.getNavigationContent().navigationStop();
				A.getMain().setMode(0);
				RouteManager.setLocatorSettings();
				if (actualRoute != null) {
					actualRoute.stopSimulating();
				}
			}
		});
	}

	/**
	 * Stops navigation, removes the route's map item and clears actualRoute; with destroyFile true
	 * the temporary route file is deleted too.
	 */
	public static void destroyNavigation(boolean destroyFile) {
		// stop simulation if active
		stopSimulation();

		// remove all route items
		if (actualRoute != null) {
			A.getMapItemManager().removeItem("mapRouteItem");
			actualRoute = null;
		}
		// but also remove temp file if desired
		if (destroyFile) {
			File routeFile = new File(RouteConfig.TEMP_ROUTE_FILE);
			if (routeFile.exists()) {
				routeFile.delete();
			}
		}
	}

	// *******************************************
	// ********** ENABLING/DISABLING *************
	// *******************************************

	private static void setLocatorSettings() {
		// Without a previous setNavigationSettings there is nothing to restore, so repeated stops
		// do nothing.
		if (!savedLocator) {
			return;
		}

		// set plasic mode if needed
		if (lPlasticMode != Settings.getPrefBoolean("KEY_B_MAP_PLASTIC_MODE", false)) {
			// Each action below is run when the saved value differs from the current preference,
			// bringing the map back to how it was before navigation.
			ActionsMan.getAction(30080).doAction();
		}
		// set rotation
		if (lRotation != Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false) || 
				(Settings.getPrefBoolean("VALUE_AERO_ROTATION", false) && Settings.getPrefBoolean("VALUE_AERO_MODE", false))) {
			// Rotation is also reset when both the aero rotation and aero mode preferences are on,
			// even if the saved value matches.
			ActionsMan.getAction(30030).doAction();
		}
		// set course
		if (lCourse != Settings.getPrefBoolean("KEY_B_MAP_SHOW_COURSE_ENABLED", true)) {
			ActionsMan.getAction(30040).doAction();
		}
		// set center
		if (lCenter) {
			A.getMapContent().enableCenteringForce();
		} else {
			A.getMapContent().disableCenteringForce();
		}
		// set GPS
		if (lGps != A.getLocationState().isActualLocationHardwareGps() && 
				A.getMain().isInitialized()) {
			if (lGps) {
				A.getLocationState().setGpsOn();
			} else {
				A.getLocationState().setGpsOff();
			}
		}
		if (lDigitalCompass != Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true)) {
			// Puts the compass preference back to its saved value and lets the rotator re-register
			// its sensors.
			Settings.setPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", lDigitalCompass);
			A.getRotator().manageSensors();
		}
		//If default scale in setting different to scale when start navigation
		if (lDoubleSized != Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false)) {
			//Set scale  from menu item
			MapContentZoom.setMapMultipleScale(lDoubleSized);
			A.getMapContent().repaint();
		}

		// Marks the saved state as used so the next restore is skipped until navigation starts
		// again.
		savedLocator = false;
	}

	/**
	 * Records the current plastic mode, compass, course, rotation, centering, GPS and double-size
	 * states, then applies the navigation-mode preferences; setLocatorSettings compares against
	 * these saved values.
	 */
	private static void setNavigationSettings() {
		// get navigation mode
		lPlasticMode = Settings.getPrefBoolean("KEY_B_MAP_PLASTIC_MODE", false);
		// get default settings
		boolean lmenu1 = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_3D", false);
		if (lPlasticMode != lmenu1) {
			ActionsMan.getAction(30080).doAction();
		}
		// compass
		lDigitalCompass = Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true);
		// The hardware compass is switched off for navigation and switched back on by
		// setLocatorSettings if it was on.
		if (lDigitalCompass){
			Settings.setPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", false);
			A.getRotator().manageSensors();
		}
		
		lCourse = Settings.getPrefBoolean("KEY_B_MAP_SHOW_COURSE_ENABLED", true);
		lRotation = Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false);
		lmenu1 = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_ROTATION", true);
		if (lmenu1 != Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false)) {
			ActionsMan.getAction(30030).doAction();
		}
		// center
		lCenter = Settings.getPrefBoolean("KEY_B_MAP_CENTERING", true);
		lmenu1 = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_CENTER", true);
		if (lmenu1) {
			A.getMapContent().enableCenteringForce();
		} else {
			A.getMapContent().disableCenteringForce();
		}
		// gps
		lGps = A.getLocationState().isActuallyHardwareGpsOn();
		lmenu1 = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_GPS", true);
		// GPS is only ever turned on here, never off, even when the navigation GPS preference is
		// off.
		if (lGps != lmenu1 && lmenu1) {
			A.getLocationState().setGpsOn();
		}
				
		//If default scale in setting different to scale when start navigation
		lDoubleSized = Settings.getPrefBoolean("KEY_B_MAP_DOUBLE_SIZED", false);
		lmenu1 = Settings.getPrefBoolean("KEY_B_NAVIGATION_MODE_DOUBLE_RESOLUTION", false);
		if (lDoubleSized != lmenu1) {
			//Set scale  from menu item
			MapContentZoom.setMapMultipleScale(lmenu1);
			A.getMapContent().repaint();
		}
		
		// Enables the single restore in setLocatorSettings.
		savedLocator = true;
	}

	/**
	 * Maps a criterium and the 0 or 1 from getParameter to the server's crit name; criteria 21,
	 * 22, 41, 43 and 45 ignore the parameter, and an unmatched pair such as crit 3 with param 2
	 * returns an empty string.
	 */
	private static String getParamString(int crit, int param){
		String sparam = "";
	
		if ( crit == 3 &&  param == 0){
			sparam = "CAR_FASTEST_NOTPAYED";
		} else if ( crit == 3 &&  param == 1){
			sparam = "CAR_FASTEST_PAYED";
		} else if ( crit == 4 &&  param == 1){
			sparam = "CAR_ECONOMICAL_PAYED";
		} else if ( crit == 4 &&  param == 0){
			sparam = "CAR_ECONOMICAL_NOTPAYED";
		} else if ( crit == 1 &&  param == 1){
			sparam = "CAR_SHORTEST_PAYED";
		} else if ( crit == 1 &&  param == 0){
			sparam = "CAR_SHORTEST_NOTPAYED";
		} else if ( crit == 21 ){
			sparam = "TOURIST_SHORTEST";
		} else if ( crit == 22 ){
			sparam = "TOURIST_TOURIST"; 
		} else if ( crit == 11 &&  param == 0){
			sparam = "CYCLIST_LOW_NOFIRST";
		} else if ( crit == 11 &&  param == 1){
			sparam = "CYCLIST_LOW_FISRST"; 
		} else if ( crit == 13 &&  param == 0 ){
			sparam = "CYCLIST_HIGH_NOFIRST";
		} else if ( crit == 13 &&  param == 1){
			sparam = "CYCLIST_HIGH_FIRST"; 
		} else if ( crit == 17 &&  param == 0){
			sparam = "CYCLIST_ROAD_NOFIRST";
		} else if ( crit == 17 &&  param == 1){
			sparam = "CYCLIST_ROAD_FIRST"; 
		} else if ( crit == 18 &&  param == 0 ){
			sparam = "CYCLIST_TRANSPORT_NOFIRS";
		} else if ( crit == 18 &&  param == 1){
			sparam = "CYCLIST_TRANSPORT_FIRST"; 
		} else if ( crit == 43 ){
			sparam = "WATER"; 
		} else if ( crit == 41 ){
			sparam = "SKI"; 
		} else if ( crit == 45 ){
			sparam = "AIR";
		}
		return sparam;

	}

	// ****************************************************
	// ********** AZIMUTH CONVERSION METHODS **************
	// ****************************************************

	private static float transformAzimuth(float azimuth) {
		// Turns a compass bearing into the angle counterclockwise from east, that is 450 minus the
		// bearing reduced to 0 to 360: bearing 30 gives 60, 90 gives 0, 180 gives 270, 270 gives
		// 180; the no-heading sentinel passes through unchanged.
		if (azimuth == Float.MAX_VALUE) {
			return Float.MAX_VALUE;
		} else if (azimuth <= 90.0f) {
			return 90.0f - azimuth;
		} else {
			return 90.0f + (360.0f - azimuth);
		}
	}
}
