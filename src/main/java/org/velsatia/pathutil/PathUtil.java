/*
 * Bridges Java to a native routing library through one shared instance: getInstance creates it,
 * calls init, then opens the route data file. Callers then add, rename or remove destinations and
 * run a search, whose outcome is read back as criteria or itinerary XML.
 */
package org.velsatia.pathutil;

import java.io.File;
import java.io.UnsupportedEncodingException;

import weltatra.android.smartmaps.utils.UtilsFile;

public class PathUtil {
    /**
     * Set only after a successful open, so a later getInstance retries after failure.
     */
    private static PathUtil instance = null;
    
    static {
        // Loads the library once, when the class initializes, before any native method can run.
        System.loadLibrary("psroutesjni");
    }
    
    public static File getRouteFile() {
    	return UtilsFile.getFile("/rtdata/psroutes.dat");
    }
    
    public static PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
            instance.init();
            if (!instance.open(getRouteFile().getAbsolutePath())) {
                // Drops the half-prepared object, so callers receive null and the next call builds
                // a fresh one.
                instance = null;
                return null;
            }
        }
        return instance;
    }
    
    /**
     * Does neither init nor open; getInstance performs both.
     */
    PathUtil() {
    }
    public native boolean open(String path);
    public native void init();
    public native void create();
    public native void setAverageSpeed(int kph);
    public native void addDestination(int x, int y);
    public native void addDestinationDirect(int x, int y);
    public native void removeDestination(int index);
    public native void renameDestinationUtf8(int index, byte[] utf8Name);
    /**
     * A null name throws NullPointerException; an encoding failure silently skips the rename.
     */
    public void renameDestination(int index, String name) {
        try {
            renameDestinationUtf8(index, name.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
        }
    }
    public native boolean search(int optimization);
    public native boolean searchInDirectionAzimuth(int optimization, int sector, int direction);
    public native boolean searchInDirectionXY(int optimization, int distance, int direction);
    public native String nearestPoint(int x, int y, int radius);
    public native int remove();
    public native int getMatousCriteriumServer(int criterium, int index);
    public native byte[] getItineraryMatousXML();
}
