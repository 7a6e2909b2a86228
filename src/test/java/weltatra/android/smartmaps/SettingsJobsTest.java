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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.ActivationScreen;
import weltatra.android.smartmaps.gui.GetLocation;
import weltatra.android.smartmaps.gui.LegendScreen;
import weltatra.android.smartmaps.gui.MapSelect;
import weltatra.android.smartmaps.gui.UpdateScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.poi.FilePAbstract;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.audio.AudioPlayService;

/**
 * Settings, activation, updates, legend, the main dialogs, the quick menu, voice commands,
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
		// the language code and the start-up menu's flag are kept for the life of the process; the next
		// test is a new one
		Settings.setLanguage(null);
		ActionsMan.screenStartMenu = true;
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
	public void downloadCanBeCancelled() throws Exception {
		File updates = new File(Environment.getExternalStorageDirectory(), "updates");
		File big = new File(updates, "maps/big.mxo");
		big.getParentFile().mkdirs();
		Files.write(big.toPath(), new byte[32 << 20]);
		System.setProperty("standin.updates", updates.getPath());
		newProcess();
		// from the start-up menu: its last row shows the last online map and opens the update screen
		Main main = run.start().get();
		AppRun.waitFor(() -> FileMapPsTypeOnlineManager.getInstatnce().getMapSize() > 0);
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(A.getMapContent().isOnlineMapUsing());
		UpdateScreen screen = next(main, UpdateScreen.class);
		LinearLayout items = (LinearLayout) screen.findViewById(R.id.linearLayoutUpdateItems);
		AppRun.waitFor(() -> items.getChildCount() > 0);
		View item = ((LinearLayout) items.getChildAt(0).findViewById(R.id.updateitems)).getChildAt(0);
		Button button = (Button) item.findViewById(R.id.layoutUpdateScreenItemButton01);
		button.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.cancel), button.getText());
		button.performClick();
		TextView label = (TextView) item.findViewById(R.id.layoutUpdateScreenItemTextView01);
		AppRun.waitFor(() -> "Interupted by user".equals(label.getText().toString()));
		assertFalse(new File(root(), "maps/big.mxo").exists());
	}

	/** Opens the settings screen of the type, taps the colour preference and picks 0xff204060 in its dialog. */
	private SettingsView pickColour(Main main, int type, String key) throws Exception {
		SettingsView settings = open(SettingsView.class, new Intent(main, SettingsView.class)
				.putExtra(SettingsView.INTENT_EXTRA_TYPE, type));
		ListView list = settings.getListView();
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				row = i;
		settings.getPreferenceScreen().onItemClick(list, null, row, row);
		AppRun.waitFor(() -> true);
		// red, green, blue, alpha
		ViewGroup bars = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		int[] values = { 0x20, 0x40, 0x60, 0xff };
		int bar = 0;
		for (int i = 0; i < bars.getChildCount(); i++)
			if (bars.getChildAt(i) instanceof SeekBar)
				((SeekBar) bars.getChildAt(i)).setProgress(values[bar++]);
		press(AlertDialog.BUTTON_POSITIVE);
		return settings;
	}

	@Test
	public void menuColourPickedInColorDialogRepaintsButtonsAndComesBackAtNextStart() throws Exception {
		Main main = start();
		SettingsView settings = pickColour(main, SettingsView.TYPE_ONLY_SCREEN_AND_MENU, "KEY_S_MENU_SHOW_MENU_MAIN_COLOR");
		assertEquals(0xff204060, Settings.getColorButtons());
		assertEquals(0xff204060, MenuButton.COLOR_NOT_SELECTED);
		assertEquals(Color.WHITE, MenuButton.COLOR_TEXT_NOT_SELECTED);

		settings.finish();
		last.pause().stop().destroy();
		run.stop();
		prefs().edit().clear().commit();
		start();
		assertEquals(0xff204060, Settings.getColorButtons());
	}

	@Test
	public void trackColourPickedInColorDialogReachesTheTrackSettingAtOnce() throws Exception {
		Main main = start();
		pickColour(main, SettingsView.TYPE_ONLY_TRACK, "KEY_I_TRACK_SHOW_TRACK_COLOR");
		// the screen's listener gets the picked colour, not the one shown before
		assertEquals(0xff204060, SettingValues.TRACK_MAP_ITEM_ROUTE_COLOR);
	}

	@Test
	public void volumeKeysSetTheNavigationVoiceUnlessTheyZoom() throws Exception {
		Main main = start();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, AudioPlayService.originalVolumeMedia);
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, AudioPlayService.originalVolumeMedia);
		// a whole press, down and up, moves the volume one step
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// with the hardware zoom keys set, the volume stays
		Settings.setPrefBoolean("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE", true);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void homeAddressIsChosenThroughGetLocation() throws Exception {
		Main main = start();
		// the map as shown, whose centre is offered
		main.mapView.draw(new Canvas(Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(),
				Bitmap.Config.ARGB_8888)));
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		clickMenu(main, R.string.menu_settings);
		clickMenu(main, R.string.menu_settings_settings);
		SettingsView settings = next(main, SettingsView.class);
		Preference home = settings.findPreference("KEY_S_NAVIGATION_ADDRESS_HOME");
		home.getOnPreferenceClickListener().onPreferenceClick(home);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(10120, request.requestCode);
		GetLocation source = open(GetLocation.class, request.intent);
		// the map centre as the home address
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) source.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DataInfo) list.getAdapter().getItem(i)).getName().equals(source.getString(R.string.map_center)))
				row = i;
		shadowOf(list).performItemClick(row);
		assertTrue(source.isFinishing());
		shadowOf(settings).receiveResult(request.intent, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());

		Waypoint saved = Waypoint.waypointFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_HOME", ""));
		assertEquals(centre.getLatitude(), saved.getLocation().getLatitude(), 1e-5);
		assertEquals(centre.getLongitude(), saved.getLocation().getLongitude(), 1e-5);
		assertEquals(Waypoint.getNameFromString(Settings.getPrefString("KEY_S_NAVIGATION_ADDRESS_HOME", "")),
				home.getSummary());
	}

	@Test
	public void languageRestartsTheAppAndFactoryResetRestoresDefaults() throws Exception {
		Main main = start();
		Intent intent = new Intent(main, SettingsView.class).putExtra(SettingsView.INTENT_EXTRA_TYPE,
				SettingsView.TYPE_ONLY_MISCELLANEOUS);
		SettingsView settings = open(SettingsView.class, intent);
		((ListPreference) settings.findPreference("KEY_S_LANGUAGE")).setValue("cs");
		((ListPreference) settings.findPreference("KEY_S_UNITS_COORDINATES")).setValue("wgs3");
		main = restartAfter(settings);
		assertEquals("cs", Locale.getDefault().getLanguage());
		assertEquals("cs", Settings.getLanguageCode());

		// factory reset: confirmed, it clears the settings when the screen closes and restarts
		settings = open(SettingsView.class, intent);
		Preference reset = byTitle(settings.getPreferenceScreen(), settings.getString(R.string.pref_misc_others_factory_reset));
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		restartAfter(settings);
		assertEquals("wgs2", Settings.getPrefString("KEY_S_UNITS_COORDINATES", "wgs2"));
		assertEquals("", Settings.getPrefString(Settings.KEY_S_LANGUAGE, ""));
		assertTrue(read(new File(root(), "config/smartmaps.cfg")).contains("CoordFormat=\"wgs2\""));
	}

	@Test
	public void eachLanguageShowsTheScreensInItAndEnglishComesBack() throws Exception {
		Main main = start();
		String[][] cancel = { { "cs", "Zrušit" }, { "sk", "Zrušiť" }, { "pl", "Anuluj" }, { "en", "Cancel" } };
		for (String[] language : cancel) {
			SettingsView settings = open(SettingsView.class, new Intent(main, SettingsView.class)
					.putExtra(SettingsView.INTENT_EXTRA_TYPE, SettingsView.TYPE_ONLY_MISCELLANEOUS));
			((ListPreference) settings.findPreference("KEY_S_LANGUAGE")).setValue(language[0]);
			main = restartAfter(settings);
			assertEquals(language[1], main.getString(R.string.cancel));
		}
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

		// the settings offer the activation too
		SettingsView settings = open(SettingsView.class, new Intent(A.getMain(), SettingsView.class)
				.putExtra(SettingsView.INTENT_EXTRA_TYPE, SettingsView.TYPE_ONLY_MISCELLANEOUS));
		ListView list = settings.getListView();
		Preference activate = byTitle(settings.getPreferenceScreen(), settings.getString(R.string.pref_misc_activation_activate_map));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == activate)
				settings.getPreferenceScreen().onItemClick(list, null, i, i);
		assertTrue(settings.isFinishing());
		assertEquals(ActivationScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateScreenDownloadsFreeMapIntoMapsFolder() throws Exception {
		File updates = new File(Environment.getExternalStorageDirectory(), "updates");
		MapJobsTest.mxo(new File(updates, "maps/praha.mxo"), 1, "Praha", 458000, 5548000);
		write(new File(updates, "config/legend.xml"), "<legend/>");
		System.setProperty("standin.updates", updates.getPath());
		newProcess();
		// a serial of an earlier activation: the serial check of the licence service refuses it
		write(new File(root(), "config/serials.cfg"), "BBBB");
		Main main = start();

		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_UPDATE).doAction();
		press(AlertDialog.BUTTON_POSITIVE);
		UpdateScreen screen = next(main, UpdateScreen.class);
		LinearLayout items = (LinearLayout) screen.findViewById(R.id.linearLayoutUpdateItems);
		AppRun.waitFor(() -> items.getChildCount() > 0);
		// the data of update.xml and the free maps of maplist.xml, whichever answers first
		assertEquals(2, items.getChildCount());
		View data = category(items, screen.getString(R.string.app_data));
		assertEquals("legend.xml", ((TextView) ((LinearLayout) data.findViewById(R.id.updateitems)).getChildAt(0)
				.findViewById(R.id.layoutUpdateScreenItemTextView01)).getText());
		View category = category(items, screen.getString(R.string.free_maps));
		View item = ((LinearLayout) category.findViewById(R.id.updateitems)).getChildAt(0);
		assertEquals("praha", ((TextView) item.findViewById(R.id.layoutUpdateScreenItemTextView01)).getText());
		assertTrue(A.getUtilsPS().getProducts().isEmpty());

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

	@Test
	public void legendFromConfigFileOrOfferOfUpdateScreen() throws Exception {
		Main main = start();
		// without config/legend.xml the update screen is offered
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_LEGEND).doAction();
		assertEquals(main.getString(R.string.qei_no_legend_required_data), message());
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(UpdateScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		write(new File(root(), "config/legend.xml"), "<legend><item><cs name=\"Silnice\"/><en name=\"Roads\"/>"
				+ "<image icon=\"1\"><cs>Dalnice</cs><en>Motorway</en></image><image icon=\"2\"><en>Road</en></image></item>"
				+ "<item><en name=\"Water\"/><image icon=\"3\"><en>River</en></image></item></legend>");
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_LEGEND).doAction();
		LegendScreen legend = next(main, LegendScreen.class);
		Spinner groups = (Spinner) legend.findViewById(R.id.spinner_top);
		assertEquals(2, groups.getCount());
		assertEquals("Roads", groups.getItemAtPosition(0));
		assertEquals("Water", groups.getItemAtPosition(1));
		ListView list = (ListView) legend.findViewById(R.id.list_view_data);
		AppRun.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Motorway", ((DataInfo) list.getAdapter().getItem(0)).getName());
		assertEquals("Road", ((DataInfo) list.getAdapter().getItem(1)).getName());
	}

	@Test
	public void firstStartDialogsStartUpMenuAboutHelpAndNews() throws Exception {
		Main main = run.start().get();
		// the free version's news, then the start-up menu whose rows run their actions
		assertEquals(main.getString(R.string.free_version),
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText());
		press(AlertDialog.BUTTON_POSITIVE);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(4, menu.getListView().getAdapter().getCount());
		assertEquals(ActionsMan.getActionName(ActionsMan.ACTION_SCREEN_MAP_SELECT),
				((DataInfo) menu.getListView().getAdapter().getItem(0)).getName());
		shadowOf(menu.getListView()).performItemClick(0);
		AppRun.waitFor(() -> true);
		assertEquals(MapSelect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		clickMenu(main, R.string.menu_settings);
		clickMenu(main, R.string.menu_settings_about);
		assertTrue(message().contains(main.getString(R.string.main_about_version,
				String.valueOf(Settings.getApplicationVersionActual()))));
		ShadowDialog.getLatestDialog().dismiss();
		clickMenu(main, R.string.menu_settings_help);
		assertEquals(main.getString(R.string.main_help_text), message());
		ShadowDialog.getLatestDialog().dismiss();
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_NEWS).doAction();
		AppRun.waitFor(() -> true);
		assertEquals(main.getString(R.string.news), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void quickMenuAddUseAndRemoveKeptAcrossStarts() throws Exception {
		Main main = start();
		LinearLayout menu = main.leftMenuContent;
		assertEquals(4, menu.getChildCount());
		assertEquals(ActionsMan.ACTION_NAVIGATE_TO, ((MenuButton) menu.getChildAt(0)).quickActionValue);
		assertEquals(ActionsMan.ACTION_SERVICE_GEOCACHING, ((MenuButton) menu.getChildAt(1)).quickActionValue);
		assertEquals(ActionsMan.ACTION_ADD_BUTTON, ((MenuButton) menu.getChildAt(2)).quickActionValue);

		// add: the empty slot offers the actions; the legend is chosen
		menu.getChildAt(2).performClick();
		ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int legend = -1;
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			if (((DataInfo) actions.getAdapter().getItem(i)).getId() == ActionsMan.ACTION_SCREEN_LEGEND)
				legend = i;
		shadowOf(actions).performItemClick(legend);
		AppRun.waitFor(() -> true);
		assertEquals("30090 10010 20030 -1 ", Settings.getPrefString("KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", ""));
		// use: the button runs the legend action
		menu.getChildAt(2).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(main.getString(R.string.qei_no_legend_required_data), message());
		ShadowDialog.getLatestDialog().dismiss();
		// remove: a long click on the first button
		menu.getChildAt(0).performLongClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("-1 10010 20030 -1 ", Settings.getPrefString("KEY_S_MAIN_SCREEN_LEFT_PANEL_ACTIONS", ""));

		run.stop();
		main = start();
		assertEquals(ActionsMan.ACTION_ADD_BUTTON, ((MenuButton) main.leftMenuContent.getChildAt(0)).quickActionValue);
		assertEquals(ActionsMan.ACTION_SCREEN_LEGEND, ((MenuButton) main.leftMenuContent.getChildAt(2)).quickActionValue);
	}

	@Test
	public void voiceCommandFromRecognizerRunsConfiguredAction() throws Exception {
		write(new File(root(), "config/voiceAction.cfg"), "# phrase=action\nukaz legendu=20030\n");
		Main main = start();
		AppRun.installRecognizer(main);

		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_VOICE_INPUT).doAction();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		ArrayList<String> said = new ArrayList<String>();
		said.add("ukaž legendu");
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		AppRun.waitFor(() -> true);
		assertEquals(main.getString(R.string.qei_no_legend_required_data), message());
	}

	@Test
	public void backupAgentBacksUpAndRestoresDataFiles() throws Exception {
		start();
		write(new File(root(), "tracks/walk.trk"), "track");
		write(new File(root(), "poi/my.pou"), "poi");
		write(new File(root(), "routes/plan.gpx"), "<gpx/>");
		write(new File(root(), "maps/big.mxo"), "map");
		byte[] config = Files.readAllBytes(new File(root(), "config/smartmaps.cfg").toPath());

		MyFileBackupAgent agent = Robolectric.setupBackupAgent(MyFileBackupAgent.class);
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, output, null);
		List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
		ArrayList<String> keys = new ArrayList<String>();
		for (BackupDataEntity entity : entities)
			keys.add(entity.key());
		assertTrue(keys.toString(), keys.containsAll(Arrays.asList("config/smartmaps.cfg", "tracks/walk.trk",
				"poi/my.pou", "routes/plan.gpx")));
		assertFalse(keys.contains("maps/big.mxo"));

		// restored onto a device without these files
		for (String key : keys)
			new File(root(), key).delete();
		BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : entities)
			input.addEntity(entity);
		agent.onRestore(input.build(), 1, null);
		assertEquals("track", read(new File(root(), "tracks/walk.trk")));
		assertEquals("<gpx/>", read(new File(root(), "routes/plan.gpx")));
		assertArrayEquals(config, Files.readAllBytes(new File(root(), "config/smartmaps.cfg").toPath()));
	}

	@Test
	public void infoBoxModeOnlyWithItsLicenceFile() throws Exception {
		Main main = start();
		assertEquals(View.GONE, main.ibPoi.getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
		run.stop();

		// the licence file switches the kiosk mode on: InfoBox opens over the map, keys stay in it
		write(new File(root(), "licence99.pll"), "");
		main = run.start().get();
		assertEquals(View.VISIBLE, main.ibPoi.getVisibility());
		InfoBox box = next(main, InfoBox.class);
		assertFalse(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(box.isFinishing());
		// its German flag: the POI names in German (the InfoBox order of FilePAbstract), a new InfoBox
		box.findViewById(R.id.germanflag).performClick();
		assertEquals(1, FilePAbstract.LANG_SYSTEM);
		assertEquals("de", Settings.getPrefString(Settings.KEY_S_LANGUAGE, ""));
		assertTrue(box.isFinishing());
		assertEquals(InfoBox.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------------------------------

	/** Closes the settings screen, which restarts the application, and starts it again. */
	Main restartAfter(Activity settings) throws Exception {
		Main main = run.controller.get();
		settings.finish();
		last.pause().stop().destroy();
		AppRun.waitFor(() -> true);
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		run.controller.pause().stop().destroy();
		run.server.stop();
		Main next = run.start(restart).get();
		return next;
	}

	static Preference byTitle(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (title.equals(String.valueOf(pref.getTitle())))
				return pref;
			if (pref instanceof PreferenceGroup && byTitle((PreferenceGroup) pref, title) != null)
				return byTitle((PreferenceGroup) pref, title);
		}
		return null;
	}

	/**
	 * The update screen's list and the online maps (asked for at most once a minute) are kept for the
	 * life of the process; a test that opens the update screen starts as a new process.
	 */
	static void newProcess() throws Exception {
		Field categories = UpdateScreen.class.getDeclaredField("categories");
		categories.setAccessible(true);
		categories.set(null, null);
		Field online = FileMapPsTypeOnlineManager.class.getDeclaredField("onlineManager");
		online.setAccessible(true);
		online.set(null, null);
	}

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

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The message of the dialog shown last. */
	static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The row of the update screen's category with this name. */
	static View category(LinearLayout items, String name) {
		for (int i = 0; i < items.getChildCount(); i++)
			if (name.equals(((TextView) items.getChildAt(i).findViewById(R.id.textView1)).getText().toString()))
				return items.getChildAt(i);
		throw new AssertionError("no category " + name);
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
		return open(screen, intent);
	}

	/** Builds the screen from this intent as the system would. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		last = controller;
		AppRun.waitFor(() -> true);
		return controller.get();
	}
}
