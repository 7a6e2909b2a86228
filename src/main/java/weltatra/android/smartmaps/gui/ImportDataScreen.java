/*
 * Lets the user pick the POI database, class and category that imported data should go into, and
 * hands the choice back to the caller as a result intent. Three cascading spinners drive the flow:
 * selecting a database refills the class spinner, and selecting a class refills the category
 * spinner. Each selection is saved in Settings by name and restored on the next visit. The "type"
 * extra picks the mode, and for type 10004 a file path is probed for geocache content. The add
 * buttons open GetStringDialog, and onActivityResult adds the entered name; a new category waits
 * in lastPoiCategory until an icon is chosen.
 */
package weltatra.android.smartmaps.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.FileImportHandler;
import weltatra.android.smartmaps.geoData.Route;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiClass;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;

public class ImportDataScreen extends CustomActivity {

	private static String TAG = "ImportDataScreen";

	/**
	 * Static, and assigned only when the type is 10004; for the other types it is not reassigned
	 * here, so returnData sends whatever value it last held.
	 */
	private static String filePath = null;
	public static Waypoint saveWaypoint;

	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell which name
	 * dialog answered.
	 */
	private static final int GET_DATABASE_NAME = 0;
	private static final int GET_CLASS_NAME = 1;
	private static final int GET_CATEGORY_NAME = 2;

	private Spinner spinner01, spinner02, spinner03;
	private Button button01, button02, button03, buttonCancel, buttonOk;
	private CheckBox checkboxOverwrite, checkboxGeocache;

	/**
	 * Lists backing the three spinners; their sizes decide which controls are enabled.
	 */
	private ArrayList<DataInfo> databases, classes, categories;
	/**
	 * Read from the "type" extra; 10004 (the default when the extra is missing) means a file
	 * import, while 10005 and 10006 change which checkboxes are shown.
	 */
	private int actualType;
	/**
	 * A category built from a typed name but not yet added to any class; it is held here until
	 * setIconToLastCategory receives the chosen icon.
	 */
	private PoiCategory lastPoiCategory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Listeners are attached before setDatabases and the mode block run, so the performClick
		// calls below already trigger the geocache checkbox listener.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_import_screen);

		// create default data
		actualType = this.getIntent().getIntExtra("type", 10004);
		// The file path is read only in import mode; the OK handler and the geocache probe below
		// both depend on it.
		if (actualType == 10004)
			filePath = this.getIntent().getStringExtra("filePath");						

		// get components
		spinner01 = (Spinner) findViewById(R.id.layoutImportScreenSpinner01);
		spinner02 = (Spinner) findViewById(R.id.layoutImportScreenSpinner02);
		spinner03 = (Spinner) findViewById(R.id.layoutImportScreenSpinner03);
		button01 = (Button) findViewById(R.id.layoutImportScreenButton01);
		button01.setText(Loc.get(R.string.add_new_db));
		// Asks for a new database name; the answer comes back in onActivityResult under
		// GET_DATABASE_NAME.
		button01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ImportDataScreen.this, GetStringDialog.class);
				intent.putExtra("title", Loc.get(R.string.database_name));
				startActivityForResult(intent, GET_DATABASE_NAME);
			}
		});
		button02 = (Button) findViewById(R.id.layoutImportScreenButton02);
		button02.setText(Loc.get(R.string.add_new_group));
		button02.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) {
				Intent intent = new Intent(ImportDataScreen.this, GetStringDialog.class);
				intent.putExtra("title", Loc.get(R.string.class_name));
				startActivityForResult(intent, GET_CLASS_NAME);
			}
		});
		button03 = (Button) findViewById(R.id.layoutImportScreenButton03);
		button03.setText(Loc.get(R.string.add_new_cat));
		button03.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) {
				Intent intent = new Intent(ImportDataScreen.this, GetStringDialog.class);
				intent.putExtra("title", Loc.get(R.string.category_name));
				startActivityForResult(intent, GET_CATEGORY_NAME);
			}
		});				
		// get checkBox
		checkboxOverwrite = (CheckBox) findViewById(R.id.layoutImportScreenCheckBoxOverwrite);
		checkboxOverwrite.setText(Loc.get(R.string.overwrite_with_new_data));				
		// get checkBox
		checkboxGeocache = (CheckBox) findViewById(R.id.layoutImportScreenCheckBoxGeocache);
		checkboxGeocache.setText(Loc.get(R.string.separate_cache_to_category));			
		// Any toggle rebuilds the class spinner, which leads through its selection listener to
		// setCategories, where the checkbox state shows or hides the category row.
		checkboxGeocache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
				setClasses();
			}
		});
		buttonOk = (Button) findViewById(R.id.btn_bottom_01);
		buttonOk.setText(Loc.get(R.string.ok));		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				try {
					// Spinner positions index straight into the manager's database list and the
					// class and category lists, so adapter order must match list order;
					// getDatabase uses the same true flag as getDatabasesDataInfo in setDatabases.
					FilePAbstract pfd = A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true);
					PoiClass pc = pfd.classes.get(spinner02.getSelectedItemPosition());										
					PoiCategory pcat = null;
					// With the geocache box checked, no category is chosen here, and returnData
					// then leaves out every category extra.
					if (checkboxGeocache.isChecked()) {
						pcat = null;
					} else {
						pcat = pc.categories.get(spinner03.getSelectedItemPosition());
					}

					if (actualType == 10005 || actualType == 10006) {
						returnData(pfd, pc, pcat, null);
					} else if (actualType == 10004) {
						// special for GEOCACHING format, check if waypoint file exist
						// user must use same filename with extension as -wpts.gpx
						int dotIndex = filePath.lastIndexOf(".");
						// The companion file sits beside the input with "-wpts.gpx" in place of
						// the extension, e.g. "/sd/caches.gpx" gives "/sd/caches-wpts.gpx"; a path
						// with no dot gets the suffix appended to the whole path.
						File testOnWaypoints = new File((dotIndex >= 0 ? filePath.substring(0, dotIndex) : filePath) + "-wpts.gpx");
						Logger.i(TAG, " - testOnWaypoints:" + testOnWaypoints.getAbsolutePath() + ", exists:" + testOnWaypoints.exists());
						if (testOnWaypoints.exists()) {
							returnData(pfd, pc, pcat, testOnWaypoints);
						} else {
							returnData(pfd, pc, pcat, null);
						}
					}		
				} catch (Exception e) {
					Logger.e(TAG, "onCreate()", e);
				}
			}
		});
		buttonCancel = (Button) findViewById(R.id.btn_bottom_02);
		buttonCancel.setText(Loc.get(R.string.cancel));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// set data
		setDatabases();		
		if (actualType == 10005) {
			checkboxOverwrite.setVisibility(View.GONE);
			checkboxGeocache.setVisibility(View.GONE);
		} else if (actualType == 10006) {
			// The click runs the change listener and then hides the box, so the user cannot change
			// this mode.
			checkboxGeocache.performClick();
			checkboxGeocache.setVisibility(View.GONE);
		} else if (actualType == 10004) {			
			// The handler's callbacks are empty; only the returned flag is used here.
			boolean isGeocache = DataImport.isGeocacheGpxFile(new File(filePath), new FileImportHandler() {							
				@Override
				public void onStop() {								
				}							
				@Override
				public void onStart(String fileName) {
				}
				@Override
				public void addWaypoint(Waypoint waypoint) {									
				}
				@Override
				public void addRoute(Route route) {									
				}
			});
			// For a geocache file the box is clicked but stays visible, so the user can still
			// switch back to choosing a category.
			if (isGeocache) {
				checkboxGeocache.performClick();				
			} else {
				checkboxGeocache.setVisibility(View.GONE);
			}
		}
	}

	private void returnData(FilePAbstract pfd, PoiClass pc, PoiCategory pcat, File gpxWaypointsFile) {
		// Names are trimmed before they are returned. The category extras are added only when a
		// category exists, and for a newly created category categoryFilePath is the path built in
		// onActivityResult, whose file may not exist yet. The overwrite flag is added in every
		// case.
		Intent intent = new Intent();
		intent.putExtra("filePath", filePath);
		if (gpxWaypointsFile != null) {				
			intent.putExtra("filePathWaypoints", gpxWaypointsFile.getAbsolutePath());
		}
		intent.putExtra("databaseName", pfd.getName().trim());
		intent.putExtra("className", pc.getName().trim());
		if (pcat != null) {		
			intent.putExtra("categoryName", pcat.getName().trim());
			intent.putExtra("categoryFilePath", pcat.filePath);
			intent.putExtra("categoryIconIdent", pcat.getIconIdent());
		}
		intent.putExtra("overwrite", checkboxOverwrite.isChecked());		
		
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setDatabases() {
		// Rebuilds the database spinner and restores the last saved database by name, falling back
		// to position 0 when no name matches.
		databases = A.getPoiManager().getDatabasesDataInfo(true);
		IconedListAdapter listAdapter = new IconedListAdapter(this, databases, spinner01, true);
		listAdapter.setTextView02Visible(View.GONE, true);
		spinner01.setAdapter(listAdapter);
		spinner01.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				// Saved on every selection so that the next opening of the screen starts on the
				// same database.
				Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_DATABASE", A.getPoiManager().
						getDatabase(spinner01.getSelectedItemPosition(), true).getName());
				setClasses();
			}
			public void onNothingSelected(AdapterView<?> arg0) {            	
			}
		});
		if (databases.size() > 0) {
			int setBefore = 0;
			String last = Settings.getPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_DATABASE", "");
			Logger.i(TAG, "setDatabases(), size:" + databases.size() + ", last:" + last);
			for (int a = 0; a < databases.size(); a++) {
				// The match is exact and case-sensitive, and the first match wins.
				if (A.getPoiManager().getDatabase(a, true).getName().equals(last)) {
					setBefore = a;
					break;
				}				
			}
			spinner01.setSelection(setBefore);
		}
		// Everything downstream is disabled and emptied here; the database spinner's selection
		// listener calls setClasses, which enables the class controls again when the database has
		// classes.
		setSpinnerEnabled(spinner02, false);
		setSpinnerEnabled(spinner03, false);
		button03.setEnabled(false);
		checkboxGeocache.setEnabled(false);
		buttonOk.setEnabled(false);
		// With no database, only the add-database button stays usable.
		if (databases.size() == 0) {
			setSpinnerEnabled(spinner01, false);
			button02.setEnabled(false);
		} else {
			setSpinnerEnabled(spinner01, true);
			button02.setEnabled(true);
		}
	}

	private void setClasses() {
		// Nothing to show without a database, and the spinner position would not point to one.
		if (databases.size() == 0) return;
		// Captured as final so that the class listener resolves positions against the database
		// that was selected when this method ran.
		final FilePAbstract pfd = A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true);
		classes = pfd.getClassDataInfo();
		IconedListAdapter listAdapter02 = new IconedListAdapter(this, classes, spinner02, true);
		listAdapter02.setTextView02Visible(View.GONE, true);
		spinner02.setAdapter(listAdapter02);
		spinner02.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CLASS", 
						pfd.getPoiClass(spinner02.getSelectedItemPosition()).getName());
				setCategories();
			}
			public void onNothingSelected(AdapterView<?> arg0) {            	
			}
		});
		if (classes.size() > 0) {
			int setBefore = 0;
			String last = Settings.getPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CLASS", "");
			Logger.i(TAG, "setClasses(), size:" + classes.size() + ", last:" + last);			
			for (int a = 0; a < classes.size(); a++) {
				if (pfd.getPoiClass(a).getName().equals(last)) {
					setBefore = a;
					break;
				}				
			}
			spinner02.setSelection(setBefore);
		}		
		// Categories and OK stay disabled until a class selection calls setCategories.
		setSpinnerEnabled(spinner03, false);				
		buttonOk.setEnabled(false);
		if (classes.size() == 0) {
			setSpinnerEnabled(spinner02, false);						
			button03.setEnabled(false);		
			// The geocache option is available only once a class exists to hold the data.
			checkboxGeocache.setEnabled(false);
		} else {
			setSpinnerEnabled(spinner02, true);									
			button03.setEnabled(true);		
			checkboxGeocache.setEnabled(true);
		}
	}

	private void setCategories() {			
		// Assumes both the database and class spinners hold valid selections.
		final PoiClass pc = A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true).
				classes.get(spinner02.getSelectedItemPosition());
		categories = pc.getCategoryDataInfo();
		IconedListAdapter listAdapter03 = new IconedListAdapter(this, categories, spinner03, true);
		listAdapter03.setTextView02Visible(View.GONE, true);
		spinner03.setAdapter(listAdapter03);
		spinner03.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
				Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CATEGORY", 
						pc.getPoiCategory(spinner03.getSelectedItemPosition()).getName());
			}
			public void onNothingSelected(AdapterView<?> arg0) {            	
			}
		});
		if (categories.size() > 0) {
			int setBefore = 0;
			String last = Settings.getPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CATEGORY", "");
			Logger.i(TAG, "setCategories(), size:" + categories.size() + ", last:" + last);
			for (int a = 0; a < categories.size(); a++) {
				if (pc.getPoiCategory(a).getName().equals(last)) {
					setBefore = a;
					break;
				}				
			}
			spinner03.setSelection(setBefore);
		}
		// In geocache mode no category is needed, so OK is enabled and the whole category row is
		// hidden.
		if (checkboxGeocache.isChecked()) {
			setSpinnerEnabled(spinner03, false);						
			button03.setEnabled(false);		
			buttonOk.setEnabled(true);	
			spinner03.setVisibility(View.GONE);
			button03.setVisibility(View.GONE);
		} else {
			// Otherwise OK requires at least one category to pick.
			if (categories.size() == 0) {
				setSpinnerEnabled(spinner03, false);								
				buttonOk.setEnabled(false);
			} else {
				setSpinnerEnabled(spinner03, true);								
				buttonOk.setEnabled(true);			
			}
			spinner03.setVisibility(View.VISIBLE);
			button03.setVisibility(View.VISIBLE);
		}
	}	

	private void setSpinnerEnabled(Spinner spinner, boolean enabled) {		
		// Disabling also swaps in an empty adapter so that stale entries disappear; enabling keeps
		// the current adapter, so callers set the adapter first.
		spinner.setEnabled(enabled);
		if (!enabled) {
			spinner.setAdapter(new IconedListAdapter(this, new ArrayList<DataInfo>(), spinner, false));
		}
	}

	/**
	 * If the user create new category for imported file, in this moment the category file is not created and does not exist. 
	 * When is called for user to set icon for category, we can store just Category object without need to create file, so 
	 * we know which category to save and where to find it. When user chooses icon, this method is called. 
	 * @param icon - icon picked in dialog to draw on map
	 */
	public void setIconToLastCategory(String icon) {		
		// With no pending category the icon is ignored, but the field is still cleared below.
		if (lastPoiCategory != null) {
			// The prefix is stripped before storing, e.g. "android_flag" becomes "flag".
			if (icon.startsWith("android_"))		
				icon = icon.substring("android_".length());				
			lastPoiCategory.setIconIdent(icon);
			// The category is added only to the in-memory list of the selected class; no file is
			// written here.
			A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true)
			.classes.get(spinner02.getSelectedItemPosition()).categories.add(lastPoiCategory);
			// Saved as the last category so that setCategories selects the new entry.
			Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CATEGORY", lastPoiCategory.getName());
			setCategories();
		}
		// Cleared in every case so that a later icon pick cannot add the same category twice.
		lastPoiCategory = null;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {		
			// Holds the typed name, not a path; this local variable shadows the static field.
			String filePath = data.getStringExtra("text");
			if (requestCode == GET_DATABASE_NAME) {				
				// A false result is treated as a duplicate name, and the user gets a toast
				// instead.
				if (A.getPoiManager().addPouDatabase(filePath)) {
					Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_DATABASE", filePath);
					setDatabases();
				} else {
					ManagerNotify.toastShortMessage(Loc.get(R.string.database_name) + " '" + filePath + "' " + Loc.get(R.string.already_exist));
				}
			} else if (requestCode == GET_CLASS_NAME) {
				FilePAbstract database = A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true);
				for (int a = 0; a < database.classes.size(); a++) {
					// The duplicate check ignores case, so "Shops" is rejected when "shops"
					// already exists.
					if (database.classes.get(a).getName().equalsIgnoreCase(filePath)) {
						ManagerNotify.toastShortMessage(Loc.get(R.string.class_name) + " '" + filePath + "' " + Loc.get(R.string.already_exist));
						return;
					}
				}
				// The new class exists only in memory in the selected database; setClasses then
				// selects it through the saved name.
				PoiClass pc = new PoiClass(null, 1);
				pc.setName(filePath);
				database.classes.add(pc);	
				Settings.setPrefString("KEY_S_IMPORT_DATA_SCREEN_LAST_CLASS", filePath);
				setClasses();
			} else if (requestCode == GET_CATEGORY_NAME) {
				FilePAbstract database = A.getPoiManager().getDatabase(spinner01.getSelectedItemPosition(), true);
				PoiClass pc = database.classes.get(spinner02.getSelectedItemPosition());
				for (int a = 0; a < pc.categories.size(); a++) {
					if (pc.categories.get(a).getName().equalsIgnoreCase(filePath)) {
						ManagerNotify.toastShortMessage(Loc.get(R.string.category_name) + " '" + filePath + "' " + Loc.get(R.string.already_exist));
						return;
					}
				}
				// the category file does not exist yet, so only its future path is set here; the new
				// category is kept in "lastPoiCategory" until the user picks an icon in the dialog,
				// then setIconToLastCategory adds it to the selected class
				String categoryFileName = FileSystem.ROOT + "poi/" + database.getName().trim() + "-" + 
				pc.getName().trim() + "-" + filePath.trim() + ".pou";
				// The file name joins the trimmed database, class and typed names with hyphens;
				// e.g. database "Main", class "Food" and " Pizza " give FileSystem.ROOT +
				// "poi/Main-Food-Pizza.pou". The name itself is stored untrimmed.
				PoiCategory newPoiCategory = new PoiCategory(database, 1);
				newPoiCategory.filePath = categoryFileName;
				newPoiCategory.setName(filePath);
				lastPoiCategory = newPoiCategory;
				UtilsGUI.createChooseSymbolDialog(this, 
						A.getIconsManager().getFileIcons(), "poi_").show();
			}
		}
	}
	
}
