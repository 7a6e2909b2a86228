/*
 * A stand-in for the vendor's address geocoder (geocoder.example/omsmap/servlets/locify?action=geocoding),
 * which can't be had here. It finds in its own small list of addresses those whose street, numbers,
 * city, district and part hold every word of the query (case ignored), and answers them as
 * <geoCodingResults><result x="lat" y="lon">... with the fields GetAddress reads; an empty
 * <geoCodingResults/> when nothing matches. DeviceGeocoder answers from the same addresses.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class GeocoderHost implements StandInServer.Host {

	/** street, cp, co, part, city, district, state, zipcode, lat, lon */
	static final String[][] ADDRESSES = {
		{ "Karlova", "180", "5", "Staré Město", "Praha", "Praha 1", "Hlavní město Praha", "11000", "50.0860", "14.4160" },
		{ "Národní", "1009", "3", "Nové Město", "Praha", "Praha 1", "Hlavní město Praha", "11000", "50.0817", "14.4161" },
		{ "Masarykova", "427", "31", "Brno-město", "Brno", "", "Jihomoravský kraj", "60200", "49.1936", "16.6108" },
		{ "Náměstí Republiky", "1", "", "", "Plzeň", "", "Plzeňský kraj", "30100", "49.7475", "13.3776" },
		{ "Zámek", "1", "", "", "Zbiroh", "Rokycany", "Plzeňský kraj", "33808", "49.8602", "13.7720" },
		{ "Černokostelecká", "2020", "", "Strašnice", "Praha", "Praha 10", "Hlavní město Praha", "10000", "50.0790", "14.5690" },
	};

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		if (!path.equals("/omsmap/servlets/locify") || !"geocoding".equals(query.get("action"))) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geoCodingResults>\n");
		for (String[] a : matching(query.getOrDefault("query", ""))) {
			sb.append("<result x=\"").append(a[8]).append("\" y=\"").append(a[9]).append("\"><street>").append(a[0])
					.append("</street><cp>").append(a[1]).append("</cp><co>").append(a[2]).append("</co><part>")
					.append(a[3]).append("</part><city>").append(a[4]).append("</city><district>").append(a[5])
					.append("</district><state>").append(a[6]).append("</state><zipcode>").append(a[7])
					.append("</zipcode></result>\n");
		}
		sb.append("</geoCodingResults>\n");
		StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The addresses whose text holds every word of the query, case ignored. */
	static List<String[]> matching(String query) {
		String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,]+");
		List<String[]> found = new ArrayList<String[]>();
		for (String[] a : ADDRESSES) {
			String text = String.join(" ", a[0], a[1], a[2], a[3], a[4], a[5]).toLowerCase(Locale.ROOT);
			boolean all = words.length > 0 && words[0].length() > 0;
			for (String w : words)
				all &= text.contains(w);
			if (all)
				found.add(a);
		}
		return found;
	}
}
