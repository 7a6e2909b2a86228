/*
 * Shows a one-shot dialog for choosing a map layer, built from intent flags that select offline
 * maps, online maps, and whether all maps or only those for the current position are listed.
 * Offline entries carry their StoreManagerMapInfo and online entries their FileMapPsTypeOnline in
 * DataInfo.additionalData, and the click handler branches on that type. Each group has a header
 * row with no additional data, and a click on a header is ignored. Choosing a map, cancelling or
 * pressing cancel finishes the activity, and if no entries exist the dialog shows a message naming
 * the maps folder instead.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

public class MapSelectQuick extends CustomActivity {

	public static final String EXTRA_SHOW_OFFLINE = "EXTRA_SHOW_OFFLINE";
	public static final String EXTRA_SHOW_ONLINE = "EXTRA_SHOW_ONLINE";
	public static final String EXTRA_SHOW_ALL_AREA_MAPS = "EXTRA_SHOW_ALL_AREA_MAPS";
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showAll defaults to false, while both map kinds default to shown.
		final boolean showAll = getIntent().getBooleanExtra(EXTRA_SHOW_ALL_AREA_MAPS, false);
		final boolean showOnline = getIntent().getBooleanExtra(EXTRA_SHOW_ONLINE, true);
		final boolean showOffline = getIntent().getBooleanExtra(EXTRA_SHOW_OFFLINE, true);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		StoreManagerMapInfo[] maps = null;
		
		if (!showAll) {
			// Without showAll, only maps found for the current position are offered.
			maps = PsMapContentZoom.findCurrentMaps(true);
		} else {
			maps = FileMapPsManager.getMapsAllSingleSorted(-1, true);
		}
		
		final ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		
		boolean isFirstOnline = A.getMapContent().getFileMapLayer().getFirstManager() instanceof FileMapPsTypeOnline;
		UtilsPS.isLicencedToInfoBox();

		//add offline maps
		if (showOffline) {
			addOfflineMaps(data, maps);
		}
		if (showOnline)
			addOnlineMaps(data);
		
		// When both groups are empty or turned off, the list is replaced by a message naming the
		// maps folder.
		if (data.size() > 0) {
			ListView listView = new ListView(this);
			listView.setBackgroundColor(Color.GRAY);
			IconedListAdapter ada = new IconedListAdapter(this, data, listView, false);
			ada.setTextView02NumberOfLines(1);
			ada.setTextView02Visible(0, true);
			listView.setAdapter(ada);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			

			// which indexes data in the same order the adapter shows it, headers included.
			adb.setAdapter(ada, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DataInfo di = data.get(which);
					// Header rows carry no additional data, so clicking them does nothing.
					if (di.additionalData == null)
						return;
					
					if (di.additionalData instanceof StoreManagerMapInfo) {
						final StoreManagerMapInfo sloc = (StoreManagerMapInfo) di.additionalData;
						Location loc = A.getMapContent().getFileMapLayer().getLocationCentre();
						// With showAll the location is null, so setMapAndZoom gets true; otherwise
						// the current file-layer centre is passed and the flag is false.
						setFileMap(sloc, showAll ? null : loc);
					} else if (di.additionalData instanceof FileMapPsTypeOnline) {
						final FileMapPsTypeOnlineManager man = FileMapPsTypeOnlineManager.getInstatnce();
						// The map is looked up again by its text id, so the manager's own instance
						// is zoomed and shown.
						final FileMapPsTypeOnline fm = man.getMapManagerById(((FileMapPsTypeOnline) di.additionalData).getMapTextID());
						fm.setZoom(fm.getMaxZoomLevel());
						// the centre is passed on: the file layer has none yet when the online layer was shown
						A.getMapContent().setFileMap(fm, A.getMapContent().getLastCenterPoint());
						finish();						
					}
				}
			});
		} else {
			final TextView w = new TextView(this);
			w.setPadding((int) Utils.getDpPixels(5), (int) Utils.getDpPixels(5), (int) Utils.getDpPixels(5),
					(int) Utils.getDpPixels(5));
			w.setText(Loc.get(R.string.no_file_maps_in_path, FileSystem.ROOT + "maps/"));
			adb.setView(w);
		}
		adb.setTitle(Loc.get(R.string.select_layer));
		adb.setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Back or an outside tap cancels the dialog, and the activity finishes with it.
		adb.setCancelable(true);
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		try {
			adb.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addOfflineMaps(ArrayList<DataInfo> data, StoreManagerMapInfo[] maps) {
		// An empty map array adds nothing, not even the header.
		if (maps.length == 0) return;
		// Header row: it has no additional data, so the click handler skips it.
		data.add(new DataInfo(Integer.MAX_VALUE, " offline"));
		for (int i = 0; i < maps.length; i++) {
			DataInfo di = new DataInfo(maps[i].zoomName);
			di.setDescription(maps[i].mapName);
			di.additionalData = maps[i];
			data.add(di);
		}
	}
	
	private void addOnlineMaps(ArrayList<DataInfo> data) {
		final FileMapPsTypeOnlineManager man = FileMapPsTypeOnlineManager.getInstatnce();
		
		DataInfo di;
		FileMapPsTypeOnline fmo;
		
		// Unlike the offline group, the online header is added even when no online map is in the
		// area.
		data.add(new DataInfo(Integer.MAX_VALUE, " online"));
		for (int i = man.getMapSize() - 1; i >= 0; i--) {
			fmo = man.getMapManager(i);
			// Only online maps flagged as in the current area are listed, in reverse manager
			// order.
			if (fmo.isInArea) {
				di = new DataInfo(fmo.getMapName(), Loc.get(R.string.zooms)+ ": " + fmo.getZoomCount());
				di.additionalData = fmo;
				data.add(di);
			}
		}
	}
	
	private void setFileMap(StoreManagerMapInfo fileInfo, Location loc) {
		// Same as in MapSelect: a null location makes the flag true, and the activity finishes
		// once the map is set.
		PsMapContentZoom.setMapAndZoom(A.getMapContent().getFileMapLayer(), fileInfo, loc == null);
		finish();
	}
}
