/*
 * Keeps an in-memory table of loaded tiles keyed by url, filled by a background worker thread.
 * addNewRequests stages the caller's current list of missing tiles and starts the worker if none
 * is running. The worker loop swaps the staged list in and takes at most five requests per pass.
 * It resolves each one from a cached file younger than three days, the blank image in offline
 * mode, a local file url, or a TileDownloader thread, storing results through addImageToCache.
 * Drawing code reads tiles with getImage, which falls back to a loading image. The worker repaints
 * the map at most every 500 ms, and once more when it finishes.
 */
package weltatra.android.smartmaps.maps.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weltatra.android.smartmaps.maps.MapImages;
import weltatra.android.smartmaps.maps.background.ComplexMapScreenBackground;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Coder;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;

public class TileCache implements Runnable {

    /** Tag for logging. */
    private static final String TAG = "TileCache";
    /** Maximum duration of downloading a tile. After this time an error tile will be shown since something seems to be wrong.*/
    public static final long DOWNLOAD_TIMEOUT = 60000;
    /**
     * Static, so it is shared by every instance; guards the tile table and the staged request
     * hand-over.
     */
    private static Object lock = new Object();
    /**
     * Recomputed by setCacheLimit. The constructor starts it from a 120-pixel tile.
     */
    public static int cacheImageLimit = 300;
    /**
     * Byte counters returned by the getters. The constructor zeroes the session count and loads
     * the total from a preference.
     */
    public static long				   dataTotal;
	public static long				   dataSession;
    /**
     * Keyed by url; the value is the request object that was stored, and getImage copies its
     * bitmap and flag into the caller's request.
     */
    private Hashtable<String, ImageRequest> tileCache = new Hashtable<String, ImageRequest>();
    /**
     * Worker's current work list, replaced as a whole whenever a new batch is staged.
     */
    private ArrayList<ImageRequest> tileRequest = new ArrayList<ImageRequest>();
    /**
     * The first downloadThreadCount entries of tileRequest, rebuilt in every manageRequests.
     */
    private ArrayList<ImageRequest> tileRequestActive = new ArrayList<ImageRequest>();
    /**
     * Written by addNewRequests and moved into tileRequest by the worker; cleanRequest marks a
     * pending batch.
     */
    public ArrayList<ImageRequest>	tileNewRequest = new ArrayList<ImageRequest>();
    private boolean cleanRequest = false;
    private int downloadThreadCount;
    private int shortSleepValue;
    private ArrayList<TileDownloader> runningDownloaders = new ArrayList<TileDownloader>();
    /**
     * Null while no worker runs; addNewRequests starts one only in that state.
     */
    private Thread thread;
    private long lastRunRefresh = System.currentTimeMillis();
    private boolean needRefresh = false;

    public TileCache() {
    	TileCache.dataSession = 0;
		TileCache.dataTotal = Settings.getPrefInt("KEY_I_MAP_TOTAL_DOWNLOADED_DATA", 0);
    	
    	// Caps both the requests handled per pass and the downloaders running at once.
    	downloadThreadCount = 5;
        shortSleepValue = 300;

        setCacheLimit(new ImageRequest("", 120, 120, 0, 0));
    }

    private void startTileCache() {
        try {
            Logger.i(TAG, "startTileCache() (" + (System.currentTimeMillis() - Logger.TIMER) + "ms)");
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception e) {
            Logger.e(TAG, "startTileCache(), e: " + e.toString());
        }
    }

    private void stopTileCache() {
        Logger.i(TAG, "stopTileCache()");
        this.thread = null;
    }
    
    /**
     * @return The downloaded data in current session
     */
    public long getDownloadedDataSession() {
    	return TileCache.dataSession;
    }
    
    /**
     * @return The total downloaded data
     */
    public long getDownloadedDataTotal() {
    	return TileCache.dataTotal;
    }
    
    /**
     * Initialize total and session download statistics 
     */
    public void resetDownloadedData() {
    	TileCache.dataSession = 0;
    	TileCache.dataTotal = 0;
    }

    public void getImage(ImageRequest ir) {
        synchronized (lock) {
            // A url starting with "blankMap" gets the blank image immediately, without touching
            // the table.
            if (ir.url.startsWith("blankMap")) {
                ir.img = MapImages.getImageBlank();
                ir.imgValid = true;
            } else {
                ImageRequest out = tileCache.get(ir.url);
                // A hit refreshes lastUsed so eviction keeps this tile. The caller may receive a
                // cached placeholder with imgValid false.
                if (out != null) {
                    out.lastUsed = System.currentTimeMillis();

                    ir.img = out.img;
                    ir.imgValid = out.imgValid;
                }
            }

            // On a miss the caller sees imgValid false, so its next addNewRequests call queues the
            // tile.
            if (ir.img == null) {
                ir.img = MapImages.getImageLoading();
                ir.imgValid = false;
            }
        }
    }

    public void clearCache() {
        clearCache(0);
    }

    public void clearCache(int max) {
        synchronized (lock) {
            // A max of 0 or less empties the whole table.
            if (max <= 0) {
                tileCache.clear();
            } else {
                if (tileCache.size() > max) {

                    // Example: with a limit of 1024 and 1100 entries, realMax is 512. After
                    // sorting newest first, the loop removes indices 1099 down to 513, leaving the
                    // 513 most recently used tiles.
                    int realMax = max / 2;

                    Vector<ImageRequest> suitable = new Vector<ImageRequest>();
                    Enumeration<ImageRequest> en = tileCache.elements();
                    while (en.hasMoreElements()) {
                        suitable.add(en.nextElement());
                    }

                    // most recently used first
                    Collections.sort(suitable, new Comparator<ImageRequest>(){
                        public int compare(ImageRequest lhs, ImageRequest rhs) {
                            return Long.compare(rhs.lastUsed, lhs.lastUsed);
                        }
                    });

                    // Collections.sort is stable, so entries with equal lastUsed (for instance
                    // never read, 0) keep their enumeration order.
                    for (int a = suitable.size() - 1; a > realMax; a--) {
                        tileCache.remove(suitable.get(a).url);
                    }
                }
            }
        }
    }

    /**
     * Sets the number of cached images from the number of tiles that fit
     * into the background canvas in both directions.
     */
    public void setCacheLimit(ImageRequest ir) {
        // Per axis: 1.6 canvas sides in tiles plus 2. With SIZE 2202 and 120-pixel tiles: 3523.2 /
        // 120 = 29.36, ceil 30, plus 2 gives 32, so the limit is 32 * 32 = 1024.
        cacheImageLimit =
                (int)((2 + Math.ceil(ComplexMapScreenBackground.SIZE * 1.6 / ir.tileSizeX))
                * (2 + Math.ceil(ComplexMapScreenBackground.SIZE * 1.6 / ir.tileSizeY)));
    }

    private boolean isActuallyDownloading(String url) {
        // Compares by url, so a second request object for the same tile does not start a second
        // download.
        for (int i = 0; i < runningDownloaders.size(); i++) {
            if (runningDownloaders.get(i).ir.url.equals(url)) {
                return true;
            }
        }

        return false;
    }

    public void addImageToCache(ImageRequest ir) {
        synchronized (lock) {
            // put replaces any earlier entry for the same url; the object itself leaves the work
            // list so later passes skip it.
            tileCache.put(ir.url, ir);
            tileRequest.remove(ir);
        }
    }
    
    
    
    /* ########## Thread ##########
     * ############################
     */

    public void run() {
        try {
            // The first call pulls in the staged batch so the loop condition sees it.
            manageRequests();

            while (!tileRequest.isEmpty()) {
                try {
                    manageRequests();

                    // tileRequestActive is a head of tileRequest, so this exits once a newly
                    // swapped-in batch is empty.
                    if (tileRequestActive.isEmpty())
                        break;

                    shortSleepValue = 10;
                    
                    long currentTime = System.currentTimeMillis();

                    // addImageToCache removes entries from tileRequest but not from this list, so
                    // indices here stay valid during the pass.
                    for (int a = tileRequestActive.size() - 1; a >= 0; a--) {
                        ImageRequest ir = tileRequestActive.get(a);

                        if (ir.url.startsWith("http://")) {
                            byte[] bts = null;
                            // Disk copies are named by a hash of the url and reused only if
                            // modified within 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, i.e. three
                            // days.
                            File file = UtilsFile.getFile("/cache/map/online/" + Utils.hashString(ir.url));
                            if (file.exists() && currentTime - file.lastModified() < 3 * 24 * 60 * 60 * 1000l) {
                                bts = Coder.encodeImage(FileSystem.loadBytes(file));
                            }
                            if (bts != null && bts.length > 0) {
                                try {
                                    ir.img = BitmapFactory.decodeByteArray(bts, 0, bts.length);
                                } catch (OutOfMemoryError e) {
                                    file.delete();
                                    ir.img = null;
                                }

                                if (ir.img != null) {
                                    ir.imgValid = true;

                                    addImageToCache(ir);
                                    continue;
                                }
                            }

                            // In offline mode a tile not found on disk becomes the blank image,
                            // marked valid and cached, so no download starts.
                            if (!ir.imgValid && SettingValues.MAP_OFFLINE_MODE) {
                                ir.img = MapImages.getImageBlank();
                                ir.imgValid = true;

                                addImageToCache(ir);
                            } else {
                                // If five downloaders already run, or one exists for this url,
                                // nothing starts; the request is tried again on a later pass while
                                // it stays in the work list.
                                if (!ir.imgValid && runningDownloaders.size() < downloadThreadCount
                                        && !isActuallyDownloading(ir.url)) {
                                    TileDownloader tileDownloader = new TileDownloader(ir);
                                    tileDownloader.setPriority(Thread.MAX_PRIORITY);
                                    tileDownloader.start();

                                    runningDownloaders.add(tileDownloader);
                                }
                            }
                        } else if (ir.url.startsWith("file:///")) {
                            Bitmap img = null;

                            try {
                                File file = new File(ir.url.substring("file://".length()));
                                if (file.exists())
                                    img = BitmapFactory.decodeStream(new FileInputStream(file));
                            } catch (FileNotFoundException e) {
                                Logger.e(TAG, "run() - makeImageFileRequest(" + ir.url + ")", e);
                            }

                            // A missing or undecodable file is cached as the not-existed image
                            // marked valid, so it is never retried.
                            if (img == null) {
                                img = MapImages.getImageNotExisted();
                            }
                            
                            ir.img = img;
                            ir.imgValid = true;

                            addImageToCache(ir);
                        }
                    }

                    refreshScreen(false);

                    try {
                        Thread.sleep(shortSleepValue);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "run() - sleep(50)", e);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "run() - while (!requests.isEmpty())", e);
                }

                // Set after every pass, even one that threw, so the next pass may repaint.
                needRefresh = true;
            }

            // Clearing the thread lets a later addNewRequests start a new worker; the forced
            // refresh repaints regardless of the 500 ms throttle.
            stopTileCache();
            refreshScreen(true);
        } catch (Exception e) {
            Logger.e(TAG, "run()", e);
        }
    }

    public void addNewRequests(ArrayList<ImageRequest> list) {
        try {
            synchronized (lock) {
                if (list != null) {
                    // Each call replaces the previous staged batch instead of adding to it.
                    tileNewRequest.clear();
                    for (int i = 0; i < list.size(); i++) {
                        ImageRequest ir = list.get(i);
                        if (!ir.imgValid && ir.downloadTile) {
                            tileNewRequest.add(ir);
                        }
                    }

                    // Tells the worker to swap its work list. Requests missing from this batch are
                    // dropped, and manageRequests discards their downloaders.
                    cleanRequest = true;
                }
            }
            
            // force memory cleanup
            clearCache(cacheImageLimit);

            if (thread == null && tileNewRequest.size() > 0) {
                // The limit follows the first staged request's tile size, only when a new worker
                // starts.
                setCacheLimit(tileNewRequest.get(0));

                startTileCache();
            }
        } catch (Exception e) {
            Logger.e(TAG, "addNewRequests(" + list + ")", e);
        }
    }

    private void manageRequests() {
        try {
            synchronized (lock) {
                if (cleanRequest) {
                    tileRequest.clear();
                    for (int a = 0, b = tileNewRequest.size(); a < b; a++) {
                        tileRequest.add(tileNewRequest.get(a));
                    }

                    tileNewRequest.clear();

                    cleanRequest = false;
                }

                long currentTime = System.currentTimeMillis();
                // Walks backward so removing a downloader keeps the remaining indices valid.
                for (int a = runningDownloaders.size() - 1; a >= 0; a--) {
                    TileDownloader downloader = runningDownloaders.get(a);
                    ImageRequest actual = null;
                    for (int i = 0; i < tileRequest.size(); i++) {
                        if (tileRequest.get(i).url.equals(downloader.ir.url)) {
                            actual = tileRequest.get(i);
                            break;
                        }
                    }

                    // The tile is no longer requested, so the downloader is dropped without
                    // storing anything.
                    if (actual == null) {
                        saveImageToFS(runningDownloaders.remove(a));
                        continue;
                    }

                    if (downloader.imageLoaded) {
                        actual.img = downloader.image;
                        actual.imgValid = downloader.imageValid;

                        addImageToCache(actual);

                        saveImageToFS(runningDownloaders.remove(a));
                    } else if (currentTime - downloader.startTime > TileCache.DOWNLOAD_TIMEOUT) {
                        actual.img = MapImages.getImageConnectionNotFound();
                        actual.imgValid = false;

                        addImageToCache(actual);

                        runningDownloaders.remove(a);
                    }
                }

                tileRequestActive.clear();
                // Example: 12 queued requests give 5 active ones; 3 queued give 3.
                for (int a = 0, b = Math.min(tileRequest.size(), downloadThreadCount); a < b; a++) {
                    tileRequestActive.add(tileRequest.get(a));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "manageRequests()", e);
        }
    }

    private void refreshScreen(boolean forcedRefresh) {
        try {
            if (!forcedRefresh && !needRefresh) {
                return;
            }

            if ((A.getMapContent()) == null) {
                return;
            }

            long actualTime = System.currentTimeMillis();
            // Non-forced refreshes repaint at most once per 500 ms; a skipped one keeps
            // needRefresh set for the next pass.
            if (actualTime - lastRunRefresh > 500 || forcedRefresh) {
                A.getMapContent().repaint();
                lastRunRefresh = actualTime;
                needRefresh = false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "refreshScreen(), e:" + e.toString());
        }
    }
    
    private void saveImageToFS(TileDownloader downloader) {
	}

    @Override
    public String toString() {
        return "Cache - size:" + tileCache.size();
    }
}
