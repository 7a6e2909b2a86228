/*
 * A stand-in for the outside hosts that the app names and that can't be had here. It is one small local
 * HTTP server: with Settings.KEY_S_STAND_IN_SERVER set to its address, the app asks
 * "http://127.0.0.1:PORT/<host>/<path>" instead of "http(s)://<host>/<path>" (UtilsHttp.toStandIn), and
 * the part registered for that host answers. Nothing here is the real service: each host's part is a
 * plain replacement that answers in the form the app parses.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/** One outside host: answers a request for its path (without the host) and query. */
	public interface Host {
		void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException;
	}

	private final HttpServer server;
	private final Map<String, Host> hosts = new HashMap<String, Host>();

	/** Starts on the loopback address; port 0 takes a free one. */
	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		// the outside hosts that the app names, each with its stand-in part
		host("ws.geonames.org", new GeonamesHost());
		host("www.panoramio.com", new PanoramioHost());
		host("api.wunderground.com", new WundergroundHost());
		host("geocoder.example", new GeocoderHost());
		host("mapserver.example", new MapDefinitionHost());
		host("tiles.example", new TileHost());
		host("routing.example", new RoutingHost());
		host("www.maps-vendor.example", new LicenceHost());
		host("www.map-updates.example", new MapUpdatesHost());
		host("online.maps-vendor.example", new OnlineRegistrationHost());
		host("www.geocaching.com", new GeocachingHost());
		server.start();
	}

	public StandInServer host(String name, Host host) {
		hosts.put(name, host);
		return this;
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			int slash = path.indexOf('/', 1);
			Host host = hosts.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
			if (host == null)
				send(exchange, 404, "text/plain", "no such host".getBytes(StandardCharsets.UTF_8));
			else
				host.answer(exchange, slash < 0 ? "/" : path.substring(slash), query(exchange));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** The query string's and a form body's parameters. */
	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	public static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}
}
