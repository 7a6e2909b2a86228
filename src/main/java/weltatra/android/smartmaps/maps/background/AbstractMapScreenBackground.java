/*
 * Base view for the map background: on every onDraw it records the view's size in static fields
 * and then lets the subclass paint through drawContent. Drawing and destroyContent run under one
 * static lock, so they exclude each other across all instances. takeScreenShot paints through
 * drawContent onto an offscreen bitmap without taking the lock or calling doBasicInit.
 */
package weltatra.android.smartmaps.maps.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsCompatibility11;

public abstract class AbstractMapScreenBackground extends View {

    /**
     * Static and shared by every instance; holds the size of the most recently drawn view, and
     * stays 0 until the first onDraw.
     */
    public static int ORIGINAL_WIDTH = 0, ORIGINAL_HEIGHT = 0;
    private static final Object mLock = new Object();
    protected static int CANVAS_WIDTH = 0, CANVAS_HEIGHT = 0;
    protected MapScreenBackgroundTransform mapTransform;
    protected MapContent mapContent;

    public AbstractMapScreenBackground(Context context) {
        super(context);

        if (Utils.isAPI11orMore())
            UtilsCompatibility11.setViewLayerTypeSoftware(this);

        mapContent = A.getMapContent();

        mapTransform = new MapScreenBackgroundTransform();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lock is static, so a draw in one background instance also blocks a draw or destroy
        // in any other.
        synchronized (mLock) {

            doBasicInit(canvas);

            drawContent(canvas);
        }
    }

    public void destroy() {
        synchronized (mLock) {
            destroyContent();
        }
    }
    
    public Bitmap takeScreenShot() {
        // Needs at least one onDraw first, because createBitmap rejects a width or height of 0.
        Bitmap b = Bitmap.createBitmap(ORIGINAL_WIDTH, ORIGINAL_HEIGHT, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);

        drawContent(c);

        return b;
    }

    protected void doBasicInit(Canvas canvas) {
        ORIGINAL_WIDTH = getWidth();
        ORIGINAL_HEIGHT = getHeight();
    }

    protected abstract void drawContent(Canvas canvas);

    protected abstract void destroyContent();

    public MapScreenBackgroundTransform getMapTransform() {
        return this.mapTransform;
    }
}
