/*
 * Reads a binary POI data file into a list of PoiClass objects, each holding PoiCategory entries,
 * with the per-language display names kept in countryCode. The constructor calls the subclass's
 * initializeFile when the file exists, and later lookups walk classes and their categories. Every
 * number and string read here passes through decodeBuffer, so the subclass decides whether bytes
 * are transformed, and its decoding state has to match the file position for each field. The small
 * read buffers are static and shared by all instances, so each value is converted before the next
 * read of the same width.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;
import weltatra.android.smartmaps.utils.UtilsPS;

public abstract class FilePAbstract {

    private static final String TAG = "FilePAbstract";

	// filePath
	public String filePath;

	// system language (for correct resources)
	public static int LANG_SYSTEM = 0;
	static {
		// LANG_SYSTEM is the index into the per-language name arrays, and its mapping depends on
		// the licence check. When licensed, "cs" gives 2, "de" gives 1 and anything else gives 0.
		// Otherwise "cs" gives 1 and anything else gives 0.
		if (UtilsPS.isLicencedToInfoBox()) {
			if (Settings.getLanguageCode().equals("cs")) 
				LANG_SYSTEM = 2;
			else if (Settings.getLanguageCode().equals("de")) 
				LANG_SYSTEM = 1;
			else LANG_SYSTEM = 0;
		} else {
			if (Settings.getLanguageCode().equals("cs"))
				LANG_SYSTEM = 1;
			else 
				LANG_SYSTEM = 0;
		}
	}

	// data
	public String[] countryCode;
	public ArrayList<PoiClass> classes;

	// tmp
	private static byte[] bInt1 = new byte[1];
	/**
	 * Each buffer has exactly the width that readInt1, readInt2, readInt4, readInt8 or readDouble8
	 * fills. Because they are static, readers on different instances write into the same arrays.
	 */
	private static byte[] bInt2 = new byte[2];
	private static byte[] bInt4 = new byte[4];
	private static byte[] bInt8 = new byte[8];
	private static byte[] bDouble8 = new byte[8];

	// tmp
	protected int readedIndexedBytes;
	/**
	 * FilePoi's loadImage creates this on first use and then reuses it.
	 */
	protected FilePop filePop;

	public FilePAbstract(File poiFile) {
		filePath = poiFile.getAbsolutePath();
		classes = new ArrayList<PoiClass>();

		// initializeFile runs inside this constructor, before any subclass field initializers. A
		// missing file leaves classes empty and countryCode unset.
		if (poiFile.exists())
			initializeFile(poiFile);
	}

	/**
	 * Return name from the parsed file, which is correct according to the language. if language is not, translate, get first one
	 * @return return name
	 */
	public String getName() {
		// Falls back to the first name when the file has too few names. For example, with
		// LANG_SYSTEM 2 and two names, 2 <= 2 selects countryCode[0].
		if (countryCode.length <= LANG_SYSTEM)
			return countryCode[0];
		else 
			return countryCode[LANG_SYSTEM];
	}

	public PoiClass getPoiClass(String className) {
		// Linear search by exact, case-sensitive name. When names repeat the first match wins, and
		// null means no class has that name.
		for (int i = 0; i < classes.size(); i++)
			if (classes.get(i).getName().equals(className))
				return classes.get(i);		
		return null;
	}

	public ArrayList<DataInfo> getClassDataInfo() {
		ArrayList<DataInfo> res = new ArrayList<DataInfo>();
		// Produces one DataInfo per class in the same order, so list positions line up with
		// getPoiClass(int).
		for (int i = 0; i < classes.size(); i++)
			res.add(new DataInfo(classes.get(i).getName()));
		return res;
	}

	public int getClassCount() {
		return classes.size();
	}

	/**
	 * A position at or past classes.size() gives null instead of an exception.
	 */
	public PoiClass getPoiClass(int position) {
		// security check
		if (position < classes.size())
			return classes.get(position);
		return null;
	}

	public int getTotalPointsCount() {
		int res = 0;
		PoiClass poiClass;
		PoiCategory category;
		// Adds getItemCount of every category in every class and loads no waypoints.
		for (int i = 0; i < classes.size(); i++) {
			poiClass = classes.get(i);
			for (int j = 0; j < poiClass.categories.size(); j++) {
				category = poiClass.categories.get(j);
				res += category.getItemCount();
			}
		}
		return res;
	}

	public void searchForName(String text) {
        Logger.printMemorySimpleInfo(TAG, "searchForName(" + text + "), START");
		ArrayList<Waypoint> result = new ArrayList<Waypoint>();
		Waypoint[] rek;
		PoiClass poiClass;
		PoiCategory category;
		// For each category, loads its lightweight waypoints through getWaypointsTemporary and
		// keeps those whose name contains text (case-sensitive). The start, the match count and
		// the end are written to the log.
		for (int i = 0; i < classes.size(); i++) {
			poiClass = classes.get(i);
			for (int j = 0; j < poiClass.categories.size(); j++) {
				category = poiClass.getPoiCategory(j);
				if (category != null) {
					rek = category.getWaypointsTemporary();
					for (int k = 0; k < rek.length; k++)
						if (rek[k].getName().contains(text))
							result.add(rek[k]);
				}
			}
		}
        Logger.d(TAG, "result:" + result.size());
        Logger.printMemorySimpleInfo(TAG, "searchForName(" + text + "), END");
	}



	/**
	 * Reads the parameter block in file order. Each call consumes bytes from iS, so the sequence
	 * and field widths here must match the file layout exactly, and the caller must set up
	 * decoding beforehand.
	 */
	protected void readPoiParametres(Waypoint wp, InputStream iS, byte[] b) {
		// second argument is the parameter type id
		wp.addParameter(readIndexedString(iS, b), 10);
		wp.addParameter(readIndexedString(iS, b), 11);
		wp.addParameter(readIndexedString(iS, b), 12);
		wp.addParameter(readIndexedString(iS, b), 13);
		wp.addParameter(readIndexedString(iS, b), 14);
		wp.addParameter(readIndexedString(iS, b), 15);
		// Altitude is a 4-byte integer that is added only when non-zero, so zero means no
		// altitude. Its bytes are consumed either way.
		String altitude = String.valueOf(readInt4(iS));
		if (Utils.parseInt(altitude) != 0)
			wp.addParameter(altitude, 2);
		wp.addParameter(readIndexedString(iS, b), 16);
		wp.addParameter(readIndexedString(iS, b), 19);
		wp.addParameter(readIndexedString(iS, b), 17);
		wp.addParameter(readIndexedString(iS, b), 18);
		// Phone, mail and URL are each a one-byte count followed by that many indexed strings. A
		// zero count yields null.
		wp.setPhone(readStringArray(iS, b));
		wp.setMail(readStringArray(iS, b));
		wp.setUrl(readStringArray(iS, b));
		// The image id is read as 8 bytes into an int. FilePoi's loadImage treats zero as no
		// image.
		wp.setBitmap(loadImage(readInt8(iS)));
		wp.addParameter(readIndexedString(iS, b), 3);
	}

	/**
	 * The layout is a 2-byte length followed by that many bytes, and both pass through
	 * decodeBuffer. When decoding is on, the length bytes also advance the key. For example, a
	 * length of 5 followed by 5 text bytes gives a 5-character string and sets readedIndexedBytes
	 * to 7. The text is built with the platform default charset.
	 */
	protected String readIndexedString(InputStream iS, byte[] tmp) {
		int nLen = 0;
		try {
			iS.read(tmp, 0, 2);
			decodeBuffer(tmp, 0, 2);

			nLen = UtilsIO.readInt(tmp, 0, 2);
			if (nLen > tmp.length) { 
				// it can happens that we have not enough length of data
				// skip data and return empty string
				iS.skip(nLen);
				return "";
			}

			iS.read(tmp, 0, nLen);
			decodeBuffer(tmp, 0, nLen);

			// save inforamtion for not neccessary reading of bytes
			readedIndexedBytes = 2 + nLen;
			return new String(tmp, 0, nLen);
		} catch (Exception e) {
			Logger.e(TAG, "readIndexedString(" + iS + ", " + tmp.length + "), textLength:" + nLen, e);
			return "";
		}
	}

	protected String[] readStringArray(InputStream iS, byte[] tmp) {
		// A single-byte count. Zero or less returns null without reading any strings.
		int nLen = readInt1(iS);
		if (nLen > 0) {
			String[] result = new String[nLen];
			for (int i = 0; i < nLen; i++)
				result[i] = readIndexedString(iS, tmp);
			return result;
		}
		return null;
	}

	public static void writeStringArray(DataOutputStream dos, String[] array) {
		try {
			if (array == null) {
				// A null array and an empty array both write a count of 0, which readStringArray
				// reads back as null.
				dos.write(0);
			} else {
				dos.write(array.length);
				for (int i = 0; i < array.length; i++) {
					UtilsIO.writeString(dos, array[i]);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "writeStringArray(" + dos + ", " + array + ")", e);
		}
	}

	/**
	 * Each of these readers fills its shared buffer, decodes it in place and converts it with
	 * UtilsIO. On IOException it logs and returns 0, so a failed read looks the same as a stored
	 * zero.
	 */
	protected int readInt1(InputStream iS) {
		try {
			iS.read(bInt1);
			decodeBuffer(bInt1, 0, 1);
			return UtilsIO.readInt(bInt1, 0, 1);
		} catch (IOException e) {
			Logger.e(TAG, "readInt2(" + iS + ")", e);
			return 0;
		}
	}

	protected int readInt2(InputStream iS) {
		try {
			iS.read(bInt2);
			decodeBuffer(bInt2, 0, 2);
			return UtilsIO.readInt(bInt2, 0, 2);
		} catch (IOException e) {
			Logger.e(TAG, "readInt2(" + iS + ")", e);
			return 0;
		}
	}

	protected int readInt4(InputStream iS) {
		try {
			iS.read(bInt4);
			decodeBuffer(bInt4, 0, 4);
			return UtilsIO.readInt(bInt4, 0, 4);
		} catch (IOException e) {
			Logger.e(TAG, "readInt4(" + iS + ")", e);
			return 0;
		}
	}

	protected int readInt8(InputStream iS) {
		try {
			iS.read(bInt8);
			decodeBuffer(bInt8, 0, 8);
			return UtilsIO.readInt(bInt8, 0, 8);
		} catch (IOException e) {
			Logger.e(TAG, "readInt8(" + iS + ")", e);
			return 0;
		}
	}

	protected double readDouble8(InputStream iS) {
		try {
			iS.read(bDouble8);
			decodeBuffer(bDouble8, 0, 8);
			return UtilsIO.readDouble(bDouble8, 0, 8);
		} catch (IOException e) {
			Logger.e(TAG, "readDouble8(" + iS + ")", e);
			return 0;
		}
	}

	/****************************************************************************
	 * ***************************************************************************
	 * ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT
	 * ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT ABSTRACT
	 * ***************************************************************************
	 * **************************************************************************
	 */
	/**
	 * Must initialize file ...
	 */
	protected abstract void initializeFile(File poiFile);

	/**
	 * Return whole waypoint from the data file, you specify just basic things
	 * @param ident
	 * @param wa
	 */
	protected abstract Waypoint loadWaypoint(String ident, Waypoint wa);

	/**
	 * FilePoi treats dataTmp as a sequence of 4-byte record offsets and returns one waypoint per
	 * offset.
	 */
	protected abstract Waypoint[] loadSimpleWaypoints(byte[] dataTmp, PoiCategory poiCategory);

	/**
	 * Return image from the .pop file
	 * @param id
	 * @return
	 */
	protected abstract Bitmap loadImage(int id);

	/**
	 * Must decode buffer, if decode is needed
	 */
	protected abstract void decodeBuffer(byte[] buffer, int start, int length);

}
