/*
 * Shows the position, speeds, distance, times and point count of the track being recorded, and
 * lets the user start and stop recording. The screen registers itself with the object from
 * A.getTrackContent() and reads the track and the current Location on each refresh.
 * actualizeAllItems fills every field and calls actualizeTimeItems for the two time fields; its
 * statistics part runs only while the track content's new-data flag is set, and then clears the
 * flag. Location listening starts in onStart and ends in onStop only when no recording is running,
 * so a recording keeps its location feed while the screen is hidden.
 */
package weltatra.android.smartmaps.gui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.gui.extensions.AGpsEnable;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class TrackRecordScreen extends CustomActivity {

	private static String TAG = "TrackRecordScreen";
	private static final int MENU_SETTINGS = 0;
	/**
	 * Static, so it outlives each instance of this screen for the life of the process: the
	 * enable-GPS dialog is shown at most once, whatever the user answers.
	 */
	private static boolean onGpsAlreadyAsked = false;

	/**
	 * Handler created in onCreate on the UI thread; the two Runnables below wrap the private
	 * refresh methods so they can be posted to it, though this class never posts them itself.
	 */
	public Handler actualizeUi;
	public Runnable actualizeTimeItems;

	public Runnable actualizeAllItems;

	private TextView viewLat, viewLon, viewAlt, viewAcc, viewSpeedAct,
			viewSpeedAvg, viewSpeedAvgMove, viewSpeedMax, viewTripDist,
			viewTripTime, viewTripTimeMove, viewPoints;
	private Button buttonStart, buttonStop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_track_record_screen);

		actualizeUi = new Handler();
		actualizeTimeItems = new Runnable() {

			@Override
			public void run() {
				actualizeTimeItems();
			}
		};
		actualizeAllItems = new Runnable() {

			@Override
			public void run() {
				actualizeAllItems();
			}
		};
		viewLat = (TextView) findViewById(R.id.text_view_lat);
		viewLon = (TextView) findViewById(R.id.text_view_lon);
		viewAlt = (TextView) findViewById(R.id.text_view_alt);
		viewAcc = (TextView) findViewById(R.id.text_view_acc);
		viewSpeedAct = (TextView) findViewById(R.id.text_view_speed);
		viewSpeedAvg = (TextView) findViewById(R.id.text_view_speed_avg);
		viewSpeedAvgMove = (TextView) findViewById(R.id.text_view_speed_avg_move);
		viewSpeedMax = (TextView) findViewById(R.id.text_view_speed_max);
		viewTripDist = (TextView) findViewById(R.id.text_view_distance);
		viewTripTime = (TextView) findViewById(R.id.text_view_trip_time);
		viewTripTimeMove = (TextView) findViewById(R.id.text_view_trip_time_move);
		viewPoints = (TextView) findViewById(R.id.text_view_points);

		buttonStart = (Button) findViewById(R.id.btn_bottom_01);
		buttonStart.setText(Loc.get(R.string.start));
		buttonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After either click exactly one of Start and Stop is enabled, and the map is
				// repainted.
				A.getTrackContent().trackStart();
				buttonStart.setEnabled(false);
				buttonStop.setEnabled(true);
				A.getMapContent().repaint();
			}
		});

		buttonStop = (Button) findViewById(R.id.btn_bottom_02);
		buttonStop.setText(Loc.get(R.string.stop));
		buttonStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				A.getTrackContent().trackStop();
				buttonStart.setEnabled(true);
				buttonStop.setEnabled(false);
				A.getMapContent().repaint();
			}
		});

		// Initial button states follow the track content's state: 0 disables Stop, 1 disables
		// Start, and any other value leaves both enabled.
		if (A.getTrackContent().getState() == 0)
			buttonStop.setEnabled(false);
		else if (A.getTrackContent().getState() == 1)
			buttonStart.setEnabled(false);

		// register this activity to trackData, data will be updating
		A.getTrackContent().registerRouteScreen(this);
		// Setting the flag makes actualizeAllItems fill the distance and speed fields on first
		// display, because it writes them only while the flag is set.
		A.getTrackContent().setNewData(true);
		actualizeAllItems();
	}

	@Override
	public void onResume() {
		super.onResume();

		// ask for enabling GPS only once
		if (!onGpsAlreadyAsked) {
			ManagerNotify.showEnableGpsDialog(this, new AGpsEnable() {

				@Override
				public void afterGpsEnabled() {

				}
			});
			onGpsAlreadyAsked = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		A.getLocationState().addLocationChangeListener(
				A.getTrackContent());
	}

	@Override
	public void onStop() {
		super.onStop();

		// While a recording runs, the listener stays registered after the screen stops, so the
		// track content keeps receiving locations.
		if (!A.getTrackContent().isRunning())
			A.getLocationState().removeLocationChangeListener(
					A.getTrackContent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		A.getTrackContent().unregisterRouteScreen();
	}

	/**
	 * Create the Options menu to be displayed
	 * 
	 * @param menu
	 *            the menu to be created
	 * @return true to show menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, Loc.get(R.string.settings));
		menu.findItem(MENU_SETTINGS).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	/**
	 * Respond to an Options menu selection event
	 * 
	 * @param item
	 *            the menu item that was selected
	 * @return always false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			Intent intent = new Intent(this, SettingsView.class);
			intent.putExtra("type", 6);
			startActivity(intent);
		}

		// Returns false even after the settings item is handled.
		return false;
	}

	/*****************************************************************/
	/** PRIVATE **/
	/*****************************************************************/

	private void actualizeTimeItems() {
		try {
			// With no track to save, both refresh methods return early and leave every field
			// unchanged.
			if (A.getTrackContent().getTrackToSave() == null)
				return;

			// The null checks let a layout that lacks one of these views still refresh the others.
			// getTrackTime(false) feeds the total time and getTrackTime(true) the moving time.
			if (viewTripTime != null)
				viewTripTime.setText(Utils.formatTimeShort(A
						.getTrackContent().getTrackToSave().getTrackTime(false)));
			if (viewTripTimeMove != null)
				viewTripTimeMove.setText(Utils
						.formatTimeShort(A.getTrackContent()
								.getTrackToSave().getTrackTime(true)));
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a failed refresh never reaches the caller.
			Logger.e(TAG, "actualizeTimeItems()", e);
		}
	}

	private void actualizeAllItems() {
		try {
			if (A.getTrackContent().getTrackToSave() == null)
				return;

			// actualize time items
			actualizeTimeItems();

			// actualize location data
			Location gpsData = A.getLocationState().getLocation();

			// If the Location is null, the first getter that runs throws. The catch logs it, and
			// the statistics and point count are skipped for that round.
			if (viewLat != null)
				viewLat.setText(Utils.formatLatitude(gpsData.getLatitude()));
			if (viewLon != null)
				viewLon.setText(Utils.formatLongitude(gpsData.getLongitude()));
			if (viewAlt != null)
				viewAlt.setText(Utils.formatAltitude(gpsData.getAltitude()));
			if (viewAcc != null)
				viewAcc.setText(Utils.formatDistance(gpsData.getAccuracy(),
						false));
			if (viewSpeedAct != null)
				viewSpeedAct.setText(Utils.formatSpeed(gpsData.getSpeed(),
						false));

			Track track = A.getTrackContent().getTrackToSave();
			// Distance and speed statistics are rewritten only when the flag is set, and the flag
			// is cleared afterwards. Location, times and point count are rewritten on every call.
			if (A.getTrackContent().isNewData()) {
				if (viewTripDist != null)
					viewTripDist.setText(Utils.formatDistance(
							track.getTrackDist().doubleValue(), false));
				if (viewSpeedAvg != null)
					viewSpeedAvg.setText(Utils.formatSpeed(
							track.getSpeedAverage(false), false));
				if (viewSpeedAvgMove != null)
					viewSpeedAvgMove.setText(Utils.formatSpeed(
							track.getSpeedAverage(true), false));
				if (viewSpeedMax != null)
					viewSpeedMax.setText(Utils.formatSpeed(track.getSpeedMax(),
							false));

				A.getTrackContent().setNewData(false);
			}

			if (viewPoints != null)
				viewPoints.setText(String.valueOf(track.getLocations().size()));
		} catch (Exception e) {
			Logger.e(TAG, "actualizeAllItems()", e);
		}
	}

	/*****************************************************************/
	/** OVERWRITTEN METHODS **/
	/*****************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results from started activities are only logged; no request code is acted on.
		Log.v(TAG, "onActivityResult() requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", intent: " + intent);
	}
}
