/*
 * Base for the map's services, holding their dialogs and the handler they post work to. Subclasses
 * set actualDialog and show it with showActualDialog, and report progress with showProgressDialog;
 * destroyDialogs closes both. finishOnlineService closes the dialogs of the service kept in
 * Main.service and clears that reference, while onResume and onDestroy re-show or dismiss the
 * dialogs and keep the references.
 */
package weltatra.android.smartmaps.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingScreen;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

public abstract class Service {

	private static final String TAG = "OnlineService";
	
	protected AlertDialog actualDialog; 
	protected Handler handler; 
	protected ProgressDialog progressDialog; 
	protected AlertDialog tempDialog; 
	
	public Service() {
		// The handler is bound to the thread constructing the service.
		handler = new Handler();
	}
	
	public void onResume() {
    	if (actualDialog != null) 
    		actualDialog.show();
    	if (progressDialog != null)
    		progressDialog.show();
	}

	/**
	 * Dismisses without clearing the references, so a later onResume can show the same dialogs
	 * again.
	 */
	public void onDestroy() {
		if (actualDialog != null) 
    		actualDialog.dismiss();
		if (progressDialog != null) 
    		progressDialog.dismiss();
	}
	
	/**
	 * Dismissal and nulling run on the UI thread, possibly after the caller returns; nothing
	 * happens when no activity is current.
	 */
	public void destroyDialogs() {
		try {
			if (Settings.getCurrentActivity() != null) {
		    	Settings.getCurrentActivity().runOnUiThread(new Runnable() {
	    			public void run() {
	    				if (actualDialog != null) {
	    		    		actualDialog.dismiss();
	    		    		actualDialog = null;
	    		    	}
	    		    	if (progressDialog != null) {
	    		    		progressDialog.dismiss();
	    		    		progressDialog = null;
	    		    	}
	    			}
				});
			}
	    } catch (Exception e) {
	    	Logger.e(TAG, "dismissDialog(), e:" + e.toString());
	    }
	}
	
	protected void showProgressDialog(final String title, 
			final String message, final boolean cancelable) {
		Activity a = null;
		// The progress dialog attaches to the geocaching screen when it is in front, otherwise to
		// the main activity.
		if (Settings.getCurrentActivity() instanceof GeocachingScreen)
			a = Settings.getCurrentActivity();
		else
			a = A.getMain();
		
		if (a != null) {
			try {
				final Activity act = a;
				Activity.class.cast(a).runOnUiThread(new Runnable() {
					public void run() {
						String temp = title;
						// The first call creates the dialog; later calls only update its title and
						// message, so the cancelable flag takes effect only on the first call.
						if (progressDialog == null) {
							if (temp == null)
								temp = Loc.get(R.string.working);
							progressDialog = ProgressDialog.show(act, temp, message, true, false);
							if (cancelable) {
								progressDialog.setCancelable(true);
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Clearing the field is how a cancel reaches subclasses,
										// which check progressDialog for null.
										progressDialog = null;
									}
								});
							}
						} else {
							if (temp != null) 
								progressDialog.setTitle(temp);
							progressDialog.setMessage(message);
						}
					}
				});
			} catch (Exception e) {
				Logger.e(TAG, "showDialog()", e);
			}
		}
	}
	

	/**
	 * Dismisses the dialogs of the running service and clears the reference to it.
	 */
	public static void finishOnlineService() {
		if (Main.service != null) {
			Logger.i(TAG, "finishOnlineService()");
			Main.service.destroyDialogs();
			Main.service = null;
		}
	}
	
	protected void showActualDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		if (actualDialog == null)
			return;
		
		// cancelable controls both touching outside and the back key; when no listener is given,
		// cancelling ends the service.
		actualDialog.setCanceledOnTouchOutside(cancelable);
		actualDialog.setCancelable(cancelable);
		if (cancelable) {
			if (cancelListener != null)
				actualDialog.setOnCancelListener(cancelListener);
			else
				actualDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finishOnlineService();
					}
				});
		}
		actualDialog.show();
	} 
}
