/*
 * Reads and writes little-endian binary values and strings. Readers take a stream or file, fill a
 * byte array and decode it least significant byte first. Writers turn a value into its
 * byte-swapped form and then use DataOutputStream's big-endian writes, so the bytes reach the
 * output little-endian. Read failures give 0 or an empty string instead of an exception.
 */
package weltatra.android.smartmaps.utils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UtilsIO {

	/** Buffer for reading string */
	private static StringBuffer buff = new StringBuffer(100);
	
	private static final String TAG = "UtilsIO";
    
	public static int readInt(RandomAccessFile s) {
		try {
			byte[] by = new byte[4];
			s.read(by);
			return readInt(by, 0, 4);
		} catch (Exception e) {
			return 0;
		}
	}

	public static int readInt(InputStream s, int n) {
		try {
			byte[] by = new byte[n];
			s.read(by);
			return readInt(by, 0, n);
		} catch (Exception e) {
			return 0;
		}
	}

	public static int readInt(byte[] by, int offset, int n) {
		int ret = 0;
		for (int i = 0; i < n; i++) {
		    // Least significant byte first: {0x01, 0x02} gives 0x0201 = 513.
		    ret += (by[offset + i] & 0xff) << (i * 8);
		}
		return ret;
	}

	public static int readBigEndInt(byte[] by, int offset, int n) {
		int ret = 0;
		for (int i = 0; i < n; i++) {
		    // Most significant byte first, with the byte made unsigned: {0x01, 0x02} gives 258.
		    int b = by[offset + i] < 0 ? by[offset + i] + 256 : by[offset + i];
		    ret += b << (8 * (n - i - 1));
		}
		return ret;
	}
	
	public static long readLong(byte[] by, int offset, int n) {
		long ret = 0;
		for (int i = 0; i < n; i++) {
		    try {
		    ret |= ((long) by[offset + i] & 0xff) << (i * 8);
		    } catch (Exception e) {
		    	// Any exception in the loop, such as an index past the array, makes the whole
		    	// result 0.
		    	return 0;
		    }
		}
		return ret;
	}
	
	public static long readLong(RandomAccessFile s) {
		try {
			byte[] by = new byte[8];
			s.read(by);
			return readLong(by, 0, 8);
		} catch (Exception e) {
			return 0;
		}
	}

	public static double readDouble(RandomAccessFile s) {
		try {
			byte[] by = new byte[8];
			s.read(by);
			return readDouble(by, 0, 8);
		} catch (Exception e) {
			return 0;
		}
	}

	public static double readDouble(InputStream s, int n) {
		try {
			byte[] by = new byte[n];
			s.read(by);
			return readDouble(by, 0, n);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static double readDouble(byte[] by, int offset, int n) {
		long ret = 0;
		for (int i = 0; i < n; i++) {
		    ret |= (long)(by[offset + i] & 0xff) << (i * 8);
		}
		return Double.longBitsToDouble(ret);
	}

	public static short readShort(RandomAccessFile di) {
		try {
			byte[] in = new byte[2];
			di.read(in);
			// Little-endian: in[1] is the high byte. The cast to short discards the sign extension
			// of in[1].
			return (short) ( (in[1] << 8) | (in[0] & 0xff));
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static String readMWCHAR(byte[] by, int offset, int n) {
		buff.delete(0, buff.length());
		// Reads 2-byte little-endian units. 0xFFFF units are skipped, which is the filler
		// write128Chars puts after the text.
		for (int i = offset; i < offset + n; i += 2) {
			int intChar = readInt(by, i, 2);
			if (intChar < 0xFFFF)
				buff.append((char) intChar);
		}
		return buff.toString().trim();
	}

	public static String readString(InputStream s) {
		try {
			// A 2-byte little-endian length prefix comes first; the bytes are decoded with the
			// platform's default charset.
			int stringLen = readInt(s, 2);
			if (stringLen == 0)
				return "";
												
			byte[] by = new byte[stringLen];
			s.read(by);			
			return new String(by);
		} catch (Exception e) {
			Logger.e(TAG, "readString(" + s + ")", e);
			return "";
		}
	}

	public static void writeString(DataOutputStream dos, String s) {		
		try {
			if (s == null || s.length() == 0)
				writeInt2(dos, 0);
			else {						
				// The length prefix counts UTF-8 bytes, not characters, and writeInt2 keeps only
				// its low 16 bits.
				byte[] bytes = s.getBytes("utf-8");
				writeInt2(dos, bytes.length);
				dos.write(bytes);
			}
		} catch (Exception e) {
			Logger.e(TAG, "writeString(" + dos + ", " + s + ")", e);
		}
	}
	
	public static void write128Chars(DataOutputStream dos, String s) {
		// Always writes 64 UTF-16 units (128 bytes) little-endian: the text, one 0x0000
		// terminator, then 0xFFFF filler. "ab" gives 2 units, the terminator and 61 filler units.
		// Text longer than 64 characters is cut off.
		for (int i = 0; i < 128; i += 2) {
			try {
				if (i < s.length() * 2) {
					dos.writeShort(SHORT_littleEndian_TO_bigEndian(s.charAt(i / 2)));
				} else if (i == s.length() * 2) {
					dos.write(0);
					dos.write(0);
				} else {
					dos.writeShort(SHORT_littleEndian_TO_bigEndian((char)65535));
				}
			} catch (Exception e) {
				Logger.e(TAG, "write128Chars(" + dos + ", " + s+ ")", e);
				return;
			}
		}
	}
	
	/**
	 * Method for writing int, in 2 bytes.
	 * @param dos DataOutpuStream
	 * @param value int value
	 */
	public static void writeInt2(DataOutputStream dos, int value) {
		try {
			// After the swap, 0x1234 becomes 0x3412, and writeShort emits 0x34 then 0x12.
			dos.writeShort(SHORT_littleEndian_TO_bigEndian(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method for writing int, in 4 bytes.
	 * @param dos DataOutpuStream
	 * @param value int value
	 */
	public static void writeInt4(DataOutputStream dos, int value) {
		try {
			dos.writeInt(INT_littleEndian_TO_bigEndian(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method for writing double, in 8 bytes.
	 * @param dos DataOutpuStream
	 * @param value double value
	 */
	public static void writeDouble8(DataOutputStream dos, double value) {
		try {
			dos.writeLong(reverse(Double.doubleToRawLongBits(value)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method for writing double, in 8 bytes.
	 * @param s RandomAccessFile
	 * @param value double value
	 */
	public static void writeDouble8(RandomAccessFile s, double value) {
		try {
			s.writeLong(reverse(Double.doubleToRawLongBits(value)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static byte [] reverseBuffer(double value) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// array() returns the backing bytes as put, so the result is the value's little-endian
		// byte layout; the BIG_ENDIAN call does not reorder them.
		buffer.order (ByteOrder.LITTLE_ENDIAN).putDouble(value);
		return buffer.order (ByteOrder.BIG_ENDIAN).array();
	}
	
	public static double reverse(double value) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order (ByteOrder.LITTLE_ENDIAN).putDouble(value);
		// Reads the bytes back in the other order, reinterpreting the value byte-swapped. If that
		// pattern is NaN, it is retried with 1E-12 added to the input.
		double returned = buffer.order (ByteOrder.BIG_ENDIAN).getDouble(0);
		if (Double.isNaN(returned)) {
			ByteBuffer buffer_tmp = ByteBuffer.allocate(8);
			
			buffer_tmp.order (ByteOrder.LITTLE_ENDIAN).putDouble(value + 1E-12);
			returned = buffer_tmp.order (ByteOrder.BIG_ENDIAN).getDouble(0);
		}
		return returned;
	}
	
    public static short reverse(short s) {
    	ByteBuffer buffer = ByteBuffer.allocate(2);
    	buffer.order (ByteOrder.LITTLE_ENDIAN).putShort(s);
    	return buffer.order (ByteOrder.BIG_ENDIAN).getShort(0);
    }
    
    public static long reverse(long l) {
    	ByteBuffer buffer = ByteBuffer.allocate(8);
    	buffer.order (ByteOrder.LITTLE_ENDIAN).putLong(l);
    	return buffer.order (ByteOrder.BIG_ENDIAN).getLong(0);
    }
    
    public static int INT_littleEndian_TO_bigEndian(int i) {
    	// The terms do not overlap, so the additions act as bitwise OR. The last term masks after
    	// the shift to drop sign extension. 0x11223344 becomes 0x44332211.
    	return 	((i & 0xff) << 24 )+
    	       	((i & 0xff00) << 8) +
    	        ((i & 0xff0000) >> 8) +
    	        ((i >> 24 ) & 0xff);
    }
    
    public static int SHORT_littleEndian_TO_bigEndian(int i) {
    	// Swaps the two low bytes and ignores the rest: 0x1234 becomes 0x3412.
    	return 	(((i >> 8) & 0xff)) +
    	       	((i << 8) & 0xff00);
	
    }
}
