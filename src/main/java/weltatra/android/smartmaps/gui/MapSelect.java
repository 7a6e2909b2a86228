/*
 * Shows every available map grouped into categories and lets the user open one or delete offline
 * map files. Offline maps are grouped by the zone text in parentheses in their names, online
 * providers go under the localized "others" category, and SmartMaps online maps get their own
 * category. The spinner picks a category, and its listener refills the list from the shared
 * separatedMaps table, indexed through itemsCat and lastSelected. A tap left of the right-edge
 * strip opens the map and closes the screen; a tap on the strip toggles the item's check mark.
 * Deleting runs on a worker thread, rescans offline maps and restarts the activity.
 */
package weltatra.android.smartmaps.gui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.maps.online.OnlineProvider;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

public class MapSelect extends CustomActivity {

	private static final String TAG = "OfflineMapScreen";
	private static final String KEY_I_LAST_CATEGORY = "KEY_I_LAST_CATEGORY";
	/**
	 * The drawer key gets the TAG suffix, but the category key does not, so the saved category
	 * preference is a single global key.
	 */
	private static final String KEY_B_BOTTOM_MENU_OPEN = "KEY_B_BOTTOM_MENU_OPEN" + TAG;
	
	private Spinner spinner;
	private ListView listView;
	private Button deleteSelected, selectAll, invertSelection;
	public ProgressDialog progressDialog;
	/**
	 * Set by the touch listener on ACTION_UP, which arrives before the item click that reads it.
	 */
	private boolean clickedLeft;
	private ArrayAdapter<String> adapter;
	private String[] itemsCat;
	/**
	 * Spinner position of the category shown; it indexes itemsCat and is persisted under
	 * KEY_I_LAST_CATEGORY.
	 */
	private int lastSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mapselect_browser);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.map);

		spinner = (Spinner) findViewById(R.id.spinner_top);
		// The list view is looked up only while the field is still null.
		if (listView == null)
		listView = (ListView) findViewById(R.id.list_view_data);
		deleteSelected = (Button) findViewById(R.id.btn_delete_selected);
		selectAll = (Button) findViewById(R.id.btn_select_all);
		invertSelection = (Button) findViewById(R.id.btn_invert_selection);
		UtilsGUI.slidingDrawerInit(this, KEY_B_BOTTOM_MENU_OPEN);
	
		// Restores the last category; it is range-checked against the rebuilt categories in
		// initializeData before use.
		lastSelected = Settings.getPrefInt(KEY_I_LAST_CATEGORY, 0);
		initializeData();
	}

	/**
	 * Initialize data into listview.
	 */
	private void initializeData() {
		try {
			final StoreManagerMapInfo[] maps = FileMapPsManager.getMapsAllSingleSorted(-1, false);

			final Hashtable<String, Vector<StoreManagerMapInfo>> separatedMaps = 
				new Hashtable<String, Vector<StoreManagerMapInfo>>();
			String zoneTemp;
			int indexZone;
			boolean exists;
			for (StoreManagerMapInfo smmi : maps) {
				indexZone = smmi.mapName.indexOf("(");
				// The zone key is the trimmed text between the first "(" and the next ")", so
				// "Brno (South Moravia)" is filed under "South Moravia".
				zoneTemp = smmi.mapName.substring(indexZone + 1, smmi.mapName.indexOf(")", indexZone)).trim();

				Vector<StoreManagerMapInfo> zona = separatedMaps.get(zoneTemp);
				if (zona == null) {
					zona = new Vector<StoreManagerMapInfo>();
					separatedMaps.put(zoneTemp, zona);
				}
				exists = false;
				// A map whose filePath is already in the zone is skipped, so each file appears at
				// most once per category.
				for (int i = 0; i < zona.size(); i++) {
					if (zona.get(i).filePath.equals(smmi.filePath)) {
						exists = true;
						break;
					}
				}
				if (!exists)
					zona.add(smmi);
			}
			ArrayList<String> listCategories = new ArrayList<String>(separatedMaps.keySet());
			// Only the file-map zones are sorted; "others" and "SmartMaps - online" are appended
			// after them in that order.
			Collections.sort(listCategories);

			// Now Online services only as 'Others'
			Vector<StoreManagerMapInfo> vector = new Vector<StoreManagerMapInfo>();
			Enumeration<OnlineProvider> onlineProviders = 
				A.getOnlineManager().getProviders();
			
			while(onlineProviders.hasMoreElements()) {
				OnlineProvider tmp = onlineProviders.nextElement();
				// The mode is put in parentheses so fillListView strips it from the description:
				// "Offline - X (hybrid)" is shown as "Offline - X ".
				String name = "Offline - " + tmp.getProviderName() + " (" + tmp.getMode() + ")";
				String numOfZoom = getString(R.string.zooms) 
						+ ": " + (tmp.getMaximumZoomLevel() - tmp.getMinimumZoomLevel() + 1);
				// The "online" marker is what the item click compares with filePath to route the
				// tap to setOnlineMap.
				vector.add(new StoreManagerMapInfo("online", numOfZoom, name, tmp.getId(), 0, tmp.getMppx()));
			}
			//add others
			separatedMaps.put(getString(R.string.others), vector);
			listCategories.add(getString(R.string.others));
			
			// add SmartMaps - online
			vector = new Vector<StoreManagerMapInfo>();
			final FileMapPsTypeOnlineManager man = FileMapPsTypeOnlineManager.getInstatnce();
			FileMapPsTypeOnline fmo;
			String numOfZoom;
			// The manager index i is stored with each entry, and the "onlinePs" click branch uses
			// it to fetch the same map again.
			for (int i = man.getMapSize() - 1; i >= 0; i--) {
				fmo = man.getMapManager(i);
				numOfZoom = getString(R.string.zooms) + ": " + fmo.getZoomCount();
				if (fmo != null && fmo.maps != null && fmo.maps.length > 0) {
					vector.add(new StoreManagerMapInfo("onlinePs", numOfZoom, fmo.getMapName(), i, 0, 
							fmo.maps[0].mppx));
				}
			}
			// The SmartMaps online category is added only when at least one map has zoom configs.
			if (vector.size() > 0) {
				separatedMaps.put("SmartMaps - online", vector);
				listCategories.add("SmartMaps - online");
			}

			itemsCat = new String[listCategories.size()];
			listCategories.toArray(itemsCat);
			// itemsCat keeps the category order, so spinner positions index both itemsCat and the
			// keys of separatedMaps.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemsCat);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
					lastSelected = position;
					Settings.setPrefInt(KEY_I_LAST_CATEGORY, position);
					fillListView(position);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}

				private void fillListView(int position) {
					// The category name is the key into separatedMaps, so list position i matches
					// vector index i, and the item click relies on that.
					String localities = itemsCat[position];

					Vector<StoreManagerMapInfo> v = separatedMaps.get(localities);
					ArrayList<DataInfo> list = new ArrayList<DataInfo>();
					for (int i = 0; i < v.size(); i++) {
						DataInfo di = new DataInfo(v.get(i).zoomName, 
								v.get(i).filePath.equals("onlinePs") ? true : false, 
										v.get(i).filePath);

						final String name = v.get(i).mapName;
						final int indexStart = name.indexOf("(");
						final int indexEnd = name.indexOf(")", indexStart);

						if (indexStart != -1 && indexEnd != -1) {
							di.setDescription(name.substring(0, indexStart) + name.substring(indexEnd + 1));
						} else {
							di.setDescription(name);
						}
						list.add(di);
					}

					IconedListAdapter adapter = new IconedListAdapter(
							MapSelect.this, list, listView, false);
					listView.setAdapter(adapter);
					listView.setBackgroundColor(Color.BLACK);
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					// A new adapter starts with no checked items, so delete is disabled again.
					deleteSelected.setEnabled(false);
				}
			});
			listView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// With a width of 480 px and 50 dp at 75 px, touches with X below 405 open
						// the map, and the rightmost 75 px strip toggles selection.
						clickedLeft = event.getX() < v.getWidth() - Utils.getDpPixels(50) ? true : false;
						break;
					}
					// Returning false lets the list go on to deliver the item click.
					return false;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> adapterView, final View view,
						final int position, long id) {
					if(clickedLeft) {
						A.getMapContent().disableCenteringForce();
						StoreManagerMapInfo sloc = separatedMaps.get(itemsCat[lastSelected])
								.get(position);
						
						if (sloc.filePath.equals("online")) {
							setOnlineMap(sloc.zoomValue);
						} else if (sloc.filePath.equals("onlinePs")) {
							// zoomValue holds the manager index that was stored at build time.
							FileMapPsTypeOnline fm = FileMapPsTypeOnlineManager.getInstatnce().getMapManager(sloc.zoomValue);
							// The map opens centred on the viewport centre of the chosen zoom
							// config, converted to geographic coordinates.
							Location location = FileMapLayer.convertMapToGeo(fm.getFileMapConfig(sloc.zoomIndexInMapFile).getMapProjection(), 
									fm.getFileMapConfig(sloc.zoomIndexInMapFile).getMapViewPort().getCenter().x, 
									fm.getFileMapConfig(sloc.zoomIndexInMapFile).getMapViewPort().getCenter().y);
							fm.setZoom(fm.getMaxZoomLevel());
							A.getMapContent().setFileMap(fm, location);
							finish();
						} else {
							setFileMap(sloc, null);
						}
						
						A.getMapContent().afterZoomAction();
					}
					else {
						((ImageView)view.findViewById(R.id.layoutIconedListAdapterImageView02))
							.setImageDrawable(getImageState(listView.isItemChecked(position)));
						// After the first check the button is simply enabled; later toggles rescan
						// every item, since one may have been unchecked.
						if (!deleteSelected.isEnabled()) {
							deleteSelected.setEnabled(true);
						} else {
							deleteSelected.setEnabled(isSomethingSelected());
						}
					}
				}
			});

			// Now maybe something is selected
			if (lastSelected >= itemsCat.length)
				lastSelected = 0;
			// The stored index may be beyond the rebuilt category count, so it was reset to 0
			// first; selecting the category fires onItemSelected, which fills the list.
			spinner.setSelection(lastSelected);
			deleteSelected.setEnabled(false);
			deleteSelected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UtilsGUI.dialogDeleteItem(MapSelect.this, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							progressDialog = ProgressDialog.show(MapSelect.this, 
									Loc.get(R.string.working), Loc.get(R.string.deleting));
							// File deletion and the offline-map rescan run off the UI thread
							// behind the progress dialog.
							new Thread(new Runnable() {
								public void run() {
									final Vector<Integer> vect = new Vector<Integer>();
									for (int i = 0; i < listView.getCount(); i++) {
										if (listView.isItemChecked(i)) {
											File file = new File(
													((DataInfo) listView.getItemAtPosition(i)).getFilePath());
											file.delete();
										}
									}
									// The offline maps are rescanned so the restarted screen
									// builds its categories from the files that remain.
									FileMapPsManager.initializeOfflineMaps();
									runOnUiThread(new Runnable() {
										public void run() {
											progressDialog.dismiss();
										}
									});
									finish();
									// The screen is relaunched rather than refreshed, so the
									// category table is rebuilt from scratch.
									Intent intent = new Intent(MapSelect.this, MapSelect.class);
									startActivity(intent);
								} // end of run()
							}).start();
						}
					});
				}
			});
			selectAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
					deleteSelected.setEnabled(true);
				}
			});
			invertSelection.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < listView.getCount(); i++) {
						if (listView.isItemChecked(i)) {
							listView.setItemChecked(i, false);
						} else {
							listView.setItemChecked(i, true);
						}
					}
					// Inverting can leave nothing checked, so the button state is recomputed.
					deleteSelected.setEnabled(isSomethingSelected());
				}
			});
		} catch (Exception e) {
			Logger.e(TAG, "initializeData(), e:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Set profile for online services
	 * @param mapId id of online service profile
	 */
	private void setOnlineMap(int mapId) {
		A.getMapContent().setOnlineMap(mapId);
		A.getMapContent().repaint();
		finish();
	}

	/**
	 * Get image for selection - on/off
	 * @param on status
	 * @return maped status
	 */
	private Drawable getImageState(Boolean on) {
		// The Boolean is unboxed here.
		if (!on)
			return Images.getImageD(R.drawable.img_off);
		else
			return Images.getImageD(R.drawable.img_on);
	}

	/**
	 * Is something in list selected?
	 * @return true if at least one item is checked
	 */
	private boolean isSomethingSelected() {
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.isItemChecked(i))
				return true;
		}
		return false;
	}

	/**
	 * Set file map
	 * @param info info about map
	 * @param loc location to center
	 */
	private void setFileMap(StoreManagerMapInfo info, Location loc) {
		// The only caller passes null, so the flag passed to setMapAndZoom is always true here.
		PsMapContentZoom.setMapAndZoom(A.getMapContent().getFileMapLayer(), info, loc == null);
		finish();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the licence check returns true, all key events are consumed without being
		// dispatched.
		if (!UtilsPS.isLicencedToInfoBox()) {
			return super.dispatchKeyEvent(event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // The drawer handler sees each key first, and a key it handles stops here.
		 if (UtilsGUI.slidingDrawerMenuKey(this, event)) {
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
	 }
}
