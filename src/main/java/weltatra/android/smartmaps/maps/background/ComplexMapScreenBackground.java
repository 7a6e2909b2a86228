/*
 * Paints the map onto a square virtual canvas and fits it to the view through a transform that
 * tilts it for the pseudo-3D view and rotates it around its centre. Map content and terrain items
 * are drawn inside that transform. Plastic items are drawn afterwards in screen space and get the
 * transform object instead. Both item kinds are drawn in layers 3 down to 0, so layer 0 ends on
 * top.
 */
package weltatra.android.smartmaps.maps.background;

import android.content.Context;
import android.graphics.Canvas;

import weltatra.android.smartmaps.maps.MapScreenViewSettings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;

public class ComplexMapScreenBackground extends AbstractMapScreenBackground {

    /**
     * Size of the square canvas the map is drawn to, taken from the screen diagonal.
     */
    public static int SIZE = (int) (Math.sqrt((Const.SCREEN_WIDTH * Const.SCREEN_WIDTH) +
            (Const.SCREEN_HEIGHT * Const.SCREEN_HEIGHT))
            * 1.0);
    public ComplexMapScreenBackground(Context context) {
        super(context);
    }

    @Override
    public void drawContent(Canvas canvas) {

        // The canvas fields are static in the base class, so this also changes what any other
        // background instance reads.
        CANVAS_WIDTH = SIZE;
        CANVAS_HEIGHT = SIZE;

        // A disabled tilt or rotation passes an angle of 0. Scale is fixed at 1, and the centre
        // shift moves the map centre vertically on screen.
        mapTransform.setBasicValues(canvas,
                MapScreenViewSettings.isCanvasPseudo3dEnabled() ?
                        MapScreenViewSettings.getPseudo3DAngle() : 0,
                MapScreenViewSettings.isCanvasRotateEnabled() ?
                        MapScreenViewSettings.getRotateDegree() : 0,
                1, 1, ORIGINAL_WIDTH, ORIGINAL_HEIGHT, MapScreenViewSettings.getMapCenterShiftValue(),
                CANVAS_WIDTH, CANVAS_HEIGHT);

        // save/restore keeps the transform on the map and terrain items only; the plastic calls
        // after restore draw in plain view coordinates.
        canvas.save();
        canvas.concat(mapTransform.getCanvasMatrixCopy());
        
        mapContent.drawMap(canvas, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        A.getMapItemManager().drawItemsOnTerrain(
                canvas, CANVAS_WIDTH, CANVAS_HEIGHT, 3);
        A.getMapItemManager().drawItemsOnTerrain(
                canvas, CANVAS_WIDTH, CANVAS_HEIGHT, 2);
        A.getMapItemManager().drawItemsOnTerrain(
                canvas, CANVAS_WIDTH, CANVAS_HEIGHT, 1);
        A.getMapItemManager().drawItemsOnTerrain(
                canvas, CANVAS_WIDTH, CANVAS_HEIGHT, 0);

        canvas.restore();

        A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 3);
        A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 2);
        A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 1);
        A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 0);
    }

    @Override
    public void destroyContent() {
    }
}
