/*
 * Holds the data shared by map objects: an id, a name, and normal and highlight styles that
 * subclasses fill in. showInfoDialog wraps the object's toString() output in an HTML page, shows
 * it in a WebView inside a dialog and adds buttons. For a Waypoint, it also reads an intent
 * description from parameter 6 and adds a button that starts that activity. Static helpers build
 * HTML fragments for subclasses and write or read a Location in one fixed field order.
 */
package weltatra.android.smartmaps.geoData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.utils.Logger;

public class GeoData {
    
    private static final String TAG = "GeoData";
    
    public static final String EXTRA_INTENT = "intent";
    
    public static final byte STATE_VISIBLE = 0;
    public static final byte STATE_SELECTED = 1;
    public static final byte STATE_DISABLED = 2;

    
    public long id = 0;
    protected String name = null; 
    public String styleName = null;
    public GeoFileStyle styleNormal = null;
    public GeoFileStyle styleHighlight = null;
	
    /**
     * Static, so every instance shares it; both HTML helpers use it as the font color for key
     * labels.
     */
    protected static String highTextColor = "#ffa500";

    /**
     * Base constructor. Sets the name (or a default one) and clears all styles
     */
    public GeoData(String name) {
    	this.name = name;
	    // A null name falls back to TAG, so later calls such as name.contains in showInfoDialog
	    // get a non-null name.
	    if(this.name == null)
			this.name = TAG;
	    
        styleName = null;
        styleNormal = null;
        styleHighlight = null;
    }

    /**
     * Set object name 
     * @param name
     */
    public void setName(String name) {
    	// Null is ignored, and every '^' is removed, so "A^B" becomes "AB"; the constructor stores
    	// names without this stripping.
    	if (name != null) this.name = name.replace("^", "");
    }
    

    public String getName() {
		return name;
	}
    
    /**
     * Show info dialog in application. For detailed information is the best look
     * for specific childrens.
     * 
     * @param activity
     * @param titleIcon
     * @param more
     */
    public void showInfoDialog(final Activity activity, Bitmap titleIcon, DialogInterface.OnClickListener more) {
		WebView wvMain = new WebView(activity);
		// Subclasses supply the dialog body by overriding toString(); the head declares utf-8 to
		// match the encoding passed here.
		wvMain.loadDataWithBaseURL(null, UtilsHttp.replaceUnwantedCharacters(getHtmlHead() + toString() + getHtmlEnd()), "text/html", "utf-8", null);
		wvMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wvMain.setBackgroundColor(Color.rgb(45, 45, 45));
		
		// This overwrites the name field itself, not just the title, so getName() afterwards
		// returns the localized start->goal text; for example "DEST_1->2" is replaced.
		if(name.contains("DEST_") && name.contains("->"))
			name = activity.getString(R.string.start) + "->" + activity.getString(R.string.goal);

		// Any name containing the substring "null" is replaced the same way.
		if(name.contains("null"))
			name = activity.getString(R.string.start) + "->" + activity.getString(R.string.goal);
		
		final AlertDialog dialog = new AlertDialog.Builder(activity).
    		setCustomTitle(UtilsGUI.getCustomTitle(activity, titleIcon, name, false)).
    		setView(wvMain).
    		create();
		// The OK listener does nothing; the button only closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
		});
		// The "more" button is added only when the caller passes a listener.
		if (more != null)
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.more), more);
		// register intent for dialog
		try {
			if (this instanceof Waypoint) {
				// Parameter 6 is read as semicolon-separated tokens:
				// "intent;label;package;class;extraKey;extraValue". If there are too few tokens,
				// nextToken throws NoSuchElementException, which the catch below logs. The dialog
				// then still shows, without the extra button.
				String intentValue = ((Waypoint)this).getParameter(6);
				if (intentValue != null && intentValue.length() > 0) {
					// parse all intent values
					StringTokenizer token = new StringTokenizer(intentValue, ";");
					final Intent intent = new Intent();
					// If the first token is not "intent" (case ignored), no button is added and
					// the other tokens are not read.
					if (token.nextToken().equalsIgnoreCase(EXTRA_INTENT)) {
						String buttonText = token.nextToken();
						intent.setComponent(new ComponentName(token.nextToken(), 
								token.nextToken()));
						intent.putExtra(token.nextToken(), token.nextToken());
						
						dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(intent);
							}
						});
					}	
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "showInfoDialog()", e);
		}
		// The dialog can be closed with back or by touching outside it, as well as with the
		// buttons.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOwnerActivity(activity);
		dialog.show();
    }
    
    /**
     * Add some value to string buffer in format 'key: value'
     * @param sb
     * @param key
     * @param value
     */
    protected static void addValueToBuffer(StringBuffer sb, String key, String value) {
    	// For example, key "Alt" and value "5 m" give "<br /><small><font color=...>Alt:
    	// </font></small>5 m" followed by a newline; key and value are not escaped.
    	sb.append("<br /><small><font color=\"").append(highTextColor).append("\">");
        sb.append(key).append(": ");
        sb.append("</font></small>");
        sb.append(value).append("\n");
    }
    
    /**
     * Add some values to string buffer as a table row with key, value1 and value2 cells
     * @param sb
     * @param key
     * @param value1
     * @param value2
     */
    protected void addValuesToTableRow(StringBuffer sb, String key, String value1, String value2, boolean header) {
    	// The header flag picks th or td for all three cells. Each cell is 150 wide; the key is
    	// left-aligned in the highlight color and both values are centered in white.
    	String type = header ? "th" : "td";
    	sb.append("<tr><").append(type).append(" align=\"left\" width=\"150\"><small>").
    		append("<font color=\"").append(highTextColor).append("\">").
    		append(key).
    		append("</font>").
    		append("</small></").append(type).append(">"). 
    		append("<").append(type).append(" align=\"center\" width=\"150\"><font color=\"white\">").append(value1).
    		append("</font></").append(type).append(">").
    		append("<").append(type).append(" align=\"center\" width=\"150\"><font color=\"white\">").append(value2).
    		append("</font></").append(type).append("></tr>\n");
    }
    
    /**
     * Reads in exactly the order writeLocation writes: provider as UTF, latitude, longitude and
     * altitude as doubles, bearing, speed and accuracy as floats, then time as a long. On
     * IOException it returns null and leaves the stream partly consumed.
     */
    public static Location readLocation(DataInputStream dis) {
		Location location = null;
		try {
			location = new Location(dis.readUTF());
			location.setLatitude(dis.readDouble());
			location.setLongitude(dis.readDouble());
			location.setAltitude(dis.readDouble());
			location.setBearing(dis.readFloat());
			location.setSpeed(dis.readFloat());
			location.setAccuracy(dis.readFloat());
			location.setTime(dis.readLong());
		} catch (IOException e) {
			Logger.e(TAG, "readWaypoint()", e);
			location = null;
		}
		return location;
	}

    /**
     * Only IOException is caught and logged, so the caller gets no sign of a failed write;
     * location must be non-null.
     */
    public static void writeLocation(DataOutputStream dos, Location location) {
		try {
			dos.writeUTF(location.getProvider());
			dos.writeDouble(location.getLatitude());
			dos.writeDouble(location.getLongitude());
			dos.writeDouble(location.getAltitude());
			dos.writeFloat(location.getBearing());
			dos.writeFloat(location.getSpeed());
			dos.writeFloat(location.getAccuracy());
			dos.writeLong(location.getTime());
		} catch (IOException e) {
			Logger.e(TAG, "writeWaypoint(), e:" + e.toString());
		}
	}
    
    private String getHtmlEnd() {
    	String data = "\n</body></html>";
    	return data;
    }
    
    private String getHtmlHead() {
    	String data = "<html><head>";
    	data += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">";
    	data += "</head><body>\n";
    	return data;
    }
}
