/*
 * A stand-in for the geocaching game's server (www.geocaching.com), which can't be had here. It serves its
 * own few caches around Prague to one player (tester / secret): the login page and login (a form token
 * cookie from the page must come back with the form; success gives a session token cookie), the cache
 * search by coordinates, key words or country in pages of 20 (further pages by the form post of the pager),
 * the cache pages, the trackable pages and a small image for any picture. Pages are plain HTML with the
 * element ids and classes of the site's pages; without the session token, searches and cache pages give the
 * login page.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;

public class GeocachingHost implements StandInServer.Host {

	public static final String USER = "tester", PASSWORD = "secret";
	public static final int CACHES = 24, PAGE = 20, CZECH_REPUBLIC = 56;
	static final String[] NAMES = { "Old Town Square", "Charles Bridge", "Petrin Tower", "Vysehrad Rock", "Letna Park" };
	/** the site's cache type numbers: traditional, multi, mystery, letterbox, earth */
	static final String[] TYPES = { "2", "3", "8", "5", "137" };
	static final String[] TYPE_NAMES = { "Traditional Cache", "Multi-cache", "Unknown Cache", "Letterbox Hybrid", "EarthCache" };
	/** the trackables: code, guid, name, owner, the cache holding it */
	public static final String[][] TRACKABLES = { { "TB1A2B", "tb1", "Prague Bug", "owner2", "0" }, { "TB3C4D", "tb2", "Vltava Coin", "owner3", "0" } };
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	private final Set<String> formTokens = ConcurrentHashMap.newKeySet(), sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger counter = new AtomicInteger();

	public static String code(int i) {
		return "GC" + (1000 + i);
	}

	public static String name(int i) {
		return i < NAMES.length ? NAMES[i] : "Prague cache " + (i + 1);
	}

	public static double lat(int i) {
		return 50.08012 + (i % 5) * 0.003;
	}

	public static double lon(int i) {
		return 14.42013 + (i / 5) * 0.004;
	}

	static boolean found(int i) {
		return i == 1 || i == 8;
	}

	static int index(String code) {
		for (int i = 0; i < CACHES; i++)
			if (code(i).equalsIgnoreCase(code))
				return i;
		return -1;
	}

	@Override
	public void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		Map<String, String> cookies = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : (header == null ? "" : header).split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		boolean loggedIn = sessions.contains(String.valueOf(cookies.get("__RequestVerificationToken")));
		if (path.startsWith("/images/")) {
			StandInServer.send(exchange, 200, "image/png", PNG);
		} else if (path.equals("/account/login") && !post) {
			String token = "f" + counter.incrementAndGet();
			formTokens.add(token);
			exchange.getResponseHeaders().add("Set-Cookie", "__RequestVerificationToken=" + token + "; path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=sid" + counter.incrementAndGet() + "; path=/");
			html(exchange, 200, loginPage(""));
		} else if (path.equals("/account/login")) {
			if (formTokens.contains(String.valueOf(cookies.get("__RequestVerificationToken")))
					&& USER.equals(query.get("Username")) && PASSWORD.equals(query.get("Password"))) {
				String token = "s" + counter.incrementAndGet();
				sessions.add(token);
				exchange.getResponseHeaders().add("Set-Cookie", "__RequestVerificationToken=" + token + "; path=/");
				html(exchange, 200, "<html><body><p>You are logged in as " + USER + ".</p>"
						+ "<a id=\"ctl00_ContentBody_hlLoginAsAnother\" href=\"/account/logout\">Log in as another user</a></body></html>");
			} else
				html(exchange, 200, loginPage("<p class=\"validation-summary-errors\">The username or password is incorrect.</p>"));
		} else if (!loggedIn && (path.equals("/seek/nearest.aspx") || path.equals("/seek/cache_details.aspx"))) {
			html(exchange, 200, loginPage(""));
		} else if (path.equals("/seek/nearest.aspx")) {
			int page = 1;
			String target = query.get("__EVENTTARGET");
			if (post && target != null && target.startsWith("ctl00$ContentBody$pgrTop$lbGoToPage_"))
				page = Integer.parseInt(target.substring("ctl00$ContentBody$pgrTop$lbGoToPage_".length()));
			else if (post && "ctl00$ContentBody$pgrTop$ctl08".equals(target))
				page = Integer.parseInt(query.get("__VIEWSTATE")) + 1;
			html(exchange, 200, searchPage(search(query), page, query));
		} else if (path.equals("/seek/cache_details.aspx") && index(String.valueOf(query.get("wp"))) >= 0) {
			html(exchange, 200, cachePage(index(query.get("wp"))));
		} else if (path.equals("/track/details.aspx") && trackable(query) != null) {
			html(exchange, 200, trackablePage(trackable(query)));
		} else {
			html(exchange, 404, "<html><body><h2>Page not found</h2></body></html>");
		}
	}

	private static void html(HttpExchange exchange, int code, String page) throws IOException {
		StandInServer.send(exchange, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String loginPage(String error) {
		return "<html><body><h2>Sign In</h2>" + error + "<form method=\"post\" action=\"/account/login\">"
				+ "<input name=\"Username\" type=\"text\" /><input name=\"Password\" type=\"password\" />"
				+ "<input type=\"submit\" name=\"input\" value=\"Log In\" /></form></body></html>";
	}

	/** The caches the search asks for: nearest first within dist km of a point, with all key words in the name, or of a country. */
	private static List<Integer> search(Map<String, String> query) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < CACHES; i++)
			list.add(i);
		if (query.get("lat_h") != null) {
			final double lat = Double.parseDouble(query.get("lat_h")), lon = Double.parseDouble(query.get("long_h"));
			double dist = query.get("dist") == null ? 100 : Double.parseDouble(query.get("dist"));
			list.removeIf(i -> km(lat, lon, i) > dist);
			list.sort(Comparator.comparingDouble(i -> km(lat, lon, i)));
		} else if (query.get("key") != null) {
			for (String word : query.get("key").toLowerCase(Locale.ROOT).trim().split("\\s+"))
				list.removeIf(i -> !name(i).toLowerCase(Locale.ROOT).contains(word));
		} else if (!String.valueOf(CZECH_REPUBLIC).equals(query.get("country_id"))) {
			list.clear();
		}
		return list;
	}

	static double km(double lat, double lon, int i) {
		double dLat = Math.toRadians(lat(i) - lat), dLon = Math.toRadians(lon(i) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat(i))) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static String searchPage(List<Integer> list, int page, Map<String, String> query) {
		int pages = (list.size() + PAGE - 1) / PAGE;
		StringBuilder sb = new StringBuilder("<html><head><title>Geocache Search</title></head><body>\n<form method=\"post\" id=\"aspnetForm\">\n");
		sb.append("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"").append(page).append("\" />\n");
		sb.append("<table class=\"NoBottomSpacing\"><tr><td class=\"PageBuilderWidget\"><span>Total Records: <b>").append(list.size())
				.append("</b> - Page: <b>").append(page).append("</b> of <b>").append(pages).append("</b></span></td><td class=\"PageBuilderWidget\">");
		for (int p = 1; p <= pages; p++)
			sb.append("<a href=\"javascript:__doPostBack('ctl00$ContentBody$pgrTop$lbGoToPage_").append(p).append("','')\">").append(p).append("</a> ");
		sb.append("</td></tr></table>\n<table class=\"SearchResultsTable Table\">\n<tr class=\"SolidRow\"><th>Pick</th><th>#</th><th>Distance</th>"
				+ "<th>Found</th><th>Type</th><th>Name</th><th>Premium</th><th>D/T</th><th>Placed</th><th>Last Found</th></tr>\n");
		for (int n = (page - 1) * PAGE; n < Math.min(list.size(), page * PAGE); n++) {
			int i = list.get(n);
			int type = i % TYPES.length;
			sb.append("<tr class=\"Data BorderTop\">\n<td><input type=\"checkbox\" name=\"CID\" value=\"").append(1000 + i).append("\" /></td>\n")
					.append("<td>").append(n + 1).append("</td>\n<td>")
					.append(query.get("lat_h") == null ? "" : String.format(Locale.ROOT, "%.1fkm", km(Double.parseDouble(query.get("lat_h")),
							Double.parseDouble(query.get("long_h")), i)))
					.append("</td>\n<td>").append(found(i) ? "<img src=\"/images/icons/16/found.png\" alt=\"Found It!\" />" : "").append("</td>\n")
					.append("<td><a href=\"/seek/cache_details.aspx?wp=").append(code(i)).append("\" class=\"lnk").append(i == 3 ? "  Strike" : "")
					.append("\"><img src=\"/images/wpttypes/").append(TYPES[type]).append(".gif\" alt=\"").append(TYPE_NAMES[type]).append("\" /></a></td>\n")
					.append("<td><a href=\"/seek/cache_details.aspx?wp=").append(code(i)).append("\" class=\"lnk\"><span>").append(name(i))
					.append("</span></a><br /><span class=\"small\">by owner").append(1 + i % 3).append(" |\n\t").append(code(i))
					.append("\n\t| Prague, Czech Republic</span></td>\n")
					.append("<td>").append(i == 2 ? "<img src=\"/images/icons/16/premium_only.png\" alt=\"Premium Member Only Cache\" />" : "")
					.append("</td>\n<td>1.5/2</td>\n<td>").append(1 + i % 28).append("/5/2010</td>\n<td>").append(1 + i % 9).append(" days ago</td>\n</tr>\n");
		}
		return sb.append("</table>\n</form></body></html>").toString();
	}

	static String coordinates(double lat, double lon) {
		return String.format(Locale.ROOT, "%s %02d\u00b0 %06.3f %s %03d\u00b0 %06.3f", lat >= 0 ? "N" : "S", (int) Math.abs(lat),
				(Math.abs(lat) % 1) * 60, lon >= 0 ? "E" : "W", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60);
	}

	private static String cachePage(int i) {
		int type = i % TYPES.length;
		StringBuilder sb = new StringBuilder("<html><head><title>").append(code(i)).append(" ").append(name(i)).append("</title></head><body>\n");
		sb.append("<span id=\"ctl00_ContentBody_CoordInfoLinkControl1_uxCoordInfoCode\" class=\"CoordInfoCode\">").append(code(i)).append("</span>\n");
		if (i == 3)
			sb.append("<ul class=\"OldWarning\"><li>This cache is temporarily unavailable.</li></ul>\n");
		sb.append("<a href=\"/about/cache_types.aspx\" title=\"About Cache Types\"><img src=\"/images/WptTypes/").append(TYPES[type])
				.append(".gif\" alt=\"").append(TYPE_NAMES[type]).append("\" /></a>\n")
				.append("<span id=\"ctl00_ContentBody_CacheName\">").append(name(i)).append("</span>\n")
				.append("<div id=\"ctl00_ContentBody_mcd1\">A cache by <a href=\"http://www.geocaching.com/profile/?guid=o").append(1 + i % 3)
				.append("\">owner").append(1 + i % 3).append("</a></div>\n")
				.append("<div id=\"ctl00_ContentBody_mcd2\">Hidden : ").append(1 + i % 28).append("/5/2010</div>\n")
				.append("<span id=\"ctl00_ContentBody_uxLegendScale\">Difficulty:</span> <img src=\"http://www.geocaching.com/images/stars/stars1_5.gif\" alt=\"1.5 out of 5\" />\n")
				.append("<span id=\"ctl00_ContentBody_Localize12\">Terrain:</span> <img src=\"http://www.geocaching.com/images/stars/stars2.gif\" alt=\"2 out of 5\" />\n")
				.append("<img src=\"/images/icons/container/small.gif\" alt=\"Size: small\" />\n")
				.append("<span id=\"uxLatLon\">").append(coordinates(lat(i), lon(i))).append("&nbsp;</span>\n")
				.append("<span id=\"ctl00_ContentBody_Location\">In Prague, Czech Republic</span>\n")
				.append("<span id=\"ctl00_ContentBody_ShortDescription\">A short walk in Prague.</span>\n")
				.append("<span id=\"ctl00_ContentBody_LongDescription\"><p>The cache ").append(code(i)).append(" waits near the old clock.</p><p>Mind the tourists.</p></span>\n")
				.append("<div id=\"div_hint\" class=\"span-8 WrapFix\">Haqre gur orapu [no spoilers]</div>\n")
				.append("<a href=\"http://www.geocaching.com/seek/log.aspx?ID=").append(1000 + i).append("\">Log your visit</a>\n")
				.append(i % 2 == 1 ? "<a href=\"cache_logbook.aspx?guid=c" + (1000 + i) + "\">View Logbook</a>\n" : "")
				.append("<div class=\"CacheAttributes\"><img src=\"/images/attributes/kids-yes.gif\" alt=\"Recommended for kids\" />")
				.append("<img src=\"/images/attributes/dogs-no.gif\" alt=\"No dogs\" /><img src=\"/images/attributes/attribute-blank.gif\" alt=\"blank\" /></div>\n");
		sb.append("<span id=\"ctl00_ContentBody_lnkTravelBugs\">Inventory</span><ul>");
		for (String[] tb : TRACKABLES)
			if (tb[4].equals(String.valueOf(i)))
				sb.append("<li><a href=\"http://www.geocaching.com/track/details.aspx?guid=").append(tb[1])
						.append("\"><img src=\"http://www.geocaching.com/images/wpttypes/sm/21.gif\" alt=\"\" /><span>").append(tb[2]).append("</span></a></li>");
		sb.append("</ul>\n<table class=\"Table\" id=\"ctl00_ContentBody_Waypoints\"><tr><th></th><th></th><th></th><th>Prefix</th><th>Lookup</th>"
				+ "<th>Name</th><th>Coordinate</th></tr>\n")
				.append("<tr class=\"BorderBottom\"><td></td><td></td><td><img src=\"http://www.geocaching.com/images/wpttypes/sm/pkg.jpg\" alt=\"Parking Area\" /></td>")
				.append("<td><span>PK</span></td><td>01</td><td><a href=\"/seek/wpt.aspx?WID=").append(1000 + i).append("\">Parking</a></td><td>")
				.append(coordinates(lat(i) + 0.001, lon(i) - 0.001)).append("</td></tr>\n")
				.append("<tr class=\"BorderBottom\"><td></td><td>Note:</td><td colspan=\"5\">Free on Sundays.</td></tr>\n</table>\n");
		sb.append("<table class=\"LogsTable\">\n");
		String[][] logs = { { "finder1", "Found it", "20/5/2012", "Found it quickly.", "Thanks for the cache!" },
				{ "finder2", "Didn't find it", "18/5/2012", "Too many people around.", "Will come back." } };
		for (String[] log : logs)
			sb.append("<tr><td><div class=\"FloatLeft LogDisplayLeft\"><p class=\"logOwnerProfileName\"><strong><a href=\"http://www.geocaching.com/profile/?guid=")
					.append(log[0]).append("\">").append(log[0]).append("</a></strong></p></div>\n")
					.append("<div class=\"HalfLeft LogType\"><span><img src=\"/images/logtypes/2.png\" alt=\"").append(log[1]).append("\" title=\"")
					.append(log[1]).append("\" /> ").append(log[1]).append("</span></div>\n")
					.append("<div class=\"HalfRight AlignRight\"><span class=\"minorDetails LogDate\">").append(log[2]).append("</span></div>\n")
					.append("<div class=\"Clear LogContent\"><p class=\"LogText\">").append(log[3]).append("<br />").append(log[4]).append("</p></div></td></tr>\n");
		return sb.append("</table>\n</body></html>").toString();
	}

	private static String[] trackable(Map<String, String> query) {
		for (String[] tb : TRACKABLES)
			if (tb[0].equalsIgnoreCase(String.valueOf(query.get("tracker"))) || tb[1].equals(query.get("guid")))
				return tb;
		return null;
	}

	private static String trackablePage(String[] tb) {
		return "<html><head><title>" + tb[0] + "</title></head><body>\n<h2><img id=\"ctl00_ContentBody_BugTypeImage\" "
				+ "src=\"http://www.geocaching.com/images/wpttypes/21.gif\" alt=\"Travel Bug Dog Tag\" /><span id=\"ctl00_ContentBody_lbHeading\">"
				+ tb[2] + "</span></h2>\n<dl><dt>Tracking Number:</dt><dd><span id=\"ctl00_ContentBody_BugDetails_BugTBNum\"><strong>" + tb[0]
				+ "</strong> to reference this item.</span></dd>\n<dt>Owner:</dt><dd><a id=\"ctl00_ContentBody_BugDetails_BugOwner\" "
				+ "href=\"http://www.geocaching.com/profile/?guid=" + tb[3] + "\">" + tb[3] + "</a></dd>\n"
				+ "<dt>Released:</dt><dd><span id=\"ctl00_ContentBody_BugDetails_BugReleaseDate\">Saturday, 12 May 2010</span></dd>\n"
				+ "<dt>Origin:</dt><dd><span id=\"ctl00_ContentBody_BugDetails_BugOrigin\">Prague, Czech Republic</span></dd></dl>\n"
				+ "<h3>Current GOAL</h3><p>Visit every bridge of Prague.<br />Then go home.</p>\n"
				+ "<h3>About This Item</h3><p>" + tb[2] + " is a small dog tag.<br />Please move it on.</p>\n</body></html>";
	}
}
