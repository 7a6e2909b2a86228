/*
 * Holds one geocaching log entry and maps log types between English names, integer codes and
 * localized labels. getType parses names into codes 0–15 and gives -1 for anything else.
 * getLogType and getLogTypeForFN turn only codes 0–3 and 13 back into text; getLogTypeForFN feeds
 * the field-notes file. readDataFromDis and saveDataToDos handle the five fields in the same fixed
 * order.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsIO;

public class GeocachingLog extends GeocachingAbstract {

	private final static String TAG = "GeocachingLog";
	
	//needs_maintenance = 3
	
	public int type = -1; 
	public String date = "";
	public String finder = ""; 
	public int finderFound = 0; 
	public String logText = "";
	
	public GeocachingLog() {
		
	}
	
	@Override
	public String toString() {
		return "[GC - log:" + type + ", " + date + ", " + finder + ", " + finderFound + ", " + logText + "]"; 
	}
	
	public void setType(String log) {
		type = getType(log);
	}

	/**
	 * Matching ignores case, so "write NOTE" gives 2. Null, empty or unknown names give -1.
	 */
	public static int getType(String log) {
		if (log == null || log.length() == 0)
			return -1;
		if (log.equalsIgnoreCase("Found it"))
			return 0;
		if (log.equalsIgnoreCase("Didn't find it"))
			return 1;
		if (log.equalsIgnoreCase("Write note"))
			return 2;
		if (log.equalsIgnoreCase("Needs Maintenance"))
			return 3;
		if (log.equalsIgnoreCase("Owner Maintenance"))
			return 4;
		if (log.equalsIgnoreCase("Publish Listing"))
			return 5;
		if (log.equalsIgnoreCase("Enable Listing"))
			return 6;
		if (log.equalsIgnoreCase("Temporarily Disable Listing"))
			return 7;
		if (log.equalsIgnoreCase("Update Coordinates"))
			return 8;
		if (log.equalsIgnoreCase("Announcement"))
			return 9;
		if (log.equalsIgnoreCase("Will Attend"))
			return 10;
		if (log.equalsIgnoreCase("Attended"))
			return 11;
		if (log.equalsIgnoreCase("Post Reviewer Note"))
			return 12;
		if (log.equalsIgnoreCase("Needs Archived"))
			return 13;
		if (log.equalsIgnoreCase("Webcam Photo Taken"))
			return 14;
		if (log.equalsIgnoreCase("Retract Listing"))
			return 15;
		
		return -1;
	}
	
	/**
	 * Any code other than 0–3 and 13, including -1, gives an empty string.
	 */
	public static String getLogType(int log) {
		switch (log) {
		case 0:
			return Loc.get(R.string.found_it);
		case 1:
			return Loc.get(R.string.didnt_find_it);
		case 2:
			return Loc.get(R.string.write_note);
		case 3:
			return Loc.get(R.string.needs_maintenance);
		case 13:
			return Loc.get(R.string.needs_archived);
		}
		
		return "";
	}
	
	/**
	 * The read order must match saveDataToDos exactly. On an error it only logs; fields read
	 * before the failure keep their new values and the rest keep their old ones.
	 */
	@Override
	public void readDataFromDis(DataInputStream dis) {
		try {
			// Both ints pass through a byte-order swap on read and on write, so the stream holds
			// them in the reverse of DataInputStream's big-endian order.
			type = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			date = UtilsIO.readString(dis);
			finder = UtilsIO.readString(dis);
			finderFound = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			logText = UtilsIO.readString(dis);
		} catch (Exception e) {
			Logger.e(TAG, "readDataFromDis(), e:" + e.toString());
		}
	}
	
	@Override
	public void saveDataToDos(DataOutputStream dos) {
		try {
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(type));
			UtilsIO.writeString(dos, date);
			UtilsIO.writeString(dos, finder);
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(finderFound));
			UtilsIO.writeString(dos, logText);
		} catch (Exception e) {
			Logger.e(TAG, "saveDataToDos(), e:" + e.toString());
		}
	}
	
	/**
	 * Any other code falls back to "Found it"; for example, code 4 is written as "Found it" and
	 * getType later reads it back as 0.
	 */
	public static String getLogTypeForFN(int type) { 
		switch (type) {
		case 0:
			return "Found it";
		case 1:
			return "Didn't find it";
		case 2:
			return "Write note";
		case 3:
			return "Needs Maintenance";
		case 13:
			return "Needs Archived";
		}
		return "Found it";
	}

}
