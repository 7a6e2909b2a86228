package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.utils.Logger;

/**
 * AsyncTask to provide notification on GUI thread that showing the progress
 * bar is valid
 * <p>
 * Don't forget to call detach(), attach(activity) on changing orientation
 * </p>
 * <p>
 * On starting task call super.onPreExecute() as the first call in method
 * onPreExecute() and super.onPostExecute() as the last call in method
 * onPostExecute()
 * </p>
 */
public abstract class AsyncProgressClass<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private static final String TAG = "AsyncProgressClass";
	private Activity activity;
	private ProgressDialog dialog;

	public AsyncProgressClass(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		showDialog();
	}

	@Override
	protected void onPostExecute(Result d) {
		// After detach the activity is null and its dialog was already cancelled there, so nothing
		// is left to close.
		if (activity == null)
			Logger.w(TAG, "onPostExecute() skipped -- no activity");
		else
			cancelDialog();
	}

	/**
	 * Call before the activity goes away, such as on a rotation. It cancels the dialog tied to
	 * that activity while the task keeps running.
	 */
	public void detach() {
		this.activity = null;
		cancelDialog();
	}

	/**
	 * Shows a fresh dialog on the new activity.
	 */
	public void attach(Activity activity) {
		this.activity = activity;
		showDialog();
	}

	private void cancelDialog() {
		try {
			if (dialog != null) {
				dialog.cancel();
				// Nulled so repeated cancel calls do nothing.
				dialog = null;
			}
		} catch (Exception e) {
			Logger.w(TAG, "onPostExecute(), e:" + e.toString());
		}
	}

	private void showDialog() {
		// Needs a non-null activity. Calling this after detach without attach throws
		// NullPointerException.
		dialog = ProgressDialog.show(activity,
				activity.getString(R.string.working),
				activity.getString(R.string.initializing));
	}
}
