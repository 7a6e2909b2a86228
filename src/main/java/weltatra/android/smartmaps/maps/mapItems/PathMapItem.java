/*
 * Draws a track as a polyline and, for planning tracks, numbered waypoint dots with distance
 * labels, and answers hit tests. initializeItem turns either the waypoints (planning) or the
 * recorded locations into cached screen points and a Path; panItem shifts both. drawItemOnTerrain
 * strokes the path, and drawItemPlastic draws the dots through the transform. getItemsAtRect
 * collects items under a rectangle and records their indices in selectedPoints, which the next
 * drawItemPlastic highlights. Paints and display flags are static, so initFromSettings changes
 * every instance at once.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;

public class PathMapItem extends MapItem {
    /**
     * Indices into items, filled by getItemsAtRect and read by drawItemPlastic for highlighting.
     */
    private ArrayList<Integer> selectedPoints;

    private static final int ITEM_SIZE = (int) Utils.getDpPixels(6);
    private static boolean showDistanceLabels, showPoints;

    private Track track;
    private boolean isPlanningTrack;
    private static Paint paintTrack, paintDot, paintDotHightlight, paintAroundHightlight, paintText;
    private Path pathTrack;
    /**
     * Entry i corresponds to waypoint i or location i, which is what the index lookups in drawing
     * and hit testing rely on.
     */
    private PointF[] items;
    /**
     * A reused scratch rectangle for hit boxes and highlight frames.
     */
    private RectF rectOnClick;
    private static int TEXT_SIZE = Utils.getTextSize(1);

    static {
        paintTrack = new Paint();
        paintTrack.setStyle(Paint.Style.STROKE);

        paintDot = new Paint();
        paintDot.setStyle(Paint.Style.FILL);

        paintDotHightlight = new Paint();
        paintDotHightlight.setColor(Color.RED);
        paintDotHightlight.setStrokeWidth(2);
        paintDotHightlight.setStyle(Paint.Style.FILL);

        paintAroundHightlight = new Paint(paintDotHightlight);
        paintAroundHightlight.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setAntiAlias(true);
        paintText.setTextSize(TEXT_SIZE);
        paintText.setTextAlign(Paint.Align.CENTER);

        // Runs once when the class loads; calling initFromSettings again later picks up changed
        // preferences.
        initFromSettings();
    }

    public static void initFromSettings() {
        showDistanceLabels = Settings.getPrefBoolean("KEY_B_MAP_SHOW_PLANNING_DISTANCES", true);

        // Always false, so recorded tracks show only their line and are never hit-tested.
        showPoints = false;

        paintTrack.setColor(Settings.getPrefInt("KEY_I_PLAN_SHOW_PLAN_COLOR", Settings.DEFAULT_PLAN_SHOW_PLAN_COLOR));
        paintDot.setColor(Settings.getPrefInt("KEY_I_PLAN_SHOW_PLAN_COLOR", Settings.DEFAULT_PLAN_SHOW_PLAN_COLOR));
        // The width preference is stored as a string and parsed, with a default of "5".
        paintTrack.setStrokeWidth(Utils.parseFloat(Settings.getPrefString("KEY_S_PLAN_SHOW_PLAN_WIDTH", "5")));
        paintTrack.setAntiAlias(true);
        // Rounds path corners with a radius of 10.
        paintTrack.setPathEffect(new CornerPathEffect(10));
    }

    public PathMapItem(Track track, boolean isPlanningTrack) {
        this.track = track;
        rectOnClick = new RectF();
        selectedPoints = new ArrayList<Integer>();
        this.isPlanningTrack = isPlanningTrack;
    }

    public void updateRoute(Track track) {
        // The swap is done inside the lock field inherited from MapItem.
        synchronized (lock) {
            this.track = track;
            disableInitializeState();
        }
    }

    @Override
    protected boolean initializeItem() {
        if (isPlanningTrack) {//isPathPlanning
            items = initializePoints(track.getWaypoints());
        } else {
            items = initializePointsLoc(track.getLocations());
        }
        pathTrack = new Path();
        // Empty or null input returns false and leaves pathTrack as an empty Path.
        if (items == null || items.length == 0 || items[0] == null) {
            return false;
        }

        pathTrack.moveTo(items[0].x, items[0].y);

        for (int index = 1; index < items.length; index++) {
            pathTrack.lineTo(items[index].x, items[index].y);
        }

        // Always true at this point, because items was already checked.
        return items != null;
    }

    public int getTrackPointCount() {
        // Counts the source list, not the cached points, so the result can differ from
        // items.length until re-initialization.
        if (track != null) {
            if (isPlanningTrack)
                return track.getWaypoints().size();
            else
                return track.getLocations().size();
        } else
            return 0;
    }

    @Override
    protected void panItem(float dX, float dY) {
        // Shifts the cached points and the Path in place instead of projecting them again.
        panItems(items, dX, dY);
        pathTrack.offset(dX, dY);
    }

    @Override
    protected void drawItemOnTerrain(Canvas canvas, int width, int height) {
        // Planning tracks show their line only in locator mode; recorded tracks always do.
        if (!isPlanningTrack || Main.isModeLocator())
            canvas.drawPath(pathTrack, paintTrack);
    }

    @Override
    protected void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform transform) {

        RectF rectF = new RectF();
        int labelContentSize = (int) Utils.getDpPixels(30);
        // Half the text size plus 3 dp, e.g. 30 px text at density 2 gives 15 + 6 = 21 px.
        int dotRadius = (int) ((TEXT_SIZE / 2) + Utils.getDpPixels(3));

        // Fetched for every track, but only used for planning tracks, in the label branch.
        Vector<Waypoint> waypoints = track.getWaypoints();


        if (showPoints || isPlanningTrack) {
            PointF last = null;
            for (int index = 0; index < items.length; index++) {
                PointF transformedPoint = transform.transformPoint(items[index]);
                // Boxing gives a value that contains compares with equals, so any index match is
                // found.
                if (selectedPoints.contains(new Integer(index))) {
                    if (isPlanningTrack) {
                        canvas.drawCircle(transformedPoint.x, transformedPoint.y, dotRadius, paintDotHightlight);
                        // The numbers are 1-based, and the baseline is lowered by half the text
                        // size to roughly centre the number in its dot.
                        canvas.drawText(String.valueOf(index + 1), transformedPoint.x, transformedPoint.y + (paintText.getTextSize() / 2) - 1, paintText);

                        rectOnClick.set(transformedPoint.x - ITEM_SIZE, transformedPoint.y - ITEM_SIZE, transformedPoint.x + ITEM_SIZE, transformedPoint.y + ITEM_SIZE);
                        canvas.drawRect(rectOnClick, paintAroundHightlight);
                    } else {
                        canvas.drawCircle(transformedPoint.x, transformedPoint.y, paintTrack.getStrokeWidth() * 1.5f, paintDotHightlight);

                        rectOnClick.set(transformedPoint.x - ITEM_SIZE, transformedPoint.y - ITEM_SIZE, transformedPoint.x + ITEM_SIZE, transformedPoint.y + ITEM_SIZE);
                        canvas.drawRect(rectOnClick, paintAroundHightlight);
                    }
                } else {
                    if (isPlanningTrack) {
                        canvas.drawCircle(transformedPoint.x, transformedPoint.y, dotRadius, paintDot);
                        canvas.drawText(String.valueOf(index + 1), transformedPoint.x, transformedPoint.y + (paintText.getTextSize() / 2) - 1, paintText);
                    } else
                        canvas.drawCircle(transformedPoint.x, transformedPoint.y, paintTrack.getStrokeWidth() * 1.5f, paintDot);
                }

                // This reduces to planning track, locator mode, a previous point and labels
                // enabled, so each label describes the segment from index - 1 to index.
                if ((!isPlanningTrack || Main.isModeLocator()) && isPlanningTrack && last != null && showDistanceLabels) {
                    PointF middle = new PointF((transformedPoint.x + last.x) / 2, (transformedPoint.y + last.y) / 2);

                    double dist = UtilsGeo.distanceBetween(waypoints.get(index - 1).getLocation(), waypoints.get(index).getLocation());
                    float bearing = waypoints.get(index - 1).getLocation().bearingTo(waypoints.get(index).getLocation());
                    // bearingTo returns -180 to 180; e.g. -90 becomes 270.
                    if (bearing < 0) bearing = bearing + 360;


                    // Zero-length segments, such as duplicate points, get no label.
                    if (dist > 0) {
                        // With the aero azimuth mode on, the box is 40 px taller and shows the
                        // distance above and the bearing below, e.g. "270.0°", because the int is
                        // formatted as a float.
                        if (Settings.getPrefBoolean("VALUE_AERO_AZIMUTH", true) &&
                                Settings.getPrefBoolean("VALUE_AERO_MODE", false)) {
                            rectF.set(middle.x - labelContentSize, middle.y - dotRadius - 20, middle.x + labelContentSize + 1, middle.y + dotRadius + 1 + 20);
                            canvas.drawRect(rectF, PoiMapItem.paintInner);

                            canvas.drawText(Utils.formatDistance(dist, false), middle.x, middle.y + (paintText.getTextSize() / 2) - 20, paintText);
                            canvas.drawText(Float.toString((int) bearing) + "°", middle.x, middle.y + (paintText.getTextSize() / 2) + 20, paintText);
                        } else {
                            rectF.set(middle.x - labelContentSize, middle.y - dotRadius, middle.x + labelContentSize + 1, middle.y + dotRadius + 1);
                            canvas.drawRect(rectF, PoiMapItem.paintInner);
                            canvas.drawText(Utils.formatDistance(dist, false), middle.x, middle.y + (paintText.getTextSize() / 2), paintText);
                        }

                        // The border is drawn over whichever filled box was set above.
                        canvas.drawRect(rectF, PoiMapItem.paintLines);
                    }


                }
                last = transformedPoint;
            }

        }
    }

    @Override
    protected void getItemsAtRect(ArrayList<GeoData> listToFill, RectF rectOfInterest) {

        GeoData item;
        PointF point;
        if (isPlanningTrack) {
            Vector<Waypoint> waypoints = track.getWaypoints();
            // Hit testing runs only when the cached points match the list size; otherwise the
            // previous selection is kept.
            if (items.length == waypoints.size()) {
                selectedPoints.clear();
                // Iterates from the last point down, so later points come first in listToFill.
                for (int index = waypoints.size() - 1; index >= 0; index--) {
                    item = waypoints.get(index);
                    point = items[index];

                    // The hit box is a square 2 × ITEM_SIZE (12 dp) wide, centred on the point.
                    rectOnClick.set(point.x - ITEM_SIZE, point.y - ITEM_SIZE, point.x + ITEM_SIZE, point.y + ITEM_SIZE);
                    if (RectF.intersects(rectOfInterest, rectOnClick)) {
                        listToFill.add(item);
                        selectedPoints.add(index);
                    }
                }
            }
        } else if (showPoints) {
            Vector<Location> locations = track.getLocations();
            if (items.length == locations.size()) {
                selectedPoints.clear();
                for (int index = locations.size() - 1; index >= 0; index--) {
                    Location location = locations.get(index);
                    point = items[index];

                    rectOnClick.set(point.x - ITEM_SIZE, point.y - ITEM_SIZE, point.x + ITEM_SIZE, point.y + ITEM_SIZE);
                    if (RectF.intersects(rectOfInterest, rectOnClick)) {
                        // Builds a temporary Waypoint named after the track with the index
                        // appended, with id set to the index; it is not added to the track.
                        Waypoint wpt = new Waypoint(track.getName() + " (" + index + ")");
                        wpt.id = index;
                        wpt.setLocation(location, false);
                        listToFill.add(wpt);
                        selectedPoints.add(index);
                    }
                }
            }
        }
    }
}
