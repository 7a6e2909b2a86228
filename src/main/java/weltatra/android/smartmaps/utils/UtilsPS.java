/*
 * Decides which purchased products are active on this device by decrypting licence files kept
 * through UtilsFile. The constructor, and any activation reply that stores a new chunk, rebuild
 * the static serial list from the first licence file found, in the order SIM, SD card, Android id.
 * Only chunks whose decrypted text begins with that device's id are kept. The isXxxActivated
 * queries read that list, so an instance must have been constructed before they are called.
 * Activation requests are built as form posts, and decryption is a modular exponentiation with
 * static key values, serialized on one shared lock.
 */
package weltatra.android.smartmaps.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.MainAfterStart;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.ActivationScreen;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.settings.Loc;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class UtilsPS {

	/** Tag for logger */
	private static final String TAG = "UtilsPS";
	/** RSA public key modulus, least significant byte first (set to the licence key modulus) */
	private static final int[] RSA_PUBLIC_MODULUS = { 0 };
	/**
	 * Public exponent in the same least-significant-byte-first layout as the modulus; entry i is
	 * weighted by 256 to the power i when the BigInteger is built.
	 */
	private static final int[] RSA_PUBLIC_EXPONENT = { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };
	/**
	 * Both key values are computed once at class load and only read afterwards, by decrypt and
	 * decrypt02.
	 */
	private static BigInteger modulus = createBigIntFromMeldasFuckingArr(RSA_PUBLIC_MODULUS);
	private static BigInteger exponent = createBigIntFromMeldasFuckingArr(RSA_PUBLIC_EXPONENT);
	/**
	 * Shared monitor that serializes every call of decrypt and decrypt02.
	 */
	private static Object mLock = new Object();
	/** array of all purchased serial numbers */
	private static ArrayList<Integer> serials;
	/** Activation xml file services */
	public File activationXmlFile = UtilsFile.getFile("/activation.xml");

	private ArrayList<String> products;

	public ArrayList<String> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<String> products) {
		this.products = products;
	}

	/***********************************************************************************************************
	 * class handler functions *
	 ***********************************************************************************************************/

	public UtilsPS() {
		// The serial list is static, so constructing any instance replaces the serials seen by
		// every other instance.
		createActiveSerials();
	}

	public static boolean isLicencedToSim() {
		return getLicenceSim().exists();
	}

	public static boolean isLicencedToSDCard() {
		return getLicenceSDCard().exists();
	}

	public static boolean isLicencedToAndroid() {
		return getLicenceAndroid().exists();
	}

	public static boolean isLicencedToInfoBox() {
		return getLicenceInfoBox().exists();
	}

	/**
	 * The info-box licence is not counted here; only the three device-bound licence files make
	 * this true.
	 */
	public static boolean isLicenced() {
		return isLicencedToSim() || isLicencedToSDCard() || isLicencedToAndroid();
	}

	public static File getLicenceSim() {
		return UtilsFile.getFile("/licence.pll");
	}

	public static File getLicenceSDCard() {
		return UtilsFile.getFile("/licence1.pll");
	}

	public static File getLicenceAndroid() {
		return UtilsFile.getFile("/licence2.pll");
	}

	public static File getLicenceInfoBox() {
		return UtilsFile.getFile("/licence99.pll");
	}

	/***********************************************************************************************************
	 * activation file service *
	 ***********************************************************************************************************/

	/**
	 * Test if exists activation xml file.<br>
	 * If true, ask whether to activate it.
	 * 
	 * @return true if the file exists
	 */
	public boolean testActivationXmlFile() {
		// Returns true when the dialog is shown, so the caller knows the next step is left to the
		// dialog: Yes opens ActivationScreen, No runs MainAfterStart.afterStartAction().
		if (activationXmlFile.exists()) {
			new AlertDialog.Builder(A.getMain()).setTitle(Loc.get(R.string.question)).setMessage(Loc.get(R.string.qei_activate_by_file))
					.setPositiveButton(Loc.get(R.string.yes), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(A.getMain(), ActivationScreen.class);
							A.getMain().startActivity(intent);
						}
					}).setNegativeButton(Loc.get(R.string.no), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainAfterStart.afterStartAction();
						}
					}).show();
			return true;
		}
		return false;
	}

	/***********************************************************************************************************
	 * activation system main methods *
	 ***********************************************************************************************************/

	/**
	 * Get if a map was purchased by user
	 */
	public boolean isMapActivated(FileMapPsTypeAbstract fmpta) {

		// return true if test mode
		if (!Const.STATE_RELEASE)
			return true;

		// A map id of -2 counts as activated without any serial; otherwise one of the map's
		// serials found in the purchased list is enough.
		if (fmpta.getMapID() == -2)
			return true;
		ArrayList<Integer> mapSerialNumbers = fmpta.getMapSerialNumbers();
		for (int i = 0; i < mapSerialNumbers.size(); i++)
			if (serials.contains(mapSerialNumbers.get(i)))
				return true;
		return false;
	}

	public boolean isAeroActivated() {
		// Any one serial from the consecutive range 40962 to 40969 unlocks this feature.
		return serials.contains(40962) || serials.contains(40963) || serials.contains(40964) || serials.contains(40965) || serials.contains(40966)
				|| serials.contains(40967) || serials.contains(40968) || serials.contains(40969);
	}

	public boolean isOsmMapsActivated() {
		return serials.contains(41216);
	}

	/**
	 * Return flag if the navigator has been purchased
	 * 
	 * @return
	 */
	public boolean isNavigatorActivated() {

		// return true if test mode
		if (!Const.STATE_RELEASE)
			return true;

		// Any purchased serial from 0xF000 to 0xFFFF (61440 to 65535) enables the navigator.
		for (int i = 0; i < serials.size(); i++)
			if (serials.get(i) >= 0xF000 && serials.get(i) <= 0xFFFF)
				return true;
		return false;
	}

	public boolean isAnyMapBuyed() {
		return serials.size() > 0;
	}

	public byte[] getSerialsBytesForPcm() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Output is a big-endian int count followed by that many ints; an odd count is raised by
		// one and the last serial repeated, e.g. [5, 7, 9] gives 4, 5, 7, 9, 9, and an empty list
		// gives only the count 0.
		int size = serials.size();
		
		// pad to an even count by repeating the last value
		if (size % 2 == 1)
			size++;
		
		dos.writeInt(size);
		for (int i = 0; i < size; i++)
			if (i < serials.size())
				dos.writeInt(serials.get(i));
			else
				dos.writeInt(serials.get(serials.size() - 1));
		return baos.toByteArray();
	}

	/**
	 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex digits;
	 * toString(16) drops leading zeros, so a digest starting with byte 0x0a gives 31 digits and
	 * one '0' is prepended. Null is returned only if MD5 is unavailable.
	 */
	public static String getMd5Hash(String value) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(value.getBytes());
			BigInteger big = new BigInteger(1, hash);
			String text = big.toString(16);
			while (text.length() < 32)
				text = "0" + text;
			return text;
		} catch (NoSuchAlgorithmException nn) {
			Logger.e(TAG, "getMd5Hash()", nn);
		}
		return null;
	}

	/**
	 * Create activation request
	 * 
	 * @return
	 */
	public HttpPost createNewActivationRequest(boolean register, String username, String password, String totalPrice, ArrayList<String> serials,
			Hashtable<String, String> otherData) {

		HttpPost httppost = new HttpPost("https://www.maps-vendor.example/activation/activation.php");
		try {
			// With an empty serial list the post is returned with no form body at all.
			if (serials.size() > 0) {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("register", register ? "1" : "0"));
				nameValuePairs.add(new BasicNameValuePair("usr_login", username));
				nameValuePairs.add(new BasicNameValuePair("usr_password", password));
				// Serials are joined with commas and no trailing separator, e.g. [A, B, C] gives
				// "A,B,C".
				String serialString = "";
				for (int i = 0; i < serials.size(); i++) {
					serialString += serials.get(i);
					if (i < serials.size() - 1)
						serialString += ",";
				}
				nameValuePairs.add(new BasicNameValuePair("ser_serial", serialString));
				// The totalPrice argument is sent under the key ser_device.
				nameValuePairs.add(new BasicNameValuePair("ser_device", totalPrice));
				// Extra fields follow the fixed ones in the hashtable's enumeration order.
				if (otherData != null) {
					Enumeration<String> e = otherData.keys();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						nameValuePairs.add(new BasicNameValuePair(key, otherData.get(key)));
					}
				}
				nameValuePairs.add(new BasicNameValuePair("usr_send_mail", "1"));
				// The body is URL-encoded as UTF-8; if that encoding fails the error is only
				// logged and the post is returned without a body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e(TAG, "createNewActivationRequest(" + register + ", " + username + ", ***)", e);
		}

		return httppost;
	}

	/**
	 * Response from server, contains some 128byte chunks of crypted user licence
	 * 
	 * @param result
	 * @return true if the response data were valid
	 */
	public boolean reciveActivationRequest(byte[] result, File file) {
		// A reply is accepted only if it is non-empty, a whole number of 128-byte chunks and
		// contains no space, e.g. 256 bytes pass as two chunks while 200 bytes return false
		// without touching the file.
		try {

			// check if result data is valid
			if (result.length == 0 || (result.length % 128) != 0 || new String(result).indexOf(" ") != -1)
				return false;

			// One reused buffer holds the current chunk; its backing array is what gets decrypted,
			// compared with the file and appended.
			ByteBuffer byteBuffer = ByteBuffer.allocate(128);
			boolean someIsBought = false;
			for (int i = 0; i < result.length; i += 128) {
				byteBuffer.clear();
				byteBuffer.put(result, i, 128);
				byte[] dcBytes = null;
				// decrypt returns null for a chunk that is not valid hex, so such a chunk is
				// skipped while the rest of the reply is still processed.
				if ((dcBytes = decrypt(byteBuffer.array())) != null && dcBytes.length > 0) {
					// data correct decrypted

					// check, if data is not already in file
					byte[] actPl = new byte[0];
					// The file is reread for every chunk, so chunks appended earlier in the same
					// reply are also found as duplicates.
					if (file.exists())
						actPl = FileSystem.loadBytes(file);

					boolean isInFile = false;
					if (actPl.length > 0) {
						// file has some size
						for (int j = 0; j < actPl.length; j += 128) {
							// create plChunk
							byte[] plChunk = new byte[128];
							for (int k = 0; k < 128; k++)
								plChunk[k] = actPl[j + k];
							// check data in file
							if (new String(plChunk).equals(new String(byteBuffer.array()))) {
								isInFile = true;
								break;
							}
						}
					}

					if (!isInFile) {
						// data is NOT in file
						someIsBought = true; // purchase is confirmed
						// The whole file is rewritten as its old content followed by the new
						// chunk.
						ByteBuffer bb = ByteBuffer.allocate(actPl.length + byteBuffer.array().length);
						bb.put(actPl);
						bb.put(byteBuffer.array());
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bb.array());
						fos.close();
					}
				}
			}

			// Serials are rebuilt only when a chunk was added; true is returned even when every
			// chunk was already stored or failed to decrypt.
			if (someIsBought)
				createActiveSerials();

			return true;

		} catch (Exception ex) {
			Logger.e(TAG, "reciveActivationRequest(" + new String(result) + ")", ex);
			return false;
		}
	}

	/**
	 * Uses the same SIM, SD card, Android id priority as createActiveSerials; with no licence file
	 * nothing happens, and a null or empty id for the licence found leads to
	 * FileMapPsManager.deleteConfigFile().
	 */
	public static void checkLicenceFile() {
		String id = null;
		if (isLicencedToSim())
			id = Coder.getSimId();
		else if (isLicencedToSDCard())
			id = Coder.getSdCardId();
		else if (isLicencedToAndroid())
			id = Coder.getAndroidID();
		else
			return;

		// delete file if id is empty
		if (id == null || id.length() <= 0)
			FileMapPsManager.deleteConfigFile();
	}

	/***********************************************************************************************************
	 * private class methods *
	 ***********************************************************************************************************/

	private void createActiveSerials() {
		// The list is replaced before anything can fail, so after an error it is empty or partly
		// filled, not the previous one.
		serials = new ArrayList<Integer>();
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(128);
			String id = null;
			byte[] licence = null;
			// find out what licence is on the device
			if (isLicencedToSim()) {
				// ###############################
				// #### SIMCARD ##################
				// ###############################
				id = Coder.getSimId();
				licence = FileSystem.loadBytes(getLicenceSim());
			} else if (isLicencedToSDCard()) {
				// ###############################
				// #### SD CARD ##################
				// ###############################
				id = Coder.getSdCardId();
				licence = FileSystem.loadBytes(getLicenceSDCard());
			} else if (isLicencedToAndroid()) {
				// ###############################
				// #### ANDROID ID ###############
				// ###############################
				id = Coder.getAndroidID();
				licence = FileSystem.loadBytes(getLicenceAndroid());
			}

			// decrypt licence chunks and collect serials matching this device id
			if (id != null && id.length() > 0 && licence != null && licence.length > 0) {
				byte[] decrypt;
				ByteBuffer byteBuffer1 = ByteBuffer.allocate(licence.length);
				// Each chunk decrypts to hex text whose characters 0 to 7 are compared with the
				// device id and whose characters 12 to 15 are a hex serial, e.g. "00f1" there
				// gives serial 241.
				for (int i = 0; i < licence.length; i += 128) {
					byteBuffer.clear();
					byteBuffer.put(licence, i, 128);
					decrypt = decrypt(byteBuffer.array());
					String secret_id = new String(decrypt, 0, 8);
					int serial = Integer.parseInt(new String(decrypt, 12, 4), 16);

					// Chunks issued for another id are ignored, and a serial appearing in several
					// chunks is added once.
					if (secret_id.equalsIgnoreCase(id)) {
						if (!serials.contains(new Integer(serial)))
							serials.add(new Integer(serial));

						byteBuffer1.put(byteBuffer.array());
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "createActiveSerials()", e);
		}
	}

	/**
	 * Reads the array as base-256 digits, least significant first, e.g. {2, 1} gives 2 + 1 * 256 =
	 * 258; an empty array gives 0.
	 */
	private static BigInteger createBigIntFromMeldasFuckingArr(int[] arr) {
		BigInteger integer = BigInteger.valueOf(0);
		BigInteger mul = BigInteger.valueOf(1);
		BigInteger x256 = BigInteger.valueOf(256);
		for (int i = 0; i < arr.length; i++) {
			BigInteger integer1 = BigInteger.valueOf(arr[i]);
			integer1 = integer1.multiply(mul);
			integer = integer.add(integer1);
			mul = mul.multiply(x256);
		}
		return integer;
	}

	/**
	 * Reads the chunk as hex text reordered by mirrorString, raises it to exponent modulo modulus
	 * and returns the result as hex characters left-padded to at least 16 digits; any failure,
	 * such as non-hex input, is logged and yields null.
	 */
	public static byte[] decrypt(byte[] chunk) {
		synchronized (mLock) {
			try {
				String dataStr = new String(chunk);
				dataStr = mirrorString(dataStr);
				BigInteger prepared = new BigInteger(dataStr, 16);
				BigInteger out = prepared.modPow(exponent, modulus);
				String outHex = out.toString(16);
				while (outHex.length() < 16)
					outHex = "0" + outHex;
				return outHex.getBytes();
			} catch (Exception ex) {
				Logger.e(TAG, "decrypt(" + new String(chunk) + "), e:" + ex.toString());
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Performs the same steps with the same key and lock as decrypt.
	 */
	public static byte[] decrypt02(byte[] chunk) {
		synchronized (mLock) {
			try {
				String dataStr = new String(chunk);
				dataStr = mirrorString(dataStr);
				BigInteger prepared = new BigInteger(dataStr, 16);
				BigInteger out = prepared.modPow(exponent, modulus);
				String outHex = out.toString(16);
				while (outHex.length() < 16)
					outHex = "0" + outHex;
				return outHex.getBytes();
			} catch (Exception ex) {
				Logger.e(TAG, "decrypt(" + new String(chunk) + "), e:" + ex.toString());
				ex.printStackTrace();
				return null;
			}
		}
	}

	private static void switchValue(byte[] data, int pos1, int pos2) {
		byte b1 = data[pos1];
		byte b2 = data[pos2];
		data[pos1] = b2;
		data[pos2] = b1;
	}

	/**
	 * For even-length input, reverses the order of two-character pairs, e.g. "a1b2c3d4" becomes
	 * "d4c3b2a1"; each pass swaps one pair from each end, hence length / 4 passes.
	 */
	private static String mirrorString(String str) {
		byte[] data = str.getBytes();

		int index2 = data.length;
		for (int i = 0; i < data.length / 4; i++) {
			switchValue(data, i * 2, index2 - (i * 2) - 2);
			switchValue(data, (i * 2) + 1, index2 - (i * 2) - 1);
		}

		return new String(data);
	}

	public static String onlineId;

	/**
	 * The first non-empty id among SIM, SD card and Android id is cached in the public field; if
	 * all are empty, the empty string is cached and no id is looked up again.
	 */
	public static String getOnlineId() {
		if (onlineId == null) {
			if (Coder.getSimId().length() > 0)
				onlineId = Coder.getSimId();
			else if (Coder.getSdCardId().length() > 0)
				onlineId = Coder.getSdCardId();
			else if (Coder.getAndroidID().length() > 0)
				onlineId = Coder.getAndroidID();
			else
				onlineId = "";
		}
		return onlineId;
	}

	public void registerOnlineMaps() {

		// Sends a GET with the online id as the ident parameter; a missing or empty reply is
		// ignored, otherwise it is lowercased and split at semicolons.
		HttpRequest httpRequest = new HttpRequest(0, new HttpGet("http://online.maps-vendor.example/registerFree.php?ident=" + getOnlineId()),
				new HttpReceiver() {
					@Override
					public void receiveData(HttpRequest httpRequest) {
						if (httpRequest.getResponseData() == null || httpRequest.getResponseData().length == 0)
							return;
						try {
							String result = new String(httpRequest.getResponseData()).toLowerCase();

							ArrayList<String> countries = new ArrayList<String>();
							StringTokenizer token = new StringTokenizer(result, ";");
							while (token.hasMoreTokens())
								countries.add(token.nextToken());
						} catch (Exception ex) {
							Logger.e(TAG, "registerOnlineMaps() - problem during download");
						}
					}
				});
		new HttpConnection().executeHttpRequest(httpRequest);
	}

	public static int allOnlineMapDays = -2;

	/**
	 * Each input serial must have at least 12 characters, and the part from index 12 on is looked
	 * up in the asset serials.txt. Entries listed before it on a matching comma-separated line are
	 * removed from the list, e.g. line "A,B,C" with serials 000000000000C and 000000000000A leaves
	 * only 000000000000C.
	 */
	public static ArrayList<String> refreshOldSerials(ArrayList<String> serials) {
		ArrayList<String> list = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			for (int j = 0; j < serials.size(); j++) {
				// The asset is reopened for each serial so every scan starts at its first line.
				reader = new BufferedReader(new InputStreamReader(A.getMain().getAssets().open("serials.txt")));
				String originalLine = reader.readLine();
				boolean isSerialFound = false;
				while (originalLine != null) {
					// serials listed on the line before the current one are replaced by it;
					// after each removal the scan starts again from the beginning
					if (originalLine.contains(serials.get(j).substring(12)))
						for (int k = 0; k < originalLine.split(",").length; k++) {
							if (originalLine.split(",")[k].equals(serials.get(j).substring(12)))
								break;
							if (serials.remove("000000000000" + originalLine.split(",")[k])) {
								isSerialFound = true;
								break;
							}
						}
					if (isSerialFound) {
						// Removing an entry shifts later indices, so j becomes -1 and the outer
						// loop restarts from the first serial after the increment.
						j = -1;
						break;
					} else
						originalLine = reader.readLine();
				}
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// The caller's list has been shrunk in place; a copy without null entries is returned.
		for (int i = 0; i < serials.size(); i++) {
			if (serials.get(i) != null)
				list.add(serials.get(i));
		}
		return list;
	}
}
