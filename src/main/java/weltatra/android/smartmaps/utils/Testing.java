/*
 * Manual timing and diagnostic routines that log elapsed milliseconds or show a dialog; none of
 * them keeps state between calls.
 */
package weltatra.android.smartmaps.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;

public class Testing {

	private final static String TAG = "Testing";
	
	/**
	 * Simply speed test of Vector vs. ArrayList
	 */
	public static void speedTest01() {
		// Each of the million steps removes an element at a random index 0 to 99 and reinserts it
		// at the front, so both lists stay at 100 elements and the index stays in range.
		Logger.w(TAG, "SPEED TEST ARRAYS");
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < 100; i++)
			v.add("testing string");
		ArrayList<String> a = new ArrayList<String>();
		for (int i = 0; i < 100; i++)
			a.add("testing string");

		long time = System.currentTimeMillis();
		for (int i = 0; i < 1000000; i++)
			v.add(0, v.remove((int) (Math.random() * 100)));
		Logger.w(TAG, "Result Vector:" + (System.currentTimeMillis() - time) + "ms");

		time = System.currentTimeMillis();
		for (int i = 0; i < 1000000; i++)
			a.add(0, a.remove((int) (Math.random() * 100)));
		Logger.w(TAG, "Result ArrayList:" + (System.currentTimeMillis() - time) + "ms");
	}
	
	
	/**
	 * Lists names ending in "map", ignoring case, so "City.MAP" and also "roadmap" match; the OK
	 * button's empty listener just lets the dialog close.
	 */
	public static void printMapsInMapDir() {
		String root = FileSystem.ROOT + "maps/";
		
		Vector<File> files = FileSystem.getFiles1(root, new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith("map"))
					return true;
				return false;
			}			
		});
		
		String text = "";
		for (int i = 0; i < files.size(); i++) {
			text += files.get(i).getName() + "\n";
		}
		
		new AlertDialog.Builder(A.getMain()).setTitle(root).setMessage(text).setNeutralButton(Loc.get(R.string.ok), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).show();
	}
	
	/**
	 * The float literal in the second loop is widened to double, so both loops call
	 * Math.cos(double).
	 */
	public static void speedTest02() {
		Logger.w(TAG, "SPEED TEST MATH");
		long time = System.currentTimeMillis();
		for (int i = 0; i < 10000000; i++)
			Math.cos(0.11111);
		Logger.w(TAG, "SpeedTest02, Math:" + (System.currentTimeMillis() - time) + "ms");

		time = System.currentTimeMillis();
		for (int i = 0; i < 10000000; i++)
			Math.cos(0.11111f);
		Logger.w(TAG, "SpeedTest02, FloatMath:" + (System.currentTimeMillis() - time) + "ms");
	}

	/**
	 * The first loop times random coordinate generation alone, as a baseline for the distance and
	 * bearing loops that repeat it; latitudes fall in 0 to 50 and longitudes in 0 to 180.
	 */
	public static void testBearingDistanceCompute() {
		Location loc = new Location("Testing");
		Location targetLoc = new Location("Testing");
		targetLoc.setLatitude(50.0125);
		targetLoc.setLongitude(14.53355);

		long time = System.currentTimeMillis();
		for (int i = 0; i < 100000; i++) {
			loc.setLatitude(Math.random() * 50);
			loc.setLongitude(Math.random() * 180);
		}
		Logger.d(TAG, " random:" + (System.currentTimeMillis() - time) + "ms");

		time = System.currentTimeMillis();
		for (int i = 0; i < 100000; i++) {
			loc.setLatitude(Math.random() * 50);
			loc.setLongitude(Math.random() * 180);
			UtilsGeo.distanceBetween(loc, targetLoc);
		}
		Logger.d(TAG, " distance:" + (System.currentTimeMillis() - time) + "ms");

		time = System.currentTimeMillis();
		for (int i = 0; i < 100000; i++) {
			loc.setLatitude(Math.random() * 50);
			loc.setLongitude(Math.random() * 180);
			loc.bearingTo(targetLoc);
		}
		Logger.d(TAG, " bearing:" + (System.currentTimeMillis() - time) + "ms");
	}
}
