package weltatra.android.smartmaps.maps.fileMaps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsPS;

/**
 * Velsatia online implementation of FileMapTypeAbstract
 */
public class FileMapPsTypeOnline extends FileMapTypeAbstract {

    private static final String TAG = "FileMapPsTypeOnline";

    // url prefix for request of picture
    private static String prefix = "http://tiles.example/omsmap/servlets/tiles?ident=" + Coder.getIdEncoded(UtilsPS.getOnlineId()) + "&action=maptile&tilesplit=1";
    // reusable buffer for building image names
    protected static StringBuffer stringBuffer = new StringBuffer();

    private int zoomMin, zoomMax;
    private String mapTextID;
    private String parentId;
    public boolean payed;

    // =================================================
    // generic
    // =================================================

    public VelsatiaMapObject[] maps;
    private int activeZoomId = 0;
    public String predixMapName;
    private int mapID;
    public boolean isInArea = true;
    public int lowestRatio = Integer.MAX_VALUE;


    /**
     * @param mapTextID   id of this map
     * @param zoomMin     minimal zoom level
     * @param zoomMax     maximal zoom level
     */
    public FileMapPsTypeOnline(String mapTextID, String parentId, int zoomMin, int zoomMax, int activeZoomId,
                               int mapID, boolean payed, boolean isInArea, int lowestRatio,
                               VelsatiaMapObject[] maps, String predixMapName, String mapName,
                               MapConfig mapConfig) {
        super(0, prefix, false);
        this.mapTextID = mapTextID;
        this.parentId = parentId;
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
        this.activeZoomId = activeZoomId;
        this.mapID = mapID;
        this.payed = payed;
        this.isInArea = isInArea;
        this.lowestRatio = lowestRatio;

        this.maps = maps;
        this.predixMapName = predixMapName;
        this.mapName = mapName;
        this.mMapConfig = mapConfig;
    }

    public FileMapPsTypeOnline(String mapTextID, String parentId, String mapName, int zoomMin,
                               int zoomMax, CalibrationPoint calPoint1, CalibrationPoint calPoint2) {
        super(0, prefix, false);
        this.mapTextID = mapTextID;
        this.parentId = parentId;
        this.mapName = mapName;
        initRest(zoomMin, zoomMax);
    }

    private void initRest(int min, int max) {
        this.zoomMin = min;
        this.zoomMax = max;
        maps = new VelsatiaMapObject[max - min + 1];
        payed = true;
        predixMapName = "";
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void addMap(int index, int zoomValue, String mapZoomId, String mapZoomName, MapConfig fmc, int allowed, double mppx) {
        maps[index] = new VelsatiaMapObject(zoomValue, mapZoomId, mapZoomName, fmc, mppx);
        if (index == 0) {
            setZoom(0);
        }
        lowestRatio = Math.min(lowestRatio, allowed);
    }

    public int getMapID() {
        return mapID;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public String getMapTextID() {
        return mapTextID;
    }

    public String getParentId() {
        return parentId;
    }

    public MapConfig getFileMapConfig(int zoomId) {
        if (zoomId < maps.length) {
            return maps[zoomId].fmc;
        } else
            return null;
    }

    @Override
    public String toString() {
        String result = "FileMapManagerVelsaTia, maps:" + maps.length;
        for (int i = 0; i < maps.length; i++) {
            result += " - " + maps[i];
        }
        return result + "\nactualZoom: " + activeZoomId;
    }

    @Override
    protected boolean isFileMapReady() {
        return maps != null && maps.length > 0;
    }

    // ==============================================================
    // utils
    // ==============================================================

    @Override
    public void fillImageRequest(ImageRequest ir, int x, int y) {
        ir.x = x;
        ir.y = y;
    }

    @Override
    protected String createImageName(int x, int y) {
        if (stringBuffer.length() > 0) {
            stringBuffer.delete(0, stringBuffer.length());
        }
        stringBuffer.append(predixMapName).append(x).append("&tiley=").append(y);
        return stringBuffer.toString();
    }

    @Override
    public int getMinZoomLevel() {
        return zoomMin;
    }

    @Override
    public int getMaxZoomLevel() {
        return zoomMax;
    }

    @Override
    public void setZoom(int zoomLevel) {
        try {
            if (zoomLevel >= maps.length) {
                zoomLevel = 0;
            }
            activeZoomId = zoomLevel;
            mMapConfig = maps[activeZoomId].fmc;
            predixMapName = "&map=" + mapTextID + "&zoom=" + activeZoomId + "&tilex=";
        } catch (Exception ex) {
            Logger.e(TAG, "setZoomLevel(" + zoomLevel + "), maps.length:" + maps.length, ex);
        }
    }

    @Override
    public int getZoomCount() {
        return maps.length;
    }

    @Override
    public int getZoomValue(int i) {
        if (i < maps.length)
            return maps[i].zoomValue;
        else
            return -1;
    }

    @Override
    public String getZoomName(int i) {
        if (i < maps.length)
            return maps[i].mapZoomName;
        else
            return "";
    }


    public class VelsatiaMapObject {

        private int zoomValue;
        public String mapZoomId;
        private String mapZoomName;
        private MapConfig fmc;
        public double mppx;

        /**
         * Constructor.
         */
        public VelsatiaMapObject(int zoomValue, String mapZoomId, String mapZoomName, MapConfig fmc, double mppx) {
            this.zoomValue = zoomValue;
            this.mapZoomId = mapZoomId;
            this.mapZoomName = mapZoomName;
            this.fmc = fmc;
            this.mppx = mppx;
        }

        @Override
        public String toString() {
            return "\nmapID: " + mapZoomId + ", mapName:" + mapZoomName;
        }
    }

    @Override
    protected void initializeMapNew(DataOutputStream dos) throws IOException {
        // not supported
    }

    @Override
    protected boolean initializeMapCached(DataInputStream dis) throws IOException {
        return true;
    }

    @Override
    public void directDownload(ImageRequest ir) {
        // not supported
    }

    @Override
    public int getNextHigherZoomLevel() {
        // not supported
        return 0;
    }

    @Override
    public int getNextLowerZoomLevel() {
        // not supported
        return 0;
    }
}
