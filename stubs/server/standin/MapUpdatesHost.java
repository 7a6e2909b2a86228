/*
 * A stand-in for the update catalogue www.map-updates.example/downloads/, which can't be had here. It
 * serves the files of a folder (system property "standin.updates", or the folder given to the
 * constructor) and builds the catalogue from them at each request: files in <folder>/maps/ are free maps
 * in mapy/maplist.xml (served at mapy/<last 3 letters of the name>/<name>), every other file
 * <folder>/<dir>/<name> is an item of update.xml to be saved in <dir>. Files are served with their size
 * (also to HEAD) and honour a Range. Requests for /activation/ go to the licence stand-in.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class MapUpdatesHost implements StandInServer.Host {

	private final File folder;

	public MapUpdatesHost() {
		this(null);
	}

	public MapUpdatesHost(File folder) {
		this.folder = folder;
	}

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		File root = folder != null ? folder : new File(System.getProperty("standin.updates", "updates"));
		if (path.startsWith("/activation/")) {
			new LicenceHost().answer(exchange, path, query);
		} else if (path.equals("/downloads/update.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<updates>\n");
			for (File dir : list(root))
				if (dir.isDirectory() && !dir.getName().equals("maps"))
					for (File file : list(dir)) {
						String item = dir.getName() + "/" + file.getName();
						xml.append("<update>");
						for (String lang : new String[] { "cs", "de", "en" })
							xml.append("<name lang=\"" + lang + "\">" + file.getName() + "</name><info lang=\"" + lang
									+ "\">" + item + "</info>");
						xml.append("<path>" + item + "</path><saveDir>" + dir.getName() + "</saveDir><size>"
								+ file.length() + "</size><version>0</version></update>\n");
					}
			send(exchange, xml.append("</updates>").toString().getBytes(StandardCharsets.ISO_8859_1));
		} else if (path.equals("/downloads/mapy/maplist.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<maps>\n");
			for (File file : list(new File(root, "maps")))
				xml.append("<map id=\"-2\" category=\"free\" name=\"" + file.getName().replaceFirst("\\.[^.]*$", "")
						+ "\" filename=\"" + file.getName() + "\" year=\"0\" size=\"" + file.length() + "\"/>\n");
			send(exchange, xml.append("</maps>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String name = path.substring(path.lastIndexOf('/') + 1);
			File file = path.startsWith("/downloads/mapy/") ? new File(root, "maps/" + name)
					: new File(root, path.substring("/downloads/".length()));
			if (!path.startsWith("/downloads/") || !file.isFile())
				StandInServer.send(exchange, 404, null, new byte[0]);
			else if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
				exchange.sendResponseHeaders(200, -1);
			} else
				sendRange(exchange, Files.readAllBytes(file.toPath()));
		}
	}

	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static void send(HttpExchange exchange, byte[] data) throws IOException {
		StandInServer.send(exchange, 200, "text/xml", data);
	}

	/** The whole file, or with "Range: bytes=from-[to]" that part as 206. */
	private static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			StandInServer.send(exchange, 200, "application/octet-stream", data);
			return;
		}
		String[] parts = range.substring(6).split("-", -1);
		int from = Integer.parseInt(parts[0]);
		int to = parts[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(parts[1]), data.length - 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		StandInServer.send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, from, to + 1));
	}
}
