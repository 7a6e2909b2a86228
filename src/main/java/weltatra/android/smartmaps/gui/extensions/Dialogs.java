/*
 * Builds a dialog that lets the user choose how to get a point: GPS, map centre, a stored POI, an
 * address, coordinates or a contact. The options become DataInfo items in an IconedListAdapter,
 * and a tap is routed to the matching method of the caller's DialogGetPointInterface. Two options
 * appear only under runtime conditions, so the click handler matches by label, not by position.
 * The dialog is created but not shown; the caller must call show().
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;

public class Dialogs {

	public static AlertDialog showDialogGetPoint(Activity activity, String title, int iconId, 
			DialogGetPointInterface handler) {
	     
	    // Final copy so the anonymous click listener can reference the handler.
	    final DialogGetPointInterface handlerFinal = handler;
		final ArrayList<DataInfo>dataAdd = new ArrayList<DataInfo>();
	    dataAdd.add(new DataInfo(Loc.get(R.string.gps), null, R.drawable.ic_gps));
	    dataAdd.add(new DataInfo(Loc.get(R.string.map_center), null, R.drawable.ic_map));
	    // The POI option is listed only when the POI manager reports at least one database.
	    if (A.getPoiManager().getDatabasesSize() > 0)
	    	dataAdd.add(new DataInfo(Loc.get(R.string.point), null, R.drawable.ic_poi));
	    dataAdd.add(new DataInfo(Loc.get(R.string.address), null, R.drawable.ic_edit));
	    dataAdd.add(new DataInfo(Loc.get(R.string.coordinates), null, R.drawable.ic_viewposition));
	    // The contact option depends on Utils.isAndroid201OrMore(), so it may be absent from the
	    // list.
	    if (Utils.isAndroid201OrMore())
	    	dataAdd.add(new DataInfo(Loc.get(R.string.contact), null, R.drawable.ic_favorites));
	    final IconedListAdapter adapter = new IconedListAdapter(activity, dataAdd, null, true);
	    // Items carry no description, and View.GONE is passed for the second text view.
	    adapter.setTextView02Visible(View.GONE, true);
	    return new AlertDialog.Builder(activity)
	    		.setPositiveButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
	    			// Cancel is wired as the positive button and only dismisses, calling no
	    			// handler method.
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			}
	        	})
	        	.setCustomTitle(UtilsGUI.getCustomTitle(activity, iconId, title, false))
	        	.setAdapter(adapter,  new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int position) {
	        			// position indexes dataAdd, the same list the adapter shows; the label is
	        			// then compared with each localized string because optional items shift
	        			// the positions of the ones after them.
	        			String selectItem = dataAdd.get(position).getName();
			    		
	        			if (selectItem.equals(Loc.get(R.string.gps))) {
	        				handlerFinal.getCurrentGps();
			    				
	        			} else if (selectItem.equals(Loc.get(R.string.map_center))) {
	        				handlerFinal.getCurrentMapCenter();
			    				
	        			} else if (selectItem.equals(Loc.get(R.string.point))) {
	        				handlerFinal.getPoi();
			    				
	        			} else if (selectItem.equals(Loc.get(R.string.address))) {
	        				handlerFinal.getAddress();

	        			} else if (selectItem.equals(Loc.get(R.string.coordinates))) {
	        				handlerFinal.getCoordinates();

	        			} else if (selectItem.equals(Loc.get(R.string.contact))) {
	        				handlerFinal.getContact();
	        			}
	        		}
	        	})
	        	.create();
	}
	
	/**
	 * One method per option, invoked once per tap with no arguments; the dialog passes no
	 * location, so any result must come from the implementation.
	 */
	public interface DialogGetPointInterface {
		public void getCurrentGps();
		public void getCurrentMapCenter();
		public void getPoi();
		public void getAddress();
		public void getCoordinates();
		public void getContact();
	}
}
