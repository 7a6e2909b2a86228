/*
 * Lists the saved track files in the tracks folder under the file-system root, either counting
 * them or loading their summary info. Either way it can skip the file the running recorder is
 * writing to. It also builds the per-track action dialog for the track list screen. The click
 * handler picks an action by the chosen entry's label and loads the full track through
 * Track.getTrack with a callback before showing info, exporting it on a worker thread, or
 * replaying it. The static simulationThread holds the newest replay thread, and any older replay
 * loop stops once it no longer matches it.
 */
package weltatra.android.smartmaps.geoData;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.TrackListScreen;
import weltatra.android.smartmaps.gui.TrackProfileScreen;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;

public class TrackUtils {
	
	private static String TAG = "TrackUtils";
	
	/**
	 * Volatile, so every replay thread sees the newest thread stored here by a later simulate
	 * action and stops at its next per-point check.
	 */
	private static volatile Thread simulationThread;
	
	/**
	 * Counts ".trk" files, leaving out the file whose absolute path equals the running recording's
	 * filePath when asked. Any exception is logged and the count reached so far is returned, so a
	 * failed listing gives 0.
	 */
	public static int getTrackCount(boolean exceptRunningTrack){
		int ret = 0;
		try {
			File[] trackFiles = FileSystem.getFiles(FileSystem.ROOT + "tracks/",
	    			"trk");
			for (int i = 0; i < trackFiles.length; i++){
				if (exceptRunningTrack && A.getTrackContent().isRunning() && 
						A.getTrackContent().getTrackToSave().filePath.equals(
								trackFiles[i].getAbsolutePath()))
					continue;
				else ret++;
			}
		} catch(Exception e){
			Logger.e(TAG, "getTrackCount(" + exceptRunningTrack + ")", e);
		}
		return ret;
	}
	
	/**
	 * Loads summary info for each track file; files for which Track.getTrackInfo returns null are
	 * dropped. sortType 2 sorts by date, newest first (b is compared with a); any other value
	 * sorts by name ascending. On an exception the list built so far is returned, possibly
	 * unsorted.
	 */
	public static ArrayList<Track> getTrackList(boolean exceptRunningTrack,
			final int sortType){
		ArrayList<Track> trackListArray =  new ArrayList<Track>();		

		try {
			// list all tracks
			File[] files = FileSystem.getFiles(FileSystem.ROOT +
					"tracks/", "trk");

			// convert them into trackdata
			for (int i = 0; i < files.length; i++){
				if (exceptRunningTrack && A.getTrackContent().isRunning() && 
						A.getTrackContent().getTrackToSave().filePath.equals(
								files[i].getAbsolutePath()))
					continue;

				Track file = Track.getTrackInfo(files[i]);
				if (file != null)
					trackListArray.add(file);
			}
			// Copies to an array, sorts it, then rebuilds a fresh list in sorted order.
			Track[] tmp = Utils.convertArrays(trackListArray);
			Arrays.sort(tmp, new Comparator<Track>() {
				public int compare(Track a, Track b) {
					if (sortType == 2)
						return (b.onlyInfoTrackDate.compareTo(a.onlyInfoTrackDate));
					else return a.name.compareTo(b.name);
				}					
			});			
			trackListArray = new ArrayList<Track>();
			for (int i = 0; i < tmp.length; i++)
				trackListArray.add(tmp[i]);
		} catch(Exception e){
			Logger.e(TAG, "getTrackList(" + exceptRunningTrack + ")", e);
		}
		return trackListArray;
	}
	
	/**
	 * Show special menu for selected file
	 * @param track track file
	 * @param trackListScreen track list screen
	 * @param index item index
	 */
	public static void showTrackMenu(final Track track, final TrackListScreen trackListScreen, final int index) {
		// Entries are later matched by label, not position, so the simulate entry, which is added
		// only when Const.STATE_RELEASE is false, can be missing without shifting the other
		// actions.
		final ArrayList<DataInfo> trackMenuDataInfo = new ArrayList<DataInfo>();		
		trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.info), null, R.drawable.ic_info));
		trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.profile), null, R.drawable.ic_profile));
		trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.export), null, R.drawable.ic_trackexport));
		if (!Const.STATE_RELEASE)
			trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.simulate_on), null, R.drawable.ic_track));
		trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.delete), null, R.drawable.ic_delete));
		trackMenuDataInfo.add(new DataInfo(Loc.get(R.string.map), null, R.drawable.ic_map));

		final IconedListAdapter adapter = new IconedListAdapter(A.getMain(),
				trackMenuDataInfo, null, true);
		// Only the first entry gets its second text line shown, limited to one line.
		adapter.setTextView02Visible(0, true);
		adapter.setTextView02NumberOfLines(1);

		AlertDialog ad = new AlertDialog.Builder(trackListScreen).setPositiveButton(
				Loc.get(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setTitle(track.getName())
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Compares against the same Loc.get strings used to build the menu; if two
						// labels were equal, the earlier branch would win.
						String command = trackMenuDataInfo.get(which).getName();
						if (command.equals(Loc.get(R.string.info))) {
							Track.getTrack(trackListScreen, new File(track.filePath), new OnTrackLoaded() {
								@Override
								public void onTrackLoaded(final Track track) {
									// show dialog with track info
									trackListScreen.runOnUiThread (new Runnable () {
										@Override
										public void run() {
											UtilsGeo.smoothMelda(track).showInfoDialog(trackListScreen, 
													Images.getImageB(R.drawable.ic_track), null);
										}		        			
									});															
								}
							});
						} else if (command.equals(Loc.get(R.string.profile))) {
							// show elevation profile
							Intent showTrackProfile = new Intent(trackListScreen, TrackProfileScreen.class);
							showTrackProfile.putExtra("filePath", track.filePath);			
							trackListScreen.startActivity(showTrackProfile);
						} else if (command.equals(Loc.get(R.string.export))) {
							// Indeterminate and not cancelable; it is dismissed only from the load
							// callback after the export finishes.
							final ProgressDialog progressDialog = ProgressDialog.show(trackListScreen, Loc.get(R.string.working),
									Loc.get(R.string.exporting_data), true, false);
							
							Thread t = new Thread(new Runnable () {
								@Override
								public void run() {
									Track.getTrack(trackListScreen, new File(track.filePath), new OnTrackLoaded() {
										@Override
										public void onTrackLoaded(final Track track) {
											track.exportTrack();
											trackListScreen.runOnUiThread (new Runnable () {
												@Override
												public void run() {
													progressDialog.dismiss();
													
													Toast.makeText(trackListScreen, 
															Loc.get(R.string.track_x_exported,
																	track.getName()), Toast.LENGTH_SHORT).show();
												}		        			
											});
										}
									});
								}
							});
							t.start();
						} else if (command.equals(Loc.get(R.string.simulate_on))) {
							Track.getTrack(trackListScreen, new File(track.filePath), new OnTrackLoaded() {
								@Override
								public void onTrackLoaded(final Track track) {
									Thread t = new Thread(new Runnable () {
										@Override
										public void run() {
											// Replays one point per 1000 ms sleep, tagging each
											// with provider "SIMULATE_LOCATION". The loop stops
											// when simulation is switched off or this thread is no
											// longer simulationThread.
											A.getLocationState().setSimulating(true);
											int size = track.getLocations().size();
											for (int i = 0; i < size ; i++){
												if (A.getLocationState().isSimulating() &&
														Thread.currentThread() == simulationThread){
													final Location loc = track.getLocations().get(i);
													loc.setProvider("SIMULATE_LOCATION");
													if (i < size - 1){														
														Location locNext = track.getLocations().get(i + 1);
														// The gap to the next timestamp only feeds the speed
														// estimate. A gap of 0 or over 60000 ms is treated
														// as 1000 ms. Bearing and speed are filled only when
														// zero. For example, points 50 m and 5000 ms apart
														// give 50 / 5 = 10 m/s. The last point keeps its own
														// values.
														long delay = locNext.getTime() - loc.getTime();
														if (delay == 0 || delay > 60000)
															delay = 1000;
														if (loc.getBearing() == 0)
															loc.setBearing(loc.bearingTo(locNext));
														if (loc.getSpeed() == 0)
															loc.setSpeed((float)UtilsGeo.distanceBetweenF(loc, locNext) / 
																	((float)delay / 1000f));														
													}
													// The location is handed to the location state on
													// the main UI thread, not the replay thread.
													A.getMain().runOnUiThread (new Runnable () {
														@Override
														public void run() {
															A.getLocationState().setLocationDirectly(loc);
														}		        			
													});
												} else break;
												try {
													Thread.sleep(1000);
												} catch(InterruptedException e){
													e.printStackTrace();
												}
											}
										}
									});
									// Stored before start, so the first identity check passes and
									// any earlier replay breaks out at its next step.
									simulationThread = t;
									t.start();
									// Closes the list once the replay is running.
									trackListScreen.finish();
								}
							});
						} else if (command.equals(Loc.get(R.string.delete))) {
							UtilsGUI.dialogDeleteItem(trackListScreen, track.getName(),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Refills the list so the deleted track disappears.
									Track.deleteTrack(track);
									trackListScreen.fillListView();
								}
							});						
						} else if (command.equals(Loc.get(R.string.map))) {
							// Forced centering is turned off before centering, so the map keeps
							// the track position. The item is then marked checked and enabled
							// before the screen closes.
							A.getMapContent().disableCenteringForce();
							A.getMapContent().centerMap(track.getTrackLocation());
							trackListScreen.getListView().setItemChecked(index, true);
							trackListScreen.enableItem(index);
				    		trackListScreen.finish();
						}
						
					}
				}).create();
		// Tapping outside the dialog dismisses it, like the cancel button.
		ad.setOwnerActivity(trackListScreen);
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
}
