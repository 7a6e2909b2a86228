/*
 * Shows the turn-by-turn itinerary of the route held in RouteManager.actualRoute as a scrollable
 * list, with bottom buttons to navigate, simulate, show route info or its profile, and save, open
 * or delete routes. onCreate binds the views and button listeners, and fillItirinareView rebuilds
 * the list, restores the scroll position and refreshes the buttons' enabled states through
 * manageBottomButtons. The scroll position is kept in a screen-specific preference: onPause stores
 * it, onResume refills the list, and onDestroy resets it to 0. The static helpers list route files
 * in the routes folder and turn them into DataInfo rows for the load and save screens.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.geoData.route.RouteCrossing;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;

public class ItirinareScreen extends CustomActivity {

	private static final String TAG = "ItirinareScreen";
	/**
	 * Both preference keys end with TAG so that their names belong to this screen only.
	 */
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
	private static final String KEY_I_SCROLLER_POSITION = "KEY_I_SCROLLER_POSITION" + TAG;	
	
	private TextView mTv;
	private ListView mListView; 
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.itirinare_screen);    
    
        mTv = (TextView) findViewById(R.id.text_view_no_data);
        mListView = (ListView) findViewById(R.id.list_view_data);
        UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
        fillItirinareView(false);
        

        // initialize navigate button
        Button mButton = (Button) findViewById(R.id.button_navigate);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Navigation starts only when the sound files are present; otherwise the user is
				// asked whether to fetch them, and the screen stays open.
				if (RouteConfig.isSoundReady()) {
			        RouteManager.startNavigation();
			        finish();
				} else { // no sound files
			        UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.qei_no_sound_files_download, 
			        	new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
				        	// A yes answer runs the shared action registered under 20090; the no
				        	// listener below only lets the dialog close.
				        	ActionsMan.getAction(20090).doAction();
						}
					}, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {}
					});
				}
			}
		});
        
        
        // initialize info button
        mButton = (Button) findViewById(R.id.button_info);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reachable only with a route present, because manageBottomButtons disables this
				// button when actualRoute is null.
				RouteManager.actualRoute.showInfoDialog(ItirinareScreen.this, 
						Images.getImageB(R.drawable.ic_routeitinerary), null);				
			}
		});
        
        
        // initialize profile button
        mButton = (Button) findViewById(R.id.button_profile);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent mIntent = new Intent(ItirinareScreen.this, TrackProfileScreen.class);                    
				startActivity(mIntent);
			}
		});
        
                
        // initialize save button
        mButton = (Button) findViewById(R.id.button_save);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ItirinareScreen.this, NavigationSaveScreen.class);
				// The save and open screens are both started with EXTRA_I_MANAGE_TYPE set to 1.
				intent.putExtra("EXTRA_I_MANAGE_TYPE", 1);
				startActivity(intent);
			}
		});
        
        
        // initialize open button
        mButton = (Button) findViewById(R.id.button_open);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// getFiles rescans the routes folder on every click, so a folder emptied since the
				// buttons were last refreshed gives an info dialog instead of an empty load
				// screen.
				if (getFiles().size() == 0)
					UtilsGUI.showDialogInfo(ItirinareScreen.this, R.string.no_itirinare_available);
				else {
					Intent intent = new Intent(ItirinareScreen.this, NavigationLoadScreen.class);
					intent.putExtra("EXTRA_I_MANAGE_TYPE", 1);
					startActivity(intent);
				}
			}
		});
        
        
        // initialize delete button
        mButton = (Button) findViewById(R.id.button_delete);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
			    UtilsGUI.showDialogQuestion(ItirinareScreen.this, 
			    		R.string.qei_do_you_really_want_to_delete_route, 
			    		new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
							    // After the route is destroyed, the view is refilled so the
							    // no-data text replaces the list and the route-dependent buttons
							    // become disabled.
							    RouteManager.destroyNavigation(true);        		
								fillItirinareView(false);
								
							}
						});
			}
		});
                
        
        // initialize simulation button
        mButton = (Button) findViewById(R.id.button_simulate_on);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        RouteManager.startSimulation();
		        finish();
			}
		});
	}
	
    
    @Override
    public void onPause() {
    	super.onPause();
    	// The first visible row is stored here so that the refill in onResume can return to it.
    	Settings.setPrefInt(KEY_I_SCROLLER_POSITION, mListView.getFirstVisiblePosition());
    }
	
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Refilling with true first overwrites the stored position with the list's current first
    	// visible row, so the list is rebuilt without jumping.
    	fillItirinareView(true);
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Resetting to 0 makes the next opening of this screen start at the top, or at the current
    	// crossing while navigating.
    	Settings.setPrefInt(KEY_I_SCROLLER_POSITION, 0);
    }
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// manage Menu key
    	if (UtilsGUI.slidingDrawerMenuKey(this, event))
    		return true;
		
		// The Menu key is first offered to the sliding drawer, and only unhandled keys reach the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}
    
    
	/**
	 * Without a route, only the no-data text is shown; otherwise the list is rebuilt from
	 * getRouteItirinare() and scrolled to the stored row. The method ends by refreshing the bottom
	 * buttons in both cases.
	 */
	public void fillItirinareView(boolean saveScrollPosition) {   
        if (RouteManager.actualRoute == null) {
        	mTv.setVisibility(View.VISIBLE);
        	mListView.setVisibility(View.GONE);

        } else {
        	mTv.setVisibility(View.GONE);
        	mListView.setVisibility(View.VISIBLE);
        	
        	// The current position is saved before the adapter is replaced, because setting a new
        	// adapter would lose it.
        	if (saveScrollPosition)
            	Settings.setPrefInt(KEY_I_SCROLLER_POSITION, mListView.getFirstVisiblePosition());
            
            // itinerary items of the actual route
            final ArrayList<DataInfo> data = RouteManager.actualRoute.getRouteItirinare();
            
            // scroll to actual position
            if (A.getNavigationContent().isNavigating() && 
            		Settings.getPrefInt(KEY_I_SCROLLER_POSITION, 0) == 0) {
            	// While navigating, and only if no position is stored (0), the list jumps to the
            	// first row whose name equals the display name of the navigator's first route
            	// crossing. With no match, or a null crossing, it stays at row 0.
            	RouteCrossing rc = A.getNavigationContent().getNavigator().firstRouteCrossing;
            	if (rc != null) {
            		for (int i = 0; i < data.size(); i++) {
            			if (rc.getDisplayName().equals(data.get(i).getName())) {
            				Settings.setPrefInt(KEY_I_SCROLLER_POSITION, i);
            				break;
            			}
            		}
            	}
            }
            
            // fill the list
            IconedListAdapter adapter = new IconedListAdapter(this, data, mListView, false);
            adapter.setTextView02NumberOfLines(2);
            mListView.setAdapter(adapter);
            mListView.setFastScrollEnabled(true);
            mListView.invalidate();
            
            // item click offers to show the crossing on the map
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
                public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
                	// A click opens a dialog titled with the row's icon and name that offers a
                	// single "map" entry; its positive button, labelled cancel, only dismisses the
                	// dialog.
                	final ArrayList<DataInfo> dataMain = new ArrayList<DataInfo>();
                	dataMain.add(new DataInfo(Loc.get(R.string.map), null, R.drawable.ic_map));
                	
                	IconedListAdapter mAdapter = new IconedListAdapter(A.getMain(), dataMain, null, true);
                	mAdapter.setTextView02Visible(View.VISIBLE, true);
                	mAdapter.setTextView02NumberOfLines(1);
                	
                	final DataInfo dataInfo = data.get(position);
                	AlertDialog mAlert = new AlertDialog.Builder(ItirinareScreen.this)
                	.setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setCustomTitle(UtilsGUI.getCustomTitle(ItirinareScreen.this, dataInfo.getImageB(), 
							dataInfo.getName(), false))
					.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The choice is found by comparing the localized name, so the check
							// relies on dataMain holding the same Loc string.
							if (dataMain.get(which).getName().equals(Loc.get(R.string.map))) {
								RouteCrossing rc;                                
	                            // Both branches map list rows 2k and 2k+1 to crossing k; for
	                            // example, row 5 gives (5 - 1) / 2 = 2, and row 4 gives 4 / 2 = 2.
	                            if (position % 2 == 0) {
	                                rc = (RouteCrossing) RouteManager.actualRoute.getCrossings().get(position / 2);
	                                A.getMapContent().centerMap(rc.getLocation());
	                            } else {
	                                rc = (RouteCrossing) RouteManager.actualRoute.getCrossings().get((position - 1) / 2);
	                                A.getMapContent().centerMap(rc.getLocation());
	                            }
	                            // The map is centred on the crossing, forced centering is turned
	                            // off so it stays there, and this screen closes to reveal the map.
	                            A.getMapContent().disableCenteringForce();
	                            ItirinareScreen.this.finish();
							}
						}
					}).create();
					mAlert.setOwnerActivity(ItirinareScreen.this);
					mAlert.setCanceledOnTouchOutside(true);
					mAlert.show();                
                }
            });
            
            // scroller position
            mListView.setSelectionFromTop(Settings.getPrefInt(KEY_I_SCROLLER_POSITION, 0), 0);
        }
        
        manageBottomButtons();
	}
	
	
	/**
	 * Every button except open and simulate is enabled only when actualRoute is non-null. Open
	 * depends on route files existing on disk, so this method also rescans the folder.
	 */
	private void manageBottomButtons() {
		// navigate
		Button mButton = (Button) findViewById(R.id.button_navigate);
		mButton.setEnabled(RouteManager.actualRoute != null);
        
        // info
		mButton = (Button) findViewById(R.id.button_info);
		mButton.setEnabled(RouteManager.actualRoute != null);
        
        // profile
		mButton = (Button) findViewById(R.id.button_profile);
		mButton.setEnabled(RouteManager.actualRoute != null);
        
        // open
		mButton = (Button) findViewById(R.id.button_open);
		mButton.setEnabled(getFiles().size() > 0);
		
        // save
		mButton = (Button) findViewById(R.id.button_save);
		mButton.setEnabled(RouteManager.actualRoute != null);
        
        // remove
		mButton = (Button) findViewById(R.id.button_delete);
		mButton.setEnabled(RouteManager.actualRoute != null);
        
        // simulation
		mButton = (Button) findViewById(R.id.button_simulate_on);
		// The simulate button is visible only when Route.MAP_MOVE_TESTING is set, and enabled only
		// when a route exists and no simulation is running.
		mButton.setVisibility(Route.MAP_MOVE_TESTING ? View.VISIBLE : View.GONE);
		mButton.setEnabled(!A.getLocationState().isSimulating() &&  RouteManager.actualRoute != null);
	}
	

	
	/**
	 * Builds the files from the DataInfo names, in the same order, assuming each name is a bare
	 * file name inside the routes folder.
	 */
	public static Vector<File> getFiles(ArrayList<DataInfo> fileNames) {
		Vector<File> files = new Vector<File>();

		for (int i = 0; i < fileNames.size(); i++)
			files.add(new File(FileSystem.ROOT + "routes/" + fileNames.get(i).getName()));
		return files;	
	}
    
	/**
	 * Route files (nav, rte) in the routes folder, without the temporary route file.
	 */
	public static Vector<File> getFiles() {
		Vector<File> files = 
			FileSystem.getFiles1(FileSystem.ROOT + "routes/", new FileFilter() {
				
				public boolean accept(File file) {
					// The name is lowercased before the check, so "A.NAV" matches too; the test is
					// on the name's ending alone, with no dot required.
					return file.getName().toLowerCase().endsWith("nav") || 
						file.getName().toLowerCase().endsWith("rte");
				}
			});
		// delete all temp routes
		for (int i = files.size() - 1; i >= 0; i--) {
			// The loop runs backwards so that removing an entry never shifts an entry that is
			// still to be checked.
			if (files.get(i).getAbsolutePath().equals(RouteConfig.TEMP_ROUTE_FILE)) {
				files.remove(i);
			}
		}
		
		return files;
	}
	
	/**
	 * With sortType 2, rows are ordered newest modification time first; any other value sorts them
	 * by file name ascending, and the result is copied into a new ArrayList.
	 */
	public static ArrayList<DataInfo> getFilesAsDataInfo(Vector<File> files, final int sortType) {
		DataInfo[] data = new DataInfo[files.size()];
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < files.size(); i++) {
			// One Calendar is reused, which works because getTime() returns a new Date each time,
			// so every DataInfo keeps its own time.
			cal.setTimeInMillis(files.get(i).lastModified());
			data[i] = new DataInfo(files.get(i).getName(), R.drawable.ic_routeitinerary, cal.getTime());
		}

		Arrays.sort(data, new Comparator<DataInfo>(){
			public int compare(DataInfo object1, DataInfo object2) {
				if (sortType == 2)
					return object2.getTime().compareTo(object1.getTime());
				else
					return object1.getName().compareTo(object2.getName());
			}
		});
		
		ArrayList<DataInfo> fileDataInfos = new ArrayList<DataInfo>();
		for (int i = 0; i < data.length; i++)
			fileDataInfos.add(data[i]);
		
		return fileDataInfos;
	}
	
    /**
     * Unlike the sorting overload, this keeps the input order and stores the modification time as
     * locale-formatted text instead of as a Date.
     */
    public static ArrayList<DataInfo> getFilesAsDataInfo(Vector<File> files) {
        ArrayList<DataInfo> fileDataInfos = new ArrayList<DataInfo>();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < files.size(); i++) {
            cal.setTimeInMillis(files.get(i).lastModified());
            fileDataInfos.add(new DataInfo(files.get(i).getName(), cal.getTime().toLocaleString(), R.drawable.ic_routeitinerary));
        }

        return fileDataInfos;
    }
}
