/*
 * A stand-in for the geonames web service (ws.geonames.org/findNearbyWikipedia), which can't be had here.
 * It answers from its own small list of articles: those in the asked language (lang, default "en"),
 * nearest to lat/lng first, at most maxRows (default 5), as <geonames><entry>... with the fields the
 * app reads and the distance in km.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class GeonamesHost implements StandInServer.Host {

	/** lang, title, summary, lat, lng, elevation, thumbnail */
	private static final String[][] ARTICLES = {
		{ "en", "Old Town Square", "Historic square in the centre of Prague.", "50.0875", "14.4214", "190", "" },
		{ "en", "Charles Bridge", "Stone bridge over the Vltava & a landmark.", "50.0865", "14.4114", "191", "http://img.example/charles.jpg" },
		{ "en", "Prague Castle", "Castle complex above the Vltava.", "50.0911", "14.4016", "250", "" },
		{ "en", "Vysehrad", "Fort on a hill above the river.", "50.0645", "14.4184", "230", "" },
		{ "en", "Brno Cathedral", "Cathedral of St. Peter and Paul in Brno.", "49.1910", "16.6073", "240", "" },
		{ "de", "Karlsbrücke", "Steinbrücke über die Moldau.", "50.0865", "14.4114", "191", "" },
	};

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		if (!path.equals("/findNearbyWikipedia")) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final double lat = Double.parseDouble(query.get("lat"));
		final double lng = Double.parseDouble(query.get("lng"));
		String lang = query.containsKey("lang") ? query.get("lang") : "en";
		int maxRows = query.containsKey("maxRows") ? Integer.parseInt(query.get("maxRows")) : 5;
		List<String[]> found = new ArrayList<String[]>();
		for (String[] a : ARTICLES)
			if (a[0].equals(lang))
				found.add(a);
		found.sort(Comparator.comparingDouble(a -> km(lat, lng, a)));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n");
		for (int i = 0; i < found.size() && i < maxRows; i++) {
			String[] a = found.get(i);
			sb.append("<entry><lang>").append(a[0]).append("</lang><title>").append(esc(a[1]))
					.append("</title><summary>").append(esc(a[2])).append("</summary><feature>landmark</feature>")
					.append("<countryCode>CZ</countryCode><elevation>").append(a[5]).append("</elevation><lat>")
					.append(a[3]).append("</lat><lng>").append(a[4]).append("</lng><wikipediaUrl>")
					.append(a[0]).append(".wikipedia.org/wiki/").append(a[1].replace(' ', '_'))
					.append("</wikipediaUrl><thumbnailImg>").append(esc(a[6])).append("</thumbnailImg><distance>")
					.append(String.format(Locale.ROOT, "%.4f", km(lat, lng, a))).append("</distance></entry>\n");
		}
		sb.append("</geonames>\n");
		StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static double km(double lat, double lng, String[] a) {
		double la = Math.toRadians(Double.parseDouble(a[3])), lo = Math.toRadians(Double.parseDouble(a[4]));
		double dLat = la - Math.toRadians(lat), dLon = lo - Math.toRadians(lng);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(la) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
