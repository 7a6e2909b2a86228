/*
 * Drives an action-bar panel with three spinners and an info text view that can replace them. Each
 * spinner shows one live value chosen from eleven: coordinates, speed, altitude, azimuth,
 * satellites, time with battery, accuracy, guide, planner, track or trip distance. Location,
 * azimuth and battery updates write cached strings and then call refreshSpinners, which builds
 * three fresh adapters and rebinds them through initSpinners. The closed spinner draws the value
 * picked by that spinner's stored preference, not by its own position, while the dropdown lists
 * the field names with the stored choice in bold. The lock object is held while spinners are
 * rebound and while a selection callback stores its choice.
 */
package weltatra.android.smartmaps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import weltatra.android.smartmaps.hardware.location.LocationEventListener;
import weltatra.android.smartmaps.hardware.location.LocationState;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.maps.MapContent;
import weltatra.android.smartmaps.maps.MapLayer;
import weltatra.android.smartmaps.maps.MapScreenView;
import weltatra.android.smartmaps.maps.MapScreenViewSettings;
import weltatra.android.smartmaps.poi.PoiManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Registered as a LocationEventListener; getPriority returns 0 and onStatusChanged does nothing,
 * so only location and GPS-status events reach the panel through this interface.
 */
public class LocatorSystemTopPanel implements LocationEventListener {

    /**
     * When non-null, onLocationChanged hides the three spinners and shows this text in the info
     * panel instead; null brings the spinners back. Static, so every panel instance shares it.
     */
    private static String lastBottomLine = null;
    /**
     * Text color for panel values, black or white by the brightness of the button color. Static,
     * and rewritten by initSpinners and every getView call, so a changed button color takes effect
     * on the next redraw.
     */
    private static int COLOR_TEXT;
    final Object lock = new Object();
    /**
     * View ids of the three spinners, recorded in initSpinners so MyCustomAdapter.getView can tell
     * which spinner it is drawing for and read that spinner's preference key.
     */
    private int spinnerId01, spinnerId02, spinnerId03;
    /**
     * Formatted values cached between events and read by getView on each redraw. The guide,
     * planner and elapsed distance strings are parsed with Double.parseDouble there, so they must
     * hold plain numbers by then.
     */
    private String topBarLatitude, topBarLongitude, topBarAltitude,
            topBarSatellites, topBarAccuracy, topBarSpeedValue, topBarInfoBar, topBarGuide,
            topBarPlannerDist, topBarElapsedDist;
    /**
     * Public, so other code may read or write them; topBarTrackDist is also parsed as a number in
     * getView, and onLocationChanged replaces it with "0" only when it is empty.
     */
    public String topBarAzimuth, topBarBattery, topBarTrackDist;
    /**
     * Last level from the battery broadcast, 0 until the first one arrives; also folded into
     * topBarBattery on each location change.
     */
    private int batteryValue;
    private ActionBar actionBar;
    /**
     * Replaced by new MyCustomAdapter instances on every refreshSpinners call; the selection
     * listeners cast them back to MyCustomAdapter to move the bold highlight.
     */
    private ArrayAdapter<String> adapter01;
    private ArrayAdapter<String> adapter02;
    private ArrayAdapter<String> adapter03;
    private Spinner spinner01, spinner02, spinner03;
    /**
     * Shows lastBottomLine in place of the spinners; looked up in initSpinners.
     */
    private TextView topBarInfoPanel;


    static {
        // dark text on light button colors, white text otherwise
        boolean lightBackground = Color.red(Settings.getColorButtons()) + Color.green(Settings.getColorButtons()) + Color.blue(Settings.getColorButtons()) > 382;

        // The three channels sum to between 0 and 765, and 382 is just under half. For example,
        // rgb(200, 200, 0) sums to 400 and gets black text, while rgb(0, 100, 200) sums to 300 and
        // gets white. Computed once at class load from the button color at that moment.
        COLOR_TEXT = lightBackground ? Color.BLACK : Color.WHITE;
    }

    /**
     * Marks a clicked row bold on the pressed-button background. The clicked view must be a
     * TextView, or the cast throws ClassCastException.
     */
    private OnItemClickListener onItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView textView = (TextView) view;

            textView.setTypeface(null, Typeface.BOLD);
            textView.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
        }
    };

    /**
     * Stores the first spinner's chosen position under KEY_MAIN_SPINNER_01, which getView reads to
     * decide what this spinner shows. It then reads the value back so the dropdown highlight
     * matches what getView will draw.
     */
    private OnItemSelectedListener onItemSelected01 = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            synchronized (lock) {
                Settings.setPrefInt("KEY_MAIN_SPINNER_01", position);

                // The adapter field is replaced on every refresh and may still be null before the
                // first one, so the highlight update is skipped then.
                if (adapter01 != null) {
                    adapter01.notifyDataSetChanged();
                    ((MyCustomAdapter) adapter01).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_01", 0));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Same as the first listener, for the second spinner; its key defaults to 4, the satellites
     * field, when no choice is stored.
     */
    private OnItemSelectedListener onItemSelected02 = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            synchronized (lock) {
                Settings.setPrefInt("KEY_MAIN_SPINNER_02", position);
                if (adapter02 != null) {
                    adapter02.notifyDataSetChanged();
                    ((MyCustomAdapter) adapter02).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_02", 4));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Same for the third spinner, whose key defaults to 1, the speed field.
     */
    private OnItemSelectedListener onItemSelected03 = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            synchronized (lock) {
                Settings.setPrefInt("KEY_MAIN_SPINNER_03", position);
                if (adapter03 != null) {
                    adapter03.notifyDataSetChanged();
                    ((MyCustomAdapter) adapter03).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_03", 1));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Receives the ACTION_BATTERY_CHANGED broadcasts registered in the constructor. The level
     * extra defaults to 0 when missing; a level of 87 is shown as the Utils.formatDate text
     * followed by " | 87%". The spinners are then rebuilt so a spinner set to battery shows the
     * new level.
     */
    private BroadcastReceiver batteryInfo = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            batteryValue = intent.getIntExtra("level", 0);
            topBarBattery = Utils.formatDate() + " | " + batteryValue + "%";
            refreshSpinners();
        }
    };

    /**
     * Rebinds the three spinners from the action bar's custom view to the current adapter fields
     * and restores each stored selection. It must run after refreshSpinners has created the
     * adapters, because setAdapter is given whatever the fields hold. It is called from
     * refreshSpinners and at the end of the constructor.
     */
    private void initSpinners() {
        synchronized (lock) {
            spinner01 = null;
            spinner02 = null;
            spinner03 = null;

            spinner01 = (Spinner) actionBar.getCustomView().findViewById(R.id.action_bar_spinner_01);
            spinner02 = (Spinner) actionBar.getCustomView().findViewById(R.id.action_bar_spinner_02);
            spinner03 = (Spinner) actionBar.getCustomView().findViewById(R.id.action_bar_spinner_03);

            spinner01.setAdapter(adapter01);
            // Keys and defaults are the same ones the listeners and getView use: 0, 4 and 1 for
            // the three spinners.
            spinner01.setSelection(Settings.getPrefInt("KEY_MAIN_SPINNER_01", 0));
            spinnerId01 = spinner01.getId();

            spinner02.setAdapter(adapter02);
            spinner02.setSelection(Settings.getPrefInt("KEY_MAIN_SPINNER_02", 4));
            spinnerId02 = spinner02.getId();

            spinner03.setAdapter(adapter03);
            spinner03.setSelection(Settings.getPrefInt("KEY_MAIN_SPINNER_03", 1));
            spinnerId03 = spinner03.getId();

            // Each listener writes to its own key, so the three choices are stored independently.
            spinner01.setOnItemSelectedListener(onItemSelected01);
            spinner02.setOnItemSelectedListener(onItemSelected02);
            spinner03.setOnItemSelectedListener(onItemSelected03);

            topBarInfoPanel = (TextView) actionBar.getCustomView().findViewById(R.id.info_panel_TextView);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Sets a 10 dp left margin, converted to pixels by Utils.getDpPixels; the info panel
            // wraps its text in both directions.
            params.setMargins((int) Utils.getDpPixels(10), 0, 0, 0);
            topBarInfoPanel.setLayoutParams(params);

            // Recomputed with the same rule as the static block, so a button color changed in
            // settings reaches the info panel on the next rebind.
            COLOR_TEXT = Color.red(Settings.getColorButtons()) + Color.green(Settings.getColorButtons()) + Color.blue(Settings.getColorButtons()) > 382 ? Color.BLACK : Color.WHITE;
            topBarInfoPanel.setTextColor(COLOR_TEXT);
        }
    }

    /**
     * Needs an action bar whose custom view already holds the search button, the three spinners
     * and the info panel. All cached strings start empty. The current location then fills them,
     * and via refreshSpinners it builds the adapters and binds the spinners. The map-centre
     * coordinates are filled after that, and initSpinners runs again at the end.
     */
    public LocatorSystemTopPanel(ActionBar actionBar) {

        this.actionBar = actionBar;

        // Every cached value starts empty. topBarTrackDist becomes "0" in the first
        // onLocationChanged call before refreshSpinners runs, so getView never parses it empty.
        topBarLatitude = new String();
        topBarLongitude = new String();
        topBarAzimuth = new String();
        topBarAltitude = new String();
        topBarSatellites = new String();
        topBarAccuracy = new String();
        topBarSpeedValue = new String();
        topBarInfoBar = new String();
        topBarBattery = new String();
        topBarGuide = new String();
        topBarPlannerDist = new String();
        topBarTrackDist = new String();
        topBarElapsedDist = new String();

        // The receiver stays registered on the application context until unregisterReceiver is
        // called.
        A.getApp().registerReceiver(this.batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        setNewSettingToWholePanel();
        // The current location must not be null, since onLocationChanged reads its altitude
        // without a check.
        onLocationChanged(A.getLocationState().getLocation());
        setMapCenterCoordinates();

        final ImageButton searchBtn = (ImageButton) actionBar.getCustomView().findViewById(R.id.action_bar_searchButton);

        // Touch only tints the button with the selected color and returns false, so the click
        // listener still fires. The click opens search and resets the background to color 0, which
        // is fully transparent.
        searchBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                searchBtn.setBackgroundColor(Settings.getColorButtonsSelected());

                return false;
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                A.getMain().invokeSearch();

                searchBtn.setBackgroundColor(0);
            }
        });

        initSpinners();
    }

    /**
     * Any exception is swallowed, including the IllegalArgumentException Android throws for a
     * receiver that is not registered. A second call therefore raises no error.
     */
    public void unregisterReceiver() {

        try {
            A.getApp().unregisterReceiver(this.batteryInfo);
        } catch (Exception e) {

        }
    }

    /**
     * Paints the action bar and its stacked bar in the button color from settings; text colors are
     * updated separately in initSpinners and getView.
     */
    public void setNewSettingToWholePanel() {

        this.actionBar.setBackgroundDrawable(new ColorDrawable(Settings.getColorButtons()));
        this.actionBar.setStackedBackgroundDrawable(new ColorDrawable(Settings.getColorButtons()));
    }

    /**
     * Shows the map rotation when the map is rotated. At exactly 0 it falls back to the location's
     * bearing, or 0 when no location is given. A map turned 45 degrees shows 45, whatever the
     * bearing, as formatted by Utils.formatAngle.
     */
    public void onAzimuthChanged(Location loc) {

        double act = (double) MapScreenViewSettings.getRotateDegree();
        if (act == 0) {
            // map not rotated, use the bearing of the location instead
            if (loc != null) {
                act = loc.getBearing();
            } else {
                act = 0;
            }
        }
        topBarAzimuth = Utils.formatAngle(act);

        refreshSpinners();
    }

    /**
     * Fills the latitude and longitude strings from the centre of the active map layer, and
     * returns early when there is no map content. With map content but no active layer, both show
     * 0. The centre location is also stored in the shared static MapContent.temploc.
     */
    public void setMapCenterCoordinates() {

        if (A.getMapContent() == null) {
            return;
        }

        double latitude = 0d;
        double longitude = 0d;

        MapLayer actualMapLayer = A.getMapContent().getActualMapLayer();

        if (actualMapLayer != null) {
            Location loc = A.getMapContent().getActualMapLayer()
                    .getLocationCentre();

            MapContent.temploc = loc;

            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }

        topBarLatitude = Utils.formatLatitude(latitude);
        topBarLongitude = Utils.formatLongitude(longitude);
    }

    /**
     * Creates three new adapters over eleven-entry arrays, one entry for each field case 0 to 10,
     * and sets each highlight from its stored preference. It then rebinds them with initSpinners.
     * The arrays' contents are never read, because getView and getCustomView draw from the cached
     * fields, so only the count of eleven matters.
     */
    private void refreshSpinners() {
        String[] strings01 = new String[11];
        String[] strings02 = new String[11];
        String[] strings03 = new String[11];

        adapter01 = new MyCustomAdapter(A.getMain(),
                R.layout.spinner_row_2item, strings01);

        adapter01.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((MyCustomAdapter) adapter01).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_01", 0));

        adapter02 = new MyCustomAdapter(A.getMain(),
                R.layout.spinner_row_2item, strings02);

        adapter02.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((MyCustomAdapter) adapter02).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_02", 4));

        adapter03 = new MyCustomAdapter(A.getMain(),
                R.layout.spinner_row_2item, strings03);

        adapter03.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((MyCustomAdapter) adapter03).setActPosition(Settings.getPrefInt("KEY_MAIN_SPINNER_03", 1));

        initSpinners();
    }

    /**
     * Pass null to bring the spinners back on the next location change.
     */
    public static void setLastBottomLine(String lastBottomLine) {
        LocatorSystemTopPanel.lastBottomLine = lastBottomLine;
    }

    /**
     * Entry point for location events; the constructor and onGpsStatusChanged also call it. It
     * refreshes the azimuth and reformats altitude, accuracy and speed only when they differ from
     * the last values seen. It then rebuilds the satellite, battery and distance strings and the
     * spinners, and finally shows either the spinners or lastBottomLine.
     */
    @Override
    public void onLocationChanged(Location location) {

        this.onAzimuthChanged(location);

        // The last values start at -1, so a first location is always formatted unless its value is
        // exactly -1. For example, altitude 250 differs from -1, so it is formatted and stored.
        if (location.getAltitude() != lastAltitude) {

            lastAltitude = location.getAltitude();
            topBarAltitude = Utils.formatAltitude(lastAltitude, true);
        }

        if (location.getAccuracy() != lastAccuracy) {

            lastAccuracy = location.getAccuracy();
            topBarAccuracy = Utils.formatDistance(lastAccuracy, true);
        }

        if (location.getSpeed() != lastSpeed) {

            lastSpeed = location.getSpeed();
            topBarSpeedValue = Utils.formatSpeed(lastSpeed,
                    true);
        }

        // switched off
        if (!A.getLocationState().isActuallyHardwareGpsOn()) {
            // With GPS hardware off, the satellites field reads OFF. Once GPS is on again, OFF or
            // an empty string becomes "0 sat" until onGpsStatusChanged writes a count.
            topBarSatellites = "OFF";
        } else if (topBarSatellites.equals("OFF") || topBarSatellites.length() == 0) {
            topBarSatellites = "0 sat";
        }

        if (!topBarSatellites.endsWith("(fix/all)")) {
            topBarSatellites = topBarSatellites;
        }
        // Rebuilt on each location change, so the time part stays current even without a battery
        // broadcast.
        StringBuffer topBarBatteryBuffer = new StringBuffer(Utils.formatDate());
        topBarBatteryBuffer.append(" | ").append(batteryValue).append("%");
        topBarBattery = topBarBatteryBuffer.toString();

        // Guide distance is shown only in locator mode with a target waypoint; otherwise it is
        // "0". The guiding text is turned into a plain number of metres by customGuideDistance so
        // that getView can parse it.
        if (Main.isModeLocator()) {
            if (A.getGuidingContent().getTargetWaypoint() == null) {
                topBarGuide = "0";
            } else {
                topBarGuide = customGuideDistance(A.getGuidingContent().getDistanceAsText());
            }
        } else {
            topBarGuide = "0";
        }
        // Planner distance follows the same mode rule, taken as the numeric value from the planner
        // content.
        if (Main.isModeLocator()) {
            if (A.getPlannerContent().getActualDistance() == 0) {
                topBarPlannerDist = "0";
            } else {
                topBarPlannerDist = String.valueOf(A.getPlannerContent().getActualDistance());
            }
        } else {
            topBarPlannerDist = "0";
        }
        // Keeps topBarTrackDist parseable by getView while nothing else has set it.
        if (topBarTrackDist.equals("")) {
            topBarTrackDist = "0";
        }

        // Read from the static LocationState value and formatted in getView with the
        // formatRareDistance helpers.
        topBarElapsedDist = String.valueOf(LocationState.getElapsedDistance());

        // Runs before the visibility switch below, so the spinner and info panel fields are looked
        // up by then.
        refreshSpinners();

        if (lastBottomLine == null) {

            // Builds a status line of four-character slots. The slots hold POI while POI items are
            // visible, REC while a track records, a marker in parentheses while the map is
            // centering, and GPS or NET for the location source. An empty slot is four spaces, so
            // each slot keeps its width.
            StringBuffer topBarInfoBarBuffer = new StringBuffer();

            topBarInfoBarBuffer.append((PoiManager.isItemsVisible && MapScreenView.visiblePoiItems > 0) ? "POI " : "    ");
            topBarInfoBarBuffer.append(A.getTrackContent().isRunning() ? "REC " : "    ");
            topBarInfoBarBuffer.append(A.getMapContent().isMapCentering() ? "(" + (char) 8226 + ") " : "    ");

            if (A.getLocationState().isActualLocationHardwareGps()) {
                topBarInfoBarBuffer.append("GPS ");
            } else if (A.getLocationState().isActualLocationHardwareNetwork()) {
                topBarInfoBarBuffer.append("NET ");
            } else {
                topBarInfoBarBuffer.append("    ");
            }
            // initSpinners sets all three spinners together, so checking spinner01 covers
            // spinner02 and spinner03 as well.
            if (topBarInfoPanel != null && spinner01 != null) {
                topBarInfoPanel.setVisibility(View.GONE);
                spinner01.setVisibility(View.VISIBLE);
                spinner02.setVisibility(View.VISIBLE);
                spinner03.setVisibility(View.VISIBLE);

                spinner01.invalidate();
                spinner02.invalidate();
                spinner03.invalidate();

                spinner01.requestLayout();
                spinner02.requestLayout();
                spinner03.requestLayout();
            }
        } else {
            // A non-null lastBottomLine takes the spinners' place until setLastBottomLine(null) is
            // called.
            if (topBarInfoPanel != null && spinner01 != null) {

                topBarInfoPanel.setText(lastBottomLine);
                topBarInfoPanel.setVisibility(View.VISIBLE);
                spinner01.setVisibility(View.GONE);
                spinner02.setVisibility(View.GONE);
                spinner03.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the guiding distance text into metres with no unit. "1.5km" becomes 1.5 times 1000,
     * giving "1500.0"; "350m" becomes "350". In the second branch every letter m is removed, so
     * any text not ending in km only loses its m letters.
     */
    private String customGuideDistance(String toStringFormat) {

        if (toStringFormat.endsWith("km")) {
            return (String.valueOf(Double.valueOf(toStringFormat.replace("km", "")) * 1000));
        } else {
            return toStringFormat.replace("m", "");
        }
    }

    /**
     * Counts satellites whose signal-to-noise ratio is above 25 and stores that count over the
     * total, so 3 of 8 gives "3/8"; a null list gives "0". The following location-change call
     * applies the OFF rule and rebuilds the spinners.
     */
    @Override
    public void onGpsStatusChanged(int value, ArrayList<SatellitePosition> sp) {

        int count = 0;
        if (sp != null)
            for (int i = 0; i < sp.size(); i++) {
                if (sp.get(i).getSnr() > 25) {
                    count++;
                }
            }
        topBarSatellites = (sp == null ? 0 : count + "/" + sp.size()) + "";
        onLocationChanged(A.getLocationState().getLocation());
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * One adapter type serves all three spinners. getView draws the closed spinner with the live
     * value chosen for it, and getDropDownView draws the list of field names.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        /**
         * Dropdown row drawn bold on the pressed background; -1 highlights no row.
         */
        public int actPosition = -1;

        public void setActPosition(int actPosition) {
            this.actPosition = actPosition;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Ignores position and convertView: a new row is inflated on every call. The case comes
         * from the owning spinner's stored preference, found by comparing the parent's id with
         * spinnerId01 to spinnerId03. A parent matching none keeps id 0 and shows coordinates. The
         * parent must be a Spinner, or the cast fails.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // after the application is closed (restart) the panel may still be laid out once
            if (A.getMain() == null)
                return new View(parent.getContext());

            LayoutInflater inflater = A.getMain().getLayoutInflater();
            View row = inflater.inflate(R.layout.spinner_row_2item, null);
            TextView label = (TextView) row.findViewById(R.id.spinnerTextView1);
            TextView twSetText = (TextView) row.findViewById(R.id.spinnerTextView2);

            LinearLayout ll = (LinearLayout) row;
            ll.setOrientation(LinearLayout.VERTICAL);

            parent.setPadding(-10, -30, -10, 2);

            boolean lightBackground = Color.red(Settings.getColorButtons()) + Color.green(Settings.getColorButtons()) + Color.blue(Settings.getColorButtons()) > 382;

            COLOR_TEXT = lightBackground ? Color.BLACK : Color.WHITE;
            twSetText.setTextColor(COLOR_TEXT);

            // Ratio of the Utils.getDpPixels output to its input. It turns the pixel size from
            // getTextSize back into a size for setTextSize, which takes scaled pixels. With a 30
            // px size and a ratio of 1.5, case 0 on API 11 or later sets 30 / 2.7 / 1.5, about
            // 7.4.
            double scaleDensity = Utils.getDpPixels(label.getTextSize()) / label.getTextSize();

            int id = 0;

            if (((Spinner) parent).getId() == spinnerId01) {
                id = Settings.getPrefInt("KEY_MAIN_SPINNER_01", 0);
            } else if (((Spinner) parent).getId() == spinnerId02) {
                id = Settings.getPrefInt("KEY_MAIN_SPINNER_02", 4);
            } else if (((Spinner) parent).getId() == spinnerId03) {
                id = Settings.getPrefInt("KEY_MAIN_SPINNER_03", 1);
            }

            // Cases follow the dropdown order in getCustomView: 0 coordinates, 1 speed, 2
            // altitude, 3 azimuth, 4 satellites, 5 time and battery, 6 accuracy, 7 guide, 8
            // planner, 9 track and 10 trip distance. Cases with a unit show it in the second text
            // view.
            switch (id) {
                case 0:

                    label.setTextColor(COLOR_TEXT);

                    if (Utils.isAPI11orMore()) {
                        // Coordinates take two lines, so the text is shrunk, and by a larger
                        // divisor below API 11.
                        label.setTextSize((float) (label.getTextSize() / 2.7 / scaleDensity));
                    } else {
                        label.setTextSize((float) (label.getTextSize() / 3.1 / scaleDensity));
                    }

                    label.setText(topBarLatitude + "\n"
                            + topBarLongitude);

                    break;

                case 1:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(topBarSpeedValue);
                    twSetText.setText(Utils.getSpeedUnits());
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 2:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(topBarAltitude);
                    twSetText.setText(Utils.formatAltitudeUnit());
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 3:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(topBarAzimuth);

                    break;


                case 4:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(topBarSatellites);
                    twSetText.setText("(fix/all)");
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 5:

                    label.setTextColor(COLOR_TEXT);
                    // The time-and-battery text is shrunk by 2.2 against the density ratio to fit
                    // its longer content.
                    label.setTextSize((float) (label.getTextSize() / 2.2 / scaleDensity));
                    label.setText(topBarBattery);

                    break;

                case 6:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(topBarAccuracy);
                    // The accuracy unit comes from the raw lastAccuracy value, not from the
                    // formatted text.
                    twSetText.setText(Utils.formatDistanceUnits(lastAccuracy));
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 7:

                    label.setTextColor(COLOR_TEXT);
                    // Cases 7 to 10 parse the cached text, which must be numeric, since
                    // Double.parseDouble throws NumberFormatException otherwise.
                    label.setText(Utils.formatDistance(Double.parseDouble(topBarGuide), true));
                    twSetText.setText(Utils.formatDistanceUnits(Double.parseDouble(topBarGuide)));
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 8:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(Utils.formatDistance(Double.parseDouble(topBarPlannerDist), true));
                    twSetText.setText(Utils.formatDistanceUnits(Double.parseDouble(topBarPlannerDist)));
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 9:

                    label.setTextColor(COLOR_TEXT);
                    label.setText(Utils.formatDistance(Double.parseDouble(topBarTrackDist), true));
                    twSetText.setText(Utils.formatDistanceUnits(Double.parseDouble(topBarTrackDist)));
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                case 10:

                    label.setTextColor(COLOR_TEXT);
                    // Trip distance uses the formatRareDistance pair of formatters in place of
                    // formatDistance.
                    label.setText(Utils.formatRareDistance(Double.parseDouble(topBarElapsedDist), true));
                    twSetText.setText(Utils.formatRareDistanceUnits(Double.parseDouble(topBarElapsedDist)));
                    twSetText.setVisibility(View.VISIBLE);

                    break;

                default:

                    break;
            }

            label.invalidate();
            twSetText.invalidate();

            return row;
        }

        /**
         * Builds a dropdown row: dark grey background, white text shrunk by 1.3 against the
         * density ratio, the unit view hidden, and the localized field name for the position. The
         * row equal to actPosition is drawn bold on the pressed background. Rows are inflated
         * against the parent without being attached to it.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = A.getMain().getLayoutInflater();
            View row = inflater.inflate(R.layout.spinner_row_2item, parent, false);
            row.setBackgroundColor(Color.rgb(45, 45, 45));
            TextView label = (TextView) row.findViewById(R.id.spinnerTextView1);
            TextView twSetText = (TextView) row.findViewById(R.id.spinnerTextView2);
            twSetText.setVisibility(View.GONE);

            double scaleDensity = Utils.getDpPixels(label.getTextSize()) / label.getTextSize();
            label.setTextSize((float) (label.getTextSize() / 1.3 / scaleDensity));

            label.setTextColor(Color.WHITE);

            switch (position) {
                case 0:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.coordinates));

                    break;

                case 1:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.speed));

                    break;

                case 2:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.altitude));

                    break;

                case 3:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.azimuth));

                    break;

                case 4:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.satellites));

                    break;

                case 5:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.battery_time));

                    break;

                case 6:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.accuracy));

                    break;

                case 7:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.guiding));

                    break;

                case 8:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.path_length));

                    break;

                case 9:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.track_length));

                    break;

                case 10:

                    if (actPosition == position) {
                        label.setTypeface(null, Typeface.BOLD);
                        label.setBackgroundDrawable(A.getMain().getResources().getDrawable(R.drawable.btn_bg_pressed_v2));
                    }

                    label.setText(Loc.get(R.string.trip_distance));

                    break;

                default:

                    break;
            }

            return row;
        }
    }

    /**
     * Last values seen by onLocationChanged, starting at -1. Field initializers run before the
     * constructor body, so these hold -1 when the constructor calls onLocationChanged, even though
     * they are declared last.
     */
    private double lastAltitude = -1;
    private double lastAccuracy = -1;
    private float lastSpeed = -1;
}
