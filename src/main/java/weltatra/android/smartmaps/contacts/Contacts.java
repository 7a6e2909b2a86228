package weltatra.android.smartmaps.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Logger;

/**
 * Picks a contact that has a postal address. The picked contact comes back as a DataInfo with the
 * contact name as name and the address as description.
 */
public class Contacts {

	private static final String TAG = "Contacts";

	public interface ContactSelectedInterface {
		public void selected(DataInfo contactDataInfo);
	}

	/**
	 * Lists one row per postal address of the contacts, sorted by name.
	 * 
	 * @param requestCode code of the caller's request; no result is sent, the pick goes to
	 *            the listener
	 */
	public static void showContactList(final Activity activity, int requestCode,
			final ContactSelectedInterface listener) {
		final ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(StructuredPostal.CONTENT_URI,
					new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS },
					null, null, StructuredPostal.DISPLAY_NAME);
			while (cursor != null && cursor.moveToNext()) {
				String address = cursor.getString(1);
				if (address != null && address.trim().length() > 0)
					data.add(new DataInfo(cursor.getString(0), address.replace('\n', ' ').trim()));
			}
		} catch (Exception e) {
			Logger.e(TAG, "showContactList()", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (data.size() == 0) {
			UtilsGUI.showDialogInfo(activity, R.string.main_contacts_no_address);
			return;
		}

		IconedListAdapter adapter = new IconedListAdapter(activity, data, null, true);
		new AlertDialog.Builder(activity)
				.setTitle(Loc.get(R.string.contact))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.selected(data.get(which));
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), null)
				.show();
	}
}
