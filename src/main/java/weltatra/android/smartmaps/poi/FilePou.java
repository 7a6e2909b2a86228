/*
 * Reads a POI file that holds one category of points. initializeFile parses a fixed 528-byte
 * header (identifier, version, one country code, a class name, a category name and an icon
 * identifier) into one PoiClass holding one PoiCategory whose index offset is 524.
 * loadSimpleWaypoints then reads the record count stored at byte 524 and the fixed-size records
 * that follow the header. Each record's id is also the byte offset of that point's name and
 * details, so loadName and loadWaypoint seek to it. The version field set by initializeFile
 * decides the record size here and in PoiCategory; while it is 0, no records are read.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;
import weltatra.android.smartmaps.utils.UtilsPS;

public class FilePou extends FilePAbstract {

    private static final String TAG = "FilePou";
    
    // data types in files
    protected final static int EXTRA_DATA_GEOCACHE = 10001;

    /**
     * Taken from header bytes 4 to 7. Version 1 means 12-byte records of ints, version 2 means
     * 20-byte records with doubles, and any other value gives a record size of 0, so no records
     * load.
     */
    protected int version;

    public FilePou(File file) {
        super(file);
    }

    @Override
    public String toString() {
        // Reads countryCode[0], which initializeFile sets as a one-element array.
        String ret = "FILE POI\n";
        ret += "version: " + version + "\n";
        ret += "countryCode: " + countryCode[0] + "\n";
        for (int i = 0; i < classes.size(); i++) {
            ret += "struct: " + classes.get(i).toString() + "\n";
        }
        return ret;
    }

    @Override
    protected void decodeBuffer(byte[] buffer, int offset, int length) {
    }

    @Override
    protected Bitmap loadImage(int imageOffset) {
        return null;
    }

    @Override
    protected void initializeFile(File strFile) {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(strFile), 1024);
            // The header buffer covers the identifier at 0, the version at 4, the 128-byte strings
            // at 8, 136, 264 and 392, and the record count at 524 to 527.
            byte[] buffer = new byte[528];
            inputStream.read(buffer, 0, buffer.length);
            int magicNumber = UtilsIO.readInt(buffer, 0, 4);
            // file header identifier
            if (magicNumber != 1430868048) {
                // A wrong identifier returns before any class is added, so the file exposes no
                // categories.
                return;
            }
            this.version = UtilsIO.readInt(buffer, 4, 4);
            this.countryCode = new String[] { UtilsIO.readMWCHAR(buffer, 8, 128) };
            PoiClass poiClass;
            // The structure class given to PoiClass is 1 or 2, depending on the licence check.
            if (!UtilsPS.isLicencedToInfoBox()) {
                poiClass = new PoiClass(this, 1);
            } else {
                poiClass = new PoiClass(this, 2);
            }
            poiClass.names[0] = UtilsIO.readMWCHAR(buffer, 136, 128);
            PoiCategory poiCategory = new PoiCategory(this, 1);
            poiCategory.names[0] = UtilsIO.readMWCHAR(buffer, 264, 128);
            poiCategory.iconIdent = UtilsIO.readMWCHAR(buffer, 392, 128);
            // Every category from this format has index offset 524, so the default unique name
            // would be "524" for all of them. A hash of the file path keeps their map item keys
            // apart.
            poiCategory.setUniqueName(Utils.hashString(this.filePath));
            poiClass.categories.add(poiCategory);
            // PoiCategory.initializeOffsets skips this many bytes and then reads the record count.
            poiCategory.indexOffset = 524;
            this.classes.add(poiClass);
        } catch (Exception e) {
            Logger.e(TAG, "initializeFile(" + this.filePath + ")", e);
        } finally {
            Utils.closeStream(inputStream);
        }
    }

    @Override
    protected Waypoint[] loadSimpleWaypoints(byte[] offsets, PoiCategory defaultObject) {
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        if (offsets.length == 0) {
            return new Waypoint[0];
        }
        int wCount = 0;
        BufferedInputStream inputStream = null;
        try {
            File file = new File(this.filePath);
            if (!file.exists()) {
                return new Waypoint[0];
            }
            inputStream = new BufferedInputStream(new FileInputStream(file), 1024);
            byte[] buffer = new byte[528];
            inputStream.read(buffer);
            // The stream is already past the header, so the count is taken from the buffered
            // header bytes.
            int objectsInFile = UtilsIO.readInt(buffer, 524, 4);
            int structSize = 0;
            // size of record depends on version of file
            if (this.version == 1) {
                // int objectID
                // int longitude
                // int latitude
                structSize = 12;
            } else if (this.version == 2) {
                // int objectID
                // double latitude
                // double longitude
                structSize = 20;
            }
            // records can not extend beyond the end of the file
            long maxObjects = structSize > 0 ? Math.max(0L, file.length() - buffer.length) / structSize : 0L;
            if (objectsInFile < 0) {
                objectsInFile = 0;
            } else if (objectsInFile > maxObjects) {
                objectsInFile = (int) maxObjects;
            }
            // After the clamp, this buffer never asks for more bytes than the file holds after the
            // header.
            buffer = new byte[objectsInFile * structSize];
            inputStream.read(buffer);
            Logger.d(TAG, "loadSimpleWaypoints(), file:" + file.getName() + ", objectsInFile:" + objectsInFile + ", haveToBe:" + (offsets.length / 4));
            for (int i = 0; i < objectsInFile; i++) {
                int offset = i * structSize;
                int objectID = UtilsIO.readInt(buffer, offset, 4);
                if (objectID == 0) {
                    // Zero ids are skipped, just as initializeOffsets drops them, so both sides
                    // count the same records.
                    continue;
                }
                Waypoint tmpWaypoint = new Waypoint("");
                tmpWaypoint.id = objectID;
                tmpWaypoint.object = defaultObject;
                if (this.version == 1) {
                    // longitude, latitude
                    tmpWaypoint.setLon(UtilsIO.readInt(buffer, offset + 4, 4));
                    tmpWaypoint.setLat(UtilsIO.readInt(buffer, offset + 8, 4));
                } else if (this.version == 2) {
                    // latitude, longitude
                    Location locTmp = new Location("FilePou");
                    locTmp.setLatitude(UtilsIO.readDouble(buffer, offset + 4, 8));
                    locTmp.setLongitude(UtilsIO.readDouble(buffer, offset + 12, 8));
                    tmpWaypoint.setLocation(locTmp, false);
                }
                // Opens the file once more for every record to read that record's name.
                loadName(tmpWaypoint, objectID, this.filePath);
                // Example: 40 bytes of offsets allow at most 10 waypoints. Any further records are
                // logged and dropped.
                if (wCount < offsets.length / 4) {
                    waypoints.add(tmpWaypoint);
                    wCount++;                    
                } else {
                    Logger.w(TAG, "Error in FilePou, more items in file than have to be!!!");
                }
            }
        } catch (Exception e) {
            // On any exception, the waypoints collected so far are still returned.
            Logger.e(TAG, "loadSimpleWaypoints(" + offsets + ", " + defaultObject + ")", e);
        } finally {
            Utils.closeStream(inputStream);
        }
        Waypoint[] returnWpts = new Waypoint[waypoints.size()];
        waypoints.toArray(returnWpts);
        return returnWpts;
    }

    /**
     * The object id is used as an absolute byte offset. The name is the indexed string that starts
     * there. On error, the waypoint keeps its earlier name.
     */
    private void loadName(Waypoint waypoint, int objectID, String fileLoc) {
        FileInputStream inputStream = null;
        try {
            byte[] buffer = new byte[1024];
            File file = new File(fileLoc);
            inputStream = new FileInputStream(file);
            inputStream.skip(objectID);
            waypoint.setName(readIndexedString(inputStream, buffer));
        } catch (Exception e) {
            Logger.e(TAG, "loadName(" + waypoint.getName() + ", " + objectID + ", " + fileLoc + ")", e);
        } finally {
            Utils.closeStream(inputStream);
        }
    }

    @Override
    protected Waypoint loadWaypoint(String waypointFile, Waypoint tmpWaypoint) {
        BufferedInputStream inputStream = null;
        try {
         // read all returned parameters
         byte[] buffer = new byte[40960];
         File file = new File(waypointFile);
         inputStream = new BufferedInputStream(new FileInputStream(file), 20480);
         inputStream.skip(tmpWaypoint.id);
         tmpWaypoint.setName(readIndexedString(inputStream, buffer));
         readPoiParametres(tmpWaypoint, inputStream, buffer);
         if (tmpWaypoint.getParameter(10) != null && tmpWaypoint.getParameter(10).contains("Nazev: GC")) {
             tmpWaypoint.geoCachingData = GeocachingData.convertStringToData(tmpWaypoint);
         } else {
             // read structure and all data in this offset pack
             boolean stop;
             // Runs once per geocache block, and each block replaces the earlier geoCachingData.
             // Any other type code, a bad size or an error ends the loop.
             do {
                 inputStream.read(buffer, 0, 4);
                 int dataType = UtilsIO.readInt(buffer, 0, 4);
                 stop = loadExtraData(dataType, tmpWaypoint, inputStream, buffer);
             } while (stop);
         } 
        } catch (Exception e) {
            Logger.e(TAG, "loadWaypoint(" + waypointFile + ", " + tmpWaypoint.getName() + ")", e);
        } finally {
            Utils.closeStream(inputStream);
        }
        return tmpWaypoint;
    }

    /**
     * Returns true only after reading a geocache block. Other types, a negative size, a size above
     * the bytes remaining in the stream and I/O errors all return false.
     */
    private boolean loadExtraData(int dataType, Waypoint tmpWaypoint, BufferedInputStream inputStream, byte[] buffer) {
        // Only type 10001 is read. For any other value the stream is left where it is.
        if (dataType == EXTRA_DATA_GEOCACHE) {
            try {
                // read size of data array and load it
                inputStream.read(buffer, 0, 4);
                int dataSize = UtilsIO.readInt(buffer, 0, 4);
                // The size is checked before allocating, so a corrupt value cannot request an
                // array larger than the bytes remaining after the size.
                if (dataSize < 0 || dataSize > inputStream.available()) {
                    return false;
                }
                byte[] dataField = new byte[dataSize];
                inputStream.read(dataField);
                // On success the block's bytes are turned into geocache data, replacing any value
                // that was already set.
                tmpWaypoint.geoCachingData = GeocachingData.convertByteToData(dataField);
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "loadExtraData(" + dataType + ", " + tmpWaypoint.getName() + ", " + inputStream + ", " + buffer.length + ")", e);
                return false;
            }
        }
        return false;
    }
}
