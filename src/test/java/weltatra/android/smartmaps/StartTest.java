package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Spinner;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnAFreshRootToTheMapScreenWithItsPanelsAndTheAfterStartDialog() throws Exception {
		AppRun run = new AppRun();
		Main main = run.start().get();
		assertTrue(new File(FileSystem.ROOT).isDirectory());
		assertTrue(main.mapView.isShown());
		assertTrue(main.llBottom.getChildCount() > 0);
		// the bottom panel's map line names the map the start opened
		assertTrue(((LinearLayout) main.llBottom.getChildAt(0)).getChildAt(0) instanceof MenuButton);
		assertEquals("Blank (" + A.getOnlineManager().getActiveProvider().getMode() + ")",
				((MenuButton) ((LinearLayout) main.llBottom.getChildAt(0)).getChildAt(0)).getText());
		Spinner spinner = (Spinner) main.getActionBar().getCustomView().findViewById(R.id.action_bar_spinner_01);
		assertTrue(spinner.getCount() > 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		run.stop();
	}
}
