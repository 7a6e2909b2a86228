/*
 * Image helpers with two roles. Static methods load resource images as Bitmap or Drawable, falling
 * back to IMAGE_EMPTY_B or null, and resize, round, size or PNG-encode them. An instance also
 * works as a download cache for remote images: getB and getD read a file named by
 * Utils.hashString(url), and on a miss they queue the URL. loadNext starts one DownloadThread at a
 * time, guarded by the shared busy flag and the queue lock. Each thread ends in onLoad, which
 * stores the bytes and then pulls the next URL, so the queue drains one download after another.
 */
package weltatra.android.smartmaps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.R;

public class Images {
	private static final String TAG = "Images";
	
	/**
	 * Pixel sizes are computed once from dp values when the class loads, e.g. SIZE_MEDIUM is
	 * Utils.getDpPixels(24f) cast to int.
	 */
	public static final int SIZE_xHUGE = (int)Utils.getDpPixels(64f);
	public static final int SIZE_xxHUGE = (int)Utils.getDpPixels(96f);
	public static final int SIZE_HUGE = (int)Utils.getDpPixels(48f);
	public static final int SIZE_BIG = (int)Utils.getDpPixels(32f);
	public static final int SIZE_MEDIUM = (int)Utils.getDpPixels(24f);
	public static final int SIZE_SMALL = (int)Utils.getDpPixels(16f);
	/**
	 * Fallback bitmap that getImageB returns for non-positive ids and failed decodes.
	 */
	public static final Bitmap IMAGE_EMPTY_B = Images.getImageB(R.drawable.img_empty);
	
    /**
     * Bitmaps kept for the life of the class, keyed by the decimal string of the resource id;
     * nothing here ever removes an entry.
     */
    private static Hashtable<String, Bitmap> alwaysImages = new Hashtable<String, Bitmap>();
    
    
    /**
     * after first call draw on memory stays
     * @param id resource ID of image
     * @return Bitmap
     */
	public static Bitmap getAlwaysNeededImage(int id) {
    	String sID = Integer.toString(id);
    	if (alwaysImages.get(sID) == null) 
    		alwaysImages.put(sID, Images.getImageB(id));
    	
    	return alwaysImages.get(sID);
    }
	
	public static Drawable getImageD(int id) {
		try {
			// Bounds are set to the intrinsic size so the drawable can be drawn at once; any
			// exception, such as an unknown id, gives null instead.
			Drawable d = A.getApp().getResources().getDrawable(id);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Drawable getImageD(int id, int size) {
		// With no application object there are no resources to read, so null is returned.
		if (A.getApp() == null)
			return null;
		
		return getSizeOptimizedIcon(A.getApp().getResources().getDrawable(id), size);
	}
	
	public static Drawable getImageD(Bitmap b) {
		Drawable d = new BitmapDrawable(b);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	
	public static Bitmap getImageB(int id) {
		try {
			// An id of 0 or less is treated as "no image" and gives the shared empty bitmap, not a
			// decode attempt.
			if (id > 0)
				return BitmapFactory.decodeResource(A.getApp().getResources(), id);
			else
				return IMAGE_EMPTY_B;
		} catch (Exception e) {
			// just in case, better than close app
			Logger.w(TAG, "getImageB(" + id + "), e:" + e.toString());
			return IMAGE_EMPTY_B;
		}
	}
	
	public static Bitmap getImageB(int id, int size) {
		return resizeBitmap(getImageB(id), size);
	}
	
	/**
     * return rounded bitmap
     * @param bitmap to round
     * @param pixels corner radius
     * @return rounded bitmap
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// The output is ARGB_8888 so the cut-off corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		paint.setColor(color);
		// The canvas is first cleared to full transparency; only the opaque rounded rectangle
		// drawn next counts as the mask, and its RGB value does not matter.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, so the corners outside the
		// rounded rectangle stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
	
		return output;
	}
    
    /**
     * Changes the passed drawable in place by forcing square bounds of size by size; a null image
     * gives the empty resource drawable instead.
     */
    public static Drawable getSizeOptimizedIcon(Drawable image, int size) {
		if (image == null)
			return Images.getImageD(R.drawable.img_empty);
		
		image.setBounds(0, 0, size, size);
		image.invalidateSelf();
	
		return image;
    }
    
    /**
     * Rescale bitmap with respect to aspect ratio
     * @param src
     * 		source image
     * @param radius
     * 		size in pixels
     * @return bitmap with specific radius and respect as much as possible original aspect ratio
     */
	public static Bitmap resizeBitmap(Bitmap src, int radius) {
		// Returns src unchanged when it is null, the radius is not positive, or the width already
		// equals radius, even if the height does not.
		if (src == null || 
				radius <= 0 || 
				src.getWidth() == radius)
	        return src;
	    
		final int height, width;
	    
		// first check if we need to scale width or height
	    if (src.getHeight() > src.getWidth()) {
	    	// scale height to maintain aspect ratio
	    	width = radius;
	        height = (width * src.getHeight()) / src.getWidth();
	    } else {
	        // scale width to maintain aspect radio
	    	height = radius;
	        width = (height * src.getWidth()) / src.getHeight();
	    }
	    
	    return Bitmap.createScaledBitmap(src, width, height, true);
	}
    
    /**
     * get bitmap as a byte array
     * @param bitmap
     * @return
     */
    public static byte[] getBitmapAsByte(Bitmap bitmap) {
		ByteArrayOutputStream stream = null;
    	try {
    		stream = new ByteArrayOutputStream();
    		// PNG is lossless, so the quality value of 100 has no effect; on any failure null is
    		// returned and the stream is still closed in finally.
    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    		return stream.toByteArray();
    		
    	} catch (Exception ex) {
    		Logger.e(TAG, "getBitmapAsByte(" + bitmap + ")", ex);
    	} finally {
    		Utils.closeStream(stream);
    	}
    	return null;
    }

    // ----------------------------------------------------------------------------------------

    private Queue<Group> queue = new LinkedList<Group>();
    /**
     * True from the moment loadNext takes a queued entry until onLoad finishes, so only one
     * download runs at a time; thread points to that download.
     */
    private boolean busy = false;
	private DownloadThread thread;
    
    /**
     * On a cache miss the URL is queued and null is returned; nothing notifies the caller, so it
     * has to call again later to get the image.
     */
    public Bitmap getB(String url) {
    	if (url == null || url.length() == 0)
    		return null;
    	
    	byte[] argByte = FileSystem.loadBytes(UtilsFile.getFile("/cache/images/" + Utils.hashString(url)));
    	if (argByte != null) 
    		return BitmapFactory.decodeByteArray(argByte, 0, argByte.length);
    	else { 
    		queue(url);
    		return null;
    	}
    }
    
    public Drawable getD(String url) {
    	if (url == null || url.length() == 0)
    		return null;
    	
    	// Bounds use the drawable's minimum size; if the file exists but does not decode, the URL
    	// is queued again.
    	File file = UtilsFile.getFile("/cache/images/" + Utils.hashString(url));
    	if (file.exists()) {
        	Drawable d = BitmapDrawable.createFromPath(file.getAbsolutePath());
        	if (d != null) {
        		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        		return d;
        	}
    	}
		queue(url);
		return null;
    }
    
    public void queue(String url) {
    	try {
	    	// An earlier entry for the same URL is removed before the new one is appended, so a
	    	// repeated request moves to the back of the queue instead of appearing twice.
	    	synchronized (queue) {
	    		Iterator<Group> iterator = queue.iterator();
	    		if (url != null) {
		    		while (iterator.hasNext()) {
		    			Group person = iterator.next();
		    			if (person.url.equals(url)) {
		    				iterator.remove();
		    				break;
		    			}
		    		}
	    		}
	    		queue.add(new Group(url, null));
	    	}
			// loadNext runs after the queue lock is released and takes the lock again itself.
			loadNext();
	    	
    	} catch (Exception e) {
			Logger.e(TAG, "queue(" + url + ")", e);
    	}
    }

    private void loadNext() {
    	try {
	    	synchronized (queue) {
	    		Iterator<Group> iterator = queue.iterator();
	    		// Starts nothing while another download is running; that download's onLoad will
	    		// call loadNext again.
	    		if (!busy && iterator.hasNext()) {
	    			busy = true;
	    			Group group = iterator.next();
	    			iterator.remove();
	
	    			// If the file is already cached, busy is reset and loadNext recurses to the
	    			// next entry; the recursion can take the lock again because Java monitors are
	    			// reentrant.
	    			if (FileSystem.exists(FileSystem.ROOT + "cache/images/" +  Utils.hashString(group.url))) {
	    				busy = false;
	    				loadNext();
	    			} else {
	    				thread = new DownloadThread(group);
		    			thread.start();
	    			}
	    		}
	    	}
	    	
    	} catch (Exception e) {
			Logger.e(TAG, "loadNext()", e);
    	}
    }
    
    /**
     * Runs on the download thread. Bytes are saved only if they decode as a bitmap, so failed or
     * non-image responses are not cached; the busy flag is then cleared and the queue continues.
     */
    private void onLoad() {
    	if (thread != null) {
	    	Group group = thread.group;
			if (group.bitmap != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(group.bitmap, 0, group.bitmap.length);
				if (bitmap != null)
					FileSystem.saveBytes(FileSystem.ROOT + "cache/images/" + Utils.hashString(group.url), group.bitmap);
			}
    	}
		thread = null;
		busy = false;
		loadNext();
    }
    
    // ----------------------------------------------------------------------------------------
    
    private class Group {
    	public String url;
    	public byte[] bitmap;
    	
    	public Group(String url, byte[] bitmap) {
    		this.url = url;
    		this.bitmap = bitmap;
    	}
    }
    
	private class DownloadThread extends Thread {
    
        /**
         * Each download thread has its own 32 KB read buffer.
         */
        private byte[] mFileIOBuffer = new byte[32768]; 
       
        public Group group;
        
        public DownloadThread(Group group) {
        	this.group = group;
        }
        
        @Override
        public void run() {
    		HttpURLConnection con = null;
			DataOutputStream dataStream = null;
    		InputStream is = null;
            ByteArrayOutputStream oByte = null; 
            try {
                oByte = new ByteArrayOutputStream(32768);
                dataStream = new DataOutputStream(oByte);

                // The URL goes through UtilsHttp.toStandIn before the connection opens; connect
                // and read each time out after 30 seconds.
                con = (HttpURLConnection) new URL(UtilsHttp.toStandIn(group.url)).openConnection();
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.connect();

				is = con.getInputStream();
				int curSize = 0;
				
				// Reads until read returns -1, copying each chunk into the in-memory stream.
				while ((curSize = is.read(mFileIOBuffer)) >= 0) 
					dataStream.write(mFileIOBuffer, 0, curSize);
				
				// group.bitmap is set only after a complete read; after an exception it stays
				// null, so onLoad stores nothing.
				group.bitmap = oByte.toByteArray();
            	
			} catch (Exception e) {
				Logger.w(TAG, "DownloadThread.run(" + group.url + "), e:" + e.toString());
				
			} finally {
				Utils.closeStream(is);
				Utils.closeStream(con);
				Utils.closeStream(oByte);
				Utils.closeStream(dataStream);
            }
			
			// Called after finally whether the download succeeded or not, so a failure does not
			// stall the queue.
			onLoad();
        }
    }
}
