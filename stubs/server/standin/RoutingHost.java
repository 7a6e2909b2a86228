/*
 * A stand-in for the online route server (routing.example/bridge/newbridge.php), which can't be had here.
 * It routes in straight legs from each point of the request to the next: a crossing at every point (a
 * destination DEST_i, turned by the angle between its legs), a path for every leg, the points as vector
 * points, and lengths and times from the leg lengths and a speed for the criterion. The points come as
 * map x;y pairs (UTM zone 33, the grid of the app's map data); destinations go back as latitude and
 * longitude. An unknown criterion gets 404; fewer than two points, or a point off the zone's strip
 * (easting outside 100-900 km), an empty reply.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class RoutingHost implements StandInServer.Host {

	/** criterion name prefix → criterion number and speed in km/h */
	private static final Map<String, double[]> CRITERIA = new HashMap<String, double[]>();
	static {
		CRITERIA.put("CAR_FASTEST", new double[] { 3, 90 });
		CRITERIA.put("CAR_ECONOMICAL", new double[] { 4, 70 });
		CRITERIA.put("CAR_SHORTEST", new double[] { 1, 60 });
		CRITERIA.put("TOURIST_SHORTEST", new double[] { 21, 5 });
		CRITERIA.put("TOURIST_TOURIST", new double[] { 22, 4 });
		CRITERIA.put("CYCLIST_LOW", new double[] { 11, 15 });
		CRITERIA.put("CYCLIST_HIGH", new double[] { 13, 20 });
		CRITERIA.put("CYCLIST_ROAD", new double[] { 17, 25 });
		CRITERIA.put("CYCLIST_TRANSPORT", new double[] { 18, 18 });
		CRITERIA.put("WATER", new double[] { 43, 8 });
		CRITERIA.put("SKI", new double[] { 41, 10 });
		CRITERIA.put("AIR", new double[] { 45, 150 });
	}

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String crit = query.get("crit");
		double[] criterion = null;
		for (String name : CRITERIA.keySet())
			if (crit != null && crit.length() > 0 && crit.startsWith(name))
				criterion = CRITERIA.get(name);
		if (!path.equals("/bridge/newbridge.php") || criterion == null) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] parts = query.get("coord") == null ? new String[0] : query.get("coord").split(";");
		int count = parts.length / 2;
		long[] x = new long[count], y = new long[count];
		boolean covered = count >= 2;
		for (int i = 0; i < count; i++) {
			x[i] = Math.round(Double.parseDouble(parts[2 * i]));
			y[i] = Math.round(Double.parseDouble(parts[2 * i + 1]));
			covered &= x[i] > 100000 && x[i] < 900000;
		}
		if (!covered) {
			StandInServer.send(exchange, 200, "text/xml", new byte[0]);
			return;
		}
		double speed = criterion[1];
		if (criterion[0] == 45 && query.get("value") != null)
			speed = Double.parseDouble(query.get("value").replace(";", ""));
		StandInServer.send(exchange, 200, "text/xml", route(x, y, (int) criterion[0], speed).getBytes(StandardCharsets.UTF_8));
	}

	private static String route(long[] x, long[] y, int criterium, double speed) {
		int count = x.length;
		StringBuilder dests = new StringBuilder(), items = new StringBuilder(), points = new StringBuilder();
		double lengthA = 0, timeA = 0;
		for (int i = 0; i < count; i++) {
			double[] geo = toGeo(x[i], y[i]);
			dests.append(String.format(Locale.ROOT, "<destination posx=\"%.7f\" posy=\"%.7f\" path_iteration_id=\"%d\"/>\n",
					geo[0], geo[1], i));
			if (i > 0) {
				double length = Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
				double time = length / (speed / 3.6);
				lengthA += length;
				timeA += time;
				items.append(String.format(Locale.ROOT, "<path iteration_id=\"%d\" category_id=\"3\" category_name=\"road\" "
						+ "route_desc=\"Leg %d\" length=\"%.3f\" length_a=\"%.3f\" time=\"%.0f\" time_a=\"%.0f\"/>\n",
						i, i, length / 1000, lengthA / 1000, time, timeA));
			}
			// turn at the point: left positive, 0 at the ends
			int angle = 0;
			if (i > 0 && i < count - 1) {
				double in = Math.toDegrees(Math.atan2(x[i] - x[i - 1], y[i] - y[i - 1]));
				double out = Math.toDegrees(Math.atan2(x[i + 1] - x[i], y[i + 1] - y[i]));
				angle = (int) Math.round(-(((out - in) % 360 + 540) % 360 - 180));
			}
			items.append(String.format(Locale.ROOT, "<crossing id=\"%d\" loc_id=\"DEST_%d\" type_id=\"-1\" type_name=\"%s\" "
					+ "angle_delta=\"%d\" posx=\"%d\" posy=\"%d\"/>\n",
					i + 1, i, i == 0 ? "start" : i == count - 1 ? "destination" : "via point", angle, x[i], y[i]));
			// first point whole, then each the previous minus this one
			points.append(i == 0 ? x[i] + " " + y[i] + " 0" : " " + (x[i - 1] - x[i]) + " " + (y[i - 1] - y[i]) + " 0");
		}
		return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<route criterium=\"%d\" length=\"%.3f\" "
				+ "time=\"%.0f\" ascent=\"0\" descent=\"0\" heightMin=\"0\" heightMax=\"0\">\n<destinations>\n%s</destinations>\n"
				+ "%s<vectorPoints count=\"%d\">%s</vectorPoints>\n</route>\n",
				criterium, lengthA / 1000, timeA, dests, items, count, points);
	}

	/** UTM zone 33 (WGS 84, false easting 500 km) to latitude and longitude (Krüger series). */
	static double[] toGeo(double easting, double northing) {
		double a = 6378137, f = 1 / 298.257223563, k0 = 0.9996;
		double n = f / (2 - f);
		double rA = a / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
		double xi = northing / (k0 * rA), eta = (easting - 500000) / (k0 * rA);
		double[] beta = { n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96, n * n / 48 + n * n * n / 15, 17 * n * n * n / 480 };
		double[] delta = { 2 * n - 2 * n * n / 3 - 2 * n * n * n, 7 * n * n / 3 - 8 * n * n * n / 5, 56 * n * n * n / 15 };
		double xi1 = xi, eta1 = eta;
		for (int j = 1; j <= 3; j++) {
			xi1 -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		double phi = chi;
		for (int j = 1; j <= 3; j++)
			phi += delta[j - 1] * Math.sin(2 * j * chi);
		return new double[] { Math.toDegrees(phi), 15 + Math.toDegrees(Math.atan2(Math.sinh(eta1), Math.cos(xi1))) };
	}
}
