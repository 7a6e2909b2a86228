package weltatra.android.smartmaps.maps.mapItems;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.maps.background.MapScreenBackgroundTransform;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Holds the map overlays by key. An item's priority is its layer (0 to 3); the backgrounds draw
 * layer 3 first and layer 0 last. Items are added from loader threads while the UI thread draws,
 * so every pass works on a copy of the item list.
 */
public class MapItemManager {

	private final LinkedHashMap<String, MapItem> items = new LinkedHashMap<String, MapItem>();

	/**
	 * The user's position is always present, on layer 0 so it is drawn over the other items.
	 */
	public MapItemManager() {
		addItem(MapItem.MAP_ACTUAL_LOCATION_ITEM, new MyPositionMapItem(), MapItem.PRIORITY_ULTRA_LOW);
	}

	/**
	 * Adds the item on the given layer, replacing any item with the same key.
	 */
	public void addItem(String key, MapItem item, int layer) {
		item.setPriority(layer);
		synchronized (items) {
			items.put(key, item);
		}
	}

	/**
	 * Adds the item as fixed, on the layer set in its own priority.
	 */
	public void addItemFixed(String key, MapItem item) {
		item.fixed = true;
		synchronized (items) {
			items.put(key, item);
		}
	}

	public MapItem getItem(String key) {
		synchronized (items) {
			return items.get(key);
		}
	}

	public boolean existMapItem(String key) {
		synchronized (items) {
			return items.containsKey(key);
		}
	}

	public void removeItem(String key) {
		synchronized (items) {
			items.remove(key);
		}
	}

	private ArrayList<MapItem> getItems() {
		synchronized (items) {
			return new ArrayList<MapItem>(items.values());
		}
	}

	public void disableInitializeState() {
		for (MapItem item : getItems())
			item.disableInitializeState();
	}

	public void panItem(float dx, float dy) {
		for (MapItem item : getItems())
			item.pan(dx, dy);
	}

	public void drawItemsOnTerrain(Canvas canvas, int width, int height, int layer) {
		for (MapItem item : getItems())
			if (item.priority == layer)
				item.drawOnTerrain(canvas, width, height);
	}

	public void drawItemsPlastic(Canvas canvas, MapScreenBackgroundTransform screenTransform, int layer) {
		for (MapItem item : getItems())
			if (item.priority == layer)
				item.drawPlastic(canvas, screenTransform);
	}

	/**
	 * Returns the items within marginDp (in dp) of the screen point.
	 */
	public ArrayList<GeoData> getItemsAt(float x, float y, float marginDp) {
		float margin = Utils.getDpPixels(marginDp);
		RectF rect = new RectF(x - margin, y - margin, x + margin, y + margin);
		ArrayList<GeoData> result = new ArrayList<GeoData>();
		for (MapItem item : getItems())
			item.getItemsAt(result, rect);
		return result;
	}
}
