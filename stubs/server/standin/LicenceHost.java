/*
 * A stand-in for the licence service, which can't be had here: the activation host
 * (www.maps-vendor.example/activation/activation.php) and the serial check getgood.php on
 * www.map-updates.example (MapUpdatesHost hands its /activation/ requests here). It grants nothing:
 * every request is refused with an error text that names what was asked, which the app shows.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class LicenceHost implements StandInServer.Host {

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String text;
		if (path.endsWith("/getgood.php"))
			text = "error: unknown serial " + query.get("serial");
		else
			text = "error: serials " + query.get("ser_serial") + " of " + query.get("usr_login")
					+ " can not be activated to " + query.get("activated_to");
		StandInServer.send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
