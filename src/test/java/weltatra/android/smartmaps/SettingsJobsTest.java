package weltatra.android.smartmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import weltatra.android.smartmaps.gui.ActivationScreen;
import weltatra.android.smartmaps.gui.UpdateScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;

/**
 * Issue 15: settings, activation, updates, legend, the main dialogs, the quick menu, voice commands,
 * backup and InfoBox, each from Main's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/** the data root the app chooses at start (each test has its own storage) */
	static File root() {
		return new File(Environment.getExternalStorageDirectory(), Main.APP_NAME);
	}

	AppRun run = new AppRun();

	@After
	public void stop() {
		if (run.controller != null && !run.controller.get().isDestroyed())
			run.stop();
		else if (run.server != null)
			run.server.stop();
	}

	@Test
	public void settingChangeTakesEffectAndConfigFileIsReadAtNextStart() throws Exception {
		Main main = start();
		// the config file is written at the end of the start, before the quick menu count was ever set
		File config = new File(root(), "config/smartmaps.cfg");
		assertTrue(config.exists());
		assertFalse(prefs().contains(Settings.KEY_S_MAIN_QUICK_MENU_ITEM_COUNT));
		assertTrue(read(config).contains("QuickMenuItems=\"4\""));

		// bottom panel: settings, settings; the coordinates as decimal degrees
		clickMenu(main, R.string.menu_settings);
		clickMenu(main, R.string.menu_settings_settings);
		SettingsView settings = next(main, SettingsView.class);
		((ListPreference) settings.findPreference("KEY_S_UNITS_COORDINATES")).setValue("wgs1");
		assertEquals("N 50.50000°", Utils.formatLatitude(50.5));
		settings.finish();
		last.pause().stop().destroy();

		// a map centre whose northing has fewer digits than its easting
		Location centre = new Location("test");
		centre.setLatitude(5.5);
		centre.setLongitude(14.5);
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(centre);
		AppRun.waitFor(() -> true);
		double lat = A.getMapContent().getLastCenterPoint().getLatitude();
		double lon = A.getMapContent().getLastCenterPoint().getLongitude();
		assertEquals(5.5, lat, 0.001);
		run.stop();
		assertTrue(read(config).contains("CoordFormat=\"wgs1\""));

		// the next start takes the settings and the map position from the file
		prefs().edit().clear().commit();
		start();
		assertEquals("wgs1", Settings.getPrefString("KEY_S_UNITS_COORDINATES", ""));
		assertEquals(lat, A.getMapContent().getLastCenterPoint().getLatitude(), 0.001);
		assertEquals(lon, A.getMapContent().getLastCenterPoint().getLongitude(), 0.001);
	}

	@Test
	public void activationIsRefusedAndShownAlsoWhenReloadedFromItsFile() throws Exception {
		Main main = run.start().get();
		// the first start's dialog offers the activation
		press(AlertDialog.BUTTON_NEUTRAL);
		ActivationScreen screen = next(main, ActivationScreen.class);
		((EditText) screen.findViewById(R.id.layoutActivationScreenEditTextName)).setText("jan");
		((EditText) screen.findViewById(R.id.layoutActivationScreenEditTextPassword)).setText("heslo");
		((EditText) screen.findViewById(R.id.layoutActivationScreenEditTextSerialNumber)).setText("00001111AAAABBBB");
		screen.findViewById(R.id.btn_bottom_01).performClick();
		// the net warning, then where to bind the licence
		press(AlertDialog.BUTTON_NEUTRAL);
		String to = chooseLicenceTarget();
		String refusal = "Response: error: serials 00001111AAAABBBB of jan can not be activated to " + to;
		assertEquals(refusal, waitForDialogText());
		assertFalse(UtilsPS.isLicenced());

		// the request stays in activation.xml; the next start offers it again and sends it as it was
		screen.finish();
		run.stop();
		run.start();
		press(AlertDialog.BUTTON_POSITIVE);
		next(A.getMain(), ActivationScreen.class);
		chooseLicenceTarget();
		assertEquals(refusal, waitForDialogText());
		assertFalse(UtilsPS.isLicenced());
	}

	@Test
	public void updateScreenDownloadsFreeMapIntoMapsFolder() throws Exception {
		File updates = Files.createTempDirectory("updates").toFile();
		MapJobsTest.mxo(new File(updates, "maps/praha.mxo"), 1, "Praha", 458000, 5548000);
		System.setProperty("standin.updates", updates.getPath());
		// the list of the screen is kept for the life of the process; a test starts as a new process
		Field categories = UpdateScreen.class.getDeclaredField("categories");
		categories.setAccessible(true);
		categories.set(null, null);
		Main main = start();

		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_UPDATE).doAction();
		press(AlertDialog.BUTTON_POSITIVE);
		UpdateScreen screen = next(main, UpdateScreen.class);
		LinearLayout items = (LinearLayout) screen.findViewById(R.id.linearLayoutUpdateItems);
		AppRun.waitFor(() -> items.getChildCount() > 0);
		assertEquals(1, items.getChildCount());
		View category = items.getChildAt(0);
		assertEquals(screen.getString(R.string.free_maps), ((TextView) category.findViewById(R.id.textView1)).getText());
		View item = ((LinearLayout) category.findViewById(R.id.updateitems)).getChildAt(0);
		assertEquals("praha", ((TextView) item.findViewById(R.id.layoutUpdateScreenItemTextView01)).getText());

		item.findViewById(R.id.layoutUpdateScreenItemButton01).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		File map = new File(root(), "maps/praha.mxo");
		AppRun.waitFor(() -> map.length() == new File(updates, "maps/praha.mxo").length());
		assertArrayEquals(Files.readAllBytes(new File(updates, "maps/praha.mxo").toPath()), Files.readAllBytes(map.toPath()));

		// leaving the screen: the maps changed, the application restarts and offers the new map
		screen.finish();
		last.pause().stop().destroy();
		AppRun.waitFor(() -> true);
		AlertDialog finish = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.main_finish_maps_changed), shadowOf(finish).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (shadowOf(main).peekNextStartedActivity() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		run.controller.pause().stop().destroy();
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		run.server.stop();
		run.start(restart);
		boolean listed = false;
		for (StoreManagerMapInfo info : FileMapPsManager.getMapsAllSingleSorted(-1, false))
			listed |= info.filePath.endsWith("maps/praha.mxo");
		assertTrue(listed);
	}

	// ------------------------------------------------------------------------------------------

	/** Presses a button of the dialog shown last and lets the main looper run what it posts. */
	static void press(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppRun.waitFor(() -> true);
	}

	/** Picks the first target the device offers for a licence; the licence server refuses it. */
	static String chooseLicenceTarget() throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		String[] targets = { "DEVICE", "SDCARD", "SIM" };
		for (int i = 0; i < 3; i++)
			if (dialog.getButton(buttons[i]).isEnabled()) {
				press(buttons[i]);
				return targets[i];
			}
		throw new AssertionError("no licence target");
	}

	/** The text of the dialog that shows a text view (the answer of a server), once it is shown. */
	static String waitForDialogText() throws Exception {
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof TextView);
		String text = ((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString();
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	/** Starts the app and closes the dialogs of the first start (news, start-up menu). */
	Main start() throws Exception {
		Main main = run.start().get();
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().dismiss();
		return main;
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Clicks the first shown MenuButton with this text. */
	static void clickMenu(Activity activity, int text) throws Exception {
		MenuButton button = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertNotNull(activity.getString(text), button);
		button.performClick();
		AppRun.waitFor(() -> true);
	}

	static MenuButton find(View view, String text) {
		if (view instanceof MenuButton && text.equals(((MenuButton) view).getText()))
			return (MenuButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MenuButton found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the screen built last by next */
	static ActivityController<? extends Activity> last;

	/** Builds the screen the activity started last, which must be of this class. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		last = controller;
		AppRun.waitFor(() -> true);
		return controller.get();
	}
}
