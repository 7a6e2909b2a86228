/*
 * Lists saved tracks in one of two modes, chosen by a boolean intent extra. List mode lets the
 * user check tracks to show them on the map, delete checked tracks or change the sort order;
 * creation mode asks for a name, prefilled from the clock, for a new recording, or lets the user
 * pick an existing track to continue. fillListView rebuilds the shared tracks list and its adapter
 * on every resume, delete and sort change, and list positions index that list directly. Checking a
 * row loads the track, adds a "TRACK_"+name map item, raises MapScreenView.visibleRoutePoints and
 * appends the name to the "KEY_B_MAP_LAST_TRACK" preference; unchecking undoes all three. Starting
 * a recording hands the loaded track to the shared track content and opens TrackRecordScreen.
 */
package weltatra.android.smartmaps.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.DataImport;
import weltatra.android.smartmaps.geoData.OnTrackLoaded;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.TrackUtils;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.maps.MapScreenView;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.maps.mapItems.TrackMapItem;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class TrackListScreen extends CustomActivity {

	private static final String TAG = "TrackListScreen";
    
    public static final String EXTRA_B_SHOW_LIST = "show"; 
	/**
	 * Preference key for the drawer's open state; the TAG suffix keeps it apart from other
	 * screens' drawer keys.
	 */
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
	
	// vars for sorted list (0 = by name, 2 = by date)
    private int fill_sorted =  Settings.getPrefInt("KEY_S_TRACK_SORT_TYPE", 2);
    
	/**
	 * Set once in onCreate: true shows the multi-choice list with the bottom menu, false shows
	 * name entry for a new recording.
	 */
	private boolean showTracksMode = false;
	private TextView tvData;
	private EditText editText;
	private Button buttonCreate;
	private ListView listView;
	
    /**
     * Set by the list's touch listener on ACTION_UP and read by the item click listener that runs
     * after it: true when the tap landed left of the last 50 dp of the row.
     */
    private boolean clickedLeft = false;
	
	/**
	 * Row i of the adapter is built from element i, so every position-based lookup here depends on
	 * fillListView having set both together.
	 */
	private ArrayList<Track> tracks = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list_screen);
        
        // check if i showing only saved track, or i enter name for new track
        showTracksMode = getIntent().getBooleanExtra(EXTRA_B_SHOW_LIST, false);
        editText =(EditText) findViewById(R.id.edit_text_01);
        
        buttonCreate = (Button) findViewById(R.id.btn_create_new);
        buttonCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = UtilsGUI.getTextFromEditText(editText);
				// A null name or one already listed, ignoring case, does nothing at all, with no
				// message to the user.
				if (name != null && isUnique(name)) {
					// unique name
					name = DataImport.createNewTrackName(name);
					Track.createEmptyTrack(name);
					startTrackRecord(name);
				}
			}
		});
        
        tvData = (TextView) findViewById(R.id.text_view_data);
        listView = (ListView) findViewById(R.id.list_view_data);

        // fill text aditional option
        if (showTracksMode) {
        	// hide edit text
        	editText.setVisibility(View.GONE);
        	buttonCreate.setVisibility(View.GONE);
        } else {
        	// generate name
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            StringBuffer sb = new StringBuffer();
            Formatter f = new Formatter(sb);
            
            // Gives year_month_day-hour_minute_second; %Tk prints the 24-hour hour without a
            // leading zero, so 9:05:07 ends in "-9_05_07".
            f.format("%1$tY_%1$tm_%1$td-%1$Tk_%1$TM_%1$TS", c);
            f.flush();
        	editText.setText(sb.toString());
        }

        // init slideing drawer
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
        
		// set menu properties
		Button button = (Button) findViewById(R.id.btn_select_all);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each enableItem call loads that track and adds it to the map, so select-all puts
				// every listed track on the map.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
					enableItem(i);
				}
				manageBottomButtons();
			}
		});
		
		button = (Button) findViewById(R.id.btn_invert_selection);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i = 0; i < listView.getCount(); i++) {
					// A row that was already checked becomes unchecked, and enableItem then
					// removes its track from the map.
					listView.setItemChecked(i, !listView.isItemChecked(i));
					enableItem(i);
				}
				manageBottomButtons();
			}
		});
		
		button = (Button) findViewById(R.id.btn_delete_selected);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UtilsGUI.dialogDeleteItem(TrackListScreen.this, null, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing and deleting reads the old tracks list throughout; the rebuild
						// comes only after the loop, because deleted rows shift every later
						// position.
						for (int i = 0; i < listView.getCount(); i++) {
							if (listView.isItemChecked(i)) {
								removeTrackFromMap(tracks.get(i).getName());
								Track.deleteTrack(tracks.get(i));
							}
						}
						fillListView();
					}
				});
			}
		});
		
		button = (Button) findViewById(R.id.btn_sort_by_name);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The choice is persisted, so the next visit sorts the same way; the button just
				// pressed is disabled because it is now the active sort.
				fill_sorted = 0;
				Settings.setPrefInt("KEY_S_TRACK_SORT_TYPE", fill_sorted);
				fillListView();
				((Button) arg0).setEnabled(false);
				((Button) findViewById(R.id.btn_sort_by_date)).setEnabled(true);
			}
		});
		((Button) findViewById(R.id.btn_sort_by_name)).setEnabled(fill_sorted == 2);
		
		button = (Button) findViewById(R.id.btn_sort_by_date);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				fill_sorted = 2;
				Settings.setPrefInt("KEY_S_TRACK_SORT_TYPE", fill_sorted);
				fillListView();
				((Button) arg0).setEnabled(false);
				((Button) findViewById(R.id.btn_sort_by_name)).setEnabled(true);
			}
		});
		((Button) findViewById(R.id.btn_sort_by_date)).setEnabled(fill_sorted != 2);
		
		// bottom menu is only needed when showing the list of saved tracks
		if (!showTracksMode) {
			// The drawer holds the select, delete and sort buttons, which act only on the
			// checkable list.
			findViewById(R.id.slider_drawer).setVisibility(View.GONE);
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key event goes to the sliding drawer first; the default handling runs only when the
		// drawer does not consume it.
		if (UtilsGUI.slidingDrawerMenuKey(this, event))
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	// check if this name not exist in table
	private boolean isUnique(String name) {
		// With no adapter yet, for example when the list was empty or filling failed, there is
		// nothing to clash with.
		if (listView.getAdapter() == null) {
			return true;
		}
		
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Compares ignoring case, so "Trip" and "trip" count as the same name.
			if (((DataInfo) listView.getAdapter().getItem(i)).getName().equalsIgnoreCase(name)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refilling here picks up tracks added or deleted while another screen was in front.
		fillListView();
	}
	
	public void fillListView() {
		try {

	    	// get all saved tracks
        	tracks = TrackUtils.getTrackList(true, fill_sorted);
	    	
    		if (tracks.size() == 0) {
    			tvData.setText(Loc.get(R.string.no_tracks_available));

    			if (showTracksMode) {
    				// In list mode an empty list has nothing to show, for example after deleting
    				// the last track, so the screen closes.
    				finish();
    			}
    		} else {
        		// text about tracks
        		if (showTracksMode) {
	    			tvData.setVisibility(View.GONE);
        		} else {
	    			tvData.setText(Loc.get(R.string.select_track));
	    		}
        		
        		ArrayList<DataInfo> data = new ArrayList<DataInfo>();
        		for (int i = 0; i < tracks.size(); i++) {
        			Track track = tracks.get(i);
        			DataInfo item = new DataInfo(track.getName());
    				item.setImage(R.drawable.ic_track);
    				
    				// Two lines: the date, then the distance (left out when it is zero) and the
    				// point count.
    				String desc = track.onlyInfoTrackDate.toLocaleString()
    						+ "<br />"
    						+ ((track.getTrackDist().doubleValue() > 0.0) ? Utils.formatDistance(track.getTrackDist().doubleValue(), false) + ", " : "")
    						+ getString(R.string.count_points) + ": "
    						+ track.onlyInfoTrackPointsCount;
    				item.setDescription(desc);
        			
	    			data.add(item);
        		}

    			IconedListAdapter ila = new IconedListAdapter(this, data, listView, false);
    			// Lets the description show both of its lines.
    			ila.setTextView02NumberOfLines(2);
	    		listView.setAdapter(ila);
        		
	    		if (showTracksMode) {
		    		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    	        
		    		for (int i = 0; i < tracks.size(); i++) {
		    			// Initial checks mirror what the map already shows; enableItem is not
		    			// called, so nothing is loaded or added here.
		    			listView.setItemChecked(i, A.getMapItemManager().
		    					existMapItem("TRACK_" + tracks.get(i).getName()));
		    		}
		    		
		    		listView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								// remember if the click was left of the checkbox area
				    			clickedLeft = event.getX() < v.getWidth() - Utils.getDpPixels(50f) ? true : false;
							}
							// Returning false lets the ListView go on to handle the touch and
							// raise the item click.
							return false;
						}
					});
			        
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            		// In multi-choice mode the ListView flips the check before this
		            		// listener runs, so a left tap flips it back and opens the track menu
		            		// instead; a right tap keeps the new state, updates the icon and adds
		            		// or removes the track on the map.
		            		if (clickedLeft) {
		            			listView.setItemChecked(arg2, !listView.isItemChecked(arg2));
		            			TrackUtils.showTrackMenu(tracks.get(arg2), TrackListScreen.this, arg2);
		            		} else {
			            		ImageView iv = (ImageView) arg1.findViewById(R.id.layoutIconedListAdapterImageView02);
			            		iv.setImageDrawable(getImageState(listView.isItemChecked(arg2)));
			            		enableItem(arg2);		            			
		            		}
		            		manageBottomButtons();
		            	}
		            });
	    		} else {
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		        			// The file path is passed, which startTrackRecord opens as a File.
		        			startTrackRecord(tracks.get(arg2).filePath);
		            	}
		            });
	    		}
    		}
    		
    		// Also runs when the list is empty, so with no rows both select-all and delete end up
    		// disabled.
    		manageBottomButtons();
		} catch (Exception e) {
			// Any failure while filling leaves the previous list and text in place and is only
			// logged.
			Logger.e(TAG, "fillListView()", e);
		}
	}
	
	private Drawable getImageState(boolean state) {
		if (!state)
			return Images.getImageD(R.drawable.img_off);
		else 
			return Images.getImageD(R.drawable.img_on);
	}

	private void manageBottomButtons() {
		// Select-all is enabled unless every row is checked; delete needs at least one checked
		// row.
		int size = listView.getCount();
		int checked = 0;
		for (int i = 0; i < size; i ++) {
			if (listView.isItemChecked(i))
				checked++;
		}
		((Button) findViewById(R.id.btn_select_all)).setEnabled(checked != size);
		((Button) findViewById(R.id.btn_delete_selected)).setEnabled(checked > 0);
	}
	
	private void startTrackRecord(String trackName) {
		Track.getTrack(this, new File(trackName), new OnTrackLoaded() {
			
			@Override
			public void onTrackLoaded(Track track) {
				// The track is taken off the map before recording continues on it.
				removeTrackFromMap(track.getName());
				
				A.getTrackContent().setRouteToSave(track);
				Intent i = new Intent(TrackListScreen.this, TrackRecordScreen.class);
				startActivity(i);
				// Closing this screen means pressing back from recording does not return to the
				// list.
				finish();
			}
		});
	}
	
	public void enableItem(int position) {
		if (listView.isItemChecked(position)) {
			// The track is loaded from its file and added to the map in the callback; the
			// last-tracks preference is updated right away, whether or not loading has finished
			// yet.
			Track.getTrack(this, new File(tracks.get(position).filePath), new OnTrackLoaded() {
				
				@Override
				public void onTrackLoaded(Track track) {
					addTrackToMap(track);
				}
			});
			
			refreshLastTracks(tracks.get(position).getName(), true);
		} else {
			removeTrackFromMap(tracks.get(position).getName());
			refreshLastTracks(tracks.get(position).getName(), false);
		}
	}
	
	private void refreshLastTracks(String name, boolean add) {
		// load all prevous
		String lastTracks = Settings.getPrefString("KEY_B_MAP_LAST_TRACK", "");
		
		// remove this track from string
		if (!add) {
			// Wrapping in semicolons lets the first and last names match too, so removing "a" from
			// "a;b;" gives ";b;;", and the filter below drops the empty parts.
			lastTracks = (";" + lastTracks + ";").replace(";" + name + ";", ";");
		}
		
		// remove all empty tracks
		String[] pom = lastTracks.split(";");
		ArrayList<String> tracks = new ArrayList<String>();
		for (int i = 0; i < pom.length; i++) {
			// Dropping name here as well means adding moves it to the end without a duplicate:
			// adding "a" to "a;b;" gives "b;a;".
			if (!pom[i].equals("") && !pom[i].equals(name)) 
				tracks.add(pom[i]);
		}
		
		lastTracks = new String();
		for (int i = 0; i < tracks.size(); i++) {
			lastTracks += tracks.get(i) + ";";
		}
		
		// add new
		if (add) {
			lastTracks += name + ";";
		}
		
		// save prefs
		Settings.setPrefString("KEY_B_MAP_LAST_TRACK", lastTracks);
	}
	
	private void addTrackToMap(Track track) {
		// If an item with this key exists, it is removed first, which subtracts its points, and
		// the track is then added again, so the point counter is not counted twice.
		if (!A.getMapItemManager().existMapItem("TRACK_" + track.getName())) {
			A.getMapItemManager().addItem("TRACK_" + track.getName(), 
					new TrackMapItem(track, false), 2);
			
			MapScreenView.visibleRoutePoints += track.getLocations().size();
		} else {
			removeTrackFromMap(track.getName());
			addTrackToMap(track);
		}
	}
	
	private void removeTrackFromMap(String name) {
		MapItem mapItem = A.getMapItemManager().getItem("TRACK_" + name);
		// Only a TrackMapItem under this key is removed and subtracted; a missing item or one of
		// another type leaves the map and the counter unchanged.
		if (mapItem != null && mapItem instanceof TrackMapItem) {
			TrackMapItem trackItem = (TrackMapItem) mapItem;
					
			A.getMapItemManager().removeItem("TRACK_" + name);
			
			MapScreenView.visibleRoutePoints -= trackItem.getTrackPointCount();
		}
	}

	public ListView getListView() {
		return listView;
	}	
}
