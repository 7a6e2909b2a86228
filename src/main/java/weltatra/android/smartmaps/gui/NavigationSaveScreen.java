/*
 * Saves the current plan or the current itinerary under a name the user types, or over an existing
 * file picked from the list. The EXTRA_I_MANAGE_TYPE intent extra decides which kind of data is
 * saved and what name is suggested at first. The create button saves only when the typed name does
 * not match a listed name, ignoring case. Tapping a listed file opens a menu to overwrite it
 * (after a confirmation) or to delete it. A successful save closes the screen; a failed one shows
 * a toast and leaves the screen open.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;

/**************************************************************************************************************** 
 * Main user interface to save content of planned and itirinare
 ***************************************************************************************************************/
public class NavigationSaveScreen extends CustomActivity {
	private static final String TAG = "NavigationSaveScreen";
	
	public static final String EXTRA_I_MANAGE_TYPE = "EXTRA_I_MANAGE_TYPE";
	public static final int MANAGE_TYPE_PLANNER = 0;
	public static final int MANAGE_TYPE_ITIRINARE = 1;

	private EditText editText;
	private int manageType;
	private ListView listView;
	private Vector<File> files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_save_screen);
		manageType = getIntent().getIntExtra(EXTRA_I_MANAGE_TYPE, MANAGE_TYPE_PLANNER);
		
		editText = (EditText) findViewById(R.id.edit_text_01);		
		if (manageType == MANAGE_TYPE_PLANNER) {
			((TextView) findViewById(R.id.title_text)).setText(R.string.planner_save);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());        
			StringBuffer sb = new StringBuffer();
			Formatter fmt = new Formatter(sb);
			// Suggests a timestamp name of the form year_month_day-hour_minute_second. The `k`
			// conversion gives the hour of the 24-hour clock from 0 to 23, without the leading
			// zero that `H` would add.
			fmt.format("%1$tY_%1$tm_%1$td-%1$Tk_%1$TM_%1$TS",cal);
			fmt.flush();
			editText.setText(sb.toString());
		} else {
			((TextView) findViewById(R.id.title_text)).setText(R.string.itirinare_save);
			// Itineraries start with the name of the route that is currently active in
			// RouteManager.
			editText.setText(RouteManager.actualRoute.getName());
		}
		
		((Button) findViewById(R.id.btn_create_new)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String itemName = UtilsGUI.getTextFromEditText(editText);
				// A duplicate name does nothing and shows no message. For example, "trip" is
				// refused when "Trip" is already listed.
				if (itemName != null && isUnique(itemName)) {
					// Both types are saved in the same routes folder; only the extension differs
					// (.gpx for plans, .nav for itineraries).
					if (manageType == MANAGE_TYPE_PLANNER)
						saveData(DataImport.fileName(itemName, FileSystem.ROOT + 
								"routes/", ".gpx"));
					else
						saveData(DataImport.fileName(itemName, FileSystem.ROOT + 
								"routes/", ".nav"));					
				}
			}
		});
		
		listView = (ListView) findViewById(R.id.list_view_content);
    }
    
    private boolean isUnique(String itemName) {
    	// Before the first fillListView there is no adapter yet, so every name is accepted.
    	if (listView.getAdapter() == null)
    		return true;

    	// Counts with the size of `files` but compares the names held by the adapter. Both are
    	// built from the same listing in fillListView, so the indexes refer to the same file.
    	for (int i = 0; i < files.size(); i++) {
			if (((DataInfo) listView.getAdapter().
					getItem(i)).getName().equalsIgnoreCase(itemName))
				return false;
		}
    	
    	return true;    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	fillListView();
	}
	
	public void fillListView() {
		try {
			final ArrayList<DataInfo> data;
	    	if (manageType == MANAGE_TYPE_PLANNER) {
	        	// Unlike the load screen, the raw listing is shown unsorted; the click handlers
	        	// index `files` by list position.
	        	files = PlannerScreen.getFiles();
	    		data = PlannerScreen.getFilesAsDataInfo(files);
	    	} else {
	        	files = ItirinareScreen.getFiles();
	        	data = ItirinareScreen.getFilesAsDataInfo(files);
	    	}
			
			// first create adapter
	        final IconedListAdapter adapter = new IconedListAdapter(this, data, listView, false);
			
			// now set adapter to ListView
	        listView.setAdapter(adapter);
			
			// attach click listener to list
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
					final ArrayList<DataInfo> data = new ArrayList<DataInfo>();
					data.add(new DataInfo(getString(R.string.overwrite), null, 
							R.drawable.ic_edit));
					data.add(new DataInfo(getString(R.string.delete), null, 
							R.drawable.ic_delete));
					// The options menu is built as its own two-row list. Its rows are told apart
					// later by comparing their label strings.
					final IconedListAdapter adapter = new IconedListAdapter(A.getMain(), data, null, true);
					adapter.setTextView02Visible(0, true);
					adapter.setTextView02NumberOfLines(1);
					
					AlertDialog dialog = new AlertDialog.Builder(NavigationSaveScreen.this)
							.setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setCustomTitle(UtilsGUI.getCustomTitle(NavigationSaveScreen.this, android.R.drawable.ic_dialog_info, 
									getString(R.string.save_new_plan), false))
							.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									DataInfo dataInfo = data.get(which);
									// Overwriting asks for confirmation and then writes to the
									// chosen file's existing path, so the file keeps its old name.
									if (dataInfo.getName().equals(getString(R.string.overwrite))) {
										UtilsGUI.dialogOverwriteItem(NavigationSaveScreen.this, files.get(position).getName(), 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														saveData(files.get(position).getAbsolutePath());
													}
												});
									} else if (dataInfo.getName().equals(getString(R.string.delete))) {
										UtilsGUI.dialogDeleteItem(NavigationSaveScreen.this, 
												files.get(position).getName(), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// After a delete the list is rebuilt, so the
														// positions captured by later clicks match the new
														// vector.
														files.get(position).delete();
														fillListView();
													}
												});
									}
								}
							}).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOwnerActivity(NavigationSaveScreen.this);
					dialog.show();
				}
			});
			
			// With no saved files, the secondary text view is hidden.
			if (files.size() == 0)
				findViewById(R.id.text_view_02).setVisibility(View.GONE);
    	} catch (Exception ex) {
			Logger.e(TAG, "fillListView()", ex);
    	}
	}
	
	private void saveData(String fileName) {
		if (manageType == MANAGE_TYPE_PLANNER) {
			// The planner content writes the file itself and reports the result. Only success
			// closes the screen, so after a failure the user can retry or pick another name.
			if (A.getPlannerContent().saveActualPlanToFile(fileName)) {
				ManagerNotify.toastShortMessage(Loc.get(R.string.plan_saved));
				finish();
			} else {
				ManagerNotify.toastShortMessage(Loc.get(R.string.problem_during_save));
			}
		} else if (manageType == MANAGE_TYPE_ITIRINARE) {
			// An itinerary is saved by copying the temporary route file to the target, overwriting
			// it when the path was picked from the list.
			if (FileSystem.copyFile(new File(RouteConfig.TEMP_ROUTE_FILE), new File(fileName))) {
				ManagerNotify.toastShortMessage(Loc.get(R.string.itirinare_saved));
				finish();
			} else {
				ManagerNotify.toastShortMessage(Loc.get(R.string.problem_during_save));
			}
		}
	}

}
