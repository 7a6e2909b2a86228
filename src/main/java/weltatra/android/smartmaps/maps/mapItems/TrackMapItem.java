/*
 * Renders one track, either a planning track projected from its waypoints or a recorded track
 * projected from its raw locations, and lets the user select its points. initializeItem projects
 * the points into items and joins them into pathTrack; panItem shifts both without projecting
 * again. drawItemOnTerrain strokes the path, and drawItemPlastic draws plain or numbered dots
 * along with distance and optional bearing labels. getItemsAtRect hit-tests items and records
 * selectedPoints, which drawItemPlastic then highlights. The paints and flags are static, filled
 * from settings by initFromSettings, and shared by all tracks; items must stay index-aligned with
 * the track's waypoints or locations.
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

public class TrackMapItem extends MapItem {

    /**
     * Half-size of the hit box and of the highlight square, so each box spans 12 dp around its
     * point.
     */
    private static final int ITEM_SIZE = (int) Utils.getDpPixels(6);
    private static int TEXT_SIZE = Utils.getTextSize(1);
    /**
     * Enables the distance labels between consecutive planning points, default true.
     */
    private static boolean showDistanceLabels;
    /**
     * When false, recorded tracks draw no dots and are not hit-tested; planning tracks ignore this
     * flag.
     */
    private static boolean showPoints;
    private static Paint paintTrack = new Paint();
    private static Paint paintPlanningTrack = new Paint();
    private static Paint paintDot;
    private static Paint paintDotHightlight;
    private static Paint paintAroundHightlight;
    private static Paint paintText;

    /**
     * Indices into items, refilled by getItemsAtRect and read by drawItemPlastic to pick the
     * highlight paint.
     */
    private ArrayList<Integer> selectedPoints;
    /**
     * Scratch rectangle reused both for hit-testing and for drawing highlight squares.
     */
    private RectF rectOnClick;
    private boolean isPlanningTrack;
    private Track track;
    /**
     * Screen points parallel to the track's waypoints (planning) or locations (recorded), so index
     * i refers to the same point in both.
     */
    private PointF[] items;
    private Path pathTrack;

    public TrackMapItem(Track track, boolean isPlanningTrack) {
        super();

        this.track = track;
        rectOnClick = new RectF();
        selectedPoints = new ArrayList<Integer>();
        this.isPlanningTrack = isPlanningTrack;
    }

    static {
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

        initFromSettings();
    }

    /**
     * Can be called again after preferences change; it mutates the shared static paints, so every
     * track picks up the new values.
     */
    public static void initFromSettings() {
        showDistanceLabels = Settings.getPrefBoolean(
                "KEY_B_MAP_SHOW_PLANNING_DISTANCES", true);
        showPoints = Settings.getPrefBoolean("KEY_B_TRACK_SHOW_SHOW_POINTS", false);

        paintTrack.setColor(Settings.getPrefInt("KEY_I_TRACK_SHOW_TRACK_COLOR",
                Settings.DEFAULT_TRACK_SHOW_TRACK_COLOR));
        // Dots take the same colour as the track line.
        paintDot.setColor(Settings.getPrefInt("KEY_I_TRACK_SHOW_TRACK_COLOR",
                Settings.DEFAULT_TRACK_SHOW_TRACK_COLOR));
        paintTrack.setStrokeWidth(Utils.parseInt(Settings.getPrefString(
                "KEY_S_TRACK_SHOW_TRACK_WIDTH",
                Settings.DEFAULT_TRACK_SHOW_TRACK_WIDTH)));

        // The smoothing preference switches anti-aliasing and the 10 px corner rounding on or off
        // together.
        if (Settings.getPrefBoolean("KEY_B_TRACK_SHOW_TRACK_EXTIRPATE", true)) {
            paintTrack.setAntiAlias(true);
            paintTrack.setPathEffect(new CornerPathEffect(10));
        } else {
            paintTrack.setAntiAlias(false);
            paintTrack.setPathEffect(null);
        }
        // The planning paint copies all track settings and only overrides the width to 40, so this
        // must run after the track paint is final.
        paintPlanningTrack.set(paintTrack);
        paintPlanningTrack.setStrokeWidth(40);
    }

    /** Replaces the displayed track; the item will be initialized again.
     *
     * @param track new track to display */
    public void updateRoute(Track track) {
        // Under the shared lock, the new track and the reset of the initialized state are applied
        // as one step.
        synchronized (lock) {
            this.track = track;
            disableInitializeState();
        }
    }

    @Override
    protected boolean initializeItem() {
        // Planning tracks are projected from waypoints and others from raw locations. Planning
        // tracks are drawn with width 40 from their own paint.
        if (isPlanningTrack){
            items = initializePoints(track.getWaypoints());
        } else {
            items = initializePointsLoc(track.getLocations());
        }
        // A fresh path is created before the validity check, so a failed initialization leaves an
        // empty path instead of the previous track's.
        pathTrack = new Path();

        // Fails on no points, or when the first point could not be projected.
        if (items == null || items.length == 0 || items[0] == null) {
            return false;
        }

        pathTrack.moveTo(items[0].x, items[0].y);
        for (int i = 1; i < items.length; i++) {
            pathTrack.lineTo(items[i].x, items[i].y);
        }

        return items != null;
    }

    /**
     * Counts the same collection that initializeItem projects, and returns 0 when there is no
     * track.
     */
    public int getTrackPointCount() {
        if (track != null) {
            if (isPlanningTrack) {
                return track.getWaypoints().size();
            } else {
                return track.getLocations().size();
            }
        } else {
            return 0;
        }
    }

    @Override
    protected void panItem(float offsetX, float offsetY) {
        // Panning shifts the cached screen points and the path instead of projecting again.
        panItems(items, offsetX, offsetY);
        pathTrack.offset(offsetX, offsetY);
    }

    @Override
    protected void drawItemOnTerrain(Canvas c, int w, int h) {
        // Planning tracks are stroked only in locator mode; recorded tracks are always stroked.
        if (!isPlanningTrack || Main.isModeLocator()){
            c.drawPath(pathTrack, isPlanningTrack ? paintPlanningTrack : paintTrack);
        }
    }

    @Override
    protected void drawItemPlastic(Canvas c, MapScreenBackgroundTransform correctionTransform) {
            // wp and hp are the half-width (30 dp) and half-height (half the text size plus 3 dp)
            // of a label box; hp is also the radius of a planning dot.
            RectF rect = new RectF();
            int wp = (int) Utils.getDpPixels(30);
            int hp = (int) (TEXT_SIZE / 2 + Utils.getDpPixels(3));

            PointF mPointBuffer = null;
            Vector<Waypoint> vWaypoints = track.getWaypoints();
            // A recorded track with showPoints off draws no dots or labels.
            if (!showPoints && !isPlanningTrack){
                return;
            }
            for (int i = 0; i < items.length; i++) {
                PointF mPoint = correctionTransform.transformPoint(items[i]);

                // draw points
                if (selectedPoints.contains(new Integer(i))) {
                    if (isPlanningTrack) {
                        c.drawCircle(mPoint.x, mPoint.y, hp, paintDotHightlight);
                        // Labels are 1-based, and the text baseline drops by half the text size
                        // minus 1 so the number sits about centred in the dot.
                        c.drawText(String.valueOf(i + 1), mPoint.x, mPoint.y + paintText.getTextSize() / 2 - 1,
                                paintText);
                        rectOnClick.set(mPoint.x - ITEM_SIZE, mPoint.y - ITEM_SIZE, mPoint.x + ITEM_SIZE, mPoint.y
                                + ITEM_SIZE);
                        c.drawRect(rectOnClick, paintAroundHightlight);

                    } else {
                        // A recorded-point dot has a radius of 1.5 times the track width, e.g. 6
                        // px for width 4.
                        c.drawCircle(mPoint.x, mPoint.y, paintTrack.getStrokeWidth() * 1.5f, paintDotHightlight);
                        rectOnClick.set(mPoint.x - ITEM_SIZE, mPoint.y - ITEM_SIZE, mPoint.x + ITEM_SIZE, mPoint.y
                                + ITEM_SIZE);
                        c.drawRect(rectOnClick, paintAroundHightlight);
                    }
                } else {
                    if (isPlanningTrack) {
                        c.drawCircle(mPoint.x, mPoint.y, hp, paintDot);
                        c.drawText(String.valueOf(i + 1), mPoint.x, mPoint.y + paintText.getTextSize() / 2 - 1,
                                paintText);
                    } else {
                        c.drawCircle(mPoint.x, mPoint.y, paintTrack.getStrokeWidth() * 1.5f, paintDot);
                    }
                }

                // draw distance labels between points
                if (isPlanningTrack && Main.isModeLocator() && mPointBuffer != null && showDistanceLabels) {
                    PointF pMiddle = new PointF((mPoint.x + mPointBuffer.x) / 2f, (mPoint.y + mPointBuffer.y) / 2f);
                    double distance = UtilsGeo.distanceBetween(vWaypoints.get(i - 1).getLocation(), vWaypoints.get(i)
                            .getLocation());
                    float bearingRelative = vWaypoints.get(i - 1).getLocation()
                            .bearingTo(vWaypoints.get(i).getLocation());
                    // bearingTo returns -180 to 180; adding 360 maps negative bearings into 0 to
                    // 360, e.g. -90 becomes 270.
                    if (bearingRelative < 0.0F) {
                        bearingRelative += 360.0F;
                    }
                    // Zero-length legs, such as two identical consecutive waypoints, get no label.
                    if (distance > 0) {
                        // In aero mode the box grows by 15 px above and below; the distance is
                        // drawn 10 px higher and the bearing, cut to a whole number and printed as
                        // a float such as "270.0°", 15 px lower.
                        if (Settings.getPrefBoolean("VALUE_AERO_AZIMUTH", true)
                                && (Settings.getPrefBoolean("VALUE_AERO_MODE", false))) {
                            rect.set(pMiddle.x - wp, pMiddle.y - hp - 15, pMiddle.x + wp + 1, pMiddle.y + hp + 1 + 15);
                            c.drawRect(rect, PoiMapItem.paintInner);
                            c.drawText(Utils.formatDistance(distance, false), pMiddle.x, pMiddle.y
                                    + paintText.getTextSize() / 2 - 10, paintText);
                            c.drawText(Float.toString((int) (bearingRelative)) + "\u00B0", pMiddle.x,
                                    pMiddle.y + paintText.getTextSize() / 2 + 15, paintText);
                            c.drawRect(rect, PoiMapItem.paintLines);
                        } else {
                            rect.set(pMiddle.x - wp, pMiddle.y - hp, pMiddle.x + wp + 1, pMiddle.y + hp + 1);
                            c.drawRect(rect, PoiMapItem.paintInner);
                            c.drawText(Utils.formatDistance(distance, false), pMiddle.x, pMiddle.y
                                    + paintText.getTextSize() / 2, paintText);
                            c.drawRect(rect, PoiMapItem.paintLines);
                        }
                    }
                }

                // remember point for the next cycle
                mPointBuffer = mPoint;
            }
    }

    @Override
    protected void getItemsAtRect(ArrayList<GeoData> items, RectF screenRect) {
        if (isPlanningTrack) {
            Vector<Waypoint> waypoints = track.getWaypoints();
            // If the cached points no longer match the waypoint count, they are stale and indexing
            // them could fail, so the query is ignored.
            if (this.items.length != waypoints.size()) {
                return;
            }
            // The selection is cleared only after the size check passes, so a mismatch keeps the
            // previous highlight.
            selectedPoints.clear();
            // Walking from the last point to the first lists the points drawn on top first, since
            // drawing goes in ascending order.
            for (int i = waypoints.size() - 1; i >= 0; i--) {
                Waypoint item = waypoints.get(i);
                PointF mPoint = this.items[i];

                // test if latlon is in defined rect
                rectOnClick.set(mPoint.x - ITEM_SIZE, mPoint.y - ITEM_SIZE, mPoint.x + ITEM_SIZE, mPoint.y + ITEM_SIZE);
                if (RectF.intersects(screenRect, rectOnClick)) {
                    items.add(item);
                    selectedPoints.add(Integer.valueOf(i));
                }
            }
        } else if (showPoints) {
            Vector<Location> locations = track.getLocations();
            if (this.items.length != locations.size()) {
                return;
            }
            selectedPoints.clear();
            for (int i = locations.size() - 1; i >= 0; i--) {
                Location item = locations.get(i);
                PointF mPoint = this.items[i];

                // test if latlon is in defined rect
                rectOnClick.set(mPoint.x - ITEM_SIZE, mPoint.y - ITEM_SIZE, mPoint.x + ITEM_SIZE, mPoint.y + ITEM_SIZE);
                if (RectF.intersects(screenRect, rectOnClick)) {
                    // Recorded locations have no Waypoint, so one is created, named after the
                    // track and index (e.g. "Walk (12)") and given the index as id.
                    Waypoint wp = new Waypoint(track.getName() + " (" + i + ")");
                    wp.id = i;
                    wp.setLocation(item, false);
                    items.add(wp);
                    selectedPoints.add(Integer.valueOf(i));
                }
            }
        }
    }
}
