/*
 * Bridges Java to a native place-search library: callers open a data file, adjust search options
 * through the setters, call init, then query by free text, postal code or coordinates and get each
 * result back as a string. The Java side imposes no order among these calls, since each one goes
 * straight to native code.
 */
package org.velsatia.geoutil;

import java.io.UnsupportedEncodingException;

public class GeoUtil {
    public GeoUtil() {
        // Runs on every construction; repeated loads of the same library name are ignored by the
        // JVM after the first.
        System.loadLibrary("psplacesjni");
    }
    public native boolean open(String path);
    public native void setoptInputCoord(int coord);
    public native void setoptOutputCoord(int coord);
    public native void setoptSearchOT(boolean enable);
    public native void setoptSearchOnlyWords(boolean enable);
    public native void setoptTrimCountry(boolean enable);
    public native void setoptSearchStreet(boolean enable);
    public native void setoptSearchMunicipality(boolean enable);
    public native void setoptSearchSR(boolean enable);
    public native void setoptSearchO1(boolean enable);
    public native void setoptSearchCR(boolean enable);
    public native void setoptMaxResultCount(int count);
    public native void setoptSearchCountry(String country);
    public native void setoptSearchSynonym(boolean enable);
    public native void init();
    private native String searchAnyB(byte[] text);
    private native String searchAnyS(String text);
    /**
     * Encodes the text as UTF-8 bytes for searchAnyB; a null text throws NullPointerException, and
     * an encoding failure returns a fixed message in place of a result.
     */
    public String searchAny(String text) {
        try {
            return searchAnyB(text.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            return "UTF8 conversion error";
        }
    }
    public native String searchPSC(String psc);
    public native String inverseSearch(int x, int y);
    public native String inverseSearchR(int x, int y, int wgs);
    public native String getKeys(String keyCode);
    public native String getKeyData(String data);
}
