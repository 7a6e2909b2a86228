/*
 * Groups POI categories and merges their states into single answers: map visibility, display
 * style, list rows and icons. Most methods loop over the public categories list. They either push
 * one setting to every category or combine the categories' states into one value. Removing a
 * category can also delete its file from storage.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;

public class PoiClass extends PoiStructure {

	private static final String TAG = "PoiClass";

	/**
	 * Callers fill this list, and every method reads or changes it in place.
	 */
	public ArrayList<PoiCategory> categories = new ArrayList<PoiCategory>();

	public PoiClass(FilePAbstract f, int indexOffset) {
		super(f, indexOffset);
	}

	@Override
	public void setOnMapLoaded(boolean on) {
		for (int i = 0; i < this.categories.size(); i++) {
			this.categories.get(i).setOnMapLoaded(on);
		}
	}

	@Override
	public boolean isOnMapLoaded() {
		// Returns true as soon as one category is loaded; an empty list gives false.
		for (int i = 0; i < this.categories.size(); i++) {
			if (this.categories.get(i).isOnMapLoaded())
				return true;
		}
		return false;
	}

	public void removeCategory(String fileName, boolean removeFile) {
		for (int i = 0; i < this.categories.size(); i++) {
			PoiCategory category = this.categories.get(i);
			// Matches on file path, ignoring case. Only the first match is removed before
			// returning, so the index shift caused by remove() never affects the loop.
			if (category.filePath.equalsIgnoreCase(fileName)) {
				// The category is taken off the map before it drops out of the list.
				this.categories.get(i).setOnMapLoaded(false);
				this.categories.remove(i);

				if (removeFile) {
					// The delete result is only logged, so the category stays removed from the
					// list even if the file remains.
					boolean ret = new File(category.filePath).delete();
					Logger.d(TAG, "Deleted file:" + category.filePath + ", succ:" + ret);
				}

				return;
			}
		}
	}

	public PoiCategory getPoiCategory(String categoryName) {
		Logger.d(TAG, "getPoiCategory(" + categoryName + "), categories:" + categories.size());
		for (int i = 0; i < this.categories.size(); i++) {
			Logger.d(TAG, "  category:" + this.categories.get(i).getName() + ", equal:" + this.categories.get(i).getName().equals(categoryName));
			// Unlike removeCategory, this match is by name and is case-sensitive; null means no
			// category has that name.
			if (this.categories.get(i).getName().equals(categoryName))
				return this.categories.get(i);
		}
		return null;
	}

	public int getPoiCategoryCount() {
		return this.categories.size();
	}

	public PoiCategory getPoiCategory(int offset) {
		// An offset at or past the end yields null instead of throwing.
		return offset < this.categories.size() ? this.categories.get(offset) : null;
	}

	public ArrayList<DataInfo> getCategoryDataInfo() {
		ArrayList<DataInfo> ret = new ArrayList<DataInfo>();
		for (int i = 0; i < this.categories.size(); i++)
			ret.add(new DataInfo(this.categories.get(i).getName(), "", this.categories.get(i).getStructureMapIcon()));
		return ret;
	}

	public Drawable getDisplayStyleIcon() {
		if (this.categories.size() == 0)
			return Images.getImageD(R.drawable.img_empty);

		// The shared icon is returned only when every category has the first one's style: styles
		// 1,1,1 give the first category's icon, while 1,1,2 give the mixed-style image.
		int style = this.categories.get(0).style;
		for (int i = 1; i < categories.size(); i++) {
			if (this.categories.get(i).style != style)
				return PoiCategory.imageStyleChaoss;
		}

		return this.categories.get(0).getDisplayStyleIcon();
	}

	// cycles all categories through display styles 0 -> 1 -> 2 -> 0
	public void setNextState() {
		// The next style is chosen from the first category alone and then set on all of them, so
		// mixed styles 2,0 become 0,0. A style outside 0 to 2 changes nothing.
		int style = this.categories.get(0).style;
		if (style == 0) {
			for (PoiCategory category : this.categories)
				category.setStyle(1);
		} else if (style == 1) {
			for (PoiCategory category : this.categories)
				category.setStyle(2);
		} else if (style == 2) {
			for (PoiCategory category : this.categories)
				category.setStyle(0);
		}
	}

	public int getVisibleStateIcon() {
		int countOn = 0;
		for (int i = 0; i < this.categories.size(); i++)
			if (this.categories.get(i).isOnMapLoaded())
				countOn++;

		// Zero loaded gives off, all loaded gives on, anything between gives mixed; 2 of 3 gives
		// img_on_off. An empty list gives img_off because this check comes first.
		if (countOn == 0)
			return R.drawable.img_off;
		else if (countOn == this.categories.size())
			return R.drawable.img_on;
		else
			return R.drawable.img_on_off;
	}

	/**
	 * Loads every category onto the map; it sets state and returns no icon.
	 */
	public void setVisibleStateIcon() {
		for (int i = 0; i < this.categories.size(); i++)
			this.categories.get(i).setOnMapLoaded(true);
	}
	
	@Override
	public String toString() {
		String ret = "POI CLASS\n";
		// Any exception is logged, and the text built so far is still returned.
		try {
			for (int i = 0; i < this.names.length; i++) {
				ret += "name: " + this.names[i] + "\n";
			}
			ret += "filePath: " + this.filePath + "\n";
			ret += "indexOffset: " + this.indexOffset + "\n";
			ret += "positionBasedOffset: " + this.positionBasedOffset + "\n";
			for (int i = 0; i < this.categories.size(); i++) {
				ret += "categories: " + this.categories.get(i).toString() + "\n";
			}
		} catch (Exception e) {
			Logger.e(TAG, "toString(), e: " + e.toString());
		}
		return ret;
	}
}
