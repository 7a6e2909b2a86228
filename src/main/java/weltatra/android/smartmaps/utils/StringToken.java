/*
 * Splits strings on a set of single-character delimiters, plus a helper that returns the trimmed
 * tokens as a list. The tokenizer keeps a cursor into the string: hasMoreTokens and countTokens
 * only scan ahead from it, while nextToken moves it past the token returned.
 */
package weltatra.android.smartmaps.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringToken implements Enumeration<Object> {
	
	/**
	 * A space is put before each delimiter so that adjacent delimiters still yield a token, which
	 * trims to empty. For example, "a,,b" gives [a, "", b] and ",a" gives ["", a], but "a," gives
	 * only [a].
	 */
	public static ArrayList<String> parse(String data, String split) {
		ArrayList<String> result = new ArrayList<String>();
		data = data.replace(split, " " + split);
		StringToken st = new StringToken(data, split);
		while (st.hasMoreTokens()) {
			result.add(st.nextToken().trim());
		}
		return result;
	}
	
	private String str;
	private String delimiters;
	/**
	 * Index of the next character to scan; only nextToken moves it.
	 */
	private int currentPosition;

	/**
	 * A null string throws at once; a null delimiter set only fails on the first scan.
	 */
	public StringToken(String str, String delim) {
		if (str == null)
			throw new NullPointerException();
		this.str = str;
		delimiters = delim;
		currentPosition = 0;
	}

	/**
	 * Counts runs of non-delimiters from the cursor without moving it; for example, "a,,b" with
	 * "," counts 2.
	 */
	public int countTokens() {
		int count = 0;
		boolean inToken = false;
		int length = str.length();
		for (int currpos = currentPosition; currpos < length; currpos++) {
			if (delimiters.indexOf(str.charAt(currpos), 0) >= 0) {
				if (inToken) {
					count++;
					inToken = false;
				}
			} else {
				inToken = true;
			}
		}

		return inToken ? count + 1 : count;
	}

	public boolean hasMoreTokens() {
		if (delimiters == null)
			throw new NullPointerException();

		int length = str.length();
		for (int i = currentPosition; i < length; i++) {
			if (delimiters.indexOf(str.charAt(i), 0) == -1) {
				return true;
			}
		}

		return false;
	}

	public Object nextElement() {
		return nextToken();
	}

	/**
	 * Skips delimiters, returns the longest following run of non-delimiters and leaves the cursor
	 * on the delimiter after it; throws NoSuchElementException when only delimiters remain.
	 */
	public String nextToken() {

		if (delimiters == null)
			throw new NullPointerException();

		int length = str.length();
		int start = currentPosition;
		if (start < length) {
			// skip leading delimiters
			while (start < length && delimiters.indexOf(str.charAt(start), 0) >= 0) {
				start++;
			}
			currentPosition = start;

			if (start < length) {
				// A do-while is used because the character at start is already known not to be a
				// delimiter.
				do {
					currentPosition++;
				} while (currentPosition < length && delimiters.indexOf(str.charAt(currentPosition), 0) < 0);
				return str.substring(start, currentPosition);
			}
		}

		throw new NoSuchElementException();
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

}
