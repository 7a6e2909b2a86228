package weltatra.android.smartmaps.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes data to a file when constructed. Missing parent folders are created.
 */
public class FileSystemDataWritter {

	/**
	 * @param position -1 replaces the whole file, -2 appends to its end, 0 or more overwrites
	 *            the file from that byte offset on (the rest of the file stays)
	 */
	public FileSystemDataWritter(String path, byte[] data, long position) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		if (position < 0) {
			FileOutputStream fos = new FileOutputStream(file, position == -2);
			try {
				fos.write(data);
			} finally {
				Utils.closeStream(fos);
			}
		} else {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(position);
				raf.write(data);
			} finally {
				Utils.closeStream(raf);
			}
		}
	}
}
