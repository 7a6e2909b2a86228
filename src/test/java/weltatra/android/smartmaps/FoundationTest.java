package weltatra.android.smartmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.maps.FileMapLayer;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/** The rules that nearly every job rests on: coordinates as text, numbers, and the map projection. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Test
	public void coordinatesWrittenInEachFormatReadBackOnAnyLocale() {
		A.registerApp(RuntimeEnvironment.getApplication());
		Locale.setDefault(Locale.GERMANY);
		for (String format : new String[] { "wgs1", "wgs2", "wgs3" }) {
			Settings.setPrefString(Settings.KEY_S_UNITS_COORDINATES, format);
			Utils.initFromSettings();
			assertEquals(format, -33.856789, Utils.parseWGS84Coordinate(Utils.formatLatitude(-33.856789)), 1e-4);
			assertEquals(format, 151.999990, Utils.parseWGS84Coordinate(Utils.formatLongitude(151.999990)), 1e-4);
			assertEquals(format, -0.5, Utils.parseWGS84Coordinate(Utils.formatLongitude(-0.5)), 1e-4);
		}
		// the forms typed into GetCoordinates
		assertEquals(50.508333, Utils.parseWGS84Coordinate("N 50 30.5"), 1e-6);
		assertEquals(-50.504222, Utils.parseWGS84Coordinate("S 50 30 15.2"), 1e-6);
		assertEquals(-14.25, Utils.parseWGS84Coordinate("W 14.25"), 1e-9);
		assertEquals("1.50", Utils.formatDouble(1.5, 2));
	}

	@Test
	public void badTextGivesTheFallbackItsCallersExpect() {
		// GetCoordinates keeps the old point only when the parse throws
		try {
			Utils.parseWGS84Coordinate("N fifty");
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals(0, Utils.parseInt("abc"));
		assertEquals(0, Utils.parseInt((Object) null));
		assertEquals(0.0, Utils.parseDouble("1,2,3"), 0);
		assertEquals(5, Utils.parseInt("5, 2007"));
	}

	@Test
	public void aWgs84PointLandsAtTheMapMetresOfTheCodesData() {
		// FileConfig's default centre (458384, 5547510) is plain UTM zone 33: the false easting that
		// Waypoint sets after the zone waits for the next initialize
		Point2D.Double map = FileMapLayer.convertGeoToMap(Waypoint.mapProjection, 50.0784, 14.4184);
		assertEquals(458384, map.x, 20);
		assertEquals(5547510, map.y, 20);
		assertEquals(50.0784, FileMapLayer.convertMapToGeo(Waypoint.mapProjection, map.x, map.y).getLatitude(), 1e-7);
	}
}
