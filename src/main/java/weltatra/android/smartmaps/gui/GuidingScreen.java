/*
 * Shows guidance toward the target waypoint: a compass with the bearing to the target, the
 * remaining distance, and the current latitude, longitude, altitude, speed and accuracy. The
 * activity is both a guiding listener, which supplies bearing, distance and title text, and an
 * orientation listener, which supplies the device azimuth and also refreshes the position
 * readouts. Both callbacks write into azimuthToTarget or azimuthCompass and call repaint, which
 * hands the pair to the compass view. Listeners and the Orientation flags are set in onStart and
 * undone in onStop.
 */
package weltatra.android.smartmaps.gui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingScreen;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.guiding.CompassView;
import weltatra.android.smartmaps.guiding.GuidingListener;
import weltatra.android.smartmaps.hardware.sensors.Orientation;
import weltatra.android.smartmaps.hardware.sensors.OrientationListener;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class GuidingScreen extends CustomActivity implements GuidingListener, OrientationListener {
	private final static String TAG = "GuidingScreen";
	/**
	 * TAG is appended so the drawer key passed to UtilsGUI belongs to this screen alone.
	 */
	private final static String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;

	/**
	 * Text sizes passed to setTextView, in the default unit of TextView.setTextSize (scaled
	 * pixels): small values, the distance value, and labels.
	 */
	private final static int sizeSmall = 18;
	private final static int sizeBig = 30;
	private final static int sizeDesc = 14;

	private TextView viewLat, viewLon, viewAlt, viewSpeed, viewAcc, viewDist;
	private CompassView viewCompass;
	private RelativeLayout rlMain;

	/**
	 * Latest device heading and bearing to the target; each callback updates one of them and
	 * repaint always passes both.
	 */
	private float azimuthCompass, azimuthToTarget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		azimuthCompass = 0;
		azimuthToTarget = 0;

		createLayout();
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);

		// SLIDING DRAWER
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
		// buttons

		Button button = (Button) findViewById(R.id.btn_geocaching);
		// The geocaching button works only when a target exists at creation and has geocaching
		// data; otherwise it is disabled.
		Waypoint target = A.getGuidingContent().getTargetWaypoint();
        if (target != null && target.hasGeocachingData()) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slider_drawer);
					drawer.close();
                    // The target is read again at click time and handed over through a static
                    // field, since the intent carries no extra.
                    GeocachingScreen.waypoint = A.getGuidingContent().getTargetWaypoint();
                    Intent intent = new Intent(GuidingScreen.this, GeocachingScreen.class);
					startActivity(intent);
				}
			});
		} else
			button.setEnabled(false);

		((Button) findViewById(R.id.btn_settings)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slider_drawer);
				drawer.close();
				Intent intent2 = new Intent(GuidingScreen.this, SettingsView.class);
				// Settings open with type 7.
				intent2.putExtra("type", 7);
				startActivity(intent2);
			}
		});

		// Called once with azimuth 0 so the readouts and compass are filled before the first
		// sensor event.
		onOrientationChanged(azimuthCompass, 0, 0);
	}

	@Override
	public void onStart() {
		super.onStart();

		A.getGuidingContent().addGuidingListener(this);
		A.getRotator().addListener(this);
		// The Orientation flags are raised while this screen is started and lowered in onStop,
		// mirroring the listener registration.
		Orientation.enableSensorsUsing = true;
		Orientation.guidingScreenActive = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		A.getGuidingContent().removeGuidingListener(this);
		A.getRotator().removeListener(this);
		Orientation.guidingScreenActive = false;
		Orientation.enableSensorsUsing = false;
	}

	private int createId() {
		// Generated ids let the RelativeLayout rules below refer to views created in code.
		return View.generateViewId();
	}

	private void createLayout() {
		try {
			// 5 dp in pixels, used as the bottom margin under the latitude and longitude values.
			final int paddingSystem = (int) Utils.getDpPixels(5f);

			setContentView(R.layout.guiding_screen);
			rlMain = (RelativeLayout) findViewById(R.id.relative_layout_main);

			// bottom left -> speed, altitude, accuracy
			TableLayout tableLayout = new TableLayout(this);
			tableLayout.setId(createId());

			tableLayout.setStretchAllColumns(true);
			// A 180 dp wide table with stretched columns in the bottom-left corner holds, one row
			// each, the altitude and speed labels, their values, the accuracy label and its value.
			android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams(
					(int) (Utils.getDpPixels(180f)), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);
			rlMain.addView(tableLayout, rlParams);

			TableRow tableRow = new TableRow(this);
			TextView viewAltName = new TextView(this);
			viewAltName.setText(R.string.altitude);
			setTextView(viewAltName, false, sizeDesc);
			tableRow.addView(viewAltName);

			TextView viewSpeedName = new TextView(this);
			viewSpeedName.setText(R.string.speed);
			setTextView(viewSpeedName, false, sizeDesc);
			tableRow.addView(viewSpeedName);
			tableLayout.addView(tableRow);

			tableRow = new TableRow(this);
			viewAlt = new TextView(this);
			viewAlt.setText("0");
			setTextView(viewAlt, true, sizeSmall);
			tableRow.addView(viewAlt);

			viewSpeed = new TextView(this);
			viewSpeed.setText("0");
			setTextView(viewSpeed, true, sizeSmall);
			tableRow.addView(viewSpeed);
			tableLayout.addView(tableRow);

			tableRow = new TableRow(this);
			TextView viewAccName = new TextView(this);
			viewAccName.setText(R.string.accuracy);
			setTextView(viewAccName, false, sizeDesc);
			tableRow.addView(viewAccName);
			tableLayout.addView(tableRow);

			tableRow = new TableRow(this);
			viewAcc = new TextView(this);
			viewAcc.setText("0");
			setTextView(viewAcc, true, sizeSmall);
			tableRow.addView(viewAcc);
			tableLayout.addView(tableRow);

			// compass above the table, distance bottom right
			viewCompass = new CompassView(this);
			android.widget.RelativeLayout.LayoutParams rlCompassParams = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			// The compass fills the space above the table.
			rlCompassParams.addRule(android.widget.RelativeLayout.ABOVE, tableLayout.getId());
			rlCompassParams.addRule(android.widget.RelativeLayout.ALIGN_TOP);
			rlMain.addView(viewCompass, rlCompassParams);

			TextView viewDistName = new TextView(this);
			int viewDistNameId = createId();
			viewDistName.setId(viewDistNameId);
			viewDistName.setText(R.string.distance);
			setTextView(viewDistName, false, sizeDesc);
			android.widget.RelativeLayout.LayoutParams rlParamsDistName = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParamsDistName.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
			// The distance label sits on the right edge level with the top of the table, and the
			// large distance value is placed below it.
			rlParamsDistName.addRule(android.widget.RelativeLayout.ALIGN_TOP, tableLayout.getId());
			rlMain.addView(viewDistName, rlParamsDistName);

			viewDist = new TextView(this);
			viewDist.setText("0");
			setTextView(viewDist, true, sizeBig);
			viewDist.setGravity(Gravity.RIGHT);
			android.widget.RelativeLayout.LayoutParams rlParamsCompass = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParamsCompass.addRule(android.widget.RelativeLayout.BELOW, viewDistNameId);
			rlParamsCompass.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
			rlMain.addView(viewDist, rlParamsCompass);

			// top -> lat (left), lon (right)
			viewLat = new TextView(this);
			viewLat.setText("0");
			setTextView(viewLat, true, sizeSmall);
			// This local id shadows the field, which is why the TextView is reached through
			// this.viewLat.
			int viewLat = createId();
			this.viewLat.setId(viewLat);
			android.widget.RelativeLayout.LayoutParams rlParamsLat = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParamsLat.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
			rlParamsLat.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);
			rlParamsLat.setMargins(0, 0, 0, paddingSystem);
			rlMain.addView(this.viewLat, rlParamsLat);

			TextView viewLatName = new TextView(this);
			viewLatName.setText(R.string.latitude);
			setTextView(viewLatName, false, sizeDesc);
			android.widget.RelativeLayout.LayoutParams rlParamsLatName = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Each coordinate label sits below its value; longitude and its label are pinned to
			// the right edge and right-aligned.
			rlParamsLatName.addRule(android.widget.RelativeLayout.BELOW, viewLat);
			rlMain.addView(viewLatName, rlParamsLatName);

			viewLon = new TextView(this);
			viewLon.setText("0");
			setTextView(viewLon, true, sizeSmall);
			int viewLon_id = createId();
			viewLon.setId(viewLon_id);
			viewLon.setGravity(Gravity.RIGHT);
			android.widget.RelativeLayout.LayoutParams rlParamsLon = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParamsLon.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
			rlParamsLon.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
			rlParamsLon.setMargins(0, 0, 0, paddingSystem);
			rlMain.addView(viewLon, rlParamsLon);

			TextView viewLonName = new TextView(this);
			viewLonName.setText(R.string.longitude);
			viewLonName.setGravity(Gravity.RIGHT);
			setTextView(viewLonName, false, sizeDesc);
			android.widget.RelativeLayout.LayoutParams rlParamsLonName = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParamsLonName.addRule(android.widget.RelativeLayout.BELOW, viewLon_id);
			rlParamsLonName.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
			rlMain.addView(viewLonName, rlParamsLonName);

		} catch (Exception e) {
			Logger.e(TAG, "createLayout()", e);
		}
	}

	/**
	 * The drawer helper gets the key first; when it consumes the event, the default handling is
	 * skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Slidingdrawer
		if (UtilsGUI.slidingDrawerMenuKey(this, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void setTextView(TextView view, boolean b, int size) {
		// A size of 0 or less keeps the current text size; every view gets the same grey shadow
		// offset by one pixel.
		if (size > 0)
			view.setTextSize(size);
		if (b)
			view.setTypeface(Typeface.DEFAULT_BOLD);

		Logger.w(TAG, "setTextView()");
		view.setShadowLayer(0.5F, 1, 1, Color.parseColor("#FF606060"));
	}

	////////////////////////////////////////////////////
	//////////// COMPASS ///////////////////////////////
	@Override
	public void receiveGuideEvent(String textLines, float azimuthToTarget, double distance) {
		this.azimuthToTarget = azimuthToTarget;
		viewDist.setText(Utils.formatDistance(distance, false));
		// A null text means there is no target, so the title shows the no_target string.
		if (textLines != null){
			((TextView) findViewById(R.id.title_text)).setText(textLines);
		} else{
			((TextView) findViewById(R.id.title_text)).setText(R.string.no_target);
		}
		repaint();
	}

	private void repaint() {
		viewCompass.moveAngles(azimuthToTarget, azimuthCompass);
		
		// postInvalidate queues a redraw of the main layout after the compass angles change.
		rlMain.postInvalidate();
	}

	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		// Position readouts are refreshed here on each orientation event, from the last location
		// held by the location state.
		Location loc = A.getLocationState().getLocation();
		this.azimuthCompass = azimuth;

		viewLat.setText(Utils.formatLatitude(loc.getLatitude()));
		viewLon.setText(Utils.formatLongitude(loc.getLongitude()));
		// Altitude is shown with one decimal and a metre suffix; accuracy and speed go through the
		// shared formatters.
		viewAlt.setText(Utils.formatDouble(loc.getAltitude(), 1) + "m");
		viewAcc.setText(Utils.formatDistance(loc.getAccuracy(), false));
		viewSpeed.setText(Utils.formatSpeed(loc.getSpeed(), false));

		repaint();
	}
}
