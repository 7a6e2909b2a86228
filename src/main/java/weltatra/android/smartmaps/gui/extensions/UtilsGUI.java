/*
 * Static helpers that build the app's standard dialogs and bottom button panels, check EditText
 * input, and tie a sliding drawer to a stored preference. The question, info, error, delete and
 * overwrite helpers all call dialogDoItem, which posts to the activity's UI thread an AlertDialog
 * that cannot be cancelled and carries a title from getCustomTitle. getDialogWithEditText and
 * getDialogWithSpinner return dialogs that are created but not shown, and their input views carry
 * fixed ids that callers look up. createChooseSymbolDialog keeps its dialog, grid and spinner in
 * static fields that its listeners read when the user picks an icon.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.icons.FileIcons;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Anim;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

public class UtilsGUI {
    private static final String TAG = "GuiVarious";

    public static final int BOTTOM_PANEL_MAIN_ID = 10001;

    /**
     * Fixed ids for the three panel buttons, which callers use with findViewById to set their text
     * and listeners.
     */
    public static final int BOTTOM_PANEL_BUTTON_POSSITIVE = 10002;

    public static final int BOTTOM_PANEL_BUTTON_NEUTRAL = 10003;

    public static final int BOTTOM_PANEL_BUTTON_NEGATIVE = 10004;

    /**
     * Fixed ids for the input views of the edit-text and spinner dialogs.
     */
    public static final int DIALOG_EDIT_TEXT_ID = 10005;

    public static final int DIALOG_SPINNER_ID = 10006;

    /**
     * Does nothing, but it is non-null, so dialogDoItem still adds the button it is passed with
     * and a click simply closes the dialog.
     */
    private static DialogInterface.OnClickListener listCancel = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Math.random() in [0, 1) times Integer.MAX_VALUE, truncated, gives a value from 0 to
     * Integer.MAX_VALUE - 1; values are random, not tracked.
     */
    public static int getUniqueId() {
        return (int) (Math.random() * Integer.MAX_VALUE);
    }

    /**
     * Turns the resource ids into a bitmap through Images.getImageB and a string, with no
     * strike-through.
     */
    public static View getCustomTitle(Context c, int imageId, int textId) {
        return getCustomTitle(c, Images.getImageB(imageId), c.getString(textId), false);
    }

    public static View getCustomTitle(Context c, int imageId, String text, boolean strikeThrough) {
        return getCustomTitle(c, Images.getImageB(imageId), text, strikeThrough);
    }

    /**
     * text is parsed as HTML, so markup characters in it take effect. A null bitmap leaves the
     * layout's own image. strikeThrough draws the title struck through.
     */
    public static View getCustomTitle(Context c, Bitmap bitmap, String text, boolean strikeThrough) {
        LinearLayout ll = (LinearLayout) View.inflate(c, R.layout.layout_extension_alert_dialog_title, null);
        ImageView iv = (ImageView) ll.findViewById(R.id.image_view_title);
        if (bitmap != null) {
            // The bitmap is scaled to Images.SIZE_BIG before display.
            iv.setImageBitmap(Images.resizeBitmap(bitmap, Images.SIZE_BIG));
        }
        TextView tv = (TextView) ll.findViewById(R.id.text_view_title);
        tv.setText(Html.fromHtml(text));
        tv.setTextAppearance(c, android.R.style.TextAppearance_Large);
        tv.setTextColor(Color.WHITE);
        if (strikeThrough) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return ll;
    }

    /**
     * Yes runs positive, and No runs the no-op listCancel, so No only closes the dialog.
     */
    public static void showDialogQuestion(Activity activity, String messageText, DialogInterface.OnClickListener positive) {
        dialogDoItem(activity, activity.getString(R.string.question), messageText, activity.getString(R.string.yes),
                positive, activity.getString(R.string.no), listCancel);
    }

    public static void showDialogQuestion(Activity activity, int messageTextId, DialogInterface.OnClickListener positive) {
        dialogDoItem(activity, activity.getString(R.string.question), activity.getString(messageTextId),
                activity.getString(R.string.yes), positive, activity.getString(R.string.no), listCancel);
    }

    public static void showDialogQuestion(Activity activity, int messageTextId, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        dialogDoItem(activity, activity.getString(R.string.question), activity.getString(messageTextId),
                activity.getString(R.string.yes), positive, activity.getString(R.string.no), negative);
    }

    public static void showDialogInfo(Activity activity, int messageTextId) {
        showDialogInfo(activity, activity.getString(messageTextId));
    }

    /**
     * Takes the message text itself; with a null positive listener the dialog has only a Close
     * button.
     */
    public static void showDialogInfo(Activity activity, String messageTextId) {
        dialogDoItem(activity, activity.getString(R.string.info), messageTextId, null, null,
                activity.getString(R.string.close), listCancel);
    }

    public static void showDialogInfo(Activity activity, int messageTextId, DialogInterface.OnClickListener negative) {
        dialogDoItem(activity, activity.getString(R.string.info), activity.getString(messageTextId), null, null,
                activity.getString(R.string.close), negative);
    }

    public static void showDialogError(Activity activity, int messageTextId) {
        dialogDoItem(activity, activity.getString(R.string.error), activity.getString(messageTextId), null, null,
                activity.getString(R.string.close), listCancel);
    }

    public static void showDialogError(Activity activity, int messageTextId, DialogInterface.OnClickListener negative) {
        showDialogError(activity, activity.getString(messageTextId), negative);
    }

    public static void showDialogError(Activity activity, String messageTextId) {
        dialogDoItem(activity, activity.getString(R.string.error), messageTextId, null, null,
                activity.getString(R.string.close), listCancel);
    }

    public static void showDialogError(Activity activity, String messageTextId, DialogInterface.OnClickListener negative) {
        dialogDoItem(activity, activity.getString(R.string.error), messageTextId, null, null,
                activity.getString(R.string.close), negative);
    }

    /**
     * A null name gives the "selected items" wording; otherwise the name is put into the
     * single-item message through Loc.get. Yes runs positive and No only closes.
     */
    public static void dialogDeleteItem(Activity activity, String name, DialogInterface.OnClickListener positive) {
        dialogDoItem(activity, Loc.get(R.string.question), name != null ? Loc.get(
                R.string.qei_do_you_really_want_to_delete_x,
                name) : (Loc.get(R.string.qei_do_you_really_want_to_delete_selected_items)), Loc.get(R.string.yes), positive,
                Loc.get(R.string.no), listCancel);
    }

    public static void dialogDeleteItem(Activity activity, String name, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        dialogDoItem(activity, Loc.get(R.string.question), name != null ? Loc.get(
                R.string.qei_do_you_really_want_to_delete_x,
                name) : (Loc.get(R.string.qei_do_you_really_want_to_delete_selected_items)), Loc.get(R.string.yes), positive,
                Loc.get(R.string.no), negative);
    }

    /**
     * Same pattern as dialogDeleteItem, with the overwrite wording.
     */
    public static void dialogOverwriteItem(Activity activity, String name, DialogInterface.OnClickListener positive) {
        dialogDoItem(activity, Loc.get(R.string.question), name != null ? Loc.get(
                R.string.qei_do_you_really_want_to_overwrite_x,
                name) : (Loc.get(R.string.qei_do_you_really_want_to_overwrite_selected_items)), Loc.get(R.string.yes), positive,
                Loc.get(R.string.no), listCancel);
    }

    /**
     * Posting through runOnUiThread lets callers on background threads use these dialogs. A button
     * is added only when its listener is non-null. Back and touches outside are disabled, so a
     * button click is the only way to close the dialog.
     */
    private static void dialogDoItem(final Activity activity, final String title, final String message,
            final String positiveButtonTitle, final DialogInterface.OnClickListener positive, final String negativeButtonTitle,
            final DialogInterface.OnClickListener negative) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A null bitmap keeps the title layout's own image.
                AlertDialog dialog = new AlertDialog.Builder(activity).setCustomTitle(getCustomTitle(activity, null, title, false))
                        .setMessage(message).create();
                if (positive != null)
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonTitle, positive);
                if (negative != null)
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonTitle, negative);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOwnerActivity(activity);
                dialog.show();
            }
        });
    }

    /**
     * The dialog is created, not shown. The EditText gets the id DIALOG_EDIT_TEXT_ID, by which
     * callers read it.
     */
    public static AlertDialog getDialogWithEditText(Activity activity, String title, String setText,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        LinearLayout ll = new LinearLayout(activity);
        EditText et = new EditText(activity);
        // The field spans the dialog's width inside a padded LinearLayout.
        et.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        et.setText(setText);
        et.setId(DIALOG_EDIT_TEXT_ID);
        ll.addView(et);
        ll.setPadding(10, 5, 10, 5);
        return new AlertDialog.Builder(activity).setTitle(title).setView(ll).setPositiveButton(Loc.get(R.string.ok), positive)
                .setNegativeButton(Loc.get(R.string.cancel), negative).create();
    }

    public static AlertDialog getDialogWithSpinner(Activity activity, String title, ArrayList<DataInfo> dataList,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        LinearLayout ll = new LinearLayout(activity);
        Spinner spinner = new Spinner(activity);
        spinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        spinner.setId(DIALOG_SPINNER_ID);
        ll.addView(spinner);
        ll.setPadding(10, 5, 10, 5);

        // Entries come from dataList through IconedListAdapter, with the second text line hidden.
        IconedListAdapter ila = new IconedListAdapter(activity, dataList, spinner, true);
        ila.setTextView02Visible(View.GONE, true);
        spinner.setAdapter(ila);

        return new AlertDialog.Builder(activity).setTitle(title).setView(ll).setPositiveButton(Loc.get(R.string.ok), positive)
                .setNegativeButton(Loc.get(R.string.cancel), negative).create();
    }

    /**
     * The three buttons have width 0 and weight 1, so they split the row equally; they get no text
     * or listeners here. A generated panel id lets RelativeLayout rules refer to the panel.
     */
    public static LinearLayout createBottom3ButtonPanel(Activity activity) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundResource(android.R.drawable.bottom_bar);
        int padding = (int) Utils.getDpPixels(3);
        ll.setPadding(padding, padding, padding, padding);
        ll.setId(View.generateViewId());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;

        Button b1 = new Button(activity);
        b1.setId(BOTTOM_PANEL_BUTTON_POSSITIVE);
        ll.addView(b1, lp);
        Button b2 = new Button(activity);
        b2.setId(BOTTOM_PANEL_BUTTON_NEUTRAL);
        ll.addView(b2, lp);
        Button b3 = new Button(activity);
        b3.setId(BOTTOM_PANEL_BUTTON_NEGATIVE);
        ll.addView(b3, lp);

        return ll;
    }

    public static void addBottom3ButtonPanelToActivity(Activity activity, final RelativeLayout rl, View addView, boolean fillMax) {
        // A generated id replaces any id the view had, because the BELOW rule must name it.
        addView.setId(View.generateViewId());
        LinearLayout ll = createBottom3ButtonPanel(activity);
        RelativeLayout.LayoutParams rlp1, rlp2;

        // With fillMax the content runs from the top down to the panel, which is pinned to the
        // bottom. Without it, the content wraps at the top and the panel sits directly below it.
        if (fillMax) {
            rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp1.addRule(RelativeLayout.ABOVE, ll.getId());
            rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp2.addRule(RelativeLayout.BELOW, addView.getId());
        }

        rl.addView(ll, rlp2);
        rl.addView(addView, rlp1);
    }

    /**
     * Returns the text, or null when it is empty; whitespace counts as text. When empty, the field
     * shakes and, if it has a non-empty hint, a toast names it, e.g. hint "Name" is inserted into
     * the wrong_item_x message.
     */
    public static String getTextFromEditText(EditText et) {
        String returnValue = et.getText().toString();
        if (returnValue.length() == 0) {
            et.startAnimation(Anim.getShake());
            CharSequence helpText = et.getHint();
            String helpText2 = "";
            if (helpText != null)
                helpText2 = et.getHint().toString();
            if (helpText2.length() > 0)
                ManagerNotify.toastShortMessage(Loc.get(R.string.wrong_item_x, helpText2));
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Returns the parsed coordinate, or -999 when parsing throws. An actual result of -999 is
     * treated the same way, so callers check for -999.
     */
    public static double getCoordinateFromEditText(EditText et) {
        String text = et.getText().toString();
        double returnValue = -999;

        try {
            returnValue = Utils.parseWGS84Coordinate(text);
        } catch (Exception ex) {
            Logger.w(TAG, "getCoordinateFromEditText(), coo:" + text + ", e:" + ex.toString());
            returnValue = -999;
        }

        // -999 marks an invalid coordinate
        if (returnValue == -999) {
            et.startAnimation(Anim.getShake());
            CharSequence hint = et.getHint();
            String helpText = hint != null ? hint.toString() : "";
            if (helpText.length() > 0)
                ManagerNotify.toastShortMessage(Loc.get(R.string.wrong_item_x, helpText));
        }

        return returnValue;
    }

    /**
     * Set by each createChooseSymbolDialog call and read by its listeners: the grid click
     * dismisses whatever dialog is stored here.
     */
    private static AlertDialog dialog;

    private static GridView gridView;

    private static Spinner spinner;

    /**
     * 创建选择点的icon的对话框
     * 
     * @param context
     *            调用对话框的上下文.
     * @param fileIcons
     *            所有Icon集合
     * @param iconPrefix
     *            prefix of the icons to show
     * @return Dialog.
     */
    public static Dialog createChooseSymbolDialog(final ImportDataScreen context, final Vector<FileIcons> fileIcons,
            final String iconPrefix) {

        // get layout from inflater
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_choose_symbol, null);

        // create dialog
        dialog = new AlertDialog.Builder(context).setTitle(Loc.get(R.string.choose)).setView(layout)
                .setNegativeButton(Loc.get(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        // get grid view
        gridView = (GridView) layout.findViewById(R.id.layoutChooseSymbolGridView01);

        // One spinner entry per FileIcons name, in the same order, so a spinner position also
        // indexes fileIcons.
        ArrayList<DataInfo> dataList = new ArrayList<DataInfo>();
        for (int j = 0; j < fileIcons.size(); j++) {
            dataList.add(new DataInfo(fileIcons.get(j).getName()));
        }

        spinner = (Spinner) layout.findViewById(R.id.layoutChooseSymbolSpinner01);
        IconedListAdapter ila = new IconedListAdapter(context, dataList, spinner, true);
        ila.setTextView02Visible(View.GONE, true);
        spinner.setAdapter(ila);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Each selection builds a new grid adapter from that set's icons filtered by
            // iconPrefix, and a new click handler. A click passes the icon name at the clicked
            // grid position to setIconToLastCategory, then closes the dialog.
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // pridam do gridu
                GridListAdapter gridAdapter = new GridListAdapter(context, fileIcons.get(pos).getIcons(iconPrefix));
                gridView.setAdapter(gridAdapter);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        context.setIconToLastCategory(fileIcons.get(pos).getIconsName(iconPrefix, position));
                        dialog.dismiss();
                    }

                });
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selecting the first set lets the selection listener fill the grid before the user
        // touches the spinner.
        spinner.setSelection(0);

        // With one set or none, there is nothing to choose, so the spinner is hidden.
        if (dataList.size() <= 1)
            spinner.setVisibility(View.GONE);

        return dialog;
    }

    /**
     * The activity must contain slider_drawer and image_view_slider_handle. Opening or closing
     * swaps the handle image and stores the state under preferenceKey. A missing preference
     * defaults to true, so the drawer starts open.
     */
    public static void slidingDrawerInit(final Activity activity, final String preferenceKey) {
        SlidingDrawer mDrawer = (SlidingDrawer) activity.findViewById(R.id.slider_drawer);
        mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                ((ImageView) activity.findViewById(R.id.image_view_slider_handle))
                        .setImageResource(R.drawable.bottom_switcher_expanded_background);
                Settings.setPrefBoolean(preferenceKey, true);
            }
        });

        mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                ((ImageView) activity.findViewById(R.id.image_view_slider_handle))
                        .setImageResource(R.drawable.bottom_switcher_collapsed_background);
                Settings.setPrefBoolean(preferenceKey, false);
            }
        });

        if (Settings.getPrefBoolean(preferenceKey, true))
            mDrawer.open();
    }

    /**
     * The Menu key toggles the drawer and returns true to mark the key as handled; any other key
     * returns false and is left to the caller.
     */
    public static boolean slidingDrawerMenuKey(Activity activity, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            SlidingDrawer mDrawer = (SlidingDrawer) activity.findViewById(R.id.slider_drawer);

            if (mDrawer.isOpened())
                mDrawer.close();
            else
                mDrawer.open();
            return true;
        }
        return false;
    }
}
