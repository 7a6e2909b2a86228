package weltatra.android.smartmaps.utils;

import android.util.Log;
import android.widget.Toast;

/**
 * Helper function for extended duration for Toast message.
 */
public class ToastExpander {
public static final String TAG = "ToastExpander";

	/**
	 * Show Toast message for defined duration
	 * @param toast toast to show
	 * @param durationInMilliseconds how long to keep showing the toast
	 */
	public static void showFor(final Toast toast, final long durationInMilliseconds) {
		toast.setDuration(Toast.LENGTH_SHORT);
 
		new Thread() { // start new thread on which it will run
			long timeElapsed = 0; // is long type because durationInMilliseconds is of type long

			public void run() { 
				try {   
					while (timeElapsed <= durationInMilliseconds) { // while elapsed time is lower then given duration keep looping
						long timeStarted = System.currentTimeMillis(); // typical start time measuring
						toast.show(); // show toast
						sleep(10); // sleep for some short time so that toast has time to show itself
						timeElapsed += System.currentTimeMillis() - timeStarted; // some time has passed
					}
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			} 
		}.start(); // run thread 
	}}
