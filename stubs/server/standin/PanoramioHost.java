/*
 * A stand-in for the Panoramio photo service (www.panoramio.com/map/get_panoramas.php), which can't be
 * had here. Its own photo list is a grid of 600 photos around Prague (20 rows 0.008 degrees apart from
 * 50.0 N, 30 columns 0.01 degrees apart from 14.3 E), photo i being the i-th most popular. It answers the photos inside minx/miny/maxx/maxy by popularity,
 * the results from..to (inclusive) of them, as {"count","has_more","photos":[...]}.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class PanoramioHost implements StandInServer.Host {

	public static final int PHOTOS = 600;

	/** latitude and longitude of photo i */
	public static double[] position(int i) {
		return new double[] { 50.0 + (i % 20) * 0.008, 14.3 + (i / 20) * 0.01 };
	}

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		if (!path.equals("/map/get_panoramas.php")) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		double minx = Double.parseDouble(query.get("minx")), maxx = Double.parseDouble(query.get("maxx"));
		double miny = Double.parseDouble(query.get("miny")), maxy = Double.parseDouble(query.get("maxy"));
		int from = Integer.parseInt(query.get("from")), to = Integer.parseInt(query.get("to"));
		List<Integer> inside = new ArrayList<Integer>();
		for (int i = 0; i < PHOTOS; i++) {
			double[] p = position(i);
			if (p[0] >= miny && p[0] <= maxy && p[1] >= minx && p[1] <= maxx)
				inside.add(i);
		}
		StringBuilder sb = new StringBuilder();
		for (int k = from; k <= to && k < inside.size(); k++) {
			int i = inside.get(k);
			double[] p = position(i);
			if (sb.length() > 0)
				sb.append(",");
			sb.append(String.format(Locale.ROOT, "{\"photo_id\":%d,\"photo_title\":\"Photo %d\",\"photo_url\":"
					+ "\"http://www.panoramio.com/photo/%d\",\"photo_file_url\":\"http://mw2.google.com/mw-panoramio/"
					+ "photos/square/%d.jpg\",\"longitude\":%.5f,\"latitude\":%.5f,\"width\":60,\"height\":60,"
					+ "\"upload_date\":\"%d January 2012\",\"owner_id\":%d,\"owner_name\":\"Owner %d\",\"owner_url\":"
					+ "\"http://www.panoramio.com/user/%d\"}", 1000 + i, i, 1000 + i, 1000 + i, p[1], p[0],
					1 + i % 28, 7 + i % 3, 7 + i % 3, 7 + i % 3));
		}
		String json = "{\"count\":" + inside.size() + ",\"has_more\":" + (to + 1 < inside.size()) + ",\"photos\":["
				+ sb + "]}";
		StandInServer.send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}
