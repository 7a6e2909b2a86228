/*
 * Indexes an image container file. parseFile reads a magic number, a version and an entry count,
 * then 12-byte entries holding an id and an offset. Each image's length comes from the next
 * entry's offset, or from the file length for the last entry. getImage finds an entry by id,
 * reopens the file, reads that slice and decodes it with BitmapFactory. The bytes are used exactly
 * as stored.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsIO;

public class FilePop {

    private static final String TAG = "FilePop";

	private Vector<PopImage> images;
	private int version;
	private String filePath;

	public FilePop() {
		images = new Vector<PopImage>();
	}

	public FilePop(File popFile) {
		this();
		filePath = popFile.getAbsolutePath();
		parseFile(popFile);
	}

	private void parseFile(File popFile) {
		BufferedInputStream fIn = null;
		try {
			if (popFile.exists()) {
				fIn = new BufferedInputStream(new FileInputStream(popFile));

				byte[] buf = new byte[1024];
				fIn.read(buf, 0, 4);
				// A wrong magic number leaves images empty, so getImage always returns null.
				if (UtilsIO.readInt(buf, 0, 4) != 0x504F5050) { // magic code
					return;
				}

				fIn.read(buf, 0, 8);
				version = UtilsIO.readInt(buf, 0, 4);
				int cType = UtilsIO.readInt(buf, 4, 4);
				// every image entry takes 12 bytes of the file
				if (cType > popFile.length() / 12) {
					return;
				}
				int id;
				int ofset;
				PopImage image;
				for (int i = 0; i < cType; i++) {
					fIn.read(buf, 0, 12);
					id = UtilsIO.readInt(buf, 0, 8);
					ofset = UtilsIO.readInt(buf, 8, 4);
					image = new PopImage(id, ofset);
					if (i > 0) {
						// Lengths assume entries are ordered by offset. Offsets 100 and 300 in a
						// 500-byte file give lengths 200 and 200. An out-of-order pair gives a
						// negative length, which getImage rejects.
						images.get(i - 1).length = ofset - images.get(i - 1).offset;
					}
					// last image ends at the end of the file
					if (i == cType - 1) {
						image.length = (int) (new File(popFile.getAbsolutePath()).length() - ofset);
					}

					images.add(image);
				}

				fIn.close();
                Logger.d(TAG, "POP file:" + popFile.getName() + ", loaded:" + images.size());
			}
		} catch (Exception e) {
            Logger.e(TAG, "parseFile(" + popFile.getAbsolutePath() + "), e:" + e.toString());
		} finally {
			try {
				if (fIn != null)
					fIn.close();
			} catch (Exception e) {
			}
		}
	}

	public Bitmap getImage(int numId) {
		Bitmap bitmap;

		// Linear scan. An entry that fails the bounds check or throws while reading is logged, and
		// the scan goes on to later entries with the same id. The result is null if none decodes.
		for (int i = 0; i < images.size(); i++) {
			PopImage image = images.get(i);

			if (image.id == numId) {
				long fileLength = new File(filePath).length();
				if (image.offset < 0 || image.length < 0
						|| image.offset + (long) image.length > fileLength) {
					Logger.e(TAG, "getImage(" + numId + ")");
					continue;
				}
				FileInputStream fInS = null;
				try {
					fInS = new FileInputStream(new File(filePath));
					fInS.skip(image.offset);
					byte[] bImg = new byte[image.length];
					fInS.read(bImg);
					// decodeByteArray returns null for bytes it cannot decode, and that null is
					// returned unchanged.
					bitmap = BitmapFactory.decodeByteArray(bImg, 0, bImg.length);

					return bitmap;
				} catch (Exception e) {
                    Logger.e(TAG, "getImage(" + numId + ")");
				} finally {
					try {
						if (fInS != null)
							fInS.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return null;
	}

	@Override
	public String toString() {
		String result = "FilePop";
		result += " - version:" + version + ", images:" + images.size();
		return result;
	}

	private class PopImage {

		private int id;
		private int offset;
		private int length;

		public PopImage(int id, int offset) {
			this.id = id;
			this.offset = offset;
		}
	}
}
