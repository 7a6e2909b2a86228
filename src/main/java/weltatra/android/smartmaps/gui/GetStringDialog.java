/*
 * Asks the user for a piece of text in a dialog-style screen and returns it under RESULT_TEXT.
 * Title, description, prefilled value, hint and minimum line count come from intent extras; OK
 * returns the text with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package weltatra.android.smartmaps.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.utils.Logger;

public class GetStringDialog extends CustomActivity {

	private static String TAG = "GetStringDialog";

	public final static String EXTRA_TITLE = "title";
	public final static String EXTRA_DESCRIPTION = "desc";
	public final static String EXTRA_HINT = "hint";
	public final static String EXTRA_PRE_VALUE = "EXTRA_PRE_VALUE";
	public final static String EXTRA_LINES = "lines";
	public final static String RESULT_TEXT = "text";

	private Button buttonOk, buttonCancel;
	private EditText editText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout rl = new RelativeLayout(this);

		try {
			View view = View.inflate(this, R.layout.layout_get_string, null);
			TextView textView = (TextView) view.findViewById(R.id.layoutGetStringTextViewTitle);
			String title = getIntent().getStringExtra(EXTRA_TITLE);
			// A missing title or description hides its view instead of showing an empty line.
			if (title == null) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setText(title);
			}

			textView = (TextView) view.findViewById(R.id.layoutGetStringTextViewDesc);
			String desc = getIntent().getStringExtra(EXTRA_DESCRIPTION);
			if (desc == null) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setText(desc);
			}
			((TextView) view.findViewById(R.id.layoutGetStringTextViewTitle))
			.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			
			((TextView) view.findViewById(R.id.layoutGetStringTextViewDesc))
			.setTextAppearance(this, android.R.style.TextAppearance_Small);
			
			editText = (EditText) view.findViewById(R.id.libcoreGetStringEditText01);
			// EXTRA_LINES sets the minimum height of the input in lines, defaulting to 1.
			int lines = getIntent().getIntExtra(EXTRA_LINES, 1);
			editText.setMinLines(lines);
			editText.setText(getIntent().getStringExtra(EXTRA_PRE_VALUE));
			editText.setHint(getIntent().getStringExtra(EXTRA_HINT));

			// The helper wraps the inflated view with a three-button bottom panel; its buttons are
			// then found by ids 10002 and 10004 for OK and Cancel, and 10003 is hidden.
			UtilsGUI.addBottom3ButtonPanelToActivity(this, rl, view, false);
			buttonOk = (Button) rl
					.findViewById(10002);
			buttonOk.setText(R.string.ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the helper returns null the dialog stays open and no result is set.
					String text = UtilsGUI.getTextFromEditText(editText);
					if (text != null) {
						Intent intent = new Intent();
						intent.putExtra(RESULT_TEXT, text);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});

			buttonCancel = (Button) rl
					.findViewById(10004);
			buttonCancel.setText(R.string.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			rl.findViewById(10003).setVisibility(
					View.GONE);

			setContentView(rl);
		} catch (Exception e) {
			Logger.e(TAG, "onCreate()", e);
		}
	}
}
