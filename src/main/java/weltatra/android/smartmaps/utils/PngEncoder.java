package weltatra.android.smartmaps.utils;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Class used to create image.png data
 */
public class PngEncoder {

    /**
     * One stateful checksum object is shared by all calls, so encoding must not run on two threads
     * at once.
     */
    private static CRC32 crc = new CRC32();
    private static byte[] PNG_START_BYTES = new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
    private static byte[] IHDR = new byte[] { 0x49, 0x48, 0x44, 0x52 };
    private static byte[] PLTE = new byte[] { 0x50, 0x4c, 0x54, 0x45 };
    private static byte[] IDAT = new byte[] { 0x49, 0x44, 0x41, 0x54 };
    private static byte[] IEND = new byte[] { 0x49, 0x45, 0x4e, 0x44 };
    
    /**
     * Create byte array with png data info start
     * 
     * @param width
     *            image width
     * @param height
     *            image height
     * @param palette
     *            palette bytes
     * @return png signature with IHDR and PLTE chunks
     */
    public static byte[] createPngStart(int width, int height, byte[] palette) {
	// create header of image
	ByteBuffer header = ByteBuffer.allocate(13);
	header.put(getInt4(width)); // width
	header.put(getInt4(height)); // height
	// With bit depth 8 and the palette type, each pixel is one palette index byte.
	header.put((byte) 8); // bit depth
	header.put((byte) 3); // png type, 2=color, 3=palette(transparency)
	header.put((byte) 0); // always 0
	header.put((byte) 0); // always 0
	header.put((byte) 0); // always 0

	// The sizes are: signature 8, IHDR length and type 8, header 13, CRC 4, PLTE length and type
	// 8, palette, CRC 4. A 768-byte palette gives 813 bytes.
	ByteBuffer result = ByteBuffer.allocate(8 + 8 + header.array().length + 4 + 8 + palette.length + 4);
	// insert png start bytes
	result.put(PNG_START_BYTES);

	// add IHDR
	result.put(getInt4(header.array().length)); // 13
	// The CRC covers the chunk type and data but not the length, so it starts at the type.
	int pos = result.position();
	result.put(IHDR);
	result.put(header.array());
	result.put(getInt4(getCrc(result.array(), pos, result.position())));

	// add PLTE palette
	int length = palette.length;
	result.put(getInt4(length));
	pos = result.position();
	result.put(PLTE);
	// PNG requires the palette length to be a multiple of three, one RGB entry per three bytes.
	result.put(palette);
	result.put(getInt4(getCrc(result.array(), pos, result.position())));

	return result.array();
    }

    /**
     * Create byte array with png end info data
     * 
     * @return IEND chunk bytes
     */
    private static byte[] createPngEnd() {
	// IEND is a zero length, the type and the CRC: 4 + 4 + 4 bytes.
	ByteBuffer end = ByteBuffer.allocate(12);
	end.put(getInt4(0));
	int pos = end.position();
	end.put(IEND);
	end.put(getInt4(getCrc(end.array(), pos, end.position())));

	return end.array();
    }

    /**
     * Finish image .png create
     * 
     * @param start
     *            created start png bytes
     * @param pngData
     *            png data
     * @return complete png bytes
     */
    public static byte[] completeImage(byte[] start, byte[] pngData) {
	byte[] end = createPngEnd();
	// 8 bytes cover the IDAT length and type, and 4 its CRC. pngData is copied as-is, so it must
	// already be the compressed image stream.
	ByteBuffer result = ByteBuffer.allocate(start.length + 8 + pngData.length + 4 + end.length);

	// write start
	result.put(start);

	// write idat data
	result.put(getInt4(pngData.length));
	int pos = result.position();
	result.put(IDAT);
	result.put(pngData);
	result.put(getInt4(getCrc(result.array(), pos, result.position())));

	// write end
	result.put(end);

	return result.array();
    }

    /**
     * Calculate crc for given bytes
     * 
     * @param data
     * @param startPos
     *            first byte included
     * @param endPos
     *            first byte excluded
     * @return crc value
     */
    private static int getCrc(byte[] data, int startPos, int endPos) {
	crc.reset();
	crc.update(data, startPos, endPos - startPos);
	// getValue holds the unsigned 32-bit CRC in a long. The cast keeps those same 32 bits.
	return (int) crc.getValue();
    }

    private static byte[] getInt4(int data) {
	// Writes big-endian, the order PNG uses for lengths and CRCs: 13 becomes 00 00 00 0D.
	return new byte[] { (byte) ((data >> 24) & 0xFF), (byte) ((data >> 16) & 0xFF), (byte) ((data >> 8) & 0xFF),
		(byte) (data & 0xFF) };
    }
}
