package weltatra.android.smartmaps.maps.fileMaps;

import java.io.FileInputStream;
import java.util.Date;

import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class FileMapPsTypeMxo extends FileMapPsTypeAbstract {

    private static final String TAG = "FileMapPsTypeMxo";


    // ==============================================================
    // constructor
    // ==============================================================
    public FileMapPsTypeMxo(String filePath) {
        super(filePath);
    }


    private void addMap(int index, int zoomValue, String mapZoomId,
                        String mapZoomName, MapConfig fmc, int dataPosition, int dataSize) {
        maps[index] = new FileMapPsZoomObjectMpxMxo(zoomValue, mapZoomId, mapZoomName, fmc, dataPosition, dataSize, this);
        if (index == 0) setZoom(0);
    }

    @Override
    public String toString() {
        String result = "FileMapPsTypeMxo, maps:" + (maps != null ? maps.length : 0);
        int lenMaps = (maps != null ? maps.length : 0);
        for (int i = 0; i < lenMaps; i++) {
            result += " - " + maps[i];
        }
        return result + "\nactualZoom: " + activeZoomId;
    }

    /**
     * Initialization of map
     */
    @Override
    protected void initMap() {
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filePath);
            long fileSize = fileStream.getChannel().size();
            int magic = UtilsIO.readInt(fileStream, 4);
            if (magic != 0x504C584F) {
                return;
            }

            // headerSize
            int headerSize = UtilsIO.readInt(fileStream, 4);
            if (headerSize < 0 || headerSize > fileSize) {
                return;
            }

            byte[] header = new byte[headerSize];
            fileStream.read(header, 0, headerSize);

            version = UtilsIO.readInt(header, 0, 4);
            mapID = UtilsIO.readInt(header, 4, 4);
            mapTextID = new String(header, 8, 64).trim();
            mapName = UtilsIO.readMWCHAR(header, 72, 128).trim();
            mapCategoryID = new String(header, 200, 64).trim();
            mapCategoryName = UtilsIO.readMWCHAR(header, 264, 128).trim();
            centerX = UtilsIO.readDouble(header, 392, 8);
            centerY = UtilsIO.readDouble(header, 400, 8);
            dateGenerated = new Date(UtilsIO.readInt(header, 408, 2) - 1900, UtilsIO.readInt(header, 410, 1) - 1, UtilsIO.readInt(header, 411, 1));
            dateCreated = new Date(UtilsIO.readInt(header, 412, 2) - 1900, UtilsIO.readInt(header, 414, 1) - 1, UtilsIO.readInt(header, 415, 1));
            zoomCount = UtilsIO.readInt(header, 416, 4);
            zoomStructureSize = UtilsIO.readInt(header, 420, 4);
            miniMapPosition = UtilsIO.readInt(header, 424, 4);
            flags = UtilsIO.readInt(header, 428, 4);

            if (zoomStructureSize < 0 || zoomStructureSize > fileSize ||
                    zoomCount < 0 || zoomCount > fileSize / Math.max(zoomStructureSize, 1)) {
                return;
            }

            mapName = mapName + " (" + mapCategoryName + ")";

            // one zoom object for every zoom layer
            maps = new FileMapPsZoomObjectMpxMxo[zoomCount];

            zoomMin = 0;
            zoomMax = zoomCount - 1;

            byte[] zoomInfo = new byte[zoomStructureSize];

            double value;

            // now read all zoom layers
            for (int i = 0; i < zoomCount; i++) {
                fileStream.read(zoomInfo, 0, zoomInfo.length);

                int zoomValue = UtilsIO.readInt(zoomInfo, 8, 4);
                int width = UtilsIO.readInt(zoomInfo, 12, 4);
                int height = UtilsIO.readInt(zoomInfo, 16, 4);
                tileSizeX = UtilsIO.readInt(zoomInfo, 20, 4);
                tileSizeY = UtilsIO.readInt(zoomInfo, 24, 4);
                double lt = UtilsIO.readDouble(zoomInfo, 40, 8);
                double ln = UtilsIO.readDouble(zoomInfo, 48, 8);
                double lb = UtilsIO.readDouble(zoomInfo, 56, 8);
                double rn = UtilsIO.readDouble(zoomInfo, 64, 8);
                int dataPosition = UtilsIO.readInt(zoomInfo, 72, 4);
                int dataSize = UtilsIO.readInt(zoomInfo, 76, 4);

                // populate map
                value = Math.abs(lt - lb);
                value /= (double) width;
                mppx = Math.round(value);

                String mapZoomId = mapTextID + "_" + zoomValue;
                String mapZoomName = Utils.formatScale(String.valueOf(zoomValue));

                MapConfig fmc = MapConfig.createConfigFromValues(mapZoomName,
                        1, new CalibrationPoint(0, 0, ln, lt),
                        new CalibrationPoint(width, height, rn, lb), width, height, tileSizeX, tileSizeY, i, false);

                // fixed projection parameters for VelsaTia maps
                ((TransverseMercatorProjection) fmc.getMapProjection()).setUTMZone(33);
                ((TransverseMercatorProjection) fmc.getMapProjection()).setFalseEasting(3500000.0);

                // add map
                addMap(i, zoomValue, mapZoomId, mapZoomName, fmc, dataPosition, dataSize);
            }

            int borderPolygonCount = UtilsIO.readInt(fileStream, 4);
            if (borderPolygonCount < 0 || borderPolygonCount > fileSize / 8) {
                return;
            }
            // read border polygon
            for (int i = 0; i < borderPolygonCount; i++) {
                int y = UtilsIO.readInt(fileStream, 4);
                int x = UtilsIO.readInt(fileStream, 4);
                mBorderPolygon.add(new Point2D.Int(x, y));
            }

            // read authorization serial numbers
            int validSerialNumbersCount = UtilsIO.readInt(fileStream, 4);
            if (validSerialNumbersCount < 0 || validSerialNumbersCount > fileSize / 4) {
                return;
            }
            byte[] sn = new byte[validSerialNumbersCount * 4];
            fileStream.read(sn);
            for (int i = 0; i < validSerialNumbersCount; i++) {
                Integer val2 = UtilsIO.readInt(sn, i * 4, 4);
                addSerialNumber(val2);
            }
            userParametres = UtilsIO.readInt(fileStream, 4);
            addSerialNumber(41216);

        } catch (Exception e) {
            Logger.e(TAG, "initMap(" + filePath + ")", e);
        } finally {
            Utils.closeStream(fileStream);
        }
    }
}
