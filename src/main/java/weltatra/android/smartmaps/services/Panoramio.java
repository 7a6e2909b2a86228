/*
 * Lets the user choose how many nearby photos to fetch, then downloads popular photos for the
 * central part of the visible map from the Panoramio web API and shows them as a POI layer. The
 * constructor builds and shows the choice dialog; its OK button stores the choice and the query
 * box, then getPhotoThumbnails runs the HTTP request on a new thread. The HTTP layer hands each
 * response to receiveData, which moves to the handler's thread and turns each photo into a
 * Waypoint via createWaypoint. It then either requests the next page of 100 or trims the collected
 * list and adds it to the map, while the photos list and paging fields are shared across these
 * calls.
 */
package weltatra.android.smartmaps.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.maps.mapItems.PoiMapItem;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class Panoramio extends Service implements HttpReceiver {

	private static final String TAG = "Panoramio";
	/**
	 * Request id passed to HttpRequest and matched again in the switch in receiveData; responses
	 * with any other id are ignored there.
	 */
	private static final int REQUEST_GET_THUMBNAILS = 0;
	
	/**
	 * Key under which the photo layer is registered in the map item manager.
	 */
	public static final String PANORAMIO_MAP_ITEM_NAME = "PanoramioServiceWaypoints";
	
	/**
	 * Collects waypoints across all result pages until paging stops.
	 */
	private ArrayList<Waypoint> photos = new ArrayList<Waypoint>();
	private Thread searchThread;
	/**
	 * start and end are the inclusive result index range of the current page; maxPoints is the
	 * count picked in the spinner.
	 */
	private int start, end, maxPoints;
	/**
	 * Query box edges as strings with five decimals, ready to be placed into the request URL.
	 */
	private String minX, minY, maxX, maxY;
	/**
	 * Set from the has_more field of the latest page; decides whether another page is fetched.
	 */
	private boolean hasMore;
	
	public Panoramio() {
		final String[] items = new String[] {"10", "25", "50", "100", "150"};
		
		View v = View.inflate(A.getMain(), R.layout.layout_service_panoramio, null);
		TextView tv = (TextView) v.findViewById(R.id.layoutServicePanoramioTextView01);
		tv.setText(Loc.get(R.string.qei_num_of_nearest_pictures));
		tv = (TextView) v.findViewById(R.id.layoutServicePanoramioTextView02);
		tv.setText(Loc.get(R.string.qei_panoramio_recomendation));
		final Spinner spinner = (Spinner) v.findViewById(R.id.layoutServicePanoramioSpinner01);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(A.getMain(), android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		// The last choice is restored from preferences; on first use index 2 selects "50".
		spinner.setSelection(Settings.getPrefInt("KEY_I_SERVICE_PANORAMIO_SPINNER_INDEX", 2));
		
		actualDialog = new AlertDialog.Builder(A.getMain())
			.setTitle(Loc.get(R.string.panoramio))
			.setIcon(Images.getImageD(R.drawable.service_icon_panoramio))
			.setView(v)
			.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Created here, on the thread running the click, so receiveData later posts
					// its work back to this thread.
					handler = new Handler();
					// The selected string, such as "50", is parsed into the number of photos that
					// will be kept.
					maxPoints = Utils.parseInt(spinner.getSelectedItem());
					Settings.setPrefInt("KEY_I_SERVICE_PANORAMIO_SPINNER_INDEX", spinner.getSelectedItemPosition());
					
					// Paging restarts at the first 100 results (indices 0 to 99) on every search.
					start = 0;
					end = 99;
					
					// Element 0 supplies the western longitude and northern latitude, and element
					// 1 the eastern longitude and southern latitude, so they are opposite corners
					// of the visible map.
					Location[] loca = A.getMapContent().getActualMapLayer().getActualBoundingBoxGeoCoo();
					double minX = loca[0].getLongitude();
					double minY = loca[1].getLatitude();
					double maxX = loca[1].getLongitude();
					double maxY = loca[0].getLatitude();
					// Each edge moves inward by a quarter of the span, so only the central half in
					// each direction is searched; for longitudes 10 to 14 the offset is 1 and the
					// query covers 11 to 13.
					double offsetX = ((maxX - minX)  / 4.0);
					double offsetY = ((maxY - minY)  / 4.0);
					
					Panoramio.this.minX = Utils.formatDouble(minX + offsetX, 5);
					Panoramio.this.minY = Utils.formatDouble(minY + offsetY, 5);
					Panoramio.this.maxX = Utils.formatDouble(maxX - offsetX, 5);
					Panoramio.this.maxY = Utils.formatDouble(maxY - offsetY, 5);
					
					getPhotoThumbnails();
					A.getMain().getLocatorBottomPanel().RefreshPoiButtons();
				}
			})
			.setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishOnlineService();
				}
			})
			.create();
		showActualDialog(true, null);
	}
	
	private void getPhotoThumbnails() {
		// Open dialogs are cleared before the progress dialog appears; that dialog is cancelable,
		// and cancelling it is detected in receiveData.
		destroyDialogs();
		showProgressDialog(Loc.get(R.string.working), 
				Loc.get(R.string.searching_for_nearest_x_photos, String.valueOf(maxPoints)), true);
		// The request runs off the calling thread; its answer arrives through receiveData.
		searchThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Results are ordered by popularity and limited to the from-to index range and
					// the box, with square thumbnails.
					String url = "http://www.panoramio.com/map/get_panoramas.php?" +
							"order=popularity" +
							"&set=full" +
							"&from=" + start +
							"&to=" + end +
							"&minx=" + minX +
							"&miny=" + minY +
							"&maxx=" + maxX +
							"&maxy=" + maxY +
							"&size=square";
					HttpGet httpMethod = new HttpGet(url);
					HttpRequest request = new HttpRequest(REQUEST_GET_THUMBNAILS, httpMethod, Panoramio.this);
					new HttpConnection().executeHttpRequest(request);
				} catch (Exception e) {
					Logger.w(TAG, "checkForXmlFile(), e:" + e);
				}
			}
		});
		searchThread.start();
	}

	@Override
	public void receiveData(final HttpRequest request) {
		// Work is posted to the handler, so parsing, paging and dialog changes run on the
		// handler's thread rather than on the network thread.
		handler.post(new Runnable() {
			public void run() {
				try {
					// Reset before parsing, so an empty, missing or unparseable response ends
					// paging.
					hasMore = false;

					switch(request.getId()) {
					case REQUEST_GET_THUMBNAILS:
						// first check, if progressDialog was set to null
						// it mean, that search was canceled
						if (progressDialog == null) {
							finishOnlineService();
							return;
						}
						
						// check if request is some data
						if (request.getResponseData() != null &&
								request.getResponseData().length > 0) {
							// names() and toJSONArray(names) give parallel arrays, so the value at
							// index i belongs to the key at index i.
							JSONObject json = new JSONObject(new String(request.getResponseData()));
							JSONArray names = json.names();
							JSONArray jsonMA = json.toJSONArray(names);
							Hashtable<String, String> table; 
							for (int i = 0; i < names.length(); i++) {
								if (names.getString(i).equals("photos")) {
									JSONArray array = jsonMA.getJSONArray(i);
									for (int j = 0; j < array.length(); j++) {
										// Each photo object is re-parsed from its string form and
										// its non-empty values are copied into a table; empty
										// values are left out and so count as missing in
										// createWaypoint.
										JSONObject photoData = new JSONObject(array.getString(j));
										Iterator<String> it = photoData.keys();
										table = new Hashtable<String, String>();
										while(it.hasNext()) {
											String key = it.next();
											String value = photoData.getString(key);
											if (value != null && value.length() > 0)										
												table.put(key, value);
										}
										
										Waypoint waypoint = createWaypoint(table); 
										// Photos without usable coordinates yield null, and photos
										// whose photo_id parses to 0 are dropped as well.
										if (waypoint != null && waypoint.id != 0)
											photos.add(waypoint);
									}
								} else if (names.getString(i).equals("count")) {
									jsonMA.getInt(i);
								} else if (names.getString(i).equals("has_more")) {
									hasMore = jsonMA.getBoolean(i);
								}
							}
						}
						
						// load next page of results
						if (hasMore) {
							// Next page of 100 (indices 100 to 199, then 200 to 299, and so on);
							// the progress dialog is refreshed and the photos list keeps growing.
							start += 100;
							end += 100;
							getPhotoThumbnails();
						} else {
							int mapSize = photos.size();
							if (mapSize > 0) {
								Waypoint[] waypoints;
								// With more photos than requested, the list is sorted with
								// Waypoint.sortWpts in mode 1 and only the first maxPoints are
								// kept; for 230 found and 50 chosen, 50 are shown.
								if (mapSize > maxPoints) {
									Waypoint[] oldWpts = new Waypoint[photos.size()];
									photos.toArray(oldWpts);
									Waypoint.sortWpts(oldWpts, 1);
									waypoints = new Waypoint[maxPoints];
									for (int i = 0; i < maxPoints; i++) {
										waypoints[i] = oldWpts[i];
									}	
									photos.clear();									
								} else {
									waypoints = new Waypoint[photos.size()];
									photos.toArray(waypoints);
								}
																
								PoiMapItem md = new PoiMapItem(80, 0);
								md.setWaypoints(waypoints);
								
								// Registers the layer under the fixed name used by this service.
								A.getMapItemManager().addItem(PANORAMIO_MAP_ITEM_NAME, md, 2);
								// repaint map
								A.getMapContent().repaint();
								
								// create dialog about what was found
								final Waypoint[] waypoints1 = waypoints;
								// The result dialog is built on the current activity's UI thread;
								// its OK button ends the service.
								Settings.getCurrentActivity().runOnUiThread(new Runnable() {
									public void run() {
										actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
											.setTitle(Loc.get(R.string.info))
											.setMessage(Loc.get(R.string.imported_x_points, String.valueOf(waypoints1.length)))
											.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													finishOnlineService();
												}
											})
											.create();
										showActualDialog(false, null);
									}
								});	
							} else {
								// show info that data are not downloaded
								if (request.getResponseData() == null || request.getResponseData().length == 0)
									ManagerNotify.toastInternetProblem();
								else
									ManagerNotify.toastShortMessage(Loc.get(R.string.qei_no_data_imported));
								finishOnlineService();
							}
						}
						break;
					}
				} catch (Exception e) {
					// Any parse or UI error closes the dialogs, reports that nothing was imported
					// and ends the service.
					Logger.e(TAG, "receiveData(" + request + ")", e);
					destroyDialogs();
					ManagerNotify.toastShortMessage(Loc.get(R.string.qei_no_data_imported));
					finishOnlineService();
				}
			}
		});
	}
	
	/**
	 * Builds a waypoint from one photo's fields, or returns null when latitude or longitude is 0,
	 * so a photo lying exactly on the equator or prime meridian is skipped.
	 */
	private Waypoint createWaypoint(Hashtable<String, String> table)  {
		double lat = Utils.parseDouble(table.get("latitude"));
		double lon = Utils.parseDouble(table.get("longitude"));
		// A missing or empty title falls back to the localized no-name text.
		String name = table.get("photo_title");
		if (name == null)
			name = Loc.get(R.string.no_name);
		
		if ((lat != 0) && (lon != 0) && (name != null)) {
			Waypoint w = new Waypoint(name);
			
	    	Location loc = new Location("Panoramio");
	    	loc.setLatitude(lat);
	    	loc.setLongitude(lon);
	    	w.setLocation(loc, false);
	    	
	    	w.id = Utils.parseInt(table.get("photo_id"));
	    	
	    	// The description is HTML; the owner link, owner name and upload date are escaped, and
	    	// String.valueOf turns a missing value into the text "null".
	    	StringBuffer desc = new StringBuffer();
	    	desc.append("<h4>").append(Loc.get(R.string.photo_author))
	    			.append(": <a href=\"").append(TextUtils.htmlEncode(String.valueOf(table.get("owner_url"))))
	    			.append("\">").append(TextUtils.htmlEncode(String.valueOf(table.get("owner_name"))))
	    				.append("</a></h4>")
	    			.append("<a href=\"http://www.panoramio.com/photo/").append(w.id)
	    				.append("\">").append(Loc.get(R.string.original_photo)).append("</a>")
	    				.append("<br /><br />")
	    			.append(Loc.get(R.string.date)).append(": ").append(TextUtils.htmlEncode(String.valueOf(table.get("upload_date"))))
	    				.append("<br /><br />")
	    			.append("&nbsp;&nbsp;" +
	    					"<small>Photos provided by Panoramio are under the copyright of their owners</small>" +
	    					"<br />");
	    	w.addParameter(desc.toString(), 10);
	    	// The medium-size image URL is built from the photo id.
	    	String photoSrc = "http://mw2.google.com/mw-panoramio/photos/medium/" + w.id + ".jpg";
	    	w.addParameter(name + " - " + table.get("owner_name"), 3);
	    	w.addParameter(photoSrc, 5);
	    	GeoFileStyle style = new GeoFileStyle("style_normal", 1);
			// The icon is loaded from the photo_file_url thumbnail, and the same style serves both
			// normal and highlighted display.
			style.setIconStyle(Color.GRAY, table.get("photo_file_url"), 1.0f, 80);
			w.styleNormal = w.styleHighlight = style;
			
	    	return w;
		}
		return null;
	}

}
