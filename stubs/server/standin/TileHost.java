/*
 * A stand-in for the tile renderer tiles.example (the tiles servlet that TileDownloader asks), which
 * can't be had here. Each tile of a map that MapDefinitionHost defines is answered with a plain PNG in
 * one colour computed from the tile's position, with the Last-Modified header the app compares with the
 * map list's lastUpdate; a tile outside those maps is answered 204 (no content).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class TileHost implements StandInServer.Host {

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String map = query.get("map");
		int zoom = parse(query.get("zoom")), x = parse(query.get("tilex")), y = parse(query.get("tiley"));
		int mppx = MapDefinitionHost.mppx(map, zoom);
		int count = mppx == 0 ? 0 : MapDefinitionHost.tileCount(mppx);
		if (!path.equals("/omsmap/servlets/tiles") || x < 0 || y < 0 || x >= count || y >= count) {
			StandInServer.send(exchange, 204, null, new byte[0]);
			return;
		}
		BufferedImage image = new BufferedImage(MapDefinitionHost.TILE, MapDefinitionHost.TILE, BufferedImage.TYPE_INT_RGB);
		int rgb = colour(zoom, x, y);
		for (int i = 0; i < MapDefinitionHost.TILE; i++)
			for (int j = 0; j < MapDefinitionHost.TILE; j++)
				image.setRGB(i, j, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Last-Modified", MapDefinitionHost.LAST_UPDATE);
		StandInServer.send(exchange, 200, "image/png", png.toByteArray());
	}

	/** the tile's colour (RGB) from its zoom and position */
	public static int colour(int zoom, int x, int y) {
		return (40 + 60 * zoom) << 16 | (x * 37 & 0xff) << 8 | (y * 59 & 0xff);
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
