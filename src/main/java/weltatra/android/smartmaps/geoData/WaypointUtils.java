/*
 * Builds and handles the pop-up action menu for one waypoint, plus the guiding, icon, deletion and
 * intent-exchange helpers that menu calls. showWaypointMenu fills a main list and a secondary
 * "more" list of DataInfo entries from the waypoint's geocaching data, the licence state, planner
 * membership, the current guide target, its contact fields, any photo and its category file.
 * Clicks are dispatched by comparing the clicked entry's localized label, so each branch must use
 * the same Loc string that created the entry. Guiding state is shared through the
 * "ID_GUIDED_WAYPOINT" preference and the global guiding content in A, which enableGuide and
 * disableGuide keep in step. Picked waypoints travel between activities as intent extras "name",
 * "lat" and "lon", written by createIntent and read back by getWaypoint.
 */
package weltatra.android.smartmaps.geoData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.geocaching.FieldNotesDialog;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingFieldNotes;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingScreen;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.ImageViewer;
import weltatra.android.smartmaps.gui.PoiBrowser;
import weltatra.android.smartmaps.gui.PoiCategoryBrowser;
import weltatra.android.smartmaps.gui.SavePlace;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.guiding.TrackGuide;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

/**
 * Holds only static helpers; all state they touch lives in A, Settings and static fields of other
 * screens such as GeocachingScreen, SavePlace and ImageViewer.
 */
public class WaypointUtils {
    /** Logger tag string */
    private static final String TAG = "WaypointUtils";

    /*
     * ############################################################
     * EXCHANGING ############################################################
     */

    /**
     * Obtain one waypoint data from intent
     */
    public static Waypoint getWaypoint(Intent data) {
        // A null intent yields null; an intent without coordinates still yields a waypoint, placed
        // at 0,0 because both extras default to 0.
        if (data != null) {
            // The name is taken as it is, so a missing "name" extra gives a waypoint with a null
            // name.
            Waypoint waypoint = new Waypoint(data.getStringExtra("name"));
            waypoint.getLocation().setLatitude(data.getDoubleExtra("lat", 0));
            waypoint.getLocation().setLongitude(data.getDoubleExtra("lon", 0));
            return waypoint;
        }
        return null;
    }

    /**
     * Create result intent with waypoint data
     */
    private static Intent createIntent(Waypoint waypoint) {
        // The extra keys must match those read in getWaypoint, otherwise the receiving side falls
        // back to 0,0.
        Intent intent = new Intent();
        intent.putExtra("name", waypoint.getName());
        intent.putExtra("lat", waypoint.getLocation().getLatitude());
        intent.putExtra("lon", waypoint.getLocation().getLongitude());
        return intent;
    }

    /*
     * ############################################################
     * ACTION MENU ############################################################
     */

    public static void showWaypointMenu(final Waypoint waypoint, final Activity activity) {
        // In pick mode the menu is skipped: the waypoint is returned as the activity result and
        // the category browser closes at once.
        if (PoiBrowser.getPointAsResult && activity instanceof PoiCategoryBrowser) {
            activity.setResult(Activity.RESULT_OK, createIntent(waypoint));
            activity.finish();
            return;
        }

        // Both lists are final because the click listeners capture them; dataMain backs the
        // dialog, while dataMore is reached only through the Info dialog's extra button.
        final ArrayList<DataInfo> dataMain = new ArrayList<DataInfo>();
        final ArrayList<DataInfo> dataMore = new ArrayList<DataInfo>();

        // create content - info part ****************************************
        if (!waypoint.hasGeocachingData()) {
            // Plain waypoints get an Info entry; geocaches instead get a Geocache entry whose
            // second line shows the cache ID.
            dataMain.add(new DataInfo(Loc.get(R.string.info), null, R.drawable.ic_info));
        } else {
            dataMain.add(new DataInfo(Loc.get(R.string.geocache), waypoint.geoCachingData.getCacheID(),
                    R.drawable.ic_info));

            // The Found entry is offered only when findIndex returns -1, meaning no entry with
            // these exact coordinates exists in the first category of the first class of stick
            // database 3.
            if (PoiManagerStick.getStickDatabase(3).classes.get(0).categories.get(0)
                    .findIndex(waypoint.getLocation().getLatitude(), waypoint.getLocation().getLongitude()) == -1)
                dataMain.add(new DataInfo(Loc.get(R.string.found), null, R.drawable.ic_ok));
        }

        // map - center map to point *****************************************
        if (!(activity instanceof Main))
            dataMain.add(new DataInfo(Loc.get(R.string.map), null, R.drawable.ic_map));

        // create content - action part **************************************
        if (!UtilsPS.isLicencedToInfoBox()) {
            // When isLicencedToInfoBox is true, the navigation, plan and guide entries are all
            // left out.
            dataMain.add(new DataInfo(Loc.get(R.string.navigate_to), null, R.drawable.ic_routepoi));
            // A non-null parameter 4 marks a planner item; add_to_plan below sets it to "3" on the
            // copy it adds, so that copy later shows "delete from plan".
            if (waypoint.getParameter(4) != null)
                dataMain.add(new DataInfo(Loc.get(R.string.delete_from_plan), null, R.drawable.ic_delete));
            else
                dataMain.add(new DataInfo(Loc.get(R.string.add_to_plan), null, R.drawable.ic_poiwaypoint));

            // Guide off is offered only when the current target has the same id and, if the target
            // carries a category object, the same object. For example, target id 7 in category A
            // and this waypoint id 7 in category B gives guide on.
            Waypoint guideWaypoint = A.getGuidingContent().getTargetWaypoint();
            if (guideWaypoint == null || guideWaypoint.id != waypoint.id
                    || (((PoiCategory) guideWaypoint.object) != null && guideWaypoint.object != waypoint.object))
                dataMain.add(new DataInfo(Loc.get(R.string.guide_on), null, R.drawable.ic_navigate));
            else
                dataMain.add(new DataInfo(Loc.get(R.string.guide_off), null, R.drawable.ic_navigateoff));
        }

        // create content - more part *****************************************
        if (waypoint.getPhone() != null)
            for (String phone : waypoint.getPhone())
                dataMore.add(new DataInfo(Loc.get(R.string.call), phone, R.drawable.ic_phone));
        if (waypoint.getMail() != null)
            for (String mail : waypoint.getMail())
                dataMore.add(new DataInfo(Loc.get(R.string.email), mail, R.drawable.ic_email));
        if (waypoint.getUrl() != null)
            for (String url : waypoint.getUrl())
                dataMore.add(new DataInfo(Loc.get(R.string.web), url, R.drawable.ic_www));
        // A photo entry appears for an in-memory image or for a bitmap source in extra parameter
        // 5; showMoreMenu uses the same two sources in that order.
        if (waypoint.waypointExtra != null
                && (waypoint.waypointExtra.image != null || (waypoint.waypointExtra.parametres != null
                        && waypoint.waypointExtra.parametres.get(5) != null)))
            dataMore.add(new DataInfo(Loc.get(R.string.photo), null, R.drawable.ic_image));

        // create content - modify part ***************************************
        if (waypoint.object != null && ((PoiCategory) waypoint.object).filePath != null
                && ((PoiCategory) waypoint.object).filePath.toLowerCase().endsWith("pou")) {
            // Only waypoints whose category file ends in "pou" can be edited or deleted, and
            // geocaches in such files get Delete only.
            if (!waypoint.hasGeocachingData())
                dataMain.add(new DataInfo(Loc.get(R.string.edit), null, R.drawable.ic_edit));
            dataMain.add(new DataInfo(Loc.get(R.string.delete), null, R.drawable.ic_delete));
        }

        // The adapter is built on dataMain, so the item index passed to onClick maps directly to
        // dataMain.get(item).
        IconedListAdapter adapter = new IconedListAdapter(A.getMain(), dataMain, null, true);
        adapter.setTextView02Visible(0, true);
        adapter.setTextView02NumberOfLines(1);

        // The last argument is true only when geocaching data exists and is marked not available.
        View titleView = UtilsGUI.getCustomTitle(activity, getWaypointIcon(waypoint), waypoint.getNameHtml(),
                (waypoint.geoCachingData != null && !waypoint.geoCachingData.available) ? true : false);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).setCustomTitle(titleView)
                .setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Labels are compared as text, so two entries with the same localized
                        // label would always run the first matching branch.
                        String what = dataMain.get(item).getName();

                        if (what.equals(Loc.get(R.string.info))) {
                            // The Info dialog gets a button that opens the more menu only when
                            // dataMore has entries; otherwise null is passed and no button is
                            // given.
                            waypoint.showInfoDialog(activity, getWaypointIcon(waypoint), dataMore.size() > 0 ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showMoreMenu(activity, waypoint, dataMore);
                                }
                            } : null);
                        } else if (what.equals(Loc.get(R.string.geocache))) {
                            Intent intent = new Intent(A.getMain(), GeocachingScreen.class);
                            // GeocachingScreen reads the waypoint from this static field, so it is
                            // set before the activity starts.
                            GeocachingScreen.waypoint = waypoint;
                            activity.startActivityForResult(intent, 0);
                        } else if (what.equals(Loc.get(R.string.found))) {
                            FieldNotesDialog.showFieldNotesDialog(activity, waypoint);
                        } else if (what.equals(Loc.get(R.string.map))) {
                            // Under the InfoBox licence, the map action also shows all POIs, stops
                            // guiding, removes every location listener and feeds the waypoint
                            // position to the location state as the current location.
                            if (UtilsPS.isLicencedToInfoBox()) {
                                A.getPoiManager().setAllItemsVisible(true);
                                A.getMain().ibPoi.setBackgroundColor(Settings.getColorButtonsLight());
                                A.getMain().locatorTopPanelRefreshLocation(waypoint.getLocation());
                                A.getGuidingContent().getTargetWaypoint();
                                disableGuide(A.getMain());
                                A.getLocationState().removeAllListeners();
                                A.getLocationState().onLocationChanged(waypoint.getLocation());
                                A.getMapContent().repaint();
                            }
                            A.getMapContent().disableCenteringForce();
                            // The waypoint is reset to state 0 and the category browser is
                            // refreshed before the map centers on it; the calling activity then
                            // closes with OK.
                            enableWaypoint(waypoint, activity);
                            A.getMapContent().centerMap(waypoint.getLocation());
                            A.getMapContent().repaint();
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else if (what.equals(Loc.get(R.string.navigate_to))) {
                            // Route planning needs sound files; without them the user is asked to
                            // download, Yes runs action 20090 and No does nothing.
                            if (RouteConfig.isSoundReady()) {
                                // set dialog data
                                A.getMain().showRoutePlanDialogDirectPlan(waypoint);
                                // From another activity the plan dialog is opened on Main and this
                                // activity closes, so Main comes to the front.
                                if (!(activity instanceof Main)) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            } else
                                UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(),
                                        R.string.qei_no_sound_files_download, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ActionsMan.getAction(20090).doAction();
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                        } else if (what.equals(Loc.get(R.string.guide_off))) {
                            disableGuide(activity);
                            A.getMapContent().repaint();
                        } else if (what.equals(Loc.get(R.string.guide_on))) {
                            enableGuide(waypoint, activity);
                            A.getMapContent().repaint();
                            // As with navigation, a non-Main caller finishes so the map with the
                            // active guide is shown.
                            if (!(activity instanceof Main)) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        } else if (what.equals(Loc.get(R.string.edit))) {
                            // Waypoints stored in the found-caches database file are edited
                            // through the field notes dialog instead of SavePlace.
                            if (((PoiCategory) waypoint.object).filePath
                                    .equals(PoiManagerStick.databaseStickFoundedCaches.filePath)) {
                                FieldNotesDialog.showFieldNotesDialog(activity, waypoint);
                            } else {
                                // SavePlace reads the waypoint from this static field, so it must
                                // be set before startActivity.
                                SavePlace.waypoint = waypoint;
                                Intent intent = new Intent(activity, SavePlace.class);
                                activity.startActivity(intent);
                            }
                        } else if (what.equals(Loc.get(R.string.delete))) {
                            showDeleteDialog(waypoint, activity);
                        } else if (what.equals(Loc.get(R.string.add_to_plan))) {
                            // A new waypoint is added rather than the original, so only the
                            // planner copy carries the planner marker in parameter 4.
                            Waypoint wpt = new Waypoint(waypoint.getName());
                            wpt.setLocation(waypoint.getLocation(), true);
                            wpt.addParameter(String.valueOf(3), 4);
                            A.getPlannerContent().addItem(wpt);
                        } else if (what.equals(Loc.get(R.string.delete_from_plan))) {
                            // If the menu offered guide off, this waypoint is the current target,
                            // so guiding is stopped before it is removed from the plan.
                            for (int a = 0; a < dataMain.size(); a++)
                                if (dataMain.get(a).getName().equals(Loc.get(R.string.guide_off))) {
                                    disableGuide(activity);
                                    break;
                                }
                            // Planner items are removed by id, so any planner entry with the same
                            // id is the one deleted.
                            A.getPlannerContent().deleteItem(waypoint.id);
                            if (activity instanceof Main)
                                A.getMain().locatorTopPanelRefreshLocation(
                                        A.getLocationState().getLocation());
                        }
                    }
                }).create();
        // Touching outside the list closes the dialog with no action.
        alertDialog.setOwnerActivity(activity);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Show more menu.
     */
    private static void showMoreMenu(final Activity activity, final Waypoint waypoint,
            final ArrayList<DataInfo> dataMore) {
        // Uses the same adapter setup as the main menu, but over dataMore, so onClick indices map
        // to dataMore.
        IconedListAdapter adapter = new IconedListAdapter(A.getMain(), dataMore, null, true);
        adapter.setTextView02Visible(0, true);
        adapter.setTextView02NumberOfLines(1);

        // Cancel, the back key and an outside touch all reopen the main menu, which is rebuilt
        // from the waypoint's current state.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showWaypointMenu(waypoint, activity);
                    }
                }).setTitle(Loc.get(R.string.more)).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        DataInfo data = dataMore.get(item);

                        // Under the InfoBox licence, call, email and web entries are still listed
                        // but do nothing when tapped.
                        if (data.getName().equals(Loc.get(R.string.call))) {
                            if (!UtilsPS.isLicencedToInfoBox())
                                Utils.sentCall(activity, data.getDescription());
                        } else if (data.getName().equals(Loc.get(R.string.email))) {
                            if (!UtilsPS.isLicencedToInfoBox())
                                Utils.sentEmail(activity, waypoint.getName(), data.getDescription());
                        } else if (data.getName().endsWith(Loc.get(R.string.web))) {
                            if (!UtilsPS.isLicencedToInfoBox())
                                Utils.sentUrl(activity, data.getDescription());
                        } else if (data.getName().equals(Loc.get(R.string.photo))) {
                            // ImageViewer is driven by static fields: an in-memory image wins over
                            // parameter 5, and the other field is cleared so nothing from a
                            // previous view remains.
                            ImageViewer.text = waypoint.getParameter(3);
                            if (waypoint.waypointExtra.image != null) {
                                ImageViewer.image = waypoint.waypointExtra.image;
                                ImageViewer.bitmapSrc = null;
                            } else if (waypoint.waypointExtra.parametres != null
                                    && waypoint.waypointExtra.parametres.get(5) != null) {
                                ImageViewer.image = null;
                                ImageViewer.bitmapSrc = waypoint.waypointExtra.parametres.get(5);
                            }
                            Intent intent = new Intent(A.getMain(), ImageViewer.class);
                            activity.startActivity(intent);
                        }
                    }
                }).create();
        alertDialog.setOwnerActivity(activity);
        alertDialog.setCanceledOnTouchOutside(true);
        // Cancelling by back key or outside touch returns to the main menu, like the Cancel
        // button.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showWaypointMenu(waypoint, activity);
            }
        });
        alertDialog.show();
    }

    /*
     * ############################################################
     * GUIDING WAYPOINTS ############################################################
     */

    /**
     * Enable waypoint
     */
    private static void enableWaypoint(Waypoint waypoint, Activity activity) {
        // State 0 is what this helper sets before a waypoint is centered or guided.
        waypoint.state = 0;
        // refresh category if possible
        if (activity != null && activity instanceof PoiCategoryBrowser)
            ((PoiCategoryBrowser) activity).category.afterStructureBrowserAction();
    }

    /**
     * Enable waypoint and start guiding
     */
    public static void enableGuide(Waypoint waypoint, Activity activity) {
        // The id is stored as an int preference; the cast means ids beyond int range would wrap.
        Settings.setPrefInt("ID_GUIDED_WAYPOINT", (int) waypoint.id);
        enableWaypoint(waypoint, activity);

        // start guiding
        if (waypoint.getParameter(4) != null) {
            // Planner waypoints are guided along the planner track: a running TrackGuide is
            // retargeted, otherwise a new one is built on the planner track, started, and then
            // switched to this waypoint.
            if (A.getGuidingContent().getGuide() != null
                    && A.getGuidingContent().getGuide() instanceof TrackGuide) {
                ((TrackGuide) A.getGuidingContent().getGuide()).changeGuideTo(waypoint);
            } else {
                TrackGuide guide = new TrackGuide(A.getPlannerContent().getTrack());
                A.getGuidingContent().guideStart(guide);
                ((TrackGuide) A.getGuidingContent().getGuide()).changeGuideTo(waypoint);
            }
        } else {
            // Waypoints outside the plan are guided to directly.
            A.getGuidingContent().guideStart(waypoint);
        }

        // Only Main has the top locator panel, so other activities skip the refresh.
        if (activity instanceof Main)
            A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
    }

    /**
     * Disable guiding to waypoint
     */
    public static void disableGuide(Activity activity) {
        // -1 in the preference means no waypoint is guided, matching the id stored by enableGuide.
        Settings.setPrefInt("ID_GUIDED_WAYPOINT", -1);
        A.getGuidingContent().guideStop();
        if (activity instanceof Main)
            A.getMain().locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
    }

    /**
     * Get waypoint icon
     */
    public static Bitmap getWaypointIcon(Waypoint waypoint) {
        // The icon is chosen in order: style icon, category map icon, route-enter icon for planner
        // items, then the generic POI icon.
        try {
            return (waypoint.styleNormal != null && waypoint.styleNormal.getIcon() != null) ? waypoint.styleNormal
                    .getIcon() : waypoint.object != null ? ((PoiCategory) waypoint.object).getStructureMapIcon()
                    : waypoint.getParameter(4) != null ? Images.getImageB(
                            R.drawable.ic_routeenter, Images.SIZE_MEDIUM) : Images.getImageB(R.drawable.ic_poi,
                            Images.SIZE_MEDIUM);
        } catch (Exception e) {
            // Any exception, such as a waypoint object that is not a PoiCategory, is logged and an
            // empty bitmap is returned so callers always get an icon.
            Logger.e(TAG, "getWaypointIcon(" + waypoint.getName() + ")", e);
            return Images.IMAGE_EMPTY_B;
        }
    }

    /*
     * ############################################################
     * DELETING WAYPOINTS ############################################################
     */

    /**
     * Show delete dialog
     */
    public static void showDeleteDialog(final Waypoint waypoint, final Activity activity) {
        // Deletion runs only from the confirm button of the delete dialog; dismissing it leaves
        // the waypoint unchanged.
        UtilsGUI.dialogDeleteItem(activity, waypoint.getName(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After deletion the category browser list is refilled and the map repainted so
                // the removed point disappears from both.
                deleteWaypoint(waypoint);
                // refresh category waypoints
                if (activity instanceof PoiCategoryBrowser)
                    ((PoiCategoryBrowser) activity).fillListView();
                A.getMapContent().repaint();
            }
        });
    }

    /**
     * Delete waypoint from its file and its geocaching field note
     */
    public static void deleteWaypoint(Waypoint waypoint) {
        // delete from GEO caching field notes too
        if (waypoint.hasGeocachingData()) {
            // Geocaches lose their field note by cache ID before the waypoint itself is removed.
            GeocachingFieldNotes.deleteFieldNote(waypoint.geoCachingData.getCacheID(), 0);
        }
        // The waypoint's object must be a PoiCategory with a file path; that file is where the
        // waypoint is deleted from.
        PouWritter.deleteWaypoint(((PoiCategory) waypoint.object).filePath, waypoint, true);
    }
}
