/*
 * Wraps the FlurryAgent analytics calls so that every session, event and error report is sent only
 * while the Const.STATE_TRACK_APPLICATION flag is true. Callers open a session with start, report
 * named events (the EVENT_ constants or their own names) and errors, and close it with stop,
 * passing the same Context.
 */
package weltatra.android.smartmaps.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

public class FlurryLog {

	private static final String TAG = "FlurryLog";
	
	// ----------------------------------------------------------
	public static final String EVENT_APP_START = "app_start";
	/**
	 * Event names reported through event(...), grouped by what triggers them: user actions and
	 * external services.
	 */
	public static final String EVENT_ACTION_EDIT_PLACE = "action_edit_place";
	public static final String EVENT_ACTION_SAVE_PLACE = "action_save_place";
	public static final String EVENT_ACTION_IMPORT_DATA = "action_import_data";
	public static final String EVENT_ACTION_FIND_ADDRESS = "action_find_address";
	public static final String EVENT_ACTION_TRACK_RECORD_START = "action_track_record_start";
	public static final String EVENT_SERVICE_SEND_SMS_WITH_LOCATION = "service_send_sms_with_location";
	public static final String EVENT_SERVICE_FIND_GC = "service_find_gc";
	public static final String EVENT_SERVICE_PANORAMIO = "service_panoramio";
	public static final String EVENT_SERVICE_TWITTER = "service_twitter";
	public static final String EVENT_SERVICE_WEATHER_WUNDERGROUND = "service_weather_wunderground";
	public static final String EVENT_SERVICE_WIKIPEDIA = "service_wikipedia";
	// ----------------------------------------------------------
	
	
	public static void start(Context context, String key) {
		if (Const.STATE_TRACK_APPLICATION)
			FlurryAgent.onStartSession(context, key);
	}
	
	public static void stop(Context context) {
		if (Const.STATE_TRACK_APPLICATION)
			FlurryAgent.onEndSession(context);
	}
	
	public static void event(String eventName) {
		if (Const.STATE_TRACK_APPLICATION)
			FlurryAgent.onEvent(eventName);
	}
	
	/**
	 * The debug log line is written even when tracking is off, so calls stay visible in the log
	 * without sending anything.
	 */
	public static void event(String eventName, String[] params) {
		Logger.d(TAG, "event(" + eventName + ", " + Arrays.toString(params) + "), enabled:" + Const.STATE_TRACK_APPLICATION);
		
		if (Const.STATE_TRACK_APPLICATION) {
			Map<String, String> map = new Hashtable<String, String>();
			// The params array holds keys and values in alternation, so it needs an even length,
			// e.g. {"source","menu","type","gpx"} becomes {source=menu, type=gpx}; a key that
			// appears twice keeps its last value, and Hashtable rejects null keys and values.
			for (int i = 0; i < params.length; i+=2) {
				map.put(params[i], params[i + 1]);
			}
			FlurryAgent.onEvent(eventName, map);
		}
	}
	
	public static void error(String errorId, String message, String errorClass) {
		if (Const.STATE_TRACK_APPLICATION)
			FlurryAgent.onError(errorId, message, errorClass);
	}
	
	/**
	 * Same as the three-argument error, reporting an empty string as the error class.
	 */
	public static void error(String errorId, String message) {
		if (Const.STATE_TRACK_APPLICATION)
			FlurryAgent.onError(errorId, message, "");
	}
}
