package weltatra.android.smartmaps.geoData.geocaching;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

/**
 * this class create this file format:
 * GCCode,Year-Month-DayTHour:MinuteZ,LogType,SomeText
 * GC13A23,2011-11-20T12:00Z,Write note,"Little bit text 01"
 * GC13A23,2011-11-20T12:00Z,Write note,"Little bit text 02
 * And more lines"
 * 
 */
public class GeocachingFieldNotes {

	private final static String TAG = "GeocachingFieldNotes";
	
	public String gcCode;
	public int year, month, day;
	public int hours, minutes;
	public int type;
	private String comment;

	/**
	 * Null and empty text are both stored as "".
	 */
	public void setComment(String text) {
		if (text == null || text.length() == 0) {
			comment = "";
		} else {
			comment = text;
		}
	}

	/**
	 * Every field must match. gcCode is compared case-sensitively here, unlike
	 * getFieldNotes(String), and must not be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GeocachingFieldNotes))
			return false;

		GeocachingFieldNotes fn = (GeocachingFieldNotes) o;
		
		return gcCode.equals(fn.gcCode) &&
				year == fn.year &&
				month == fn.month &&
				day == fn.day &&
				hours == fn.hours &&
				minutes == fn.minutes &&
				type == fn.type &&
				comment.equals(fn.comment);
	}
	
	public String getComment() {
		if (comment == null)
			return "";
		return comment;
	}
	
	/**
	 * Produces one record, e.g. GC13A23,2011-11-20T12:00Z,Write note,"text" plus a newline.
	 * getFieldNotes parses the date by fixed positions, so month, day, hour and minute must be two
	 * digits.
	 */
	public String getAsString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(gcCode);
		sb.append(",");
		sb.append(year).append("-").append(Utils.formatDouble(month, 0, 2)).append("-").append(Utils.formatDouble(day, 0, 2));
		sb.append("T");
		sb.append(Utils.formatDouble(hours, 0, 2)).append(":").append(Utils.formatDouble(minutes, 0, 2));
		sb.append("Z");
		sb.append(",");
		sb.append(GeocachingLog.getLogTypeForFN(type));
		sb.append(",");
		// Commas inside the comment are kept by the parser, and newlines become continuation
		// lines.
		sb.append("\"").append(comment).append("\"");
		sb.append("\n");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return gcCode + ", " + year + ", " + month + ", " + day + ", " + GeocachingLog.getLogTypeForFN(type) + ", " + comment;
	}

	/** STATIC PART */
	
	/**
	 * add this fieldNote to other fieldNotes in the file
	 * @param fn
	 */
	public static void addFieldNote(GeocachingFieldNotes fn) {
		// The whole file is read, then rewritten with the note appended.
		ArrayList<GeocachingFieldNotes> fns = getFieldNotes();
		fns.add(fn);
		
		writeFieldNotes(fns);
	}
	
	/**
	 * @return list of fieldNotes stored in the file
	 */
	public static ArrayList<GeocachingFieldNotes> getFieldNotes() {
		String file = getFieldNotesString();
		ArrayList<GeocachingFieldNotes> fns = new ArrayList<GeocachingFieldNotes>();
		if (file == null) {
			return fns;
		}
		
		// Trailing empty strings are dropped, so the final newline adds no line.
		String[] lines = file.split("\n");
		for (int li = 0; li < lines.length; li++) {
			String line = lines[li];
			boolean open = fns.size() > 0 && isCommentOpen(fns.get(fns.size() - 1).comment);
			
			// A line starting with "GC" begins a new note unless the previous note's quoted comment
			// is still open; any other non-empty line, or any line inside an open comment, continues
			// the previous note's comment.
			if (!open && line.startsWith("GC")) {
				GeocachingFieldNotes fn = new GeocachingFieldNotes();
				fns.add(fn);
				String[] parts = line.split(",", 4);
				fn.gcCode = parts[0];
				String time = parts[1];
				// Fixed offsets into "2011-11-20T12:00Z": year 0-4, month 5-7, day 8-10, hours
				// 11-13, minutes 14-16.
				fn.year = Utils.parseInt(time.substring(0, 4));
				fn.month = Utils.parseInt(time.substring(5, 7));
				fn.day = Utils.parseInt(time.substring(8, 10));
				fn.hours = Utils.parseInt(time.substring(11, 13));
				fn.minutes = Utils.parseInt(time.substring(14, 16));
				// Unrecognised log type text gives -1.
				fn.type = GeocachingLog.getType(parts[2]);
				// The comment may contain commas, so the line is split into at most four fields.
				fn.comment = parts.length > 3 ? parts[3] : "";
			} else if (open || line.length() > 0) { // comment line
				// A continuation line before any note is logged and dropped.
				if (fns.size() == 0) {
					Logger.w(TAG, "getFieldNotes() - 0 FN - should not happen!! (" + line + ")");
				} else {
					GeocachingFieldNotes fn = fns.get(fns.size() - 1);
					fn.comment += "\n" + line;
				}
			}
			
		}
		
		// fix comments -> remove first and last extra character
		for (int i = 0; i < fns.size(); i++) {
			GeocachingFieldNotes fn = fns.get(i);
			if (fn.comment.startsWith("\"")) {
				fn.comment = fn.comment.substring(1);
			}
			if (fn.comment.endsWith("\"")) {
				fn.comment = fn.comment.substring(0, fn.comment.length() - 1);
			}
		}
		
		return fns;
	}
	
	/**
	 * 
	 * @param gcCode
	 * @return all fieldNotes for the GC code
	 */
	public static ArrayList<GeocachingFieldNotes> getFieldNotes(String gcCode) {
		ArrayList<GeocachingFieldNotes> fns = getFieldNotes();
		ArrayList<GeocachingFieldNotes> fns2 = new ArrayList<GeocachingFieldNotes>();
		for (int i = 0; i < fns.size(); i++) {
			if (fns.get(i).gcCode.equalsIgnoreCase(gcCode)) {
				fns2.add(fns.get(i));
			}
		}
		
		return fns2;
	}
	
	public static int getFieldNotesCount() {
		return getFieldNotes().size();
	}
	
	/**
	 * orderIndex counts only notes with this code, in file order; 1 removes the second such note.
	 * An index out of range removes nothing, but the file is still rewritten.
	 */
	public static void deleteFieldNote(String gcCode, int orderIndex) {
		ArrayList<GeocachingFieldNotes> fns = getFieldNotes();
		ArrayList<GeocachingFieldNotes> fns2 = new ArrayList<GeocachingFieldNotes>();
		
		int index = 0;
		for (int i = 0; i < fns.size(); i++) {
			GeocachingFieldNotes fn = fns.get(i);
			if (fn.gcCode.equalsIgnoreCase(gcCode)) {
				if (orderIndex != index) {
					fns2.add(fn);
				}
				index++;
			} else {
				fns2.add(fn);
			}
		}
		
		writeFieldNotes(fns2);
	}
	
	/**
	 * Removes every note equal to the given one, so duplicates all disappear.
	 */
	public static void deleteFieldNote(GeocachingFieldNotes noteToDelete) {
		ArrayList<GeocachingFieldNotes> fns = getFieldNotes();
		ArrayList<GeocachingFieldNotes> fns2 = new ArrayList<GeocachingFieldNotes>();
		
		for (int i = 0; i < fns.size(); i++) {
			GeocachingFieldNotes note = fns.get(i);
			if (!noteToDelete.equals(note)) {
				fns2.add(note);
			}
		}
		
		writeFieldNotes(fns2);
	}
	
	private static String getFieldNotesString() {
		String file = getFieldNotesFile();
		byte[] fn = FileSystem.loadBytes(new File(file));
		// The first three bytes are the marker writeFieldNotes always writes, so a file of three
		// bytes or fewer holds no notes.
		if (fn == null || fn.length <= 3) {
			return null;
		}
		
		return new String(fn, 3, fn.length - 3);
	}
	
	/**
	 * Deletes and recreates the file; errors are only logged, so the file may end up partial or
	 * missing. An empty list leaves just the three marker bytes.
	 */
	private static void writeFieldNotes(ArrayList<GeocachingFieldNotes> fns) {
		File file = null;
		FileOutputStream fos = null;
		try {
			file = new File(getFieldNotesFile());
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
			for (int i = 0; i < fns.size(); i++) {
				fos.write(fns.get(i).getAsString().getBytes());
			}
		} catch (Exception e) {
			Logger.e(TAG, "writeFieldNotes(" + fns + ")" , e);
		} finally {
			Utils.closeStream(fos);
		}
	}
	

	private static String getFieldNotesFile() {
		return FileSystem.ROOT + "gcFieldNotes.txt";
	}

	/** True while a comment opened with a quote has not yet been closed by one. */
	private static boolean isCommentOpen(String comment) {
		return comment.startsWith("\"") && (comment.length() == 1 || !comment.endsWith("\""));
	}

	public static void deleteAllFieldNotes() {
		FileSystem.delete(getFieldNotesFile());
	}
	
}
