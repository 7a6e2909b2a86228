/*
 * Shows and stores one color setting as an int. The row's widget swatch is painted with the
 * current value, and a click opens a ColorDialog with this object as its listener. The chosen
 * color goes through the change listener before it is persisted and the row is redrawn.
 */
package weltatra.android.smartmaps.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Custom Preference of color
 */
public class ColorPreference extends Preference implements ColorDialog.OnClickListener {

	private static final String TAG = "ColorPreference";

	/**
	 * Current color as an Android color int; it is 0 until onSetInitialValue runs.
	 */
	private int value;

	public ColorPreference(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.layout_widget_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		try {
			TextView textView = (TextView) view.findViewById(R.id.layoutWidgetPreferenceTextView);
			if (textView != null) {
				textView.setBackgroundColor(value);
				// The blank text gives the swatch a width so its background color is visible.
				textView.setText("          ");
			}
		} catch (Exception e) { 
			Logger.e(TAG, "onBindView(" + view + "), e:" + e.toString());
		}
	}

	@Override
	public void onClick(Object which, int which1) {
		if (which1 == value)
			return;
		else { 
			try { 
				// If the change listener returns false, the color is rejected and nothing is
				// stored.
				if (!callChangeListener(which1))
					return;
				value = which1;
				persistInt(value);
				notifyChanged();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onClick() {
		new ColorDialog(getContext(), true, this, value, this, 0).show();
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			try {
				value = getPersistedInt(value);
			} catch (Exception e) {
			}
		} else {
			value = Utils.parseInt(defaultValue);
			persistInt(value);
		}
	}
}
