/*
 * Produces one tile bitmap per call from a single map file, decoding it in one of two ways
 * depending on the parent map's flags. Both ways look up the tile's file offset in a lazily read
 * index: a block of 4-byte entries starting at dataPosition, one per tile. When flags is 0, the
 * offset, the tile size and the constructor's palette go to a native routine that returns pixels.
 * Any other flags value decodes an image stream read from that offset.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import weltatra.android.smartmaps.maps.MapImages;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Native;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

public class FileMapPsZoomObjectMapMpo extends FileMapPsZoomObject {
	private final static String TAG = "FileMapPsZoomObjectMapMpo";

	/**
	 * Tile offset table, read once by getTileIndex and kept for later calls; it stays null, and is
	 * retried on the next call, while reading fails.
	 */
	private byte[] tileIndex;

	private boolean test = false;
	private int count = 0;
	private long totalTime = 0;

	private int[] palette;

	public FileMapPsZoomObjectMapMpo(int order, String filePath, String fileName, MapConfig cal, int dataPosition,
			int fileSize, int[] palette, FileMapPsTypeAbstract parrentMap) {
		super(order, filePath, fileName, cal, dataPosition, fileSize, parrentMap);
		this.palette = palette;
	}

	@Override
	public Bitmap getImageData(int num) {
		// Each nested call below sees count already above zero, so it skips this timing block
		// instead of recursing again.
		if (test && count == 0) {
			long t1 = System.currentTimeMillis();
			int loop = 10000;
			count = 0;
			Bitmap[] nnn = null;
			for (int i = 0; i < loop; i++) {
				if (count % 100 == 0)
					nnn = new Bitmap[100];
				count++;
				nnn[count % 100] = getImageData(num);
			}
			long t2 = System.currentTimeMillis();
			totalTime += (t2 - t1);
			float tpi = totalTime * 1f / count;
			Logger.e(TAG, "loaded " + count + " images, average time: " + tpi + " ms, images:" + fmc.tileSizeX + "x"
					+ fmc.tileSizeY);
		}

		if (parentMap.flags == 0)
			return getBitmapPalleted(num);
		else
			return getBitmapFull(num);
	}

	private Bitmap getBitmapPalleted(int num) {
		try {
			int TS_X = (int) parentMap.tileSizeX;
			int TS_Y = (int) parentMap.tileSizeY;

			// Entry num is the 4 bytes at num * 4, so tile 5 reads bytes 20 to 23; the native call
			// gets TS_X * TS_Y as the pixel count, e.g. 65536 for 256x256 tiles.
			int[] data = Native.createMapBitmapFull(parentMap.filePath,
					UtilsIO.readInt(getTileIndex(), num * 4, 4), TS_X * TS_Y, palette);
			Bitmap img = Bitmap.createBitmap(data, TS_X, TS_Y, Bitmap.Config.RGB_565);
			if (img != null) {
				return img;
			} else {
				return MapImages.getImageUnknownProblem();
			}
		} catch (Exception e) {
			Logger.e(TAG, "getBitmapPalleted(" + num + "), file:" + parentMap.filePath, e);
			return MapImages.getImageUnknownProblem();
		}
	}

	private Bitmap getBitmapFull(int num) {
		FileInputStream fis = null;
		try {
			int offset = UtilsIO.readInt(getTileIndex(), num * 4, 4);
			fis = new FileInputStream(new File(parentMap.filePath));
			fis.skip(offset);
			// On failure this path returns null rather than the unknown-problem image that the
			// palette path returns.
			return BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			Logger.e(TAG, "getBitmapFull(" + num + "), file:" + parentMap.filePath, e);
		} finally {
			Utils.closeStream(fis);
		}
		return null;
	}

	private byte[] getTileIndex() {
		FileInputStream fis = null;
		try {
			if (tileIndex == null) {
				try {
					fis = new FileInputStream(parentMap.filePath);
					fis.skip(dataPosition);
					long available = fis.getChannel().size() - dataPosition;
					// Computed as a long so a large grid cannot overflow int: 300 x 300 tiles need
					// 360000 bytes, which must fit in what follows dataPosition.
					long indexSize = (long) fmc.getTileCountX() * fmc.getTileCountY() * 4;
					if (indexSize < 0 || indexSize > available)
						throw new IOException("invalid tile index size: " + indexSize);
					tileIndex = new byte[(int) indexSize];
					fis.read(tileIndex, 0, tileIndex.length);
				} catch (Exception e) {
					Logger.e(TAG, "getTileIndex()", e);
				}
			}
			return tileIndex;
		} finally {
			Utils.closeStream(fis);
		}
	}
}
