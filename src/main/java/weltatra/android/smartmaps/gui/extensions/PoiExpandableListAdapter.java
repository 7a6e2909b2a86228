/*
 * Backs an expandable list with two levels: each PoiClass in poi.classes is a group row, and each
 * class's categories are its child rows. Both row kinds reuse the layout from
 * IconedListAdapter.createEmptyView, which has a title, a hidden body text and two icons. The
 * first icon steps through display styles. The second icon flips whether the item is loaded on the
 * map; that work runs on a background thread and ends on the UI thread by refreshing the list and
 * the browser's delete button. Tapping a child's text opens PoiCategoryBrowser for that category.
 * Rows re-read the model whenever updateAdapter invalidates the list.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.PoiBrowser;
import weltatra.android.smartmaps.gui.PoiCategoryBrowser;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PoiClass;
import weltatra.android.smartmaps.poi.PoiStructure;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class PoiExpandableListAdapter extends BaseExpandableListAdapter {
	
	private static String TAG = "PoiBrowser";

	/**
	 * The owning activity serves three roles: it is the Context for views and dialogs, it launches
	 * PoiCategoryBrowser, and it exposes the progressDialog and deleteButton fields that
	 * setStructureVisible drives.
	 */
	private PoiBrowser poiBrowser;
	private FilePAbstract poi;


	public PoiExpandableListAdapter(PoiBrowser poiBrowser, FilePAbstract poi) {
		this.poiBrowser = poiBrowser;
		this.poi = poi;		
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Both positions index straight into poi.classes and its categories list, so positions
		// past either list's end throw IndexOutOfBoundsException.
		return poi.classes.get(groupPosition).categories.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Group 2, child 5 gets 2000 + 5 = 2005; ids stay distinct only while every group has
		// fewer than 1000 children.
		return getGroupId(groupPosition) + childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled rows keep their old listeners, so every listener below is attached again on
		// each call to capture this row's category and positions.
		if (convertView == null) {
			convertView = IconedListAdapter.createEmptyView(poiBrowser);
		}
		
		final TextView textViewTitle = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView01);
		final TextView textViewBody = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView02);
		final ImageView layoutIconedListAdapterImageView01 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView01);
		final ImageView layoutIconedListAdapterImageView02 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView02);
		
        final PoiCategory actualPoi = (PoiCategory) getChild(groupPosition, childPosition);        
        
        // The 20dp left padding indents the child's icon under its group.
        layoutIconedListAdapterImageView01.setPadding((int) Utils.getDpPixels(20f), 0, 0, 0);
        layoutIconedListAdapterImageView01.setImageDrawable(actualPoi.getDisplayStyleIcon());
        layoutIconedListAdapterImageView01.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
    			// The icon is swapped at once for quick feedback, and the list is then invalidated
    			// so every row re-reads its icons from the model.
    			actualPoi.setNextState();    			
    			layoutIconedListAdapterImageView01.setImageDrawable(actualPoi.getDisplayStyleIcon());
    			updateAdapter();
			}    		
        });
    	
        textViewTitle.setText(actualPoi.getName());
        textViewBody.setVisibility(View.GONE);
        
        View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The class goes to PoiCategoryBrowser through its static poiClass field, while
				// the category travels by name in the "category" extra.
				PoiCategoryBrowser.poiClass = (PoiClass) getGroup(groupPosition);
				Intent intent = new Intent(poiBrowser, PoiCategoryBrowser.class);
				intent.putExtra("category", ((PoiStructure) getChild(groupPosition, childPosition)).getName());
				poiBrowser.startActivityForResult(intent, 0);
			}
        };
        textViewTitle.setOnClickListener(listener);
        textViewBody.setOnClickListener(listener);
        
        // The second icon reflects the on-map state, and clicking it toggles that state through
        // setStructureVisible.
        layoutIconedListAdapterImageView02.setImageResource(actualPoi.getVisibleStateIcon());
        layoutIconedListAdapterImageView02.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setStructureVisible(actualPoi);
			}        	
        });
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return poi.classes.get(groupPosition).categories.size();
	}
	
    /**
     * Returns true at the first category found loaded on the map and false when no classes exist.
     * Only categories are checked, never the classes themselves.
     */
    public boolean isAnyChildrenSelected() {
    	for (int i = 0; i < poi.classes.size(); i++) {
    		// Classes whose file path ends with "all.poi" are skipped, so their loaded categories
    		// never enable the delete button.
    		if (poi.classes.get(i).filePath.endsWith("all.poi")) continue;
    		for (int j = 0; j < poi.classes.get(i).categories.size(); j++) {
    			if (poi.classes.get(i).categories.get(j).isOnMapLoaded()) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

	@Override
	public Object getGroup(int groupPosition) {
		return poi.classes.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return poi.classes.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Groups are spaced 1000 ids apart to leave room for child ids added in getChildId.
		return groupPosition * 1000;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = IconedListAdapter.createEmptyView(poiBrowser);
		}
		
		final TextView textViewTitle = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView01);
		final TextView textViewBody = (TextView) convertView.findViewById(R.id.layoutIconedListAdapterTextView02);
		final ImageView layoutIconedListAdapterImageView01 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView01);
		final ImageView layoutIconedListAdapterImageView02 = (ImageView) convertView.findViewById(R.id.layoutIconedListAdapterImageView02);
		
        final PoiClass actualPoi = (PoiClass) getGroup(groupPosition);        
        
    	layoutIconedListAdapterImageView01.setImageDrawable(actualPoi.getDisplayStyleIcon());
    	layoutIconedListAdapterImageView01.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
    			actualPoi.setNextState();    			
    			layoutIconedListAdapterImageView01.setImageDrawable(actualPoi.getDisplayStyleIcon());
    			updateAdapter();
			}    		
    	});
    	
        textViewTitle.setText(actualPoi.getName());
        // Group titles use the 18-point bold style, which sets them apart from the child rows
        // built with the same layout.
        textViewTitle.setTextAppearance(poiBrowser, R.style.TextStyle18B);
        textViewBody.setVisibility(View.GONE);
        
        layoutIconedListAdapterImageView02.setImageResource(actualPoi.getVisibleStateIcon());
        layoutIconedListAdapterImageView02.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setStructureVisible(actualPoi);
			}        	
        });
        
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private void setStructureVisible(final PoiStructure actualPoi) {    	
    	try {    		
    		// The dialog is stored on the activity so the UI-thread runnable below can dismiss it
    		// once the toggle finishes.
    		poiBrowser.progressDialog = ProgressDialog.show(
    				poiBrowser, 
    				Loc.get(R.string.working), 
    				Loc.get(R.string.loading));	 		
    		
    		Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// setOnMapLoaded runs off the UI thread, so it may take time without freezing
					// the screen while the progress dialog shows.
					actualPoi.setOnMapLoaded(!actualPoi.isOnMapLoaded());
					// Dismissing the dialog, refreshing the list and enabling the button all touch
					// views, so these steps are posted back to the UI thread.
					poiBrowser.runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							poiBrowser.progressDialog.dismiss();
							updateAdapter();
							// The delete button is enabled only while at least one category
							// outside the "all.poi" classes is loaded.
							if (isAnyChildrenSelected()) {
								poiBrowser.deleteButton.setEnabled(true);
							} else {
								poiBrowser.deleteButton.setEnabled(false);
							}
						}					
					});
				}				
			});    		
    		thread.start();
    	} catch (Exception e) {
    		Logger.e(TAG, "setStructureVisible(" + actualPoi + "), e:" + e.toString());
    		e.printStackTrace();
    	}
    }
	
	public void updateAdapter() {
		// Called after every icon click and after each background toggle, so expanded rows are
		// rebuilt from the current model state.
		this.notifyDataSetInvalidated();
	}
}
