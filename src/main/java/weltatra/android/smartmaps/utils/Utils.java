package weltatra.android.smartmaps.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.Closeable;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.settings.Settings;

/**
 * Static helpers: lenient parsing, formatting in the units chosen in the settings, display
 * sizes, API checks and small conversions. Numbers are always written with '.' as decimal
 * separator, whatever the locale, so what is written can be parsed back.
 */
public class Utils {

	private static final String TAG = "Utils";

	/** length units: 0 metric (m, km), 1 imperial (ft, mi), 2 nautical (ft, nmi) */
	public static int actualUnitsLength = 0;
	/** altitude units: 0 metres, 1 feet */
	private static int actualUnitsAltitude = 0;
	/** angle units: 0 degrees, 1 mils (6400 per circle) */
	private static int actualUnitAngle = 0;
	/** coordinates: "wgs1" degrees, "wgs2" degrees + minutes, "wgs3" degrees + minutes + seconds */
	private static String actualUnitsCoordinates = Settings.DEFAULT_UNITS_COORDINATES;

	// metres in the small and in the big length unit, by actualUnitsLength
	private static final double[] LENGTH_SMALL = new double[] {1.0, 0.3048, 0.3048};
	private static final double[] LENGTH_BIG = new double[] {1000.0, 1609.344, 1852.0};
	private static final String[] LENGTH_SMALL_UNITS = new String[] {"m", "ft", "ft"};
	private static final String[] LENGTH_BIG_UNITS = new String[] {"km", "mi", "nmi"};
	// m/s to the speed unit, by actualUnitsLength
	private static final double[] SPEED = new double[] {3.6, 2.2369363, 1.9438445};
	private static final String[] SPEED_UNITS = new String[] {"km/h", "mph", "kn"};
	private static final double[] ALTITUDE = new double[] {1.0, 0.3048};
	private static final String[] ALTITUDE_UNITS = new String[] {"m", "ft"};

	// text sizes in sp, by Const.TEXT_SIZE_*
	private static final int[] TEXT_SIZES = new int[] {12, 14, 18, 22, 26};

	private static final String[] MONTHS = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/**
	 * Reloads the unit settings used by the format methods.
	 */
	public static void initFromSettings() {
		actualUnitsLength = parseInt(Settings.getPrefString(Settings.KEY_S_UNITS_LENGTH,
				Settings.DEFAULT_UNITS_LENGTH));
		actualUnitsAltitude = parseInt(Settings.getPrefString(Settings.KEY_S_UNITS_ALTITUDE,
				Settings.DEFAULT_UNITS_ALTITUDE));
		actualUnitAngle = parseInt(Settings.getPrefString(Settings.KEY_S_UNIT_ANGLE,
				Settings.DEFAULT_UNIT_ANGLE));
		actualUnitsCoordinates = Settings.getPrefString(Settings.KEY_S_UNITS_COORDINATES,
				Settings.DEFAULT_UNITS_COORDINATES);
	}

	/*****************************************/
	/*                PARSE                  */
	/*****************************************/

	/**
	 * Numbers give their int value. Text is trimmed; if it is not a whole number, its leading
	 * integer part is used ("5, 2007" gives 5, "50°" gives 50). Null or text without one gives 0.
	 */
	public static int parseInt(Object data) {
		if (data == null)
			return 0;
		if (data instanceof Number)
			return ((Number) data).intValue();
		String text = data.toString().trim();
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			int end = text.startsWith("-") || text.startsWith("+") ? 1 : 0;
			while (end < text.length() && Character.isDigit(text.charAt(end)))
				end++;
			try {
				return Integer.parseInt(text.substring(0, end));
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * Trimmed text with '.' decimal point; null or garbage gives 0.
	 */
	public static double parseDouble(String data) {
		try {
			return Double.parseDouble(data.trim());
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * Trimmed text with '.' decimal point; null or garbage gives 0.
	 */
	public static float parseFloat(String data) {
		try {
			return Float.parseFloat(data.trim());
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * A Boolean gives its value; text is true for "1" or "true" (any case), false otherwise.
	 */
	public static boolean parseBoolean(Object data) {
		if (data == null)
			return false;
		if (data instanceof Boolean)
			return (Boolean) data;
		String text = data.toString().trim();
		return text.equals("1") || text.equalsIgnoreCase("true");
	}

	/**
	 * Reads one WGS84 latitude or longitude in degrees. Accepts what formatLatitude and
	 * formatLongitude write ("N 50.08123°", "N 50°05.123'", "N 50°05'07.4\"") and the typed
	 * forms "N 50.5", "N 50 30.5", "N 50 30 15.2", "50.5" and "-14.25". An S or W prefix or a
	 * leading minus gives a negative value.
	 * 
	 * @throws NumberFormatException if the text is no such coordinate
	 */
	public static double parseWGS84Coordinate(String coordinate) {
		String text = coordinate.trim().toUpperCase(Locale.US);
		double sign = 1.0;
		if (text.length() > 0 && "NSEW".indexOf(text.charAt(0)) != -1) {
			if (text.charAt(0) == 'S' || text.charAt(0) == 'W')
				sign = -1.0;
			text = text.substring(1);
		}
		String[] parts = text.replace('\u00B0', ' ').replace('\'', ' ').replace('"', ' ')
				.trim().split("\\s+");
		if (parts.length > 3)
			throw new NumberFormatException("parseWGS84Coordinate(" + coordinate + ")");
		double value = 0.0;
		for (int i = 0; i < parts.length; i++)
			value += Math.abs(Double.parseDouble(parts[i])) / Math.pow(60.0, i);
		if (parts[0].startsWith("-"))
			sign = -sign;
		return sign * value;
	}

	/*****************************************/
	/*                FORMAT                 */
	/*****************************************/

	public static String formatDouble(double value, int decimals) {
		return formatDouble(value, decimals, 1);
	}

	/**
	 * Exactly 'decimals' decimal places (rounded half up) and at least minIntegerDigits integer
	 * digits, zero-padded: formatDouble(5.5, 2, 3) gives "005.50".
	 */
	public static String formatDouble(double value, int decimals, int minIntegerDigits) {
		DecimalFormat df = new DecimalFormat("0", new DecimalFormatSymbols(Locale.US));
		df.setGroupingUsed(false);
		df.setRoundingMode(RoundingMode.HALF_UP);
		df.setMinimumIntegerDigits(minIntegerDigits);
		df.setMinimumFractionDigits(decimals);
		df.setMaximumFractionDigits(decimals);
		return df.format(value);
	}

	/**
	 * Distance in metres, in the small unit (m or ft) below 1000 of it, else in the big unit
	 * (km, mi or nmi) with 2, 1 or 0 decimals for under 10, under 100 and more.
	 * 
	 * @param noUnit true for the bare number, as formatDistanceUnits gives the unit
	 */
	public static String formatDistance(double dist, boolean noUnit) {
		String text;
		double value = dist / LENGTH_SMALL[actualUnitsLength];
		if (Math.abs(value) < 1000) {
			text = formatDouble(value, 0);
		} else {
			value = dist / LENGTH_BIG[actualUnitsLength];
			text = formatDouble(value, Math.abs(value) < 10 ? 2 : (Math.abs(value) < 100 ? 1 : 0));
		}
		return noUnit ? text : text + " " + formatDistanceUnits(dist);
	}

	/**
	 * The unit formatDistance uses for this distance.
	 */
	public static String formatDistanceUnits(double dist) {
		if (Math.abs(dist / LENGTH_SMALL[actualUnitsLength]) < 1000)
			return LENGTH_SMALL_UNITS[actualUnitsLength];
		return LENGTH_BIG_UNITS[actualUnitsLength];
	}

	/**
	 * Distance in metres, always in the big unit (km, mi or nmi) with 2 decimals.
	 */
	public static String formatRareDistance(double dist, boolean noUnit) {
		String text = formatDouble(dist / LENGTH_BIG[actualUnitsLength], 2);
		return noUnit ? text : text + " " + formatRareDistanceUnits(dist);
	}

	public static String formatRareDistanceUnits(double dist) {
		return LENGTH_BIG_UNITS[actualUnitsLength];
	}

	/**
	 * Speed in m/s as km/h, mph or kn with 1 decimal.
	 */
	public static String formatSpeed(double speed, boolean noUnit) {
		String text = formatDouble(speed * SPEED[actualUnitsLength], 1);
		return noUnit ? text : text + " " + getSpeedUnits();
	}

	public static String getSpeedUnits() {
		return SPEED_UNITS[actualUnitsLength];
	}

	public static String formatAltitude(double altitude) {
		return formatAltitude(altitude, false);
	}

	/**
	 * Altitude in metres as whole metres or feet.
	 */
	public static String formatAltitude(double altitude, boolean noUnit) {
		String text = formatDouble(altitude / ALTITUDE[actualUnitsAltitude], 0);
		return noUnit ? text : text + " " + formatAltitudeUnit();
	}

	public static String formatAltitudeUnit() {
		return ALTITUDE_UNITS[actualUnitsAltitude];
	}

	/**
	 * Angle in degrees as whole degrees ("123°") or mils ("2187 mil").
	 */
	public static String formatAngle(double angle) {
		if (actualUnitAngle == 1)
			return formatDouble(angle * 6400.0 / 360.0, 0) + " mil";
		return formatDouble(angle, 0) + "\u00B0";
	}

	public static String formatLatitude(double lat) {
		return formatCoordinate(lat, "N", "S");
	}

	public static String formatLongitude(double lon) {
		return formatCoordinate(lon, "E", "W");
	}

	/**
	 * By the coordinates setting: "wgs1" "N 50.08123°", "wgs3" "N 50°05'07.4\"", else (wgs2)
	 * "N 50°05.123'". Rounding carries into the degrees, so 59.9999' never shows as 60'.
	 */
	private static String formatCoordinate(double value, String positive, String negative) {
		StringBuilder sb = new StringBuilder(value < 0 ? negative : positive).append(' ');
		value = Math.abs(value);
		if (actualUnitsCoordinates.equals(Settings.VALUE_UNITS_COORDINATES_DEC)) {
			sb.append(formatDouble(value, 5)).append('\u00B0');
		} else if (actualUnitsCoordinates.equals(Settings.VALUE_UNITS_COORDINATES_DEC_MIN_SEC)) {
			// in tenths of an arc second
			long tenths = Math.round(value * 36000.0);
			sb.append(tenths / 36000).append('\u00B0');
			sb.append(formatDouble((tenths % 36000) / 600, 0, 2)).append('\'');
			sb.append(formatDouble((tenths % 600) / 10.0, 1, 2)).append('"');
		} else {
			// in thousandths of an arc minute
			long thousandths = Math.round(value * 60000.0);
			sb.append(thousandths / 60000).append('\u00B0');
			sb.append(formatDouble((thousandths % 60000) / 1000.0, 3, 2)).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Time span in ms: with units "1 h 23 min" (under an hour "23 min 10 s"), otherwise as
	 * formatTimeShort.
	 */
	public static String formatTime(boolean withUnits, long time) {
		if (!withUnits)
			return formatTimeShort(time);
		long seconds = time / 1000;
		if (seconds >= 3600)
			return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min";
		return (seconds / 60) + " min " + (seconds % 60) + " s";
	}

	/**
	 * Time span in ms as "h:mm:ss", e.g. "1:05:09".
	 */
	public static String formatTimeShort(long time) {
		long seconds = time / 1000;
		return (seconds / 3600) + ":" + addZerosBefore(String.valueOf((seconds % 3600) / 60), 2)
				+ ":" + addZerosBefore(String.valueOf(seconds % 60), 2);
	}

	/**
	 * The current time of day, "HH:mm".
	 */
	public static String formatDate() {
		return formatDate(System.currentTimeMillis());
	}

	/**
	 * Time of day of a time in ms, "HH:mm".
	 */
	public static String formatDate(long time) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
	}

	/**
	 * Size in bytes in B, KB, MB or GB (by 1024); bytes have no decimals.
	 */
	public static String formatDataSize(long size, int decimals) {
		final String[] units = new String[] {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return formatDouble(value, unit == 0 ? 0 : decimals) + " " + units[unit];
	}

	/**
	 * Map scale name from its denominator: "25000" gives "1:25.000".
	 */
	public static String formatScale(String value) {
		StringBuilder sb = new StringBuilder(value);
		for (int i = sb.length() - 3; i > 0; i -= 3)
			sb.insert(i, '.');
		return "1:" + sb.toString();
	}

	/*****************************************/
	/*                STRINGS                */
	/*****************************************/

	/**
	 * Pads text with leading zeros to the given length: ("7", 3) gives "007".
	 */
	public static String addZerosBefore(String text, int length) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length)
			sb.insert(0, '0');
		return sb.toString();
	}

	/**
	 * Month index 0..11 of a text starting with an English month abbreviation ("Jan 5, 2007"
	 * gives 0), or -1.
	 */
	public static int getNumericMonth(String text) {
		for (int i = 0; i < MONTHS.length; i++) {
			if (text.startsWith(MONTHS[i]))
				return i;
		}
		return -1;
	}

	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex digits (usable as a file name); null gives null.
	 */
	public static String hashString(String text) {
		if (text == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			return sb.toString();
		} catch (Exception e) {
			Logger.e(TAG, "hashString(" + text + ")", e);
			return null;
		}
	}

	/**
	 * Text without diacritics: "Hledat město" gives "Hledat mesto".
	 */
	public static String removeAccent(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/**
	 * Text without HTML/XML tags.
	 */
	public static String removeTags(String text) {
		return text.replaceAll("<[^>]*>", "");
	}

	/*****************************************/
	/*                COLORS                 */
	/*****************************************/

	/**
	 * ARGB int to 8 hex digits RRGGBBAA.
	 */
	public static String fixColorArgbToRgba(int argb) {
		return addZerosBefore(Integer.toHexString((argb << 8) | (argb >>> 24)), 8);
	}

	/**
	 * 8 hex digits RRGGBBAA to an ARGB int.
	 */
	public static int fixColorRgbaToArgb(String rgba) {
		int color = (int) Long.parseLong(rgba.trim(), 16);
		return (color >>> 8) | (color << 24);
	}

	/**
	 * 8 hex digits AABBGGRR (KML) to an ARGB int.
	 */
	public static int fixColorAbgrToArgb(String abgr) {
		int color = (int) Long.parseLong(abgr.trim(), 16);
		return (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
	}

	/*****************************************/
	/*                SYSTEM                 */
	/*****************************************/

	public static Track[] convertArrays(ArrayList<Track> list) {
		return list.toArray(new Track[list.size()]);
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void closeStream(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
			Logger.w(TAG, "closeStream(" + stream + "), e:" + e.toString());
		}
	}

	/**
	 * Disconnects quietly; null is ignored.
	 */
	public static void closeStream(HttpURLConnection connection) {
		if (connection != null)
			connection.disconnect();
	}

	private static DisplayMetrics getDisplayMetrics() {
		if (A.getApp() != null)
			return A.getApp().getResources().getDisplayMetrics();
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * Pixels of a size in dp.
	 */
	public static float getDpPixels(float dp) {
		return dp * getDisplayMetrics().density;
	}

	/**
	 * Pixels of the text size Const.TEXT_SIZE_* (12, 14, 18, 22, 26 sp).
	 */
	public static int getTextSize(int size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[size],
				getDisplayMetrics());
	}

	/**
	 * Height in pixels of a one-line touchable row with medium text.
	 */
	public static int getIdealLineHeight() {
		return (int) (getTextSize(Const.TEXT_SIZE_MEDIUM) * 2.5f);
	}

	/**
	 * Const.SCREEN_SIZE_* by the shorter side of the display in pixels: up to 240 small, 320
	 * medium, 480 large, 800 xlarge, more xxlarge.
	 */
	public static int getScreenCategory() {
		DisplayMetrics dm = getDisplayMetrics();
		int size = Math.min(dm.widthPixels, dm.heightPixels);
		if (size <= 240)
			return Const.SCREEN_SIZE_SMALL;
		else if (size <= 320)
			return Const.SCREEN_SIZE_MEDIUM;
		else if (size <= 480)
			return Const.SCREEN_SIZE_LARGE;
		else if (size <= 800)
			return Const.SCREEN_SIZE_XLARGE;
		return Const.SCREEN_SIZE_XXLARGE;
	}

	/** Android 3.0 (API 11) or newer */
	public static boolean isAPI11orMore() {
		return Build.VERSION.SDK_INT >= 11;
	}

	/** Android 1.6 (API 4) or newer */
	public static boolean isAndroid16OrMore() {
		return Build.VERSION.SDK_INT >= 4;
	}

	/** Android 2.0.1 (API 6) or newer */
	public static boolean isAndroid201OrMore() {
		return Build.VERSION.SDK_INT >= 6;
	}

	/**
	 * Opens the url in a browser; text without a scheme gets "http://".
	 */
	public static void sentUrl(Context context, String url) {
		if (!url.contains("://"))
			url = "http://" + url;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the dialer with the number.
	 */
	public static void sentCall(Context context, String number) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
	}

	/**
	 * Opens a mail app with the address and subject filled in.
	 */
	public static void sentEmail(Context context, String subject, String address) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address.trim()});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(intent, subject));
	}
}
