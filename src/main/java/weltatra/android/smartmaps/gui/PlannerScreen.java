/*
 * Shows the planned route's waypoints in a drag-sortable list and lets the user add, reorder,
 * reverse, delete, save, load and start or stop guiding along them. Each edit goes to the shared
 * planner content first. fillPlannerView then rebuilds the list adapter from that content and
 * calls manageBottomButtons, so button states follow the item count, the guide state and the route
 * files on disk. The list's first visible row is kept in a preference across pause, resume and
 * rebuilds, and reset to zero on destroy. Static helpers list the route .gpx files and convert
 * between File and DataInfo rows.
 */
package weltatra.android.smartmaps.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.TouchListView;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.guiding.TrackGuide;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;

public class PlannerScreen extends CustomActivity {


    private static final String TAG = "PlannerScreen";

    /**
     * Both keys end with TAG so they differ from keys built the same way by other screens, such as
     * PoiBrowser's drawer key.
     */
    private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
    private static final String KEY_I_SCROLLER_POSITION = "KEY_I_SCROLLER_POSITION" + TAG;

    /**
     * TouchListView that reports drag and drop through mDnDListener; its first visible position is
     * what gets saved as the scroller position.
     */
    private TouchListView listView;
    private TextView tv;

    // Drag and drop listener
    private TouchListView.DragAndDropListener mDnDListener = new TouchListView.DragAndDropListener() {

        // Only logs; the planner content is not changed here.
        @Override
        public void remove(int which) {
            Logger.w(TAG, "remove(" + which + ")");
        }

        // Applies the move to the planner content, then rebuilds with true so the row the user was
        // looking at stays in view after the new adapter is set.
        @Override
        public void drop(int from, int to) {
            Logger.w(TAG, "drop(" + from + ", " + to + ")");
            // drop item in the planner
            A.getPlannerContent().moveItemFromTo(from, to);
            // fill view
            fillPlannerView(true);
        }

        // Only logs intermediate positions; the planner changes only when drop fires.
        @Override
        public void drag(int from, int to) {
            Logger.w(TAG, "drag(" + from + ", " + to + ")");
        }
    };

    // lifecycle -----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.planner_screen);

        // init
        listView = (TouchListView) findViewById(R.id.list_view_data);
        listView.setDragAndDropListener(mDnDListener);
        tv = (TextView) findViewById(R.id.text_view_no_data);
        UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);

        // fill view
        fillPlannerView(false);

        // setup buttons
        ((Button) findViewById(R.id.button_compute_route)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs the action registered under 30100 and closes the screen;
                // manageBottomButtons enables this button only when the plan has at least two
                // items.
                ActionsMan.getAction(30100).doAction();
                finish();
            }
        });

        ((Button) findViewById(R.id.button_add)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The two boolean extras are keyed by the numbers as strings. Request code 10100
                // is the one onActivityResult handles, reading the chosen point from GetLocation's
                // static fields.
                Intent i = new Intent(PlannerScreen.this, GetLocation.class);
                i.putExtra(String.valueOf(10120), true);
                i.putExtra(String.valueOf(10121), true);
                startActivityForResult(i, 10100);
            }
        });

        ((Button) findViewById(R.id.button_reverse)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                A.getPlannerContent().reversePlan();
            }
        });

        ((Button) findViewById(R.id.button_guide)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // True only when a guide exists and it is a TrackGuide; a null guide or a guide of
                // any other type counts as not guiding, so a tap starts a new guide.
                boolean isGuide = A.getGuidingContent().getGuide() == null
                        || !(A.getGuidingContent().getGuide() instanceof TrackGuide) ? false : true;
                // check if we start or stop guide
                if (isGuide) {
                    A.getGuidingContent().guideStop();
                    finish();
                } else {
                    // Guiding starts from the first waypoint; the button is enabled only with at
                    // least two items, so index 0 exists when this runs.
                    WaypointUtils.enableGuide(A.getPlannerContent().getTrack().getWaypoints().get(0),
                            PlannerScreen.this);
                    finish();
                }
            }
        });

        ((Button) findViewById(R.id.button_delete)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The plan is cleared only after the user confirms the question dialog.
                UtilsGUI.showDialogQuestion(PlannerScreen.this, R.string.qei_do_you_really_want_to_delete_path,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                A.getPlannerContent().deleteAllItems();
                                RouteManager.destroyNavigation(true);
                                // false is enough here: with zero items fillPlannerView takes the
                                // empty branch and never touches the scroller position.
                                fillPlannerView(false);
                            }
                        });
            }
        });

        ((Button) findViewById(R.id.button_open)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The folder is scanned again on each tap, so the check sees files added or
                // removed since the buttons were last updated.
                Vector<File> files = getFiles();
                Logger.d(TAG, "button_open - files:" + files.size());
                if (files.size() == 0) {
                    UtilsGUI.showDialogInfo(PlannerScreen.this, R.string.no_plans_available);
                } else {
                    Intent intent = new Intent(PlannerScreen.this, NavigationLoadScreen.class);
                    // Manage type 0 is also what the save button passes to NavigationSaveScreen.
                    intent.putExtra("EXTRA_I_MANAGE_TYPE", 0);
                    startActivity(intent);
                }
            }
        });

        ((Button) findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlannerScreen.this, NavigationSaveScreen.class);
                intent.putExtra("EXTRA_I_MANAGE_TYPE", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores the first visible row so the fillPlannerView call in onResume can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save last scroller position
        Settings.setPrefInt(KEY_I_SCROLLER_POSITION, listView.getFirstVisiblePosition());
    }

    /**
     * Rebuilds on every resume, so changes made in the load screen or the point menu appear when
     * the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        // fill view
        fillPlannerView(true);
    }

    /**
     * Resetting to 0 makes the fillPlannerView(false) call in the next onCreate start at the top.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // reset last scroller position
        Settings.setPrefInt(KEY_I_SCROLLER_POSITION, 0);
    }

    /**
     * On key down
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // slide menu
        if (UtilsGUI.slidingDrawerMenuKey(this, event))
            return true;

        // Keys not used by the sliding drawer get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With true, the current first visible row is saved before the adapter is replaced and then
     * restored, so the view stays put; with false, the stored preference is used unchanged.
     */
    public void fillPlannerView(boolean saveScrollerPosition) {
        // Empty plan: shows the no-data text and hides the list; the old adapter is left as it
        // was.
        if (A.getPlannerContent().getItemCount() == 0) {
            tv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // save last scroller position
            if (saveScrollerPosition)
                Settings.setPrefInt(KEY_I_SCROLLER_POSITION, listView.getFirstVisiblePosition());

            // fill the planner
            ArrayList<DataInfo> l = A.getPlannerContent().getTrackDataInfo();

            // A new adapter is built on every call from getTrackDataInfo, so the rows always match
            // the planner's current order.
            IconedListAdapter adapter = new IconedListAdapter(this, l, listView, false);
            // The up-down arrow marks each row as draggable.
            adapter.setImageView02Image(Images.getImageB(R.drawable.img_arrow_up_down));
            adapter.setTextView02NumberOfLines(1);
            // test if we have unplanning turned on
            if (Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false))
                adapter.setCheckBox00Visible();
            listView.setAdapter(adapter);
            listView.invalidate();

            // The row position is used directly as the index into the track's waypoint list, so
            // rows and waypoints must be in the same order.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Waypoint point = A.getPlannerContent().getTrack().getWaypoints().get(position);
                    WaypointUtils.showWaypointMenu(point, PlannerScreen.this);
                }
            });

            // E.g. with 12 items scrolled to row 5 and saveScrollerPosition true, 5 is saved just
            // above and the new adapter opens at row 5.
            listView.setSelectionFromTop(Settings.getPrefInt(KEY_I_SCROLLER_POSITION, 0), 0);
        }

        // manage bottom buttons
        manageBottomButtons();
    }

    /**
     * Enables compute, reverse and guide only with at least two items, delete and save with at
     * least one, add always, and open when at least one route file exists. With one item, only
     * add, delete, save and possibly open are enabled. The guide label switches to guide_off while
     * a TrackGuide runs; below two items it is reset to guide_on.
     */
    private void manageBottomButtons() {
        ((Button) findViewById(R.id.button_compute_route)).setEnabled(A.getPlannerContent().getItemCount() > 1);
        ((Button) findViewById(R.id.button_add)).setEnabled(true);
        ((Button) findViewById(R.id.button_reverse)).setEnabled(A.getPlannerContent().getItemCount() > 1);

        boolean isGuide = A.getGuidingContent().getGuide() == null
                || !(A.getGuidingContent().getGuide() instanceof TrackGuide) ? false : true;
        Button button = ((Button) findViewById(R.id.button_guide));
        if (A.getPlannerContent().getItemCount() > 1) {
            button.setText(isGuide ? R.string.guide_off : R.string.guide_on);

            button.setEnabled(true);
        } else {
            button.setText(R.string.guide_on);
            button.setEnabled(false);
        }

        ((Button) findViewById(R.id.button_delete)).setEnabled(A.getPlannerContent().getItemCount() > 0);
        ((Button) findViewById(R.id.button_open)).setEnabled(getFiles().size() > 0);
        ((Button) findViewById(R.id.button_save)).setEnabled(A.getPlannerContent().getItemCount() > 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 10100 is handled; it needs RESULT_OK, a non-null intent and a non-null
        // GetLocation.returnedWaypoint before anything is added.
        switch (requestCode) {
        case 10100:
            if (resultCode == RESULT_OK && intent != null) {
                Waypoint wpt = GetLocation.returnedWaypoint;
                if (wpt != null) {
                    // The point type comes from GetLocation.returnedType and is set before the
                    // point is added to the plan.
                    PlannerContent.setTypeToWaypoint(wpt, GetLocation.returnedType);
                    A.getPlannerContent().addItem(wpt);

                    // fill view
                    fillPlannerView(true);
                }
            }
            break;
        }
    }

    /**
     * Return all plans in vector converted to dataInfo
     */
    public static ArrayList<DataInfo> getFilesAsDataInfo(Vector<File> f, int sortType) {
        // sortType 2 sorts newest first by modification time; any other value sorts by name in
        // ascending, case-sensitive String order.
        DataInfo[] items = new DataInfo[f.size()];
        // One Calendar is reused; getTime returns a new Date on each call, so each item keeps its
        // own time.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < f.size(); i++) {
            cal.setTimeInMillis(f.get(i).lastModified());
            items[i] = new DataInfo(f.get(i).getName(), R.drawable.ic_routeenter, cal.getTime());
        }

        Arrays.sort(items, new Comparator<DataInfo>() {
            public int compare(DataInfo object1, DataInfo object2) {
                if (sortType == 2)
                    return object2.getTime().compareTo(object1.getTime());
                else
                    return object1.getName().compareTo(object2.getName());
            }
        });

        ArrayList<DataInfo> files = new ArrayList<DataInfo>();
        for (int i = 0; i < items.length; i++)
            files.add(items[i]);
        return files;
    }

    /**
     * Keeps the input order and shows the modification time as a locale-formatted string instead
     * of a Date.
     */
    public static ArrayList<DataInfo> getFilesAsDataInfo(Vector<File> f) {
        ArrayList<DataInfo> files = new ArrayList<DataInfo>();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < f.size(); i++) {
            cal.setTimeInMillis(f.get(i).lastModified());
            files.add(new DataInfo(f.get(i).getName(), cal.getTime().toLocaleString(), R.drawable.ic_routeenter));
        }
        return files;
    }

    /**
     * Returns files as vector
     */
    public static Vector<File> getFiles(ArrayList<DataInfo> f) {
        // Paths are rebuilt from names alone under FileSystem.ROOT + "routes/", so this gives
        // correct files only for names that came from that folder.
        Vector<File> files = new Vector<File>();
        for (int i = 0; i < f.size(); i++)
            files.add(new File(FileSystem.ROOT + "routes/" + f.get(i).getName()));
        return files;
    }

    /**
     * Returns all plans in file system
     */
    public static Vector<File> getFiles() {
        FileFilter ff = new FileFilter() {

            @Override
            public boolean accept(File file) {
                // Matches names whose lower-cased form ends with gpx, so .GPX files count as well.
                return file.getName().toLowerCase().endsWith("gpx");
            }
        };

        // Route files are looked up in the routes folder under FileSystem.ROOT; the planner's own
        // DEFAULT_TRACK file is dropped below so it never appears as a saved plan.
        Vector<File> f = FileSystem.getFiles1(FileSystem.ROOT + "routes/", ff);
        // iterate in reverse to remove the DEFAULT_TRACK file
        for (int i = f.size() - 1; i >= 0; i--)
            if (f.get(i).getAbsolutePath().equals(PlannerContent.DEFAULT_TRACK))
                f.remove(i);
        return f;
    }

}
