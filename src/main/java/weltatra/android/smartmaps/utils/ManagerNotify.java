/*
 * Posts and cancels ongoing status-bar notifications whose ids each instance records, and offers
 * static helpers that show toasts and alert dialogs for network, GPS, download and info cases.
 * setNotification builds its tap target through makeMoodIntent and posts under the given id, and
 * cancelNotification or destroyNotify later removes notifications by that id. Several dialog
 * helpers read a boolean preference first and either run the supplied callback at once or ask the
 * user, with some answers storing that preference so later calls skip the dialog. Toast helpers
 * post to the UI thread of the current activity and do nothing when there is none.
 */
package weltatra.android.smartmaps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.AAfterClickCall;
import weltatra.android.smartmaps.gui.extensions.AGpsEnable;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;

public class ManagerNotify {

    private static final String TAG = "ManagerNotify";
    
    private NotificationManager mNotificationManager = null;
    /**
     * Every id passed to setNotification, appended even when already present; nothing here removes
     * entries, so destroyNotify works through every id ever posted by this instance.
     */
    private ArrayList<Integer> notifyId = null;
    /**
     * PendingIntent built by makeMoodIntent2 and held until clearMoodIntent2; null before the
     * first build.
     */
    private PendingIntent pInt;

    public ManagerNotify() {
	mNotificationManager = (NotificationManager) A.getApp().getSystemService(Activity.NOTIFICATION_SERVICE);
	notifyId = new ArrayList<Integer>();
    }

    /**
     * notifyID serves three roles: notification id, small-icon resource and the intent's image
     * extra, so it must be a valid drawable id. Ticker text is set to text only when vibrate is
     * true, and tickerText becomes the title.
     */
    public void setNotification(int notifyID, String tickerText, String text, boolean vibrate, int defaultNotify,
	    Class<?> clHome, String extra, String extraVal) {
	notifyId.add(notifyID);
	String tickerText2 = vibrate ? text : null;
	Notification.Builder builder = new Notification.Builder(A.getMain());
	if (Build.VERSION.SDK_INT >= 26) {
	    // On API 26 and later a notification without a channel is not shown, so a low-importance
	    // channel named after the app is registered on every call and reused by its id.
	    mNotificationManager.createNotificationChannel(new NotificationChannel(Main.APP_NAME, Main.APP_NAME,
		    NotificationManager.IMPORTANCE_LOW));
	    builder.setChannelId(Main.APP_NAME);
	}

	builder.setAutoCancel(false);
	builder.setDefaults(defaultNotify);
	builder.setTicker(tickerText2);
	builder.setContentTitle(tickerText);
	builder.setContentText(text);
	builder.setSmallIcon(notifyID);
	builder.setContentIntent(makeMoodIntent(notifyID, clHome, extra, extraVal));
	// An ongoing notification cannot be swiped away by the user; it stays until cancelNotification
	// or destroyNotify.
	builder.setOngoing(true);
	Notification myNotication = builder.build();

	mNotificationManager.notify(notifyID, myNotication);
    }

    /**
     * Builds an activity PendingIntent for clHome that starts in a new task and carries moodId
     * under moodimg, plus the extra pair only when both key and value are non-null.
     */
    private PendingIntent makeMoodIntent(int moodId, Class<?> clHome, String extra, String extraVal) {
	Intent moodIntent = new Intent(A.getMain(), clHome);
	moodIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	moodIntent.putExtra("moodimg", moodId);
	if (extra != null && extraVal != null)
	    moodIntent.putExtra(extra, extraVal);
	// Request code 0 with FLAG_UPDATE_CURRENT maps every intent for the same clHome to one
	// PendingIntent whose extras are replaced, so an older notification opening that activity
	// delivers the newest extras.
	return PendingIntent
		.getActivity(A.getMain(), 0, moodIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Same intent construction as makeMoodIntent, but the result is kept in pInt for
     * getMoodIntent2 instead of returned; with the same request code it also updates extras of
     * notification intents for the same class.
     */
    public void makeMoodIntent2(int moodId, Class<?> clHome, String extra, String extraVal) {
	
	Intent moodIntent = new Intent(A.getMain(), clHome);
	moodIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	moodIntent.putExtra("moodimg", moodId);
	if (extra != null && extraVal != null)
	    moodIntent.putExtra(extra, extraVal);
	
	pInt = PendingIntent.getActivity(A.getMain(), 0, moodIntent,
	    PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    public PendingIntent getMoodIntent2() {
	return pInt;
    }

    public void clearMoodIntent2() {
	pInt = null;
    }

    /**
     * Cancels each recorded id in insertion order; duplicate ids are cancelled more than once and
     * the list is left unchanged.
     */
    public void destroyNotify() {
	for (int i = 0; i < notifyId.size(); i++) {
	    cancelNotification(notifyId.get(i));
	}
    }

    /**
     * Cancels one notification without removing its id from notifyId.
     */
    public void cancelNotification(int notifyID) {
	mNotificationManager.cancel(notifyID);
    }

    public static void toastInternetProblem() {
	toastLongMessage(Loc.get(R.string.qei_problem_with_internet_connection));
    }

    public static void toastUnknownProblem() {
	toastLongMessage("Unknown problem (Or unfinished feature).\n\n" + "Contact developer");
    }

    public static void toastRoutingProblem() {
	toastLongMessage(Loc.get(R.string.error_routing_problem));
    }

    /**
     * Resolves the string resource through Loc and delegates to the String overload.
     */
    public static void toastShortMessage(int resIdCountOfOrderedOjects) {
	toastShortMessage(Loc.get(resIdCountOfOrderedOjects));
    }

    public static void toastShortMessage(final String message) {
	Logger.d(TAG, "toastShortMessage(" + message + ")");
	// Returns without a toast when no activity is current or the message is null or empty, so
	// callers need no checks of their own.
	if (Settings.getCurrentActivity() == null || message == null || message.length() == 0)
	    return;
	// Posting through runOnUiThread lets background threads call this; the toast itself uses the
	// main context from A rather than the current activity.
	Settings.getCurrentActivity().runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(A.getMain(), message, Toast.LENGTH_SHORT).show();
	    }
	});
    }

    public static void toastLongMessage(int resIdCountOfOrderedOjects) {
	toastLongMessage(Loc.get(resIdCountOfOrderedOjects));
    }

    public static void toastLongMessage(final String message) {
	Logger.d(TAG, "toastLongMessage(" + message + ")");
	// Same guards and thread hop as toastShortMessage, only with the long duration.
	if (Settings.getCurrentActivity() == null || message == null || message.length() == 0)
	    return;
	Settings.getCurrentActivity().runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(A.getMain(), message, Toast.LENGTH_LONG).show();
	    }
	});
    }

    /**
     * Runs call at once when the preference key is already true; otherwise asks first. OK runs
     * call, Don't ask stores true under key and runs call, while Cancel, back or a tap outside
     * closes without running it.
     */
    public static void showNetRequiredWarning(final Activity activity, final String key,
	    final AAfterClickCall call) {
	if (Settings.getPrefBoolean(key, false)) {
	    call.onClick();
	} else {
	    AlertDialog alertDialog = new AlertDialog.Builder(activity)
		    .setTitle(Loc.get(R.string.question))
		    .setMessage(Loc.get(R.string.qei_function_require_internet_connection))
		    .setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    call.onClick();
			}
		    }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		    }).setNeutralButton(Loc.get(R.string.dont_ask), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    Settings.setPrefBoolean(key, true);
			    call.onClick();
			}
		    }).create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.setCancelable(true);
	    alertDialog.setCanceledOnTouchOutside(true);
	    alertDialog.show();
	}

    }
    
    /**
     * Same flow as showNetRequiredWarning with a message about address search, using whatever key
     * the caller passes.
     */
    public static void showNetRequiredWarningForSearch(final Activity activity, final String key,
	    final AAfterClickCall call) {
	if (Settings.getPrefBoolean(key, false)) {
	    call.onClick();
	} else {
	    AlertDialog alertDialog = new AlertDialog.Builder(activity)
		    .setTitle(Loc.get(R.string.question))
		    .setMessage(Loc.get(R.string.qei_function_require_internet_connection_for_address))
		    .setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    call.onClick();
			}
		    }).setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		    }).setNeutralButton(Loc.get(R.string.dont_ask), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    Settings.setPrefBoolean(key, true);
			    call.onClick();
			}
		    }).create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.setCancelable(true);
	    alertDialog.setCanceledOnTouchOutside(true);
	    alertDialog.show();
	}

    }

    /**
     * Reads key but never sets it. When it is false, the dialog cannot be cancelled, so the only
     * way out is OK, which dismisses it and then runs call.
     */
    public static void showNetRequiredWarningUpdate(final Activity activity, final String key,
	    final AAfterClickCall call) {
	if (Settings.getPrefBoolean(key, false)) {
	    call.onClick();
	} else {
	    AlertDialog alertDialog = new AlertDialog.Builder(activity)
		    .setTitle(Loc.get(R.string.info))
		    .setMessage(
			    Loc.get(R.string.qei_function_require_internet_connection_due_update))
		    .setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    call.onClick();
			}
		    }).create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.setCancelable(false);
	    alertDialog.show();
	}

    }

    /**
     * Informational dialog with one OK button and no callback; back or an outside tap also closes
     * it.
     */
    public static void showNetWarning(final Activity activity) {
	AlertDialog.Builder alb = new AlertDialog.Builder(activity);
	alb.setTitle(Loc.get(R.string.info));
	alb.setMessage(Loc.get(R.string.qei_function_require_internet_connection_due_update2));
	alb.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	});
	alb.setCancelable(true);
	AlertDialog alertDialog = alb.create();
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.setOwnerActivity(activity);
	alertDialog.show();
    }

    /**
     * Same shape as showNetWarning, reporting a finished download.
     */
    public static void showDownloadSuccess(final Activity activity) {
	AlertDialog.Builder alb = new AlertDialog.Builder(activity);
	alb.setTitle(Loc.get(R.string.info));
	alb.setMessage(Loc.get(R.string.qei_download_success));
	alb.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	});
	alb.setCancelable(true);
	AlertDialog alertDialog = alb.create();
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.setOwnerActivity(activity);
	alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which stores prefString as true
     * and runs call; later calls with the same prefString run call without a dialog.
     */
    public static void showOneTimeWarning(final Activity activity, final String message,
	    final String prefString, final AAfterClickCall call) {
	// show only if not confirmed yet from settings
	if (Settings.getPrefBoolean(prefString, false)) {
	    call.onClick();
	} else {
	    AlertDialog alertDialog = new AlertDialog.Builder(activity)
		    .setCustomTitle(UtilsGUI.getCustomTitle(activity, -1, R.string.info))
		    .setMessage(message)
		    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    Settings.setPrefBoolean(prefString, true);
			    call.onClick();
			}
		    }).create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.setCancelable(false);
	    alertDialog.show();
	}
    }

    /**
     * Checks the actual hardware GPS state. If it is on, afterGpsEnabled runs immediately;
     * otherwise Yes asks the location state to turn GPS on and then calls afterGpsEnabled, while
     * No or dismissal skips the callback.
     */
    public static void showEnableGpsDialog(final Activity activity, final AGpsEnable enableGps) {
	if (!A.getLocationState().isActuallyHardwareGpsOn()) {
	    AlertDialog alertDialog = new AlertDialog.Builder(activity)
		    .setCustomTitle(
			    UtilsGUI.getCustomTitle(activity, android.R.drawable.ic_dialog_alert,
				    Loc.get(R.string.question), false))
		    .setMessage(Loc.get(R.string.qei_gps_not_enabled_enable))
		    .setPositiveButton(Loc.get(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    A.getLocationState().setGpsOn();
			    enableGps.afterGpsEnabled();
			}
		    }).setNegativeButton(Loc.get(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		    }).create();
	    alertDialog.setOwnerActivity(activity);
	    alertDialog.setCancelable(true);
	    alertDialog.setCanceledOnTouchOutside(true);
	    alertDialog.show();
	} else {
	    enableGps.afterGpsEnabled();
	}

    }

    /**
     * Uses the same message resource as showNetWarning, with identical dismiss behaviour.
     */
    public static void showWarnMaxValue(final Activity activity) {
	AlertDialog.Builder alb = new AlertDialog.Builder(activity);
	alb.setTitle(Loc.get(R.string.info));
	alb.setMessage(Loc.get(R.string.qei_function_require_internet_connection_due_update2));
	alb.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	});
	alb.setCancelable(true);
	AlertDialog alertDialog = alb.create();
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.setOwnerActivity(activity);
	alertDialog.show();
    }

    /**
     * Yes requires an update content to be registered in A. It is unregistered only
     * after it has been interrupted, its task cancelled and finished, because each of those steps
     * fetches it from the registry.
     */
    public static void showCancelDownloading(final Activity activity, final AsyncTask mTask) {
	AlertDialog alertDialog = new AlertDialog.Builder(activity)
		.setCustomTitle(
			UtilsGUI.getCustomTitle(activity, android.R.drawable.ic_dialog_alert,
				Loc.get(R.string.question), false))
		.setMessage(Loc.get(R.string.qei_cancel_downloading))
		.setPositiveButton(Loc.get(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// cancel(true) may interrupt the thread running the task; No, back or an outside tap
			// leave the download running.
			A.getUpdateContent().interruptAll();
			if (A.getUpdateContent().myTask != null)
			    A.getUpdateContent().myTask.cancel(true);
			A.getUpdateContent().finish();
			A.setUpdateContent(null);
		    }
		}).setNegativeButton(Loc.get(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).create();
	alertDialog.setOwnerActivity(activity);
	alertDialog.setCancelable(true);
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.show();
    }

    /**
     * Plain informational dialog about unplanning, closed by OK, back or an outside tap.
     */
    public static void showUnplannInfoDialog(Activity activity) {
	AlertDialog.Builder alb = new AlertDialog.Builder(activity);
	alb.setTitle(Loc.get(R.string.info));
	alb.setMessage(Loc.get(R.string.qei_unplanning_info));
	alb.setNeutralButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	});
	alb.setCancelable(true);
	AlertDialog alertDialog = alb.create();
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.setOwnerActivity(activity);
	alertDialog.show();
    }
}
