/*
 * Resolves string resources, optionally formatted with one or two arguments, through A.getMain(),
 * and returns an empty string while that is null.
 */
package weltatra.android.smartmaps.settings;

import weltatra.android.smartmaps.utils.A;

public class Loc {
	
	public static final String get(int resId) {
		return A.getMain() != null ? A.getMain().getString(resId) : "";
	}
	
	public static final String get(int resId, String text1) { 
		return A.getMain() != null ? A.getMain().getString(resId, text1) : "";
	}

	public static final String get(int resId, String text1, String text2) {
		return A.getMain() != null ? A.getMain().getString(resId, text1, text2) : "";
	}
}
