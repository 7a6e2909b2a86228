/*
 * Feeds a grid with square image cells, built either from drawable resource ids or from bitmaps,
 * depending on which constructor was used. Every method picks the resource array when it is
 * non-null and the bitmap array otherwise.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import weltatra.android.smartmaps.utils.Images;

public class GridListAdapter extends BaseAdapter {
	private Context context;
	private int[] iconsR;
	private Bitmap[] iconsB;
	
	public GridListAdapter(Context context, int[] icons){
		this.context = context;
		this.iconsR = icons;
	}
	
	public GridListAdapter(Context context, Bitmap[] icons){
		this.context = context;
		this.iconsB = icons;
	}

	public int getCount() {
		return iconsR!=null? iconsR.length:iconsB.length;
	}

	public Object getItem(int position) {
		// For the resource constructor the item is the boxed int resource id, not an image.
		return iconsR!=null? iconsR[position]:iconsB[position];
	}

	public long getItemId(int position) {
		return position;
	}

	// ImageView for each item referenced by the Adapter, reusing convertView when possible
	public View getView(int position, View convertView, ViewGroup parent){
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Only newly created views get the SIZE_HUGE square size. Recycled views keep the
			// parameters they already have and only get a new image.
			imageView.setLayoutParams(new AbsListView.LayoutParams(Images.SIZE_HUGE, Images.SIZE_HUGE));
		}else{
			imageView = (ImageView) convertView;
		}
		if(iconsR!=null)
			imageView.setImageResource(iconsR[position]);
		else
			imageView.setImageBitmap(iconsB[position]);
		return imageView;
	}
}
