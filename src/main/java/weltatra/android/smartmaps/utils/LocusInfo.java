package weltatra.android.smartmaps.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 
 * Returns identifiers of the current device (SD card, SIM and Android ID)
 * in the result extras of the received broadcast.
 */
public class LocusInfo extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String root = intent.getStringExtra("dirRoot");
		
		Bundle results = getResultExtras(true);
		// Add results,
		if (root == null || root.length() == 0) 
			return;
			
		results.putString("sd", Coder.getSdCardId(context, root));
		results.putString("sim", Coder.getSimId(context));
		results.putString("serial", Coder.getAndroidID(context));
	}
}
