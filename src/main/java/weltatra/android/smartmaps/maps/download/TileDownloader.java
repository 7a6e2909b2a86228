/*
 * Downloads one map tile over HTTP on its own thread, decodes it into a Bitmap and publishes the
 * outcome through volatile fields that other threads can poll. Error status codes select
 * placeholder images, and a 403 also wipes the online tile cache once per process. Successful
 * downloads add their size to the TileCache traffic counters and are encoded and written to a file
 * named by a hash of the URL. imageLoaded is set only in finally, after image and imageValid hold
 * their final values.
 */
package weltatra.android.smartmaps.maps.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.maps.MapImages;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class TileDownloader extends Thread {

	private static final String TAG = "TileDownloader";

	/**
	 * Shared by all instances and guarded by the class lock, so the cache wipe after a 403 runs at
	 * most once while the class stays loaded.
	 */
	private static boolean alreadyDeleted = false;

	private HttpURLConnection connection = null;
	private InputStream is = null;
	private DataInputStream dis = null;
	private ByteArrayOutputStream baos = null;
	public ImageRequest ir = null;
	public volatile Bitmap image = null;
	public volatile boolean imageLoaded = false;
	public volatile boolean imageValid = false;
	public volatile byte[] imageData = null;
	public long startTime;

	/** Constructor */
	public TileDownloader(ImageRequest ir) {
		this.ir = ir;
		startTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		try {
			// download image data first
			connection = (HttpURLConnection) new URL(UtilsHttp.toStandIn(ir.url)).openConnection();
			connection.setDoInput(true);

			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; U; Android; en-us)");
			connection.setRequestProperty("Accept", "image/png");

			connection.connect();
			// A code of -1 (no valid HTTP status) is not treated as an error and goes on to the
			// read path.
			if (connection.getResponseCode() != 200 && connection.getResponseCode() != -1) {
				Logger.w(TAG, "Error while downloading map tile: " + connection.getResponseCode() + ", url: " + ir.url);
				imageData = null;

				// TODO revise this part
				if (connection.getResponseCode() == 204)
					image = MapImages.getImageNotExisted();
				else if (connection.getResponseCode() == 403) {
					image = MapImages.getImageForbidden();

					// clear the online tile cache only once
					synchronized (TileDownloader.class) {
						if (!alreadyDeleted) {
							alreadyDeleted = true;
							FileSystem.deleteAll(FileSystem.ROOT + "cache/map/online/", true);
						}
					}
				} else if (connection.getResponseCode() == 404)
					image = MapImages.getImageConnectionNotFound();
				else if (connection.getResponseCode() == 406)
					image = MapImages.getImageNotExisted();
				else if (connection.getResponseCode() == 500)
					image = MapImages.getImageConnectionNotFound();
			} else {

				String lastModified = connection.getHeaderField("last-modified");
				// When the server's last-modified header differs from the stored lastUpdate value,
				// the definition file is fetched again.
				if (lastModified != null && lastModified.compareTo(FileMapPsTypeOnlineManager.lastUpdate) != 0)
					FileMapPsTypeOnlineManager.getInstatnce().downloadDefFile();

				is = connection.getInputStream();
				dis = new DataInputStream(is);

				int contentLength = connection.getContentLength();
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				// Without a length, the loop reads until end of stream. With one, each read is
				// capped at the bytes still owed: for 20000 bytes that is 8192, 8192, then 3616.
				if (contentLength == -1) {
					while ((read = dis.read(buffer)) != -1)
						baos.write(buffer, 0, read);
				} else {
					int remaining = contentLength;
					while (remaining > 0
							&& (read = dis.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
						baos.write(buffer, 0, read);
						remaining -= read;
					}
					// A stream that ends early leaves remaining above zero. The EOFException is
					// logged in the catch, image stays null, and finally substitutes the
					// unknown-problem image.
					if (remaining > 0)
						throw new EOFException();
				}
				imageData = baos.toByteArray();

				try {
					// If decoding runs out of memory, the placeholder assigned here is non-null.
					// The tile then counts as valid and its raw bytes are still cached.
					image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				} catch (OutOfMemoryError e) {
					// pause briefly after running out of memory
					Thread.sleep(300);
					image = MapImages.getImageConnectionNotFound();
				}

				// Several downloader threads can run at once, so the shared counters are updated
				// under the class lock.
				synchronized (TileDownloader.class) {
					TileCache.dataSession += imageData.length;
					TileCache.dataTotal += imageData.length;
				}
			}

			if (image == null)
				imageValid = false;
			else
				imageValid = true;
		} catch (Exception e) {
			// An unreachable host gets a placeholder marked valid. imageData is still null, so
			// nothing is cached.
			if (e instanceof UnknownHostException) {
				image = MapImages.getImageConnectionNotFound();
				imageValid = true;
			} else {
				if (e instanceof SocketException || e instanceof IOException)
					Logger.i(TAG, "run() - imageDownloadError: " + e.toString() + " tile: " + ir.url);
				else
					Logger.w(TAG, "run() - imageDownloadError: " + e.toString() + " tile: " + ir.url);
			}
		} finally {
			Utils.closeStream(baos);
			Utils.closeStream(dis);
			Utils.closeStream(is);
			Utils.closeStream(connection);
			// This guarantees image is never null once imageLoaded is true.
			if (image == null) {
				image = MapImages.getImageUnknownProblem();
				imageValid = false;
			}
			imageLoaded = true; // it means that image is ready, but may be
								// still invalid or dummy image.

			if (imageValid && imageData != null && imageData.length > 0)
				cacheTile();
		}
	}

	/**
	 * Replaces any existing cache file for this URL. If the encoder returns null, the old file is
	 * still deleted and nothing is written.
	 */
	private void cacheTile() {
		// save it into the tile cache
		FileOutputStream fos = null;
		try {
			String filename = FileSystem.ROOT + "cache/map/online/" + Utils.hashString(ir.url);
			byte[] data = Coder.encodeImage(imageData);
			
			File file = new File(filename);
			file.getParentFile().mkdirs();
			
			if (file.exists())
				file.delete();

			if (data != null) {
				fos = new FileOutputStream(file);
				fos.write(data);
				fos.flush();
			}
		} catch(Exception e) {
			Logger.w(TAG, "saveImageToDatabase(), problem with saving!");
		} finally {
			Utils.closeStream(fos);
		}

	}
}
