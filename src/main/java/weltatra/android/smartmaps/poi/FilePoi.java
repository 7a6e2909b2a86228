/*
 * Reads a POI data file. initializeFile parses the header, the per-language names and the class
 * and category tree. loadSimpleWaypoints reads the position and name for a list of record offsets,
 * and loadWaypoint re-reads one record in full using the id that loadSimpleWaypoints stored. Parts
 * of each record are transformed by a running byte key: enableDecoding seeds it, decodeBuffer
 * subtracts it from every byte read and advances it, and disableDecoding stops it. Every field
 * therefore has to be read in file order between matching enable and disable calls. Images come
 * from a .pop file stored next to the data file.
 */
package weltatra.android.smartmaps.poi;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

/**
 * Class for reading data from POI system. There are used static arrays due to speed, and the fact, that
 * only from one unit of device you can read up values from the file, at the one time
 */
public class FilePoi extends FilePAbstract {

    private static final String TAG = "FilePoi";

	/**
	 * These fields are filled by initializeFile while the superclass constructor is still running.
	 * Java runs this class's field initializers after that, so giving any of them an initial value
	 * would overwrite the parsed data. decodingEnabled's false is reapplied this way.
	 */
	public String[] languages;
	public int dataOffset;
	public int indexOffset;
	public int positionBasedOffset;
	public int creationDate;

	// decoding
	private boolean decodingEnabled = false;
	/**
	 * index is the running key and indexAdd is its fixed increment, set at seeding.
	 */
	private int index;
	private int indexAdd;

/****************************************************************************
 * **************************************************************************
 * CONSTRUCTOR CONSTRUCTOR CONSTRUCTOR CONSTRUCTOR CONSTRUCTOR CONSTRUCTOR
 * **************************************************************************
 */
	public FilePoi(File poiFile) {
		super(poiFile);
	}

/****************************************************************************
 * **************************************************************************
 * TO-STRING ...
 * **************************************************************************
 */
	@Override
	public String toString() {
		String result = "FILE POI" + "\n";

		// creationDate counts days since the epoch, so 1 means one day after it. The 24L keeps the
		// multiplication in long arithmetic so it does not overflow int.
		Date date = new Date(creationDate * 24L * 3600 * 1000); 
		result += "creationDate: " + date + "\n";
		result += "dataOffset: " + dataOffset + "\n";
		// string codes
		for (int i = 0; i < languages.length; i++) {
			result += "lang: " + languages[i] + "\n";
			result += "countryCode: " + countryCode[i] + "\n";
		}
		result += "indexOffset: " + indexOffset + "\n";
		result += "positionBasedOffset: " + positionBasedOffset + "\n";

		for (int i = 0; i < classes.size(); i++)
			result += "struct: " + classes.get(i).toString() + "\n";

		return result; 
	}

/****************************************************************************
 * **************************************************************************
 * INITIALIZATION INITIALIZATION INITIALIZATION INITIALIZATION INITIALIZATIO
 * **************************************************************************
 */
	protected void initializeFile(File poiFile) {
		BufferedInputStream iS = null;
		try {
			// read from the file
			iS = new BufferedInputStream(new FileInputStream(poiFile), 8192);

			// prepare some constants
			byte[] tmp = new byte[1024];
			int c;

			// check the first 4 bytes if equals magic code
			if (readInt4(iS) != 0x494F5050)
				return;

			// fill struct data
			creationDate = readInt4(iS);
			dataOffset = readInt4(iS);
			int nbrLanguages = readInt2(iS);
			languages = new String[nbrLanguages];

			for (int i = 0; i < nbrLanguages; i++) {
				// Each language code is two raw bytes, read without decodeBuffer and placed into
				// chars in swapped order, tmp[1] then tmp[0].
				iS.read(tmp, 0, 2);
				char[] uText = new char[2];
				uText[0] = (char) tmp[1];
				uText[1] = (char) tmp[0];
				languages[i] = new String(uText);
			}

			countryCode = new String[nbrLanguages];
			// The country names and the two offsets after them form one decoded run seeded with 1,
			// and the key keeps running across all of them.
			enableDecoding(1);

			for (int i = 0; i < nbrLanguages; i++)
				countryCode[i] = readIndexedString(iS, tmp);

			indexOffset = readInt4(iS);
			positionBasedOffset = readInt4(iS);

			disableDecoding();

			// starting point in the file, here start the first class
			c = readInt4(iS);
			// c is the class count, read without decoding. A count larger than the file's byte
			// length stops parsing.
			if (c > poiFile.length())
				return;
			for (int i = 0; i < c; i++) {
				// Each class reseeds the key with 1 for its names and its two offsets.
				PoiClass poiClass = new PoiClass(this, nbrLanguages);

				enableDecoding(1);	// it is needed here, due to more counted values
				for (int j = 0; j < nbrLanguages; j++)
					poiClass.names[j] = readIndexedString(iS, tmp);

				poiClass.indexOffset = readInt4(iS);
				poiClass.positionBasedOffset = readInt4(iS);
				disableDecoding();

				// subcategories
				int categoryCount = readInt4(iS);
				// The category count is read without decoding and checked against the same bound.
				// Returning here drops the class being built, because a class is added only after
				// all its categories.
				if (categoryCount > poiFile.length())
					return;
				for (int j = 0; j < categoryCount; j++) {
					PoiCategory category = new PoiCategory(this, nbrLanguages);
					enableDecoding(1);

					for (int k = 0; k < nbrLanguages; k++)
						category.names[k] = readIndexedString(iS, tmp);

					category.indexOffset = readInt4(iS);
					category.positionBasedOffset = readInt4(iS);

					disableDecoding();

					// Two flags read without decoding. Only the pair 0 and 1 is followed by an
					// icon identifier, which is also read with decoding off.
					int flag1 = readInt4(iS);
					int flag2 = readInt4(iS);
					if (flag1 == 0 && flag2 == 1) {
						category.iconIdent = readIndexedString(iS, tmp);
					}

					poiClass.categories.add(category);
				}
				classes.add(poiClass);
			}
		} catch (Exception e) {
			// After an error, the classes already added are kept, and the stream is closed in
			// either case.
			Logger.e(TAG, "initializeFile(" + filePath + ")", e);
		} finally {
			Utils.closeStream(iS);
		}
	}

/****************************************************************************
 * **************************************************************************
 * LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD LOAD
 * **************************************************************************
 */
	protected Waypoint loadWaypoint(String ident, Waypoint wTmp) {
		BufferedInputStream iS = null;
		try {
			byte[] dataBlock = new byte[20480];				// 20 kB
			File poiFile = new File(filePath);
			iS = new BufferedInputStream(new FileInputStream(poiFile));
			// wTmp.id is the record offset relative to dataOffset, as set by loadSimpleWaypoints,
			// so this skip lands on the longitude.
			iS.skip(dataOffset + wTmp.id);

			// The coordinates are read without decoding. The two 2-byte values and the name share
			// one key run from seed 1, and the parameter block then restarts from seed 1.
			wTmp.setLon(readDouble8(iS));
			wTmp.setLat(readDouble8(iS));
			enableDecoding(1);
			wTmp.addParameter(String.valueOf(readInt2(iS)), 0);
			wTmp.addParameter(String.valueOf(readInt2(iS)), 1);
			wTmp.setName(readIndexedString(iS, dataBlock));
			disableDecoding();
			enableDecoding(1);
			readPoiParametres(wTmp, iS, dataBlock);
			disableDecoding();
		} catch (Exception e) {
			Logger.e(TAG, "loadWaypoint(" + ident + ", " + wTmp + ")", e);
		} finally {
			Utils.closeStream(iS);
		}
		return wTmp;
	}

	protected Waypoint[] loadSimpleWaypoints(byte[] dataTmp, PoiCategory poiCategory) {
		// dataTmp holds 4-byte offsets relative to dataOffset, read in ascending order. Slots stay
		// null if an exception ends the loop early.
		Waypoint[] result = new Waypoint[dataTmp.length / 4];
		BufferedInputStream iS = null;
		try {
			// This buffer is larger than any length a 2-byte field can hold, so names never take
			// the skip path in readIndexedString.
			byte[] dataBlock = new byte[6553600];		// 6 MB
			File poiFile = new File(filePath);
			iS = new BufferedInputStream(new FileInputStream(poiFile), 3276800);
			iS.skip(dataOffset);

			// current position in the data block
			int index = 0;
			int skip;

			// create waypoint
			Waypoint wTmp;

			for (int i = 0; i < dataTmp.length; i += 4) {
				skip = UtilsIO.readInt(dataTmp, i, 4) - index;
				// InputStream.skip may skip fewer bytes than asked, or none. When it returns 0,
				// one byte is read to make progress, and end of file ends the loop. A negative
				// skip, from offsets out of order, skips nothing.
				for (long left = skip; left > 0; ) {
					long n = iS.skip(left);
					if (n <= 0) {
						if (iS.read() < 0)
							break;
						n = 1;
					}
					left -= n;
				}
				wTmp = new Waypoint("");

				// remember id
				wTmp.id = index + skip;
				wTmp.object = poiCategory;

				// load data
				wTmp.setLon(readDouble8(iS));
				wTmp.setLat(readDouble8(iS));
				enableDecoding(1);
				readInt2(iS);
				readInt2(iS);
				wTmp.setName(readIndexedString(iS, dataBlock));
				disableDecoding();

				result[i / 4] = wTmp;

				// Each record takes 20 fixed bytes (two 8-byte doubles and two 2-byte ints) plus 2
				// + the name length. For example, with offsets 0 and 50 and a 10-byte first name,
				// index becomes 0+20+12 = 32. The next skip is then 18, and that waypoint's id is
				// 50.
				index += skip + 20 + readedIndexedBytes;
			}
		} catch (Exception e) {
			Logger.e(TAG, "loadSimpleWaypoints(" + dataTmp + ", " + poiCategory + ")", e);
		} finally {
			Utils.closeStream(iS);
		}

		return result;
	}

	/**
	 * Load image with selected id from the .pop file
	 */
	protected Bitmap loadImage(int id) {
		// Zero means the waypoint has no image.
		if (id == 0)
			return null;

		if (filePop == null) {
			// Replaces the extension, so ".../a.poi" becomes ".../a.pop". A missing file still
			// gets a FilePop over an empty path, which holds no images, so the lookup is not
			// retried.
			File popFile = new File(filePath.substring(0, filePath.lastIndexOf(".")) + ".pop"); 
			if (popFile.exists())
				filePop = new FilePop(popFile);
			else 
				filePop = new FilePop(new File(""));
		}
		return filePop.getImage(id);
	}

/****************************************************************************
 * **************************************************************************
 * ENCRYPTION ENCRYPTION ENCRYPTION ENCRYPTION ENCRYPTION ENCRYPTION ENCRYPTI
 * **************************************************************************
 */
	protected void decodeBuffer(byte[] buffer, int offset, int length) {
		// Each byte has the current key subtracted from it, keeping the low 8 bits. The key then
		// becomes key*214013 + indexAdd in wrapping int arithmetic.
		if (decodingEnabled) { // only in case, that is decoding enabled
			for (int i = offset; i < offset + length; i++) {
				buffer[i] = (byte) ((buffer[i] - this.index) & 0xFF);
				updateIndex();
			}
		}
	}

	protected void enableDecoding(int index) {
		this.index = index;
		// indexAdd is ((seed >> 16) + 1) * 2531011, with a zero sum replaced by 1. For seed 1, the
		// first byte has 1 subtracted. The key then becomes 214013 + 2531011 = 2745024, and its
		// low byte 192 is subtracted from the next byte.
		this.indexAdd = (index >> 16) + 1;
		if (indexAdd == 0)
			indexAdd = 1;
		indexAdd *= 2531011;
		this.decodingEnabled = true;
	}

	protected void disableDecoding() {
		decodingEnabled = false;
	}

	private void updateIndex() {
		this.index *= 214013;
		this.index += indexAdd;
	}
}
