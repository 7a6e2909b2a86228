/*
 * A stand-in for the online map registration online.maps-vendor.example/registerFree.php, which can't
 * be had here. It answers the ';'-separated country codes that the app reads for any device ident.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class OnlineRegistrationHost implements StandInServer.Host {

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		if (!path.equals("/registerFree.php") || query.get("ident") == null)
			StandInServer.send(exchange, 404, null, new byte[0]);
		else
			StandInServer.send(exchange, 200, "text/plain", "CZ;SK".getBytes(StandardCharsets.UTF_8));
	}
}
