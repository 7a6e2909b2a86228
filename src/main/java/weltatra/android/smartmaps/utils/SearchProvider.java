/*
 * Runs the app's search flow through static state and the platform search dialog. A caller picks a
 * search type, either directly or through a chooser dialog. That stores the type, the result
 * handler and the calling activity in static fields, then opens the system search UI or another
 * screen. The platform then calls query on this provider for suggestions. Depending on the stored
 * type, query returns recent results, offline address matches or stored online address queries as
 * MatrixCursor rows, and keeps offline and recent items in lastFound. Each invoke method calls
 * finishSearch first, which clears the type, the handler and lastFound.
 */
package weltatra.android.smartmaps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.GetCoordinates;
import weltatra.android.smartmaps.gui.SearchActivity;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.services.GeocachingService;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;

import org.velsatia.geoutil.GeoUtil;

public class SearchProvider extends ContentProvider {

	private static final String TAG = "SearchProvider";

	public static final int WHISPER_LIMIT = 50;

	public static String defString;

	/**
	 * Set by each invoke method; onCreate uses it to apply fullscreen and shutdown finishes it.
	 */
	private static Activity mainActivity;
	private static GeoUtil mGeoUtil;
	/**
	 * Holds whether getGeoUtil managed to open the address file.
	 */
	private static boolean mGeoUtilReady = false;

	/**
	 * Items behind the rows of the latest query; a row's _id and intent data are its index here,
	 * so a picked suggestion maps back to lastFound.get(index).
	 */
	public static ArrayList<DataInfo> lastFound;
	// local search for last founded
	public static ArrayList<DataInfo> lastFounded = new ArrayList<DataInfo>();
	/**
	 * Replaced on every getSugAddress call with the entries parsed from the preference.
	 */
	private static ArrayList<String> sugAddress;
	// search address
	public static final int SEARCH_ADDRESS_OFFLINE = 0;
	public static final int SEARCH_ADDRESS_ONLINE = 1;
	// search POI
	public static final int SEARCH_POI = 2;
	// search Geocaching
	public static final int SEARCH_GEOCACHING = 3;

	// search coordinate
	public static final int SEARCH_COORDINATE = 4;

	private static final int NO_SEARCH = -1;

	/**
	 * Read by query to choose the data source, so it must be set before the search dialog opens.
	 */
	private static int searchType = NO_SEARCH;
	private static SearchResultHandler searchHandler;

	public static interface SearchResultHandler {
		public void searchSuccess(Waypoint wp);
	}

	public static int getSearchType() {
		return searchType;
	}

	public static SearchResultHandler getHandler() {
		return searchHandler;
	}

	/**
	 * Resets the shared search state; lastFounded is kept.
	 */
	public static void finishSearch() {
		searchType = -1;
		searchHandler = null;
		lastFound = null;
	}

	/**
	 * Goes straight to an offline address search, including the online fallback when the address
	 * file is missing.
	 */
	public static void invokeSearchAll(final Activity activity, final SearchResultHandler handler) {
		ArrayList<DataInfo> dataSearch = new ArrayList<DataInfo>();
		invokeSearchDirectly(activity, handler, SearchProvider.SEARCH_ADDRESS_OFFLINE);
	}

	/**
	 * Offers offline and online address search; each entry's id is a search-type constant, so the
	 * picked entry's id becomes the type passed on.
	 */
	public static void invokeSearchAddress(final Activity activity, final SearchResultHandler handler) {
		final ArrayList<DataInfo> dataSearch = new ArrayList<DataInfo>();
		dataSearch.add(new DataInfo(SEARCH_ADDRESS_OFFLINE, activity.getString(R.string.search_in_czech_republic), null, R.drawable.ic_search));
		dataSearch.add(new DataInfo(SEARCH_ADDRESS_ONLINE, activity.getString(R.string.search_in_world), null, R.drawable.ic_search));

		IconedListAdapter adapter = new IconedListAdapter(activity, dataSearch, null, true);
		adapter.setTextView02Visible(View.GONE, true);

		AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setTitle(R.string.search).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// which is the adapter position, equal to the index in dataSearch because the
				// adapter was built from that list.
				invokeSearchDirectly(activity, handler, dataSearch.get(which).getId());
			}
		}).create();

		dialog.setOwnerActivity(activity);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Records the activity, type and handler, then dispatches by type; finishSearch runs first so
	 * a handler or results from an earlier search are not reused.
	 */
	public static void invokeSearchDirectly(final Activity activity, final SearchResultHandler searchHandler, int searchType) {
		finishSearch();

		mainActivity = activity;
		SearchProvider.searchType = searchType;
		SearchProvider.searchHandler = searchHandler;

		// Online search opens the search dialog only after the network warning is agreed to;
		// onSearchRequested makes the platform start querying this provider.
		if (SearchProvider.searchType == SEARCH_ADDRESS_ONLINE) {
			// get net and agree
			ManagerNotify.showNetRequiredWarning(activity, "KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED", new AAfterClickCall() {
				@Override
				public void onClick() {
					activity.onSearchRequested();
				}
			});
		} else if (SearchProvider.searchType == SEARCH_ADDRESS_OFFLINE) {
			// Offline search needs the address file on disk.
			if (FileSystem.exists(SearchActivity.getAddressFile())) {
				activity.onSearchRequested();
			} else {
				// The type is switched to online before the question is answered, so if the user
				// agrees, query treats the typed text as an online search.
				SearchProvider.searchType = SEARCH_ADDRESS_ONLINE;
				// File doesn't existst, cannot search offile
				UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.no_database_file, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActionsMan.getAction(20090).doAction();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManagerNotify.showNetRequiredWarning(activity, "KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED", new AAfterClickCall() {
							@Override
							public void onClick() {
								activity.onSearchRequested();
							}
						});
					}
				});
			}
		} else if (SearchProvider.searchType == SEARCH_GEOCACHING) {
			// Geocaching opens no search dialog; it only installs a new GeocachingService in
			// Main.service.
			Main.service = new GeocachingService(0, null);
		} else if (SearchProvider.searchType == SEARCH_COORDINATE) {
			GetCoordinates.callGetCoordinates(A.getMain(), 10103, Loc.get(R.string.save_point), false, true);
		} else {
			// Every other type, including POI, opens the search dialog with no extra check.
			activity.onSearchRequested();
		}
	}

	/**
	 * Same dispatch as invokeSearchDirectly, but the dialog is prefilled with def after %20 and
	 * %2C are turned back into space and comma, e.g. "Main%20Street%2C5" becomes "Main Street,5".
	 * startSearch selects the prefilled text and uses the app's own search, not global search.
	 */
	public static void invokeSearchDirectlyWithStartString(final Activity activity, final SearchResultHandler searchHandler, int searchType,
			final String def) {
		finishSearch();

		mainActivity = activity;
		SearchProvider.searchType = searchType;
		SearchProvider.searchHandler = searchHandler;
		if (SearchProvider.searchType == SEARCH_ADDRESS_ONLINE) {
			// get net and agree
			ManagerNotify.showNetRequiredWarning(activity, "KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED", new AAfterClickCall() {
				@Override
				public void onClick() {
					activity.startSearch(def.replace("%20", " ").replace("%2C", ","), true, null, false);
				}
			});
		} else if (SearchProvider.searchType == SEARCH_ADDRESS_OFFLINE) {
			if (FileSystem.exists(SearchActivity.getAddressFile())) {
				activity.startSearch(def.replace("%20", " ").replace("%2C", ","), true, null, false);
			} else {
				SearchProvider.searchType = SEARCH_ADDRESS_ONLINE;
				// File doesn't existst, cannot search offile
				UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.no_database_file, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActionsMan.getAction(20090).doAction();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ManagerNotify.showNetRequiredWarning(activity, "KEY_B_SHOW_NET_WARNING_ONLINE_SEARCH_AGREED", new AAfterClickCall() {
							@Override
							public void onClick() {
								activity.startSearch(def.replace("%20", " ").replace("%2C", ","), true, null, false);
							}
						});
					}
				});
			}
		} else if (SearchProvider.searchType == SEARCH_GEOCACHING) {
			Main.service = new GeocachingService(0, null);
		} else if (SearchProvider.searchType == SEARCH_COORDINATE) {
			GetCoordinates.callGetCoordinates(A.getMain(), 10103, Loc.get(R.string.save_point), false, true);
		} else {
			activity.onSearchRequested();
		}
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Finishes the activity stored by the last invoke call.
		mainActivity.finish();
	}

	/**
	 * Creates and opens the address database on the first call only, storing the open result in
	 * mGeoUtilReady and capping results at 50. Later calls return the same instance even if
	 * opening failed.
	 */
	public static GeoUtil getGeoUtil() {
		if (mGeoUtil == null) {
			mGeoUtil = new GeoUtil();
			mGeoUtil.init();
			mGeoUtilReady = mGeoUtil.open(SearchActivity.getAddressFile());
			mGeoUtil.setoptSearchOnlyWords(false);
			mGeoUtil.setoptMaxResultCount(50);
		}
		return mGeoUtil;
	}

	/**
	 * Splits the stored semicolon-joined queries, dropping empty tokens and later case-insensitive
	 * duplicates. For example, "Praha;praha;;Brno" gives [Praha, Brno].
	 */
	private static ArrayList<String> getSugAddress() {
		String sugLast = Settings.getPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", "");
		sugAddress = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(sugLast, ";");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s != null && s.length() > 0 && !containSuggestion(sugAddress, s))
				sugAddress.add(s);
		}

		return sugAddress;
	}

	/**
	 * Null or empty queries are ignored. The stored entries are written back in their order, and
	 * the query goes last unless a case-insensitive match exists. For example, "A;B" plus "C"
	 * gives "A;B;C". A query containing ';' is split into several entries on the next read.
	 */
	public static void addSugToAddress(String query) {
		if (query == null || query.length() == 0)
			return;

		// Refreshes sugAddress from the preference so the rewrite starts from the stored list.
		getSugAddress();
		boolean queryExists = false;

		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < sugAddress.size(); a++) {
			String s = sugAddress.get(a);
			// A match only stops the query from being appended; the loop still copies every entry.
			if (s.equalsIgnoreCase(query))
				queryExists = true;
			if (s != null && s.length() > 0)
				sb.append(s + ";");
		}
		if (!queryExists)
			sb.append(query + ";");

		Settings.setPrefString("KEY_S_SEARCH_ADDRESS_SUGGESTIONS", sb.toString());
	}

	/**
	 * Linear, case-insensitive scan.
	 */
	private static boolean containSuggestion(ArrayList<String> lst, String value) {
		Iterator<String> iterator = lst.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	// ---
	// --- android.content.ContentProvider overriden members ---
	// ---
	public static MatrixCursor lastCursor = new MatrixCursor(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA });

	public SearchProvider() {
	}

	/**
	 * May run before any search has started, when mainActivity is still null; returning true marks
	 * the provider as loaded.
	 */
	@Override
	public boolean onCreate() {
		Logger.d(TAG, "onCreate()");
		if (mainActivity != null)
			Settings.setFullscreen(mainActivity);
		return true;
	}

	/**
	 * The platform calls this with the typed text as the last URI segment. Text shorter than 3
	 * characters, or the bare suggest path (no text yet), lists lastFounded; longer text searches
	 * the source set by searchType. For example, "pr" shows recent items, while "pra" searches.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Logger.d(TAG, "query(" + uri + ", " + projection + ", " + selection + ", " + selectionArgs + ", " + sortOrder + ")");
		MatrixCursor result = new MatrixCursor(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA });
		// Lowercased so the online suggestion match ignores case.
		String query = uri.getLastPathSegment().toLowerCase();
		Logger.d(TAG, "query:" + query);

		// Cleared first so rows from an earlier query never resolve against stale items.
		lastFound = null;

		int maxResCount = 50;
		if (lastFounded == null && query == null) {
		} else if (lastFounded == null
				&& (query != null && (query.length() < 3 || query.equals(SearchManager.SUGGEST_URI_PATH_QUERY)))) {
		} else if (lastFounded != null && query == null) {
			lastFound = lastFounded;
			for (int a = 0; a < lastFounded.size(); a++) {
				// Each lastFounded item must carry a Waypoint in additionalData; its distance to
				// the map's last center point is recomputed on every listing.
				Waypoint wp = (Waypoint) lastFounded.get(a).additionalData;
				lastFounded.get(a).distance =
						UtilsGeo.distanceBetween(wp.getLocation(), A.getMapContent().getLastCenterPoint());
				result.addRow(new String[] { String.valueOf(a), lastFounded.get(a).getName(), lastFounded.get(a).getDescription(),
						String.valueOf(a) });
			}
		} else if (lastFounded != null && (query != null && (query.length() < 3 || query.equals(SearchManager.SUGGEST_URI_PATH_QUERY )))) {
			lastFound = lastFounded;
			for (int a = 0; a < lastFounded.size(); a++) {
				Waypoint wp = (Waypoint) lastFounded.get(a).additionalData;
				lastFounded.get(a).distance =
						UtilsGeo.distanceBetween(wp.getLocation(), A.getMapContent().getLastCenterPoint());
				result.addRow(new String[] { String.valueOf(a), lastFounded.get(a).getName(), lastFounded.get(a).getDescription(),
						String.valueOf(a) });
			}
		} else {
			try {
				if (searchType == SEARCH_ADDRESS_OFFLINE) {
					lastFound = SearchActivity.getOfflineSearch(query, maxResCount);
					if (lastFound != null) {
						for (int a = 0; a < lastFound.size(); a++) {
							result.addRow(new String[] { String.valueOf(a), lastFound.get(a).getName(),
									lastFound.get(a).getDescription(), String.valueOf(a) });
						}

						// A full page gets an extra "more" row whose index is one past the last
						// result, e.g. results 0 to 49 followed by row 50.
						if (lastFound.size() == maxResCount) {
							result.addRow(new String[] { String.valueOf(maxResCount), Loc.get(R.string.more), "",
									String.valueOf(maxResCount) });
						}
					}

				} else if (searchType == SEARCH_ADDRESS_ONLINE) {
					// No lookup is made here; only previously stored queries containing the typed
					// text are offered, with the query text itself as intent data.
					getSugAddress();
					for (int a = 0; a < sugAddress.size(); a++) {
						if (sugAddress.get(a).toLowerCase().contains(query)){
							result.addRow(new String[] { String.valueOf(a), sugAddress.get(a), null, sugAddress.get(a) });
						}
					}
				}
			} catch (Exception ex) {
				// Failures are logged and the rows added so far are still returned.
				Logger.e(TAG, "query()", ex);
			}
		}

		return result;
	}

	/**
	 * The provider is read-only: getType, insert, delete and update only log and return null or 0.
	 */
	@Override
	public String getType(Uri uri) {
		Logger.d(TAG, "getType(" + uri + ")");
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Logger.d(TAG, "insert()");
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Logger.d(TAG, "delete()");
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Logger.d(TAG, "update()");
		return 0;
	}

	/**
	 * Changes only the type; the handler and lastFound stay as they are.
	 */
	public static void setSearchType(int searchType) {
		SearchProvider.searchType = searchType;
	}
}
