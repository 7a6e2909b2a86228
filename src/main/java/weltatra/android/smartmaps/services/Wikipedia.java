/*
 * Asks the user for a language, then loads Wikipedia articles near the current map layer's centre
 * from the GeoNames service and shows them as waypoints. The constructor builds a dialog around a
 * spinner backed by parallel code and name arrays. OK stores the chosen index, replaces the dialog
 * with a progress dialog and sends an HTTP GET, while Cancel ends the service. receiveData handles
 * the reply on the handler thread, createItemsToUpdate turns each XML entry into a Waypoint, and
 * the waypoints are put into a new PoiMapItem registered under a fixed name before the service
 * finishes.
 */
package weltatra.android.smartmaps.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Wikipedia extends weltatra.android.smartmaps.services.Service implements HttpReceiver {

    /**
     * Key under which the PoiMapItem holding the article waypoints is registered with the map item
     * manager.
     */
    public static final String WIKIPEDIA_MAP_ITEM_NAME = "WikipediaServiceWaypoints";
    private static final String TAG = "Wikipedia";
    /**
     * Id given to the HttpRequest and checked in receiveData before the reply is handled.
     */
    private static final int REQUEST_GET_ARTICLES = 0;

    public Wikipedia() {
        // langCodes and langDesc are parallel arrays: the spinner shows langDesc and its selected
        // position indexes langCodes, so both must keep the same order and length.
        final String[] langCodes = new String[]{"en", 
                "de", "es", "fr", "it", "ja", "nl", 
                "pl", "pt", "ru", "sv", "fi", "no", 
                "eo", "sk", "da", "cs", "tr", "ca", "is"};
        final String[] langDesc = new String[]{"English", 
                "Deutsch", "Espanol", "Français", "Italiano", "Japanese", "Nederlands", 
                "Polski", "Portugues", "Russia", "Svenska", "Suomi", "Norsk", 
                "Esperanto", "Slovensky", "Dansk", "Česky", "Türkiye", "Catala", "Islenska"};
        View inflate = View.inflate(A.getMain(), R.layout.layout_service_wikipedia, null);
        ((TextView) inflate.findViewById(R.id.layoutServiceWikipediaTextView01)).setText(
        		Loc.get(R.string.qei_search_for_nearest_articles_in_lang));
        final Spinner spinner = (Spinner) inflate.findViewById(R.id.layoutServiceWikipediaSpinner01); 
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(A.getMain(), 
        		android.R.layout.simple_spinner_item, langDesc);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The saved index restores the last choice, and 0 selects the first entry when nothing has
        // been stored.
        spinner.setSelection(Settings.getPrefInt("KEY_I_SERVICE_WIKIPEDIA_LANG", 0));
        
		actualDialog = new AlertDialog.Builder(A.getMain())
				.setTitle(Loc.get(R.string.wikipedia))
				.setIcon(Images.getImageD(R.drawable.service_icon_wikipedia))
				.setView(inflate)
				.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The position is saved before the request goes out, so the next
								// run opens with the same language.
								int pos = spinner.getSelectedItemPosition();
								Settings.setPrefInt("KEY_I_SERVICE_WIKIPEDIA_LANG", pos);
								// The selection dialog is removed before the progress dialog
								// appears, and receiveData relies on progressDialog being set to
								// tell a live run from an ended one.
								destroyDialogs();
								showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.searching), true);
								
								// get articles
								Location locCentre = A.getMapContent().getActualMapLayer().getLocationCentre();
						        // Coordinates are rounded to 3 decimals, which is roughly 110 m in
						        // latitude, and the reply is capped at 25 entries.
						        String url = "http://ws.geonames.org/findNearbyWikipedia?lat=" + 
						        		Utils.formatDouble(locCentre.getLatitude(), 3) + "&lng=" + 
						        		Utils.formatDouble(locCentre.getLongitude(), 3) + "&lang=" + langCodes[pos] +
						        		"&maxRows=25";
						        HttpRequest request = new HttpRequest(REQUEST_GET_ARTICLES, new HttpGet(url), Wikipedia.this);
						        new HttpConnection().executeHttpRequest(request);
							}
						})
				.setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel ends the service without sending any request.
						finishOnlineService();
					}
				}).create();
		showActualDialog(true, null);
    }

	// ///////////////////////////////////////////////////
	// ////////////////// ABSTRACT METHODS ///////////////
	// ///////////////////////////////////////////////////

	@Override
    public void receiveData(final HttpRequest request) {
        // The work is posted to the handler, so the map and the toasts are changed on the
        // handler's thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null dialog means the run was ended before the reply came, so the reply is
                    // dropped.
                    if (progressDialog == null) {
                        finishOnlineService();
                        return;
                    }
                    
                    if (request.getId() == REQUEST_GET_ARTICLES) {
                        List<Waypoint> wps = createItemsToUpdate(request);

                        // Each reply with at least one waypoint builds a fresh PoiMapItem that
                        // holds only this reply's points, unlike the weather service, which adds
                        // to an existing item.
                        if (wps.size() > 0) {
                            PoiMapItem pmi = new PoiMapItem(Images.SIZE_MEDIUM, 2);
							Waypoint[] wpsArray = new Waypoint[wps.size()];
							wps.toArray(wpsArray);
							pmi.setWaypoints(wpsArray);
							A.getMapItemManager().addItem(WIKIPEDIA_MAP_ITEM_NAME, pmi, 2);
							A.getMapContent().repaint();
                            
                            ManagerNotify.toastShortMessage(Loc.get(R.string.imported_x_points, String.valueOf(wpsArray.length)));
                        } else if (request.getResponseData() == null || request.getResponseData().length == 0) {
                            ManagerNotify.toastInternetProblem();
                        } else {
                            ManagerNotify.toastShortMessage(Loc.get(R.string.qei_no_data_imported));
                        }
                    }

                    // Reached for any request id. An exception thrown above skips it and is only
                    // logged.
                    finishOnlineService();
                } catch (Exception ex) {
                    Logger.e(TAG, "receiveData(" + request + ")", ex);
                }
            }
        });
    }

    /**
     * Returns the accepted waypoints in document order, or an empty list for a missing or empty
     * body. On a parse error it logs the body and returns the waypoints accepted before the error.
     * The icon style is built once and shared by every waypoint.
     */
    private List<Waypoint> createItemsToUpdate(HttpRequest request) {
        List<Waypoint> items = new ArrayList<Waypoint>();
        GeoFileStyle style = new GeoFileStyle("style_normal", 1);
        style.setIcon(Images.resizeBitmap(Images.getImageB(R.drawable.service_icon_wikipedia), Images.SIZE_MEDIUM), 1);
        if (request.getResponseData() != null && request.getResponseData().length > 0) {
            XmlPullParser parser = null;
            Waypoint item = null;
            Location loc = null;
            ByteArrayInputStream bin = null;

            try {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                bin = new ByteArrayInputStream(request.getResponseData());
                parser.setInput(bin, "utf-8");

                while (true) {
                    int eventType = parser.nextToken();
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        // Each entry start creates a fresh Waypoint and Location, so values from
                        // the previous entry never carry over.
                        if (name.equalsIgnoreCase("entry")) {
                            item = new Waypoint("");
                            loc = new Location("Wikipedia");
                        } else if (name.equalsIgnoreCase("lang")) {
                            // not needed
                        } else if (name.equalsIgnoreCase("title")) {
                            item.setName(parser.nextText());
                        } else if (name.equalsIgnoreCase("summary")) {
                            // Summary and thumbnail both append to parameter 10, so their order in
                            // the reply decides their order in the popup text. The summary is
                            // HTML-encoded before it joins the existing text.
                            item.addParameter((item
                                    .getParameter(10) == null ? "" : item
                                    .getParameter(10))
                                    + TextUtils.htmlEncode(parser.nextText()), 10);
                        } else if (name.equalsIgnoreCase("feature")) {
                            // not needed
                        } else if (name.equalsIgnoreCase("countryCode")) {
                            // not needed
                        } else if (name.equalsIgnoreCase("population")) {
                            // not needed
                        } else if (name.equalsIgnoreCase("elevation")) {
                            loc.setAltitude(Utils.parseDouble(parser.nextText()));
                        } else if (name.equalsIgnoreCase("lat")) {
                            loc.setLatitude(Utils.parseDouble(parser.nextText()));
                        } else if (name.equalsIgnoreCase("lng")) {
                            loc.setLongitude(Utils.parseDouble(parser.nextText()));
                        } else if (name.equalsIgnoreCase("wikipediaUrl")) {
                            // The article address is stored as a one-element URL array.
                            item.setUrl(new String[] { parser.nextText() });
                        } else if (name.equalsIgnoreCase("thumbnailImg")) {
                            // An empty thumbnail adds nothing. Otherwise an img tag with the
                            // encoded address, wrapped in line breaks, is appended.
                            String value = parser.nextText();
                            if (value != null && value.length() > 0) {
                                item.addParameter(
                                        (item.getParameter(10) == null ? "" : item
                                                .getParameter(10))
                                                + "<br /><img src=\"" + TextUtils.htmlEncode(value) + "\"><br />",
                                        10);
                            }
                            
                        } else if (name.equalsIgnoreCase("distance")) {
                            // not needed
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (parser.getName().equalsIgnoreCase("entry")) {
                            // An entry is kept only with a non-empty title and with both latitude
                            // and longitude non-zero. An entry at lat 0.0, lng 32.5 is therefore
                            // dropped.
                            if (loc.getLatitude() != 0 && loc.getLongitude() != 0 && !item.getName().equals("")) {
                                item.setLocation(loc, true);
                                item.styleNormal = style;
                                item.styleHighlight = style;
                                items.add(item);
                                // an accepted entry is finished, start fresh for the next one
                                item = null;
                                loc = null;
                            }
                        }
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }

                }
            } catch (Exception ex) {
                Logger.e(TAG, "createItemsToUpdate(" + new String(request.getResponseData()) + ")",
                        ex);
            } finally {
            	Utils.closeStream(bin);
            }
        }
        // The caller tells an empty body from an unusable one by checking the response data again.
        return items;
    }
}
