/*
 * Draws navigation overlays for the active route guide: the upcoming turn as a stroked segment
 * with a triangular peak, and a position arrow. initializeItem returns false when there is no
 * navigator. Otherwise it copies the current location and the target waypoint into the two-slot
 * waypoints vector, projects them to screen points, and derives anglePixelLength from 40 dp and
 * the map's pixels per meter. drawItemOnTerrain passes that length to the first route crossing to
 * get its angle vectors and projects them through initializeVectors. It strokes the segment and
 * the peak as outlines and then as fills, and finally draws an arrow rotated to the bearing at the
 * snapped or raw location. The turn paints are static and set once in the static block.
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

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.navigation.RouteGuide;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

/** Draws the navigation arrow at the current (or snapped) position and the turn vectors segment
 * with its peak. */
public class RouteNavigationMapItem extends MapItem {

    private static String TAG = "RouteNavigationMapItem";

    /**
     * Fill paint of the position arrow; drawItemOnTerrain recolours it on every draw, red when
     * snapped to the route and blue otherwise.
     */
    private static Paint paintArrow01;
    /**
     * Stroke paint for the arrow's rim, drawn after the fill so the border stays on top of it.
     */
    private static Paint paintArrowBorder;
    private static Paint paintTrack;
    /**
     * Black rim for the turn segment, 4 px wider than pathTurnSegmentPaint so 2 px of black shows
     * on each side of the white stroke.
     */
    private static Paint pathTurnSegmentOutlinePaint;
    /**
     * White fill for the triangular peak, copied from the segment paint before its corner effect
     * is added.
     */
    private static Paint pathTurnSegmentPeakPaint;
    /**
     * Black rim for the peak, set to the peak width plus 4 (18 with the default preference).
     */
    private static Paint pathTurnSegmentPeakOutlinePaint;

    /** current location and navigation target */
    protected Vector<Waypoint> waypoints;
    /**
     * Computed in initializeItem as Utils.getDpPixels(40) divided by getPixelsPerMeter(), e.g. 80
     * pixels at 4 pixels per meter gives 20; getAngleVectors receives it, and half of it sets the
     * length of the peak's sides.
     */
    private double anglePixelLength;

    /**
     * Shared white stroke for the turn segment; all instances draw with it.
     */
    private static Paint pathTurnSegmentPaint = new Paint();
    /**
     * Rebuilt in initializeItem as a straight line from the projected current location to the
     * projected target.
     */
    private Path path;

    static {
        pathTurnSegmentPaint.setARGB(255, 255, 255, 255);
        // The width is 4 plus the route path width preference, so with the default "10" the stroke
        // is 14 px.
        pathTurnSegmentPaint.setStrokeWidth(4.0F + Utils.parseInt(Settings.getPrefString(
                "KEY_S_ROUTE_PATH_WIDTH", "10")));
        pathTurnSegmentPaint.setStyle(Paint.Style.STROKE);
        pathTurnSegmentPaint.setStrokeCap(Paint.Cap.ROUND);

        // The outline copies every setting of the main paint, then turns black and widens by 4: 14
        // becomes 18 with defaults.
        pathTurnSegmentOutlinePaint = new Paint(pathTurnSegmentPaint);
        pathTurnSegmentOutlinePaint.setARGB(255, 0, 0, 0);
        pathTurnSegmentOutlinePaint.setStrokeWidth(4.0F + pathTurnSegmentPaint.getStrokeWidth());

        // Both peak paints are copied before anti-aliasing and corner effects are applied, so they
        // only get what the calls below give them explicitly.
        pathTurnSegmentPeakPaint = new Paint(pathTurnSegmentPaint);
        pathTurnSegmentPeakOutlinePaint = new Paint(pathTurnSegmentOutlinePaint);
        pathTurnSegmentPeakOutlinePaint.setStrokeWidth(4.0F + pathTurnSegmentPeakPaint
                .getStrokeWidth());

        pathTurnSegmentPaint.setAntiAlias(true);
        pathTurnSegmentOutlinePaint.setAntiAlias(true);
        pathTurnSegmentPeakPaint.setAntiAlias(true);
        pathTurnSegmentPeakOutlinePaint.setAntiAlias(true);

        // The corner radius is half the stroke width (7 and 9 with defaults), which rounds the
        // joints of the segment; the peak paints get no corner effect, so the triangle keeps its
        // pointed corners.
        pathTurnSegmentPaint.setPathEffect(new CornerPathEffect(pathTurnSegmentPaint
                .getStrokeWidth() / 2.0F));
        pathTurnSegmentOutlinePaint.setPathEffect(new CornerPathEffect(pathTurnSegmentOutlinePaint
                .getStrokeWidth() / 2.0F));
    }

    public RouteNavigationMapItem() {
        path = new Path();

        // Exactly two slots are kept: initializeItem writes the current location into index 0 and
        // replaces index 1 with the target; the empty placeholders make get(0) and set(1) valid on
        // the first call.
        waypoints = new Vector<Waypoint>();
        waypoints.addElement(new Waypoint(""));
        waypoints.addElement(new Waypoint(""));

        // arrow
        paintArrowBorder = new Paint();
        paintArrowBorder.setAntiAlias(true);
        paintArrowBorder.setColor(Color.BLACK);
        paintArrowBorder.setStyle(Paint.Style.STROKE);

        paintArrow01 = new Paint();
        paintArrow01.setAntiAlias(true);
        paintArrow01.setColor(Color.RED);
        paintArrow01.setStyle(Paint.Style.FILL);
        // The shadow sits 3 px right and 3 px down with a 3 px blur.
        paintArrow01.setShadowLayer(3.0F, 3.0F, 3.0F, Color.BLACK);

        paintTrack = new Paint();
        paintTrack.setStyle(Paint.Style.STROKE);
        paintTrack.setColor(Color.rgb(254, 5, 0));
        paintTrack.setStrokeWidth(Utils.getDpPixels(15));
        paintTrack.setAlpha(150);
        paintTrack.setAntiAlias(true);
        paintTrack.setPathEffect(new CornerPathEffect(1));

    }

    @Override
    protected boolean initializeItem() {
        // Without an active navigator there is nothing to guide toward, so initialization reports
        // failure.
        RouteGuide navigator = A.getNavigationContent().getNavigator();

        if (navigator == null) {
            return false;
        }

        // Slot 0 keeps its own Waypoint object and only takes over the location, while slot 1 is
        // replaced by the target waypoint reference itself.
        waypoints.get(0).setLocation(A.getLocationState().getLocation(), false);
        waypoints.set(1, A.getNavigationContent().getTargetWaypoint());
        // The inherited initializePoints projects both waypoints in order; a null result aborts
        // initialization before the path is touched.
        PointF[] pointsTrackSegment = initializePoints(waypoints);
        if (pointsTrackSegment == null) {
            return false;
        }

        // Reset first so that repeated initializations do not append further lines to the previous
        // ones.
        path.reset();

        path.moveTo(pointsTrackSegment[0].x, pointsTrackSegment[0].y);
        path.lineTo(pointsTrackSegment[1].x, pointsTrackSegment[1].y);

        double angle = Math.atan2(pointsTrackSegment[1].x - pointsTrackSegment[0].x,
                pointsTrackSegment[1].y - pointsTrackSegment[0].y);
        int angleType = angle < 0.0D ? -1 : angle == 0.0D ? 0 : 1;

        // Recomputed on every initialization so the length follows the current pixels per meter.
        anglePixelLength = (Utils.getDpPixels(40)) / getPixelsPerMeter();

        return path != null;
    }

    /**
     * drawItemOnTerrain projects all the points it draws on each call, so panning leaves this item
     * nothing to shift.
     */
    @Override
    protected void panItem(float offsetX, float offsetY) {
    }

    @Override
    protected void drawItemOnTerrain(Canvas canvas, int w, int h) {
        // Any exception while drawing is logged, and the rest of this frame's drawing for the item
        // is skipped.
        try {
            RouteGuide aRouteGuide =  A.getNavigationContent().getNavigator();
            if (aRouteGuide == null) {
                return;
            }
            // The turn is drawn only when a first route crossing exists and has a following path.
            if (aRouteGuide.firstRouteCrossing != null
                    && aRouteGuide.firstRouteCrossing.pathNext != null) {
                ArrayList<VectorUnit> vectors = aRouteGuide.firstRouteCrossing
                        .getAngleVectors(anglePixelLength);

                // Fewer than two vectors cannot form a segment or give the direction of its last
                // leg, so the turn drawing is skipped.
                if (vectors == null || vectors.size() < 2) {
                } else {
                    PointF[] pointsTrackSegment = initializeVectors(vectors);

                    Path pathTurnSegment = new Path();
                    // The path starts at the last projected point and walks back to the first,
                    // joining the points in reverse order.
                    pathTurnSegment.moveTo(pointsTrackSegment[pointsTrackSegment.length - 1].x,
                            pointsTrackSegment[pointsTrackSegment.length - 1].y);
                    for (int i = pointsTrackSegment.length - 2; i >= 0; i--) {
                        pathTurnSegment.lineTo(pointsTrackSegment[i].x, pointsTrackSegment[i].y);
                    }

                    // The peak is built from the last two vectors: vectorEndPrevPrev is placed 5
                    // dp from vectorEnd relative to vectorEndPrev, then two side points are placed
                    // half of anglePixelLength from it at opposite angles.
                    VectorUnit vectorEnd = vectors.get(vectors.size() - 1);
                    VectorUnit vectorEndPrev = vectors.get(vectors.size() - 2);
                    VectorUnit vectorEndPrevPrev = vectorEnd.getPointNextToVector(vectorEndPrev,
                            Utils.getDpPixels(5), 3.1415926169185964);
                    VectorUnit vectorTurnPeak1 = vectorEndPrevPrev.getPointNextToVector(
                            vectorEndPrev, anglePixelLength / 2, 0.5235987901687622);
                    VectorUnit vectorTurnPeak2 = vectorEndPrevPrev.getPointNextToVector(
                            vectorEndPrev, anglePixelLength / 2, -0.5235987901687622);
                    // The list is reused to hold the three triangle corners, so the angle vectors
                    // are gone after this point.
                    vectors.clear();
                    vectors.add(vectorEndPrevPrev);
                    vectors.add(vectorTurnPeak1);
                    vectors.add(vectorTurnPeak2);

                    PointF[] pointsTrackSegmentPeak = initializeVectors(vectors);

                    Path pathTurnSegmentPeak = new Path();
                    // The triangle runs through corners 0, 1 and 2, then returns to 0 to close the
                    // outline.
                    pathTurnSegmentPeak.moveTo(pointsTrackSegmentPeak[0].x,
                            pointsTrackSegmentPeak[0].y);
                    pathTurnSegmentPeak.lineTo(pointsTrackSegmentPeak[1].x,
                            pointsTrackSegmentPeak[1].y);
                    pathTurnSegmentPeak.lineTo(pointsTrackSegmentPeak[2].x,
                            pointsTrackSegmentPeak[2].y);
                    pathTurnSegmentPeak.lineTo(pointsTrackSegmentPeak[0].x,
                            pointsTrackSegmentPeak[0].y);

                    // Both black outlines are drawn before either white fill, so where the segment
                    // and the peak overlap the fills cover the inner outline edges and one
                    // continuous rim surrounds the combined shape.
                    canvas.drawPath(pathTurnSegment, pathTurnSegmentOutlinePaint);
                    canvas.drawPath(pathTurnSegmentPeak, pathTurnSegmentPeakOutlinePaint);

                    canvas.drawPath(pathTurnSegment, pathTurnSegmentPaint);
                    canvas.drawPath(pathTurnSegmentPeak, pathTurnSegmentPeakPaint);
                }
            }



            // When snapped, the arrow sits on the nearest point of the route instead of the raw
            // fix; a null location ends drawing here.
            boolean isSnapped = aRouteGuide.isSnappedToRoute();
            Location aLocation;
            if (isSnapped) {
                aLocation = aRouteGuide.getNearestPointOnRoute();
            } else {
                aLocation = A.getLocationState().getLocation();
            }
            if (aLocation == null) {
                return;
            }

            // draw the arrow at the snapped point or at the current location
            PointF mMapViewCenter = A.getMapContent().getActualMapLayer()
                    .convertGeoToScreen(aLocation);

            paintArrow01.setColor(isSnapped ? Color.RED : Color.BLUE);

            // The four arrow points surround (0,0), with degrees converted to radians by 57.29578
            // and y negated because screen y grows downward. The tip is at the bearing at 0.7 of
            // the length, a notch at bearing+180 at 0.1, and wings at bearing±120 at 0.8. With
            // bearing 0 and 80 px: tip (0,-56), notch (0,8), wings (±55.4, 32).
            double arrowLength = Utils.getDpPixels(40);
            float bearing = aLocation.getBearing();
            float angle = 0 + bearing;
            float angleInRads = angle / 57.29578F;
            float xMove = (float) (Math.sin(angleInRads) * arrowLength * 0.7D);
            float yMove = (float) (Math.cos(angleInRads) * arrowLength * 0.7D) * -1.0F;

            float x2Move = (float) (Math.sin((bearing + 180.0F) / 57.29578F) * arrowLength * 0.1D);
            float y2Move = (float) (Math.cos((bearing + 180.0F) / 57.29578F) * arrowLength * 0.1D)
                    * -1.0F;

            float x3Move = (float) (Math.sin((bearing + 120.0F) / 57.29578F) * arrowLength * 0.8D);
            float y3Move = (float) (Math.cos((bearing + 120.0F) / 57.29578F) * arrowLength * 0.8D)
                    * -1.0F;
            float x4Move = (float) (Math.sin((bearing - 120.0F) / 57.29578F) * arrowLength * 0.8D);
            float y4Move = (float) (Math.cos((bearing - 120.0F) / 57.29578F) * arrowLength * 0.8D)
                    * -1.0F;

                // This local path hides the field; the arrow is built around the origin, then
                // offset to the location's screen point.
                Path path = new Path();
                path.moveTo(x2Move, y2Move);
                path.lineTo(x3Move, y3Move);
                path.lineTo(xMove, yMove);
                path.lineTo(x4Move, y4Move);
                path.lineTo(x2Move, y2Move);
                path.close();
                path.offset(mMapViewCenter.x, mMapViewCenter.y);

            // Fill first and border second, so the black rim is drawn over the fill's edge.
            canvas.drawPath(path, paintArrow01);
            canvas.drawPath(path, paintArrowBorder);
        } catch (Exception e) {
            Logger.e(TAG, "drawItem()", e);
        }
    }

    /**
     * All drawing happens on terrain; this pass adds nothing.
     */
    @Override
    protected void drawItemPlastic(Canvas c, MapScreenBackgroundTransform correctionTransform) {
    }

    /** Converts the locations of the vectors to screen points. */
    private PointF[] initializeVectors(ArrayList<VectorUnit> vectors) {
        try {
            if (vectors == null || A.getMapContent().getActualMapLayer() == null) {
                return null;
            }

            PointF[] tmp = new PointF[vectors.size()];
            for (int i = 0; i < vectors.size(); i++) {
                tmp[i] = A.getMapContent().getActualMapLayer().convertGeoToScreen(vectors.get(i).getLocation());
            }
            return tmp;
        } catch (Exception e) {
            Logger.e(TAG, "initializePointsLoc()", e);
            return null;
        }
    }

    /**
     * This item contributes nothing to rectangle hit-tests.
     */
    @Override
    protected void getItemsAtRect(ArrayList<GeoData> geoData, RectF rectF) {
    }
}
