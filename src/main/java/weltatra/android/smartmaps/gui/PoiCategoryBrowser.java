/*
 * Shows the waypoints of one POI category as a multiple-choice list in which each row's check mark
 * mirrors that waypoint's state field (0 checked, 2 unchecked). Every onResume calls fillListView,
 * which resolves the category, loads and sorts the waypoints on a worker thread, then rebuilds the
 * adapter and check marks on the UI thread. The waypoints field is written by that worker and read
 * by the list callbacks, and list positions index straight into it. Buttons select, invert, delete
 * (for .pou files only) and switch the persisted sort order. When licensed to InfoBox, selection
 * and deletion are turned off and Back returns to InfoBox.
 */
package weltatra.android.smartmaps.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import weltatra.android.smartmaps.InfoBox;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.PoiCategoryListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiClass;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

/**
 * Class for maintaining the list view for category wpts
 */
public class PoiCategoryBrowser extends CustomActivity {

	/** TAG for logging */
	private static String TAG = "PoiCategoryBrowser";
	
	// data
	public static PoiClass poiClass = null;
	/** Category */
	public PoiCategory category = null;
	/** Type of sort 0-names, 1-distance */
	private int fill_sorted = Settings.getPrefInt("KEY_S_POI_SORT_TYPE", 1);
	/** List view for maintaining content */
	private ListView listView = null;
	/** Progress dialog */
	public ProgressDialog progressDialog = null;
	/** Waypoints */
	public Waypoint[] waypoints = null;
	/** Key for save bottom menu status */
	private static final String KEY_B_BOTTOM_MENU_OPEN = 
		"KEY_B_BOTTOM_MENU_OPEN" + PoiCategoryBrowser.TAG;
	/** True if the last touch on the list was left of the check area */
	private boolean clickedLeft;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_poi_category_browser);
		
        findViewById(R.id.spinner_top).setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.list_view_data);
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);

		// init button for select all data
		Button btnSelectAll = (Button)findViewById(R.id.btn_select_all);
		btnSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row is checked and its state copied right away, because enableItem looks up
				// waypoints by list position, so list order and array order must match.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
					enableItem(i);
				}
				// Re-evaluates the delete button now that the selection has changed.
				manageBottomButtons();
			}
		});

		// init button for invert selection
		Button btnInverSelection = (Button)findViewById(R.id.btn_invert_selection);
		btnInverSelection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips every row, so checked rows become unchecked and the other way round, then
				// syncs each waypoint's state with its new check mark.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, !listView.isItemChecked(i));
					enableItem(i);
				}
				manageBottomButtons();
			}
		});
		
		// init button delete selected
		Button btnDeleteSelected = (Button)findViewById(R.id.btn_delete_selected);
		
		// init button Back
		Button btnBack = (Button)findViewById(R.id.btn_back);
		
		// In InfoBox mode deleting is hidden and a Back button replaces it, since the selection
		// buttons are also disabled further down.
		if (UtilsPS.isLicencedToInfoBox()) {
			btnDeleteSelected.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
		} else {
			btnDeleteSelected.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
		}
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back opens InfoBox and finishes this screen instead of returning to the caller.
				Intent intent = new Intent(PoiCategoryBrowser.this, InfoBox.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnDeleteSelected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// confirm deletion of the selected waypoints
				UtilsGUI.dialogDeleteItem(PoiCategoryBrowser.this, 
						null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The dialog is shown on the UI thread before the worker starts,
								// and it is dismissed only in the runOnUiThread block after the
								// deletion.
								progressDialog = ProgressDialog.show(PoiCategoryBrowser.this, 
										Loc.get(R.string.working), 
										Loc.get(R.string.deleting));
								
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Collects the ids of the checked rows, then copies them
										// into a long[] because deleteWaypoints takes a primitive
										// array.
										Vector<Long> vector = new Vector<Long>();
										for (int i = 0; i < listView.getCount(); i++) {
											if (listView.isItemChecked(i))
												vector.add(((Waypoint)listView.getItemAtPosition(i)).id);
										}
										
										long[] selected = new long[vector.size()];
										for (int i = 0; i < vector.size(); i++) {
											selected[i] = vector.get(i);
										}
										PouWritter.deleteWaypoints(
												category.filePath, selected, true);
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												// Refilling looks the .pou category up again by file
												// path, so the list shows the file as it is after
												// the deletion.
												fillListView();
											}
										});
									}
								}).start();
							}
						});
			}
		});

		// Button for set sorting type - name
		((Button)findViewById(R.id.btn_sort_by_name)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is saved under KEY_S_POI_SORT_TYPE, so the next opening starts in
				// this order. The pressed button is disabled to mark the active mode.
				fill_sorted = 0;
				Settings.setPrefInt("KEY_S_POI_SORT_TYPE", fill_sorted);
				fillListView();
				
				((Button)v).setEnabled(false);
				((Button)findViewById(R.id.btn_sort_by_distance)).setEnabled(true);
			}
		});
		((Button)findViewById(R.id.btn_sort_by_name)).setEnabled(fill_sorted == 1);
		
		// Button for set sorting type - distance
		((Button)findViewById(R.id.btn_sort_by_distance)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the name button, but with value 1, which is sorting by distance.
				fill_sorted = 1;
				Settings.setPrefInt("KEY_S_POI_SORT_TYPE", fill_sorted);
				fillListView();
				
				((Button)v).setEnabled(false);
				((Button)findViewById(R.id.btn_sort_by_name)).setEnabled(true);
			}
		});
		((Button)findViewById(R.id.btn_sort_by_distance)).setEnabled(fill_sorted != 1);			

		
		// InfoBox mode allows no bulk selection, so the separator next to these buttons is hidden
		// as well.
		if (UtilsPS.isLicencedToInfoBox()) {
			btnInverSelection.setEnabled(false);
			btnSelectAll.setEnabled(false);
			
			((ImageView)findViewById(R.id.verticalseparator)).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list on each resume, including the first one after onCreate, so the
		// category is resolved again every time.
		fillListView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A worker may still be running when the activity goes away, so its dialog could still be
		// on screen.
		if (progressDialog != null)
			progressDialog.dismiss();		
		if (category != null) {
			// Notifies the category when the browser closes, as the back key and onActivityResult
			// also do.
			category.afterStructureBrowserAction();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the sliding drawer first; other keys fall through to the default
		// handling.
		if (UtilsGUI.slidingDrawerMenuKey(this, event))
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In InfoBox mode every key event is dropped without dispatch, so neither the back key nor
		// onKeyDown run, and leaving relies on the Back button.
		if (UtilsPS.isLicencedToInfoBox())
			return false;
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The category is notified on back key down, before super handles the key and closes
			// the activity.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (category != null)
					category.afterStructureBrowserAction();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * This method access waypoints, get the list (vector variable) and fill waypoints to listView
	 */
	public void fillListView() {
		try {
			// The intent extra is the key passed to poiClass.getPoiCategory when no reloaded
			// category is found.
			String categoryPrefix = getIntent().getStringExtra("category");
			// pokud se jedna o InfoBox, natahnout prislusnou category
			if (UtilsPS.isLicencedToInfoBox()) {
				// Scans every database. If several paths end with that name, the last one wins.
				for (int i = 0; i < A.getPoiManager().getDatabasesSize(); i++) {
					FilePAbstract file = A.getPoiManager().getDatabase(i, false);
					if (file.filePath.endsWith("podralsko.poi")) {
						poiClass = file.getPoiClass(0);
					}
				}
			}
			// A null poiClass throws here, and the catch below only logs it. A .pou reloaded after
			// a deletion sits in a new category object.
			PoiCategory reloaded = category == null ? null : A.getPoiManager().getDatabaseCategoryPou(category.filePath);
			category = reloaded != null ? reloaded : poiClass.getPoiCategory(categoryPrefix);
			
			// Closes the screen when no category matches.
			if (category == null) {
				finish();
				return;
			}
			((TextView)findViewById(R.id.title_text)).setText(category.getName());
			
			progressDialog = ProgressDialog.show(this, 
					Loc.get(R.string.working),
					Loc.get(R.string.loading));
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// On the first load every waypoint gets state 2, so the list opens with all
					// rows unchecked, and then the category is flagged as loaded. Later loads keep
					// the states the user set.
					if (!category.isWaypointsLoaded()) {
						waypoints = category.getWaypoints();
						for (int i = 0; i < waypoints.length; i++) {
							waypoints[i].state = 2;
						}
						category.setOnMapLoaded(true);
					} else {
						waypoints = category.getWaypoints();
					}
				
					// Sorts the array in place, 0 by name and 1 by distance. The resulting order
					// sets the list positions that enableItem and onItemClick use.
					Waypoint.sortWpts(waypoints, fill_sorted);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PoiCategoryListAdapter adapter = new PoiCategoryListAdapter(
									PoiCategoryBrowser.this, listView);
							listView.setAdapter(adapter);	
							listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
							// Type-to-filter is enabled only for the name order.
							listView.setTextFilterEnabled(fill_sorted == 0);
							listView.setFastScrollEnabled(true);

							for (int i = 0; i < waypoints.length; i++) {
								// A row is checked unless its state is 2. For example, state 0
								// gives a checked row.
								listView.setItemChecked(i, waypoints[i].state != 2);
							}
							
							listView.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_UP:
										// Records whether the tap ended left of the 50dp strip at
										// the right edge. Returning false lets the normal click
										// proceed, and onItemClick reads the flag afterwards. For
										// example, with a 480 px width and a 1.5 density, 50dp is
										// 75 px, so any x below 405 counts as left.
										clickedLeft = event.getX() < v.getWidth() - Utils.getDpPixels(50.0f);
										break;
									}
					        		return false;
								}
							});
							
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									if (clickedLeft) {
										// Multiple-choice mode has already toggled this row, so
										// toggling it back leaves the selection unchanged while
										// the waypoint menu opens.
										listView.setItemChecked(position, !listView.isItemChecked(position));
										WaypointUtils.showWaypointMenu(
												category.getWaypoint(waypoints[position]), 
												PoiCategoryBrowser.this);
									} else {
										((ImageView)view.findViewById(R.id.layoutIconedListAdapterImageView02)).setImageDrawable(getImageState(listView.isItemChecked(position)));
										enableItem(position);
										manageBottomButtons();
									}
								}
							});
							
							manageBottomButtons();
							progressDialog.dismiss();
						}
					});
				
					// Posted after the list update, so the toast appears once the empty list has
					// been set up.
					if (waypoints.length == 0)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PoiCategoryBrowser.this, "Empty category", Toast.LENGTH_SHORT).show();
							}
						});
				}
			}).start();
			
		} catch (Exception e) {
			Logger.e(TAG, "fillListView()", e);
		}		
	}
	
	/**
	 * Return ON/OFF image of selected item
	 * @param on does item is selected
	 * @return resource
	 */
	private Drawable getImageState(Boolean on) {
		if (!on)
			return Images.getImageD(R.drawable.img_off);
		else
			return Images.getImageD(R.drawable.img_on);		
	}	
	
	/**
	 * Check if there is any item selected/checked 
	 * @return true if there is any element, else false
	 */
	private boolean isSomethingSelected() {
		// Stops at the first checked row. An empty list returns false.
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i))
				return true;
		}
		return false;		
	}
	
	/**
	 * To maitain enabled appereance of buttons 
	 */
	private void manageBottomButtons() {
		// Deleting is possible only for a category whose file path ends in "pou" and only while at
		// least one row is checked.
		if (category == null || category.filePath == null || 
				category.filePath.length() == 0 || !category.filePath.endsWith("pou")) {
			((Button)findViewById(R.id.btn_delete_selected)).setEnabled(false);
		} else {
			((Button)findViewById(R.id.btn_delete_selected)).setEnabled(isSomethingSelected());			
		}
	}
	
	/**
	 * Sets the state of the waypoint on position from its check box
	 * @param position the item position 
	 */
	private void enableItem(int position) {
		// Check mark to state: checked gives 0, unchecked gives 2, the same values fillListView
		// reads when it sets the check marks.
		if (listView.isItemChecked(position))
			waypoints[position].state = 0; // set as ENABLED
		else 
			waypoints[position].state = 2; // set as DISABLED
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK is handled. The category is notified and OK is passed
		// back before this screen closes.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			category.afterStructureBrowserAction();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
