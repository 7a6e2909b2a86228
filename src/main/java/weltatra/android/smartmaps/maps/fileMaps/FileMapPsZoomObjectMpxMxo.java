/*
 * Decodes PNG tiles from a file that stores one shared PNG header, then a tile offset table, then
 * a short body for each tile. The first getImageData call runs initializeObject, which reads a
 * 4-byte header length, the header bytes and the 4-byte-per-tile index. Each call then seeks to
 * the tile's offset, reads a 2-byte body length and that many bytes, and puts the shared header in
 * front of them before decoding. Failures yield the unknown-problem image.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

import weltatra.android.smartmaps.maps.MapImages;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

public class FileMapPsZoomObjectMpxMxo extends FileMapPsZoomObject {

	private final static String TAG = "FileMapPsZoomObjectMpx";

	private byte[] tileIndex;
	private byte[] pngHeader;

	public FileMapPsZoomObjectMpxMxo(int order, String filePath, String fileName, MapConfig cal, int dataPosition,
			int fileSize, FileMapPsTypeAbstract parrentMap) {
		super(order, filePath, fileName, cal, dataPosition, fileSize, parrentMap);
	}

	@Override
	public Bitmap getImageData(int num) {
		FileInputStream fis = null;
		try {
			if (tileIndex == null)
				initializeObject();

			int position = UtilsIO.readInt(tileIndex, num * 4, 4);
			fis = new FileInputStream(parentMap.filePath);
			// At the offset sit a 2-byte length and then the body; with a 100-byte header and a
			// 900-byte body the decoder gets a 1000-byte array.
			fis.skip(position);

			int pngSize = UtilsIO.readInt(fis, 2);
			byte[] data = new byte[pngSize + pngHeader.length];
			System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
			fis.read(data, pngHeader.length, pngSize);

			Bitmap img = null;
			try {
				// An out-of-memory error is swallowed and leaves img null, which becomes the
				// placeholder below.
				img = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError err) {
			}
			if (img != null)
				return img;
			else
				return MapImages.getImageUnknownProblem();
		} catch (Exception e) {
			Logger.e(TAG, "getImageData(" + num + ")", e);
			return MapImages.getImageUnknownProblem();
		} finally {
			Utils.closeStream(fis);
		}
	}

	private void initializeObject() {
		FileInputStream fis = null;
		try {
			try {
				fis = new FileInputStream(parentMap.filePath);
				byte[] buffer = new byte[256];
				fis.skip(dataPosition);
				fis.read(buffer, 0, 4);
				int pngHeaderSize = UtilsIO.readInt(buffer, 0, 4);
				// Bytes left after dataPosition and the 4-byte length field; the header, and after
				// it the index, must each fit in what remains.
				long available = fis.getChannel().size() - dataPosition - 4;
				if (pngHeaderSize < 0 || pngHeaderSize > available)
					throw new IOException("invalid PNG header size: " + pngHeaderSize);
				pngHeader = new byte[pngHeaderSize];
				fis.read(pngHeader, 0, pngHeaderSize);

				long indexSize = (long) fmc.getTileCountX() * fmc.getTileCountY() * 4;
				if (indexSize < 0 || indexSize > available - pngHeaderSize)
					throw new IOException("invalid tile index size: " + indexSize);
				tileIndex = new byte[(int) indexSize];
				fis.read(tileIndex, 0, tileIndex.length);

			} catch (Exception e) {
				Logger.e(TAG, "initializeObject()", e);
			}
		} finally {
			Utils.closeStream(fis);
		}
	}
}
