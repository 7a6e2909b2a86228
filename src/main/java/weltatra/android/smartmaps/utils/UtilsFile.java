/*
 * Resolves app file paths: on API levels above 18, under the last of the app's external files
 * directories for "SmartMaps"; otherwise, and always in getFile, under FileSystem.ROOT.
 */
package weltatra.android.smartmaps.utils;

import android.os.Build;

import java.io.File;

public class UtilsFile {
	public static File getFile(String path) {
		return new File(FileSystem.ROOT + path);
	}

	public static boolean exists(String path) {
		if(Build.VERSION.SDK_INT > 18){
			// The path is appended by string concatenation, so it needs its own leading separator,
			// e.g. "/maps".
			File file =new File(A.getApp().getExternalFilesDirs("SmartMaps")[A.getApp().getExternalFilesDirs("SmartMaps").length-1] + path);
			return file.exists();
		} else{
			File file = new File(FileSystem.ROOT + path);
			return file.exists();
		}
	}

	public static String getPath(String path) {
		if(Build.VERSION.SDK_INT > 18){
			File file = A.getApp().getExternalFilesDirs("SmartMaps")[A.getApp().getExternalFilesDirs("SmartMaps").length-1];
			// That storage entry can be null when the volume is unavailable, in which case the
			// path falls back to FileSystem.ROOT.
			if(file == null) return FileSystem.ROOT + path;
			String smPath = file.getAbsolutePath();
			return smPath + path;
		}
		else{
			return FileSystem.ROOT + path;
		}
	}
}
