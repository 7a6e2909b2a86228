/*
 * Draws the device's own position on the map overlay each frame. drawItemPlastic reads the current
 * location from A, projects it through the active map layer and then through the supplied screen
 * transform, and picks what to draw: a fix icon, a rotated move icon, a network icon, a centre
 * cross or a heading arrow, with an optional accuracy circle. The transform is stored in
 * mTransform so drawAccuracyCircle can project its second point the same way. The flags and
 * bitmaps are static and shared by every instance. Terrain drawing, panning and hit testing do
 * nothing here.
 */
package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.hardware.sensors.Orientation;
import weltatra.android.smartmaps.maps.MapScreenViewSettings;
import weltatra.android.smartmaps.maps.background.AbstractMapScreenBackground;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class MyPositionMapItem extends MapItem {

    private Paint paint1, paint2, paintHeading, paintHeadingBorder;
    private MapScreenBackgroundTransform mTransform;
    private static final String TAG = "MyPositionMapItem";
    /**
     * Static, so toggling either flag affects every instance on the next draw.
     */
    private static boolean mDrawCenterCross, mDrawGpsPosition;
    private static int size = (int) Utils.getDpPixels(48);
    /**
     * The icons are loaded and scaled to a 48 dp square once, when the class is initialized, and
     * then reused for every frame.
     */
    private static Bitmap imgGpsFix = Images.resizeBitmap(Images.getImageB(R.drawable.img_map_location_gps), size);
    private static Bitmap imgNetworkFix = Images.resizeBitmap(Images.getImageB(R.drawable.img_map_location_network), size);
    private static Bitmap imgCrossRed = Images.resizeBitmap(Images.getImageB(R.drawable.img_map_location_cross_red), size);
    private static Bitmap imgMove = Images.resizeBitmap(Images.getImageB(R.drawable.img_map_location_move), size);
    private static Bitmap imgArrow = Images.resizeBitmap(Images.getImageB(R.drawable.img_map_location_arrow), size);

    static {
        // The cross preference defaults to true, and GPS position drawing is always switched on at
        // class load.
        setDrawCenterCross(Settings.getPrefBoolean("KEY_B_MAP_SHOW_CENTER_CROSS", true));
        setDrawGpsPosition(true);
    }

    public static int getCenterImageWidth() {
        // Falls back to 25 dp when the cross bitmap is null.
        return imgCrossRed != null ? imgCrossRed.getWidth() : (int)Utils.getDpPixels(25);
    }

    public static int getCenterImageHeight() {
        return imgCrossRed != null ? imgCrossRed.getHeight() : (int)Utils.getDpPixels(25);
    }

    @Override
    protected boolean initializeItem() {
        return true;
    }

    @Override
    public void panItem(float dX, float dY) {

    }

    @Override
    protected void drawItemOnTerrain(Canvas canvas, int width, int height) {

    }

    /**
     * Draws location on screen. Arg which is pushed in is necessary to calculate correct location on screen
     *
     * @param canvas Canvas for drawing
     */
    @Override
    public void drawItemPlastic(Canvas canvas, MapScreenBackgroundTransform transform) {

        // Any exception, such as a null location or provider, is logged and only the marker is
        // skipped for that frame.
        try {
            //check if map is loaded and a map layer is present
            if (A.getMapContent().getActualMapLayer() != null) {
                //convert gps location to actual map location

                Location mLocation = A.getLocationState().getLocation();
                PointF pixelCoordinations = A.getMapContent().getActualMapLayer().convertGeoToScreen(mLocation);
                // Only GPS and network fixes count as accurate; any other provider sends the
                // heading arrow to the screen centre below.
                boolean hasAccurateLocation = mLocation.getProvider().equals(LocationManager.GPS_PROVIDER) || mLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER);
                if (pixelCoordinations != null) {
                    mTransform = transform;
                    PointF transformed = transform.transformPoint(pixelCoordinations);

                    float heading = getActualHeading(mLocation);
                    // With neither hardware GPS nor simulation active, no position icon is drawn,
                    // only the cross, unless the fix is GPS and the map is centering.
                    if (!A.getLocationState().isActuallyHardwareGpsOn() && !A.getLocationState().isSimulating()) {
                        if (!mLocation.getProvider().equals(LocationManager.GPS_PROVIDER) || !A.getMapContent().isMapCentering()) {//if gps location is not present, draw cross in the centre
                            drawCenteredRedCross(canvas);
                        }
                    } else {
                        if (mLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                            if (mDrawGpsPosition) {
                                // A stationary GPS fix gets the upright fix icon; a moving one
                                // gets the move icon turned by the heading.
                                if (mLocation.getSpeed() == 0) {
                                    canvas.drawBitmap(imgGpsFix, transformed.x - (imgGpsFix.getWidth() / 2), transformed.y - (imgGpsFix.getHeight() / 2), null);
                                } else {
                                    drawRotatingIcon(imgMove, heading, canvas, transformed);
                                }
                                if (SettingValues.MAP_SHOW_ACCURACY_CIRCLE) {
                                    drawAccuracyCircle(mLocation, canvas, transformed);
                                }
                            }
                        } else if (mLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                            if (mDrawGpsPosition) {
                                canvas.drawBitmap(imgNetworkFix, transformed.x - (imgNetworkFix.getWidth() / 2),
                                        transformed.y - (imgNetworkFix.getHeight() / 2), null);
                                if (SettingValues.MAP_SHOW_ACCURACY_CIRCLE) {
                                    drawAccuracyCircle(mLocation, canvas, transformed);
                                }
                            }
                        }

                        // In centering mode with an accurate fix the position icon already sits at
                        // the centre, so the cross is drawn only otherwise.
                        if (!A.getMapContent().isMapCentering() || !hasAccurateLocation) {//in centered mode cross is centered
                            drawCenteredRedCross(canvas);
                        }
                    }
                    // The arrow appears only when stationary with a non-zero heading, so a heading
                    // of exactly 0 draws no arrow.
                    if (mDrawGpsPosition && mLocation.getSpeed() == 0 && (heading != 0) && MapScreenViewSettings.isPositionOrientationEnabled()) {
                        if (hasAccurateLocation) {
                            drawRotatingIcon(imgArrow, heading, canvas, transformed);
                        } else {
                            drawRotatingIcon(imgArrow, heading, canvas, new PointF(AbstractMapScreenBackground.ORIGINAL_WIDTH / 2, AbstractMapScreenBackground.ORIGINAL_HEIGHT / 2));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "drawItem()", e);
        }
    }

    private void drawCenteredRedCross(Canvas canvas) {
        // Without the cross setting, a 5 px black outline circle marks the screen centre instead.
        if (mDrawCenterCross) {
            canvas.drawBitmap(imgCrossRed, (AbstractMapScreenBackground.ORIGINAL_WIDTH - imgCrossRed.getWidth()) / 2,
                    (AbstractMapScreenBackground.ORIGINAL_HEIGHT - imgCrossRed.getHeight()) / 2, null);
        } else {
            canvas.drawCircle(AbstractMapScreenBackground.ORIGINAL_WIDTH / 2, AbstractMapScreenBackground.ORIGINAL_HEIGHT / 2, 5, paintHeadingBorder);
        }
    }

    /**
     * The radius comes from projecting a point "accuracy" metres north and taking the transformed
     * screen distance. For example, 50 m / 111352 ≈ 0.000449° of latitude. An accuracy of 0 or less
     * draws no circle.
     */
    private void drawAccuracyCircle(Location location, Canvas canvas, PointF gpsPoint) {
        // Android reports accuracy in metres, so 0 or a negative value skips the circle.
        double accuracy = location.getAccuracy();
        //gps accuracy
        if (accuracy > 0) {
            accuracy /= 111352.00627723822;// one degree in meters
            double newLatitude = location.getLatitude() + accuracy;
            // The shifted latitude is written into the same Location instance that was passed in.
            location.setLatitude(newLatitude);//change in accuracy radius translated to lat
            float x1 = gpsPoint.x;
            float y1 = gpsPoint.y;
            // Uses mTransform, which drawItemPlastic sets before calling here, so the second point
            // matches the first point's screen space.
            PointF anotherPoint = mTransform.transformPoint(A.getMapContent().getActualMapLayer().convertGeoToScreen(location));
            float r = (float) Math.hypot(anotherPoint.x - gpsPoint.x, anotherPoint.y - gpsPoint.y);
            // Draws the fill at alpha 25 first, then the 2 px outline at alpha 100, at the same
            // radius.
            canvas.drawCircle(x1, y1, r, paint1);
            canvas.drawCircle(x1, y1, r, paint2);
        }
    }

    public static void setDrawCenterCross(boolean drawCenterCross) {
        mDrawCenterCross = drawCenterCross;
    }

    public static void setDrawGpsPosition(boolean drawGpsPosition) {
        mDrawGpsPosition = drawGpsPosition;
    }

    public boolean isDrawGpsPosition() {
        return mDrawGpsPosition;
    }

    public MyPositionMapItem() {
        //accuracy circle_outer circle
        paint1 = new Paint();
        paint1.setColor(Color.BLUE);
        // setColor also sets alpha from the colour, so setAlpha must come after it.
        paint1.setAlpha(25);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setAntiAlias(true);
        //accuracy circle_inner_border
        paint2 = new Paint();
        paint2.setColor(Color.BLUE);
        paint2.setAlpha(100);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(2);
        paint2.setAntiAlias(true);
        //heading arrow
        paintHeading = new Paint();
        paintHeading.setColor(Color.CYAN);
        paintHeading.setStyle(Paint.Style.FILL);
        //border arrow
        paintHeadingBorder = new Paint();
        paintHeadingBorder.setColor(Color.BLACK);
        paintHeadingBorder.setStyle(Paint.Style.STROKE);
        paintHeadingBorder.setStrokeWidth(2);
        paintHeadingBorder.setAntiAlias(true);
    }

    private float getActualHeading(Location mLocation) {
        // The compass-derived map rotation is used only when position orientation, the compass
        // preference and sensor use are all on; otherwise the GPS bearing is used.
        boolean userSensor = MapScreenViewSettings.isPositionOrientationEnabled()
                && Settings.getPrefBoolean("KEY_B_HARDWARE_COMPASS_SENSOR", true)
                && Orientation.enableSensorsUsing;

        float heading = userSensor ? MapScreenViewSettings.getRotateDegree() : mLocation.getBearing();

        // When the canvas itself is rotated, the map rotation is subtracted so the icon points
        // correctly on the turned map, e.g. bearing 90 with rotation 30 gives 60. If the sensor
        // value is in use as well, the result is 0, so the stationary arrow is not drawn.
        if (MapScreenViewSettings.isCanvasRotateEnabled()) {
            heading = heading - MapScreenViewSettings.getRotateDegree();
        }
        return heading;
    }

    private void drawRotatingIcon(Bitmap bmp, float degrees, Canvas canvas, PointF point) {

        // A new rotated bitmap is built on every call. It can be larger than the source (a 48 px
        // square at 45° is about 68 px wide), so it is centred using its own size.
        Matrix mat = new Matrix();
        mat.setRotate(degrees, bmp.getWidth() / 2, bmp.getHeight() / 2);
        Bitmap bmp1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        canvas.drawBitmap(bmp1, point.x - (bmp1.getWidth() / 2), point.y - (bmp1.getHeight() / 2), null);
    }

    @Override
    protected void getItemsAtRect(ArrayList<GeoData> listToFill, RectF rectOfInterest) {

    }
}
