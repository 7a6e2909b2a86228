/*
 * EditText subclass that only adds a context-only constructor.
 */
package weltatra.android.smartmaps.gui;

import android.content.Context;
import android.widget.EditText;

class EditTextPro extends EditText {
    public EditTextPro(Context context) {
        super(context);
    }
}
