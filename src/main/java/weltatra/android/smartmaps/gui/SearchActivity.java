/*
 * Runs a place search and hands the chosen point back through SearchProvider's handler. onCreate
 * reads the query from a search or view intent, and search() then queries either the offline geo
 * index (SearchProvider type 0) or the platform Geocoder on a worker thread (type 1). Both paths
 * turn each hit into a Waypoint wrapped in a DataInfo, sort the hits by distance from the last map
 * centre, and show them in an IconedListAdapter. In offline mode an empty result or the list
 * footer switches to online search after a network warning. Tapping a row calls selectWaypoint and
 * pushes the point onto SearchProvider.lastFounded, which is then trimmed.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.SearchProvider;
import weltatra.android.smartmaps.utils.StringToken;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.UtilsPS;

public class SearchActivity extends CustomActivity {

	private static final String TAG = "SearchActivity";

	/**
	 * Never assigned, so it keeps the default 0; showDialog, dismissDialog and onCreateDialog all
	 * use this one id for the "searching" dialog.
	 */
	private static int DIALOG_SEARCH;

	public static String getAddressFile() {
		return UtilsFile.getFile("/places/psplaces.dat")
				.getAbsolutePath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_list_view_screen);
		findViewById(R.id.spinner_top).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.search);

		// ACTION_SEARCH carries free text. ACTION_VIEW carries either a text query or a numeric
		// index into SearchProvider.lastFound.
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query, false);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String query = intent.getDataString();
			// A data string that parses to 50 means the real text is in the "user_query" extra;
			// any other value is treated as a list index.
			if (Utils.parseInt(query) == 50) {
				query =intent.getExtras().get("user_query").toString();
				search(query, false);
			} else {
				search(query, true);
			}
		}
	}

	/**
	 * Rebuilds lastFounded from its first entry plus later entries that differ from it, looking at
	 * indices 1 to MAX_COUNT only, so at most 8 entries survive.
	 */
	public static void clearSearchedAddresses() {
		// we can show only last X addresses, delete other
		int MAX_COUNT = 7;
		boolean clear = false;
		ArrayList<DataInfo> found = new ArrayList<DataInfo>();
		if (SearchProvider.lastFounded != null && SearchProvider.lastFounded.size() > 0)
			found.add(SearchProvider.lastFounded.get(0));
		if (SearchProvider.lastFounded.size() > 1) {
			for (int i = 1; i < SearchProvider.lastFounded.size(); i++) {
				// keep only points that differ from the first one in both coordinates
				if (SearchProvider.lastFounded.get(0).lat != SearchProvider.lastFounded.get(i).lat
						&& SearchProvider.lastFounded.get(0).lon != SearchProvider.lastFounded.get(i).lon) {
					found.add(SearchProvider.lastFounded.get(i));
					clear = true;
				}
				// and max count
				if (i == MAX_COUNT)
					break;
			}
		}
		// The list is replaced only when at least one later entry was kept; otherwise it is left
		// as it was.
		if (clear) {
			SearchProvider.lastFounded = found;
		}
	}

	/**
	 * Do the search based on provided query
	 *
	 * @param query query, or index of a previously found point if byId is set
	 * @param byId query is the index of a point in the last found list
	 */
	private void search(final String query, boolean byId) {
		Logger.d(TAG, "search(" + query + "), type:" + SearchProvider.getSearchType());

		// Nothing can be searched for, so the user gets a generic error toast instead.
		if (query == null || query.length() == 0) {
			ManagerNotify.toastUnknownProblem();
			return;
		}

		SearchProvider.addSugToAddress(query);
		try {
			// offline search
			if (SearchProvider.getSearchType() == 0) {
				// byId only applies to offline search: the query is an index into lastFound, the
				// list last shown.
				if (byId) {
					// we have id
					Waypoint wp = (Waypoint) SearchProvider.lastFound.get(
							Utils.parseInt(query)).additionalData;
					// The picked entry is put at the head of lastFounded with the waypoint's
					// coordinates, because clearSearchedAddresses compares entries by lat and lon.
					SearchProvider.lastFounded.add(0, SearchProvider.lastFound
							.get(Utils.parseInt(query)));
					SearchProvider.lastFounded.get(0).lat = wp.getLat();
					SearchProvider.lastFounded.get(0).lon = wp.getLon();
					clearSearchedAddresses();
					selectWaypoint(wp);
				} else {
					showDialog(DIALOG_SEARCH);
					runOnUiThread(new Runnable() {
						public void run() {
							fillData(getOfflineSearch(query, 0), query);
							dismissDialog(DIALOG_SEARCH);
						}
					});
				}
			// online search
			} else if (SearchProvider.getSearchType() == 1) {
				showDialog(DIALOG_SEARCH);
				// Geocoder performs a network lookup, so it runs off the UI thread and the list
				// update is posted back with runOnUiThread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final ArrayList<DataInfo> data = getOnlineSearch(query);
						runOnUiThread(new Runnable() {
							public void run() {
								fillData(data, query);
								dismissDialog(DIALOG_SEARCH);
							}
						});
					}
				}).start();
			} else
				ManagerNotify.toastUnknownProblem();

		} catch (Exception ex) {
			Logger.e(TAG, "search(" + query + ", " + byId + ")", ex);
		}
	}

	/**
	 * Does nothing for a non-empty list. For an empty or null list it posts an info dialog to the
	 * UI thread that closes the activity when dismissed, so it can be called from worker threads.
	 */
	private void showNoData(final ArrayList<DataInfo> data) {
		if (data == null || data.size() == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					UtilsGUI.showDialogInfo(SearchActivity.this, R.string.qei_no_address_founded,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				}
			});
		}
	}

	/**
	 * Asks Geocoder for up to 10 matches. On any failure it shows an internet-problem toast and
	 * returns the hits collected so far, possibly none, never null.
	 */
	private ArrayList<DataInfo> getOnlineSearch(String query) {
		final ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		try {
			Geocoder geocoder = new Geocoder(SearchActivity.this);
			List<Address> addresses = geocoder.getFromLocationName(
					query,
					10);
			for (int i = 0; i < addresses.size(); i++) {
				DataInfo di = getDataInfoFromAddress(addresses
						.get(i));
				if (di != null)
					data.add(di);
			}
			sortData(data);
		} catch (Exception e) {
			Logger.e(TAG, "onCreate() - search on Google", e);
			ManagerNotify.toastInternetProblem();
		}
		return data;
	}

	/**
	 * Returns null instead of throwing on any error; fillData treats null the same as an empty
	 * result.
	 */
	public static ArrayList<DataInfo> getOfflineSearch(String query, int maxResults) {
		try {
			SearchProvider.getGeoUtil();
			long millis = System.currentTimeMillis();

			ArrayList<DataInfo> data = new ArrayList<DataInfo>();
			// Encodes the query with the platform default charset and decodes those bytes as UTF-8
			// before passing the string to the geo index.
			String queryEnc = new String(query.getBytes(), "utf-8");
			SearchProvider.getGeoUtil().setoptMaxResultCount(maxResults);
			String text = SearchProvider.getGeoUtil().searchAny(queryEnc);
			if (text == null || text.length() == 0) {
				// When searchAny finds nothing, the query is retried with searchPSC.
				String text2 = SearchProvider.getGeoUtil().searchPSC(queryEnc);
				text = text2;
			}
			if (text != null && text.length() > 0) {
				// The result is records separated by "|", each a comma-separated field list parsed
				// by getDataInfoFromText.
				ArrayList<String> text2 = StringToken.parse(text.trim(), "|");
				for (int i = 0; i < text2.size(); i++) {
					String temp = text2.get(i).trim();
					DataInfo di = getDataInfoFromText(temp);
					if (di != null) {
						data.add(di);
					}
				}
			}
			sortData(data);

			Logger.d(TAG, (System.currentTimeMillis() - millis) + ", any:" + text);
			return data;
		} catch (Exception e) {
			Logger.e(TAG, "getOfflineSearch(" + query + ")", e);
			return null;
		}
	}

	/**
	 * Maps fields 0 and 1 to parameters 20 and 18, fields 3 and 2 to parameter 17, fields 4 to 7
	 * to the name, field 8 to parameter 19, and fields 12 and 11 to lat and lon.
	 */
	private static DataInfo getDataInfoFromText(String text) {
		try {
			ArrayList<String> list = StringToken.parse(text, ",");
			Waypoint wp = new Waypoint("");
			wp.addParameter(list.get(0), 20);
			wp.addParameter(list.get(1), 18);
			// join type&name
			String type = list.get(3);
			// For example, type "Street" with field 2 "Centre" gives "Street [Centre]"; with an
			// empty type it gives just "Centre".
			if (list.get(2).length() > 0) {
				if (type.length() > 0) {
					type = type + " [" + list.get(2) + "]";
				} else {
					type = list.get(2);
				}
			}
			wp.addParameter(type, 17);

			String name = list.get(4);
			boolean namePointExists = name.length() > 0;
			if (namePointExists) {
				int addPart = Utils.parseInt(list.get(5));
				int addNum = Utils.parseInt(list.get(6));
				int addPsc = Utils.parseInt(list.get(7));
				boolean addAddNum = false;
				boolean addPscNum = false;
				// Example: name "Main", part 1, number 12 and code 5 gives "Main 12/5". Part 0
				// with code 5 gives "Main 5", because the code alone is appended whenever the
				// number is not used.
				if (addPart == 1 && addNum != 0)
					addAddNum = true;
				if (addAddNum && addPsc != 0)
					addPscNum = true;
				if (addPscNum) {
					name += " " + addNum + "/" + addPsc;
				} else if (addAddNum) {
					name += " " + addNum;
				} else if (addPsc != 0) {
					name += " " + addPsc;
				}

				wp.addParameter(name, 16);
				wp.setName(name);
			} else {
				wp.setName(type);
			}

			String psc = list.get(8);
			if (psc.length() > 0) {
				wp.addParameter(psc, 19);
			}
			wp.setLat(Utils.parseDouble(list.get(12)));
			wp.setLon(Utils.parseDouble(list.get(11)));

			return getDataInfoFromWaypoint(wp);
		} catch (Exception ex) {
		}
		// A record with too few fields or an unparsable value throws, ends up here as null, and is
		// skipped by getOfflineSearch.
		return null;
	}

	/**
	 * Method to create DataInfo from given Address
	 *
	 * @param address address to parse
	 * @return created DataInfo
	 */
	private DataInfo getDataInfoFromAddress(Address address) {
		Waypoint wp = new Waypoint("");
		if (address.getMaxAddressLineIndex() != -1) {
			wp.setName(address.getAddressLine(0));
			wp.addParameter(address.getAddressLine(0), 16);
		}
		// The first address line is preferred as the name. Locality is used only when no address
		// line exists; otherwise locality, or the sub-admin area, goes into parameter 17.
		if (wp.getName().equals("") && address.getLocality() != null) {
			wp.setName(address.getLocality());
		} else if (address.getLocality() == null && address.getSubAdminArea() != null) {
			wp.addParameter(address.getSubAdminArea(), 17);
		} else {
			wp.addParameter(address.getLocality() == null ? "" : address.getLocality(),
					17);
		}
		wp.addParameter(address.getAdminArea() == null ? "" : address.getAdminArea(),
				18);
		wp.addParameter(
				address.getSubAdminArea() == null ? "" : address.getAdminArea(),
				18);
		wp.addParameter(address.getPostalCode() == null ? "" : address.getPostalCode(),
				19);
		Location loc = new Location("SearchActivity");
		loc.setLatitude(address.getLatitude());
		loc.setLongitude(address.getLongitude());
		wp.setLocation(loc, true);
		return getDataInfoFromWaypoint(wp);
	}

	/**
	 * With parameter 16 present, the title is 16 and the description 17; without it, 17 becomes
	 * the title and 18 the description. A missing value becomes "".
	 */
	public static DataInfo getDataInfoFromWaypoint(Waypoint wp) {
		String name = wp.getParameter(16) != null ?
				wp.getParameter(16) : wp.getParameter(17);
		if (name == null)
			name = "";
		String desc = wp.getParameter(16) != null ?
				wp.getParameter(17) : wp.getParameter(18);
		if (desc == null)
			desc = "";
		DataInfo di = new DataInfo(name, desc);
		di.additionalData = wp;
		return di;
	}

	/**
	 * K overenemu setridi cely seznam podle zakladni vzdalenosti bodu
	 */
	private static void sortData(ArrayList<DataInfo> data) {
		// set for all Data info a distance
		Location loc = new Location(A.getMapContent().getLastCenterPoint());
		for (int i = 0; i < data.size(); i++) {
			DataInfo di = data.get(i);
			di.distance = UtilsGeo.distanceBetween(loc, ((Waypoint) di.additionalData).getLocation());
		}
		// Sorts nearest first and breaks ties by raw description; any exception while comparing
		// counts the pair as equal.
		Collections.sort(data, new Comparator<DataInfo>() {
			@Override
			public int compare(DataInfo d1, DataInfo d2) {
				try {
					int ret = d1.distance.compareTo(d2.distance);
					if (ret != 0)
						return ret;
					return d1.getRawDescription().compareTo(d2.getRawDescription());
				} catch (Exception ex) {
					return 0;
				}
			}
		});
	}

	private void fillData(final ArrayList<DataInfo> data, final String query) {
		// In offline mode an empty result offers online search.
		if (data == null || data.size() == 0) {
			// search in internet only when no data in offline search
			if (SearchProvider.getSearchType() == 0) {
				// An empty offline result asks the user to accept network use, then retries the
				// same query online.
				ManagerNotify.showNetRequiredWarningForSearch(
						SearchActivity.this,
						"KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED",
						new AAfterClickCall() {
							@Override
							public void onClick() {
								showDialog(DIALOG_SEARCH);

								new Thread(new Runnable() {
									@Override
									public void run() {
										final ArrayList<DataInfo> data = getOnlineSearch(query);
										// A non-empty online result re-enters fillData on the UI
										// thread; an empty one goes to showNoData, which moves to
										// the UI thread by itself.
										if (data != null && data.size() > 0)
											runOnUiThread(new Runnable() {
												public void run() {
													fillData(data, query);
													dismissDialog(DIALOG_SEARCH);
												}
											});
										else
											showNoData(data);
									}
								}).start();
							}
						});
			} else
				showNoData(data);
		} else {
			final ListView lv = (ListView) findViewById(R.id.list_view_data);
			View footer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.footer_layout, null, false);
			// The footer row, which triggers online search, is added in offline mode only.
			if (SearchProvider.getSearchType() == 0)
				lv.addFooterView(footer);
			IconedListAdapter iconedAdapter = new IconedListAdapter(this, data, lv, false);
			iconedAdapter.setTextView02Visible(0, true);
			lv.setAdapter(iconedAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					DataInfo di = (DataInfo) parent.getAdapter().getItem(position);
					// The footer was added without data, so the adapter returns null for it. That
					// is how a footer tap is told apart from a result tap.
					if (di == null) {
						lv.removeFooterView(v);
						v.setVisibility(View.GONE);
						clearSearchedAddresses();
						// online search
						SearchProvider.setSearchType(1);
						ManagerNotify.showNetRequiredWarning(SearchActivity.this,
								"KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED",
								new AAfterClickCall() {
									@Override
									public void onClick() {
										showDialog(DIALOG_SEARCH);
										new Thread(new Runnable() {
											@Override
											public void run() {
												final ArrayList<DataInfo> data = getOnlineSearch(query);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														fillData(data, query);
														dismissDialog(DIALOG_SEARCH);
													}
												});
											}
										}).start();
									}
								});
						return;
					}

					Waypoint wp = (Waypoint) ((DataInfo) parent.getAdapter().getItem(position)).additionalData;
					selectWaypoint(wp);
					// The tapped result is recorded at the head of lastFounded with its
					// coordinates and the list is trimmed, as in the byId path of search.
					SearchProvider.lastFounded.add(0, di);
					SearchProvider.lastFounded.get(0).lat = wp.getLat();
					SearchProvider.lastFounded.get(0).lon = wp.getLon();
					clearSearchedAddresses();
				}
			});
		}
	}

	/**
	 * Without a handler the result has nowhere to go, so the activity stays open and shows an
	 * error toast. Otherwise it finishes and the search session ends.
	 */
	private void selectWaypoint(Waypoint wp) {
		if (SearchProvider.getHandler() != null) {
			SearchProvider.getHandler().searchSuccess(wp);
			this.finish();
			SearchProvider.finishSearch();
		} else {
			ManagerNotify.toastUnknownProblem();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// A non-cancellable message dialog, so the user cannot dismiss it while a search is still
		// running.
		if (id == DIALOG_SEARCH) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.searching)
					.setCancelable(false)
					.create();
		}
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When UtilsPS reports the InfoBox licence, every key event is dropped here: it never
		// reaches super, the views or onKeyDown.
		if (!UtilsPS.isLicencedToInfoBox())
			return super.dispatchKeyEvent(event);
		else
			return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
