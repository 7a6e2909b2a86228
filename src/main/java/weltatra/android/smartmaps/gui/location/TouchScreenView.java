package weltatra.android.smartmaps.gui.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;

public class TouchScreenView extends GLSurfaceView {

    private static final String TAG = "GlobeSurfaceView";

    public Activity parent;
    private GlobeRenderer globeRenderer;
    private long lastUpClick;

    public TouchScreenView(Context context) {
        super(context);

        globeRenderer = new GlobeRenderer();
        setRenderer(globeRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public TouchScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        globeRenderer = new GlobeRenderer();
        setRenderer(globeRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * One unit of trackball movement turns the globe 36 degrees.
     */
    private static final float TRACKBALL_SCALE_FACTOR = 36.0f;
    @Override
    public boolean onTrackballEvent(MotionEvent e) {
        globeRenderer.mAngleX += e.getX() * TRACKBALL_SCALE_FACTOR;
        globeRenderer.addAngleY(e.getY() * TRACKBALL_SCALE_FACTOR);
        requestRender();
        
        return true;
    }

    private float mPreviousX;
    private float mPreviousY;

    /**
     * 180 / 320 = 0.5625 degrees per pixel, so a 320 px drag turns the globe 180 degrees.
     */
    private final float TOUCH_SCALE_FACTOR = 180.0f / 320;

    /**
     * Rotates the globe on move; a quick second touch zooms in to the
     * actual location and then finishes the parent activity.
     *
     * @param e The motion event.
     * @return always true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;

                globeRenderer.addAngleX(dx * TOUCH_SCALE_FACTOR);
                globeRenderer.addAngleY(dy * TOUCH_SCALE_FACTOR);

                requestRender();
                break;

            case MotionEvent.ACTION_DOWN:
                long clickTime = e.getEventTime() - lastUpClick;

                // A down within 250 ms of the last recorded down starts the zoom-in. lastUpClick
                // is updated only on the slower branch, so the second touch of a quick pair never
                // becomes the new reference.
                if (clickTime < 250) {
                    // Runs off the UI thread: 100 rotation steps and then 50 zoom steps, 10 ms
                    // apart, about 1.5 s before finishing.
                    new Thread(new Runnable() { public void run() {
                        // get actual position
                        Location loc = A.getLocationState().getLocation();

                        // get parameters to actual position
                        double saveLon = loc.getLongitude() * -1;
                        double loopLon = globeRenderer.getAngleX();
                        float lon = (float) ((saveLon - loopLon) / 100);

                        double saveLat = loc.getLatitude();
                        double loopLat = globeRenderer.getAngleY();
                        // Latitude steps are split the same way, but addAngleY clamps to ±80, so a
                        // target beyond that stops at the limit.
                        float lat = (float) ((saveLat - loopLat) / 100);

                        // Zoom step that moves translateZ to -2 * radius over 100 steps. Example:
                        // (25 - 4) / 100 = 0.21. Fifty steps are applied in the first loop and
                        // fifty in the second, ending with the camera two radii from the centre.
                        float zoom = (globeRenderer.getTranslateZ() * -1 - globeRenderer.radius * 2) / 100;

                        try {
                            for (int a = 0; a < 100; a++) {
                                globeRenderer.addAngleX(lon);
                                globeRenderer.addAngleY(lat);
                                // Only every other step zooms, so half the zoom happens during
                                // rotation and the rest in the loop below.
                                if (a % 2 == 0)
                                    globeRenderer.addTranslateZ(zoom);
                                requestRender();
                                Thread.sleep(10);
                            }

                            for (int a = 0; a < 50; a++) {
                                globeRenderer.addTranslateZ(zoom);
                                requestRender();
                                Thread.sleep(10);
                            }

                            // Reached only after all 150 steps. An interrupted sleep or any other
                            // exception is logged and the activity stays open.
                            parent.finish();
                        } catch (Exception e) {
                            Logger.e(TAG, "onTouchEvent(), e:" + e.toString());
                        }
                    }}).start();
                } else {
                    lastUpClick = e.getEventTime();
                }

                break;
        }

        // Stored for every event including DOWN, so the first MOVE of a gesture measures from its
        // own touch point.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.w(TAG, "onKeyDown(" + keyCode + ", " + event + ")");

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            queueEvent(new Runnable() { public void run() {
                globeRenderer.addAngleX(0.01f);
                requestRender();
            }});
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public int setSatellites(ArrayList<SatellitePosition> satellites) {
        // Locks the same list that drawSatellites locks on the GL thread, so a frame never sees a
        // half-filled list. A null argument just clears it.
        synchronized (globeRenderer.satellites) {
            globeRenderer.satellites.clear();
            if (satellites != null) {
                for (int i = 0; i < satellites.size(); i++) {
                    globeRenderer.satellites.add(satellites.get(i));
                }
            }
        }
        return globeRenderer.satellites.size();
    }

    private class GlobeRenderer implements GLSurfaceView.Renderer {

        private float mAngleX, mAngleY;

        private float radius = 2.0f;
        private float translateZ = -25;
        protected int globeTexture;
        private int[] textures;

        /**
         * Field initializers run in declaration order, so radius already holds 2 here.
         */
        private Globe globe = new Globe(15, radius);
        private Globe gPosition;
        private Globe gSun;
        private Billboard3d[] gSatellites;
        private CirclePlane cpHorizont;

        private float actualLat, actualLon;
        private float[] actualPosition;

        private ArrayList<SatellitePosition> satellites;
        private Vector<Satellite> actualSatellites;
        private int numOfSatellites;

        public GlobeRenderer() {
            super();
            globe.generateTexturedSphere();
            gPosition = new Globe(4, 0.1f);
            gPosition.generateColorSphere(1, 0.5f, 0.5f, 1);
            gSun = new Globe(10, 0.5f);
            gSun.generateColorSphere(1, 1, 0, 1);

            cpHorizont = new CirclePlane(50, radius * 3, 1, 0.5f, 0.5f, 0.1f);

            // create the satellites
            gSatellites = new Billboard3d[4];
            gSatellites[0] = new Billboard3d(0.5f, 0.5f, 0.5f);
            gSatellites[0].generateBillboard(1, 0, 0, 1);
            gSatellites[1] = new Billboard3d(0.5f, 0.5f, 0.5f);
            gSatellites[1].generateBillboard(1, 0.7f, 0, 1);
            gSatellites[2] = new Billboard3d(0.5f, 0.5f, 0.5f);
            gSatellites[2].generateBillboard(0.9f, 1, 0, 1);
            gSatellites[3] = new Billboard3d(0.5f, 0.5f, 0.5f);
            gSatellites[3].generateBillboard(0.2f, 1, 0, 1);

            // get location information
            Location loc = A.getLocationState().getLocation();
            // The X angle stores the negated longitude and the Y angle the latitude. setAngleY
            // applies the ±80 clamp. A location must be available when the renderer is built.
            setAngleX((float) (loc.getLongitude() * -1));
            setAngleY((float) loc.getLatitude());

            // initialize the number of satellites
            numOfSatellites = 40;
            actualSatellites = new Vector<Satellite>();
            satellites = new ArrayList<SatellitePosition>();
        }

        /**
         * Get the x angle.
         *
         * @return the current x angle in degrees.
         */
        public float getAngleX() {
            return mAngleX;
        }

        /**
         * Sets the x angle of the object.
         *
         * @param a angle to set.
         */
        public void setAngleX(float a) {
            // Set through add so that any limit applied by the add method also applies to the
            // setter.
            mAngleX = 0;
            addAngleX(a);
        }

        /**
         * Add a value to the x angle.
         *
         * @param da the value to add for the x angle.
         */
        public void addAngleX(float da) {
            mAngleX += da;
        }

        /**
         * Get the y angle.
         *
         * @return the current y angle in degrees.
         */
        public float getAngleY() {
            return mAngleY;
        }

        /**
         * Sets the y angle of the object.
         *
         * @param a angle to set.
         */
        public void setAngleY(float a) {
            mAngleY = 0;
            addAngleY(a);
        }

        /**
         * Add a value to the y angle.
         *
         * @param da the value to add for the y angle.
         */
        public void addAngleY(float da) {
            mAngleY += da;

            // Keeps the tilt within ±80 degrees.
            if (mAngleY > 80) {
                mAngleY = 80;
            }
            if (mAngleY < -80) {
                mAngleY = -80;
            }
        }

        /**
         * Get the translateZ.
         *
         * @return the z position.
         */
        public float getTranslateZ() {
            return translateZ;
        }

        /**
         * Add amount to the z position.
         *
         * @param da the value to add for the z position.
         */
        public void addTranslateZ(float da) {
            translateZ += da;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES10.glDisable(GLES10.GL_DITHER);
            // Texture colour is multiplied by the current colour, which is why satellites set
            // white before drawing their textures.
            GLES10.glTexEnvx(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

            GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
            // All draw helpers use vertex arrays, so the array stays enabled for the whole frame.
            gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);

            // set the globe to actual center/zoom
            setToActualCenter();

            // draw the entire globe
            drawGlobe(gl);

            // draw the actual position
            drawActualLocation(gl);

            // draw the sun
            drawSun(gl);

            drawHorizont(gl);

            // draw the satellites
            drawSatellites(gl);

            gl.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES10.glViewport(0, 0, width, height);

            // make adjustments for screen ratio
            float ratio = (float) width / height;
            GLES10.glMatrixMode(GLES10.GL_PROJECTION);
            GLES10.glLoadIdentity();
            // 45 degree field of view with a depth range of 0.1 to 100. The starting translateZ of
            // -25 keeps the globe inside it.
            GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100.0f);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            /*
             * By default, OpenGL enables features that improve quality
             * but reduce performance. One might want to tweak that
             * especially on software renderer.
             */
            GLES10.glDisable(GLES10.GL_DITHER);

            /*
             * Some one-time OpenGL initialization can be made here
             * probably based on features of this particular context
             */
             GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT,
                     GLES10.GL_FASTEST);

             GLES10.glClearColor(0, 0, 0, 1);
             GLES10.glShadeModel(GLES10.GL_SMOOTH);
             GLES10.glEnable(GLES10.GL_DEPTH_TEST);
             GLES10.glEnable(GLES10.GL_TEXTURE_2D);

            // create textures
            textures = new int[numOfSatellites + 1];
            GLES10.glGenTextures(textures.length, textures, 0);
            globeTexture = textures[0];
            // load the texture into memory
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, globeTexture);

            // bind texture
            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);

            // load the texture from the drawable resource
            Bitmap textureBitmap = Images.getImageB(R.drawable.img_earth_map);

            // create the texture itself
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, textureBitmap, 0);

            // clean up bitmap
            textureBitmap.recycle();

            // create textures for satellites
            for (int i = 1; i <= numOfSatellites; i++) {
                // 64 x 64 keeps the texture a power of two, as OpenGL ES 1.x requires.
                Bitmap bbBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
                bbBitmap.eraseColor(Color.WHITE);

                // draw numbers
                Canvas c = new Canvas(bbBitmap);
                String text = String.valueOf(i);
                Paint fp = new Paint();
                fp.setColor(Color.BLACK);
                fp.setTextSize(30);
                fp.setTextAlign(Paint.Align.CENTER);
                // drawText takes the baseline as y: (64 + 30) / 2 = 47, which roughly centres 30
                // px text vertically.
                c.drawText(text, bbBitmap.getWidth() / 2, (bbBitmap.getHeight() + fp.getTextSize()) / 2, fp);

                // bind texture
                GLES10.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);

                GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

                GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);


                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bbBitmap, 0);
                bbBitmap.recycle();
            }
        }

        /**
         * Get the appropriate satellite object according to the signal SNR strength.
         *
         * @param snr the SNR strength of the satellite.
         * @return appropriate satellite object.
         */
        private Billboard3d getSatelliteBySnr(float snr) {
            // SNR below 25 maps to [0], 25 up to below 50 to [1], and 50 and above to [2].
            if (snr < 25) {
                return gSatellites[0];
            } else if (snr >= 25 && snr < 50) {
                return gSatellites[1];
            } else {
                return gSatellites[2];
            }
        }

        /**
         * Set the globe to the actual center and zoom.
         */
        private void setToActualCenter() {
            // Resets the modelview so each helper starts from the same globe frame. The globe is
            // moved back by translateZ, tilted by the Y angle about the X axis, then turned by the
            // X angle about the Y axis.
            GLES10.glLoadIdentity();
            GLES10.glTranslatef(0, 0, translateZ);
            GLES10.glRotatef(mAngleY, 1, 0, 0);
            GLES10.glRotatef(mAngleX, 0, 1, 0);
        }

        /**
         * Draw the whole globe.
         *
         * @param gl object to manage the rendering.
         */
        private void drawGlobe(GL10 gl) {
            // apply texture
            GLES10.glEnable(GLES10.GL_TEXTURE_2D);
            GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, globeTexture);

            globe.draw(gl);

            gl.glDisable(GLES10.GL_TEXTURE_2D);
        }

        /**
         * Draw the actual position.
         *
         * @param gl object to manage the rendering.
         */
        private void drawActualLocation(GL10 gl) {
            // set the globe to the actual center and zoom
            setToActualCenter();

            Location loc = A.getLocationState().getLocation();
            // get the actual location
            actualLat = (float) (loc.getLatitude() / 57.29578f);
            actualLon = (float) (loc.getLongitude() / 57.29578f);
            // actualPosition, actualLat and actualLon are recomputed here every frame. drawSun,
            // drawHorizont and drawSatellites read them, so this must be drawn before them in
            // onDrawFrame.
            actualPosition = Utils3D.computeXYZFromLatLon(actualLat, actualLon, radius);

            // draw the actual position
            GLES10.glTranslatef(actualPosition[0], actualPosition[1], actualPosition[2]);
            gPosition.draw(gl);
        }

        private void drawSun(GL10 gl) {
            // set the globe to the actual center and zoom
            setToActualCenter();

            // The sun is placed relative to the current location, offset by an altitude/azimuth
            // vector three radii long.
            GLES10.glTranslatef(actualPosition[0], actualPosition[1], actualPosition[2]);

            SunPosition.getSunCoo();
            float sunAltitude = (float)SunPosition.getSunAltitude() / 57.29578f;
            float sunAzimuth = (float)SunPosition.getSunAzimuth() / 57.29578f;

            float[] coords = Utils3D.computeXYZFromAltAzi(sunAltitude, sunAzimuth, radius * 3, actualLat, actualLon);
            GLES10.glTranslatef(coords[0], coords[1], coords[2]);
            gSun.draw(gl);
        }

        private void drawHorizont(GL10 gl) {
            // set the globe to the actual center and zoom
            setToActualCenter();

            // translate to actual location
            GLES10.glTranslatef(actualPosition[0], (actualPosition[1]), actualPosition[2]);

            // rotate the disc
            GLES10.glRotatef(actualLon * 57.29578f, 0, 1, 0);
            // Rotation takes degrees, so the radian values are converted back.
            GLES10.glRotatef(90 - actualLat * 57.29578f, 1, 0, 0);

            // The disc is drawn with blending and without depth testing, so it shows over
            // everything drawn before it. Depth testing is restored for the satellites.
            gl.glShadeModel(GL10.GL_FLAT);
            gl.glEnable(GLES10.GL_BLEND);
            gl.glDisable(GLES10.GL_DEPTH_TEST);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            cpHorizont.draw(gl);

            gl.glDisable(GLES10.GL_BLEND);
            gl.glEnable(GLES10.GL_DEPTH_TEST);
        }

        /**
         * Draw the satellites.
         *
         * @param gl object to manage the rendering.
         */
        private void drawSatellites(GL10 gl) {
            if (satellites == null) {
                return;
            }

            synchronized (satellites) {
                // set all satellites to invisible
                for (int i = 0; i < actualSatellites.size(); i++) {
                    // Satellite objects are kept and matched by prn, so their direct buffers are
                    // not reallocated every frame. Those missing from the current list stay stored
                    // but are not drawn.
                    actualSatellites.get(i).visible = false;
                }

                // draw the satellites
                setToActualCenter();
                for (SatellitePosition satellite : satellites) {

                    Satellite actSatellite = null;
                    for (int i = 0; i < actualSatellites.size(); i++) {
                        if (actualSatellites.get(i).prn == satellite.getPrn()) {
                            actSatellite = actualSatellites.get(i);
                            break;
                        }
                    }

                    if (actSatellite == null) {
                        actSatellite = new Satellite();
                        actualSatellites.add(actSatellite);
                    }

                    actSatellite.visible = true;
                    actSatellite.prn = satellite.getPrn();
                    actSatellite.srn = satellite.getSnr();
                    actSatellite.azimuth = satellite.getAzimuth() / 57.29578f;
                    actSatellite.elevation = satellite.getElevation() / 57.29578f;
                    // get the satellite position and send it to actual place
                    actSatellite.setPosition(Utils3D.computeXYZFromAltAzi(actSatellite.elevation, actSatellite.azimuth, radius * 2, actualLat, actualLon));
                }

                for (int i = 0; i < actualSatellites.size(); i++) {
                    if (actualSatellites.get(i).visible) {
                        actualSatellites.get(i).draw(gl);
                    }
                }
            }
        }

        private class Satellite {

            private boolean visible;
            private int prn;
            private float srn;
            private float[] line;
            private float[] position;
            private float azimuth;
            private float elevation;

            private FloatBuffer vertexBuffer;
            private ByteBuffer vbb;

            public Satellite() {
                // initialize the position array
                position = new float[3];

                // initialize and create buffer
                line = new float[6];
                // 6 floats × 4 bytes = 24 bytes. glVertexPointer needs a direct buffer in native
                // byte order.
                vbb = ByteBuffer.allocateDirect(line.length * 4);
                vbb.order(ByteOrder.nativeOrder());
                vertexBuffer = vbb.asFloatBuffer();
            }

            /**
             * Set the 3D position of this satellite from the actual location.
             *
             * @param coords the 3D coordinates to actual place.
             */
            private void setPosition(float[] coords) {
                for (int i = 0; i < 3; i++) {
                    // Absolute position is the location plus the offset, which is two radii long
                    // from computeXYZFromAltAzi.
                    position[i] = actualPosition[i] + coords[i];
                }
            }

            /**
             * Draw this satellite and its line to actual place.
             *
             * @param gl object to manage the rendering.
             */
            private void draw(GL10 gl) {
                // draw the line with color
                try {
                    // Numbers above 40 have no texture.
                    if (prn > numOfSatellites) {
                        Logger.e(TAG, "draw(), satellite number too big, prn:" + prn);
                        return;
                    }

                    line[0] = actualPosition[0];
                    line[1] = actualPosition[1];
                    line[2] = actualPosition[2];
                    line[3] = position[0];
                    line[4] = position[1];
                    line[5] = position[2];

                    // Rewound before put and again after, so GL reads from the first float.
                    vertexBuffer.position(0);
                    vertexBuffer.put(line);
                    vertexBuffer.position(0);

                    gl.glColor4f(0, 1, 0, 1);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0,	vertexBuffer);
                    gl.glDrawArrays(GL10.GL_LINES, 0, 2);

                    // draw the satellite with texture
                    gl.glColor4f(1, 1, 1, 1);

                    GLES10.glEnable(GLES10.GL_TEXTURE_2D);
                    GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, GlobeRenderer.this.textures[prn]);

                    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                    GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

                    // Translating back restores the globe frame for the next satellite without
                    // pushing the matrix.
                    GLES10.glTranslatef(position[0], position[1], position[2]);
                    getSatelliteBySnr(srn).draw(gl);
                    GLES10.glTranslatef(-position[0], -position[1], -position[2]);

                    gl.glDisable(GLES10.GL_TEXTURE_2D);
                } catch (Exception e) {
                    Logger.e(TAG, "draw(), prn:" + prn + ", e:" + e.toString());
                }
            }
        }
    }
}
