/*
 * Draws a straight guidance line on the map from the current position to a target waypoint,
 * decorated with repeated arrow or chevron symbols and, when both flags are set, a repeated label
 * with the real distance and bearing. setWaypoints updates the two-entry waypoint vector and
 * clears the initialized flag, so the next draw through MapItem runs initializeItem again.
 * initializeItem converts both waypoints to screen points, builds the line path and a
 * left-to-right copy for text, and caches the pixel length, formatted distance and bearing.
 * panItem shifts both paths between rebuilds, and drawItemOnTerrain uses the cached values on each
 * frame, moving the dash phase so the symbols appear to travel.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;

public class GuidingMapItem extends MapItem {

    private static String TAG = "NavigationItem";

    /**
     * Style codes read only by the constructor: 0 builds a red notched arrow sized by screen
     * category, 1 builds a blue open chevron, and any other value builds no symbol path.
     */
    public static int GUIDE_STYLE_RED_ARROW = 0;
    public static int GUIDE_STYLE_ALTERNATIVE = 1;

    private boolean showDistance;
    private boolean showBearing;

    private Paint paint;
    /**
     * Start offset of the dash pattern, lowered by one on each draw of a line up to 5000 px, so
     * the symbols shift along the line from frame to frame.
     */
    private int phase;
    private Path path;
    /**
     * Same segment as path, but always running from the smaller x to the larger x, so
     * drawTextOnPath lays the label left to right instead of upside down.
     */
    private Path pathForText;

    private Path pathSymbol;

    private String bearing;
    private String distanceReal;
    /**
     * Screen length of the line, truncated to whole pixels; it picks plain or dashed drawing and
     * the label spacing.
     */
    private int distancePixel;

    /**
     * Index 0 holds the current position and index 1 the target.
     */
    protected Vector<Waypoint> waypoints;

    public GuidingMapItem(int typeStyle, boolean showDistance, boolean showBearing) {
        this.showDistance = showDistance;
        this.showBearing = showBearing;

        waypoints = new Vector<Waypoint>();
        // Two placeholders exist from the start, so setWaypoints can update index 0 in place and
        // set index 1 on its first call.
        waypoints.addElement(new Waypoint(""));
        waypoints.addElement(new Waypoint(""));

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(2);
        paint.setAlpha(200);
        // On extra-large screens the text size and stroke width are doubled.
        if (Utils.getScreenCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            paint.setTextSize(40);
            paint.setStrokeWidth(4);
        }
        path = new Path();
        pathForText = new Path();
        // Each symbol points along +x; the ROTATE dash style turns +x along the line. The small
        // red arrow spans x 0..15 and y -6..6, with its back notched in to x 6.
        if (typeStyle == GUIDE_STYLE_RED_ARROW) {
            if (Utils.getScreenCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                pathSymbol = new Path();
                pathSymbol.moveTo(6, 0);
                pathSymbol.lineTo(0, -12);
                pathSymbol.lineTo(30, 0);
                pathSymbol.lineTo(0, 12);
            } else {
                pathSymbol = new Path();
                pathSymbol.moveTo(6, 0);
                pathSymbol.lineTo(0, -6);
                pathSymbol.lineTo(15, 0);
                pathSymbol.lineTo(0, 6);
            }
            paint.setColor(Color.RED);
        } else if (typeStyle == GUIDE_STYLE_ALTERNATIVE) {
            pathSymbol = new Path();
            pathSymbol.moveTo(0, -5);
            pathSymbol.lineTo(15, 0);
            pathSymbol.lineTo(0, 5);
            paint.setColor(Color.BLUE);
        }
    }

    public void setWaypoints(Location actual, Waypoint WP) {
        if (actual != null) {
            // Only the location of the existing first waypoint is changed; the object itself
            // stays.
            waypoints.get(0).setLocation(actual, false);
        }
        if (WP != null) {
            waypoints.set(1, WP);
        } else if (waypoints.size() > 1) {
            waypoints.remove(1);
        }
        // Forces a rebuild from the new positions on the next draw or distance query.
        disableInitializeState();
    }

    @Override
    protected boolean initializeItem() {
        // Returning false keeps the item uninitialized, so MapItem skips drawing it.
        if (!A.getGuidingContent().isGuiding()) {
            return false;
        }

        // The call also updates itemViewPort and itemViewPortCoordinates, and it gives null when
        // there is no map layer or a conversion fails.
        PointF[] points = super.initializePoints(waypoints);
        if (points == null) {
            return false;
        }

        path.reset();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);

        // prerobit !!!!!!!!!!!!!
        pathForText.reset();
        if (points[0].x > points[1].x) {
            pathForText.moveTo(points[1].x, points[1].y);
            pathForText.lineTo(points[0].x, points[0].y);
        } else {
            pathForText.set(path);
        }

        // prepocita uhol priamky
        double angle = Math.atan2(points[1].x - points[0].x, points[1].y - points[0].y);
        int smer = 0;
        if (angle < 0) {
            smer = -1;
        } else if (angle == 0.0) {
            smer = 0;
        } else {
            smer = 1;
        }

        // prepocita vzdialenost
        distancePixel = (int) Math.sqrt(Math.pow(points[0].x - points[1].x, 2) + Math.pow(points[0].y - points[1].y, 2));
        distanceReal = Utils.formatDistance(UtilsGeo.distanceBetween(waypoints.get(0).getLocation(), waypoints.get(1)
                .getLocation()), false);

        // zaklad
        if (waypoints.get(0).getLocation().bearingTo(waypoints.get(1).getLocation()) > 0) {
            bearing = Utils.formatAngle(waypoints.get(0).getLocation().bearingTo(waypoints.get(1).getLocation()));
        } else {
            bearing = Utils.formatAngle(waypoints.get(0).getLocation().bearingTo(waypoints.get(1).getLocation()) + 360);
        }
        return path != null;
    }

    public String getDistanceAsText() {
        // Initializes on demand and returns "0" when that fails, for example when guiding is off
        // or no map layer exists.
        if (!isInitialized()) {
            initialize();
        }

        if (isInitialized()) {
            return distanceReal;
        } else {
            return "0";
        }
    }

    @Override
    protected void panItem(float offsetX, float offsetY) {
        // Panning keeps the line's length and direction, so the cached distance, bearing and pixel
        // length stay valid.
        path.offset(offsetX, offsetY);
        pathForText.offset(offsetX, offsetY);
    }

    @Override
    protected void drawItemOnTerrain(Canvas canvas, int mw, int mh) {
        try {
            // kontrola navigovania
            if (!A.getGuidingContent().isGuiding()) {
                disableInitializeState();
                return;
            }

            // k vykresleniu utvaru sa vrati. aktualizuje pociatocnu fazu
            if (distancePixel > 5000) {
                paint.setPathEffect(null);
            } else {
                if (Utils.getScreenCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    // The last argument pair sets symbol spacing: one symbol every 40 px on
                    // extra-large screens and every 17 px on others.
                    PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(pathSymbol, 40, phase,
                            PathDashPathEffect.Style.ROTATE);
                    paint.setPathEffect(pathDashPathEffect);
                } else {
                    PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(pathSymbol, 17, phase,
                            PathDashPathEffect.Style.ROTATE);
                    paint.setPathEffect(pathDashPathEffect);
                }
                phase--;
            }
            canvas.drawPath(path, paint);

            if (showDistance && showBearing) {
                // The dash effect is cleared so the text is drawn plainly.
                paint.setPathEffect(null);

                // offset is the text's vertical offset from the path; margin / 50 sets the label
                // spacing: 200 px on normal screens and 400 px on extra-large ones.
                int offset = -9, margin = 10000;
                if (Utils.getScreenCategory() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    offset = -18;
                    margin = 20000;
                }

                // vykresli vzdialenost
                if (distancePixel > 5000) {
                    // Labels repeat every 1000 px from 25 px in; a 6000 px line gets six labels,
                    // at 25, 1025, ..., 5025.
                    for (int a = 0; a < distancePixel; a = a + 1000) {
                        canvas.drawTextOnPath("     " + distanceReal + " , " + bearing, pathForText, 0 + a + 25,
                                -9, paint);
                    }
                } else {
                    // For example, a 450 px line on a normal screen gets labels at 25, 225 and
                    // 425.
                    for (int a = 0; a < distancePixel; a = a + margin / 50) {
                        canvas.drawTextOnPath("     " + distanceReal + " , " + bearing, pathForText, 0 + a + 25,
                                offset, paint);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the rest of this frame's drawing is dropped.
            Logger.e(TAG, "drawItem()");
        }
    }

    @Override
    protected void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform backgroundTransformation) {
    }

    @Override
    protected void getItemsAtRect(ArrayList<GeoData> items, RectF rectF) {
    }
}
