package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.location.Satellite2DView;
import weltatra.android.smartmaps.gui.location.SatelliteScreen;
import weltatra.android.smartmaps.gui.location.SunPosition;
import weltatra.android.smartmaps.gui.location.TouchScreenView;
import weltatra.android.smartmaps.hardware.location.GpsConnectionService;
import weltatra.android.smartmaps.hardware.location.LocationState;
import weltatra.android.smartmaps.maps.MapScreenViewSettings;
import weltatra.android.smartmaps.maps.mapItems.MapItem;
import weltatra.android.smartmaps.maps.mapItems.MyPositionMapItem;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Location, GPS and compass from the app's start: fixes and satellites fed through Robolectric's
 * LocationManager, an NMEA recording replayed from the GPS screen, and compass sensor events.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	private AppRun run = new AppRun();

	@After
	public void stop() {
		run.stop();
	}

	@Test
	public void systemFixesReachTopPanelAndCentreTheMap() throws Exception {
		// the app was last used in Brno
		prefs().putInt("KEY_MAIN_SPINNER_02", 2).putFloat(Settings.KEY_F_LAST_KNOWN_LOCATION_LATITUDE, 49.2f)
				.putFloat(Settings.KEY_F_LAST_KNOWN_LOCATION_LONGITUDE, 16.6f).commit();
		Main main = run.start().get();
		// the map view is drawn once, which sizes the map layer
		View map = main.findViewById(R.id.map_view);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		startedGps();

		float trip = LocationState.getElapsedDistance();
		long time = System.currentTimeMillis();
		simulate(fix(50.1, 14.5, time));
		simulate(fix(50.101, 14.5, time + 10000));
		shadowOf(lm()).simulateGnssStatus(satellites());
		AppRun.waitFor(() -> A.getLocationState().getLocation().getLatitude() == 50.101);

		assertEquals(50.101, A.getMapContent().getLastCenterPoint().getLatitude(), 1e-9);
		// the coordinates are those of the map centre, which has followed the fix
		assertEquals(Utils.formatLatitude(50.101) + "\n" + Utils.formatLongitude(14.5) + "|",
				shown(main, R.id.action_bar_spinner_01));
		assertEquals("300|m", shown(main, R.id.action_bar_spinner_02));
		assertEquals("36.0|km/h", shown(main, R.id.action_bar_spinner_03));
		// the user picks other values in the first spinner
		assertEquals("2/3|(fix/all)", select(main, 4));
		assertEquals("45°|", select(main, 3));
		assertEquals("8|m", select(main, 6));
		// the trip grows by the 111 m between the two fixes, not from the stored start place
		assertEquals(111.2, LocationState.getElapsedDistance() - trip, 0.5);
		assertEquals(Utils.formatRareDistance(LocationState.getElapsedDistance(), true) + "|km", select(main, 10));
		assertTrue(A.getMapItemManager().getItem(MapItem.MAP_ACTUAL_LOCATION_ITEM) instanceof MyPositionMapItem);
	}

	@Test
	public void locationOffInTheSystemAsksToOpenItsSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Main main = run.start().get();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		dialogSaying(R.string.qei_gps_not_enabled_show_system_settings).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AppRun.waitFor(() -> true);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void nmeaRecordingReplaysFromTheGpsScreen() throws Exception {
		Main main = run.start().get();
		FileWriter out = new FileWriter(new File(FileSystem.ROOT + "cache/drive.nmea"));
		out.write(nmea("GPGGA,120000.00,5006.000,N,01430.000,E,1,08,0.9,250.0,M,45.0,M,,") + "\r\n");
		out.write(nmea("GPRMC,120000.00,A,5006.000,N,01430.000,E,10.0,90.0,170626,,,A") + "\r\n");
		out.write(nmea("GPGSV,1,1,03,05,00,000,40,12,30,090,35,20,00,180,15") + "\r\n");
		out.close();

		SatelliteScreen screen = openGpsScreen(main);
		View gps = screen.findViewById(R.id.btn_gps_hardware);
		gps.performClick(); // off
		gps.performClick(); // on: the recording is offered
		dialogSaying(R.string.qei_do_you_want_to_use_founded_nmea_file).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		TextView count = (TextView) screen.findViewById(R.id.layoutSatelliteScreenTextView05);
		AppRun.waitFor(() -> count.getText().toString().endsWith(": 2/3"));

		Location location = A.getLocationState().getLocation();
		assertEquals(50.1, location.getLatitude(), 1e-9);
		assertEquals(14.5, location.getLongitude(), 1e-9);
		assertEquals(250.0, location.getAltitude(), 1e-9);
		assertEquals(90f, location.getBearing(), 0f);
		// 10 knots
		assertEquals("18.5|km/h", shown(main, R.id.action_bar_spinner_03));

		// the sky plot has north at the top: PRN 5 (azimuth 0) above the centre, PRN 20 (180) below
		View plot = ((ViewGroup) screen.findViewById(R.id.layoutSatelliteScreenLinearLayoutMain)).getChildAt(0);
		assertTrue(plot instanceof Satellite2DView);
		float[] y = new float[21];
		Bitmap bitmap = Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888);
		plot.draw(new Canvas(bitmap) {
			@Override
			public void drawText(String text, float x, float yPos, Paint paint) {
				if (text.equals("5") || text.equals("20"))
					y[Integer.parseInt(text)] = yPos;
			}
		});
		assertTrue(y[5] + " " + y[20], y[5] < y[20]);
	}

	@Test
	public void bluetoothGpsOffersThePairedDevicesAndReadsTheChosenOne() throws Exception {
		String address = "00:11:22:33:44:55";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:00"), gps = adapter.getRemoteDevice(address);
		shadowOf(phone).setName("Phone");
		shadowOf(gps).setName("GPS receiver");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone, gps)));
		shadowOf(adapter).setEnabled(true);
		prefs().putBoolean(Settings.KEY_B_GPS_BLUETOOTH_ENABLED, true).commit();
		Main main = run.start().get();
		ListView devices = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (main.getString(R.string.pref_gps_bluetooth).equals(String.valueOf(shadowOf(dialog).getTitle())))
				devices = ((AlertDialog) dialog).getListView();
		assertEquals(2, devices.getCount());
		int chosen = devices.getItemAtPosition(0).toString().startsWith("GPS receiver") ? 0 : 1;
		shadowOf(devices).performItemClick(chosen);
		AppRun.waitFor(() -> A.getBluetoothGps().isConnected());
		assertEquals(address, Settings.getPrefString(Settings.KEY_S_GPS_BLUETOOTH_DEVICE_ID, ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		OutputStream receiver = shadowOf(socket).getInputStreamFeeder();
		receiver.write((nmea("GPGGA,120000.00,4916.500,N,01636.000,E,1,08,0.9,210.0,M,45.0,M,,") + "\r\n"
				+ nmea("GPRMC,120000.00,A,4916.500,N,01636.000,E,0.0,,170626,,,A") + "\r\n").getBytes());
		receiver.flush();
		AppRun.waitFor(() -> A.getLocationState().getLocation().getLatitude() == 49.275);
		assertEquals(16.6, A.getLocationState().getLocation().getLongitude(), 1e-9);
		assertEquals(210.0, A.getLocationState().getLocation().getAltitude(), 1e-9);
		receiver.close();
	}

	@Test
	public void bluetoothGpsAsksToTurnBluetoothOnThenConnects() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		prefs().putBoolean(Settings.KEY_B_GPS_BLUETOOTH_ENABLED, true)
				.putString(Settings.KEY_S_GPS_BLUETOOTH_DEVICE_ID, "00:11:22:33:44:55").commit();
		Main main = run.start().get();
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		AppRun.waitFor(() -> A.getBluetoothGps().isConnected());
	}

	@Test
	public void topPanelShowsTheMapCentreOnceTheMapIsDrawn() throws Exception {
		Main main = run.start().get();
		View map = main.findViewById(R.id.map_view);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		assertEquals(Utils.formatLatitude(centre.getLatitude()) + "\n" + Utils.formatLongitude(centre.getLongitude()) + "|",
				shown(main, R.id.action_bar_spinner_01));
		// the two lines of coordinates are readable: at least 8 sp
		TextView label = (TextView) ((Spinner) main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner_01))
				.getSelectedView().findViewById(R.id.spinnerTextView1);
		assertTrue(label.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity >= 8);
	}

	@Test
	public void topPanelShowsTheBatteryLevelFromTheSystem() throws Exception {
		Main main = run.start().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		assertTrue(select(main, 5), select(main, 5).endsWith(" | 57%|"));
	}

	@Test
	public void altitudeCorrectionIsAddedOnceWhenGpsIsSwitchedOffAndOn() throws Exception {
		Main main = run.start().get();
		prefs().putString(Settings.KEY_S_GPS_ALTITUDE_MANUAL_CORRECTION, "20").commit();
		Settings.setAltitudeCorrection();
		startedGps();
		simulate(fix(50.1, 14.5, System.currentTimeMillis()));
		AppRun.waitFor(() -> A.getLocationState().getLocation().getLatitude() == 50.1);

		View gps = openGpsScreen(main).findViewById(R.id.btn_gps_hardware);
		gps.performClick(); // off
		gps.performClick(); // on
		assertEquals(320.0, A.getLocationState().getLocation().getAltitude(), 1e-9);
	}

	@Test
	public void gpsScreenIn3DCountsSatellites() throws Exception {
		prefs().putBoolean("KEY_B_GPS_SKYPLOT_3D_MODE", true).commit();
		Main main = run.start().get();
		startedGps();
		SatelliteScreen screen = openGpsScreen(main);
		assertTrue(((ViewGroup) screen.findViewById(R.id.layoutSatelliteScreenLinearLayoutMain))
				.getChildAt(0) instanceof TouchScreenView);

		shadowOf(lm()).simulateGnssStatus(satellites());
		TextView count = (TextView) screen.findViewById(R.id.layoutSatelliteScreenTextView05);
		AppRun.waitFor(() -> count.getText().toString().endsWith(": 2/3"));
	}

	@Test
	public void sunPositionUsesUniversalTimeAndCalendarMonth() throws Exception {
		run.start();
		startedGps();
		simulate(fix(50.1, 14.5, System.currentTimeMillis()));
		AppRun.waitFor(() -> A.getLocationState().getLocation().getLatitude() == 50.1);

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			double[] expected = sun(50.1, 14.5, System.currentTimeMillis());
			assertEquals(expected[0], SunPosition.getSunAltitude(), 1.0);
			assertEquals(expected[1], SunPosition.getSunAzimuth(), 1.5);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void compassTurnsTheMapAndTheAzimuthThenGpsBearingWhenSwitchedOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(orientation);
		// GPS was off when the app was left
		prefs().putInt("KEY_MAIN_SPINNER_01", 3).putBoolean(Settings.KEY_B_START_GPS_AUTOMATICALLY, false).commit();
		Main main = run.start().get();
		ActionsMan.getAction(ActionsMan.ACTION_MAP_ROTATE).getOnClickListener().onClick(null);

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 120f, 0f, 0f }).build());
		assertTrue(MapScreenViewSettings.isCanvasRotateEnabled());
		assertEquals(120f, MapScreenViewSettings.getRotateDegree(), 0f);
		assertEquals("120°|", shown(main, R.id.action_bar_spinner_01));

		// on the GPS screen the compass is switched off and GPS on: the map follows the course of the fixes
		SatelliteScreen screen = openGpsScreen(main);
		screen.findViewById(R.id.btn_compass).performClick();
		screen.findViewById(R.id.btn_gps_hardware).performClick();
		startedGps();
		Location moving = fix(50.1, 14.5, System.currentTimeMillis());
		moving.setBearing(200f);
		simulate(moving);
		AppRun.waitFor(() -> MapScreenViewSettings.getRotateDegree() == 200f);
	}

	// ---------------------------------------------------------------------------------------------

	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static LocationManager lm() {
		return (LocationManager) A.getMain().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The service that LocationState started, run as the system would run it. */
	private static GpsConnectionService startedGps() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GpsConnectionService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(GpsConnectionService.class, intent).create().startCommand(0, 1).get();
	}

	private static Location fix(double lat, double lon, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(10f);
		location.setAltitude(300);
		location.setBearing(45f);
		location.setAccuracy(8f);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000L);
		return location;
	}

	private static void simulate(Location location) throws InterruptedException {
		shadowOf(lm()).simulateLocation(location);
		AppRun.waitFor(() -> true);
	}

	/** Three satellites, two of them above the SNR of 25 that counts as used. */
	private static GnssStatus satellites() {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 0f, 0f, true, true, true, false, 0f, false, 0f);
		builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35f, 30f, 90f, true, true, true, false, 0f, false, 0f);
		builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 20, 15f, 0f, 180f, true, true, false, false, 0f, false, 0f);
		return builder.build();
	}

	private static SatelliteScreen openGpsScreen(Main main) {
		ActionsMan.getAction(ActionsMan.ACTION_SCREEN_GPS).getOnClickListener().onClick(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SatelliteScreen.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SatelliteScreen.class, intent).setup().get();
	}

	/** What a top panel spinner shows: its value and unit. */
	private static String shown(Main main, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = ((Spinner) main.getActionBar().getCustomView().findViewById(id)).getSelectedView();
		return ((TextView) row.findViewById(R.id.spinnerTextView1)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.spinnerTextView2)).getText();
	}

	private static String select(Main main, int item) {
		((Spinner) main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner_01)).setSelection(item);
		return shown(main, R.id.action_bar_spinner_01);
	}

	private static AlertDialog dialogSaying(int text) throws InterruptedException {
		AppRun.waitFor(() -> true);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && message != null
					&& message.getText().toString().equals(RuntimeEnvironment.getApplication().getString(text)))
				return (AlertDialog) dialog;
		}
		throw new AssertionError("no dialog: " + RuntimeEnvironment.getApplication().getString(text));
	}

	private static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	/** Altitude and azimuth of the sun in degrees (the NOAA low-precision formulas). */
	private static double[] sun(double lat, double lon, long millis) {
		double n = millis / 86400000.0 + 2440587.5 - 2451545.0;
		double g = Math.toRadians(357.528 + 0.9856003 * n);
		double lambda = Math.toRadians(280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double eps = Math.toRadians(23.439 - 0.0000004 * n);
		double ra = Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda));
		double dec = Math.asin(Math.sin(eps) * Math.sin(lambda));
		double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * n + lon) - ra;
		double phi = Math.toRadians(lat);
		double alt = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(hourAngle));
		double az = Math.atan2(-Math.sin(hourAngle), Math.tan(dec) * Math.cos(phi) - Math.sin(phi) * Math.cos(hourAngle));
		return new double[] { Math.toDegrees(alt), (Math.toDegrees(az) + 360) % 360 };
	}
}
