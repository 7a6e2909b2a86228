package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.Bitmap;

import weltatra.android.smartmaps.maps.utils.MapConfig;

public abstract class FileMapPsZoomObject {

    protected int zoomValue;
    protected String mapZoomId;
    protected String mapZoomName;
    protected MapConfig fmc;
    protected int dataPosition, dataSize;
    protected FileMapPsTypeAbstract parentMap;

    public FileMapPsZoomObject(int zoomValue, String mapZoomId, String mapZoomName, MapConfig fmc, int dataPosition, int dataSize, FileMapPsTypeAbstract parentMap) {
        this.zoomValue = zoomValue;
        this.mapZoomId = mapZoomId;
        this.mapZoomName = mapZoomName;
        this.fmc = fmc;
        this.dataPosition = dataPosition;
        this.dataSize = dataSize;
        this.parentMap = parentMap;
    }

    public abstract Bitmap getImageData(int mapSize);
}
