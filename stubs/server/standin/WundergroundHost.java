/*
 * A stand-in for the Weather Underground forecast API (api.wunderground.com/api/<key>/conditions/forecast/
 * q/<lat>,<lon>.xml), which can't be had here. It is no weather model: the forecast for the asked place
 * is four days from today whose temperatures follow from the latitude (colder away from the equator,
 * one degree warmer each day) and whose conditions follow from the day, in the XML of that API.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class WundergroundHost implements StandInServer.Host {

	private static final String[][] CONDITIONS = { { "Clear", "clear", "sunny" },
			{ "Partly Cloudy", "partlycloudy", "partlycloudy" }, { "Rain", "rain", "cloudy" },
			{ "Snow", "snow", "cloudy" } };

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		int q = path.indexOf("/conditions/forecast/q/");
		if (!path.startsWith("/api/") || q < 0 || !path.endsWith(".xml")) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] place = path.substring(q + "/conditions/forecast/q/".length(), path.length() - 4).split(",");
		double lat = Double.parseDouble(place[0]), lon = Double.parseDouble(place[1]);
		int base = (int) Math.round(30 - Math.abs(lat) / 2);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
		sb.append("<current_observation><display_location><latitude>").append(lat).append("</latitude><longitude>")
				.append(lon).append("</longitude></display_location><temp_c>").append(base - 3)
				.append("</temp_c></current_observation>\n<forecast><simpleforecast><forecastdays>\n");
		LocalDate day = LocalDate.now();
		for (int p = 1; p <= 4; p++, day = day.plusDays(1)) {
			String[] c = CONDITIONS[(p - 1 + Math.abs((int) lon)) % CONDITIONS.length];
			int high = base + p, low = base + p - 8;
			sb.append("<forecastday><date><day>").append(day.getDayOfMonth()).append("</day><month>")
					.append(day.getMonthValue()).append("</month><year>").append(day.getYear())
					.append("</year></date><period>").append(p).append("</period><high><fahrenheit>")
					.append(high * 9 / 5 + 32).append("</fahrenheit><celsius>").append(high)
					.append("</celsius></high><low><fahrenheit>").append(low * 9 / 5 + 32)
					.append("</fahrenheit><celsius>").append(low).append("</celsius></low><conditions>").append(c[0])
					.append("</conditions><icon>").append(c[1]).append("</icon><skyicon>").append(c[2])
					.append("</skyicon></forecastday>\n");
		}
		sb.append("</forecastdays></simpleforecast></forecast>\n<moon_phase><percentIlluminated>50</percentIlluminated>"
				+ "<ageOfMoon>7</ageOfMoon></moon_phase>\n</response>\n");
		StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
