/*
 * Declares static native methods backed by the smartmaps library, which the static initializer
 * loads on first class use; a missing library fails there with UnsatisfiedLinkError.
 */
package weltatra.android.smartmaps.utils;

public class Native
{
	public native static String stringFromJNI();
	
	public native static int getFatVolumeId(String path);

	public native static byte[] decrypt01(byte[] data);
	
	public native static void decrypt02(byte[] data, int len, int offset);
	
    public native static int[] createMapBitmap(int[] sizes, byte[] pixels);
    
    public native static int[] createMapBitmapFull(String tilePath, int tileOffset, int size, int[] pixels);

    static 
    {
        System.loadLibrary("smartmaps");
    }
}
