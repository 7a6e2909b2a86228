package weltatra.android.smartmaps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import standin.PanoramioHost;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.maps.mapItems.PictureMapItem;
import weltatra.android.smartmaps.maps.mapItems.PoiMapItem;
import weltatra.android.smartmaps.services.Panoramio;
import weltatra.android.smartmaps.services.PicturesService;
import weltatra.android.smartmaps.services.WeatherWunderground;
import weltatra.android.smartmaps.services.Wikipedia;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.UtilsGeo;

/** The online services from the services dialog and the quick actions, against the stand-in hosts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceJobsTest {

	private final AppRun run = new AppRun();

	@After
	public void stop() {
		run.stop();
	}

	/** Starts the app and draws its screen once, as a device does, so the map knows its view. */
	private Main start() throws Exception {
		Main main = run.start().get();
		View v = main.getWindow().getDecorView();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		return main;
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A tap on a dialog button; the dialog hands it on through the main looper. */
	private static void click(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		AppRun.waitFor(() -> true);
	}

	@Test
	public void wikipediaArticlesNearTheCentreBecomePoints() throws Exception {
		start();
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_WIKIPEDIA).doAction();
		AlertDialog dialog = latest();
		((Spinner) dialog.findViewById(R.id.layoutServiceWikipediaSpinner01)).setSelection(1); // Deutsch
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> Main.service == null);

		Waypoint[] wpts = ((PoiMapItem) A.getMapItemManager().getItem(Wikipedia.WIKIPEDIA_MAP_ITEM_NAME)).getWaypoints();
		assertEquals(1, wpts.length);
		assertEquals("Karlsbrücke", wpts[0].getName());
		assertEquals(50.0865, wpts[0].getLocation().getLatitude(), 1e-9);
		assertEquals("de.wikipedia.org/wiki/Karlsbrücke", wpts[0].getUrl()[0]);
		assertEquals(1, Settings.getPrefInt("KEY_I_SERVICE_WIKIPEDIA_LANG", 0));

		// English: all five, nearest to the map centre first, summary escaped and thumbnail appended
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_WIKIPEDIA).doAction();
		dialog = latest();
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.layoutServiceWikipediaSpinner01)).getSelectedItemPosition());
		((Spinner) dialog.findViewById(R.id.layoutServiceWikipediaSpinner01)).setSelection(0);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> Main.service == null);
		wpts = ((PoiMapItem) A.getMapItemManager().getItem(Wikipedia.WIKIPEDIA_MAP_ITEM_NAME)).getWaypoints();
		assertEquals(5, wpts.length);
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		for (int i = 1; i < wpts.length; i++)
			assertTrue(UtilsGeo.distanceBetween(centre, wpts[i - 1].getLocation())
					<= UtilsGeo.distanceBetween(centre, wpts[i].getLocation()));
		assertEquals("Old Town Square", wpts[0].getName());
		assertEquals("Brno Cathedral", wpts[4].getName());
		assertEquals("Stone bridge over the Vltava &amp; a landmark.<br /><img src=\"http://img.example/charles.jpg\"><br />",
				wpts[1].getParameter(10));
	}

	@Test
	public void panoramioPagesUntilNoMoreAndKeepsTheCentralHalf() throws Exception {
		Main main = start();
		Location[] box = A.getMapContent().getActualMapLayer().getActualBoundingBoxGeoCoo();
		double dLat = (box[0].getLatitude() - box[1].getLatitude()) / 4, dLon = (box[1].getLongitude() - box[0].getLongitude()) / 4;
		double minLat = box[1].getLatitude() + dLat, maxLat = box[0].getLatitude() - dLat;
		double minLon = box[0].getLongitude() + dLon, maxLon = box[1].getLongitude() - dLon;
		int inside = 0;
		for (int i = 0; i < PanoramioHost.PHOTOS; i++) {
			double[] p = PanoramioHost.position(i);
			if (p[0] >= minLat && p[0] <= maxLat && p[1] >= minLon && p[1] <= maxLon)
				inside++;
		}
		assertTrue("the photos of the central half take more than one page but fewer than 150", inside > 100 && inside < 150);

		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_PANORAMIO).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE); // network warning
		AlertDialog dialog = latest();
		((Spinner) dialog.findViewById(R.id.layoutServicePanoramioSpinner01)).setSelection(4); // 150
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> A.getMapItemManager().getItem(Panoramio.PANORAMIO_MAP_ITEM_NAME) != null);

		Waypoint[] wpts = ((PoiMapItem) A.getMapItemManager().getItem(Panoramio.PANORAMIO_MAP_ITEM_NAME)).getWaypoints();
		assertEquals(inside, wpts.length);
		for (Waypoint w : wpts) {
			assertTrue(w.getLocation().getLatitude() >= minLat - 1e-5 && w.getLocation().getLatitude() <= maxLat + 1e-5);
			assertTrue(w.getLocation().getLongitude() >= minLon - 1e-5 && w.getLocation().getLongitude() <= maxLon + 1e-5);
		}
		assertEquals("http://mw2.google.com/mw-panoramio/photos/medium/" + wpts[0].id + ".jpg", wpts[0].getParameter(5));
		assertTrue(wpts[0].getParameter(10).contains("http://www.panoramio.com/photo/" + wpts[0].id));
		assertEquals(4, Settings.getPrefInt("KEY_I_SERVICE_PANORAMIO_SPINNER_INDEX", 0));

		// the info dialog ends the service
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		assertNull(Main.service);
		assertNull(shadowOf(main).getNextStartedActivity());

		// where there are no photos the service says so and ends too
		A.getMapContent().disableCenteringForce();
		A.getMapContent().centerMap(RouteJobsTest.loc(49.2, 16.6));
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_PANORAMIO).doAction();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor(() -> Main.service == null);
		assertEquals(main.getString(R.string.qei_no_data_imported), ShadowToast.getTextOfLatestToast());
	}

	private static void photo(File file, String lat, String latRef, String lon, String lonRef) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (lat == null)
			return;
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2012:05:01 10:00:00");
		exif.saveAttributes();
	}

	@Test
	public void ownPhotosWithGpsBecomePointsInTheirHemisphere() throws Exception {
		start();
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dcim.mkdirs();
		photo(new File(dcim, "rio.jpg"), "22/1,54/1,3600/100", "S", "43/1,12/1,0/1", "W");
		photo(new File(dcim, "prague.jpg"), "50/1,5/1,0/1", "N", "14/1,25/1,0/1", "E");
		photo(new File(dcim, "nogps.jpg"), null, null, null, null);

		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_PICTURES).doAction();
		AppRun.waitFor(() -> A.getMapItemManager().getItem(PicturesService.PICTURES_MAP_ITEM_NAME) != null);

		Waypoint[] wpts = ((PictureMapItem) A.getMapItemManager().getItem(PicturesService.PICTURES_MAP_ITEM_NAME)).getWaypoints();
		assertEquals(2, wpts.length);
		for (Waypoint w : wpts) {
			boolean rio = w.getName().equals("rio.jpg");
			assertEquals(rio ? -22.91 : 50.0833333, w.getLocation().getLatitude(), 1e-4);
			assertEquals(rio ? -43.2 : 14.4166667, w.getLocation().getLongitude(), 1e-4);
			assertEquals(8, w.waypointExtra.image.getWidth()); // 1/8 thumbnail
			assertTrue(w.getParameter(5).endsWith(w.getName()));
		}
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		assertNull(Main.service);
	}

	@Test
	public void weatherFromTheServicesDialogIsAPointAtTheCentre() throws Exception {
		Main main = start();
		main.showDialog(1);
		AlertDialog dialog = latest();
		ListView list = dialog.getListView();
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DataInfo) list.getAdapter().getItem(i)).getName().equals(main.getString(R.string.weather)))
				position = i;
		shadowOf(list).performItemClick(position);
		assertTrue(Main.service instanceof WeatherWunderground);
		AppRun.waitFor(() -> Main.service == null);

		Waypoint[] wpts = ((PoiMapItem) A.getMapItemManager().getItem(WeatherWunderground.WUNDERGROUND_MAP_ITEM_NAME)).getWaypoints();
		assertEquals(1, wpts.length);
		Location centre = A.getMapContent().getLastCenterPoint();
		assertEquals(centre.getLatitude(), wpts[0].getLocation().getLatitude(), 1e-9);
		assertEquals(centre.getLongitude(), wpts[0].getLocation().getLongitude(), 1e-9);
		// four days; at 50.08 N the stand-in's first day is -2 / 6 °C, clear
		String text = wpts[0].getParameter(10);
		assertEquals(4, text.split("<strong>", -1).length - 1);
		assertTrue(text, text.startsWith("<strong>" + main.getString(R.string.today)));
		assertTrue(text, text.contains(": -2 / 6°C"));
		assertTrue(text, text.contains("conds/clear.gif"));
		LocalDate today = LocalDate.now();
		assertTrue(text, text.contains("(" + today.getDayOfMonth() + ". " + today.getMonthValue() + ". " + today.getYear() + ")"));
	}

	@Test
	public void cancelledServicesAddNothing() throws Exception {
		start();
		// the language dialog's cancel ends the service before any request
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_WIKIPEDIA).doAction();
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(Main.service);
		// a forecast cancelled while it is asked for is dropped when it comes
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_WEATHER_WUNDERGROUND).doAction();
		ShadowDialog.getLatestDialog().cancel();
		AppRun.waitFor(() -> Main.service == null);
		assertNull(A.getMapItemManager().getItem(WeatherWunderground.WUNDERGROUND_MAP_ITEM_NAME));
	}

	@Test
	public void smsCarriesTheMapCentreLink() throws Exception {
		Main main = start();
		ActionsMan.getAction(ActionsMan.ACTION_SERVICE_SEND_SMS_WITH_LOCATION).doAction();
		Intent sms = shadowOf(main).getNextStartedActivity();
		Location centre = A.getMapContent().getActualMapLayer().getLocationCentre();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith(": http://mapy.cz/zakladni?x=" + centre.getLongitude()
				+ "&y=" + centre.getLatitude() + "&z=18"));
	}
}
