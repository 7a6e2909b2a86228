package weltatra.android.smartmaps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.route.Route;
import weltatra.android.smartmaps.geoData.route.RouteConfig;
import weltatra.android.smartmaps.gui.GetCoordinates;
import weltatra.android.smartmaps.gui.GetLocation;
import weltatra.android.smartmaps.gui.ImportDataScreen;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.gui.extensions.ScaleView;
import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.maps.MapScreenInterface;
import weltatra.android.smartmaps.maps.MapScreenView;
import weltatra.android.smartmaps.maps.PsMapContentZoom;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.navigation.RouteManager;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.poi.PouImport;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.poi.PouWritter;
import weltatra.android.smartmaps.services.GeocachingService;
import weltatra.android.smartmaps.services.Service;
import weltatra.android.smartmaps.settings.FileConfig;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.settings.SettingsView;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.SearchProvider;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.audio.VoiceCommands;

/**
 * The map screen and start of the application. It registers itself in A, loads the core off the
 * UI thread behind a progress dialog, holds the action bar panel, the bottom panels (locator in
 * mode 0, navigator in mode 1) and the quick menu, and hands on the results of the screens started
 * for a result on it.
 */
public class Main extends CustomActivity implements MapScreenInterface {

	private static final String TAG = "Main";

	/** Folder name of the data root and title of the screens. */
	public static final String APP_NAME = "SmartMaps";
	/** Empty, so no analytics session is started. */
	public static final String FLURRY_CODE = "";

	/** The online service running at the moment, null if none. */
	public static Service service;

	// route criteria offered when a route is planned, in the order shown
	private static final int[] CRITERIA = new int[] { RouteConfig.CRITERIUM_CAR_FASTEST,
			RouteConfig.CRITERIUM_CAR_SHORTEST, RouteConfig.CRITERIUM_CAR_ECONOMY,
			RouteConfig.CRITERIUM_CYCLE_LESS, RouteConfig.CRITERIUM_CYCLE_MORE,
			RouteConfig.CRITERIUM_CYCLE_ROAD_BIKE, RouteConfig.CRITERIUM_CYCLE_PREFERED,
			RouteConfig.CRITERIUM_PEDESTRIAN, RouteConfig.CRITERIUM_PEDESTRIAN_TOURIST,
			RouteConfig.CRITERIUM_WATER_TRACKS, RouteConfig.CRITERIUM_WINTER_TRACKS,
			RouteConfig.CRITERIUM_AERO_TRACKS };

	// 0 locator, 1 navigator, -1 before the first setMode
	private static int mode = -1;

	public MapScreenView mapView;
	public LinearLayout llBottom;
	public LinearLayout leftMenuContent;
	/** The enabled flag and the horizontal fading edge flag both mean "zoom in still possible". */
	public ImageButton ibZoomIn;
	public ImageButton ibZoomOut;
	public ImageButton ibPoi;
	public LocatorSystemTopPanel locatorSystemTopPanel;

	private LinearLayout llZoom;
	private ScaleView scaleView;
	private LocatorBottomPanel locatorBottomPanel;
	private NavigatorBottomPanel navigatorBottomPanel;
	private ProgressDialog loadingDialog;
	private ProgressDialog progressDialog;
	private boolean initialized;
	private boolean importRunning;
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings, Loc and the static initializers behind them read the application and this
		// activity through A, so both are registered before anything else.
		A.registerApp(getApplication());
		A.registerMain(this);
		mode = -1;
		// the data folder on the card, or if it cannot be made, the application's own folder
		if (!FileSystem.createRoot(APP_NAME))
			FileSystem.createRoot(APP_NAME, Settings.VALUE_EXTERNAL_STORAGE);

		String language = Settings.getPrefString(Settings.KEY_S_LANGUAGE, Settings.VALUE_LANGUAGE_DEFAULT);
		if (language.length() > 0) {
			Locale.setDefault(new Locale(language));
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.getDefault();
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			Settings.setLanguage(null);
		}

		super.onCreate(savedInstanceState);

		Utils.initFromSettings();
		LibCore.initializeBasics();
		MapContentZoom.hybridZoom(Settings.getPrefBoolean(Settings.KEY_B_MAP_HYBRID_ZOOM,
				Settings.DEFAULT_MAP_HYBRID_ZOOM));

		// the map view takes the map content registered by initializeBasics
		setContentView(R.layout.main_screen);
		mapView = (MapScreenView) findViewById(R.id.map_view);
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		leftMenuContent = (LinearLayout) findViewById(R.id.left_menu_content);
		llZoom = (LinearLayout) findViewById(R.id.ll_zoom);
		ibZoomIn = (ImageButton) findViewById(R.id.ib_zoom_in);
		ibZoomOut = (ImageButton) findViewById(R.id.ib_zoom_out);
		ibPoi = (ImageButton) findViewById(R.id.ib_poi);
		scaleView = (ScaleView) findViewById(R.id.scale_view);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.action_bar_top_panel);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		locatorSystemTopPanel = new LocatorSystemTopPanel(actionBar);
		if (!Settings.getPrefBoolean(Settings.KEY_MAIN_ACTIONBAR_VISIBILITY,
				Settings.DEFAULT_MAIN_ACTIONBAR_VISIBILITY))
			actionBar.hide();

		locatorBottomPanel = new LocatorBottomPanel();
		navigatorBottomPanel = new NavigatorBottomPanel(this);
		locatorBottomPanel.setPanel(Settings.getPrefBoolean(Settings.KEY_B_MAIN_BOTTOM_PANEL_VISIBLE,
				Settings.DEFAULT_MAIN_BOTTOM_PANEL_VISIBLE));

		// quick menu: empty buttons that restoreActualState binds to the saved actions
		int count = Utils.parseInt(Settings.getPrefString(Settings.KEY_S_MAIN_QUICK_MENU_ITEM_COUNT,
				Settings.DEFAULT_MAIN_QUICK_MENU_ITEM_COUNT));
		for (int i = 0; i < count; i++)
			leftMenuContent.addView(new MenuButton(this, 1), (int) Utils.getDpPixels(70), MenuButton.ROW_HEIGHT);
		ActionsMan.restoreActualState(this);

		ibZoomIn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				A.getMapContent().zoomIn();
			}
		});
		ibZoomOut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				A.getMapContent().zoomOut();
			}
		});
		// the POI button brings the InfoBox kiosk page back
		ibPoi.setVisibility(UtilsPS.isLicencedToInfoBox() ? View.VISIBLE : View.GONE);
		ibPoi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, InfoBox.class));
			}
		});
		checkLockOfScreenOrienation(false);
		mapView.requestFocus();

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setTitle(Loc.get(R.string.initializing));
		loadingDialog.setMessage(Loc.get(R.string.loading));
		loadingDialog.setMax(100);
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		new Thread(new Runnable() {
			public void run() {
				try {
					LibCore.initializeCore();
				} catch (Exception e) {
					Logger.e(TAG, "initializeCore()", e);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						afterInitialization();
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the UI thread once the core is loaded.
	 */
	private void afterInitialization() {
		if (destroyed)
			return;
		setLoadingDialogText(null, 100);
		initialized = true;
		setMode(0);
		locatorBottomPanelSetMapLabel();
		A.getLocationState().addLocationChangeListener(locatorSystemTopPanel);
		A.getLocationState().addLocationChangeListener(A.getMapContent());
		if (Settings.getPrefBoolean(Settings.KEY_B_START_GPS_AUTOMATICALLY,
				Settings.DEFAULT_START_GPS_AUTOMATICALLY))
			A.getLocationState().setGpsOn();
		if (UtilsPS.isLicencedToInfoBox())
			startActivity(new Intent(this, InfoBox.class));
		MainAfterStart.afterStartAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (service != null)
			service.onResume();
		mapView.onResume(this);

		// zoom buttons and quick menu as set in the settings
		boolean leftHanded = Settings.getPrefBoolean(Settings.KEY_B_MAP_LEFTHANDED, Settings.DEFAULT_MAP_LEFTHANDED);
		RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) llZoom.getLayoutParams();
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, leftHanded ? RelativeLayout.TRUE : 0);
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, leftHanded ? 0 : RelativeLayout.TRUE);
		RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) leftMenuContent.getLayoutParams();
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, leftHanded ? 0 : RelativeLayout.TRUE);
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, leftHanded ? RelativeLayout.TRUE : 0);
		llZoom.setVisibility(Settings.getPrefBoolean(Settings.KEY_B_MAIN_ZOOM_BUTTONS_VISIBLE,
				Settings.DEFAULT_MAIN_ZOOM_BUTTONS_VISIBLE) ? View.VISIBLE : View.GONE);
		int size = (int) Utils.getDpPixels(Settings.getPrefBoolean(Settings.KEY_B_MAIN_ZOOM_SMALL_BUTTONS,
				Settings.DEFAULT_MAIN_ZOOM_SMALL_BUTTONS) ? 40 : 56);
		for (ImageButton button : new ImageButton[] { ibZoomIn, ibZoomOut }) {
			button.getLayoutParams().width = size;
			button.getLayoutParams().height = size;
			if (Settings.getPrefBoolean(Settings.KEY_B_MAIN_ZOOM_BUTTONS_BACKGROUND,
					Settings.DEFAULT_MAIN_ZOOM_BUTTONS_BACKGROUND))
				button.setBackgroundResource(android.R.drawable.btn_default);
			else
				button.setBackgroundColor(0);
		}
		leftMenuContent.setVisibility(Settings.getPrefBoolean(Settings.KEY_B_MAIN_QUICK_MENU_ENABLED,
				Settings.DEFAULT_MAIN_QUICK_MENU_ENABLED) ? View.VISIBLE : View.GONE);
		llZoom.requestLayout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// before the start is complete, the last start stage handles the intent
		if (initialized)
			MainAfterStart.manageIntentExtra();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (service != null)
			service.onDestroy();
		if (isFinishing())
			destroyApp();
	}

	/**
	 * Saves the state and releases the core; runs once, on leaving or before a restart.
	 */
	private void destroyApp() {
		if (destroyed)
			return;
		destroyed = true;
		try {
			A.getMapContent().saveLastState();
			LibCore.destroyLibCore();
			Settings.setLastKnownLocation();
			locatorSystemTopPanel.unregisterReceiver();
			Service.finishOnlineService();
			mapView.destroyContent();
			A.getLocationState().destroy();
		} catch (Exception e) {
			Logger.e(TAG, "destroyApp()", e);
		}
		MainAfterStart.clearAllStartActions();
		A.destroy();
	}

	/**
	 * Closes the application and starts it again.
	 */
	public void restart() {
		destroyApp();
		finish();
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Tells why the application ends: 2 activation done, 5 new APK downloaded (the application
	 * closes), anything else maps changed (the application restarts). Callable from any thread.
	 */
	public void showDialogFinish(final int type) {
		runOnUiThread(new Runnable() {
			public void run() {
				int text = type == 2 ? R.string.main_finish_activation
						: (type == 5 ? R.string.main_finish_apk_downloaded : R.string.main_finish_maps_changed);
				new AlertDialog.Builder(Main.this)
						.setTitle(Loc.get(R.string.info))
						.setMessage(Loc.get(text))
						.setCancelable(false)
						.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (type == 5)
									finish();
								else
									restart();
							}
						}).show();
			}
		});
	}

	////////////////////////////////////////////////////
	//////////// STATIC HELPERS ////////////////////////

	public static boolean isModeLocator() {
		return mode == 0;
	}

	public static View getFilledWebView(Context context, String html) {
		WebView webView = new WebView(context);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		return webView;
	}

	/**
	 * HTML of the changes between the two versions.
	 */
	public static String getNewsFromTo(int lastVersion, int actualVersion) {
		return "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"></head><body><b>"
				+ Loc.get(R.string.main_news_versions, String.valueOf(lastVersion), String.valueOf(actualVersion))
				+ "</b><br/>" + Loc.get(R.string.main_news_text) + "</body></html>";
	}

	/**
	 * Text of an asset read as UTF-8, empty if it cannot be read.
	 */
	public static String loadAssetString(String name) {
		InputStream is = null;
		try {
			is = A.getApp().getAssets().open(name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1)
				baos.write(buffer, 0, read);
			return new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Logger.e(TAG, "loadAssetString(" + name + ")", e);
			return "";
		} finally {
			Utils.closeStream(is);
		}
	}

	////////////////////////////////////////////////////
	//////////// MODES /////////////////////////////////

	public void setMode(int newMode) {
		if (mode != newMode)
			setModeForce(newMode);
	}

	/**
	 * 0 shows the locator panel, 1 the navigator panel. Callable from any thread.
	 */
	public void setModeForce(final int newMode) {
		runOnUiThread(new Runnable() {
			public void run() {
				mode = newMode;
				View panel = newMode == 1 ? navigatorBottomPanel.mainPanel : locatorBottomPanel.llMain;
				if (llBottom.getChildAt(0) != panel) {
					llBottom.removeAllViews();
					if (newMode == 1)
						navigatorBottomPanel.setMode(Settings.getPrefString(Settings.KEY_S_NAVIGATION_MODE_BOTTOM_PANEL,
								Settings.DEFAULT_NAVIGATION_MODE_BOTTOM_PANEL));
					llBottom.addView(panel);
				}
				locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
			}
		});
	}

	/**
	 * Leaves the aero mode, undoing what switching it on did.
	 */
	public void stopAeroMode() {
		Settings.setPrefBoolean(Settings.VALUE_AERO_MODE, false);
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_POI, Settings.DEFAULT_VALUE_AERO_POI))
			FileConfig.loadFileAeroConfig(false);
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_CENTER, Settings.DEFAULT_VALUE_AERO_CENTER))
			A.getMapContent().disableCenteringForce();
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_DOUBLE, Settings.DEFAULT_VALUE_AERO_DOUBLE))
			MapContentZoom.setMapMultipleScaleAero(false);
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_GPS, Settings.DEFAULT_VALUE_AERO_GPS) && SettingsView.GPSoff)
			A.getLocationState().setGpsOffAero();
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_ROTATION, Settings.DEFAULT_VALUE_AERO_ROTATION))
			Settings.setPrefBoolean(Settings.KEY_B_MAP_ROTATION_ENABLED, false);
		if (Settings.getPrefBoolean(Settings.VALUE_AERO_MAP, Settings.DEFAULT_VALUE_AERO_MAP))
			SetAllOfflineMaps();
		toggleBottomPanelVisibilityAero(false);
		A.getMapContent().repaint();
	}

	/**
	 * Shows the aero map ROOT/maps/aero_cr.mpx.
	 */
	public void SetAeroMap() {
		FileMapPsTypeAbstract map = FileMapPsManager.parseMapFile(UtilsFile.getFile("/maps/aero_cr.mpx"));
		if (map != null)
			A.getMapContent().setFileMap(map, A.getMapContent().getLastCenterPoint());
	}

	/**
	 * Shows the first offline map around the map centre again.
	 */
	public void SetAllOfflineMaps() {
		StoreManagerMapInfo[] maps = PsMapContentZoom.findCurrentMaps(true);
		if (maps.length > 0)
			PsMapContentZoom.setMapAndZoom(A.getMapContent().getFileMapLayer(), maps[0], false);
	}

	////////////////////////////////////////////////////
	//////////// PANELS ////////////////////////////////

	public LocatorBottomPanel getLocatorBottomPanel() {
		return locatorBottomPanel;
	}

	public ActionBar getSystemActionBar() {
		return getActionBar();
	}

	public void locatorBottomPanelSetMapLabel() {
		if (locatorBottomPanel != null)
			locatorBottomPanel.setMapLabel();
	}

	/**
	 * Callable from any thread; does nothing before the top panel exists.
	 */
	public void locatorTopPanelRefreshLocation(final Location location) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (locatorSystemTopPanel != null) {
					locatorSystemTopPanel.setMapCenterCoordinates();
					locatorSystemTopPanel.onLocationChanged(location);
				}
			}
		});
	}

	public void locatorTopPanelRefreshAzimuth(final Location location) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (locatorSystemTopPanel != null)
					locatorSystemTopPanel.onAzimuthChanged(location);
			}
		});
	}

	public void navigatorBottomPanelUpdate() {
		runOnUiThread(new Runnable() {
			public void run() {
				navigatorBottomPanel.updatePanel(A.getLocationState().getLocation());
			}
		});
	}

	public void locatorTopPanelToggleVisibility() {
		setActionBarVisible(!getActionBar().isShowing());
	}

	private void setActionBarVisible(boolean visible) {
		if (visible)
			getActionBar().show();
		else
			getActionBar().hide();
		Settings.setPrefBoolean(Settings.KEY_MAIN_ACTIONBAR_VISIBILITY, visible);
	}

	/**
	 * Locator mode shows or hides the menu bar of the bottom panel, navigator mode the whole
	 * navigation panel.
	 */
	public void toggleBottomPanelVisibility() {
		setBottomPanelVisible(mode == 0 ? !locatorBottomPanel.isVisible() : llBottom.getVisibility() != View.VISIBLE);
	}

	private void setBottomPanelVisible(boolean visible) {
		if (mode == 0) {
			llBottom.setVisibility(View.VISIBLE);
			locatorBottomPanel.setPanel(visible);
		} else
			llBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void locatorBothPanelToggleVisibility() {
		boolean visible = !getActionBar().isShowing();
		setActionBarVisible(visible);
		setBottomPanelVisible(visible);
	}

	/**
	 * Aero mode minimizes the screen to the map: the bottom panel and the quick menu are hidden.
	 */
	public void toggleBottomPanelVisibilityAero(boolean minimize) {
		llBottom.setVisibility(minimize ? View.GONE : View.VISIBLE);
		leftMenuContent.setVisibility(!minimize && Settings.getPrefBoolean(Settings.KEY_B_MAIN_QUICK_MENU_ENABLED,
				Settings.DEFAULT_MAIN_QUICK_MENU_ENABLED) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Repaints the panels and the quick menu after a change of colour or units.
	 */
	public void setNewColor() {
		locatorBottomPanel.setNewBackgroundColor();
		navigatorBottomPanel.setNewBackgroundColor();
		locatorSystemTopPanel.setNewSettingToWholePanel();
		ActionsMan.restoreActualState(this);
		locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
		A.getMapContent().repaint();
	}

	////////////////////////////////////////////////////
	//////////// MAP VIEW //////////////////////////////

	/**
	 * With the rotation lock on, the screen keeps its present orientation, otherwise it follows
	 * the sensor. From the settings the open settings screen gets it too.
	 */
	public void checkLockOfScreenOrienation(boolean fromSettings) {
		if (Settings.getPrefBoolean(Settings.KEY_B_SCREEN_LOCK_ROTATE, Settings.DEFAULT_SCREEN_LOCK_ROTATE))
			Settings.screenOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else
			Settings.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		setRequestedOrientation(Settings.screenOrientation);
		if (fromSettings)
			Settings.getCurrentActivity().setRequestedOrientation(Settings.screenOrientation);
	}

	public void mapViewManageScreenRotate() {
		mapView.enableScreenRotate(Settings.getPrefBoolean(Settings.KEY_B_MAP_ROTATION_ENABLED,
				Settings.DEFAULT_MAP_ROTATION_ENABLED));
	}

	public void mapViewManagePositionOrientation() {
		mapView.enablePositionOrientation(Settings.getPrefBoolean(Settings.KEY_B_MAP_SHOW_COURSE_ENABLED,
				Settings.DEFAULT_MAP_SHOW_COURSE_ENABLED));
	}

	/**
	 * The angle is 0 while the pseudo 3D is off, so the map view's onResume leaves it off.
	 */
	public void mapViewManagePseudo3D() {
		boolean enabled = Settings.getPrefBoolean(Settings.KEY_B_MAP_PLASTIC_MODE, Settings.DEFAULT_MAP_PLASTIC_MODE);
		mapView.enableScreenPseudo3d(enabled, enabled ? Settings.getPrefInt(Settings.KEY_I_MAP_PLASTIC_MODE_ANGLE,
				Settings.DEFAULT_MAP_PLASTIC_MODE_ANGLE) : 0);
	}

	@Override
	public void beforeDrawCall() {
		// the scale bar follows every redraw of the map
		scaleView.postInvalidate();
	}

	@Override
	public void beforeOnTouchProcess(MotionEvent event) {
		// nothing on the main screen depends on a touch before the map handles it
	}

	@Override
	public void rotateByHandChanged(boolean rotateByHand) {
		ActionsMan.getAction(ActionsMan.ACTION_MAP_ROTATE).reinitializeButtons(rotateByHand
				|| Settings.getPrefBoolean(Settings.KEY_B_MAP_ROTATION_ENABLED, Settings.DEFAULT_MAP_ROTATION_ENABLED));
		locatorTopPanelRefreshAzimuth(null);
	}

	@Override
	public void centeringChanged(boolean centering) {
		if (centering)
			A.getMapContent().centerMap(A.getLocationState().getLocation());
		else
			ManagerNotify.toastShortMessage(R.string.centering_disabled);
		locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
	}

	@Override
	public void centeringChangedForce(boolean centering) {
		locatorTopPanelRefreshLocation(A.getLocationState().getLocation());
	}

	/**
	 * The callers pass whether the zoom-in and the zoom-out limits are reached.
	 */
	@Override
	public void afterZoomChanged(final boolean zoomInLimit, final boolean zoomOutLimit) {
		runOnUiThread(new Runnable() {
			public void run() {
				ibZoomIn.setHorizontalFadingEdgeEnabled(!zoomInLimit);
				ibZoomIn.setEnabled(!zoomInLimit);
				ibZoomOut.setEnabled(!zoomOutLimit);
			}
		});
	}

	////////////////////////////////////////////////////
	//////////// PROGRESS //////////////////////////////

	/**
	 * Start-up progress; a null text or 100 closes the dialog. Callable from any thread, and
	 * ignored once the dialog is gone.
	 */
	public void setLoadingDialogText(final String text, final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (loadingDialog == null)
					return;
				if (text == null || percent >= 100) {
					loadingDialog.dismiss();
					loadingDialog = null;
				} else {
					loadingDialog.setMessage(text);
					loadingDialog.setProgress(percent);
				}
			}
		});
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isImportRunning() {
		return importRunning;
	}

	public void actualizeProgressCounter(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null)
					progressDialog.setMessage(text);
			}
		});
	}

	public void showProgressDialogRouteCompute() {
		showProgressDialog(Loc.get(R.string.compute_route), Loc.get(R.string.working));
	}

	private void showProgressDialog(final String title, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null)
					progressDialog = ProgressDialog.show(Main.this, title, text, true, false);
			}
		});
	}

	public void destroyProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	////////////////////////////////////////////////////
	//////////// SEARCH AND ROUTES /////////////////////

	public void invokeSearch() {
		invokeSearch(null);
	}

	/**
	 * Address search, started with the text filled in when one is given (voice command); the found
	 * place gets a marker and the map is centred on it.
	 */
	public void invokeSearch(String text) {
		SearchProvider.SearchResultHandler handler = new SearchProvider.SearchResultHandler() {
			public void searchSuccess(Waypoint waypoint) {
				if (waypoint != null) {
					if (A.getMapContent().isMapCentering()) {
						A.getMapContent().disableCenteringForce();
						ManagerNotify.toastShortMessage(R.string.centering_disabled);
					}
					A.getMapContent().centerMap(waypoint.getLocation());
					PouWritter.addWaypointToStickDb(waypoint, PoiManagerStick.DATABASE_STICK_SEARCH);
					A.getMapContent().repaint();
				}
			}
		};
		if (text == null)
			SearchProvider.invokeSearchAll(this, handler);
		else
			SearchProvider.invokeSearchDirectlyWithStartString(this, handler, SearchProvider.SEARCH_ADDRESS_OFFLINE, text);
	}

	public void showRoutePlanDialogFromPlanner() {
		showRoutePlanDialog(null);
	}

	public void showRoutePlanDialogDirectPlan(Waypoint waypoint) {
		showRoutePlanDialog(waypoint);
	}

	/**
	 * Asks for the route criterium, then computes the planner (target null) or the route from the
	 * current position to the target.
	 */
	private void showRoutePlanDialog(final Waypoint target) {
		String[] items = new String[CRITERIA.length];
		for (int i = 0; i < CRITERIA.length; i++) {
			String group = "";
			if (Route.isRouteCar(CRITERIA[i]))
				group = Loc.get(R.string.main_route_car) + " - ";
			else if (Route.isRouteCycle(CRITERIA[i]))
				group = Loc.get(R.string.main_route_cycle) + " - ";
			else if (Route.isRoutePedestrian(CRITERIA[i]))
				group = Loc.get(R.string.main_route_pedestrian) + " - ";
			items[i] = group + Loc.get(RouteConfig.CRITERIUM_TEXT.get(CRITERIA[i]));
		}
		new AlertDialog.Builder(this)
				.setTitle(Loc.get(R.string.route_parametres))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (target == null)
							RouteManager.computePlanner(CRITERIA[which]);
						else
							RouteManager.computeToPointDelayed(CRITERIA[which], target);
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), null)
				.show();
	}

	////////////////////////////////////////////////////
	//////////// DIALOGS ///////////////////////////////

	/**
	 * 0 actions on the map centre, 1 services, 2 help, 3 news, 4 about, 6 navigation options, 7
	 * start-up menu.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return createActionsDialog(R.string.map_center, new int[] { ActionsMan.ACTION_SCREEN_SAVE_POINT,
					ActionsMan.ACTION_NAVIGATE_TO_MAP_CENTER, ActionsMan.ACTION_GUIDE_ON,
					ActionsMan.ACTION_NAVIGATION_ADD_TO_PLAN });
		case 1:
			return createActionsDialog(R.string.services, new int[] { ActionsMan.ACTION_SERVICE_GEOCACHING,
					ActionsMan.ACTION_SERVICE_PANORAMIO, ActionsMan.ACTION_SERVICE_PICTURES,
					ActionsMan.ACTION_SERVICE_SEND_SMS_WITH_LOCATION, ActionsMan.ACTION_SERVICE_WEATHER_WUNDERGROUND,
					ActionsMan.ACTION_SERVICE_WIKIPEDIA, ActionsMan.ACTION_SERVICE_VOICE_INPUT });
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(Loc.get(R.string.menu_settings_help))
					.setMessage(Loc.get(R.string.main_help_text))
					.setPositiveButton(Loc.get(R.string.ok), null)
					.setNeutralButton(Loc.get(R.string.online_manual), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActionsMan.getAction(ActionsMan.ACTION_SCREEN_ONLINE_MANUAL).doAction();
						}
					}).create();
		case 3:
			return new AlertDialog.Builder(this)
					.setTitle(Loc.get(R.string.news))
					.setView(getFilledWebView(this, getNewsFromTo(Settings.getApplicationVersionLast(),
							Settings.getApplicationVersionActual())))
					.setPositiveButton(Loc.get(R.string.ok), null).create();
		case 4:
			return new AlertDialog.Builder(this)
					.setTitle(Loc.get(R.string.menu_settings_about))
					.setMessage(APP_NAME + "\n" + Loc.get(R.string.main_about_version,
							String.valueOf(Settings.getApplicationVersionActual())) + "\n\n" + Loc.get(R.string.main_about_text))
					.setPositiveButton(Loc.get(R.string.ok), null)
					.setNeutralButton(Loc.get(R.string.googleplay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActionsMan.getAction(ActionsMan.ACTION_SCREEN_GOOGLEPLAY).doAction();
						}
					})
					.setNegativeButton(Loc.get(R.string.facebook), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActionsMan.getAction(ActionsMan.ACTION_SCREEN_FACEBOOK).doAction();
						}
					}).create();
		case 6:
			return createNavigationOptionsDialog();
		case 7:
			return createActionsDialog(R.string.choose, new int[] { ActionsMan.ACTION_SCREEN_MAP_SELECT,
					ActionsMan.ACTION_SCREEN_FIND_ADDRESS, ActionsMan.ACTION_NAVIGATE_TO,
					ActionsMan.ACTION_SCREEN_UPDATE_FIRST });
		}
		return super.onCreateDialog(id);
	}

	/**
	 * A list of actions; a tap runs the action.
	 */
	private Dialog createActionsDialog(int titleId, final int[] actionIds) {
		ArrayList<DataInfo> data = new ArrayList<DataInfo>();
		for (int id : actionIds)
			data.add(ActionsMan.getActionAsDataInfo(id));
		IconedListAdapter adapter = new IconedListAdapter(this, data, null, true);
		adapter.setTextView02Visible(View.GONE, true);
		return new AlertDialog.Builder(this)
				.setTitle(Loc.get(titleId))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActionsMan.getAction(actionIds[which]).doAction();
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), null).create();
	}

	private Dialog createNavigationOptionsDialog() {
		String[] items = new String[] { Loc.get(R.string.stop), Loc.get(R.string.main_recompute_route),
				Loc.get(R.string.menu_routes_itirinare), Loc.get(R.string.simulate_on),
				Loc.get(R.string.pref_navigation_mode_bottom_panel), Loc.get(R.string.settings) };
		return new AlertDialog.Builder(this)
				.setTitle(Loc.get(R.string.pref_navigation))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// ends the navigation (and a simulation) and returns to the locator
							RouteManager.stopSimulation();
						} else if (which == 1) {
							A.getNavigationContent().getNavigator().recomputeTrack(false);
						} else if (which == 2) {
							ActionsMan.getAction(ActionsMan.ACTION_SCREEN_ITIRINARE).doAction();
						} else if (which == 3) {
							RouteManager.startSimulation();
						} else if (which == 4) {
							navigatorBottomPanel.switchMode();
						} else {
							Intent intent = new Intent(Main.this, SettingsView.class);
							intent.putExtra(SettingsView.INTENT_EXTRA_TYPE, SettingsView.TYPE_ONLY_NAVIGATION_MODE);
							startActivity(intent);
						}
					}
				})
				.setNegativeButton(Loc.get(R.string.cancel), null).create();
	}

	////////////////////////////////////////////////////
	//////////// RESULTS ///////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case Const.REQUEST_IMPORT:
		case Const.REQUEST_IMPORT_TRACK:
			// file picked in the FileBrowser (POI or track import), the target comes next
			Intent intent = new Intent(this, ImportDataScreen.class);
			intent.putExtra("type", 10004);
			intent.putExtra("filePath", data.getDataString());
			startActivityForResult(intent, requestCode == Const.REQUEST_IMPORT ? Const.REQUEST_IMPORT_SCREEN_MULTI_DATA
					: Const.REQUEST_IMPORT_SCREEN_MULTI_DATA_TRACK);
			break;
		case Const.REQUEST_IMPORT_SCREEN_MULTI_DATA:
		case Const.REQUEST_IMPORT_SCREEN_MULTI_DATA_TRACK:
			importData(data);
			break;
		case Const.REQUEST_IMPORT_SCREEN_SAVE_PLACE:
			// the chosen category may be new, with no file yet: the import makes it
			ArrayList<Waypoint> saved = new ArrayList<Waypoint>();
			saved.add(ImportDataScreen.saveWaypoint);
			PouImport.importWaypoints(saved, data.getStringExtra("databaseName"), data.getStringExtra("className"),
					A.getPoiManager().getDatabaseCategoryPou(data.getStringExtra("categoryFilePath")), false);
			A.getMapContent().repaint();
			break;
		case Const.REQUEST_IMPORT_SCREEN_GC_DATA:
			if (service instanceof GeocachingService)
				((GeocachingService) service).startDownload(data.getStringExtra("databaseName"),
						data.getStringExtra("className"), data.getBooleanExtra("overwrite", false));
			break;
		case Const.REQUEST_BLUETOOTH_CONNECT:
			// Bluetooth was turned on: start the GPS again, which connects the receiver
			A.getLocationState().setGpsOn();
			break;
		case Const.REQUEST_NAVIGATE_TO:
			if (GetLocation.returnedWaypoint != null) {
				PlannerContent.setTypeToWaypoint(GetLocation.returnedWaypoint, GetLocation.returnedType);
				showRoutePlanDialogDirectPlan(GetLocation.returnedWaypoint);
			}
			break;
		case Const.REQUEST_VOICE_INPUT:
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0) {
				// a command is a whole phrase, as LibCore keys voiceAction.cfg, and the words after it
				// are its parameters; a command that lets the voice actions go on hands them to the
				// next command
				ArrayList<String> words = new ArrayList<String>(Arrays.asList(results.get(0).trim().split("\\s+")));
				int length;
				while ((length = VoiceCommands.commandLength(words)) > 0) {
					ArrayList<String> voice = new ArrayList<String>(words.subList(length, words.size()));
					voice.add(0, TextUtils.join(" ", words.subList(0, length)));
					words = new ArrayList<String>();
					if (VoiceCommands.processVoiceInput(voice, words))
						break;
				}
			}
			break;
		case Const.REQUEST_LOCATION_BY_COORDINATES:
			// data is null when the point was already shown from the coordinates screen
			Waypoint waypoint = GetCoordinates.parseResponse(data);
			if (waypoint != null) {
				A.getMapContent().disableCenteringForce();
				A.getMapContent().centerMap(waypoint.getLocation());
				PouWritter.addWaypointToStickDb(waypoint, PoiManagerStick.DATABASE_STICK_SEARCH);
				A.getMapContent().repaint();
			}
			break;
		}
	}

	/**
	 * Imports the file chosen in ImportDataScreen off the UI thread.
	 */
	private void importData(final Intent data) {
		String categoryFilePath = data.getStringExtra("categoryFilePath");
		final PoiCategory category = categoryFilePath == null ? null
				: A.getPoiManager().getDatabaseCategoryPou(categoryFilePath);
		importRunning = true;
		showProgressDialog(Loc.get(R.string.menu_points_import), Loc.get(R.string.importing));
		new Thread(new Runnable() {
			public void run() {
				try {
					PouImport.importMultiDataFile(data.getStringExtra("filePath"), data.getStringExtra("databaseName"),
							data.getStringExtra("className"), category, data.getBooleanExtra("overwrite", false),
							data.getStringExtra("filePathWaypoints"));
				} finally {
					importRunning = false;
					destroyProgressDialog();
					A.getMapContent().repaint();
				}
			}
		}).start();
	}
}
