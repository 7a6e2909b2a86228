package weltatra.android.smartmaps;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import standin.StandInServer;
import weltatra.android.smartmaps.settings.Settings;

/** One run of the app from its launcher intent, with the stand-in server for the outside hosts. */
class AppRun {

	StandInServer server;
	ActivityController<Main> controller;

	ActivityController<Main> start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	ActivityController<Main> start(Intent intent) throws Exception {
		if (System.getProperty("log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// each test has its own storage: the root of an earlier test in this JVM is not reused
		weltatra.android.smartmaps.utils.FileSystem.ROOT = null;
		server = new StandInServer(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Settings.KEY_S_STAND_IN_SERVER, server.getAddress()).commit();
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		waitFor(() -> controller.get().isInitialized());
		return controller;
	}

	/** Runs the main looper until the condition holds (background threads post their results to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** A speech recognizer on the device, so that voice input can be asked for. */
	static void installRecognizer(Main main) {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "recognizer";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	void stop() {
		controller.pause().stop();
		controller.get().finish();
		controller.destroy();
		server.stop();
	}
}
