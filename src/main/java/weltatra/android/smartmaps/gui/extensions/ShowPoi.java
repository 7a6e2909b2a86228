/*
 * Runs as an AsyncTask. On the UI thread, it first shows a progress dialog if the POI manager is
 * not yet set up. It then calls A.getPoiManager on a background thread. Back on the UI thread, it
 * closes the dialog and branches on how many databases the manager reports.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.PoiBrowser;
import weltatra.android.smartmaps.poi.PoiManager;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;

/*
 * Loads the POI manager in background, then opens the POI browser
 * or, when there is no database, asks the user with a dialog
 */
class ShowPoi extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "ActionMan-ShowPoi";

	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
		// Once PoiManager is initialized, no dialog is shown and dialog stays null. A finishing
		// activity is skipped because a dialog cannot be shown for it.
		if (!PoiManager.initialized) {
			if (!Settings.getCurrentActivity().isFinishing()) {
				dialog = ProgressDialog.show(Settings.getCurrentActivity(), null, Loc.get(R.string.loading));
			}
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// The returned manager is discarded here; onPostExecute calls the getter again on the UI
		// thread to read the database count.
		A.getPoiManager();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Errors while closing the dialog are only logged, so the browser or the question
			// below still opens.
			if (dialog != null) {
				dialog.cancel();
				dialog = null;

			}
		} catch (Exception e) {
			Logger.w(TAG, "onPostExecute(), e:" + e.toString());
		}

		if (A.getPoiManager().getDatabasesSize() > 0) {
			Intent myIntent = new Intent(Settings.getCurrentActivity(), PoiBrowser.class);
			Settings.getCurrentActivity().startActivity(myIntent);

		} else {
			// The question's click handler ignores which button was pressed and runs action 20090.
			UtilsGUI.showDialogQuestion(Settings.getCurrentActivity(), R.string.no_database_file,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionsMan.getAction(20090).doAction();
						}
					});
		}
	}
}
