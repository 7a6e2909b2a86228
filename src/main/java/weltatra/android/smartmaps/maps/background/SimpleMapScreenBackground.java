/*
 * Draws the map straight in view coordinates with no tilt or rotation. It paints the map content
 * at the view size, then for each layer from 3 down to 0 the terrain items followed by the plastic
 * items. Unless setBasicValues is called on it, mapTransform stays identity, so plastic items get
 * their points back unchanged.
 */
package weltatra.android.smartmaps.maps.background;

import android.content.Context;
import android.graphics.Canvas;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

public class SimpleMapScreenBackground extends AbstractMapScreenBackground {

    private static final String TAG = "SimpleMapScreenBackground";
    
    public SimpleMapScreenBackground(Context context) {
        super(context);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        try {
            // If no map content was available at construction, this draw only fetches it again and
            // paints nothing; the map appears on a later draw.
            if (mapContent != null) {
                mapContent.drawMap(canvas, ORIGINAL_WIDTH, ORIGINAL_HEIGHT);

                A.getMapItemManager().drawItemsOnTerrain(
                        canvas, ORIGINAL_WIDTH, ORIGINAL_HEIGHT, 3);
                A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 3);
                A.getMapItemManager().drawItemsOnTerrain(
                        canvas, ORIGINAL_WIDTH, ORIGINAL_HEIGHT, 2);
                A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 2);
                A.getMapItemManager().drawItemsOnTerrain(
                        canvas, ORIGINAL_WIDTH, ORIGINAL_HEIGHT, 1);
                A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 1);
                A.getMapItemManager().drawItemsOnTerrain(
                        canvas, ORIGINAL_WIDTH, ORIGINAL_HEIGHT, 0);
                A.getMapItemManager().drawItemsPlastic(canvas, mapTransform, 0);
            } else {
                mapContent = A.getMapContent();
            }

            // Leaves the canvas with an identity matrix whether or not anything was drawn.
            canvas.setMatrix(null);
        } catch (Exception e) {
            Logger.e(TAG, "drawContent()", e);
        }
    }

    @Override
    public void destroyContent() {
    }
}
