/*
 * Base for writers that export routes and waypoints to a file, with subclasses supplying the
 * format through the abstract write methods. The constructor replaces any existing file at the
 * path, opens a PrintWriter and writes the header. If that fails pw stays null and isReady returns
 * false. Callers then write with writeRoute or writeWaypoint and finish with close, which writes
 * the footer and closes the stream.
 */
package weltatra.android.smartmaps.geoData;

import android.location.Location;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public abstract class FileExport {

	private static final String TAG = "FileExportGpx";

	/**
	 * Formats times in UTC with a literal trailing Z.
	 */
	static final SimpleDateFormat TIMESTAMP_FORMAT;
    static {
        TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
	
	
	private String filePath;
	protected PrintWriter pw;
	
	
	/**
	 * writeHeader runs from here, before the subclass constructor body. A null or empty path
	 * leaves pw null.
	 */
	public FileExport(String filePath) {
		Logger.i(TAG, "FileExport(" + filePath + ")");
		
		try {
			this.filePath = filePath;
			
			if (filePath == null || filePath.length() == 0) {
				Logger.d(TAG, "FileExport(" + filePath + "), wrong filePath!");
				return;
			}
			
			File file = new File(filePath);
			if (file.exists())
				file.delete();
						
			// If createNewFile returns false, pw stays null and nothing is written.
			if (file.createNewFile()) {

				pw = new PrintWriter(file);
				writeHeader();
				
			} else {
				Logger.d(TAG, "FileExport(" + filePath + "), problem with creating new file!");
			}
			
		} catch (Exception e) {
			Logger.e(TAG, "FileExport(" + filePath + ")", e);
		}
	}
	
	
	/**
	 * Writes one track: begin, one entry per location in list order, then end.
	 */
	public void writeRoute(String name, String description, ArrayList<Location> locations) {
		writeBeginTrack(name, description);
		int c = locations.size();
		for (int i = 0; i < c; i++)
			writeLocation(locations.get(i));
		writeEndTrack();
	}
	
	
	/**
	 * The footer must be written before the stream is closed; the optional toast names filePath.
	 */
	public void close(boolean alert) {
		writeFooter();

		Utils.closeStream(pw);
		
		if (alert)
			ManagerNotify.toastLongMessage(Loc.get(R.string.export_x_finished, filePath));
	}

	public boolean isReady() {
		return pw != null;
	}
	
	
	/**
	 * A null value gives an empty CDATA section.
	 */
	protected static String stringAsCData(String unescaped) {
        // "]]>" needs to be broken into multiple CDATA segments like:
        // "Foo]]>Bar" becomes "<![CDATA[Foo]]]]><![CDATA[>Bar]]>"
        // Output "<![CDATA[" + "Foo]]]]><![CDATA[>Bar" + "]]>"
        if (unescaped == null)
            unescaped = "";
        return "<![CDATA[" + unescaped.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }
	
	
	abstract protected void writeHeader();
	abstract protected void writeFooter();
	abstract protected void writeBeginTrack(String tName, String tDescription);
	abstract protected void writeEndTrack();
	abstract protected void writeLocation(Location loc);
	abstract public void writeWaypoint(Waypoint waypoint);
}
