package weltatra.android.smartmaps;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=StartApp`. Main is built from the
 * launcher intent through its real start, with the stand-in server for the outside hosts; what it shows
 * is written to target/main-screen.png (-Dscreen=FILE for another file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun run = new AppRun();
		ActivityController<Main> controller = run.start();
		Main main = controller.get();
		File screen = new File(System.getProperty("screen", "target/main-screen.png"));
		screenshot(main.getWindow().getDecorView(), screen);
		System.out.println("Main started; screen written to " + screen);
		run.stop();
	}

	static void screenshot(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// the first frame sizes the map, whose centre the top panel shows from the next frame on
		view.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
