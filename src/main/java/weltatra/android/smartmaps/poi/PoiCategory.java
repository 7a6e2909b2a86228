/*
 * One POI category from a FilePoi or FilePou file. It lazily reads the 4-byte item offsets found
 * at indexOffset, lets the owning file object turn them into waypoints, and shows them as a
 * PoiMapItem stored in the map item manager under getUniqueName(). The category counts as loaded
 * only while that map item exists. setOnMapLoaded(true) builds and adds the item;
 * setOnMapLoaded(false) removes it, drops the cached waypoints and stops guidance to a target from
 * this category. The display style cycles 0, 1, 2 and is pushed to the live item. The map icon is
 * cached until iconIdent changes.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.maps.MapScreenView;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.maps.mapItems.PoiMapItem;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

public class PoiCategory extends PoiStructure {
    
    private static final String TAG = "PoiCategory";

    /**
     * Set by getStructureMapIcon when a stick file uses one of the first three stick icon names.
     * setOnMapLoaded then anchors those icons lower than their centre.
     */
    private boolean bottomCenteredIcon = false;
    
    protected String iconIdent = "";
    /**
     * Null until initializeOffsets succeeds. After that it holds 4 bytes per item, or an empty
     * array for a missing file or a count outside 0 to 20000.
     */
    protected byte[] itemOffsetStructure;
    /**
     * Mapped by getDisplayStyleIcon: 0 is icon only, 1 is text only, 2 is icon and text.
     */
    protected int style = 0;
    
    private Bitmap iconOnMap;
    private String structureUniqueName;
    private Waypoint[] waypoints;

    public PoiCategory(FilePAbstract pf, int structureClass) {
        super(pf, structureClass);
    }

    /**
     * Falls back to indexOffset as text, for example "524". That value is the key of this
     * category's map item.
     */
    public String getUniqueName() {
        if (structureUniqueName == null) {
            structureUniqueName = String.valueOf(indexOffset);
        }
        return structureUniqueName;
    }

    protected void setUniqueName(String stickName) {
        this.structureUniqueName = stickName;
    }

    @Override
    public boolean isOnMapLoaded() {
        return (existOnMap() != null);
    }

    @Override
    public void setOnMapLoaded(boolean nowLoad) {
        // PoiManager is not responsible for stick files
        if (nowLoad) {
            // initialize offsets for creation of list of waypoints
            this.initializeOffsets();
            // add PoiMapItem to MapItemManager
            PoiMapItem item = new PoiMapItem(getWaypoints(), getStructureMapIcon(), this.style);
            // Only items from non-stick files are added to MapScreenView.visiblePoiItems and
            // follow the global PoiManager.isItemsVisible switch.
            if (!PoiManagerStick.isStickPouFile(this.filePath)) {
                MapScreenView.visiblePoiItems += item.getItemCount();
                item.setEnabled(PoiManager.isItemsVisible);
            }
            if (bottomCenteredIcon) {
                // Example: a 32 by 48 icon moves by 16 and 32.
                item.setOnlyIconsMove(getStructureMapIcon().getWidth() / 2, getStructureMapIcon().getHeight() * 2 / 3);
            }
            // The last argument is 1 for stick files and 2 for all others.
            A.getMapItemManager().addItem(getUniqueName(), item, PoiManagerStick.isStickPouFile(filePath) ? 1 : 2);
        } else {
            MapItem mapItem = A.getMapItemManager().getItem(getUniqueName());
            if (mapItem != null) {
                if (!PoiManagerStick.isStickPouFile(this.filePath)) {
                    // Subtracts the same count that was added when the item was created, keeping
                    // the visible counter balanced.
                    MapScreenView.visiblePoiItems -= ((PoiMapItem) mapItem).getItemCount();
                }
                A.getMapItemManager().removeItem(getUniqueName());
            }
            // if value is set of target waypoint, unset it, because if user would
            // set him as target again, the duplicity in names can accour
            Waypoint target = A.getGuidingContent().getTargetWaypoint();
            if (target != null && this.waypoints != null) {
                for (int i = 0; i < this.waypoints.length; i++) {
                    // A match needs both the same id and this same category object, since ids are
                    // only unique within one file.
                    if (this.waypoints[i].id == target.id && this.waypoints[i].object == target.object) {
                        WaypointUtils.disableGuide(A.getMain());
                        break;
                    }
                }
            }
            // Clearing the cache makes the next getWaypoints call load the points from the file
            // again.
            this.waypoints = null;
        }
    }

    public int getItemCount() {
        this.initializeOffsets();
        // Example: 40 bytes of offsets give 10 items.
        return itemOffsetStructure == null ? 0 : itemOffsetStructure.length / 4;
    }

    /**
     * Runs its work only while itemOffsetStructure is null. An exception leaves it null, so the
     * next call tries again.
     */
    private void initializeOffsets() {
        if (itemOffsetStructure != null) {
            return;
        }
        
        if (pf.filePath == null) {
            ManagerNotify.toastShortMessage("Wrong file");
            return;
        }
        FileInputStream inputStream = null;
        try {
            File f = new File(pf.filePath);
            if (f.exists() && !f.isDirectory()) {
                inputStream = new FileInputStream(f);
            } else {
                itemOffsetStructure = new byte[0];
                return;
            }
            inputStream.skip(indexOffset);
            int itemCount = pf.readInt4(inputStream);
            // Counts outside 0 to 20000 give an empty structure.
            if (itemCount >= 0 && itemCount <= 20000) {
                // load positions
                if (this.pf instanceof FilePoi) {
                    // FilePoi stores the 4-byte offsets directly after the count.
                    itemOffsetStructure = new byte[itemCount * 4];
                    inputStream.read(itemOffsetStructure);
                } else if (this.pf instanceof FilePou) {
                    int structSize = 0;
                    // size of record depends on version of file
                    if (((FilePou) this.pf).version == 1) {
                        // int objectID
                        // int longitude
                        // int latitude
                        structSize = 12;
                    } else if (((FilePou) this.pf).version == 2) {
                        // int objectID
                        // double latitude
                        // double longitude
                        structSize = 20;
                    }
                    // For FilePou the whole records are read and only the non-zero ids are kept.
                    // Example: version 1, count 3, ids 100, 0 and 250 give 8 bytes and two items.
                    // An unknown version gives a record size of 0 and an empty structure.
                    byte[] buffer = new byte[itemCount * structSize];
                    inputStream.read(buffer, 0, buffer.length);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    for (int i = 0; i < itemCount; i++) {
                        int offset = i * structSize;
                        int objectID = UtilsIO.readInt(buffer, offset, 4);
                        if (objectID != 0) {
                            baos.write(buffer, offset, 4);
                        }
                    }
                    itemOffsetStructure = baos.toByteArray();
                    baos.close();
                }
            } else {
                itemOffsetStructure = new byte[0];
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, "initializeOffsets(), file:" + pf.filePath, e);
        } finally {
            Utils.closeStream(inputStream);
        }
    }

    public boolean isWaypointsLoaded() {
        return (waypoints != null);
    }

    public void setPoiMapItemVisible(boolean visible) {
        PoiMapItem item = existOnMap();
        if (item != null) {
            item.setEnabled(visible);
        }
    }

    private PoiMapItem existOnMap() {
        MapItem item = A.getMapItemManager().getItem(getUniqueName());
        if (item == null) {
            return null;
        }
        return (PoiMapItem) item;
    }

    /**
     * The waypoint's id serves as the offset within the file. Full details are read by the owning
     * file object from this category's filePath.
     */
    public Waypoint getWaypoint(Waypoint tmpWaypoint) {
        this.initializeOffsets();
        if (pf != null) {
            return pf.loadWaypoint(filePath, tmpWaypoint);
        }
        return null;
    }

    /**
     * Searches only waypoints already cached. If they are not loaded, it returns -1 without
     * loading them.
     */
    public int getWaypointIndex(long waypointID) {
        this.initializeOffsets();
        if (waypoints != null) {
            for (int i = 0; i < waypoints.length; i++) {
                if (waypoints[i].id == waypointID) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The result is cached, including an empty array when no offsets could be read.
     */
    public Waypoint[] getWaypoints() {
        this.initializeOffsets();
        if (waypoints == null) {
            if (pf == null || filePath == null || itemOffsetStructure == null) {
                waypoints = new Waypoint[0];
            } else {
                waypoints = pf.loadSimpleWaypoints(this.itemOffsetStructure, this);
            }
        }
        return waypoints;
    }

    /**
     * Loads points the same way as getWaypoints but keeps the result only if a cached list already
     * existed, so a one-off read does not hold memory.
     */
    public Waypoint[] getWaypointsTemporary() {
        this.initializeOffsets();
        if (waypoints == null) {
            if (pf == null || filePath == null || itemOffsetStructure == null) {
                return new Waypoint[0];
            } else {
                return pf.loadSimpleWaypoints(this.itemOffsetStructure, this);
            }
        } else {
            return waypoints;
        }
    }

    /**
     * Stick files use stick icons. Other files try "poi_" + ident + "2", then "android_" + ident,
     * then the ic_poi resource. The chosen icon is resized to SIZE_MEDIUM and cached.
     */
    public Bitmap getStructureMapIcon() {
        if (iconOnMap == null) {
            bottomCenteredIcon = false;
            if (PoiManagerStick.isStickPouFile(filePath)) {
                iconOnMap = PoiManagerStick.getStickIcon(iconIdent);
                for (int i = 0; i < 3; i++) {
                    if (iconIdent.equals(PoiManagerStick.getStickIconName(i))) {
                        bottomCenteredIcon = true;
                        break;
                    }
                }
            } else {
                iconOnMap = A.getIconsManager().getIcon("poi_" + iconIdent + "2");
                if (iconOnMap == null) {
                    iconOnMap = A.getIconsManager().getIcon("android_" + iconIdent);
                }
            }
            if (iconOnMap == null) {
                iconOnMap = BitmapFactory.decodeResource(A.getMain().getResources(), R.drawable.ic_poi);
            }
            iconOnMap = Images.resizeBitmap(iconOnMap, Images.SIZE_MEDIUM);
        }
        return iconOnMap;
    }

    /**
     * True only when the map item exists and no cached waypoint has state 2.
     */
    public boolean isAllVisible() {
        if (isOnMapLoaded()) {
            for (int i = 0; i < waypoints.length; i++) {
                if (waypoints[i].state == 2) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void setStyle(int style) {
        this.style = style;
        PoiMapItem item = existOnMap();
        if (item != null) {
            item.setStyle(style);
        }
    }

    /**
     * Each axis allows 0.00005 degrees, so latitude 50.00003 matches a point at 50.0.
     */
    public int findIndex(double lat, double lon) {
        int length = getWaypoints().length;
        for (int i = 0; i < length; i++) {
            if (Math.abs(getWaypoints()[i].getLocation().getLatitude() - lat) < 0.00005
                    && Math.abs(getWaypoints()[i].getLocation().getLongitude() - lon) < 0.00005) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Tighter than the two-argument version: 0.00001 degrees per axis, and the name must match
     * exactly.
     */
    public int findIndex(double lat, double lon, String name) {
        int length = getWaypoints().length;
        for (int i = 0; i < length; i++) {
            if (Math.abs(getWaypoints()[i].getLocation().getLatitude() - lat) < 0.00001
                    && Math.abs(getWaypoints()[i].getLocation().getLongitude() - lon) < 0.00001 
                    && getWaypoints()[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * If any waypoint has a state other than 2, the layer stays and its initialize state is turned
     * off. If every waypoint has state 2, or there are none, the layer is removed.
     */
    public void afterStructureBrowserAction() {
        if (isOnMapLoaded()) {
            boolean enabled = false;
            // go throught all items, and if is some enable, we keep the layer
            // and disable initialization state
            for (int i = 0; i < getWaypoints().length; i++) {
                if (waypoints[i].state != 2) {
                    enabled = true;
                    break;
                }
            }
            
            if (enabled) {
                PoiMapItem item = existOnMap();
                if (item == null) {
                    return;
                }
                item.disableInitializeState();
            } else {
                setOnMapLoaded(false);
            }
        }
    }

    public String getIconIdent() {
        return iconIdent;
    }

    public void setIconIdent(String iconIdent) {
        this.iconIdent = iconIdent;
        this.iconOnMap = null;
    }

    public Drawable getDisplayStyleIcon() {
        if (style == 0) {
            return imageStyleIconOnly;
        } else if (style == 1) {
            return imageStyleTextOnly;
        } else if (style == 2) {
            return imageStyleIconText;
        } else {
            // Styles outside 0 to 2 show an empty image.
            return Images.getImageD(R.drawable.img_empty);
        }
    }

    public void setNextState() {
        // Values outside 0 to 2 are left unchanged.
        if (style == 0) {
            setStyle(1);
        } else if (style == 1){
            setStyle(2);
        } else if (style == 2){
            setStyle(0);
        }        
    }

    public int getVisibleStateIcon() {
        if (isOnMapLoaded()) {
            for (int i = 0; i < waypoints.length; i++) {
                if (waypoints[i].state == 2) {
                    // A mix of states, where at least one waypoint has state 2, shows the on/off
                    // icon.
                    return R.drawable.img_on_off;
                }
            }
            return R.drawable.img_on;
        } else {
            return R.drawable.img_off;
        }
    }

    @Override
    public String toString() {
        String ret = "POI CATEGORY\n";
        // Any exception is logged, and the text built up to that point is returned.
        try {
            for (int i = 0; i < this.names.length; i++) {
                ret += "name: " + names[i] + "\n";
            }
            ret += "filePath: " +  filePath + "\n";
            ret += "indexOffset: " +  indexOffset + "\n";
            ret += "positionBasedOffset: " +  positionBasedOffset + "\n";
            ret += "iconIdent: " + iconIdent + "\n";
        } catch (Exception e) {
            Logger.e(TAG, "toString(), e: " + e.toString());
        }
        return ret;
    }
}
