/*
 * Base activity for the app's screens: it applies shared settings at each lifecycle step and lets
 * the hardware volume keys drive the navigation voice stream. Each lifecycle override calls super
 * and then a static customOnX helper that takes the activity as a parameter, inside a try block
 * that logs and swallows exceptions. onResume makes the activity current in Settings, and onPause
 * clears that only if it is still this activity. The screen size in Const is refreshed in both
 * onCreate and onResume.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.FlurryLog;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.audio.AudioPlayService;

public class CustomActivity extends Activity {
	/**
	 * Created in onCreate, so it is null before that call.
	 */
	protected Handler handler;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are taken over only while hardware zoom buttons are disabled; otherwise they
		// pass to super unchanged.
		if (!Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE",
				false)) {
			int VOLUME;
			// Voice type "0" selects the music stream, "1" the notification stream, and any other
			// value the ring stream.
			if (Settings.getPrefString("KEY_S_NAVIGATION_VOICE_TYPE", "0")
					.equals("0")) {
				VOLUME = AudioManager.STREAM_MUSIC;
			} else if (Settings.getPrefString("KEY_S_NAVIGATION_VOICE_TYPE",
					"0").equals("1")) {
				VOLUME = AudioManager.STREAM_NOTIFICATION;
			} else {
				VOLUME = AudioManager.STREAM_RING;
			}
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Only the key press lowers the volume, and only when it is above 0, so at 0 a
				// press changes nothing. Press and release are both consumed, so the system does
				// not also change a volume.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& mAudioManager.getStreamVolume(VOLUME) > 0) {
					mAudioManager.setStreamVolume(VOLUME,
							mAudioManager.getStreamVolume(VOLUME) - 1,
							AudioManager.FLAG_SHOW_UI);
					// After each step, the new level is stored in
					// AudioPlayService.originalVolumeMedia and navigation sounds are switched on.
					AudioPlayService.originalVolumeMedia = mAudioManager
							.getStreamVolume(VOLUME);
					Settings.setPrefBoolean(
							"KEY_B_NAVIGATION_SOUNDS_ENABLED", true);
				}
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				// Mirrors the down branch, with the volume capped at getStreamMaxVolume.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& mAudioManager.getStreamVolume(VOLUME) < mAudioManager
						.getStreamMaxVolume(VOLUME)) {
					mAudioManager.setStreamVolume(VOLUME,
							mAudioManager.getStreamVolume(VOLUME) + 1,
							AudioManager.FLAG_SHOW_UI);
					AudioPlayService.originalVolumeMedia = mAudioManager
							.getStreamVolume(VOLUME);
					Settings.setPrefBoolean(
							"KEY_B_NAVIGATION_SOUNDS_ENABLED", true);
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public String getTitleLabel() {
		return Main.APP_NAME;
	}

	@Override
	public void onCreate(Bundle bundle) {
		try {
			Logger.v(getLocalClassName(), "onCreate(), id:" + this.hashCode());

			super.onCreate(bundle);

			setRequestedOrientation(Settings.screenOrientation);
			this.handler = new Handler();
			// Width and height are read here and again in onResume, so Const follows any rotation
			// between visits.
			Const.SCREEN_WIDTH = getWindowManager().getDefaultDisplay()
					.getWidth();
			Const.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay()
					.getHeight();
			Logger.d(getLocalClassName(),
					"orient:"
							+ getWindowManager().getDefaultDisplay()
									.getOrientation() + ", width:"
							+ Const.SCREEN_WIDTH + ", height:"
							+ Const.SCREEN_HEIGHT);
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onCreate()", e);
		}
	}

	@Override
	public void onStart() {
		try {
			super.onStart();
			customOnStart(this);
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onStart()", e);
		}
	}

	protected static void customOnStart(Activity activity) {
		Logger.v(activity.getLocalClassName(),
				"customOnStart(), id:" + activity.hashCode());

		// FlurryLog is started only when Main.FLURRY_CODE is non-null and non-empty.
		if (Main.FLURRY_CODE != null && Main.FLURRY_CODE.length() > 0)
			FlurryLog.start(activity, Main.FLURRY_CODE);
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			customOnResume(this);

			Const.SCREEN_WIDTH = getWindowManager().getDefaultDisplay()
					.getWidth();
			Const.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay()
					.getHeight();
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onResume()", e);
		}
	}

	protected static void customOnResume(Activity activity) {
		Logger.v(activity.getLocalClassName(),
				"customOnResume(), id:" + activity.hashCode());

		Settings.setCurrentActivity(activity);
		Settings.enableWakeLock();
		Settings.setFullscreen(activity);
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			customOnPause(this);
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onPause()", e);
		}
	}

	protected static void customOnPause(Activity activity) {
		Logger.v(activity.getLocalClassName(),
				"onPause(), id:" + activity.hashCode());

		// Cleared only while this activity is still current, so an activity that has already made
		// itself current is left in place.
		if (Settings.getCurrentActivity() == activity)
			Settings.setCurrentActivity(null);

		// onPause for locationState
		A.getLocationState().onActivityPause();
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			customOnStop(this);
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onStop()", e);
		}
	}

	protected static void customOnStop(Activity activity) {
		Logger.v(activity.getLocalClassName(),
				"customOnStop(), id:" + activity.hashCode());

		FlurryLog.stop(activity);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			customOnDestroy(this);
		} catch (Exception e) {
			Logger.e(getLocalClassName(), "onDestroy()", e);
		}
	}

	protected static void customOnDestroy(Activity activity) {
		Logger.v(activity.getLocalClassName(),
				"onDestroy(), id:" + activity.hashCode());
	}
}
