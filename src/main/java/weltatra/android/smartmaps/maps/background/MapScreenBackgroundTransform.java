/*
 * Builds the matrix that places the square map canvas on the screen and maps single points forward
 * or back through it. Until setBasicValues has run, mIdentity stays true and both point methods
 * return the very object they were given. The inverse matrix is built lazily on the first inverse
 * call and dropped whenever setBasicValues rebuilds the forward matrix. Both point methods and
 * setBasicValues share one per-instance lock.
 */
package weltatra.android.smartmaps.maps.background;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public class MapScreenBackgroundTransform {

    private Object lock = new Object();
    /**
     * Scratch buffer used only inside the lock, so it is not allocated again on every call.
     */
    private float[] points = new float[2];
    private Matrix mMatrix = new Matrix();
    /**
     * Null means "not yet computed for the current matrix".
     */
    private Matrix mMatrixPointsInverse;
    protected float rotateZ;
    protected float rotateX;
    public boolean mIdentity = true;

    public MapScreenBackgroundTransform() {
    }

    public void setBasicValues(Canvas canvas, float rotateX, float rotateZ,
                               float mScaleX, float mScaleY, int screenWidth, int screenHeight, float mapCenterShift, int cWidth, int cHeight) {
        synchronized (lock) {
            this.rotateX = rotateX;
            this.rotateZ = rotateZ;

            this.mMatrix.set(null);

            // ROTATE BACKGROUND
            Camera mCamera = new Camera();

            mCamera.rotateX(rotateX);
            mCamera.rotateY(0);
            mCamera.rotateZ(rotateZ);
            // Camera rotates about the origin, so the preTranslate below moves the canvas centre
            // to the origin first. Example: a 2202 canvas is shifted by -1101, and on a 1080x1920
            // screen with no shift it is then moved to (540, 960), so the canvas centre lands at
            // the screen centre.
            mCamera.getMatrix(this.mMatrix);

            this.mIdentity = false;

            this.mMatrix.preTranslate(-1 * cWidth / 2.0F, -1 * cHeight / 2.0F);
            this.mMatrix.postScale(mScaleX, mScaleY);
            this.mMatrix.postTranslate(screenWidth / 2.0F, (screenHeight / 2.0F) + mapCenterShift);

            // Invalidates the cached inverse so the next inverse call rebuilds it from the new
            // matrix.
            this.mMatrixPointsInverse = null;
        }
    }

    public PointF transformPoint(PointF p) {
        synchronized (lock) {
            // The identity case returns the input object itself; the other case returns a new
            // PointF.
            if (mIdentity)
                return p;

            points[0] = p.x;
            points[1] = p.y;
            this.mMatrix.mapPoints(points);
            return new PointF(points[0], points[1]);
        }
    }

    public PointF transformPointInverse(PointF p) {
        synchronized (lock) {
            if (mIdentity)
                return p;

            if (this.mMatrixPointsInverse == null) {
                this.mMatrixPointsInverse = new Matrix(mMatrix);
                // Inverts the copy in place; the result is kept until the next setBasicValues.
                this.mMatrixPointsInverse.invert(this.mMatrixPointsInverse);
            }

            points[0] = p.x;
            points[1] = p.y;
            this.mMatrixPointsInverse.mapPoints(points);
            return new PointF(points[0], points[1]);
        }
    }

    public Matrix getCanvasMatrixCopy() {
        // Returns a copy so that concatenating it onto a canvas cannot change the stored matrix;
        // this method does not take the lock.
        return new Matrix(this.mMatrix);
    }
}
