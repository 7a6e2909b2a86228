package weltatra.android.smartmaps.utils;

import android.os.Debug;
import android.util.Log;

/**
 * Application log on top of android.util.Log. Verbose and debug messages are written only while
 * Const.STATE_DEBUG_LOGS is set.
 */
public class Logger {

	/** time of the first getInstance() call, the base of the "(x ms)" start-up logs */
	public static long TIMER = System.currentTimeMillis();

	private static Logger instance;

	private Logger() {
	}

	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
			TIMER = System.currentTimeMillis();
		}
		return instance;
	}

	public static void v(String tag, String msg) {
		if (Const.STATE_DEBUG_LOGS)
			Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (Const.STATE_DEBUG_LOGS)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	/**
	 * Logs the Java heap (used, total, max) and the native heap, all in kB.
	 */
	public static void printMemoryInfo(String tag, String msg) {
		Runtime rt = Runtime.getRuntime();
		d(tag, msg + ", heap used:" + ((rt.totalMemory() - rt.freeMemory()) / 1024)
				+ "kB, total:" + (rt.totalMemory() / 1024) + "kB, max:" + (rt.maxMemory() / 1024)
				+ "kB, native:" + (Debug.getNativeHeapAllocatedSize() / 1024) + "kB");
	}

	/**
	 * Logs only the used Java heap in kB.
	 */
	public static void printMemorySimpleInfo(String tag, String msg) {
		Runtime rt = Runtime.getRuntime();
		d(tag, msg + ", heap used:" + ((rt.totalMemory() - rt.freeMemory()) / 1024) + "kB");
	}
}
