/*
 * Base class for items drawn over the map. It wraps each subclass hook with an enabled check, lazy
 * initialization and one shared lock. Initialization runs only when map content and an actual map
 * layer exist and, in off-line mode, when the file map layer is ready; otherwise the initialized
 * flag stays false and draws and queries do nothing. Subclasses turn their geographic points into
 * screen points through the initializePoints overloads, which also record screen and geographic
 * bounding boxes. disableInitializeState makes the next draw or query rebuild the item.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

public abstract class MapItem {

    private static String TAG = "MapItem";

    public static final String MAP_ACTUAL_LOCATION_ITEM = "mapActualLocationItem";
    public static final String MAP_ACTUAL_COORDINATES_ITEM = "mapActualCoordinatesItem";
    public static final String MAP_RUNNING_TRACK_RECORDING_ITEM = "mapRunningTrackRecordingItem";
    public static final String MAP_ROUTE_NAVIGATION_ITEM = "mapRouteNavigationItem";

    public static final int PRIORITY_ULTRA_LOW = 0;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    public int priority = PRIORITY_MEDIUM;

    protected boolean fixed = false;
    private boolean enabled = true;
    /**
     * Set only by initialize, from the result of initializeItem, and cleared by
     * disableInitializeState; the public methods read it without holding the lock.
     */
    private boolean initialized = false;

    /**
     * Screen-pixel bounding box of the last converted points; panItems shifts it.
     */
    protected RectF itemViewPort = new RectF();
    /**
     * Geographic box with left = min longitude, top = max latitude, right = max longitude and
     * bottom = min latitude, so top is greater than bottom, unlike screen boxes; the values are
     * narrowed to float.
     */
    protected RectF itemViewPortCoordinates = new RectF();

    /**
     * Serializes initialization, panning and subclass drawing or querying, so geometry is not
     * rebuilt while it is being shifted or drawn.
     */
    protected Object lock = new Object();

    protected abstract boolean initializeItem();

    protected abstract void panItem(float f, float f2);

    protected abstract void drawItemOnTerrain(Canvas canvas, int i, int i2);

    protected abstract void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform screenTransform);

    protected abstract void getItemsAtRect(ArrayList<GeoData> result, RectF rectF);

    protected void initialize() {
        synchronized (lock) {
            // Any missing map object, or an off-line file layer that is not ready, marks the item
            // uninitialized without calling the subclass.
            if (A.getMapContent() == null || A.getMapContent().getActualMapLayer() == null
                    || (A.getMapContent().isOffLineMapEnable() && !A.getMapContent()
                            .getFileMapLayer().isReady())) {
                initialized = false;
            } else {
                initialized = initializeItem();
            }
        }
    }

    protected void pan(float offsetX, float offsetY) {
        synchronized (lock) {
            // Offsets that arrive while the item is disabled or uninitialized are dropped; the
            // next initialization recomputes screen positions from geographic data anyway.
            if (enabled && initialized) {
                panItem(offsetX, offsetY);
            }
        }
    }

    protected void drawOnTerrain(Canvas canvas, int mw, int mh) {
        if (!enabled) {
            return;
        }
        // The flag is checked outside the lock; initialize takes the lock itself, and the subclass
        // hook then runs under it.
        if (!initialized) {
            initialize();
        }
        if (initialized)
            synchronized (lock) {
                drawItemOnTerrain(canvas, mw, mh);
            }
    }

    protected void drawPlastic(Canvas canvas, MapScreenBackgroundTransform screenTransform) {
        if (!enabled) {
            return;
        }
        if (!initialized) {
            initialize();
        }
        if (initialized)
            synchronized (lock) {
                drawItemPlastic(canvas, screenTransform);
            }
    }

    protected void getItemsAt(ArrayList<GeoData> items, RectF rectF) {
        if (!enabled) {
            return;
        }
        if (!initialized) {
            initialize();
        }
        if (initialized)
            synchronized (lock) {
                getItemsAtRect(items, rectF);
            }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Clearing the flag makes a re-enabled item rebuild against the current map.
        disableInitializeState();
    }

    public void disableInitializeState() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public RectF getItemViewportCoordinates() {
        return itemViewPortCoordinates;
    }

    protected PointF[] initializePoints(Hashtable<Long, Waypoint> waypoints) {
        // Hashtable enumeration order is not defined by the keys, so the order of points follows
        // the table's internal layout.
        Enumeration<Waypoint> enumeration = waypoints.elements();
        ArrayList<Location> locations = new ArrayList<Location>();

        while (enumeration.hasMoreElements()) {
            locations.add(enumeration.nextElement().getLocation());
        }
        return initializePointsLoc(locations);
    }

    protected PointF[] initializePoints(ArrayList<Waypoint> waypoints) {
        ArrayList<Location> locations = new ArrayList<Location>();

        for (int i = 0; i < waypoints.size(); i++) {
            locations.add(waypoints.get(i).getLocation());
        }
        return initializePointsLoc(locations);
    }

    protected PointF[] initializePoints(Vector<Waypoint> waypoints) {
        ArrayList<Location> locations = new ArrayList<Location>();

        for (int i = 0; i < waypoints.size(); i++) {
            locations.add(waypoints.get(i).getLocation());
        }
        return initializePointsLoc(locations);
    }

    protected PointF[] initializePointsLoc(Vector<Location> locs) {
        // Copies into an ArrayList to reuse the main conversion.
        ArrayList<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < locs.size(); i++) {
            locations.add(locs.get(i));
        }
        return initializePointsLoc(locations);
    }

    protected PointF[] initializePointsLoc(ArrayList<Location> locations) {
        try {
            // A null list or no actual map layer gives null, which callers treat as a failed
            // initialization.
            if (locations == null || A.getMapContent().getActualMapLayer() == null) {
                return null;
            }

            // On an empty list the loop never runs, an empty array is returned, and both boxes are
            // built from the untouched extreme starting values.
            PointF[] points = new PointF[locations.size()];
            Location loc = null;
            int index = 0;

            float minPXX = Float.MAX_VALUE, minPXY = Float.MAX_VALUE;
            float maxPXX = -Float.MAX_VALUE, maxPXY = -Float.MAX_VALUE;
            double minLONGITUDE = Double.POSITIVE_INFINITY, maxLONGITUDE = Double.NEGATIVE_INFINITY,
                    minLATITUDE = Double.POSITIVE_INFINITY, maxLATITUDE = Double.NEGATIVE_INFINITY;

            for (int i = 0; i < locations.size(); i++) {
                loc = locations.get(i);
                points[index] = A.getMapContent().getActualMapLayer().convertGeoToScreen(loc);

                // check if while converting error not occured
                if (points[index] == null) {
                    return null;
                }
                minPXX = Math.min(minPXX, points[index].x);
                maxPXX = Math.max(maxPXX, points[index].x);
                minPXY = Math.min(minPXY, points[index].y);
                maxPXY = Math.max(maxPXY, points[index].y);

                maxLONGITUDE = Math.max(maxLONGITUDE, loc.getLongitude());
                minLONGITUDE = Math.min(minLONGITUDE, loc.getLongitude());
                maxLATITUDE = Math.max(maxLATITUDE, loc.getLatitude());
                minLATITUDE = Math.min(minLATITUDE, loc.getLatitude());

                // A zero-width or zero-height box is widened by one pixel; a single point at
                // (100,50) gives the box (100,50,101,51).
                if (maxPXX == minPXX) {
                    maxPXX++;
                }
                if (maxPXY == minPXY) {
                    maxPXY++;
                }

                index++;
            }
            // New rectangles replace the old ones, so a reference returned earlier by
            // getItemViewportCoordinates does not see later updates.
            itemViewPort = new RectF(minPXX, minPXY, maxPXX, maxPXY);
            itemViewPortCoordinates = new RectF((float) minLONGITUDE, (float) maxLATITUDE, (float) maxLONGITUDE,
                    (float) minLATITUDE);
            return points;
        } catch (Exception e) {
            // Any failure during conversion is logged and turned into null.
            Logger.e(TAG, "initializePointsLoc()", e);
            return null;
        }
    }

    protected void panItems(PointF[] points, float offsetX, float offsetY) {
        try {
            for (int i = 0; i < points.length; i++) {
                // Null entries are skipped. Only the screen box is shifted, because panning does
                // not change the geographic bounds.
                if (points[i] != null) {
                    points[i].x = points[i].x + offsetX;
                    points[i].y = points[i].y + offsetY;
                }
            }
            itemViewPort.offset(offsetX, offsetY);
        } catch (Exception e) {
            Logger.e(TAG, "panItems()");
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public float getPixelsPerMeter() {
        // skopiruje actualnu polohu
        Location l0 = new Location(A.getLocationState().getLocation());

        // o 1 km posunie nahor
        l0.setLatitude(l0.getLatitude() + 0.008980529704244879);

        PointF p0 = A.getMapContent().getActualMapLayer()
                .convertGeoToScreen(A.getLocationState().getLocation());
        PointF p1 = A.getMapContent().getActualMapLayer().convertGeoToScreen(l0);
        // The pixel gap between the shifted and unshifted points is divided by 1000, matching the
        // latitude shift above, and measured along the vertical axis only. A null location, map
        // layer or converted point makes this throw.
        return (float) Math.abs((p0.y - p1.y) / 1000.0);
    }
}
