/*
 * Derives short device identifiers and uses them to encode data. initialize hashes the system
 * serial number (or the telephony device ID), the FAT volume ID of the storage root and the SIM
 * serial, then caches the first eight characters of each in a static field. The getters run
 * initialize only while their field is null. encodeImage XORs the start of a byte array with the
 * storage-based ID, and getIdEncoded XORs an ID with a date-based key before applying Base64 and
 * URL encoding.
 */
package weltatra.android.smartmaps.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import weltatra.android.smartmaps.utils.base64.Base64Coder;

public class Coder {
	
	private static final String TAG = "Coder";
	
	private static String mSdCardID = null;
	private static String mAndroidID = null;
	private static String mSimID = null;
	
	/**
	 * XOR key for encodeImage, read once from the storage ID and then reused, so a later change of
	 * storage is not picked up.
	 */
	private static byte[] notEncodedByte = null;
	
	/**
	 * code in form (encoded ^ key = data) and (data ^ key = encoded)
	 */
	public static byte[] encodeImage(byte[] data) {
		try {
			if (notEncodedByte == null)
				notEncodedByte = UTF8.urlUTF8decode(getSdCardId()).getBytes();
			if (notEncodedByte == null || data == null || data.length < notEncodedByte.length)
				return null;

			// Changes the caller's array in place and returns that same array; only the first
			// key-length bytes change, so with an 8-byte key and 100 bytes of data, bytes 0–7 are
			// flipped and bytes 8–99 are left as they were. Running the method twice restores the
			// original bytes.
			for (int i = 0, length = notEncodedByte.length; i < length; i++)
				data[i] ^= notEncodedByte[i];
			return data;
		} catch (Exception e) {
			Logger.e(TAG, "codeImageData(" + (data != null ? Integer.toString(data.length) : "null") + ")", e);
			return null;
		}
	}
	
	/**
	 * Each block runs only for a field that is still null, so a getter for one ID also fills in
	 * any other ID that is still missing.
	 */
	private static void initialize(Context context, String root) {
		/////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////////// COLLECT INFO ABOUT DEVICE //////////////////////////////////
		if (mAndroidID == null) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String androidId, serial = null;
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// Any reflection failure is ignored and leaves serial null, so the telephony device ID
			// below is used instead.
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serial = (String) get.invoke(c, "ro.serialno");
			} catch (Exception e) {
			}
			if (serial == null || serial.equals(""))
				serial = tm.getDeviceId();
			if (serial == null) mAndroidID = null;
			else mAndroidID = String.valueOf(serial);
			
			mAndroidID = Utils.hashString(mAndroidID);
			// fixId keeps the first eight characters, or yields an empty string for null or
			// shorter input, so mAndroidID is non-null after this block and is never recomputed.
			mAndroidID = fixId(mAndroidID);
		}
        
		if (mSdCardID == null) {
			try {
				String id = String.valueOf(Native.getFatVolumeId(root));
				// A volume ID of -1 is treated as having no ID and is handled like a null one; an
				// exception in this block leaves mSdCardID null, so a later getter call tries
				// again.
				if ("-1".equals(id)) mSdCardID = null;
				else mSdCardID = String.valueOf(id);
				
				mSdCardID = Utils.hashString(mSdCardID);
				mSdCardID = fixId(mSdCardID);
			} catch(Exception ex) {
				Logger.e(TAG, "chyba detekce sd karty", ex);
			}
		}
		
		if (mSimID == null) {
			try {
				mSimID = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
				
				mSimID = Utils.hashString(mSimID);
				mSimID = fixId(mSimID);
			} catch(Exception ex) {
				Logger.e(TAG, "chyba detekce ID SIM karty", ex);
			}
		}
	}
	
	/**
	 * True for every SIM state except SIM_STATE_UNKNOWN; it needs registerApp to have run, because
	 * it calls getSystemService on A.getApp().
	 */
	public static boolean isDeviceWithSim() {
		return ((TelephonyManager)A.getApp().getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
	}
	
	private static String fixId(String id) {
		return id != null && id.length() >= 8 ? id.substring(0, 8) : "";
	}
	
	// finds the present date and creates it value for example '16062009',
	// makes bitwise XOR between encoded String and this value
	public static String getIdEncoded(String id) {
		final String SPLITER = " ";
		// Date.toString has the form EEE MMM dd HH:mm:ss zzz yyyy, so tokens 1, 2 and 5 are the
		// month name, the day and the year.
		StringTokenizer stringTokenizer = new StringTokenizer(new Date().toString(), SPLITER);
		Vector<String> arr = new Vector<String>();
		while (stringTokenizer.hasMoreTokens())
			arr.add(stringTokenizer.nextToken());
		
		String day = Utils.addZerosBefore(arr.elementAt(2), 2);
		String month = Utils.addZerosBefore(String.valueOf(Utils.getNumericMonth(arr.elementAt(1)) + 1), 2);
		String year = arr.elementAt(5);
		String value = day + month + year;
		
        // urlDecode instance ID and save it as bytes 
        byte[] sidBytes = UTF8.urlUTF8decode(id).getBytes();
		// create byte array to hold the result
        byte[] encBytes = new byte[sidBytes.length];
		// get the bytes from value and performs encode of id. use mod to loop over key.
        byte[] keyBytes = value.getBytes();
        // With a four-digit year the key is eight bytes long and repeats, so ID byte 9 is XORed
        // with key byte 1 (9 % 8). The key changes daily, so the same ID encodes differently from
        // one day to the next.
        for (int i = 0; i < sidBytes.length; i++) {
         	encBytes[i] = (byte) (sidBytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        // base64 the encoded bytes and urlEncode the String and return the result.
        String base64enc = new String(Base64Coder.encode(encBytes));
        return UTF8.urlUTF8Encode(base64enc);
	}
	
	public static String getSimId() {
		return getSimId(A.getApp());
	}
	
	public static String getSdCardId() {
		return getSdCardId(A.getApp(), FileSystem.ROOT);
	}
	
	public static String getAndroidID() {
		return getAndroidID(A.getApp());
	}
	
	/**
	 * The arguments matter only while the ID is missing; once it is cached, every call returns the
	 * stored value.
	 */
	public static String getSdCardId(Context context, String root) {
		if (mSdCardID == null)
			initialize(context, root);
		return mSdCardID;
	}
	
	public static String getSimId(Context context) {
		if (mSimID == null)
			initialize(context, FileSystem.ROOT);
		return mSimID;
	}
	
	public static String getAndroidID(Context context) {
		if (mAndroidID == null)
			initialize(context, FileSystem.ROOT);
		return mAndroidID;
	}
}
