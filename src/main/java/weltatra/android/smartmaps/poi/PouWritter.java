/*
 * Writes waypoints into point files made of a fixed header (magic, version, four text fields,
 * maximum and current item counts), then a fixed-size position array, then appended waypoint
 * records. Adding appends a serialized record at the end of the file and fills the next free
 * position slot. Deleting rebuilds the whole position array in memory from the loaded category and
 * writes it back in one call; the old records stay in the file body. The public entry points wrap
 * these low-level writers in PouWritterFileState snapshots or a reload through the POI managers,
 * so in-memory categories, map state and guidance follow the file. Each header field is read by
 * opening the file again, so callers always get the current on-disk value.
 */
package weltatra.android.smartmaps.poi;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

/**
 * Class is designed for adding or editing waypoints in files.
 */
public class PouWritter {

    // Class TAG
    private static final String TAG = "PouWritter";

    /**
     * Number of position slots reserved by createEmptyPouFile, also written into the header as the
     * capacity that addWaypointWithoutRestore checks against.
     */
    public static final int NEW_POU_FILE_MAX_ITEM_COUNT = 20000;

    /**
     * Version 1 slots are 12 bytes (record offset, lon and lat as ints); version 2 slots are 20
     * bytes (offset plus latitude and longitude as doubles).
     */
    public static final int VERSION_UTM = 1;
    public static final int VERSION_WGS = 2;

    /**
     * Deletes any existing file at the path, then writes a fresh header and a zeroed slot area.
     * Returns false, after logging, if createNewFile fails or any write throws.
     */
    public static boolean createEmptyPouFile(String filePath, String author, String name,
            String description, String copyright) {
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }

        BufferedOutputStream bos = null;
        DataOutputStream dos = null;
        FileOutputStream fos = null;

        // Each reserved slot is 20 zero bytes, so the slot area is 20000 * 20 = 400000 bytes after
        // the 528-byte header; records appended later start beyond it.
        byte[] emptyItem = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };

        try {
            FileSystem.checkFolders(filePath);
            if (f.createNewFile()) {
                fos = new FileOutputStream(f);
                bos = new BufferedOutputStream(fos, 40960);
                dos = new DataOutputStream(bos);
                // file header magic number
                UtilsIO.writeInt4(dos, 1430868048);
                // Header layout as the readers below use it: magic (4), version (4), four text
                // fields (512 in total), max count at byte 520, item count at byte 524, slots from
                // byte 528.
                UtilsIO.writeInt4(dos, VERSION_UTM);
                UtilsIO.write128Chars(dos, author);
                UtilsIO.write128Chars(dos, name);
                UtilsIO.write128Chars(dos, description);
                UtilsIO.write128Chars(dos, copyright);
                UtilsIO.writeInt4(dos, NEW_POU_FILE_MAX_ITEM_COUNT);
                // The item count starts at 0, so the first add fills the slot at byte 528.
                UtilsIO.writeInt4(dos, 0);
                for (int i = 0; i < NEW_POU_FILE_MAX_ITEM_COUNT; i++) {
                    dos.write(emptyItem);
                }
                // Flushed before returning true; the finally block closes all three streams on
                // every path.
                dos.flush();
                return true;
            }

            Logger.e(TAG, "createEmptyPouFile(" + filePath + ") - problem with createNewFile()");
            return false;
        } catch (Exception e) {
            Logger.e(TAG, "createEmptyPouFile(" + filePath + ")", e);
            return false;
        } finally {
            Utils.closeStream(dos);
            Utils.closeStream(bos);
            Utils.closeStream(fos);
        }
    }

    /**
     * Adds one waypoint to the stick database file chosen by stickType. Returns false without
     * writing when a point with the same latitude and longitude is already in the database's first
     * category.
     */
    public static boolean addWaypointToStickDb(Waypoint waypoint, int stickType) {
        Logger.d(TAG, "addWaypointToStickDb(" + waypoint.getName() + ", " + stickType + ")");

        // first check if point already exists
        PoiCategory stickCategory = PoiManagerStick.getStickDatabase(stickType).classes.get(0).categories.get(0);
        int pointIndex = stickCategory.findIndex(waypoint.getLocation().getLatitude(),
                waypoint.getLocation().getLongitude());
        if (pointIndex != -1) {
            Logger.d(TAG, "addWaypointToStickDb() - already exist!");
            return false;
        }

        String stickFilePath = PoiManagerStick.getStickFilePathFromDbType(stickType);
        // The guided target id is captured before any write, because the reload below initializes
        // the stick database again and guidance has to be enabled on the new objects.
        long waypointNavigatedId = _isWaypointNavigated(stickFilePath);

        // only for 'quick markers', checkbox for only one quick marker can be
        // set
        if ((stickType == 0 || stickType == 1)
                && Settings.getPrefBoolean("KEY_B_QUICK_MARKERS_USE_ONLY_ONE", true)) {
            // With stickType 0 or 1 and the single-marker setting on (default true), every
            // existing waypoint of the file is deleted first, so the file ends up holding only the
            // new one.
            Waypoint[] waypoints = PoiManagerStick.getStickDatabase(stickType).classes.get(0).categories.get(0)
                    .getWaypoints();
            long[] ids = new long[waypoints.length];
            for (int i = 0; i < waypoints.length; i++) {
                ids[i] = waypoints[i].id;
            }
            PouWritter._deleteWaypoints(PoiManagerStick.getStickFilePathFromDbType(stickType), ids);
        }

        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
        list.add(waypoint);
        // The low-level add reads its counts from the file, so it sees the slots compacted by the
        // delete even though the in-memory category has not been reloaded yet.
        PouWritter.addWaypointWithoutRestore(stickFilePath, list);

        // reload file so the new waypoint is loaded
        PouWritter.reloadPouFile(stickFilePath, new ArrayList<Long>(), false);

        // restore waypoint guided to target
        PouWritter._setWaypointNavigated(stickFilePath, waypointNavigatedId);

        return true;
    }

    public static void addWaypointWithRestore(String filePath, Waypoint wp) {
        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
        list.add(wp);
        addWaypointWithRestore(filePath, list);
    }

    public static void addWaypointWithRestore(String filePath, ArrayList<Waypoint> list) {
        // Takes a snapshot before the append and calls restore(false) after it; the add result is
        // not passed back.
        PouWritterFileState fileState = new PouWritterFileState(filePath);
        PouWritter.addWaypointWithoutRestore(filePath, list);
        fileState.restore(false);
    }

    public static boolean addWaypointWithoutRestore(String filePath, Waypoint wp) {
        ArrayList<Waypoint> list = new ArrayList<Waypoint>();
        list.add(wp);
        return addWaypointWithoutRestore(filePath, list);
    }

    /**
     * Appends every waypoint in list and raises the header count. Returns false for version 0, an
     * exception, or a list that does not fit the free slots; in that last case nothing is written,
     * e.g. 3 free slots and 5 points adds none.
     */
    public static boolean addWaypointWithoutRestore(String filePath, ArrayList<Waypoint> list) {
        RandomAccessFile raf = null;
        try {
            int fileVersion = getFileVersion(filePath);
            int itemCount = getObjectCountInFile(filePath);
            int maxCount = getMaxObjectCountInFile(filePath);

            // there is problem with file version
            if (fileVersion == 0) {
                Logger.w(TAG, "addWaypoint(" + filePath + ", " + list.size() + ") - wrong file version");
                return false;
            }

            // maybe file is already full
            // if there is 3 spaces to add 5 points, then point will not be added
            if (itemCount + list.size() > maxCount) {
                Logger.w(TAG, "addWaypoint(" + filePath + ", " + list.size() + ") - full file!!!");
                return false;
            }
            Logger.w(TAG, "addWaypoint(" + filePath + ", " + list.size() + "), version:" + fileVersion + ", fileState:"
                    + itemCount + "/" + maxCount + " points");

            // add point to end of the database file and increase counter
            raf = new RandomAccessFile(filePath, "rw");

            int sizeOfWriteObject = 0;
            // Slots start right after the 528-byte header (4 * 132).
            int seekPos = 4 * 132;
            if (fileVersion == VERSION_UTM) {
                sizeOfWriteObject = 3 * 4;
            } else if (fileVersion == VERSION_WGS) {
                sizeOfWriteObject = 4 + 8 + 8;
            }

            // move seek pos to next free 'position array' (part of file)
            seekPos += itemCount * sizeOfWriteObject;
            // Example for version 1 with 3 stored items: the first new slot is at 528 + 3 * 12 =
            // 564, the next at 576. A failed record does not advance seekPos, so the next waypoint
            // reuses its slot, and only successful writes are counted.
            int addCount = 0;
            for (int i = 0; i < list.size(); i++) {
                if (_addWaypoint(raf, filePath, fileVersion, seekPos, list.get(i))) {
                    addCount = addCount + 1;
                    seekPos += sizeOfWriteObject;
                } else {
                    Logger.e(TAG, "addWaypoint(" + filePath + ", " + list.size() + ") - unbelievable problem!!!");
                }
            }

            // The count is read from the file again rather than reusing itemCount. A failed single
            // record is only logged; the method still returns true.
            setObjectCountInFile(filePath, getObjectCountInFile(filePath) + addCount);
        } catch (Exception e) {
            Logger.e(TAG, "addWaypoint(" + filePath + ", " + list.size() + ")", e);
            return false;
        } finally {
            Utils.closeStream(raf);
        }

        return true;
    }

    public static void deleteWaypoint(String filePath, Waypoint waypoint, boolean repaintMap) {
        deleteWaypoints(filePath, new long[] {
                waypoint.id
        }, repaintMap);
    }

    public static void deleteWaypoints(String filePath, long[] ids, boolean repaintMap) {
        Logger.d(TAG, "deleteWaypoint(" + filePath + ", " + ids.length + ")");

        // save state of markers before operation
        PouWritterFileState state = new PouWritterFileState(filePath);

        // Each id is dropped from the snapshot before the file is rewritten; restore then applies
        // the snapshot with the caller's repaint flag.
        for (long id : ids) {
            state.removeWaypointId(id);
        }
        _deleteWaypoints(filePath, ids);

        // restore state of markers
        state.restore(repaintMap);
    }

    /**
     * Replaces a waypoint by deleting the slot with its id and appending its data as a fresh
     * record, then copies the caller's state value onto the matching loaded waypoint.
     */
    public static void editWaypoint(String filePath, Waypoint waypoint) {
        Logger.d(TAG, "editWaypoint(" + filePath + ", " + waypoint.getName() + ")");

        // save state of markers before operation
        PouWritterFileState state = new PouWritterFileState(filePath);

        // The old id is dropped from the snapshot, because the rewritten waypoint is stored as a
        // new entry.
        state.removeWaypointId(waypoint.id);

        // first remove old waypoint
        _deleteWaypoints(filePath, new long[] {
                waypoint.id
        });
        addWaypointWithoutRestore(filePath, waypoint);
        state.restore(false);

        // The edited waypoint is found again by latitude and longitude. If nothing matches, the
        // state is not copied.
        PoiCategory category = getCategory(filePath);
        int index = category.findIndex(waypoint.getLocation().getLatitude(), waypoint.getLocation().getLongitude());
        byte state_onMap = waypoint.state;
        if (index != -1) {
            Waypoint w = category.getWaypoints()[index];
            w.state = state_onMap;
            // The category's map data is marked loaded when it holds a single item or the copied
            // state is anything but 2.
            if (getCategory(filePath).getItemCount() == 1 || state_onMap != 2) {
                getCategory(filePath).setOnMapLoaded(true);
            }
        }
    }

    /**
     * Writes one slot at seekPos and the record at the current end of the file. The slot's first
     * int is that end offset, so the slot points at the record.
     */
    private static boolean _addWaypoint(RandomAccessFile raf, String filePath, int fileVersion, int seekPos,
            Waypoint waypoint) {
        try {
            // get offset position before writing to append file
            long offSet = raf.length();

            // write to file position array
            raf.seek(seekPos);
            // Like every int in this file, the value goes through INT_littleEndian_TO_bigEndian
            // before writeInt, which writes big-endian. The cast to int limits record offsets to
            // 2^31 - 1.
            raf.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian((int) offSet));
            // Version 1 stores lon before lat; version 2 stores latitude before longitude.
            if (fileVersion == VERSION_UTM) {
                // working with 'utm' version
                raf.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(waypoint.getLon()));
                raf.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(waypoint.getLat()));
            } else if (fileVersion == VERSION_WGS) {
                // working with 'wgs' version
                UtilsIO.writeDouble8(raf, waypoint.getLocation().getLatitude());
                UtilsIO.writeDouble8(raf, waypoint.getLocation().getLongitude());
            }

            // write to offset position
            raf.seek(offSet);
            // A null array from getWaypointInBytes makes this write throw; the exception is caught
            // and reported as false.
            raf.write(getWaypointInBytes(waypoint));

            return true;
        } catch (Exception e) {
            Logger.e(TAG, "addWaypoint()", e);
        }
        return false;
    }

    /**
     * Rebuilds the slot array from the in-memory category, skipping waypoints whose id is in ids,
     * then writes the new count and array back. Ids that match no waypoint are ignored. Deleted
     * records stay in the file body; only their slots are dropped.
     */
    private static void _deleteWaypoints(String filePath, long[] ids) {
        long startTime = System.currentTimeMillis();
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        try {
            // restore database simple array

            /**
             * This is fast method how to repair file after remove waypoint.
             * Instead of long seeking in RandomAccesFile we create
             * ByteArrayOutputStream and write there all waypoint positions via
             * DataOutputStream. After filling ByteArrayOutputStream instead of
             * for cycle we write one huge byte array to random access file.
             * Total write operation are then 2.
             */
            if (ids == null || ids.length == 0) {
                return;
            }
            PoiCategory cat = getCategory(filePath);
            Logger.d(
                    TAG,
                    "deleteObjects(" + filePath + ", " + Arrays.toString(ids) + "), points in category:"
                            + cat.getWaypoints().length);
            int fileVersion = getFileVersion(filePath);
            int maxCount = getMaxObjectCountInFile(filePath);
            int count = 0;
            // The loaded category has to match the file: kept waypoints are written in its order,
            // and its ids fill the slots.
            int wpCount = cat.getWaypoints().length;
            byte[] emptyItem = new byte[0];
            if (fileVersion == VERSION_UTM) {
                emptyItem = new byte[] {
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
            } else if (fileVersion == VERSION_WGS) {
                emptyItem = new byte[] {
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
            }

            // create output, 'j' counts written items
            bos = new ByteArrayOutputStream(emptyItem.length * maxCount);
            dos = new DataOutputStream(bos);
            // j counts written slots and stops at maxCount, while wpIndex walks the waypoints and
            // moves past deleted ones. Example: maxCount 5, ids a, b, c, deleting b gives slots a,
            // c and three empty items, with count 2.
            for (int j = 0, wpIndex = 0; j < maxCount;) {
                Waypoint waypoint = null;
                if (wpIndex < wpCount) {
                    waypoint = cat.getWaypoints()[wpIndex];
                }
                wpIndex++;
                if (waypoint == null) {
                    // write empty item
                    dos.write(emptyItem);
                    j++;
                } else {
                    // check if the point should be deleted
                    int k;
                    int id = -1;
                    for (k = 0; k < ids.length; k++) {
                        if (ids[k] == waypoint.id) {
                            id = k;
                            break;
                        }
                    }
                    if (id == -1) {
                        // The id goes into the slot's offset field, the place where _addWaypoint
                        // stores the record offset.
                        dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian((int) waypoint.id));
                        if (fileVersion == VERSION_UTM) {
                            // working with 'utm' version
                            dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(waypoint.getLon()));
                            dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(waypoint.getLat()));
                        } else if (fileVersion == VERSION_WGS) {
                            // working with 'wgs' version
                            UtilsIO.writeDouble8(dos, waypoint.getLocation().getLatitude());
                            UtilsIO.writeDouble8(dos, waypoint.getLocation().getLongitude());
                        }
                        j++;
                        count++;
                    }
                }
            }

            // The array covers all maxCount slots, so stale entries after the kept ones are
            // overwritten with zeros.
            setObjectCountInFile(filePath, count);
            setObjectSimpleList(filePath, bos.toByteArray());

            Logger.d(
                    TAG,
                    "deleteObjects(" + filePath + ", " + Arrays.toString(ids) + ", ) remain:"
                            + (cat != null ? cat.getItemCount() : "0") + ", time:"
                            + (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            Logger.e(TAG, "deleteObjects(" + filePath + ", " + ids.length + ")", e);
        } finally {
            Utils.closeStream(bos);
            Utils.closeStream(dos);
        }
    }

    /**
     * Drops the in-memory database for filePath and loads it again from disk. For a stick file,
     * the category is removed from the first class and the stick database is initialized again;
     * list and deleteEmptyFile only apply to other files.
     */
    protected static void reloadPouFile(String filePath, ArrayList<Long> list, boolean deleteEmptyFile) {
        Logger.d(TAG, "reloadPouFile(" + filePath + ", " + list.size() + ", " + deleteEmptyFile + ")");
        try {
            if (PoiManagerStick.isStickPouFile(filePath)) {
                // close and initialize GpsStick database
                if (PoiManagerStick.getStickDatabase(filePath) != null) {
                    PoiManagerStick.getStickDatabase(filePath).classes.get(0).removeCategory(filePath, false);
                }
                PoiManagerStick.initializeStickDatabase(PoiManagerStick.getStickDbTypeFromFilePath(filePath));
            } else {
                FilePou pou = new FilePou(new File(filePath));
                A.getPoiManager().removePouDatabase(filePath, false);
                // A file with no points is not added back, and it is deleted when deleteEmptyFile
                // is set.
                if (pou.getTotalPointsCount() > 0) {
                    A.getPoiManager().addPouDatabase(pou);
                    // With a non-empty list, waypoints whose id is in list get state 0 and all
                    // others get state 2; the long id is boxed to Long for contains. An empty list
                    // leaves the states as loaded.
                    if (list.size() > 0) {
                        PoiCategory poiCategory = A.getPoiManager().getDatabaseCategoryPou(filePath);
                        Waypoint[] items = poiCategory.getWaypoints();
                        for (final Waypoint waypoint : items) {
                            if (list.contains(waypoint.id)) {
                                waypoint.state = 0;
                            } else {
                                waypoint.state = 2;
                            }
                        }
                        poiCategory.setOnMapLoaded(true);
                    }
                } else if (deleteEmptyFile) {
                    new File(filePath).delete();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "reloadPouFile(" + filePath + ", " + list.size() + ", " + deleteEmptyFile + ")", e);
        }
    }

    /**
     * Returns the id of the current guidance target when its object is a PoiCategory with this
     * file's filePath, otherwise -1. Any exception, such as a missing category, also gives -1.
     */
    protected static long _isWaypointNavigated(String filePath) {
        try {
            PoiCategory category = getCategory(filePath);

            Waypoint targetWaypoint = A.getGuidingContent().getTargetWaypoint();
            if (targetWaypoint != null && targetWaypoint.object != null
                    && ((PoiCategory) targetWaypoint.object).filePath.equals(category.filePath)) {
                return targetWaypoint.id;
            }
        } catch (Exception e) {
            Logger.e(TAG, "_isWaypointNavigated(" + filePath + ")");
        }
        return -1;
    }

    /**
     * Enables guidance again on the waypoint with waypointId in the current category. -1, a null
     * category or an id no longer present (for example after the single-marker deletion) does
     * nothing.
     */
    protected static void _setWaypointNavigated(String filePath, long waypointId) {
        if (waypointId != -1) {
            PoiCategory category = getCategory(filePath);
            if (category == null) {
                return;
            }

            if (category.getWaypointIndex(waypointId) == -1) {
                return;
            }
            WaypointUtils.enableGuide(category.getWaypoints()[category.getWaypointIndex(waypointId)],
                    A.getMain());
        }
    }

    // ///////////////////////////////////////////////////////////////////

    protected static PoiCategory getCategory(String filePath) {
        // A stick file maps to the first category of the first class of its stick database; any
        // other file maps to the POI manager's pou category.
        if (PoiManagerStick.isStickPouFile(filePath)) {
            // GPS stick database
            return PoiManagerStick.getStickDatabase(filePath).classes.get(0).categories.get(0);
        } else {
            // .pou
            return A.getPoiManager().getDatabaseCategoryPou(filePath);
        }
    }

    /**
     * Builds a record from name, parameter 10, description, parameters 12 to 15, parameter 2 as an
     * int, parameters 16, 19, 17, 18, then the phone, mail and url arrays, 10 zero bytes and, for
     * geocaches, a trailer. Returns null if any write throws.
     */
    private static byte[] getWaypointInBytes(Waypoint waypoint) {
        byte[] array = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream(20480);
            dos = new DataOutputStream(bos);

            //
            // NAME
            if (waypoint.hasGeocachingData())
                UtilsIO.writeString(dos, waypoint.geoCachingData.getName());
            else
                UtilsIO.writeString(dos, waypoint.getName());

            UtilsIO.writeString(dos, waypoint.getParameter(10));

            //
            // DESCRIPTION
            if (waypoint.hasGeocachingData()) {
                UtilsIO.writeString(dos, waypoint.geoCachingData.getShortDescription());
            } else {
                UtilsIO.writeString(dos, waypoint.getParameter(11));
            }

            UtilsIO.writeString(dos, waypoint.getParameter(12));
            UtilsIO.writeString(dos, waypoint.getParameter(13));
            UtilsIO.writeString(dos, waypoint.getParameter(14));
            UtilsIO.writeString(dos, waypoint.getParameter(15));
            // Parameter 2 is stored as a 4-byte int parsed with Utils.parseInt, not as a string.
            dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(Utils.parseInt(waypoint
                    .getParameter(Integer.valueOf(2)))));
            UtilsIO.writeString(dos, waypoint.getParameter(16));
            // The order 16, 19, 17, 18 is part of the record layout; changing it changes the bytes
            // written.
            UtilsIO.writeString(dos, waypoint.getParameter(19));
            UtilsIO.writeString(dos, waypoint.getParameter(17));
            UtilsIO.writeString(dos, waypoint.getParameter(18));

            //
            // PHONE
            FilePAbstract.writeStringArray(dos, waypoint.getPhone());

            //
            // E-MAIL
            FilePAbstract.writeStringArray(dos, waypoint.getMail());

            //
            // URL
            if (waypoint.hasGeocachingData())
                FilePAbstract.writeStringArray(dos,
                        new String[] {
                                waypoint.geoCachingData.getHomepageUrl()
                        });
            else
                FilePAbstract.writeStringArray(dos, waypoint.getUrl());

            // 10 empty bytes
            dos.write(new byte[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            });

            // Plain waypoints end after the padding. Geocache records add the 10001 flag, a length
            // and the data, with length 0 and no data when the conversion gives null.
            if (waypoint.hasGeocachingData()) {
                byte[] data = waypoint.geoCachingData.converDataToByte();
                // flag geocaching
                dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(10001));

                if (data == null) {
                    dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
                } else {
                    dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(data.length));
                    dos.write(data);
                }
            }

            dos.flush();
            array = bos.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "getWaypointInBytes(" + waypoint.getName() + ")", e);
        } finally {
            Utils.closeStream(dos);
            Utils.closeStream(bos);
        }
        return array;
    }

    /**
     * Reads the maximum slot count at byte 520 (8 header bytes + 512 text bytes). Returns 0 when
     * the file cannot be read.
     */
    private static int getMaxObjectCountInFile(String filePath) {
        FileInputStream fis = null;
        int maxItemCount = 0;
        try {
            fis = new FileInputStream(filePath);
            fis.skip(8 + 512);
            byte[] nBytes = new byte[4];
            fis.read(nBytes);
            maxItemCount = UtilsIO.readInt(nBytes, 0, 4);
        } catch (Exception e) {
            Logger.e(TAG, "getItemCountInFile(" + filePath + ")", e);
        } finally {
            Utils.closeStream(fis);
        }
        return maxItemCount;
    }

    /**
     * Reads the version int at byte 4. A read failure returns 0, which addWaypointWithoutRestore
     * rejects as a wrong version.
     */
    public static int getFileVersion(String filePath) {
        FileInputStream fis = null;
        int maxItemCount = 0;
        try {
            fis = new FileInputStream(filePath);
            fis.skip(4);
            byte[] nBytes = new byte[4];
            fis.read(nBytes);
            maxItemCount = UtilsIO.readInt(nBytes, 0, 4);
        } catch (Exception e) {
            Logger.e(TAG, "getItemCountInFile(" + filePath + ")", e);
        } finally {
            Utils.closeStream(fis);
        }
        return maxItemCount;
    }

    /**
     * Reads the current item count at byte 524; returns 0 on failure.
     */
    private static int getObjectCountInFile(String filePath) {
        FileInputStream fis = null;
        int maxItemCount = 0;
        try {
            fis = new FileInputStream(filePath);
            fis.skip(12 + 512);
            byte[] nBytes = new byte[4];
            fis.read(nBytes);
            maxItemCount = UtilsIO.readInt(nBytes, 0, 4);
        } catch (Exception e) {
            Logger.e(TAG, "getItemCountInFile(" + filePath + ")", e);
        } finally {
            Utils.closeStream(fis);
        }
        return maxItemCount;
    }

    /**
     * Overwrites the item count at byte 524 in place; failures are only logged.
     */
    private static void setObjectCountInFile(String filePath, int itemCount) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            raf.skipBytes(12 + 512); // 512 bytes of texts + 3 standard Int's
            raf.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(itemCount));
        } catch (Exception e) {
            Logger.e(TAG, "setItemCountInFile(" + filePath + ", " + itemCount + ")", e);
        } finally {
            Utils.closeStream(raf);
        }
    }

    /**
     * Writes the given bytes from the first slot (byte 528) on, over the slot area;
     * _deleteWaypoints sizes the array to maxCount slots.
     */
    private static void setObjectSimpleList(String filePath, byte[] array) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            raf.skipBytes(16 + 512); // 512 bytes of texts + 4 standard Int's
            raf.write(array);
        } catch (Exception e) {
            Logger.e(TAG, "setObjectSimpleList(" + filePath + ", " + array.length + ")", e);
        } finally {
            Utils.closeStream(raf);
        }
    }
}
