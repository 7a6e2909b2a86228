package weltatra.android.smartmaps.gui.location;

public class Utils3D {

    /**
     * Rotate around the X axis.
     *
     * @param angle the angle to rotate.
     * @param coords the coors to rotate.
     * @return rotated coordinates.
     */
    public static float[] rotateX(float angle, float[] coords) {
        // Returns a new array and leaves the input unchanged. Angles are in radians.
        float[] result = new float[3];

        result[0] = coords[0] * 1;
        result[1] = (float) (coords[1] * Math.cos(angle) - coords[2] * Math.sin(angle));
        result[2] = (float) (coords[1] * Math.sin(angle) + coords[2] * Math.cos(angle));

        return result;
    }

    /**
     * Rotate around the Y axis.
     *
     * @param angle the angle to rotate.
     * @param coords the coors to rotate.
     * @return rotated coordinates.
     */
    public static float[] rotateY(float angle, float[] coords) {
        float[] result = new float[3];

        result[0] = (float) (coords[0] * Math.cos(angle) + coords[2] * Math.sin(angle));
        result[1] = coords[1];
        result[2] = (float) (coords[0] * -1 * Math.sin(angle) + coords[2] * Math.cos(angle));

        return result;
    }

    /**
     * Rotate around the Z axis.
     *
     * @param angle the angle to rotate.
     * @param coords the coordinates to rotate.
     * @return rotated coordinates.
     */
    public static float[] rotateZ(float angle, float[] coords) {
        float[] result = new float[3];

        result[0] = (float) (coords[0] * Math.cos(angle) - coords[1] * Math.sin(angle)); 
        result[1] = (float) (coords[0] * Math.sin(angle) + coords[1] * Math.cos(angle));
        result[2] = coords[2];

        return result;
    }

    /**
     * Compute the XYZ coordinates out of the altitude/azimuth and radius.
     *
     * @param altitude the altitude value.
     * @param azimuth the azimuth value.
     * @param radius the globe radius.
     * @param lat the actual latitude.
     * @param lon the actual longitude.
     * @return XYZ position out of input parameters.
     */
    public static float[] computeXYZFromAltAzi(float altitude, float azimuth, float radius, float lat, float lon) {
        float[] result = new float[3];

        // Builds a local vector from altitude and azimuth in radians. Example: altitude 0, azimuth
        // 0, radius 4 gives (0, 0, 4).
        result[0] = (float) (radius * Math.sin(altitude));
        result[1] = (float) (radius * Math.sin(azimuth) * Math.cos(altitude));
        result[2] = (float) (radius * Math.cos(azimuth) * Math.cos(altitude));

        // Tilts by latitude, then turns by longitude.
        result = rotateZ(lon, rotateY(-1 * lat, result));
        // The reorder to (y, z, x) matches the axes of computeXYZFromLatLon. Altitude 90 yields
        // exactly that method's vector for (lat, lon).
        result = new float[]{
                result[1],
                result[2],
                result[0]};

        return result;
    }

    /**
     * Compute the XYZ coordinates out of the latitude/longitude and radius.
     *
     * @param lat the latitude value.
     * @param lon the longitude value.
     * @param radius the globe radius.
     * @return XYZ position out of input parameters.
     */
    public static float[] computeXYZFromLatLon(float lat, float lon, float radius) {
        float[] position = new float[3];

        // Radians. lat 0, lon 0 gives (0, 0, r), and lat 90 degrees gives (0, r, 0).
        position[0] = (float) (radius * Math.cos(lat) * Math.sin(lon));
        position[1] = (float) (radius * Math.sin(lat));
        position[2] = (float) (radius * Math.cos(lat) * Math.cos(lon));

        return position;
    }
}
