/*
 * Binds DataInfo rows (name, description, left icon, right icon and optional checkbox) into one
 * shared row layout for a ListView, a Spinner or another host, and supports prefix filtering. The
 * constructor fixes the text color and the host type. The host type later decides the icon scale
 * and whether the right image shows the list's checked state. The setters only store values that
 * are read when rows are built, so they affect rows bound after the call. A row whose id is
 * Integer.MAX_VALUE is drawn as a disabled grey header. Filtering snapshots the data once and
 * replaces mData with the matching subset, which changes what every position refers to.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.MapSelectQuick;
import weltatra.android.smartmaps.gui.NavigationLoadScreen;
import weltatra.android.smartmaps.gui.PlannerScreen;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;

public class IconedListAdapter extends BaseAdapter implements Filterable {

	private static String TAG = "IconedListAdapter";
	/**
	 * 4 dp converted to pixels once when the class loads, and used as the padding of every item
	 * row.
	 */
	private static final int PADDING = (int) Utils.getDpPixels(4.0f);
	/**
	 * Base paint flags, captured from a freshly inflated row by createEmptyView. getViewItem
	 * resets the name text to these flags, adding strike-through only when needed, so a recycled
	 * row does not keep an earlier strike-through.
	 */
	private static int paintFlags;
	
	public static final int TYPE_LIST_VIEW = 0;
	public static final int TYPE_SPINNER_VIEW = 1;
	public static final int TYPE_OTHER = 2;
	
	private Context context;
	private ArrayList<DataInfo> mData;
	private int type = TYPE_LIST_VIEW;
	
	/**
	 * Integer.MIN_VALUE means "not set" for these fields, so the matching view property keeps its
	 * value from the inflated layout.
	 */
	private int textColor = Integer.MIN_VALUE;
	private int textView01App = Integer.MIN_VALUE; 
	private int textView02App = Integer.MIN_VALUE; 
	private int textView02NumOfLines = Integer.MIN_VALUE; 
	
	private int textView02Visibility = View.VISIBLE;
	private boolean textView02HideIfEmpty = false;
	private int imageView02Visibility = View.VISIBLE;
	private Bitmap imageView02Bitmap = null;
	
	private ListView listView;
	private boolean haveHeader = false;
	private int minHeight = Integer.MIN_VALUE;
	private CompoundButton.OnCheckedChangeListener onCheckListener;
	/**
	 * Once set it stays set, and from then on each bound item row shows the checkbox and gets a
	 * listener.
	 */
	private boolean isCheckBoxvisible;
	
	/**
	 * Default filter module
	 */
	private ArrayFilter mFilter;
	/**
	 * Data for filter module
	 */
	private ArrayList<DataInfo> mOriginalValues;
	/**
	 * Guards the creation and copying of the filter snapshot in mOriginalValues.
	 */
	private Object mLock = new Object();
	
	public IconedListAdapter(Context context, ArrayList<DataInfo> data, View view, boolean darkMode) {
		mData = data;
		
		// On API 11 and above the text starts white. Below that it is black in dark mode or inside
		// MapSelectQuick, and white otherwise. A dark-mode ListView then forces white over a dark
		// grey background.
		if (Utils.isAPI11orMore())
			textColor = Color.WHITE;
		else if (!darkMode && !(context instanceof MapSelectQuick))
			textColor = Color.WHITE;
		else
			textColor = Color.BLACK;
		
		if (view instanceof ListView) {
			listView = (ListView) view;
			if (darkMode){
				listView.setBackgroundColor(Color.rgb(45, 45, 45));
				textColor = Color.WHITE;
			}
			type = TYPE_LIST_VIEW;
		} else if (view instanceof Spinner) {
			setImageView02Visibility(View.GONE);
			type = TYPE_SPINNER_VIEW;
		} else {
			// Hosts that are neither ListView nor Spinner show only the name and left icon.
			// Description and right image stay hidden until the setters change them.
			setTextView02Visible(View.GONE, true);
			setImageView02Visibility(View.GONE);
			type = TYPE_OTHER;
		}
		
		this.context = context;
	}

	public void setOnCheckListener(CompoundButton.OnCheckedChangeListener onCheckListener){
		this.onCheckListener=onCheckListener;
	}

	public void setCheckBox00Visible(){
		this.isCheckBoxvisible=true;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// After filtering, mData is the filtered list, so positions index the rows currently
		// shown.
		return mData.get(position);
	}
		
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public DataInfo getDataInfo(int id) {
		return mData.get(id);
	}
	
	/**
	 * Inflates a row with no parent and, as a side effect, refreshes the shared paintFlags from
	 * its first text view.
	 */
	public static LinearLayout createEmptyView(Context context) {
		LinearLayout view = (LinearLayout) LinearLayout.inflate(context, R.layout.iconed_list_adapter, null);
		paintFlags = ((TextView) view.findViewById(R.id.layoutIconedListAdapterTextView01)).getPaintFlags();

		return view;
	}
	
	/**
	 * Only getDropDownView uses this, so the text appearance overrides take effect only in
	 * drop-down rows. getView inflates plain rows with createEmptyView.
	 */
	private LinearLayout createView() {
		LinearLayout view = createEmptyView(context);

		ImageView iv2 = (ImageView) view.findViewById(R.id.layoutIconedListAdapterImageView02);
		iv2.setVisibility(imageView02Visibility);
			
		TextView tv1 = (TextView) view.findViewById(R.id.layoutIconedListAdapterTextView01);
		if(textView01App != Integer.MIN_VALUE){
			tv1.setTextAppearance(context, textView01App);
		}

		TextView tv2 = (TextView) view.findViewById(R.id.layoutIconedListAdapterTextView02);
		if(textView02App != Integer.MIN_VALUE){
			tv2.setTextAppearance(context, textView02App);
		}		
		if(textView02NumOfLines != Integer.MIN_VALUE)
			tv2.setLines(textView02NumOfLines);
				
		return view;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = createView();
		
		// Drop-down rows are always bound as items, so the header id is not special-cased here.
		return getViewItem(position, convertView, true);
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		DataInfo data = mData.get(position);
		
		if(convertView == null)
			convertView = createEmptyView(context);
		
		// Header and item rows share one layout, so a recycled view can switch kind. Each bind
		// path resets the enabled state, padding and visibility it changes.
		if(data.getId() == Integer.MAX_VALUE) {
			return getViewHeader(position, convertView, false);
		} else {
			return getViewItem(position, convertView, false);
		}
	}

	private View getViewHeader(int position, View view, boolean dropDown) {		
		// Never reset. Once any header is shown, item rows clear the name background to
		// transparent, which removes the header grey from recycled views.
		haveHeader = true;
		DataInfo data = mData.get(position);

		LinearLayout llPodklad =
				view.findViewById(R.id.linear_layout_main);
		llPodklad.setEnabled(false);
		llPodklad.setPadding(0, 0, 0, 0);
		llPodklad.setMinimumHeight(0);
		
		TextView tv1 = view
				.findViewById(R.id.layoutIconedListAdapterTextView01);
		tv1.setVisibility(View.VISIBLE);
		TextView tv2 = view
				.findViewById(R.id.layoutIconedListAdapterTextView02);
		tv2.setVisibility(View.GONE);
		ImageView iv = view
				.findViewById(R.id.layoutIconedListAdapterImageView01);
		iv.setVisibility(View.GONE);
		ImageView iv2 = view
				.findViewById(R.id.layoutIconedListAdapterImageView02);
		iv2.setVisibility(View.GONE);

		tv1.setBackgroundColor(Color.GRAY);
		tv1.setTextAppearance(context, R.style.TextStyle14B);
		tv1.setTextColor(Color.WHITE);
		tv1.setText(data.getName());

		return view;
	}
	
	private View getViewItem(int position, View view, boolean dropDaown) {
		// Any exception while binding is logged, and the partly bound view is still returned.
		try {
			final DataInfo data = mData.get(position);

			LinearLayout llPodklad = view
					.findViewById(R.id.linear_layout_main);
			llPodklad.setEnabled(true);
			llPodklad.setPadding(PADDING, PADDING, PADDING, PADDING);
			if (minHeight != Integer.MIN_VALUE)
				llPodklad.setMinimumHeight(minHeight);

			// target layout
			TextView tv1 = view
					.findViewById(R.id.layoutIconedListAdapterTextView01);
			TextView tv2 = view
					.findViewById(R.id.layoutIconedListAdapterTextView02);
			ImageView iv = view
					.findViewById(R.id.layoutIconedListAdapterImageView01);
			ImageView iv2 = view
					.findViewById(R.id.layoutIconedListAdapterImageView02);

			//global checkbox
			CheckBox checkBox00 = view
					.findViewById(R.id.layoutIconedListAdapterCheckBox00);

			if (isCheckBoxvisible) {
				checkBox00.setVisibility(CheckBox.VISIBLE);
				// Replaces any listener left on a recycled view. Because it is installed before
				// the setChecked calls further down, binding a row whose checked state changes
				// also fires it.
				checkBox00.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(!isChecked){
							((TextView)((LinearLayout) ((LinearLayout) buttonView.getParent()).getChildAt(2)).getChildAt(0)).setTextColor(Color.RED);
							((TextView)((LinearLayout) ((LinearLayout) buttonView.getParent()).getChildAt(2)).getChildAt(1)).setTextColor(Color.RED);
							// Runs before setCheckedStatusToTrackItem below, so it sees the
							// planner state before this change. The toast shows only when this is
							// the first unchecked item and the auto-recompute preference (default
							// true) is on.
							if(!A.getPlannerContent().isAnyItemUnChecked() && Settings.getPrefBoolean("KEY_B_NAVIGATION_RECOMPUTE_AUTO", true)) {
								Toast.makeText(A.getMain(), R.string.auto_recompute_off, Toast.LENGTH_LONG).show();
							}
						}else{
							((TextView)((LinearLayout) ((LinearLayout) buttonView.getParent()).getChildAt(2)).getChildAt(0)).setTextColor(textColor);
							((TextView)((LinearLayout) ((LinearLayout) buttonView.getParent()).getChildAt(2)).getChildAt(1)).setTextColor(textColor);
						}
						A.getPlannerContent().setCheckedStatusToTrackItem(position, isChecked);
						mData.get(position).setChecked(isChecked);
					}
				});
			}

			// set name label
			String name = data.getName();
			if (name == null) {
				tv1.setVisibility(TextView.GONE);
			} else {
				tv1.setVisibility(TextView.VISIBLE);
				tv1.setText(Html.fromHtml(name));
				// The appearance is applied before the color override below, because
				// setTextAppearance can replace the text color.
				tv1.setTextAppearance(context, R.style.TextStyle18);

				// The raw name is checked for the <s> tag, and the strike-through is also drawn
				// through the paint flags.
				if (name.contains("<s>")) {
					tv1.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv1.setPaintFlags(paintFlags);
				}
			}
			if (textColor != Integer.MIN_VALUE) {
				tv1.setTextColor(textColor);
				tv2.setTextColor(textColor);
			}
			if (haveHeader) {
				tv1.setBackgroundColor(Color.TRANSPARENT);
			}

			// A row is shown red and unchecked only in PlannerScreen, for an unchecked item, with
			// a licence, an active aero or navigator feature and the unplanning preference on.
			// Every other row gets a checked box even when the box is hidden.
			if (context instanceof PlannerScreen) {
				if (!data.isChecked()) {
					if (UtilsPS.isLicenced() && (A.getUtilsPS().isAeroActivated() || A.getUtilsPS().isNavigatorActivated())) {
						if (Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false)) {
							tv1.setTextColor(Color.RED);
							tv2.setTextColor(Color.RED);
							checkBox00.setChecked(false);
						} else {
							checkBox00.setChecked(true);
						}
					} else {
						checkBox00.setChecked(true);
					}
				} else {
					checkBox00.setChecked(true);
				}
			} else {
				checkBox00.setChecked(true);
			}

			// set lines if available
			if (textView02NumOfLines != Integer.MIN_VALUE)
				tv2.setLines(textView02NumOfLines);

			// set visibility
			if (textView02Visibility != View.GONE) {
				tv2.setVisibility(View.VISIBLE);
				if ((data.getDescription() != null)
						&& (data.getDescription().length() > 0)) {
					tv2.setText(Html.fromHtml(data.getDescription()));
				} else if (textView02HideIfEmpty) {
					tv2.setVisibility(View.GONE);
				} else {
					tv2.setText(R.string.no_description);
				}
			} else {
				tv2.setVisibility(View.GONE);
			}

			// set iv size and margin
			float iconSize = 1f;
			// A closed spinner draws the icon at half of SIZE_BIG. Its drop-down rows draw it at
			// 1.15 times SIZE_BIG, truncated to int, and the name height is set to match.
			if ((type == TYPE_SPINNER_VIEW) && (!dropDaown)) {
				iconSize = 0.5f;
			} else if ((type == TYPE_SPINNER_VIEW) && (dropDaown)) {
				iconSize = 1.0f + 0.15f;
				tv1.setHeight((int) (Images.SIZE_BIG * iconSize));
			} else if (type == TYPE_LIST_VIEW) {
				iconSize = 1f;
			} else if (type == TYPE_OTHER) {
				iconSize = 1f;
			}
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.height = (int) (Images.SIZE_BIG * iconSize);
			iv.setLayoutParams(lp);
			iv.setVisibility(ImageView.VISIBLE);

			// set image
			if (data.getImage() != -1) {
				iv.setImageResource(data.getImage());
				iv.setMinimumWidth((int) (Images.SIZE_BIG * iconSize));
			} else if (data.getImageD() != null) {
				iv.setImageDrawable(data.getImageD());
				iv.setMinimumWidth((int) (Images.SIZE_BIG * iconSize));
			} else if (data.getImageB() != null) {
				Bitmap bitmap = data.getImageB();
				// Example with a screen width of 1080: a 700 px bitmap with a non-empty name
				// shrinks to 540. Without a name it stays 700, and a 1200 px one shrinks to 1080.
				if ((bitmap.getWidth() > (Const.SCREEN_WIDTH / 2))
						&& (data.getName() != null)
						&& (data.getName().length() > 0)) {
					bitmap = Images.resizeBitmap(bitmap,
							(Const.SCREEN_WIDTH / 2));
				} else if (bitmap.getWidth() > (Const.SCREEN_WIDTH)) {
					bitmap = Images.resizeBitmap(bitmap, Const.SCREEN_WIDTH);
				}
				iv.setImageBitmap(bitmap);
				iv.setMinimumWidth((int) (Images.SIZE_BIG * iconSize));
			} else {
				iv.setMinimumWidth(0);
			}

			// Resets the right image to the adapter-wide visibility before the list-specific rules
			// below.
			iv2 = view.findViewById(R.id.layoutIconedListAdapterImageView02);
			iv2.setVisibility(imageView02Visibility);

			if (type == TYPE_LIST_VIEW) {
				// The right image acts as an on/off check mark only in multiple-choice list modes
				// and only for items that are not online maps.
				if ((listView.getChoiceMode() == ListView.CHOICE_MODE_NONE)
						|| (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
						|| (data.isItOnlineMap()))
				{
					iv2.setVisibility(View.GONE);
					view.setFocusable(false);
				}
				else
				{
					iv2.setVisibility(View.VISIBLE);

					if (listView.isItemChecked(position)) {
						iv2.setImageBitmap(Images
								.getAlwaysNeededImage(R.drawable.img_on));
					} else {
						// check for min one selected item in list
						if ((context instanceof NavigationLoadScreen)) {
							// Only disables the delete button. Nothing here enables it again when
							// an item is checked.
							if (!isAnyItemChecked()) {
								((NavigationLoadScreen) context).deleteButton.setEnabled(false);
							}
						}

						iv2.setImageBitmap(Images
								.getAlwaysNeededImage(R.drawable.img_off));
					}
				}
			}
			// An item's own right drawable, or else the adapter-wide bitmap, replaces the check
			// mark, because it is applied last.
			if (data.getImageRight() != null) {
				iv2.setVisibility(View.VISIBLE);
				iv2.setImageDrawable(data.getImageRight());
			} else if (imageView02Bitmap != null) {
				iv2.setVisibility(View.VISIBLE);
				iv2.setImageBitmap(imageView02Bitmap);
			}
		} catch (Exception e) {
			Logger.e(TAG, "getView(" + position + ", " + view + ")", e);
		}

		// Marks the row for a new layout, since icon size, lines and visibility may have changed
		// on a recycled view.
		view.forceLayout();
		return view;
	}
	
	/**
	 * Reads the checked state from listView, so it needs a ListView host. For other hosts listView
	 * stays null.
	 */
	public boolean isAnyItemChecked() {
		for (int i = 0; i < getCount(); i++) {
			if (listView.isItemChecked(i)) {
				return true;
			}
		}
		return false;
	}
	
	
	public void setTextView01Appearance(int apperance) {
		this.textView01App = apperance;
	}

	public void setTextView02Appearance(int apperance) {
		this.textView02App = apperance;
	}
	
	public void setTextView02Visible(int visibility, boolean hideIfEmpty) {
		this.textView02Visibility = visibility;
		textView02HideIfEmpty = hideIfEmpty;
	}
	
	public void setTextView02NumberOfLines(int cnt) {
		this.textView02NumOfLines = cnt;
	}
	
	public void setImageView02Visibility(int visibility) {
		this.imageView02Visibility = visibility;
	}
	
	public void setImageView02Image(Bitmap icon) {
		this.imageView02Bitmap = icon;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Filter getFilter() {
		// Created lazily and reused, so every caller shares one filter and its snapshot.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}
	
	/**
	 * <p>An array filter constrains the content of the array adapter with
	 * a prefix. Each item whose name and whose words of the name do not
	 * start with the supplied prefix is removed from the list.</p>
	 */
	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The snapshot is taken once from mData as it is at the first filter. Items added to
			// that list afterwards are not seen by later filters.
			if (mOriginalValues == null) {
				synchronized (mLock) {
					mOriginalValues = new ArrayList<>(mData);
				}
			}

			// An empty or null prefix restores a fresh copy of the full snapshot.
			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					ArrayList<DataInfo> list = new ArrayList<>(mOriginalValues);
					results.values = list;
					results.count = list.size();
				}
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<DataInfo> values = mOriginalValues;
				int count = values.size();

				ArrayList<DataInfo> newValues = new ArrayList<>(count);

				for (int i = 0; i < count; i++) {
					String itemName = values.get(i).getName().toString().toLowerCase();
					if (itemName.startsWith(prefixString)) {
						newValues.add(values.get(i));
					} else {
						// checking if any word in sentance starts with search, not only first word
						String itemSplitWords[] = itemName.split(" ");
						for (String word : itemSplitWords) {
							if (word.startsWith(prefixString)) {
								newValues.add(values.get(i));
								break;
							}
						}
					}

				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces mData with the result list. An empty result invalidates the data set
			// instead of just reporting a change.
			mData = (ArrayList)results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
