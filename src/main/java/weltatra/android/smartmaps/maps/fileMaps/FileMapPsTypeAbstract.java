package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public abstract class FileMapPsTypeAbstract extends FileMapTypeAbstract {

	private static final String TAG = "FileMapPsTypeAbstract";
	
	private final static int MAP_TYPE_PS = 100;

	protected int version;
	protected int flags;
	/** indicator, if there is user parameters */
	protected int userParametres;
	/** Name of the map */
	protected String mapName;
	/** map ID */
	protected int mapID;
	/** map text ID */
	protected String mapTextID;
	/** tile size */
	protected float tileSizeX, tileSizeY;
	/** deleno m/px*/
	protected double mppx;
	/** center */
	protected double centerX, centerY;
	/** border in lat, lon */
	protected double borderTopLat, borderTopLon, borderBotLat, borderBotLon;
	/** ID of the map category, Name of the map category */
	protected String mapCategoryID, mapCategoryName;
	/** Date of the map creation */
	protected Date dateCreated, dateGenerated; // map created, map downloaded
	protected int miniMapPosition;
	/** count of different zoom level */
	protected int zoomCount;
	/** maps config data */
	protected FileMapPsZoomObject[] maps;
	/** map borders */
	protected ArrayList<Point> borderPoints;
	/** map serial numbers */
	protected ArrayList<Integer> serials;
	protected int activeZoomId = 0;
	protected ArrayList<Point2D.Int> mBorderPolygon;
	
	protected int zoomMin, zoomMax, zoomStructureSize;
	
	public FileMapPsTypeAbstract(String filePath) {
		super(MAP_TYPE_PS, filePath, true);
	}
	
	@Override
	protected void initializeMapNew(DataOutputStream dos) throws IOException {
		// The lists are created before initMap so subclasses can fill them. The zoom is set only
		// when maps is non-empty.
		borderPoints = new ArrayList<Point>();
		serials = new ArrayList<Integer>();
		mBorderPolygon = new ArrayList<Point2D.Int>();
		initMap();
		if (this.isFileMapReady())
			setZoom(0);
	}

	@Override
	protected boolean initializeMapCached(DataInputStream dis) throws IOException {
		// Nothing is read back from the cached stream.
		return true;
	}
	protected abstract void initMap();
	
	@Override
	protected String createImageName(int tilX, int tilY) {
		// Example: tile (3, 42) of zoom 0 becomes "<filePath>#0#300042". The file and zoom keep the
		// tiles of loaded maps apart in the tile cache; tilY must stay below 100000.
		return filePath + "#" + activeZoomId + "#" + (tilX*100000+tilY);
	}
	
	public double getMppx(){
		return mppx;
	}
	
	/**
	 * Get map full path
	 * @return map full path
	 */
	public String getFilePath(){
		return filePath;
	}
	
	@Override
	public void setZoom(int id) {
		try {
			// An id out of range leaves the current zoom unchanged. A null maps array is caught
			// and logged.
			if (id >= 0 && id < maps.length) {
				activeZoomId = id;
				this.mMapConfig = maps[activeZoomId].fmc;
			}
		} catch (Exception e) {
			Logger.e(TAG, "setZoom(" + activeZoomId + ")", e);
		}
	}

	@Override
	public int getMaxZoomLevel() {
		return zoomMax;
	}

	@Override
	public int getMinZoomLevel() {
		return zoomMin;
	}
	
	@Override
	public int getZoomCount() {
		return maps.length;
	}

	@Override
	public int getZoomValue(int zoomId) {
		// Only the upper bound is checked, so zoomId must not be negative.
		if (zoomId < maps.length)
			return maps[zoomId].zoomValue;
		
		return -1;
	}
	
	@Override
	public String getZoomName(int zoomId) {
		if (zoomId < maps.length)
			return maps[zoomId].mapZoomName;
		
		return "";
	}
	
	public MapConfig getFileMapConfig(int zoomId) {
		if (zoomId < maps.length)
			return maps[zoomId].fmc;
		
		return null;
	}

	@Override
	public int getNextHigherZoomLevel() {
		return 0;
	}

	@Override
	public int getNextLowerZoomLevel() {
		return 0;
	}
	
	public int getMapID() {
		return mapID;
	}

	@Override
	public String getMapName() {
		return mapName;
	}

	public String getMapTextID() {
		return mapTextID;
	}
	
	/**
	 * The contains() check keeps the list free of duplicates.
	 */
	protected void addSerialNumber(Integer i){
		if (!serials.contains(i))
			serials.add(i);
	}
	
	public ArrayList<Integer> getMapSerialNumbers() {
		return serials;
	}
	
	@Override
	public void directDownload(ImageRequest request) {
		try {
			// Tiles are indexed row by row. Example: x=2, y=3 with 10 tiles per row gives 32. On
			// failure imgValid is not set.
			int index = request.x + request.y * this.getMapConfig().getTileCountX();
			request.img = maps[activeZoomId].getImageData(index);
			request.imgValid = true;
		} catch (Exception e) {
			Logger.e(TAG, "directDownload(" + request + ")" + ", e:" + e.toString());
		}
	}
	
	@Override
	public boolean isFileMapReady(){
		return maps != null && maps.length > 0;
	}
	
	@Override
	public void fillImageRequest(ImageRequest imgR, int pointX, int pointY) {
		// Only the coordinates are stored. directDownload fetches the image data.
		imgR.x = pointX;
		imgR.y = pointY;
	}
}
