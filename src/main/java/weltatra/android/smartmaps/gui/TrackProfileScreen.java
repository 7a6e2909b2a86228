/*
 * Draws a profile graph of a track: altitude, speed or cumulative elevation plotted against
 * distance travelled. The locations come either from a track file named by the "filePath" intent
 * extra, smoothed first, or from the points of the current route. A menu choice calls
 * setNewProfile, which resets the value range and flags a reload. The next onDraw then calls
 * initialize, which loads locations into distance/value points and rebuilds the screen path using
 * the current size, zoom and pan. The zoom buttons change zoomValue, a touch drag pans the graph,
 * and a short tap places a marker showing the distance and the value interpolated at that point.
 */
package weltatra.android.smartmaps.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import java.io.File;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.OnTrackLoaded;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.geometry.VectorUnit;

public class TrackProfileScreen extends CustomActivity {

	/**
	 * These menu item ids are the same numbers setNewProfile switches on, so a selected item id
	 * can be passed to it unchanged.
	 */
	private final static int MENU_SHOW_ALTITUDE_TO_DIST = 0;
	private final static int MENU_SHOW_SPEED_TO_DIST = 1;
	private final static int MENU_SHOW_CUMULATIVE_ELEVATION_TO_DIST = 2;
	private static final int AXIS_Y_ALTITUDE = 0;
	private static final int AXIS_Y_SPEED = 1;
	private static final int AXIS_Y_CUMULATIVE_ELEVATION = 2;

	private ProfileView graphView;
	private LinearLayout ll;
	private ZoomControls zoomControls;

	/**
	 * Shared with ProfileView, which reads it when building points and when choosing the label and
	 * value format.
	 */
	private int axisY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.setFullscreen(this);
		setContentView(R.layout.layout_track_graph_screen);

		axisY = AXIS_Y_ALTITUDE;
		ll = (LinearLayout) findViewById(R.id.layoutTrackGraphScreenLinearLayout01);
		graphView = new ProfileView(this);
		ll.addView(graphView);

		zoomControls = (ZoomControls) findViewById(R.id.layoutTrackGraphScreenZoomControls01);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zoom moves in steps of 1 within 1 to 10; the redraw runs fixTranslate again,
				// which widens totalDistPixels and clamps the pan to the new width.
				if (graphView.zoomValue < ProfileView.ZOOM_MAX) {
					graphView.zoomValue += 1;
					graphView.postInvalidate();
				}
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (graphView.zoomValue > ProfileView.ZOOM_MIN) {
					graphView.zoomValue -= 1;
					graphView.postInvalidate();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHOW_ALTITUDE_TO_DIST, 0, Loc.get(R.string.profile_altitude_dist));
		menu.add(0, MENU_SHOW_SPEED_TO_DIST, 1, Loc.get(R.string.profile_speed_dist));
		menu.add(0, MENU_SHOW_CUMULATIVE_ELEVATION_TO_DIST, 2, Loc.get(R.string.profile_cumulative_ele_dist));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An id outside the three cases leaves the axis and colours as they were but still forces
		// a reload.
		graphView.setNewProfile(item.getItemId());
		return true;
	}

	private class ProfileView extends View {

		private static final String TAG = "ProfileView";
		private final static float ZOOM_MIN = 1f;
		private final static float ZOOM_MAX = 10f;
		// local atributes
		private Paint paintLine = new Paint();
		private Paint paintFill;
		private Paint paintLineStrong;
		private Paint paintLineLight;
		private Paint paintClicked;

		/**
		 * Taken from the canvas clip bounds at the start of each onDraw; the transforms and
		 * fixTranslate depend on them.
		 */
		private int gWidth;
		private int gHeight;

		/**
		 * totalDistPixels is the width of the whole graph at the current zoom; the part shown is
		 * one plot width of it, starting at translateX.
		 */
		private float totalDistPixels;
		private float totalYPixels;

		private float totalDist = 0;
		private float totalY = 0;
		/**
		 * setNewProfile resets these to opposite extremes so that the first value loaded replaces
		 * both.
		 */
		private float yMin;
		private float yMax;
		private Vector<PointF> points;
		private Path pathTrack;
		/**
		 * Time of the press in milliseconds; 0 means no press is in progress.
		 */
		private long stylusTought;
		private int pointerX, pointerY;

		private int bTop = 10;
		private int bBottom = 10;
		private int bLeft = 10;
		private int bRight = 10;

		private float zoomValue = 1;
		private float translateX = 0;
		private float translateY = 0;

		/**
		 * A value of 0 means no tap marker is drawn.
		 */
		private float lastClickedDist = 0;
		private float lastClickedHeight = 0;
		private boolean reload;

		public ProfileView(Context c) {
			super(c);

			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setAntiAlias(true);
			paintLine.setStrokeWidth(3f);
			paintLine.setPathEffect(new CornerPathEffect(10));

			paintFill = new Paint(paintLine);
			paintFill.setStyle(Paint.Style.FILL);

			paintLineStrong = new Paint();
			paintLineStrong.setColor(Color.WHITE);
			paintLineStrong.setAntiAlias(true);
			paintLineStrong.setStrokeWidth(3f);

			paintLineLight = new Paint(paintLineStrong);
			paintLineLight.setAlpha(150);
			paintLineLight.setStrokeWidth(2f);

			paintClicked = new Paint();
			paintClicked.setStrokeWidth(3f);
			paintClicked.setColor(Color.YELLOW);
			paintClicked.setAntiAlias(true);
			paintClicked.setTextSize(14);

			// initialization of basic data
			points = new Vector<PointF>();
			setNewProfile(0);
		}

		public void setNewProfile(int profile) {
			totalDist = 0;
			// Sentinels, so Math.min and Math.max in initializeLocations take the first value.
			yMin = Float.MAX_VALUE;
			yMax = -Float.MAX_VALUE;
			lastClickedDist = 0;
			reload = true;

			switch (profile) {
				case MENU_SHOW_ALTITUDE_TO_DIST:
					axisY = AXIS_Y_ALTITUDE;
					paintLine.setColor(Color.GREEN);
					paintFill.setColor(Color.GREEN);
					paintFill.setAlpha(100);
					break;
				case MENU_SHOW_SPEED_TO_DIST:
					axisY = AXIS_Y_SPEED;
					paintLine.setColor(Color.RED);
					paintFill.setColor(Color.RED);
					paintFill.setAlpha(100);
					break;
				case MENU_SHOW_CUMULATIVE_ELEVATION_TO_DIST:
					axisY = AXIS_Y_CUMULATIVE_ELEVATION;
					paintLine.setColor(Color.BLUE);
					paintFill.setColor(Color.BLUE);
					paintFill.setAlpha(100);
					break;
			}

			invalidate();
		}

		private void initialize() {
			try {
				// Loading happens once per setNewProfile, so the next draw reloads the locations
				// for the new axis.
				if (reload) {
					reload = false;
					// The callback fills the points through initializeLocations, which asks for
					// another redraw once the distance is positive.
					if (getIntent().hasExtra("filePath")) {
						String filePath = getIntent().getStringExtra("filePath");
						Track.getTrack(TrackProfileScreen.this, new File(filePath), new OnTrackLoaded() {
							@Override
							public void onTrackLoaded(Track track) {
								Track trackSmooth = UtilsGeo.smoothMelda(track);
								initializeLocations(trackSmooth.getLocations());
							}
						});
					} else {
						Vector<Location> list = new Vector<Location>();
						for (VectorUnit v : RouteManager.actualRoute.getPoints())
							list.add(v.getLocation());
						initializeLocations(list);
					}
				}

				// set starting bounds for the path

				fixTranslate();
				// Rebuilt on every draw because its coordinates depend on the current size, zoom
				// and pan.
				pathTrack = new Path();

				if (points.size() == 0)
					return;
				// The path starts on the yMin baseline at distance 0, follows the points, then
				// drops back to the baseline at the last distance, so paintFill shades the area
				// under the curve.
				pathTrack.moveTo(transformX(0), transformY(yMin));
				for (int i = 0; i < points.size(); i++)
					pathTrack.lineTo(transformX(points.get(i).x), transformY(points.get(i).y));
				pathTrack.lineTo(transformX(points.get(points.size() - 1).x), transformY(yMin));
				pathTrack.lineTo(transformX(0), transformY(yMin));
			} catch (Exception e) {
				Logger.e(TAG, "initialize()", e);
			}
		}

		private void initializeLocations(Vector<Location> locations) {
			points.clear();
			totalDist = 0;
			float value , sumElevations = 0;
			for (int i = 0; i < locations.size(); i++) {
				Location l = locations.get(i);

				// Running distance from the first location, used as the x value of each point.
				totalDist += (i == 0 ? 0 : UtilsGeo.distanceBetweenF(l, locations.get(i - 1)));
				value = 0;

				if (axisY == AXIS_Y_ALTITUDE) {
					value = (float) l.getAltitude();
				} else if (axisY == AXIS_Y_SPEED) {
					value = l.getSpeed();
				} else if (axisY == AXIS_Y_CUMULATIVE_ELEVATION) {
					// Rises and descents both add to the sum; altitudes 100, 120, 110 give 0, 20,
					// 30.
					sumElevations += (i == 0 ? 0 : Math.abs(l.getAltitude() - locations.get(i - 1).getAltitude()));
					value = sumElevations;
				}
				yMin = Math.min(yMin, value);
				yMax = Math.max(yMax, value);

				PointF pSmooth = new PointF(totalDist, value);
				points.add(pSmooth);
			}
			totalY = yMax - yMin;

			// A redraw is only requested when there is distance to spread the points over, since
			// transformX divides by totalDist.
			if (totalDist > 0) {
				postInvalidate();
			}
		}

		private float transformX(float x) {
			// Example: width 320 with 10 px margins gives a 300 px plot; at zoom 2 and totalDist
			// 1000, x = 500 maps to 0.5 * 300 * 2 + 10 = 310, minus translateX.
			return (x / totalDist) * (gWidth - bLeft - bRight) * zoomValue + bLeft - translateX;
		}

		private float transformY(float y) {
			// The axis is inverted so that yMax lands at bTop and yMin at the bottom margin.
			return ((yMax - y) / totalY) * (gHeight - bTop - bBottom) + bTop - translateY;
		}

		@Override
		public void onDraw(Canvas canvas) {
			try {
				// set basic global variables for drawing
				gWidth = canvas.getClipBounds().width();
				gHeight = canvas.getClipBounds().height();

				// fire up the initialization
				initialize();

				// check path bounds
				RectF rBounds = new RectF();
				pathTrack.computeBounds(rBounds, false);
				// Clipping to the inner rectangle hides the parts of a zoomed or panned path that
				// lie outside the margins.
				canvas.clipRect(bLeft, bTop, gWidth - bRight, gHeight - bBottom, Region.Op.REPLACE);
				canvas.drawPath(pathTrack, paintFill);
				canvas.drawPath(pathTrack, paintLine);

				float xClicked = transformX(lastClickedDist);
				// The marker is drawn only while the tapped distance is horizontally inside the
				// plot.
				if (lastClickedDist != 0 && xClicked >= bLeft && xClicked < gWidth - bRight) {
					canvas.drawLine(xClicked, gHeight - bBottom, xClicked, bTop, paintClicked);
					String func = Loc.get(R.string.distance) + ": " + Utils.formatAltitude(lastClickedDist);
					float curX = xClicked + 5;
					// When the text would run past the right edge, it is placed to the left of the
					// marker line instead.
					if (gWidth - xClicked - paintClicked.measureText(func) <= 0) {
						curX = xClicked - 5 - paintClicked.measureText(func);
					}
					canvas.drawText(func, curX, bTop + 15, paintClicked);
					func = getYLabel() + ": " + getYFormattedValue(lastClickedHeight);
					curX = xClicked + 5;
					if (gWidth - xClicked - paintClicked.measureText(func) <= 0) {
						curX = xClicked - 5 - paintClicked.measureText(func);
					}
					canvas.drawText(func, curX, bTop + 40, paintClicked);
				}

				// draw frame
				canvas.clipRect(getLeft(), getTop(), getRight(), getBottom(), Region.Op.REPLACE);
				canvas.drawLine(bLeft, gHeight - bBottom + 10, bLeft, bTop, paintLineStrong);
				canvas.drawLine(bLeft - 10, gHeight - bBottom, gWidth - bRight, gHeight - bBottom, paintLineStrong);

				// draw axis Y
				if (totalY < 100) {
					drawHorizontalLines(10, canvas);
				} else if (totalY < 500) {
					drawHorizontalLines(50, canvas);
				} else {
					drawHorizontalLines(200, canvas);
				}

				// determine what to draw on X axis
				float dx = totalDist / totalDistPixels;
				float start = translateX * dx;
				float length = (gWidth - bLeft - bRight) * dx;

				// determine basic n x/num
				float nx = 10;
				float num = length;
				while ((num = (float) Math.ceil(num / 10f)) > 10)
					nx *= 10;
				nx = num < 5 ? nx / 2f : nx;

				// first mark is start rounded up to nearest nx
				float first = (float) (Math.ceil(start / nx) * nx);

				// draw frame for x axis
				for (float i = first; i < start + length; i += nx) {
					float x = transformX(i);
					// Distance 0 sits on the Y axis line, so it gets no tick or label.
					if (i != 0) {
						canvas.drawLine(x, gHeight - bBottom + 10, x, bTop, paintLineLight);
						canvas.drawText(Utils.formatAltitude(i), x + 5, gHeight - bBottom - 5, paintLineStrong);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "onDraw()", e);
			}
		}

		private String getYLabel() {
			String retVal = "";
			if (axisY == AXIS_Y_ALTITUDE) {
				retVal = Loc.get(R.string.altitude);
			} else if (axisY == AXIS_Y_SPEED) {
				retVal = Loc.get(R.string.speed);
			} else if (axisY == AXIS_Y_CUMULATIVE_ELEVATION) {
				retVal = Loc.get(R.string.elevation);
			}
			return retVal;
		}

		private String getYFormattedValue(double value) {
			String retVal = "";
			if (axisY == AXIS_Y_ALTITUDE || axisY == AXIS_Y_CUMULATIVE_ELEVATION) {
				retVal = Utils.formatAltitude(value);
			} else if (axisY == AXIS_Y_SPEED) {
				retVal = Utils.formatSpeed(value, false);
			}
			return retVal;
		}

		private void drawHorizontalLines(float distance, Canvas canvas) {
			try {
				// Lines start at the first multiple of the step at or above yMin; yMin 123 with
				// step 10 starts at 130, and a range of 40 gives num 4, so the step is halved to
				// 5.
				float start = (float) Math.ceil(yMin / distance) * distance;
				double num = totalY / distance;
				float dist = num < 5 ? distance / 2 : distance;
				for (float i = start; i < yMax; i += dist) {
					float y = transformY(i);
					canvas.drawLine(bLeft - 10, y, gWidth - bRight + 10, y, paintLineLight);
					canvas.drawText(getYFormattedValue(i), bLeft + 5, y - 5, paintLineStrong);
				}
			} catch (Exception e) {
				Logger.e(TAG, "drawHorizontalLines(" + distance + ")", e);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int newX = (int) event.getX();
			int newY = (int) event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only the first down event of a press records its time and position.
					if (stylusTought == 0) {
						stylusTought = System.currentTimeMillis();
						this.pointerX = newX;
						this.pointerY = newY;
					}
					break;
				case MotionEvent.ACTION_UP:
					// A press shorter than 250 ms counts as a tap; the pixel is turned into a
					// distance, and the value is linearly interpolated between the two points
					// strictly on either side of it.
					if ((System.currentTimeMillis() - stylusTought) < 250) {
						lastClickedDist = (translateX + newX - bLeft) / totalDistPixels * totalDist;
						for (int i = 0; i < points.size() - 1; i++) {
							if (points.get(i).x < lastClickedDist && points.get(i + 1).x > lastClickedDist) {
								float p = (float) (points.get(i + 1).y - points.get(i).y)
										/ (points.get(i + 1).x - points.get(i).x);
								lastClickedHeight = (lastClickedDist - points.get(i).x) * p + points.get(i).y;
							}
						}
					}
					stylusTought = 0;
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					// The pan follows the finger by its movement since the last event;
					// fixTranslate clamps it on the next draw.
					translateX += (pointerX - newX);
					translateY += (pointerY - newY);
					this.pointerX = newX;
					this.pointerY = newY;
					break;
			}

			invalidate();
			return true;
		}

		private void fixTranslate() {
			totalDistPixels = (gWidth - bLeft - bRight) * zoomValue;
			totalYPixels = gHeight - bTop - bBottom;
			// translateX stays between 0 and totalDistPixels minus one plot width; a 300 px plot
			// at zoom 3 allows 0 to 600. totalYPixels equals the plot height, so translateY is
			// always clamped to 0.
			translateX = translateX < 0 ? 0 : (translateX > totalDistPixels - (gWidth - bLeft - bRight) ? totalDistPixels
					- (gWidth - bLeft - bRight) : translateX);
			translateY = translateY < 0 ? 0 : (translateY > totalYPixels - (gHeight - bTop - bBottom) ? totalYPixels
					- (gHeight - bTop - bBottom) : translateY);
		}
	}
}
