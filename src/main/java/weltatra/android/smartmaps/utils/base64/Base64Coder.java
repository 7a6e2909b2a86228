package weltatra.android.smartmaps.utils.base64;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public class Base64Coder {

	/**
	 * Encodes all bytes.
	 */
	public static char[] encode(byte[] data) {
		return encode(data, data.length);
	}

	/**
	 * Encodes the first length bytes.
	 */
	public static char[] encode(byte[] data, int length) {
		return new String(Base64.encode(data, 0, length, Base64.NO_WRAP)).toCharArray();
	}

	/**
	 * Decodes Base64 text; line breaks and spaces are skipped.
	 * 
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
