/*
 * Shows the details of one geocache, held in the static `waypoint`, and lets the user act on it.
 * `onCreate` inflates the layout, fills the views through `setContent` and wires the bottom-menu
 * buttons to the web view, the dialogs, guiding and a cache update through `GeocachingService`.
 * Dialogs are built on demand by `onCreateDialog` from the `DIALOG_*` ids, and `onPrepareDialog`
 * refills the notes dialog each time it opens. Edits to notes, cache waypoints or a waypoint
 * returned by `GetCoordinates` (request code 3) are written back with `PouWritter.editWaypoint`.
 * `reloadWaypoint` then reads the cache again, redraws the screen and discards the cached dialogs.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.GetCoordinates;
import weltatra.android.smartmaps.gui.WebViewScreen;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.services.GeocachingService;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Activity for a single geocache; every method reads the shared static `waypoint`, so it must be
 * set before the activity starts.
 */
public class GeocachingScreen extends CustomActivity {

    /**
     * Shared with callers, which must assign it before launching; `reloadWaypoint` swaps in a
     * freshly read instance after each edit. `onCreate` and `setContent` dereference it and its
     * `geoCachingData` without null checks.
     */
    public static Waypoint waypoint;
    private static String TAG = "GeocachingScreen";
    /**
     * Suffixed with TAG so the open or closed state of the sliding drawer is stored separately for
     * this screen.
     */
    private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
    /**
     * Ids passed to `showDialog`, `onCreateDialog`, `removeDialog` and `onPrepareDialog`; they
     * must stay distinct because the activity caches one dialog per id.
     */
    public final static int DIALOG_HINT = 0;
    public final static int DIALOG_LOGS = 1;
    public final static int DIALOG_ITEMS = 2;
    public final static int DIALOG_WAYPOINTS = 3;
    public final static int DIALOG_NOTES = 4;


    // - - - - - - - - - - - - - - - - - - - - - - - -
    // Part responsible for work with activity itself
    // - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before `setContent`, because it looks up every view by id.
        setContentView(R.layout.layout_geocaching_screen);

        setContent();

        // init bottom layout
        UtilsGUI.slidingDrawerInit(GeocachingScreen.this, KEY_B_BOTTOM_MENU_OPEN);

        // description button
        ((Button) findViewById(R.id.btn_listing)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // sent long descr to WebViewScreen
                Intent intent = new Intent(GeocachingScreen.this, WebViewScreen.class);
                // Hands over the raw long description; the button is only enabled when that text
                // is non-blank, as `manageBottomButtons` checks.
                intent.putExtra("EXTRA_WEB_VIEW_DATA",
                        waypoint.geoCachingData.getLongDescription());
                startActivity(intent);
            }
        });

        // hint button
        ((Button) findViewById(R.id.btn_hint)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_HINT);
            }
        });

        // logs button
        ((Button) findViewById(R.id.btn_logs)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-empty log book link means the logs are read online after a network
                // warning; without one the logs stored with the cache are listed in a dialog
                // instead.
                if (waypoint.geoCachingData.getLinkLogBook().length() > 0) {
                    ManagerNotify.showNetRequiredWarning(GeocachingScreen.this,
                            "KEY_B_SHOW_NET_WARNING_GEOCACHING_LOGS",
                            new AAfterClickCall() {

                        @Override
                        public void onClick() {
                            // The link is a path relative to the seek pages, so it is appended to
                            // that base URL.
                            Utils.sentUrl(GeocachingScreen.this, "http://www.geocaching.com/seek/" +
                                    waypoint.geoCachingData.getLinkLogBook());
                        }
                    });
                } else {
                    showDialog(DIALOG_LOGS);
                }
            }
        });

        // waypoints button
        ((Button) findViewById(R.id.btn_waypoints)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_WAYPOINTS);
            }
        });

        // guide button
        ((Button) findViewById(R.id.btn_guide)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // True means the guide does not currently point at this cache, so the press starts
                // guiding to it; otherwise the press stops guiding. Both branches return RESULT_OK
                // and close the screen.
                if (isGuideOnEnabled()) {
                    WaypointUtils.enableGuide(waypoint, GeocachingScreen.this);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    WaypointUtils.disableGuide(GeocachingScreen.this);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // items button
        ((Button) findViewById(R.id.btn_items)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ITEMS);
            }
        });

        // notes button
        ((Button) findViewById(R.id.btn_notes)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_NOTES);
            }
        });

        ((Button) findViewById(R.id.btn_update_cache)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Starts an update request for this cache by its cache ID with code 8, storing the
                // service in `Main.service`; nothing on this screen waits for the result.
                Main.service = new GeocachingService(8, waypoint.geoCachingData
                        .getCacheID());
            }
        });

        // manage buttons
        manageBottomButtons();
    }

    // manage menu buttons in the bottom part of the screen
    private void manageBottomButtons() {
        ((Button) findViewById(R.id.btn_listing)).setEnabled(waypoint.geoCachingData.getLongDescription() != null && waypoint.geoCachingData.getLongDescription().trim().length() > 0);
        ((Button) findViewById(R.id.btn_hint)).setEnabled(waypoint.geoCachingData.getEncodedHints() != null && waypoint.geoCachingData.getEncodedHints().trim().length() > 0);
        ((Button) findViewById(R.id.btn_logs)).setEnabled(waypoint.geoCachingData.getLogs().size() > 0 || waypoint.geoCachingData.getLinkLogBook().length() > 0);

        ((Button) findViewById(R.id.btn_guide)).setText(!isGuideOnEnabled() ? R.string.guide_off : R.string.guide_on);
        ((Button) findViewById(R.id.btn_items)).setEnabled(waypoint.geoCachingData.getTravelBugs().size() > 0);
    }

    /**
     * Decides what the guide button does and which label `manageBottomButtons` shows on it.
     */
    private boolean isGuideOnEnabled() {
        Waypoint wpt = A.getGuidingContent().getTargetWaypoint();
        // True when nothing is being guided or when the guided target differs from this cache in
        // either `id` or the `object` reference. Example: a target with the same id but a
        // different category object still counts as another waypoint, so the button offers to
        // guide.
        return wpt == null || wpt.id != waypoint.id || wpt.object != waypoint.object;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the sliding drawer; when the helper consumes the event, the default
        // key handling is skipped.
        if (UtilsGUI.slidingDrawerMenuKey(this, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // - - - - - - - - - - - -
    // Screen content updates
    // - - - - - - - - - - - -
    private void setContent() {

        // `runOnUiThread` runs the body at once when called on the UI thread and posts it
        // otherwise, so `setContent` can be called from `onCreate` and from `reloadWaypoint`
        // alike.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // initialization
                ImageView ivTitle;
                TextView tvTitle;
                TextView tvGcCode;
                TextView tvCache;
                TextView tvHidden;
                TextView tvDifficultyLabel;
                ImageView ivDifficulty;
                TextView tvSizeLabel;
                TextView tvSize;
                TextView tvTerrainLabel;
                ImageView ivTerrain;
                TextView tvCoordinates;
                TextView tvShortDescr;
                LinearLayout llSymbol01;
                LinearLayout llSymbol02;

                // initialization of layout
                ivTitle = (ImageView) findViewById(R.id.layoutGeocachingScreenImageViewTitle);
                tvTitle = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewTitle);
                tvGcCode = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewGcCode);
                tvCache = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewCacheBy);
                tvHidden = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewHidden);
                tvDifficultyLabel = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewDifficultyLabel);
                ivDifficulty = (ImageView) findViewById(R.id.layoutGeocachingScreenImageViewDifficulty);
                tvSizeLabel = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewSizeLabel);
                tvSize = (TextView) findViewById(R.id.layoutGeocachingScreenImageViewSize);
                tvTerrainLabel = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewTerrainLabel);
                ivTerrain = (ImageView) findViewById(R.id.layoutGeocachingScreenImageViewTerrain);
                tvCoordinates = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewCoordinates);
                tvShortDescr = (TextView) findViewById(R.id.layoutGeocachingScreenTextViewShortDescription);

                // main title
                ivTitle.setImageBitmap(Images.resizeBitmap(UtilsGeocaching
                        .getGeocachingTypeSymbol(waypoint.geoCachingData.getType()), Images.SIZE_BIG));
                // The name may contain HTML entities or tags, so it is rendered through
                // `Html.fromHtml`.
                tvTitle.setText(Html.fromHtml(waypoint.getName()));
                // Caches that are not available are shown in red and struck through. OR-ing the
                // flag keeps the paint flags already set on the view.
                if (!waypoint.geoCachingData.available) {
                    tvTitle.setTextAppearance(GeocachingScreen.this, R.style.TextStyle20BRed);
                    tvTitle.setPaintFlags(tvTitle.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // other information
                // gccode
                tvGcCode.setText("ID: " + waypoint.geoCachingData.getCacheID());
                // cache by
                tvCache.setText(Loc.get(R.string.a_cache_by) + " " +
                        waypoint.geoCachingData.getPlacedBy());
                // hidden
                tvHidden.setText(Loc.get(R.string.hidden) + ": " + waypoint.geoCachingData.getHidden());
                // difficulty
                tvDifficultyLabel.setText(Loc.get(R.string.difficulty));
                // Difficulty and terrain appear as ready-made bitmaps from the cache data, while
                // the size appears as the container text.
                ivDifficulty.setImageBitmap(waypoint.geoCachingData.getDifficultySymbol());
                // terrain
                tvTerrainLabel.setText(Loc.get(R.string.terrain));
                ivTerrain.setImageBitmap(waypoint.geoCachingData.getTerrainSymbol());
                // size
                tvSizeLabel.setText(Loc.get(R.string.size));
                tvSize.setText(waypoint.geoCachingData.getContainer());
                // coordinates
                tvCoordinates.setText(Loc.get(R.string.latitude) + ": " +
                        Utils.formatLatitude(waypoint.getLocation().getLatitude()) +
                        "\n" + Loc.get(R.string.longitude) + ": " +
                        Utils.formatLongitude(waypoint.getLocation().getLongitude()));
                // short description
                tvShortDescr.setText(Html.fromHtml(waypoint.geoCachingData.getShortDescription()));

                // attributes
                llSymbol01 = (LinearLayout) findViewById(R.id.layoutGeocachingScreenLinearLayoutSymbol01);
                // Both attribute rows are emptied first, so calling `setContent` again through
                // `reloadWaypoint` does not duplicate icons.
                llSymbol01.removeAllViews();
                llSymbol02 = (LinearLayout) findViewById(R.id.layoutGeocachingScreenLinearLayoutSymbol02);
                llSymbol02.removeAllViews();
                final ArrayList<GeocachingAttributes> attributes = waypoint.geoCachingData.getAttributes();
                // Attributes with null or empty text are skipped, but the row is still chosen by
                // the index `i` in the full list. Example: if attribute 2 has no text, the first
                // row holds only five icons, and attribute 6 still starts the second row.
                for (int i = 0; i < attributes.size(); i++) {
                    ImageView ivAttribute = new ImageView(GeocachingScreen.this);
                    final GeocachingAttributes att = attributes.get(i);
                    if (att.getText() != null && att.getText().length() > 0) {
                        ivAttribute.setImageBitmap(att.getImage());
                        ivAttribute.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Each icon is a square of `Images.SIZE_BIG`, cropped to fill it, with a
                        // 1-pixel padding.
                        ivAttribute.setLayoutParams(new AbsListView.LayoutParams(Images.SIZE_BIG,
                                Images.SIZE_BIG));
                        ivAttribute.setPadding(1, 1, 1, 1);
                        if (att.getText() != null && att.getText().length() > 0) {
                            ivAttribute.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Tapping an icon shows its image and text in a dialog; the OK
                                    // button's listener is empty, so the button only closes it.
                                    new AlertDialog.Builder(GeocachingScreen.this).setIcon(new
                                            BitmapDrawable(att.getImage()))
                                            .setTitle(att.getText())
                                            .setNeutralButton(Loc.get(R.string.ok),
                                            new DialogInterface
                                                    .OnClickListener() {

                                        public void onClick(DialogInterface dialog, int
                                                which) {
                                        }
                                    }).show();
                                }
                            });
                        }
                        // first six attributes go to the first row, the rest to the second
                        if (i < 6) {
                            llSymbol01.addView(ivAttribute);
                        } else {
                            llSymbol02.addView(ivAttribute);
                        }
                    }
                }

                ((TextView) findViewById(R.id.layoutGeocachingScreenTextViewDirectLinks))
                        .setText(Html.fromHtml(Loc.get(R.string.direct_links_to_web_page)));
                LinearLayout llDirectLinks = (LinearLayout) findViewById(R.id.layoutGeocachingScreenLinearLayoutDirectLinks);
                // Cleared before rebuilding for the same reason as the attribute rows.
                llDirectLinks.removeAllViews();
                // The home page link is added only for a non-empty cache ID; `getCacheID()` must
                // not return null here.
                if (!waypoint.geoCachingData.getCacheID().equals("")) {
                    addDirectButton(Loc.get(R.string.home_page), waypoint.geoCachingData.getHomepageUrl(),
                            llDirectLinks);
                }
                // The visit log link needs the numeric id, and 0 means it is absent. The id is
                // appended directly to the log page URL.
                if (waypoint.geoCachingData.getId() != 0) {
                    addDirectButton(Loc.get(R.string.log_your_visit),
                            "http://www.geocaching.com/seek/log.aspx?ID=" + waypoint
                                    .geoCachingData.getId(), llDirectLinks);
                }
            }
        });
    }

    /**
     * Re-reads the cache from the category file it belongs to, so `waypoint.object` must be a
     * `PoiCategory`. The cache is found by its current latitude, longitude and name, and on
     * failure the activity simply finishes.
     */
    public void reloadWaypoint() {
        // reload waypoint
        PoiCategory cat = A.getPoiManager()
                .getDatabaseCategoryPou(((PoiCategory) waypoint.object).filePath);
        int index = cat.findIndex(waypoint.getLocation().getLatitude(),
                waypoint.getLocation().getLongitude(), waypoint.getName());
        // -1 means no entry matches all three values any longer, for example after its coordinates
        // changed, so the old instance cannot be refreshed.
        if (index == -1) {
            // reloading is now impossible - waypoint has other coordinates a can't be found
            Logger.w(TAG, "reloadWaypoint(), wpt has new coordinates!");
            // finish activity, let's go home
            finish();
        } else {
            // Replaces the shared static waypoint with the stored entry, so later dialogs and
            // button handlers see the persisted data.
            waypoint = cat.getWaypoint(cat.getWaypoints()[index]);
            // update screen content
            setContent();
            // remove all dialogs
            removeDialog(DIALOG_HINT);
            // The listed dialogs are dropped so that the next `showDialog` rebuilds them from the
            // new data. The notes dialog is kept, and `onPrepareDialog` refreshes its text
            // instead.
            removeDialog(DIALOG_ITEMS);
            removeDialog(DIALOG_LOGS);
            removeDialog(DIALOG_WAYPOINTS);
        }
    }

    /**
     * Adds a left-aligned button with white text to the container; a tap opens `url` through
     * `Utils.sentUrl`.
     */
    private void addDirectButton(String name, final String url, LinearLayout llContainer) {
        Button btn = new Button(this);
        btn.setText(name);
        btn.setBackgroundResource(R.drawable.img_empty);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sentUrl(GeocachingScreen.this, url);
            }
        });
        llContainer.addView(btn);
    }

    /**
     * Called once per id until `removeDialog` discards that dialog; an unknown id leaves `dialog`
     * null, and null is returned.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_HINT:
                // The hint is shown exactly as stored, rendered as HTML with no decoding step, and
                // OK only closes the dialog.
                dialog = new AlertDialog.Builder(GeocachingScreen.this)
                        .setTitle(Loc.get(R.string.hint))
                        .setMessage(Html.fromHtml(waypoint.geoCachingData.getEncodedHints()))
                        .setNeutralButton(Loc.get(R.string.ok), new DialogInterface
                                .OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                break;

            case DIALOG_ITEMS:
                // The list rows come from the travel bugs. A click maps `which` back to
                // `getTravelBugs().get(which)`, so both lists must keep the same order and length.
                ArrayList<DataInfo> arrayItems = UtilsGeocaching
                        .getTravelBugsDataInfo(waypoint.geoCachingData);
                IconedListAdapter adapterItems = new IconedListAdapter(this, arrayItems, null, true);
                adapterItems.setTextView02Visible(View.GONE, false);
                dialog = new AlertDialog.Builder(GeocachingScreen.this).setTitle(Loc.get(R.string.items))
                        .setAdapter(adapterItems, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                GeocachingTravelBug travelBug = waypoint.geoCachingData
                                        .getTravelBugs().get(which);
                                // Only items whose details link points to the tracking details
                                // page are opened; any other link produces a toast naming the
                                // item.
                                if (travelBug.srcDetails.startsWith(
                                        "http://www.geocaching.com/track/details.aspx?")) {
                                    // A non-empty goal means the details were already loaded, so
                                    // the item screen opens directly. Otherwise the service is
                                    // started with code 2 and the details URL.
                                    if (travelBug.goal.length() > 0) {
                                        GeocachingService.showItemScreen(travelBug);
                                    } else {
                                        Main.service = new GeocachingService(
                                                2,
                                                travelBug.srcDetails);
                                    }
                                } else {
                                    ManagerNotify.toastShortMessage(Loc.get(R.string.wrong_item_x,
                                            travelBug.name));
                                }
                            }
                        }).setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                break;

            case DIALOG_LOGS:
                // Logs are only listed here; the row listener is empty, so a tap does nothing, and
                // the second text line is shown.
                ArrayList<DataInfo> arrayLogs = UtilsGeocaching.getLogsDataInfo(waypoint.geoCachingData);
                IconedListAdapter adapterLogs = new IconedListAdapter(this, arrayLogs, null, true);
                adapterLogs.setTextView02Visible(View.VISIBLE, true);
                dialog = new AlertDialog.Builder(GeocachingScreen.this).setTitle(Loc.get(R.string.logs))
                        .setAdapter(adapterLogs, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                break;

            case DIALOG_NOTES:
                // Starts with empty text, because `onPrepareDialog` fills in the current notes
                // each time the dialog opens.
                dialog = UtilsGUI.getDialogWithEditText(this, Loc.get(R.string.notes), "", new
                        DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The edit field is found by the fixed id 10005, the same id that
                                // `onPrepareDialog` uses.
                                EditText et = (EditText) ((AlertDialog) dialog).findViewById(10005);
                                // change comment
                                waypoint.geoCachingData.setNotes(et.getText().toString());

                                // sent changes to database
                                PouWritter.editWaypoint(((PoiCategory) waypoint.object).filePath,
                                        waypoint);

                                // reload
                                reloadWaypoint();
                            }
                        }, null);
                break;

            case DIALOG_WAYPOINTS:
                // Captured as final so the click handler can read the row that was tapped; `which`
                // indexes this list and `getWaypoints()` alike, so they must line up.
                final ArrayList<DataInfo> waypointsDataInfo = UtilsGeocaching
                        .getWaypointsDataInfo(waypoint.geoCachingData);
                IconedListAdapter waypointsAdapter = new IconedListAdapter(this, waypointsDataInfo, null, true);
                waypointsAdapter.setTextView01Appearance(R.style.TextStyle14B);
                // The second text line is shown under the bold first line of each waypoint row.
                waypointsAdapter.setTextView02Visible(View.VISIBLE, true);
                dialog = new AlertDialog.Builder(GeocachingScreen.this).setTitle(Loc.get(R.string.waypoints))
                        .setAdapter(waypointsAdapter, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, final int which) {
                                try {
                                    DataInfo di = waypointsDataInfo.get(which);

                                    final GeocachingWaypoint wpt = waypoint.geoCachingData
                                            .getWaypoints().get(which);

                                    String name = di.getName();
                                    String[] modes = {
                                            Loc.get(R.string.show_on_map),
                                            Loc.get(R.string.delete)
                                    };

                                    // A waypoint with either coordinate exactly 0 counts as having
                                    // no position and only produces a toast; otherwise a second
                                    // dialog offers to show it or delete it.
                                    if (wpt.lat != 0 && wpt.lon != 0) {
                                        new AlertDialog.Builder(GeocachingScreen.this)
                                                .setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener()
                                        {

                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setIcon(new BitmapDrawable(di.getImageB()))
                                                .setTitle(name)
                                                .setItems(modes, new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog,
                                                                        int mode) {
                                                        // show waypoint on map
                                                        if (mode == 0) {
                                                            // Mode 0 converts the cache waypoint into a map
                                                            // `Waypoint` and stores it with code 2. The map is
                                                            // centred only when the store reports a new entry;
                                                            // otherwise a toast says it already exists.
                                                            Waypoint wp = UtilsGeocaching
                                                                    .getGcWaypoint(wpt, Images.SIZE_MEDIUM);

                                                            // add Waypoint to stick
                                                            boolean added = PouWritter
                                                                    .addWaypointToStickDb(wp, 2);

                                                            if (added) {
                                                                A.getMapContent().centerMap(wp.getLocation()); // center map
                                                                ManagerNotify.toastShortMessage(Loc.get(R.string.waypoint_added));
                                                            } else {
                                                                ManagerNotify.toastShortMessage(Loc.get(R.string.waypoint_already_exist));
                                                            }
                                                        } else if (mode == 1) {
                                                            // waypoint deleting
                                                            waypoint.geoCachingData.getWaypoints().remove(which);

                                                            // update waypoint in file
                                                            PouWritter.editWaypoint(((PoiCategory) waypoint.object).filePath, waypoint);

                                                            // reload
                                                            reloadWaypoint();
                                                        }
                                                    }
                                                }).show();
                                    } else {
                                        ManagerNotify.toastShortMessage(Loc.get(R.string.wrong_waypoint_x,
                                                wpt.name));
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, "onItemLongClick()", e);
                                }
                            }
                        }).setPositiveButton(Loc.get(R.string.add), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks `GetCoordinates` for a point together with a name; request code 3
                        // routes the result to `onActivityResult`.
                        Intent intent = new Intent(GeocachingScreen.this, GetCoordinates.class);
                        intent.putExtra("addName", true);
                        intent.putExtra("okLabel", Loc.get(R.string.add));
                        startActivityForResult(intent, 3);
                    }
                }).setNegativeButton(Loc.get(R.string.show_all), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<GeocachingWaypoint> waypoints = waypoint.geoCachingData.getWaypoints();
                        Waypoint wp;
                        double lat = 0, lon = 0;
                        int okayWaypoints = 0;
                        // Every waypoint is converted, but it is counted only when both
                        // coordinates are non-zero and `addWaypointToStickDb` reports that it was
                        // added. Waypoints already stored are therefore left out of the centre and
                        // out of the count.
                        for (int i = 0; i < waypoints.size(); i++) {
                            wp = UtilsGeocaching.getGcWaypoint(waypoints.get(i), Images.SIZE_MEDIUM);
                            if (waypoints.get(i).lat != 0 && waypoints.get(i).lon != 0 &&
                                    PouWritter.addWaypointToStickDb(wp, 2)) {
                                lat = lat + wp.getLocation().getLatitude();
                                lon = lon + wp.getLocation().getLongitude();
                                okayWaypoints++;
                            }
                        }
                        // The map is centred on the average of the added points. Example: points
                        // at (50, 14) and (52, 16) give (51, 15). With none added, the map does
                        // not move and the toast reports 0.
                        if (okayWaypoints > 0) {
                            Location loc = new Location(TAG);
                            loc.setLatitude(lat / (double) okayWaypoints);
                            loc.setLongitude(lon / (double) okayWaypoints);
                            A.getMapContent().centerMap(loc); // center map
                        }
                        ManagerNotify.toastShortMessage(Loc.get(R.string.x_waypoints_added,
                                String.valueOf(okayWaypoints)));
                    }
                }).setNeutralButton(Loc.get(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                break;
        }
        if (dialog != null) {
            // Every dialog built here can be closed by touching outside it.
            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Refilled on every showing, because the notes dialog is cached across showings and
        // `reloadWaypoint` does not remove it.
        if (id == DIALOG_NOTES) {
            EditText et = (EditText) dialog.findViewById(10005);
            et.setText(waypoint.geoCachingData.getNotes());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the add-waypoint request started from the waypoints dialog.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK && data != null) {
                String name = data.getStringExtra("name");
                double lat = data.getDoubleExtra("lat", 0);
                double lon = data.getDoubleExtra("lon", 0);
                // A coordinate of exactly 0 or a missing name rejects the result, which is only
                // logged.
                if (lat != 0 && lon != 0 && name != null) {
                    GeocachingWaypoint gcWpt = new GeocachingWaypoint();
                    gcWpt.name = name;
                    gcWpt.lat = lat;
                    gcWpt.lon = lon;

                    // A name that equals the formatted coordinates is replaced with the cache
                    // name. Example: for cache "Old Mill" the waypoint becomes "Old Mill -
                    // waypoint".
                    if (gcWpt.name.equals(Utils.formatLatitude(gcWpt.lat) + ", " +
                            Utils.formatLongitude(gcWpt.lon))) {
                        gcWpt.name = waypoint.geoCachingData.getName() + " - waypoint";
                    }

                    // The new point is added to the cache and the cache is written to its file
                    // before anything is shown on the map.
                    waypoint.geoCachingData.addWaypoint(gcWpt);
                    PouWritter.editWaypoint(((PoiCategory) waypoint.object).filePath, waypoint);

                    Waypoint wp = UtilsGeocaching.getGcWaypoint(gcWpt, Images.SIZE_MEDIUM);

                    // add Waypoint to stick
                    boolean added = PouWritter.addWaypointToStickDb(wp, 2);
                    // The map is centred only when the point was newly stored, but the reload
                    // below runs in either case so the screen lists the new waypoint.
                    if (added) {
                        A.getMapContent().centerMap(wp.getLocation()); // center map
                        ManagerNotify.toastShortMessage(Loc.get(R.string.waypoint_added));
                    }
                    reloadWaypoint();
                } else {
                    Logger.w(TAG, "Problem in result - lat: " + lat + ", lon: " + lon +
                            ", name: " + name);
                }
            }
        }
    }
}
