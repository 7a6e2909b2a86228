/*
 * Offers a list of ways to pick a location and returns the chosen one as a Waypoint. onCreate
 * builds the list from boolean intent extras, and a tap dispatches by label to one getter. Each
 * getter either finishes at once, shows a dialog, or starts a search, contact picker or
 * sub-activity whose answer arrives in a callback or in onActivityResult. Every success path ends
 * in returnWaypoint, which stores the waypoint and a request code in the static fields and
 * finishes with RESULT_OK and an empty Intent; failures finish with RESULT_CANCELED.
 */
package weltatra.android.smartmaps.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.contacts.Contacts;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.SearchProvider;
import weltatra.android.smartmaps.utils.Utils;

public class GetLocation extends CustomActivity {

	public static final String EXTRA_LABEL = "extraLabel";
	public static final String EXTRA_ICON = "extraIcon";
	public static final String EXTRA_RETURN_TYPE = "extraReturnType";

	private static final String TAG = "GetLocation";

	/**
	 * Read by the caller after RESULT_OK, since the result Intent carries no data; holds the code
	 * of the chosen source, e.g. 10104 after a GPS pick.
	 */
	public static int returnedType;
	/**
	 * The chosen waypoint for the caller; being static it outlives this activity and keeps the
	 * last pick until it is overwritten.
	 */
	public static Waypoint returnedWaypoint;

	private static RelativeLayout layout;
	/**
	 * Contact description waiting to become the initial search query; set in getContact and
	 * consumed once by onSearchRequested.
	 */
	private String queryPrefill;
	/**
	 * Selects the code reported by getAddress's search callback: 10102 when true, 10101 otherwise.
	 */
	private boolean requestFromContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		
		// Each entry's visibility is keyed by the string form of the same code that is later
		// returned in returnedType, e.g. extra "10104" controls the GPS entry and a GPS pick
		// returns 10104. Home and work default to hidden, every other entry to shown.
		final ArrayList<DataInfo> dataAdd = new ArrayList<DataInfo>();
		// home
		if (getIntent().getBooleanExtra(String.valueOf(10120), false)) {
			dataAdd.add(new DataInfo(Loc.get(R.string.home_address), null, R.drawable.ic_home));
		}

		// work
		if (getIntent().getBooleanExtra(String.valueOf(10121), false))
			dataAdd.add(new DataInfo(Loc.get(R.string.work_address), null,R.drawable.ic_work));
		
		if (getIntent().getBooleanExtra(String.valueOf(10101), true))
			dataAdd.add(new DataInfo(Loc.get(R.string.address), null, R.drawable.ic_search));

		if (getIntent().getBooleanExtra(String.valueOf(10104), true))
			dataAdd.add(new DataInfo(Loc.get(R.string.gps), null, R.drawable.ic_gps));

		if (getIntent().getBooleanExtra(String.valueOf(10105), true))
			dataAdd.add(new DataInfo(Loc.get(R.string.map_center), null, R.drawable.ic_map));

		// The POI entry additionally needs at least one POI database.
		if (getIntent().getBooleanExtra(String.valueOf(10106), true)
				&& A.getPoiManager().getDatabasesSize() > 0)
			dataAdd.add(new DataInfo(Loc.get(R.string.point), null, R.drawable.ic_poi));

		if (getIntent().getBooleanExtra(String.valueOf(10103), true))
			dataAdd.add(new DataInfo(Loc.get(R.string.coordinates), null, R.drawable.ic_viewposition));

		// The contact entry additionally needs Utils.isAndroid201OrMore() to be true.
		if (getIntent().getBooleanExtra(String.valueOf(10102), true)
				&& Utils.isAndroid201OrMore())
			dataAdd.add(new DataInfo(Loc.get(R.string.contact), null, R.drawable.ic_favorites));
		
		ListView listView = new ListView(this);
		IconedListAdapter adapter = new IconedListAdapter(this, dataAdd, listView, true);
		adapter.setTextView02Visible(View.GONE, true);
		listView.setAdapter(adapter);
		layout.addView(listView, RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Matching is by localized label rather than by position, because entries are left
				// out conditionally and positions shift; the labels must therefore all differ from
				// one another.
				String name = dataAdd.get(position).getName();
				if (name.equals(Loc.get(R.string.home_address)))
					getAddressHome();
				else if (name.equals(Loc.get(R.string.work_address)))
					getAddressWork();
				else if (name.equals(Loc.get(R.string.gps)))
					getCurrentGps();
				else if (name.equals(Loc.get(R.string.map_center)))
					getCurrentMapCenter();
				else if (name.equals(Loc.get(R.string.point)))
					getPoi();
				else if (name.equals(Loc.get(R.string.address)))
					getAddress();
				else if (name.equals(Loc.get(R.string.coordinates)))
					getCoordinates();
				else if (name.equals(Loc.get(R.string.contact)))
					getContact();
			}
		});
		
		setContentView(layout);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates are screen-absolute, so they are compared with the layout's on-screen
		// origin; a touch left of, right of, above or below its bounds finishes the activity with
		// the default canceled result.
		float x = event.getRawX();
		float y = event.getRawY();
		int location[] = new int[2];
		layout.getLocationOnScreen(location);

		if (x < location[0] || x > location[0] + layout.getWidth() || y < location[1]
				|| y > location[1] + layout.getHeight()) {
			finish();
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Opens the search; a found waypoint returns with code 10101, or 10102 if requestFromContact
	 * is true when the callback runs, and a null waypoint cancels.
	 */
	private void getAddress() {
		requestFromContact = false;
		SearchProvider.invokeSearchAll(this, new SearchProvider.SearchResultHandler() {
			@Override
			public void searchSuccess(Waypoint waypoint) {
				if (waypoint != null)
					returnWaypoint(waypoint, requestFromContact ? 10102
							: 10101);
				else
					returnEmpty();
			}
		});
	}

	private void getAddressHome() {
		// The stored home address is parsed from preferences; when it parses to null the user is
		// asked to set it and, on confirmation, settings open with type 3 while this list stays
		// open.
		Waypoint waypoint = Waypoint.waypointFromString(Settings.getPrefString(
				"KEY_S_NAVIGATION_ADDRESS_HOME", ""));
		if (waypoint != null)
			returnWaypoint(waypoint, 10120);
		else
			UtilsGUI.showDialogQuestion(this, R.string.address_not_set_do_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent3 = new Intent(GetLocation.this, SettingsView.class);
							intent3.putExtra("type", 3);
							startActivity(intent3);
						}
					});
	}

	private void getAddressWork() {
		// Same flow as getAddressHome but for the work address, returning code 10121.
		Waypoint waypoint = Waypoint.waypointFromString(Settings.getPrefString(
				"KEY_S_NAVIGATION_ADDRESS_WORK", ""));
		if (waypoint != null)
			returnWaypoint(waypoint, 10121);
		else
			UtilsGUI.showDialogQuestion(this, R.string.address_not_set_do_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent3 = new Intent(GetLocation.this, SettingsView.class);
							intent3.putExtra("type", 3);
							startActivity(intent3);
						}
					});
	}

	private void getCurrentGps() {
		// Only a hardware GPS fix is accepted; without one an info dialog appears and nothing is
		// returned.
		if (A.getLocationState().isActualLocationHardwareGpsFixed()) {
			Location location = A.getLocationState().getLocation();
			returnWaypoint(location.getLatitude(), location.getLongitude(), 10104);
		} else {
			UtilsGUI.showDialogInfo(this, R.string.gps_signal_not_available);
		}
	}

	private void getCurrentMapCenter() {
		// Takes the centre of the active map layer and returns it with code 10105.
		Location location = A.getMapContent().getActualMapLayer().getLocationCentre();
		returnWaypoint(location.getLatitude(), location.getLongitude(), 10105);
	}

	private void getPoi() {
		Intent intent = new Intent(this, PoiBrowser.class);
		intent.putExtra("getPoint", true);
		// The PoiBrowser is started for result through Settings.getCurrentActivity(), so request
		// code 10106 comes back to whichever activity that is.
		Settings.getCurrentActivity().startActivityForResult(intent, 10106);
	}

	private void getCoordinates() {
		// The coordinate entry screen answers through onActivityResult with request code 10103.
		GetCoordinates.callGetCoordinates(this, 10103, Loc.get(R.string.add), true,
				false);
	}

	private void getContact() {
		// Marks the flow as contact-driven before the picker opens.
		requestFromContact = true;
		Contacts.showContactList(this, 3, new Contacts.ContactSelectedInterface() {

			@Override
			public void selected(DataInfo contactDataInfo) {
				// The contact's description becomes the search prefill, and the search result is
				// returned with code 10102.
				queryPrefill = contactDataInfo.getDescription();
				SearchProvider.invokeSearchAll(GetLocation.this, new SearchProvider.SearchResultHandler() {
					@Override
					public void searchSuccess(Waypoint waypoint) {
						if (waypoint != null)
							returnWaypoint(waypoint, 10102);
						else
							returnEmpty();
					}
				});
			}
		});
	}

	@Override
	public boolean onSearchRequested() {
		// Starts the system search with the pending prefill (null gives an empty box) and clears
		// it so only one search is prefilled.
		startSearch(queryPrefill, false, null, false);
		queryPrefill = null;
		return true;
	}

	private void returnWaypoint(Waypoint waypoint, int requestType) {
		returnedWaypoint = waypoint;
		returnedType = requestType;
		returnWaypoint();
	}

	private void returnWaypoint(double lat, double lon, int requestType) {
		// Coordinates become a Waypoint whose text is the formatted latitude and longitude joined
		// by a semicolon, and a Location with provider name "GetLocation" is attached.
		Waypoint waypoint = new Waypoint(Utils.formatLatitude(lat) + ";" + Utils.formatLongitude(lon));
		Location location = new Location("GetLocation");
		location.setLatitude(lat);
		location.setLongitude(lon);
		waypoint.setLocation(location, true);
		returnWaypoint(waypoint, requestType);
	}

	private void returnWaypoint() {
		// An empty Intent is enough because the caller reads returnedWaypoint and returnedType.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void returnEmpty() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For 10103 and 10106 a RESULT_OK with a parsable waypoint returns it under the request
		// code; any other outcome cancels.
		if (requestCode == 10103) {
			if (resultCode == RESULT_OK) {
				Waypoint waypoint = GetCoordinates.parseResponse(data);
				if (waypoint != null)
					returnWaypoint(waypoint, requestCode);
				else
					returnEmpty();
			} else
				returnEmpty();
		} else if (requestCode == 10106) {
			if (resultCode == RESULT_OK) {
				Waypoint waypoint = WaypointUtils.getWaypoint(data);
				if (waypoint != null)
					returnWaypoint(waypoint, requestCode);
				else
					returnEmpty();
			} else
				returnEmpty();
		} else if (requestCode == 10102) {
			// handled in the search callback of getContact()
		} else if (requestCode == 10120) {
			// For the home and work codes only a non-OK result closes this activity; an OK result
			// leaves it open.
			if (resultCode != RESULT_OK)
				returnEmpty();
		} else if (requestCode == 10121) {
			if (resultCode != RESULT_OK)
				returnEmpty();
		}
	}
}
