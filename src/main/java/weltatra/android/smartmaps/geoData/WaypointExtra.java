/*
 * Converts a waypoint's optional extras (numbered text parameters, phone, mail and url lists, and
 * a picture) to and from one byte array. converDataToByte writes five length-prefixed sections in
 * a fixed order, and convertByteToData reads them back in that same order, so the two methods must
 * change together. Every int passes through UtilsIO.INT_littleEndian_TO_bigEndian on both sides,
 * and strings go through UtilsIO.writeString and readString. Both methods log any exception and
 * return null instead of a partial result.
 */
package weltatra.android.smartmaps.geoData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

public class WaypointExtra {

	private static final String TAG = "WaypointExtra";

	// TYP
	public static final int PAR_CATEGORY_CLASS_ID = 0;
	public static final int PAR_CATEGORY_ID = 1;
	public static final int PAR_ELEVATION = 2;
	public static final int PAR_PHOTO_AUTHOR = 3;
	public static final int PAR_PLANNER_TYPE = 4;
	public static final int PAR_OTHER_PHOTO = 5;
	public static final int PAR_INTENT_EXTRA = 6;
	public static final int PAR_SOURCE = 7;
	/**
	 * Codes 8 and 9 have no constant, so the numbering jumps from PAR_SOURCE at 7 to 10.
	 */
	public static final int PAR_EXTENSION = 10;
	public static final int PAR_INFO = 11;
	public static final int PAR_LIMITATION = 12;
	public static final int PAR_LENGTH = 13;
	public static final int PAR_ACCESS = 14;
	public static final int PAR_OPENTIME = 15;
	public static final int PAR_STREET = 16;
	public static final int PAR_CITY = 17;
	public static final int PAR_REGION = 18;
	public static final int PAR_POST_CODE = 19;
	public static final int PAR_STATE = 20;

	/**
	 * Equals 10, so PAR_EXTENSION through PAR_STATE (10 to 20) are at or above it, and codes 0 to
	 * 7 are below it.
	 */
	public static final int FIRST_PARAMETR_TO_SHOW = PAR_EXTENSION;

	/**
	 * Keyed by the PAR_ codes. A null table and an empty one are both written as count zero, and
	 * both read back as null.
	 */
	public Hashtable<Integer, String> parametres;
	public String[] phone, mail, url;
	public Bitmap image;

	/**
	 * Labels are built once, when the class first loads, so Loc.get runs at that moment. Codes 4
	 * to 7 get no entry, and codes 0 and 1 use fixed English text instead of Loc.
	 */
	protected static Hashtable<Integer, String> parametreNames = new Hashtable<Integer, String>();
	static {
		parametreNames.put(new Integer(0), "Category class ID");
		parametreNames.put(new Integer(1), "Category ID");

		parametreNames.put(new Integer(PAR_ELEVATION), Loc.get(R.string.altitude));
		parametreNames.put(new Integer(PAR_PHOTO_AUTHOR), Loc.get(R.string.photo_author));

		parametreNames.put(new Integer(10), Loc.get(R.string.extension));
		parametreNames.put(new Integer(11), Loc.get(R.string.info));
		parametreNames.put(new Integer(12), Loc.get(R.string.limitation));
		parametreNames.put(new Integer(13), Loc.get(R.string.length));
		parametreNames.put(new Integer(14), Loc.get(R.string.access));
		parametreNames.put(new Integer(15), Loc.get(R.string.open_time));
		parametreNames.put(new Integer(16), Loc.get(R.string.street));
		parametreNames.put(new Integer(17), Loc.get(R.string.city));
		parametreNames.put(new Integer(18), Loc.get(R.string.region));
		parametreNames.put(new Integer(19), Loc.get(R.string.post_code));
		parametreNames.put(new Integer(20), Loc.get(R.string.state));
	}

	public WaypointExtra() {
	}

	// **************************************************
	// ************************************************** byte[] start ******************
	// **************************************************

	public byte[] converDataToByte() {
		// The 10 KB starting capacity is only an initial size, and the buffer grows for larger
		// pictures.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 10);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The section order is parameters, phone, mail, url, image. With one parameter and
			// nothing else, the output is count 1, key, string, and then four zero ints.
			if (parametres == null)
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
			else {
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(parametres.size()));
				// Hashtable enumeration order is not defined. Each key is written next to its
				// value, so the reader does not depend on that order.
				Enumeration<Integer> enumeration = parametres.keys();
				while (enumeration.hasMoreElements()) {
					Integer key = enumeration.nextElement();
					String iValue = parametres.get(key);
					dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(key));
					UtilsIO.writeString(dos, iValue);
				}
			}

			if (phone == null)
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
			else {
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(phone.length));
				for (String s : phone)
					UtilsIO.writeString(dos, s);
			}

			if (mail == null)
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
			else {
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(mail.length));
				for (String s : mail)
					UtilsIO.writeString(dos, s);
			}

			if (url == null)
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
			else {
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(url.length));
				for (String s : url)
					UtilsIO.writeString(dos, s);
			}

			// The picture is stored as a byte length followed by the bytes from
			// Images.getBitmapAsByte.
			if (image == null)
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(0));
			else {
				byte[] b = Images.getBitmapAsByte(image);
				dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(b.length));
				dos.write(b);
			}

			// The data is flushed into baos before toByteArray so that no written bytes are left
			// behind in dos.
			dos.flush();
			return baos.toByteArray();

		} catch (Exception e) {
			Logger.e(TAG, "convertDataToByte()", e);
			return null;
		} finally {
			Utils.closeStream(dos);
			Utils.closeStream(baos);
		}
	}

	public static WaypointExtra convertByteToData(byte[] b) {
		// Empty input gives null, the same result as a failed parse.
		if ((b == null) || (b.length == 0))
			return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bais);
		WaypointExtra web = null;
		try {
			web = new WaypointExtra();

			// A count of zero or less leaves the field null. For example, phone = new String[0] is
			// written as 0 and read back as null.
			int count = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			if (count > 0) {
				web.parametres = new Hashtable<Integer, String>();
				for (int i = 0; i < count; i++) {
					// The key goes through the same int conversion the writer used, so the stored
					// codes come back unchanged.
					Integer key = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
					String value = UtilsIO.readString(dis);
					web.parametres.put(key, value);
				}
			}

			count = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			if (count > 0) {
				web.phone = new String[count];
				for (int i = 0; i < count; i++)
					web.phone[i] = UtilsIO.readString(dis);
			}

			count = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			if (count > 0) {
				web.mail = new String[count];
				for (int i = 0; i < count; i++)
					web.mail[i] = UtilsIO.readString(dis);
			}

			count = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			if (count > 0) {
				web.url = new String[count];
				for (int i = 0; i < count; i++)
					web.url[i] = UtilsIO.readString(dis);
			}

			// The bytes are decoded with BitmapFactory. The image field stays null when the count
			// is zero.
			count = UtilsIO.INT_littleEndian_TO_bigEndian(dis.readInt());
			if (count > 0) {
				byte[] bt = new byte[count];
				dis.read(bt);
				web.image = BitmapFactory.decodeByteArray(bt, 0, bt.length);
			}

		} catch (Exception e) {
			Logger.e(TAG, "convertByteToData()", e);
			return null;
		} finally {
			Utils.closeStream(dis);
			Utils.closeStream(bais);
		}

		return web;
	}
}
