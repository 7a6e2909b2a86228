/*
 * Switches a view to software rendering through an API present only from Honeycomb on, kept in a
 * class marked for that level.
 */
package weltatra.android.smartmaps.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UtilsCompatibility11 {
	public static void setViewLayerTypeSoftware(View view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
