/*
 * Scans the device's public DCIM folder for photos that carry GPS coordinates in their EXIF data
 * and shows them as a picture layer on the map. The constructor starts a background thread that
 * walks the folder tree with browseFiles, turning each file into a waypoint with createWaypoint
 * and updating a progress dialog with the running count. When the scan ends, work is posted to the
 * handler, which closes the dialogs and calls addToMap to register the layer and report how many
 * pictures were found. The photos list is filled on the scan thread and read by addToMap only
 * after the scan has returned.
 */
package weltatra.android.smartmaps.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoFileStyle;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.mapItems.PictureMapItem;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class PicturesService extends Service {

	private static final String TAG = "PicturesService";
	
	public static final String PICTURES_MAP_ITEM_NAME = "PicturesServiceWaypoints";
	
	private ArrayList<Waypoint> photos = new ArrayList<Waypoint>();
	private Thread thread;
	/**
	 * Created in the constructor, so the scan result is posted back to the thread that built the
	 * service.
	 */
	private Handler handler;
	
	public PicturesService() {
		handler = new Handler();
		
		String[] root = FileSystem.getRoot().split("Android/data");
		new File(root[0] + "DCIM");
		// Pictures are looked up under the platform's public DCIM directory.
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		
		// search pictures in background thread
		final File directory2 = directory;
		thread = new Thread(new Runnable() {
			public void run() {
				browseFiles(directory2);
				// Posted after the whole tree is scanned, so addToMap sees the finished list.
				handler.post(new Runnable() {
					public void run() {
						destroyDialogs();
						addToMap();
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Says so and finishes the service when no pictures were collected, so no dialog is shown in
	 * that case.
	 */
	private void addToMap() {
		if (photos.size() > 0) {  
			Waypoint[] waypoints = new Waypoint[photos.size()];
			photos.toArray(waypoints);
			
			PictureMapItem md = new PictureMapItem(64, 0);
			md.setWaypoints(waypoints);
			
			A.getMapItemManager().addItem(PICTURES_MAP_ITEM_NAME, md, 2);
			A.getMapContent().repaint();
			
			Settings.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run() {
					actualDialog = new AlertDialog.Builder(Settings.getCurrentActivity())
						.setTitle(Loc.get(R.string.info))
						.setMessage(Loc.get(R.string.imported_x_points, String.valueOf(photos.size())))
						.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finishOnlineService();
							}
						})
						.create();
					showActualDialog(false, null);
				}
			});	
		} else {
			ManagerNotify.toastShortMessage(Loc.get(R.string.qei_no_data_imported));
			finishOnlineService();
		}
	}
	
	/**
	 * Recurses depth-first into subfolders; a folder that cannot be listed gives null and is
	 * skipped.
	 */
	private void browseFiles(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					browseFiles(file);
				else {
					// Files without GPS tags, or that cannot be decoded, throw and are skipped;
					// the progress message is refreshed only when createWaypoint returns normally,
					// showing the running count.
					try {
						Waypoint w = createWaypoint(file);
						if (w != null)
							photos.add(w);
						
						showProgressDialog(Loc.get(R.string.working), 
								Loc.get(R.string.x_waypoints_added, String.valueOf(photos.size())), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Converts an EXIF rational triple "deg/den,min/den,sec/den" to decimal degrees; for
	 * "51/1,30/1,1800/100" it gives 51 + 30/60 + 18/3600 = 51.505. The sum passes through a Float,
	 * so the result keeps only float precision.
	 */
	private Double convertToDegree(String stringDMS) {
		String[] DMS = stringDMS.split(",", 3);
		
		String[] stringD = DMS[0].split("/", 2);
		Double d0 = new Double(stringD[0]);
		Double d1 = new Double(stringD[1]);
		Double degrees = d0 / d1;
		
		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double minutes = M0 / M1;
		
		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double seconds = S0 / S1;
		
		Float result = new Float(degrees + (minutes / 60) + (seconds / 3600));
		
		return Double.parseDouble(Float.toString(result));
	}
	
	private Waypoint createWaypoint(File file) throws Exception {
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		// A missing GPS tag yields null from getAttribute, which makes convertToDegree throw, so
		// such files never become waypoints.
		double lat = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		double lon = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		// South latitudes and west longitudes become negative.
		if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)))
			lat = -lat;
		if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)))
			lon = -lon;
		String name = file.getName();
		if (name == null)
			name = Loc.get(R.string.no_name);
		
		// A latitude or longitude of exactly 0 makes the method return null, and the file adds no
		// waypoint.
		if ((lat != 0) && (lon != 0) && (name != null)) {
			Waypoint w = new Waypoint(name);
			
	    	Location loc = new Location("PicturesService");
	    	loc.setLatitude(lat);
	    	loc.setLongitude(lon);
	    	w.setLocation(loc, false);
	    	
	    	// The id is taken from the file size in bytes.
	    	w.id = Utils.parseInt(file.length());
	    	
	    	StringBuffer desc = new StringBuffer();
	    	desc.append(Loc.get(R.string.date)).append(": ").append(TextUtils.htmlEncode(String.valueOf(exif.getAttribute(ExifInterface.TAG_DATETIME))))
	    				.append("<br /><br />");
	    	w.addParameter(desc.toString(), 10);
	    	
	    	BitmapFactory.Options options = new BitmapFactory.Options();         
	    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	// Decoding every eighth pixel shrinks each side by about 8, so a 4000x3000 photo
	    	// becomes about 500x375.
	    	options.inSampleSize = 8;
	    	
	    	GeoFileStyle style = new GeoFileStyle("style_normal", 1);
	    	
	    	// An undecodable file gives a null bitmap, which makes RotateBitmap throw, so
	    	// browseFiles skips that file.
	    	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int orientation = getCameraPhotoOrientation(exif);
			bitmap = RotateBitmap(bitmap, orientation);
	    	
			// The rotated thumbnail serves as the map icon and as the waypoint's image; the full
			// file path is stored as a parameter.
			style.setIcon(bitmap, 1.0f);
			style.setIconStyle(Color.GRAY, 1.0f, 0);
			w.waypointExtra.image = bitmap;
			
			w.addParameter(file.getAbsolutePath(), 5);
			w.styleNormal = w.styleHighlight = style;
			
	    	return w;
		}
		return null;
	}
    
    /**
     * Maps the EXIF orientation tag to a rotation of 0, 90, 180 or 270 degrees; a missing tag,
     * mirrored orientations or a read error give 0.
     */
    private static int getCameraPhotoOrientation(ExifInterface exif) {
    	int degrees = 0;
    	
    	try {
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        switch (orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		        	degrees = 90;
		        	break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        	degrees = 180;
		        	break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		        	degrees = 270;
		        	break;
	        }     
    	} catch (Exception e) {}
    	
    	return degrees;
    }
    
    /**
     * Returns a rotated bitmap drawn with filtering; width and height swap for 90 and 270 degrees.
     */
    private static Bitmap RotateBitmap(Bitmap source, float angle) {
    	Matrix matrix = new Matrix();
    	matrix.postRotate(angle);
    	return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

}
