package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.location.Location;
import android.os.Environment;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;

/** The start on a root that a run before left: a class of its own, since the app keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
public class StartFromConfigTest {

	@Test
	public void startsOnARootThatHoldsAConfigFileAtItsPosition() throws Exception {
		File config = new File(Environment.getExternalStorageDirectory(), Main.APP_NAME + "/config/smartmaps.cfg");
		config.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(config);
		writer.write("<SmartMapsSettings\n    Position=\"460000.0,5550000.0\"\n    Zoom=\"3\"\n>\n</SmartMapsSettings>\n");
		writer.close();
		AppRun run = new AppRun();
		run.start();
		assertEquals(config.getParent() + "/", FileSystem.ROOT + "config/");
		Location centre = A.getMapContent().getLastCenterPoint();
		// UTM zone 33: (460000, 5550000) lies at 14.4407 E, 50.1009 N
		assertEquals(50.1009, centre.getLatitude(), 0.001);
		assertEquals(14.4407, centre.getLongitude(), 0.001);
		run.stop();
	}
}
