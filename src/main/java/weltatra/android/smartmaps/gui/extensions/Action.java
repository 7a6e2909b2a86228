package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.audio.VoiceCommandAction;

/**
 * Menu action that can be bound to any number of MenuButtons. It keeps each bound button so
 * enabled and toggle state reach all of them. It can also be run by voice command.
 */
public class Action implements VoiceCommandAction {

	// link to all buttons from this action
	private ArrayList<MenuButton> buttons;

	private View.OnClickListener onClick;
	private Drawable imgBitmap;
	private String name, altName, hint, prefKey;
	private int imgInt;
	private boolean visibleInAddAction, enabled, prefKeyDefault;

	/**
	 * Create action with fixed callback
	 * 
	 * @param name
	 *            name of the action
	 * @param hint
	 *            hint of the action
	 * @param resourceId
	 *            resource id
	 * @param visibleInAddAction
	 *            is this action visible in add action
	 * @param onClickAfter
	 *            what to do after click
	 */
	public Action(String name, String hint, int resourceId,
			boolean visibleInAddAction, final View.OnClickListener onClickAfter) {
		// No preference key is passed, so this action is never a toggle.
		this(name, hint, resourceId, visibleInAddAction, null, false,
				onClickAfter);
	}

	/**
	 * Create action with fixed callback
	 * 
	 * @param name
	 *            name of the action
	 * @param hint
	 *            hint of the action
	 * @param resourceId
	 *            resource id
	 * @param visibleInAddAction
	 *            is this action visible in add action
	 * @param prefKey
	 *            the preference key
	 * @param prefKeyDefault
	 *            the preference key default value
	 * @param onClickAfter
	 *            what to do after click
	 */
	public Action(String name, String hint, int resourceId,
			boolean visibleInAddAction, String prefKey, boolean prefKeyDefault,
			final View.OnClickListener onClickAfter) {
		this.name = name;
		this.hint = hint;
		this.imgInt = resourceId;
		this.imgBitmap = Images.getImageD(resourceId);
		this.visibleInAddAction = visibleInAddAction;
		this.enabled = true;
		this.prefKey = prefKey;
		this.prefKeyDefault = prefKeyDefault;

		// this is passed by parts (part1 - toggle, part2 - call this
		// onClickAfter)
		this.onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle runs before onClickAfter, so the callback already reads the flipped
				// preference. All bound buttons are re-initialized with the new value.
				if (Action.this.prefKey != null) {
					boolean val = Settings.getPrefBoolean(Action.this.prefKey,
							Action.this.prefKeyDefault);
					Settings.setPrefBoolean(Action.this.prefKey, !val);
					reinitializeButtons(!val);
				}
				if (onClickAfter != null)
					onClickAfter.onClick(v);
			}
		};
		this.buttons = new ArrayList<MenuButton>();
	}

	/**
	 * Create action with fixed callback
	 * 
	 * @param name
	 *            name of the action
	 * @param altName
	 *            alternative name of the action
	 * @param hint
	 *            hint of the action
	 * @param resourceId
	 *            resource id
	 * @param visibleInAddAction
	 *            is this action visible in add action
	 * @param prefKey
	 *            the preference key
	 * @param prefKeyDefault
	 *            the preference key default value
	 * @param onClickAfter
	 *            what to do after click
	 */
	public Action(String name, String altName, String hint, int resourceId,
			boolean visibleInAddAction, String prefKey, boolean prefKeyDefault,
			final View.OnClickListener onClickAfter) {
		// Same as the previous constructor, plus an alternative name.
		this.name = name;
		this.altName = altName;
		this.hint = hint;
		this.imgInt = resourceId;
		this.imgBitmap = Images.getImageD(resourceId);
		this.visibleInAddAction = visibleInAddAction;
		this.enabled = true;
		this.prefKey = prefKey;
		this.prefKeyDefault = prefKeyDefault;

		// this is passed by parts (part1 - toggle, part2 - call this
		// onClickAfter)
		this.onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Action.this.prefKey != null) {
					boolean val = Settings.getPrefBoolean(Action.this.prefKey,
							Action.this.prefKeyDefault);
					Settings.setPrefBoolean(Action.this.prefKey, !val);
					reinitializeButtons(!val);
				}
				if (onClickAfter != null)
					onClickAfter.onClick(v);
			}
		};
		this.buttons = new ArrayList<MenuButton>();
	}

	/**
	 * @return name of the action
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return hint of the action
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * @return resource id of the action
	 */
	public int getImgInt() {
		return imgInt;
	}

	/**
	 * @return bitmap of the action image
	 */
	public Bitmap getImgBitmap() {
		// Requires the drawable from Images.getImageD to be a BitmapDrawable; any other kind
		// throws ClassCastException.
		return ((BitmapDrawable) imgBitmap).getBitmap();
	}

	/**
	 * @return is this action visible in add action
	 */
	public boolean isVisibleInAddAction() {
		return visibleInAddAction;
	}

	/**
	 * @return action onClick()
	 */
	public View.OnClickListener getOnClickListener() {
		return onClick;
	}

	/**
	 * perform button action
	 */
	public void doAction() {
		// Passes a null View, so onClickAfter listeners must handle a null argument when the
		// action runs from code or voice.
		onClick.onClick(null);
	}

	/**
	 * a toggle action is performed
	 * 
	 * @return true if this action is a toggle action
	 */
	public boolean isToggleAction() {
		return prefKey != null;
	}

	/**
	 * set enabled state to all buttons
	 * 
	 * @param enabled
	 *            the action enabled
	 */
	public void setButtonsEnabled(boolean enabled) {
		// Stored so buttons bound later get the same state.
		this.enabled = enabled;

		for (MenuButton button : buttons) {
			button.setEnabled(enabled);
		}
	}

	/**
	 * When doing a toggle action, the buttons must be reinitialized with the
	 * correct state
	 */
	public void reinitializeButtons(boolean isUp) {
		for (MenuButton button : buttons) {
			button.initialize(isUp);
		}
	}

	/**
	 * Set this action to the given button
	 * 
	 * @param button
	 *            the button to be set
	 */
	public void setToSmButton(MenuButton button) {
		// Binding the same button twice adds it to the list twice.
		button.setButton(name, imgBitmap, hint);
		button.setOnClickListener(onClick);
		button.setEnabled(enabled);
		buttons.add(button);
	}

	/**
	 * Set this toggle action to the given button
	 * 
	 * @param button
	 *            the button to be set
	 */
	public void setToSmButtonToggle(MenuButton button) {
		button.setButton(name, imgBitmap, hint);
		button.setOnClickListener(onClick);
		// The button starts in the stored preference state, or prefKeyDefault if nothing is
		// stored.
		button.initialize(Settings.getPrefBoolean(prefKey, prefKeyDefault));
		button.setEnabled(enabled);
		buttons.add(button);
	}

	/**
	 * This method is set on Quick menu left side button. Reference to the
	 * activity is needed for the alertDialog to appear. On button is
	 * LongListener for easy removing
	 * 
	 * @param index
	 *            index of the button in the menu
	 * @param btn
	 *            button where the action will be set
	 * @param activity
	 *            reference to activity
	 */
	public void setToLeftQuickMenuButton(final int index, final MenuButton btn,
			final Activity activity) {
		// Toggle actions get button type 2, others type 1.
		if (isToggleAction()) {
			btn.setButtonType(2);
			setToSmButtonToggle(btn);
		} else {
			btn.setButtonType(1);
			setToSmButton(btn);
		}

		btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press asks for confirmation. On yes, the button is detached, reset to the
				// default for its slot index, and the menu state is saved.
				UtilsGUI.showDialogQuestion(activity,
						activity.getString(R.string.remove_x, name),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removed first so later enable or toggle changes no longer reach
								// the reset button.
								buttons.remove(btn);
								ActionsMan.setMenuButtonToDefault(index, btn,
										activity);
								ActionsMan.saveActualState();
							}
						});
				return true;
			}
		});
	}

	/*****************************************************************/
	/** Overwritten methods **/
	/*****************************************************************/

	@Override
	public boolean continueVoiceActions() {
		// Always true, so voice handling continues after this action.
		return true;
	}

	@Override
	public void doAction(ArrayList<String> recognizedWords) {
		doAction();
	}
}
