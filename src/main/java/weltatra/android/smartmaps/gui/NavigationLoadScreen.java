/*
 * Lists the saved planner files or saved itinerary files, chosen by the EXTRA_I_MANAGE_TYPE intent
 * extra, so one can be loaded or several can be deleted. onCreate sets the title and the sort
 * buttons from a per-type preference, and onResume and every sort change call fillListView.
 * fillListView rebuilds the list and the `files` vector, and re-attaches the delete, touch and
 * item-click listeners so they use the new vector. Each row has two touch zones: the touch
 * listener records which zone was hit, and the click listener then either loads the file and
 * finishes the activity or toggles the row's check mark.
 */
package weltatra.android.smartmaps.gui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

/**************************************************************************************************************** 
 * Main user interface to load content of planned and itirinare
 ***************************************************************************************************************/
public class NavigationLoadScreen extends CustomActivity {
	private static final String TAG = "NavigationLoadScreen";
	
	public static final String EXTRA_I_MANAGE_TYPE = "EXTRA_I_MANAGE_TYPE";
	public static final int MANAGE_TYPE_PLANNER = 0;
	public static final int MANAGE_TYPE_ITIRINARE = 1;
	
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + 
			NavigationLoadScreen.class.getSimpleName(); 
	
	private ListView mListView;
	public Button sortNameButton, sortDateButton;
	public ProgressDialog progressDialog; 
	private boolean clickedLeft;
	// sort type: 0 = by name, 2 = by date
	private int manageType, fill_sorted = Settings.getPrefInt("KEY_S_PLANNER_SORT_TYPE", 2);
	public Button deleteButton;
	private static final int MENU_DELETE_SELECTED = 0;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planner_load_screen);
		manageType = getIntent().getIntExtra(EXTRA_I_MANAGE_TYPE, MANAGE_TYPE_PLANNER);
		
		sortNameButton = (Button) findViewById(R.id.btn_sort_by_name);
		sortDateButton = (Button) findViewById(R.id.btn_sort_by_date);
		
		if (manageType == MANAGE_TYPE_PLANNER) {
			((TextView) findViewById(R.id.title_text)).setText(R.string.planner_load);
			fill_sorted = Settings.getPrefInt("KEY_S_PLANNER_SORT_TYPE", 2);
		} else {
			((TextView) findViewById(R.id.title_text)).setText(R.string.itirinare_load);
			fill_sorted = Settings.getPrefInt("KEY_S_ITINERARE_SORT_TYPE", 2);
		}
		// init sliding drawer
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
		
		deleteButton = (Button) findViewById(R.id.btn_delete_selected);
		
		// Only the active sort is disabled; a stored value other than 0 or 2 leaves both buttons
		// as the layout defines them.
		if (fill_sorted == 0) {
			sortNameButton.setEnabled(false);
			sortDateButton.setEnabled(true);
		} else if (fill_sorted == 2) {
			sortNameButton.setEnabled(true);
			sortDateButton.setEnabled(false);
		}
		sortNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is stored under the key for the current type, so planner and
				// itinerary lists each keep their own sort order across visits.
				fill_sorted = 0;
				if (manageType == MANAGE_TYPE_PLANNER) {
					Settings.setPrefInt("KEY_S_PLANNER_SORT_TYPE", fill_sorted);
				} else {
					Settings.setPrefInt("KEY_S_ITINERARE_SORT_TYPE", fill_sorted);
				}
				fillListView();
				((Button) v).setEnabled(false);
				((Button) findViewById(R.id.btn_sort_by_date)).setEnabled(true);				
			}
		});
		sortDateButton = (Button) findViewById(R.id.btn_sort_by_date);
		sortDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fill_sorted = 2;
				if (manageType == MANAGE_TYPE_PLANNER) {
					Settings.setPrefInt("KEY_S_PLANNER_SORT_TYPE", fill_sorted);
				} else {
					Settings.setPrefInt("KEY_S_ITINERARE_SORT_TYPE", fill_sorted);
				}				
				fillListView();
				((Button) v).setEnabled(false);
				((Button) findViewById(R.id.btn_sort_by_name)).setEnabled(true);				
			}
		});
		
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onResume() {
    	super.onResume();
    	// Rebuilding on every resume makes the list reflect files saved or deleted while this
    	// screen was in the background.
    	fillListView();
	}
    
    public void fillListView() {
    	try {
	    	mListView = (ListView) findViewById(R.id.list_view_content);
	    	
	    	final ArrayList<DataInfo> data;
	    	final Vector<File> files;
	    	if (manageType == MANAGE_TYPE_PLANNER) {
	        	// `files` is taken from the already sorted `data`, not from the raw listing,
	        	// because the handlers below look files up by list position.
	        	data = PlannerScreen.getFilesAsDataInfo(PlannerScreen.getFiles(), fill_sorted);
	        	files = PlannerScreen.getFiles(data);
	    	} else {
	        	data = ItirinareScreen.getFilesAsDataInfo(ItirinareScreen.getFiles(), fill_sorted);
	        	files = ItirinareScreen.getFiles(data);
	    	}
			
	        // first attach listener to button
	        deleteButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                UtilsGUI.dialogDeleteItem(NavigationLoadScreen.this, 
	                null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	progressDialog = ProgressDialog.show(NavigationLoadScreen.this,
					    			Loc.get(R.string.working), Loc.get(R.string.deleting));
					    	
					    	// start separate thread
					    	new Thread(new Runnable() {
								@Override
								public void run() {
									// delete all checked items
									for (int i = 0; i < files.size(); i++) {
										if (mListView.isItemChecked((int) i))
											new File(files.get(i).getAbsolutePath()).delete();
									}
									
									// this should be called on ui thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
											fillListView();
										}
									});
								}
							}).start();
						}
	                });            	
	            }
	        });
	        
			// first create adapter
	        final IconedListAdapter adapter = new IconedListAdapter(this, data, mListView, false);
	        
			// now set adapter to ListView
	        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        mListView.setAdapter(adapter);
	        
			// attach touch listener
	        mListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// The item click fires after ACTION_UP, so this flag is already set when
						// onItemClick reads it. The right-most 50 dp is the check-mark zone: on a
						// 1080 px wide list at 3 px per dp, x < 930 counts as a left tap.
						clickedLeft = event.getX() < (v.getWidth() - Utils.getDpPixels(50f));
					}
					// Returning false lets the ListView go on with its normal click and check
					// handling.
					return false;
				}
			});
	        
			// attach click listener to list
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
					if (clickedLeft) {
						if (manageType == MANAGE_TYPE_PLANNER) {
							// A plan that still holds items would be replaced, so the user must
							// confirm before it is loaded.
							if (A.getPlannerContent().getItemCount() > 0) {
								UtilsGUI.showDialogQuestion(NavigationLoadScreen.this, R.string.qei_actual_plan_not_saved_overwrite,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										loadPlan(files.get(position).getAbsolutePath());
									}
								});
							} else {
								loadPlan(files.get(position).getAbsolutePath());
							}
						} else {
							loadItirinare(files.get(position).getAbsolutePath());
						}
					} else {
						((ImageView) view.findViewById(R.id.layoutIconedListAdapterImageView02)).
								setImageDrawable(getImageState(mListView.isItemChecked(position)));
						// Delete stays enabled only while at least one row is checked.
						if (adapter.isAnyItemChecked()) {
				            deleteButton.setEnabled(true);
						} else {
				            deleteButton.setEnabled(false);
						}
					}
				}
			});
    	} catch (Exception ex) {
			// On failure the error is logged and the list keeps whatever it showed before.
			Logger.e(TAG, "fillListView()", ex);
    	}
    }
    
    private Drawable getImageState(Boolean flag) {
    	if (flag == false)
    		return Images.getImageD(R.drawable.img_off);
    	else
    		return Images.getImageD(R.drawable.img_on);
    }
    
    private void loadPlan(String path) {
		// Loading hands the path to the shared planner content and closes this screen, which
		// returns the user to the previous activity.
		A.getPlannerContent().startPlanning(path);
		// exit this activity
		finish();
    }
	
	private void loadItirinare(String path) {
		RouteManager.initializeRoute(path);
		// exit this activity
		finish();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always returning true lets the options menu be shown without changing its items.
		return true;
	}
}
