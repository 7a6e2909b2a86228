package weltatra.android.smartmaps.hardware.location;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.location.SatelliteScreen;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Logger;

/**
 * External GPS receiver on a Bluetooth serial (SPP) link. The device address is the preference
 * KEY_S_GPS_BLUETOOTH_DEVICE_ID. NMEA lines are read on a thread and passed to parseNmeaSentence.
 */
public class BluetoothGps {

	private static final String TAG = "BluetoothGps";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private static final float KNOTS_TO_MS = 0.514444f;

	/** altitude of the last GGA sentence, added to the following RMC fix */
	private static double lastAltitude = Double.NaN;
	/** satellites of the GSV group being read */
	private static Hashtable<Integer, SatellitePosition> satellites = new Hashtable<Integer, SatellitePosition>();

	private volatile int state = STATE_IDLE;
	private volatile BluetoothSocket socket;
	private volatile Thread readerThread;

	public boolean isEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	public int getState() {
		return state;
	}

	/**
	 * Connects in the background; nothing happens while a connection already exists. With Bluetooth
	 * off the user is asked to turn it on (Main connects again then), with no receiver stored the
	 * paired devices are offered.
	 */
	public void connect() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth == null || state != STATE_IDLE)
			return;
		if (!bluetooth.isEnabled()) {
			A.getMain().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
					Const.REQUEST_BLUETOOTH_CONNECT);
			return;
		}
		if (Settings.getPrefString(Settings.KEY_S_GPS_BLUETOOTH_DEVICE_ID, "").length() == 0) {
			chooseReceiver(bluetooth);
			return;
		}

		state = STATE_CONNECTING;
		readerThread = new Thread(new Runnable() {
			public void run() {
				BufferedReader reader = null;
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = adapter.getRemoteDevice(
							Settings.getPrefString(Settings.KEY_S_GPS_BLUETOOTH_DEVICE_ID, ""));
					adapter.cancelDiscovery();
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					synchronized (BluetoothGps.this) {
						if (Thread.currentThread() != readerThread)
							return;
						state = STATE_CONNECTED;
					}
					notifySatelliteScreen();

					reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String line;
					while (Thread.currentThread() == readerThread && (line = reader.readLine()) != null)
						parseNmeaSentence(line);
				} catch (Exception e) {
					Logger.e(TAG, "connect()", e);
				} finally {
					if (Thread.currentThread() == readerThread) {
						closeSocket();
						state = STATE_IDLE;
						notifySatelliteScreen();
					}
				}
			}
		});
		readerThread.start();
	}

	/**
	 * Offers the paired devices; the chosen one is stored as the receiver and connected.
	 */
	private void chooseReceiver(BluetoothAdapter bluetooth) {
		final BluetoothDevice[] devices = bluetooth.getBondedDevices().toArray(new BluetoothDevice[0]);
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++)
			names[i] = devices[i].getName() + "\n" + devices[i].getAddress();
		new AlertDialog.Builder(Settings.getCurrentActivity()).setTitle(R.string.pref_gps_bluetooth)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Settings.setPrefString(Settings.KEY_S_GPS_BLUETOOTH_DEVICE_ID, devices[which].getAddress());
						connect();
					}
				}).show();
	}

	/**
	 * Closes the connection, which also ends the reading thread.
	 */
	public void disable() {
		synchronized (this) {
			readerThread = null;
			closeSocket();
			state = STATE_IDLE;
		}
	}

	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			Logger.e(TAG, "closeSocket()", e);
		}
		socket = null;
	}

	private void notifySatelliteScreen() {
		if (Settings.getCurrentActivity() instanceof SatelliteScreen) {
			final SatelliteScreen screen = (SatelliteScreen) Settings.getCurrentActivity();
			screen.runOnUiThread(new Runnable() {
				public void run() {
					screen.notifyBluetoothConnected();
				}
			});
		}
	}

	/**
	 * Parses one NMEA 0183 line. RMC gives a fix (with the altitude of the last GGA), GGA gives the
	 * altitude, a complete GSV group gives the satellites. Other or invalid lines are ignored.
	 */
	public static void parseNmeaSentence(String sentence) {
		try {
			sentence = sentence.trim();
			if (!sentence.startsWith("$") || sentence.length() < 6)
				return;
			if (sentence.indexOf('*') != -1)
				sentence = sentence.substring(0, sentence.indexOf('*'));
			String[] f = sentence.split(",", -1);
			String type = f[0].substring(3);

			if (type.equals("RMC")) {
				// $GPRMC,hhmmss.ss,A,ddmm.mm,N,dddmm.mm,E,knots,course,ddmmyy,...
				if (!f[2].equals("A"))
					return;
				Location loc = new Location("gps");
				loc.setLatitude(parseCoordinate(f[3], f[4]));
				loc.setLongitude(parseCoordinate(f[5], f[6]));
				if (f[7].length() > 0)
					loc.setSpeed(Float.parseFloat(f[7]) * KNOTS_TO_MS);
				if (f[8].length() > 0)
					loc.setBearing(Float.parseFloat(f[8]));
				if (!Double.isNaN(lastAltitude))
					loc.setAltitude(lastAltitude);
				loc.setTime(parseTime(f[1], f[9]));
				A.getLocationState().onLocationChanged(loc);

			} else if (type.equals("GGA")) {
				// $GPGGA,hhmmss.ss,lat,N,lon,E,quality,sats,hdop,altitude,M,...
				if (f[6].length() == 0 || f[6].equals("0") || f[9].length() == 0)
					lastAltitude = Double.NaN;
				else
					lastAltitude = Double.parseDouble(f[9]);

			} else if (type.equals("GSV")) {
				// $GPGSV,messages,number,satellites,[prn,elevation,azimuth,snr]...
				int count = Integer.parseInt(f[1]);
				int number = Integer.parseInt(f[2]);
				if (number == 1)
					satellites = new Hashtable<Integer, SatellitePosition>();
				for (int i = 4; i + 3 < f.length; i += 4) {
					if (f[i].length() == 0)
						continue;
					SatellitePosition sat = new SatellitePosition();
					sat.prn = Integer.parseInt(f[i]);
					sat.elevation = f[i + 1].length() > 0 ? Float.parseFloat(f[i + 1]) : 0;
					sat.azimuth = f[i + 2].length() > 0 ? Float.parseFloat(f[i + 2]) : 0;
					sat.snr = f[i + 3].length() > 0 ? Integer.parseInt(f[i + 3]) : 0;
					satellites.put(sat.prn, sat);
				}
				if (number == count)
					A.getLocationState().onGpsStatusChanged(satellites);
			}
		} catch (Exception e) {
			Logger.w(TAG, "parseNmeaSentence(" + sentence + "), e:" + e.toString());
		}
	}

	/**
	 * "4916.45","N" gives 49.274166; S and W give negative values.
	 */
	private static double parseCoordinate(String value, String hemisphere) {
		double v = Double.parseDouble(value);
		int degrees = (int) (v / 100);
		double result = degrees + (v - degrees * 100) / 60.0;
		if (hemisphere.equals("S") || hemisphere.equals("W"))
			result = -result;
		return result;
	}

	/**
	 * UTC time "hhmmss.ss" and date "ddmmyy" in milliseconds.
	 */
	private static long parseTime(String time, String date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(2000 + Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(2, 4)) - 1,
				Integer.parseInt(date.substring(0, 2)), Integer.parseInt(time.substring(0, 2)),
				Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
		double seconds = Double.parseDouble(time.substring(4));
		return cal.getTimeInMillis() + Math.round((seconds - (int) seconds) * 1000);
	}
}
