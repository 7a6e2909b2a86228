/*
 * Opens the system search UI through startSearch with the query from the launching intent and
 * waits for results from activities started for known request codes. A waypoint obtained from a
 * result is stored in the static returnedWaypoint and returnedType fields, and the activity
 * finishes with RESULT_OK and an empty intent, so callers must read those static fields. Failed or
 * cancelled results finish it with RESULT_CANCELED.
 */
package weltatra.android.smartmaps.gui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;

public class SearchBarActivity extends CustomActivity {

	private static final String TAG = "SearchBarActivity";

	/**
	 * These static fields carry the result across activities; returnedType holds the request code
	 * that produced the waypoint.
	 */
	public static Waypoint returnedWaypoint = null;
	public static int returnedType = 0;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		Intent intent = getIntent();
		String query = intent.getStringExtra(SearchManager.QUERY);

		startSearch(query, false, null, false);
	}

	/**
	 * We provide listener which has a response on a search call
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 10103 and 10106 parse a waypoint from the result intent and differ only in their
		// parser. Codes 10120 and 10121 only cancel on failure, and 10102 is ignored.
		switch (requestCode) {
			case 10103:
				if (resultCode == Activity.RESULT_OK) {
					Waypoint wp = GetCoordinates.parseResponse(data);
					if (wp != null)
						returnWaypoint(wp, requestCode);
					else
						returnEmpty();
				} else {
					returnEmpty();
				}
				break;

			case 10106:
				if (resultCode == Activity.RESULT_OK) {
					Waypoint wp = WaypointUtils.getWaypoint(data);
					if (wp != null)
						returnWaypoint(wp, requestCode);
					else
						returnEmpty();
				} else {
					returnEmpty();
				}
				break;

			case 10102:
				break;

			case 10120:
				if (resultCode != Activity.RESULT_OK) {
					returnEmpty();
				}
				break;

			case 10121:
				if (resultCode != Activity.RESULT_OK) {
					returnEmpty();
				}
				break;
		}
	}

	private void returnWaypoint(Waypoint wp, int type) {
		returnedWaypoint = wp;
		returnedType = type;
		returnWaypoint();
	}

	private void returnWaypoint() {
		// The intent carries no data; the result lives in the static fields set just before this
		// call.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	private void returnEmpty() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
}
