package weltatra.android.smartmaps.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 conversions of text: URL encoding and decoding, and text to bytes.
 */
public class UTF8 {

	private static final String UTF_8 = "UTF-8";

	/**
	 * URL-encodes text as UTF-8 ("a b" gives "a+b").
	 */
	public static String urlUTF8Encode(String text) {
		try {
			return URLEncoder.encode(text, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes URL-encoded UTF-8 text ("a+b%C3%A1" gives "a bá").
	 */
	public static String urlUTF8decode(String text) {
		try {
			return URLDecoder.decode(text, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The UTF-8 bytes of the text.
	 */
	public static byte[] encode(String text) {
		try {
			return text.getBytes(UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
