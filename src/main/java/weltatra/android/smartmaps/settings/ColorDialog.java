package weltatra.android.smartmaps.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Colour picker: one SeekBar per channel (red, green, blue and, if wanted, alpha) under a preview.
 * OK hands the tag and the picked ARGB colour to the listener.
 */
public class ColorDialog extends AlertDialog {

	public interface OnClickListener {
		public void onClick(Object tag, int color);
	}

	private final SeekBar[] bars;
	private final View preview;

	/**
	 * @param useAlpha also offer the alpha channel; without it the colour keeps its alpha
	 * @param tag handed back to the listener
	 * @param titleId title resource, 0 for none
	 */
	public ColorDialog(Context context, boolean useAlpha, final Object tag, final int color,
			final OnClickListener listener, int titleId) {
		super(context);
		if (titleId != 0)
			setTitle(Loc.get(titleId));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) Utils.getDpPixels(10);
		layout.setPadding(padding, padding, padding, padding);
		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) Utils.getDpPixels(40));

		// red, green, blue, alpha
		String[] labels = new String[] { "R", "G", "B", "A" };
		int[] values = new int[] { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
		bars = new SeekBar[4];
		for (int i = 0; i < 4; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(getColor());
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			if (i < 3 || useAlpha) {
				TextView label = new TextView(context);
				label.setText(labels[i]);
				layout.addView(label);
				layout.addView(bars[i]);
			}
		}
		setView(layout);

		setButton(BUTTON_POSITIVE, Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(tag, getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	private int getColor() {
		return Color.argb(bars[3].getProgress(), bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}
}
