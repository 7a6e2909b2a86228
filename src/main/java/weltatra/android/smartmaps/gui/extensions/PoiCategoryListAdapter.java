/*
 * A list adapter that shows the waypoints held by a PoiCategoryBrowser as rows of an iconed-list
 * layout. getView fills each row with the category's map icon, the waypoint's HTML name, its
 * distance and an on/off image that mirrors the ListView's checked state. Row count comes from the
 * browser's category, while row data comes from its waypoints array. The section methods look up
 * positions by letter for an index of letters.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.PoiCategoryBrowser;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

public class PoiCategoryListAdapter extends BaseAdapter {

	private PoiCategoryBrowser pcb;
	private ListView listView;
	private String[] sections;
	private Hashtable<String, Integer> alphaIndexer;
	private static String TAG = "PoiCategoryListAdapter";
	
	public PoiCategoryListAdapter(PoiCategoryBrowser poiCategoryBrowser, ListView listView) {
		pcb = poiCategoryBrowser;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// getView reads pcb.waypoints[position], so the array needs at least this many entries; a
		// missing one ends in the catch block.
		return pcb.category.getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return pcb.waypoints[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = IconedListAdapter.createEmptyView(pcb);
		
		try{
			// A fresh or reused row from IconedListAdapter.createEmptyView is filled in place.
			Waypoint wp = pcb.waypoints[position];
			
			TextView tv1 = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView01);
			TextView tv2 = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView02);
			ImageView iv1 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView01);
			ImageView iv2 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView02);
			
			// sets map category icon to icon view
			iv1.setImageBitmap(pcb.category.getStructureMapIcon());			
			
			// set title
			tv1.setTextAppearance(pcb, R.style.TextStyle14B);
			tv1.setText(Html.fromHtml(wp.getName()));
			
			// set distance
			tv2.setTextAppearance(pcb, R.style.TextStyle12);
			
			if(UtilsPS.isLicencedToInfoBox()){
				iv2.setVisibility(View.GONE);
			}
			
			// A distance of -1 hides the distance line.
			if (wp.dist == -1) {
				tv2.setVisibility(View.GONE);
			} else {
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(Loc.get(R.string.distance) + ": " +
						Utils.formatDistance(wp.dist, false));
			}			
						
			// The on/off image is read from the ListView each time the row is bound, so it follows
			// the checked state only when the list redraws the row.
			if (listView.isItemChecked(position)) {
				iv2.setImageResource(R.drawable.img_on);
			} else {
				iv2.setImageResource(R.drawable.img_off);
			}					
			
		} catch(Exception ex){
			// On any failure the error is logged and a new empty row is returned instead of the
			// half-filled one.
			Logger.e(TAG, "getView("+position+", "+convertView+", "+parent+")", ex);
			convertView = IconedListAdapter.createEmptyView(pcb);
		}
		
		
		return convertView;
	}
	
	public int getPositionForSection(int section) {
	       String letter = this.sections[section];
	       // Maps the section's letter to its first position; a letter missing from alphaIndexer
	       // makes the Integer unboxing throw NullPointerException.
	       return alphaIndexer.get(letter);
	    }

	    public Object[] getSections() {
	       return this.sections;
	    } 

	    public int getSectionForPosition(int position) {       
	       // Every position reports section 0.
	       return 0;
	    }
}
