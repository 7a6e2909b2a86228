/*
 * Fetches a weather forecast for the map's last centre point and shows it as a single waypoint on
 * the map. The constructor shows a progress dialog and sends an HTTP GET, and the reply arrives in
 * receiveData, which posts its work to the handler. There the XML reply is read token by token
 * through a small state machine kept in the field state, and each forecastday element becomes a
 * Forecast. The HTML from each Forecast's toString is joined into one parameter of a waypoint at
 * the same centre point, which goes into a PoiMapItem registered under a fixed name and reused on
 * later runs, and then the service finishes.
 */
package weltatra.android.smartmaps.services;

import android.location.Location;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.maps.mapItems.PoiMapItem;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherWunderground extends weltatra.android.smartmaps.services.Service implements
        HttpReceiver {

    /**
     * Key used to look up and register the shared PoiMapItem in the map item manager, so repeated
     * forecasts land in the same item.
     */
    public static final String WUNDERGROUND_MAP_ITEM_NAME = "WundergroundServiceWaypoints";
    private static final String TAG = "Wunderground";
    /**
     * Id given to the HttpRequest and checked in receiveData to choose how the reply is handled.
     */
    private static final int REQUEST_FORECAST = 0;

    /**
     * Parser states: NONE before simpleforecast is seen, SIMPLE_FORECAST while day fields are
     * read, TEMP_LOW and TEMP_HIGH from a low or high tag until its celsius child is read, and
     * MOON_PHASE after a moon_phase tag.
     */
    private static int STATE_NONE = 0;
    private static int STATE_SIMPLE_FORECAST = 1;
    private static int STATE_TEMP_LOW = 2;
    private static int STATE_TEMP_HIGH = 3;
    private static int STATE_MOON_PHASE = 4;

    /**
     * Current parser state, reset to STATE_NONE at the start of each parse and touched only inside
     * the posted Runnable.
     */
    private int state;

    /**
     * The progress dialog is shown before the request goes out, because receiveData treats a null
     * progressDialog as an ended run and then only finishes the service.
     */
    public WeatherWunderground() {
        showProgressDialog(Loc.get(R.string.working), Loc.get(R.string.searching), true);

        // get forecast
        String url = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/forecast/q/"
                + A.getMapContent().getLastCenterPoint().getLatitude() + ","
                + A.getMapContent().getLastCenterPoint().getLongitude() + ".xml";

        // This object is passed as the receiver, so the reply comes back to receiveData carrying
        // REQUEST_FORECAST as its id.
        HttpRequest request = new HttpRequest(REQUEST_FORECAST, new HttpGet(url), this);
        new HttpConnection().executeHttpRequest(request);
    }

    // ///////////////////////////////////////////////////
    // ////////////////// ABSTRACT METHODS ///////////////
    // ///////////////////////////////////////////////////

    @Override
    public void receiveData(final HttpRequest request) {
        // Parsing and the map changes are posted to the handler, so they run on the handler's
        // thread and not on the thread that delivered the reply.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null dialog means the run was ended before the reply came, so nothing is
                    // parsed or added to the map.
                    if (progressDialog == null) {
                        finishOnlineService();
                        return;
                    }

                    if (request.getId() == REQUEST_FORECAST) {
                        ArrayList<Forecast> items = new ArrayList<Forecast>();

                        // A missing or empty body skips parsing and shows the internet-problem
                        // toast; items then stays empty, so the check after the parse shows that
                        // toast as well.
                        if (request.getResponseData() != null && request.getResponseData().length > 0) {
                            XmlPullParser parser = null;
                            Forecast fore = null;
                            ByteArrayInputStream bin = null;
                            try {
                                parser = XmlPullParserFactory.newInstance().newPullParser();
                                bin = new ByteArrayInputStream(request.getResponseData());
                                parser.setInput(bin, "utf-8");
                                // Starting from NONE means day tags are ignored until a
                                // simpleforecast tag switches them on.
                                state = STATE_NONE;

                                // The loop ends at END_DOCUMENT. A parse error jumps to the catch,
                                // which logs the raw body and keeps the forecasts already
                                // collected in items.
                                while (true) {
                                    int eventType = parser.nextToken();
                                    if (eventType == XmlPullParser.START_TAG) {
                                        String name = parser.getName();
                                        // Entering simpleforecast enables the day fields. Tags
                                        // with the same names that come before it arrive in state
                                        // NONE and are not stored.
                                        if (name.equalsIgnoreCase("simpleforecast")) {
                                            state = STATE_SIMPLE_FORECAST;
                                        } else if (name.equalsIgnoreCase("forecastday")) {
                                            // A new Forecast starts only inside simpleforecast,
                                            // and it joins items when its forecastday end tag is
                                            // reached.
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore = new Forecast();
                                        } else if (name.equalsIgnoreCase("period")) {
                                            // period counts days from today. toString shows 1 as
                                            // today, and any other value as the plural day label
                                            // followed by the number.
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.period = Utils.parseInt(parser.nextText());
                                        } else if (name.equalsIgnoreCase("day")) {
                                            // day, month and year are kept as given and print as
                                            // such, e.g. 17. 12. 2026
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.day = Utils.parseInt(parser.nextText());
                                        } else if (name.equalsIgnoreCase("month")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.month = Utils.parseInt(parser.nextText());
                                        } else if (name.equalsIgnoreCase("year")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.year = Utils.parseInt(parser.nextText());
                                        } else if (name.equalsIgnoreCase("high")) {
                                            // high and low only change the state. The value itself
                                            // comes from the celsius child that follows: for a
                                            // high tag with celsius 24, the state goes from
                                            // SIMPLE_FORECAST to TEMP_HIGH, highTemp becomes 24,
                                            // and the state returns to SIMPLE_FORECAST.
                                            if (state == STATE_SIMPLE_FORECAST)
                                                state = STATE_TEMP_HIGH;
                                        } else if (name.equalsIgnoreCase("low")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                state = STATE_TEMP_LOW;
                                        } else if (name.equalsIgnoreCase("celsius")) {
                                            if (state == STATE_TEMP_HIGH)
                                                fore.highTemp = Utils.parseInt(parser.nextText());
                                            else if (state == STATE_TEMP_LOW)
                                                fore.lowTemp = Utils.parseInt(parser.nextText());
                                            // This runs for every celsius tag, so one met in state
                                            // NONE also switches day-field reading on.
                                            state = STATE_SIMPLE_FORECAST;
                                        } else if (name.equalsIgnoreCase("conditions")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.conditions = parser.nextText();
                                        } else if (name.equalsIgnoreCase("icon")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.icon = parser.nextText();
                                        } else if (name.equalsIgnoreCase("skyicon")) {
                                            if (state == STATE_SIMPLE_FORECAST)
                                                fore.iconSky = parser.nextText();
                                        } else if (name.equalsIgnoreCase("moon_phase")) {
                                            // No day-field check accepts MOON_PHASE, so day tags
                                            // that follow moon_phase are not stored.
                                            state = STATE_MOON_PHASE;
                                        }
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        // Only a forecastday end tag adds the current Forecast,
                                        // and only once a Forecast has been created.
                                        if (parser.getName().equalsIgnoreCase("forecastday")
                                                && fore != null) {
                                            items.add(fore);
                                        }
                                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                Logger.e(TAG, "createItemsToUpdate(" + new String(request.getResponseData()) + ")", ex);
                            } finally {
                            	Utils.closeStream(bin);
                            }
                        } else {
                            ManagerNotify.toastInternetProblem();
                        }

                        // At least one forecast gives a single waypoint at the centre point that
                        // carries the text of all days; no forecasts gives the internet-problem
                        // toast.
                        if (items.size() > 0) {
                            Waypoint wp = new Waypoint(TAG);
                            // One style serves both the normal and the highlight look, with the
                            // service icon scaled to 32.
                            GeoFileStyle style = new GeoFileStyle("style_normal", 1);
                            style.setIcon(
                                    Images.resizeBitmap(Images.getImageB(R.drawable.service_icon_wunderground), 32),
                                    1);
                            wp.styleNormal = style;
                            wp.styleHighlight = style;
                            Location loc = new Location(TAG);
                            loc.setLatitude(A.getMapContent().getLastCenterPoint().getLatitude());
                            loc.setLongitude(A.getMapContent().getLastCenterPoint().getLongitude());
                            wp.setLocation(loc, true);
                            String text = "";
                            // Texts are appended in document order, so the days appear in the
                            // order the reply lists them.
                            for (Forecast f : items) {
                                Logger.d(TAG, "addFore:" + f.toString());
                                text += f.toString();
                            }
                            // The joined HTML goes into parameter slot 10, the slot the Wikipedia
                            // service also fills with its article text.
                            wp.addParameter(text, 10);

                            // The item is looked up first, so each new forecast waypoint is added
                            // next to earlier ones. It is created and registered only on the first
                            // run.
                            PoiMapItem pmi = (PoiMapItem) A.getMapItemManager().getItem(
                                    WUNDERGROUND_MAP_ITEM_NAME);
                            if (pmi == null) {
                                pmi = new PoiMapItem(32, 0);
                                A.getMapItemManager().addItem(
                                        WUNDERGROUND_MAP_ITEM_NAME, pmi, 2);
                            }
                            pmi.addWaypoint(wp);
                            A.getMapContent().repaint();

                        } else {
                            ManagerNotify.toastInternetProblem();
                        }
                    }

                    // Reached for any request id, so the service ends whether or not forecasts
                    // were found. An exception thrown above skips this call and is only logged.
                    finishOnlineService();
                } catch (Exception ex) {
                    Logger.e(TAG, "receiveData(" + request + ")", ex);
                }
            }
        });
    }

    /**
     * One forecast day. A field missing from the response keeps its default: 0 for the date, period
     * and temperatures, null for texts.
     */
    private class Forecast {

        private int day, month, year;
        private int period;
        private int highTemp;
        private int lowTemp;
        private String conditions;
        private String icon;
        private String iconSky;

        @Override
        public String toString() {
            // Builds an HTML block: a bold heading with the day label and the date, a line with
            // the low and high temperatures in °C, two condition images named by iconSky and icon,
            // and the conditions text in brackets. For period 3 the heading starts with the plural
            // day label for 3 followed by " - 3". The text fields pass through String.valueOf
            // before htmlEncode, so a field missing from the reply shows as the word null.
            StringBuffer out = new StringBuffer();
            out.append("<strong>").append(
                    period == 1 ? Loc.get(R.string.today) :
                    (A.getMain().getResources().getQuantityString(R.plurals.day, period) + " - " + period)).append(
                    " (").append(day + ". " + month + ". " + year).
                    append(")</strong><br />").append(
                    "&nbsp;&nbsp;" + Loc.get(R.string.temperature) + ": " + lowTemp + " / " + highTemp + "°C<br />")
                    .append("&nbsp;&nbsp;<img src=\"http://icons.wunderground.com/graphics/conds/")
                    .append(TextUtils.htmlEncode(String.valueOf(iconSky))).append(".gif\" height=\"42px\">").append(
                    "&nbsp;&nbsp;<img src=\"http://icons.wunderground.com/graphics/conds/")
                    .append(TextUtils.htmlEncode(String.valueOf(icon))).append(
                    ".gif\" height=\"42px\"><br />").append(
                    "&nbsp;&nbsp;(" + TextUtils.htmlEncode(String.valueOf(conditions)) + ")<br /><br />");

            return out.toString();
        }
    }
}
