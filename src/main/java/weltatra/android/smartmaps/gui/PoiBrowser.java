/*
 * Lets the user choose a POI database from a spinner, browse its classes in an expandable list,
 * and delete the categories marked as fully visible. onResume calls initializeData, which sets up
 * the delete button and the spinner and selects the last used database. Selecting a spinner entry
 * calls fillExpandableListView, which builds the list adapter, restores the expanded groups and
 * scroll position when the database matches the stored one, and then stores that database's name.
 * onStop writes the expanded group indices and scroll position back to preferences.
 * onActivityResult passes an OK result for request 0 on to this screen's caller.
 */
package weltatra.android.smartmaps.gui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.PoiExpandableListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.poi.PoiClass;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class PoiBrowser extends CustomActivity {

    private static String TAG = "PoiBrowser";
    private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
    /**
     * Name of the boolean intent extra read in onCreate into getPointAsResult.
     */
    public static final String INDENT_GET_POINT = "getPoint";
    public Button deleteButton;
    private ExpandableListView expandableListView;

    private ArrayList<DataInfo> databases;
    /**
     * Public and assigned only when a deletion starts; the background thread's UI callback
     * dismisses it.
     */
    public ProgressDialog progressDialog;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;

    /**
     * Static, so other code can read it without an instance; each onCreate overwrites it.
     */
    public static boolean getPointAsResult = false;

    // lifecycle -----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_poi_browser);

        // init
        UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);

        deleteButton = (Button) findViewById(R.id.btn_delete_selected);
        // Defaults to false when the launching intent lacks the extra.
        getPointAsResult = getIntent().getBooleanExtra(INDENT_GET_POINT, false);

        spinner = (Spinner) findViewById(R.id.spinner_top);
        expandableListView = (ExpandableListView) findViewById(R.id.expandable_list_view_data);
        expandableListView.setItemsCanFocus(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the listener, spinner and list on every resume, not only on create.
        initializeData();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Nothing is saved until an adapter of this type has been set, for example when no
        // database was ever shown.
        if (expandableListView.getExpandableListAdapter() instanceof PoiExpandableListAdapter) {
            // save last opened groups
            int count = ((PoiExpandableListAdapter) expandableListView.getExpandableListAdapter()).getGroupCount();
            // Groups 0 and 2 expanded give "0;2"; with none expanded value stays null and null is
            // stored.
            String value = null;
            for (int i = 0; i < count; i++)
                if (expandableListView.isGroupExpanded(i)) {
                    if (value == null)
                        value = String.valueOf(i);
                    else
                        value += ";" + String.valueOf(i);
                }
            Settings.setPrefString("KEY_S_POI_BROWSER_SCREEN_OPENED_CLASSES", value);

            // save scroller position
            Settings.setPrefInt("KEY_I_POI_BROWSER_SCREEN_SCROLLER_POSITION",
                    expandableListView.getFirstVisiblePosition());
        }
    }

    /**
     * Any exception is logged and the rest of the setup is skipped, leaving the screen as it was.
     */
    private void initializeData() {
        try {
            // The listener is set again on each call and replaces the previous one.
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    UtilsGUI.dialogDeleteItem(PoiBrowser.this, null, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is shown on the UI thread before the work moves to a
                            // background thread.
                            progressDialog = ProgressDialog.show(PoiBrowser.this, Loc.get(R.string.working),
                                    Loc.get(R.string.deleting));
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    FilePAbstract database = A.getPoiManager().getDatabase(
                                            spinner.getLastVisiblePosition(), false);
                                    // Every category whose isAllVisible() returns true is removed
                                    // through removePouDatabase using its filePath; loops run from
                                    // the last index down to 0.
                                    for (int j = database.classes.size() - 1; j >= 0; j--) {
                                        PoiClass c = database.classes.get(j);
                                        for (int i = c.categories.size() - 1; i >= 0; i--) {
                                            if (c.categories.get(i).isAllVisible())
                                                A.getPoiManager().removePouDatabase(
                                                        c.categories.get(i).filePath, true);
                                        }
                                    }

                                    // UI changes must run on the UI thread: the dialog is
                                    // dismissed and initializeData reloads the spinner and list.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            initializeData();
                                        }
                                    });
                                }
                            }).start();

                        }
                    });
                }
            });

            // Spinner entry i holds the name of entry i of this list, and the loop below and
            // fillExpandableListView treat entry i as getDatabase(i, false).
            databases = A.getPoiManager().getDatabasesDataInfo(false);
            String[] spinnerData = new String[databases.size()];
            for (int i = 0; i < databases.size(); i++)
                spinnerData[i] = databases.get(i).getName();

            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerData);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    fillExpandableListView(position);
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // find the last selected database
            int lastDbIndex = 0;
            // lastDbIndex stays 0 when there are no databases, nothing is stored yet, or no name
            // matches.
            if (databases.size() > 0) {
                String lastDb = Settings.getPrefString("KEY_S_POI_BROWSER_SCREEN_LAST_DATABASE", null);
                if (lastDb != null) {
                    for (int i = 0; i < databases.size(); i++)
                        if (A.getPoiManager().getDatabase(i, false).getName().equals(lastDb)) {
                            lastDbIndex = i;
                            break;
                        }
                }
            }

            spinner.setSelection(lastDbIndex); // this will call fillExpandableListView
        } catch (Exception e) {
            Logger.e(TAG, "initializeData()", e);
        }
    }

    /**
     * If the chosen database is null or has no classes, selection falls back to entry 0 when that
     * exists; otherwise a toast is shown and the screen closes. E.g. entry 3 empty and entry 0
     * present moves the spinner to 0, which calls this method again.
     */
    private void fillExpandableListView(int selectedIndex) {
        FilePAbstract database = A.getPoiManager().getDatabase(selectedIndex, false);
        if (database == null || database.classes.size() == 0) {
            if (A.getPoiManager().getDatabase(0, false) != null) {
                spinner.setSelection(0);
            } else {
                ManagerNotify.toastLongMessage(Loc.get(R.string.no_poi_database));
                finish();
            }
        } else {
            PoiExpandableListAdapter adapter = new PoiExpandableListAdapter(this, database);
            // Delete is enabled only when the adapter reports at least one selected child.
            if (adapter.isAnyChildrenSelected() == false) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            expandableListView.setAdapter(adapter);

            // Replaces the default expand indicator with an empty drawable.
            expandableListView.setGroupIndicator(getResources().getDrawable(R.drawable.img_empty));

            // selecting lastly opened groups       
            if (database.getName().equals(Settings.getPrefString("KEY_S_POI_BROWSER_SCREEN_LAST_DATABASE", ""))) {
                String opened = Settings.getPrefString("KEY_S_POI_BROWSER_SCREEN_OPENED_CLASSES", "");
                if (opened.length() > 0) {
                    StringTokenizer st = new StringTokenizer(opened, ";");
                    while (st.hasMoreTokens()) {
                        // Indices beyond the group count are skipped: "0;5" with three groups
                        // expands only group 0.
                        int group = Utils.parseInt(st.nextToken());
                        if (expandableListView.getExpandableListAdapter().getGroupCount() > group)
                            expandableListView.expandGroup(group);
                    }
                }
                // setting scroller position
                expandableListView.setSelectionFromTop(
                        Settings.getPrefInt("KEY_I_POI_BROWSER_SCREEN_SCROLLER_POSITION", 0), 0);
            }

            // saving current database
            Settings.setPrefString("KEY_S_POI_BROWSER_SCREEN_LAST_DATABASE", database.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v(TAG, "onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode + ", intent: "
                + data);

        switch (requestCode) {
        // Only request 0 with RESULT_OK is handled: the same data is set as this screen's result
        // and the screen closes; other codes and results are ignored.
        case 0:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        }
    }

    /**
     * On key down
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // slide menu
        if (UtilsGUI.slidingDrawerMenuKey(this, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
