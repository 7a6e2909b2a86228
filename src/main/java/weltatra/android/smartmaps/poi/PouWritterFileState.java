/*
 * Snapshots a POI file's navigated-waypoint offset, the ids of its waypoints in state 0 or 1, and
 * its category icon style when constructed, and restore() writes all three back through
 * PouWritter. A caller can drop ids with removeWaypointId before restoring, so those waypoints are
 * left out of the list passed to reloadPouFile.
 */
package weltatra.android.smartmaps.poi;

import java.util.ArrayList;
import java.util.Arrays;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.utils.Logger;

public class PouWritterFileState {

    private final static String TAG = "PouWritterFileState";
    private String filePath;
    private long wptNavigatedOffset;
    private ArrayList<Long> vpIds;
    private int categoryIconStyle;

    public PouWritterFileState(String sFilePath) {
        filePath = sFilePath;
        wptNavigatedOffset = PouWritter._isWaypointNavigated(sFilePath);
        vpIds = _getVisibleWaypointsId(sFilePath);
        categoryIconStyle = getCategoryIconStyle(sFilePath);
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void removeWaypointId(long id) {
        Logger.d(TAG, "removeWaypointId(" + id + "), wpts:" + Arrays.toString(vpIds.toArray()));
        // Boxing to Long selects removal by value, not by index; only the first equal id goes, and
        // an absent id changes nothing.
        vpIds.remove(new Long(id));
    }

    public void restore(boolean log) {
        PouWritter.reloadPouFile(filePath, vpIds, log);
        PouWritter._setWaypointNavigated(filePath, wptNavigatedOffset);
        PoiCategory category = PouWritter.getCategory(filePath);
        // If the file has no category after the reload, the saved style is dropped.
        if (category != null)
            category.setStyle(categoryIconStyle);
    }

    private static ArrayList<Long> _getVisibleWaypointsId(String sFilePath) {
        PoiCategory category = PouWritter.getCategory(sFilePath);
        ArrayList<Long> list = new ArrayList<Long>();
        // A file with no category yields an empty list, not null.
        if (category == null)
            return list;
        Waypoint[] wpts = category.getWaypoints();
        if (wpts != null) {
            try {
                for (int i = 0; i < wpts.length; i++) {
                    // only waypoints in state 0 or 1 count as visible
                    if (wpts[i].state == 0
                            || wpts[i].state == 1)
                        list.add(wpts[i].id);
                }
            } catch (Exception e) {
                Logger.e(TAG, "getVisibleWaypoints(" + sFilePath + ")", e);
                // Clearing discards any ids gathered before the failure, so restore gets none
                // rather than a partial set.
                list.clear();
            }
        }
        return list;
    }

    private static int getCategoryIconStyle(String sFilePath) {
        PoiCategory category = PouWritter.getCategory(sFilePath);
        // default icon style when the category is unknown
        if (category == null)
            return 2;
        return category.style;
    }
}
