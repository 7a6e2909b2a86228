/*
 * Follows a device along a precomputed Route. The constructor turns the route into its point list
 * and segment lengths. Each location passed to actualizeState picks the current segment through
 * getIdealVector, then derives the current and next path and crossing, distances and times, voice
 * prompts, whether the user is snapped to the route, and automatic zoom. When the user drifts
 * away, recomputeTrack throttles requests and doRecompute sends a new track, from the current
 * location through the remaining destinations, to RouteManager. The public result fields are
 * cleared and refilled on each actualizeState call.
 */
package weltatra.android.smartmaps.navigation;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.geoData.route.RouteCrossing;
import weltatra.android.smartmaps.geoData.route.RouteDestination;
import weltatra.android.smartmaps.geoData.route.RoutePath;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.audio.AudioPlayService;
import weltatra.android.smartmaps.utils.geometry.VectorResult;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;
import weltatra.android.smartmaps.utils.geometry.VectorUtils;

public class RouteGuide {

	private final static String TAG = "RouteGuide";

	/**
	 * Held by actualizeState, getActualTargetPoint and getNearestPointOnRoute; recomputeTrack
	 * takes no lock itself but is reached from inside actualizeState while the lock is held.
	 */
	private Object lock = new Object();
	protected Route route;
	// ===== waypoint route
	private int actualWaypoint = -1;
	/**
	 * Index of the final route point, or -1 when the route has no points; actualizeState does
	 * nothing in that case.
	 */
	private int lastWaypoint = -1;
	/**
	 * A single instance reused for every update, so callers of getNearestPointOnRoute hold an
	 * object that later updates overwrite.
	 */
	private Location nearestPointOnRoute = new Location("RouteGuide");
	// ===== routeDist
	private ArrayList<VectorUnit> vectors;
	/**
	 * routeDist[i] is the distance from point i to point i+1, so it has one entry fewer than the
	 * point list.
	 */
	private double[] routeDist;

	private static Location lastLoc;
	/**
	 * Static, so this recompute baseline is shared by every RouteGuide instance rather than kept
	 * per route.
	 */
	private static double lastDistanceToFirstRouteCrossing;
	private long lastOutOfTrackSound;

	/**
	 * Set once the end-of-navigation question is shown and never cleared, so the question appears
	 * at most once per guide.
	 */
	private boolean questionEnd = false;

	/**
	 * Returns the route point at actualWaypoint as a new Waypoint named after its index, or null
	 * before any point exists.
	 */
	public Waypoint getActualTargetPoint() {
		synchronized (lock) {
			if (actualWaypoint == -1) {
				return null;
			}

			Waypoint w = new Waypoint("Route " + actualWaypoint);
			w.setLocation(vectors.get(actualWaypoint).getLocation(), true);
			return w;
		}
	}

	/**
	 * Copies only latitude, longitude and bearing into the reused location, leaving its other
	 * values from earlier updates.
	 */
	private void setNearestPointOnRoute(Location location, float bearing) {
		nearestPointOnRoute.setLatitude(location.getLatitude());
		nearestPointOnRoute.setLongitude(location.getLongitude());
		nearestPointOnRoute.setBearing(bearing);
	}

	public Location getNearestPointOnRoute() {
		synchronized (lock) {
			return nearestPointOnRoute;
		}
	}

	public boolean isSnappedToRoute() {
		return mSnappedToRoute;
	}

	// actual route guiding parameters *****************************
	/** current actual path */
	public RoutePath firstRoutePath;
	public RoutePath secondRoutePath;
	/** current actual crossing */
	public RouteCrossing firstRouteCrossing;
	public RouteCrossing secondRouteCrossing;
	/** distance to actual crossing from actual position */
	public double distanceToFirstRouteCrossing;
	/** distance from route start (int the path) */
	private double distanceFromStart;
	/** distance to route end */
	public double distanceToEnd;
	/** time to first crossing */
	public long timeToFirstRouteCrossing;
	/** time to route end */
	public long timeToEnd;
	/** time of arrive */
	public long timeArival;

	/**
	 * Is set to true, if we are on the dedicated route.
	 */
	private boolean mSnappedToRoute = false;

	/**
	 * Last recompute time
	 */
	private long lastRecompute = 0;


	/**
	 * With one point, actualWaypoint and lastWaypoint are both 0 and routeDist stays null; with
	 * none, both indexes stay -1.
	 */
	public RouteGuide(Route route) {
		this.route = route;

		this.vectors = route.getPoints();
		// set initial guiding parameters
		if (vectors.size() > 0) {
			actualWaypoint = 0;
			lastWaypoint = vectors.size() - 1;

			// compute distances
			if (lastWaypoint > 0) {
				routeDist = new double[lastWaypoint];
				for (int a = 0; a < lastWaypoint; a++) {
					routeDist[a] = UtilsGeo.distanceBetween(
							vectors.get(a).getLocation().getLatitude(), vectors
									.get(a).getLocation().getLongitude(),
							vectors.get(a + 1).getLocation().getLatitude(),
							vectors.get(a + 1).getLocation().getLongitude());
				}
			} else {
				routeDist = null;
			}
		}
	}

	/**
	 * Every time we have new location update, this method should be called
	 * 
	 * Main guiding engine
	 * 
	 * @param loc
	 *            new location
	 */
	public void actualizeState(Location loc) {
		synchronized (lock) {
			VectorResult vec;
			// Keeps the previous distance to the crossing so the out-of-path sound below can tell
			// whether the user is moving away from it.
			double distBackup = distanceToFirstRouteCrossing;
			this.firstRoutePath = null;
			this.secondRoutePath = null;
			this.firstRouteCrossing = null;
			this.secondRouteCrossing = null;
			this.distanceToFirstRouteCrossing = 0;
			this.distanceFromStart = 0;
			this.distanceToEnd = 0;
			this.timeToFirstRouteCrossing = 0;
			this.timeToEnd = 0;
			this.timeArival = 0;

			// if we dont have right point for route, skip actualization
			if (lastWaypoint == -1) {
				return;
			}

			// get actual vector to guide
			vec = getIdealVector(loc);
			if (vec != null) {
				// From here the chosen segment becomes the starting point for the next
				// getIdealVector scan, so the search only moves forward along the route.
				actualWaypoint = vec.waypointIndex;

				// Save the location where we are on the route.
				// If the waypoint index is zero, we are on the track vector between waypoint 0
				// and suplement point to match crossing
				if (actualWaypoint == 0) {
					// Position 0 means before the segment start, 1 within it (the projected point
					// in vec.result), and 2 past its end.
					setNearestPointOnRoute(vec.loc2, loc.getBearing());
				} else if (vec.position == 0) {
					setNearestPointOnRoute(vec.loc1, loc.getBearing());
				} else if (vec.position == 1) {
					setNearestPointOnRoute(vec.result, loc.getBearing());
				} else if (vec.position == 2) {
					setNearestPointOnRoute(vec.loc2, loc.getBearing());
				}

				// set actual path and crossing ids
				VectorUnit unit = vectors.get(actualWaypoint);
				if (unit.getBindedSecondary() != -1) {
					firstRoutePath = route.getPathById(unit.getBindedSecondary());
				}
				if (unit.getBindedPrimary() != -1) {
					firstRouteCrossing = route.getCrossingById(unit.getBindedPrimary());
				}

				// A point bound only to a path falls back to that path's next crossing.
				if (firstRoutePath != null && firstRouteCrossing == null) {
					firstRouteCrossing = firstRoutePath.crossNext;
				}

				// sometimes if there is problem on path not ended crossing or not beginning crossing
				if (firstRouteCrossing == null) {
					Logger.w(TAG, "WHAT??");
					// Returning here also skips the zoom, bottom panel update and repaint at the
					// end of this method.
					return;
				}

				secondRouteCrossing = firstRouteCrossing.crossNext;
				if (secondRouteCrossing != null) {
					secondRoutePath = secondRouteCrossing.pathBefore;
				}

				// compute aditional parameters
				// distance to target crossing
				distanceToFirstRouteCrossing = UtilsGeo.distanceBetween(
						vectors.get(actualWaypoint).getLocation().getLatitude(),
						vectors.get(actualWaypoint).getLocation().getLongitude(),
						loc.getLatitude(), loc.getLongitude());
				// Adds the straight distance to the current route point and then whole segment
				// lengths up to the point bound to the crossing. Example: at point 3 with the
				// crossing at point 5, the result is d(loc, p3) + routeDist[3] + routeDist[4]. The
				// loop also stops when it reaches the end of routeDist.
				for (int a = actualWaypoint; true; a++) {
					if (vectors.get(a).getBindedPrimary() == firstRouteCrossing.getUniqueId()) {
						// we found our crossing, end here
						break;
					}

					if (routeDist.length > a) {
						distanceToFirstRouteCrossing += routeDist[a];
					} else {
						break;
					}
				}

				if (firstRoutePath != null) {
					// distance
					distanceFromStart = firstRoutePath.getLengthA()
							- distanceToFirstRouteCrossing;
					distanceToEnd = route.getLength() - distanceFromStart;

					// time to arraival
					timeToFirstRouteCrossing = (long) (distanceToFirstRouteCrossing
							/ firstRoutePath.getLength() * firstRoutePath.getTime());
					timeToEnd = route.getTime() - firstRoutePath.getTimeA()
							+ timeToFirstRouteCrossing;
					timeArival = System.currentTimeMillis() + timeToEnd;
				} else {
					// distance
					distanceFromStart = 0;
					distanceToEnd = route.getLength() + distanceToFirstRouteCrossing;

					// time to arraival
					timeToFirstRouteCrossing = 0;
					timeToEnd = route.getTime();
					timeArival = System.currentTimeMillis() + timeToEnd;
				}

				// Prompts are skipped within 10 m of the crossing and whenever no path is known.
				if (firstRoutePath != null && firstRouteCrossing != null
						&& distanceToFirstRouteCrossing > 10) {
					// find sound for playing
					PlaceSound ps = firstRouteCrossing.getSoundForDistance(
							distanceToFirstRouteCrossing, loc.getSpeed());
					if (ps != null && ps.getSounds().length > 0) {
						StringBuffer sb = new StringBuffer();
						// Builds a semicolon-separated list of file paths, skipping sounds without
						// a file. Every entry is marked played, including those that are skipped.
						for (int a = 0; a < ps.getSounds().length; a++) {
							String sound = RouteConfig.getSoundFilePath(ps.getSounds()[a]);

							if (sound != null) {
								sb.append(sound);
								sb.append(";");
							}

							ps.setPlayed();
						}

						// now prepare whole command
						Intent i = new Intent(A.getMain(), AudioPlayService.class);
						i.putExtra("EXTRA_FILEPATHS", sb.toString());
						i.putExtra("EXTRA_DELETE_FILE", false);
						i.putExtra("EXTRA_PLAY_AS_NOTIFICATION", true);

						A.getMain().startService(i);
					}
				}

				boolean prevSnapped = mSnappedToRoute;
				double distToFirst = UtilsGeo.distanceBetween(loc, vec.loc2);
				boolean isFirstCrossing = firstRouteCrossing.getLocId() != null
						&& firstRouteCrossing.getLocId().equals("DEST_0");

				double distToLastRecWpt = UtilsGeo.distanceBetween(loc, vec.loc1);

				// Three cases: the user is farther than the limit from the segment line; the user
				// is near the line but beyond the segment's ends and away from both of them; or
				// the user is snapped. In both off-route cases the "out of path" sound plays only
				// if the user was not already snapped, at least 30 s have passed since the last
				// attempt, unplan mode is off, and the crossing distance grew since the previous
				// update. The 30 s timer restarts even when the sound is not played.
				if (vec.distActualNew > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE) {
					if (!mSnappedToRoute
							&& System.currentTimeMillis() - lastOutOfTrackSound > 30 * 1000) {
						if (!PlannerContent.isEnableUnplan()
								&& (distBackup - distanceToFirstRouteCrossing < 0)) {
							RouteConfig.playSound("out of path");
						}
						lastOutOfTrackSound = System.currentTimeMillis();
					}
					mSnappedToRoute = false;
				} else if (distToLastRecWpt > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE
						&& distToFirst > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE
						&& vec.position != 1
						&& vec.distActualNew < RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE) {
					if (!mSnappedToRoute
							&& System.currentTimeMillis() - lastOutOfTrackSound > 30 * 1000) {
						if (!PlannerContent.isEnableUnplan()
								&& distBackup - distanceToFirstRouteCrossing < 0) {
							RouteConfig.playSound("out of path");
						}
						lastOutOfTrackSound = System.currentTimeMillis();
					}
					mSnappedToRoute = false;
				} else {
					// Being snapped clears the sound timer and the recompute baseline, and points
					// the bearing along the segment instead of the device heading.
					lastOutOfTrackSound = 0;
					mSnappedToRoute = true;
					lastDistanceToFirstRouteCrossing = 0;

					nearestPointOnRoute.setBearing(vec.loc1.bearingTo(vec.loc2));
				}

				if (RouteConfig.SETTINGS_AUTOMATIC_RECOMPUTE && !PlannerContent.isEnableUnplan()) {
					boolean doRecompute = false;
					// A user who was snapped until now is rerouted at once. A user already off
					// route is rerouted only after moving more than three times the limit farther
					// from the crossing than the baseline; with a 50 m limit, that is more than
					// 150 m. Getting closer lowers the baseline and cancels the reroute.
					if (vec.distActualNew > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE) {

						if (!prevSnapped) {

							if (distanceToFirstRouteCrossing > lastDistanceToFirstRouteCrossing
									&& distanceToFirstRouteCrossing
											- lastDistanceToFirstRouteCrossing > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE * 3) {
								doRecompute = true;
							}
						} else {
							doRecompute = true;
						}

						if (distanceToFirstRouteCrossing < lastDistanceToFirstRouteCrossing) {
							lastDistanceToFirstRouteCrossing = distanceToFirstRouteCrossing;
							doRecompute = false;
						}
					}

					// Being beyond both segment ends while still near the line forces a reroute
					// regardless of the checks above.
					if (distToLastRecWpt > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE
							&& distToFirst > RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE
							&& vec.position != 1
							&& vec.distActualNew < RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE) {
						doRecompute = true;
					}

					if (doRecompute) {
						recomputeTrack(true);
					}
				}

				// Any guiding run by the guiding content is stopped on every route update, so
				// route navigation has priority over it.
				if (A.getGuidingContent().isGuiding()) {
					A.getGuidingContent().guideStop();
				}
				// Asks once whether to end navigation when no crossing follows the current one and
				// less than 25 m remain; only the positive answer stops the simulation.
				if (!questionEnd && firstRouteCrossing.crossNext == null && distanceToEnd < 25) {
					UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(),
							R.string.qei_end_navigation, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									RouteManager.stopSimulation();
								}
							}, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
								}
							});

					questionEnd = true;
				}

			} else {
				Logger.e(TAG, "WHAT???");
			}

			// zooming
			// the offline/online tests read the file map layer; the online provider layer has none
			if (RouteConfig.SETTINGS_AUTOMATIC_ZOOM && A.getMapContent().getActualMapLayer() instanceof FileMapLayer
					&& A.getMapContent().isOffLineMapUsing()
					&& A.getMapContent().isMapCentering()
					&& System.currentTimeMillis() - MapContent.lastZoomAction > 5000) {
				FileMapTypeAbstract map = A.getMapContent().getFileMapLayer()
						.getFirstManager();
				int currScale = map.getZoomValue(map.getActualZoomLevel());
				int requScale = RouteConfig.getZoomValueForSpeed(loc.getSpeed());

				// if zoom values are different
				if (currScale != requScale) {
					// find new map
					StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);

					if (maps.length > 0) {
						// get the first smaller map
						for (int a = maps.length - 1; a >= 0; a--) {
							if (maps[a].zoomValue <= requScale) {
								PsMapContentZoom.setMapAndZoom(A.getMapContent()
										.getFileMapLayer(), maps[a], false);
								A.getMapContent().afterZoomAction();
								break;
							}
						}
					}
				}
			} else if (RouteConfig.SETTINGS_AUTOMATIC_ZOOM && A.getMapContent().getActualMapLayer() instanceof FileMapLayer
					&& A.getMapContent().isOnlineMapUsing()
					&& A.getMapContent().isMapCentering()
					&& System.currentTimeMillis() - MapContent.lastZoomAction > 5000) {
				int requScale = RouteConfig.getZoomValueForSpeed(loc.getSpeed());

				FileMapPsTypeOnlineManager osmManager = FileMapPsTypeOnlineManager.getInstatnce();
				int id = -1;
				// Keeps the last online map manager whose lowestRatio equals the required scale.
				// When none matches, scale 20000 falls back to the last manager and 300000 to the
				// manager at index 3, both with a fixed zoom of 0. A matched manager is shown at
				// its maximum zoom level.
				for (int a = 0; a < osmManager.getMapSize(); a++) {
					if (osmManager.getMapManager(a).lowestRatio == requScale) {
						id = a;
					}
				}

				boolean staticZoom = true;
				int zoom = 0;
				FileMapPsTypeOnline om;
				if (id == -1 && requScale == 20000) {
					om = osmManager.getMapManager(osmManager.getMapSize() - 1);
				} else if (id == -1 && requScale == 300000) {
					om = osmManager.getMapManager(3);
				} else {
					om = osmManager.getMapManager(id);
					zoom = -1;
					staticZoom = false;
				}

				// The map is switched only when the layer name or the zoom level differs, which
				// avoids reloading the same map on every update.
				if (!TextUtils.equals(A.getMapContent().getActualMapLayer().getMapLayerName(), om
						.getMapName())
						|| A.getMapContent().getActualMapLayer().getZoomLevel() != zoom) {
					if (staticZoom) {
						om.setZoom(zoom);
						A.getMapContent().setFileMap(om, null);
						A.getMapContent().afterZoomAction();
					} else {
						om.setZoom(om.getMaxZoomLevel());
						A.getMapContent().setFileMap(om, null);
						A.getMapContent().afterZoomAction();
					}
				}
			}

			// Runs for every update that reaches this point, including when no segment could be
			// chosen.
			A.getMain().navigatorBottomPanelUpdate();
			A.getMapContent().repaint();
		}
	}

	/**
	 * Does nothing while RouteManager is already computing or within 5 s of the previous
	 * recompute. Otherwise it records the current crossing distance as the baseline that
	 * actualizeState compares against later.
	 */
	public void recomputeTrack(boolean omitActualization) {
		if (RouteManager.isComputing()) {
			return;
		}
		if (System.currentTimeMillis() - lastRecompute < 5000) {
			return;
		}

		lastDistanceToFirstRouteCrossing = distanceToFirstRouteCrossing;
		lastRecompute = System.currentTimeMillis();

		doRecompute();
	}

	private void doRecompute() {
		// ===== Defines method and criterium for compute of new route dependent on actual state
		Logger.d(TAG,
					"doRecompute() fr:" + (firstRouteCrossing != null) + ", "
					+ (firstRouteCrossing != null ? firstRouteCrossing.getDestination(route) != null : null)
					+ ", sr:" + (secondRouteCrossing != null));

		if (firstRouteCrossing == null) {
			return;
		}

		// ===== prepare starting points, method
		ArrayList<RouteDestination> destinations;
		// When the current crossing has a destination and another crossing follows, the remaining
		// destinations are taken from that next crossing rather than the current one.
		if (firstRouteCrossing.getDestination(route) != null && secondRouteCrossing != null) {
			destinations = route.getDestinationsForRecompute(secondRouteCrossing);
		} else {
			destinations = route.getDestinationsForRecompute(firstRouteCrossing);
		}

		if (destinations.size() == 0) {
			Logger.e(TAG, "something wrong? last destination is missing!!!");
			return;
		} else {
			// Because destinations is not empty, the track holds at least two waypoints (current
			// location first, then each destination in order), so the log line's get(1) is within
			// range.
			Track track = new Track();
			track.addWaypoint(new Waypoint(A.getLocationState().getLocation()));
			for (RouteDestination rde : destinations) {
				track.addWaypoint(new Waypoint(rde.getLocation()));
			}

			Logger.d(TAG,
						"recomputePoints:" + track.getWaypoints().get(0) + ", "
						+ track.getWaypoints().get(1));

			// Sends the route's own criterium and the current bearing with the new track to
			// RouteManager.
			RouteManager.recomputeNavigatedTrack(route.getCriterium(), track,
					A.getLocationState().getLocation().getBearing());
		}
	}

	/**
	 * Test all vectors to identify nearest vector in the route
	 * 
	 * @param loc
	 *            actual location
	 * @return new ideal vector
	 */
	private VectorResult getIdealVector(Location loc) {
		// Scans at most 50 segments forward from actualWaypoint and scores each by distance.
		// Within the segment, the score is the perpendicular distance. Before the start, it is the
		// hypotenuse of the perpendicular distance and dist1New: 30 m and 40 m give 50 m. Past the
		// end, the along-track part is dist1New minus the segment length. The lowest score above
		// zero wins unless a shortcut below ends the scan first.
		ArrayList<VectorResult> snappedVectors = new ArrayList<VectorResult>();

		VectorResult newVec = null;
		VectorResult actualVector = null;
		double newVecDist = 100000;
		double actPos = 0;
		boolean actualFound = false;
		for (int a = actualWaypoint; a <= lastWaypoint; a++) {
			VectorResult vec = VectorUtils.testVector(vectors, a, vectors.size() - 1, loc);

			// compare vec with actual vector
			if (actualWaypoint - a == 0) {
				actualVector = vec;
			}

			// Runs on the segment after the current one was found snapped. If that segment is also
			// snapped, the one with the smaller perpendicular distance is kept; otherwise the
			// current segment stays.
			if (actualFound) {
				// if is still on actual vector, leave it
				if (vec.position == 1) {
					if (actualVector.distActualNew < vec.distActualNew) {
						newVec = actualVector;
					} else {
						newVec = vec;
					}
				} else {
					newVec = actualVector;
				}
				break;
			}

			double dist = 0;
			if (vec.position == 1) {
				// if middle position, count curr dist
				dist = vec.distActualNew;
			} else if (vec.position == 0) {
				// if before point, count before point dist
				dist = Math.sqrt(vec.distActualNew * vec.distActualNew + vec.dist1New
						* vec.dist1New);
			} else if (vec.position == 2) {
				// if before after, count back before point dist
				dist = Math.sqrt(vec.distActualNew * vec.distActualNew + (vec.dist1New - vec.dist12)
						* (vec.dist1New - vec.dist12));
			}
			if (dist != 0 && dist < newVecDist) {
				newVec = vec;
				newVecDist = dist;
			}

			// test if actual vector still can be up
			if (vec.position == 1) {
				snappedVectors.add(vec);

				// A later segment within the limit is taken at once. The current segment within
				// the limit is kept only after the next segment has been compared with it.
				if (dist < RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE) {
					// we go with actual again
					if (actualVector != vec) {
						newVec = vec;
						break;
					} else {
						actualFound = true;
					}
				}
			} else if (vec.position == 0) {
				// distance tested twice, has there positive result
				if (dist < RouteConfig.SETTINGS_MAX_DISTANCE_BEFORE_RECOMPUTE && a - actualWaypoint <= 2) {
					if (actualVector.position == 2) {
						// previous vector, big enough to go with it
						newVec = vec;
						break;
					}
				}
			} else {
				actPos = vec.position;
			}

			// test at most 50 vectors
			if (a + 1 - actualWaypoint == 50) {
				break;
			}
		}

		// Null only when no segment scored between zero and 100000 and no shortcut applied;
		// actualizeState then logs an error and keeps its cleared values.
		return newVec;
	}

}
