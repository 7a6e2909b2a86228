/*
 * Plain holder for a map file path, map and zoom names, a zoom value, a zoom index and mppx;
 * mBorderPolygon and rectMap are not set by the constructor and stay null until a caller assigns
 * them.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.RectF;

import weltatra.android.smartmaps.utils.geometry.Point2D;

public class StoreManagerMapInfo {

	public String filePath;
	public String mapName;
	public String zoomName;
	public int zoomValue;
	public int zoomIndexInMapFile;

	public double mppx;
	
	public Point2D.Int[] mBorderPolygon;
	
	public RectF rectMap;

	public StoreManagerMapInfo(String path, String mapName, String zoomName, int zoomValue, int zoomIndexInMapFile, double mppx) {
		this.filePath = path;
		this.mapName = mapName;
		this.zoomName = zoomName;
		this.zoomValue = zoomValue;
		this.zoomIndexInMapFile = zoomIndexInMapFile;
		this.mppx=mppx;
	}

	@Override
	public String toString() {
		// Leaves out mppx, the polygon and the rectangle.
		return filePath + ", " + mapName + ", " + zoomName + ", " + zoomValue + ", " + zoomIndexInMapFile;
	}
}
