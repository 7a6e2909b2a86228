/*
 * Builds the dialog that records a geocaching field note for one waypoint, and turns stored field
 * notes into list rows. showFieldNotesDialog fills a spinner with four log types and sets the date
 * picker to today, or to the first stored note for the cache. On OK it appends a new note through
 * GeocachingFieldNotes.addFieldNote, swaps the waypoint's entry in the found-caches stick
 * database, stops any guidance and repaints the map. The static dialog field lets dismissDialog
 * close the dialog from elsewhere.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;

public class FieldNotesDialog {

	/**
	 * Holds only the most recently shown dialog; each call to showFieldNotesDialog overwrites it.
	 */
	private static AlertDialog dialog01;
	
	/**
	 * Reads every note from the file and maps each to a row: a "code - localized type" title, the
	 * comment as subtitle and the type symbol. Types with no localized label give an empty name,
	 * so the title ends in " - ".
	 */
	public static ArrayList<DataInfo> getFieldNotes() {
		ArrayList<DataInfo> dis = new ArrayList<DataInfo>();

		ArrayList<GeocachingFieldNotes> fns = GeocachingFieldNotes.getFieldNotes();
		for (int i = 0; i < fns.size(); i++) {
			GeocachingFieldNotes fn = fns.get(i);
			dis.add(new DataInfo(
					fn.gcCode + " - " + GeocachingLog.getLogType(fn.type),
					fn.getComment(),
					UtilsGeocaching.getGeocachingLogTypeSymbol(fn.type)));					
		}
		
		return dis;
	}
	
	public static void showFieldNotesDialog(Activity activity, final Waypoint wpt) {
		View root = View.inflate(activity, R.layout.layout_geocaching_field_notes_screen, null);
		final Spinner spinner01 = ((Spinner)root.findViewById(R.id.layoutGeocachingFieldNotesScreenSpinner01));
		 
		((TextView) root.findViewById(R.id.layoutGeocachingFieldNotesScreenDateOfLogLabel)).
				setText(Loc.get(R.string.date));
		
		final DatePicker datePicker01 = (DatePicker)root.findViewById(R.id.layoutGeocachingFieldNotesScreenDatePicker01);		
		// setCalendarViewShown exists only from API 11, so older devices skip the call.
		if (Build.VERSION.SDK_INT > 10) {
			datePicker01.setCalendarViewShown(false);
		}
		
		final EditText editTextComments = (EditText)root.findViewById(R.id.layoutGeocachingFieldNotesScreenEditTextComments);
		editTextComments.setHint(Loc.get(R.string.comments));

		
		// A spinner position equals the log type code: 0 Found it, 1 Didn't find it, 2 Write note,
		// 3 Needs Maintenance. The OK handler stores the selected position as fn.type, so this
		// order must stay.
		ArrayList<DataInfo> dis = new ArrayList<DataInfo>();
		dis.add(new DataInfo(
				GeocachingLog.getLogType(0), 
				null, 
				UtilsGeocaching.getGeocachingLogTypeSymbol(0)));
		dis.add(new DataInfo(
				GeocachingLog.getLogType(1), 
				null, 
				UtilsGeocaching.getGeocachingLogTypeSymbol(1)));
		dis.add(new DataInfo(
				GeocachingLog.getLogType(2), 
				null, 
				UtilsGeocaching.getGeocachingLogTypeSymbol(2)));
		dis.add(new DataInfo(
				GeocachingLog.getLogType(3), 
				null, 
				UtilsGeocaching.getGeocachingLogTypeSymbol(3)));
		IconedListAdapter adapter = new IconedListAdapter(activity, dis, spinner01, true);
		adapter.setTextView02Visible(View.GONE, true);
		spinner01.setAdapter(adapter);
		
		// The picker edits only the day, so the saved hours and minutes come from this Date.
		// Date's year is offset by 1900 and its month is zero-based, hence the +1900.
		final Date date = new Date();
		datePicker01.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
		
		// Only the first stored note for this cache prefills the form. The file's 1-based month is
		// shifted to zero-based; for example, a note of 2011-11-20T12:00 puts the picker at (2011,
		// 10, 20) and keeps 12:00 as the time.
		ArrayList<GeocachingFieldNotes> fns = GeocachingFieldNotes.getFieldNotes(wpt.geoCachingData.getCacheID());
		if (fns != null && fns.size() > 0) {
			GeocachingFieldNotes fn = fns.get(0);
			spinner01.setSelection(fn.type);
			date.setYear(fn.year - 1900);
			date.setMonth(fn.month - 1);
			date.setDate(fn.day);
			date.setHours(fn.hours);
			date.setMinutes(fn.minutes);
			datePicker01.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
			// Double quotes are removed because the file format wraps each comment in them.
			editTextComments.setText(fn.getComment().replace("\"", ""));
		}
		
		dialog01 = new AlertDialog.Builder(activity)
				.setIcon(new BitmapDrawable(Images.resizeBitmap(
						WaypointUtils.getWaypointIcon(wpt), Images.SIZE_BIG)))
				.setTitle(wpt.getName())
				.setView(root)
				.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK always builds a new note, and addFieldNote appends it, so earlier
						// notes for the same cache stay in the file.
						GeocachingFieldNotes fn = new GeocachingFieldNotes();
						fn.gcCode = wpt.geoCachingData.getCacheID();
						fn.type = spinner01.getSelectedItemPosition();
						fn.year = datePicker01.getYear();
						// The picker month is zero-based, while the file stores months 1–12.
						fn.month = datePicker01.getMonth() + 1;
						fn.day = datePicker01.getDayOfMonth();
						fn.hours = date.getHours();
						fn.minutes = date.getMinutes();
						fn.setComment(editTextComments.getText().toString());
						GeocachingFieldNotes.addFieldNote(fn);
						
						// replace the waypoint's entry in the found caches database
						PoiCategory pc = PoiManagerStick.databaseStickFoundedCaches.getPoiClass(0).categories.get(0);
						// findIndex matches by coordinates and returns -1 when nothing matches.
						// The old entry is deleted first so the waypoint is not stored twice.
						int id2del = pc.findIndex(wpt.getLocation().getLatitude(), wpt.getLocation().getLongitude());
						if (id2del != -1) {
							PouWritter.deleteWaypoint(pc.filePath, pc.getWaypoints()[id2del], false);
						}
						PouWritter.addWaypointToStickDb(wpt, 3);
						if (A.getGuidingContent().isGuiding()) {
							A.getGuidingContent().guideStop();
						}
						A.getMapContent().repaint();
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.create();
		dialog01.setCanceledOnTouchOutside(true);
		dialog01.setOwnerActivity(activity);
		dialog01.show();
	}
	
	/**
	 * Any exception on dismiss is swallowed. The field is cleared only after a dismiss that
	 * succeeds.
	 */
	public static void dismissDialog() {
		try {
			if (dialog01 != null) {
				dialog01.dismiss();
				dialog01 = null;
			}
		} catch (Exception e) {}
	}

}
