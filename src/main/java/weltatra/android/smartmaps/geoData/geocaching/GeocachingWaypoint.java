/*
 * Holds one extra waypoint of a cache: name, description, type, type icon path and coordinates. It
 * is stored as four strings followed by latitude and longitude as doubles, read back in the same
 * order.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsIO;

public class GeocachingWaypoint extends GeocachingAbstract {

    private static final String TAG = "GeocachingWaypoint";

    public String name = "", description = "", type = "", typeImagePath = "";
    public double lat = 0.0, lon = 0.0;

    @Override
    public void readDataFromDis(DataInputStream dis) {
        try {
            name = UtilsIO.readString(dis);
            description = UtilsIO.readString(dis);
            type = UtilsIO.readString(dis);
            typeImagePath = UtilsIO.readString(dis);
            // Coordinates come after the strings, matching the order saveDataToDos writes.
            lat = dis.readDouble();
            lon = dis.readDouble();
        } catch (Exception e) {
            // If a read fails, fields read before it keep their new values.
            Logger.e(TAG, "readDataFromDis(), e:" + e.toString());
        }
    }

    @Override
    public void saveDataToDos(DataOutputStream dos) {
        try {
            UtilsIO.writeString(dos, name);
            UtilsIO.writeString(dos, description);
            UtilsIO.writeString(dos, type);
            UtilsIO.writeString(dos, typeImagePath);
            dos.writeDouble(lat);
            dos.writeDouble(lon);
        } catch (Exception e) {
            Logger.e(TAG, "saveDataToDos(), e:" + e.toString());
        }
    }

    /**
     * Appends text with a ", " separator. Example: "A" then "B" gives "A, B". Null or empty input
     * changes nothing, and no separator is added before the first part.
     */
    public void addDescription(String description) {
        if (description == null || description.length() == 0)
            return;

        if (this.description.length() != 0) {
            this.description += ", ";
        }
        this.description += description;
    }

    @Override
    public String toString() {
        return "GeocachingWaypoint: " + name + "\n"
                + "description:" + description + "\n"
                + "type:" + type + "\n"
                + "typeImagePath:" + typeImagePath + "\n"
                + "lat:" + lat + "\n"
                + "lon:" + lon;
    }
}
