/*
 * A stand-in for the map-definition host mapserver.example (FileMapPsTypeOnlineManager's mapdef
 * request), which can't be had here. It answers the mapList XML that parseOnlineMapDefinitionFile
 * reads, built from its own small data: online maps of a 20 km UTM33 square around the app's default
 * centre (FileConfig.utm), one zoom per resolution, 250 px tiles.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class MapDefinitionHost implements StandInServer.Host {

	/** lastUpdate of the map list; the tile host sends the same string as Last-Modified */
	public static final String LAST_UPDATE = "Sun, 12 Jul 2009 22:00:00 GMT";
	public static final int TILE = 250;
	/** top-left corner (easting, northing) and side of the area in metres */
	public static final int AREA_E = 450000, AREA_N = 5555000, AREA_SIZE = 20000;
	/** per map: id, parent id, name, metres per pixel of each zoom */
	public static final Object[][] MAPS = {
			{ "overview", null, "Overview 1:50.000", new int[] { 8 } },
			{ "detail", "overview", "Detail 1:10.000", new int[] { 4, 2 } } };

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		if (!path.equals("/omsmap/servlets/locify") || !"mapdef".equals(query.get("action"))) {
			StandInServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		StringBuilder xml = new StringBuilder("<mapList lastUpdate=\"" + LAST_UPDATE + "\">");
		for (Object[] map : MAPS) {
			int[] mppx = (int[]) map[3];
			xml.append("<map id=\"" + map[0] + "\" lastUpdate=\"" + LAST_UPDATE + "\" mapName=\"" + map[2]
					+ "\" mapName_eng=\"" + map[2] + "\" mapName_cze=\"" + map[2] + "\""
					+ (map[1] == null ? "" : " parentId=\"" + map[1] + "\"") + " map_tl_x=\"" + AREA_E
					+ "\" map_tl_y=\"" + AREA_N + "\" map_br_x=\"" + (AREA_E + AREA_SIZE) + "\" map_br_y=\""
					+ (AREA_N - AREA_SIZE) + "\" minZoom=\"0\" maxZoom=\"" + (mppx.length - 1) + "\" payed=\"0\">");
			for (int z = 0; z < mppx.length; z++) {
				int count = tileCount(mppx[z]);
				// pixel (0,0) is (topLeftX, bottomRightY), the last pixel (bottomRightX, topLeftY)
				xml.append("<zoom id=\"" + z + "\" mppx=\"" + mppx[z] + ".0\" name=\"1:" + mppx[z] * 5000 + "\">"
						+ "<zoomJsInfo tileW=\"" + TILE + "\" tileH=\"" + TILE + "\" countX=\"" + count
						+ "\" countY=\"" + count + "\" topLeftX=\"" + AREA_E + "\" topLeftY=\""
						+ (AREA_N - count * TILE * mppx[z]) + "\" bottomRightX=\"" + (AREA_E + count * TILE * mppx[z])
						+ "\" bottomRightY=\"" + AREA_N + "\" ratio=\"" + mppx[z] * 5000 + "\"/></zoom>");
			}
			xml.append("</map>");
		}
		StandInServer.send(exchange, 200, "text/xml; charset=utf-8",
				xml.append("</mapList>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** tiles per side that cover the area at this resolution */
	public static int tileCount(int mppx) {
		return (AREA_SIZE + TILE * mppx - 1) / (TILE * mppx);
	}

	/** metres per pixel of a map's zoom, or 0 when there is no such map or zoom */
	static int mppx(String map, int zoom) {
		for (Object[] m : MAPS)
			if (m[0].equals(map) && zoom >= 0 && zoom < ((int[]) m[3]).length)
				return ((int[]) m[3])[zoom];
		return 0;
	}
}
