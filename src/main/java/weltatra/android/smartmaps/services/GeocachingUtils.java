/*
 * Turns a downloaded cache listing page into a Waypoint that carries a GeocachingData, and also
 * supplies a fixed list of country ids with names. parseGeocachingPage first cuts the page down to
 * its body and reads the cache code by plain string splitting. It then walks the markup with an
 * XmlPullParser, using the static tagGc marker and a per-row cell counter to decide which section
 * the next tag belongs to, and hands the parser to parseLogs when the logs table starts. A second
 * pass splits the same body text into lines and uses the line numbers recorded during the first
 * pass to copy the raw HTML of both descriptions and of every log text. parseCoordinates turns
 * degree and minute text into a Location, and encodeHint rotates hint letters that lie outside
 * square brackets.
 */
package weltatra.android.smartmaps.services;

import android.app.Activity;
import android.location.Location;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingAttributes;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingData;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingLog;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingTravelBug;
import weltatra.android.smartmaps.geoData.geocaching.GeocachingWaypoint;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members, so every call shares tagGc and debugParse.
 */
public class GeocachingUtils {
	
	/**
	 * Serves as the Logger tag and also as the provider name given to each Location built in
	 * parseCoordinates.
	 */
	private static final String TAG = "GeocachingUtils";
	/**
	 * Gates every Logger.d call in the parsers; while it is false, parsing produces no debug
	 * output.
	 */
	private static boolean debugParse = false;
	
	/**
	 * Marks the page section the last tag announced, so a later tag (a stars image, a span, a
	 * table row) knows what it describes. Because it is static, parseGeocachingPage resets it
	 * before each of its two passes.
	 */
	private static int tagGc = 0;
	private static final int TAG_GC_NONE = 0;
	/**
	 * The values only need to differ from one another; TAG_GC_LOGS_TEXT is used only in the second
	 * pass, where it means the current line is inside a log text.
	 */
	private static final int TAG_GC_DIFFICULTY = 100;
	private static final int TAG_GC_TERRAIN = 101;
	private static final int TAG_GC_CACHE_TYPE = 105;
	private static final int TAG_GC_TRAVEL_BUGS = 108;
	private static final int TAG_GC_WAYPOINTS = 109;
	private static final int TAG_GC_LOGS_TEXT = 110;
	
	/**
	 * The opening marker has no closing bracket, so it still matches a body tag that carries
	 * attributes.
	 */
	private static String parseGcPage01 = "<body";
	private static String parseGcPage02 = "</body>";
	
	/**
	 * Builds a new list on every call, pairing a numeric id with a display name; the ids follow no
	 * order, and each name appears once.
	 */
	public static ArrayList<DataInfo> getStates() {
		ArrayList<DataInfo> states = new ArrayList<DataInfo>();
		states.add(new DataInfo(12 , "Afghanistan"));
		states.add(new DataInfo(272, "Aland Islands"));
		states.add(new DataInfo(244, "Albania"));
		states.add(new DataInfo(14 , "Algeria"));
		states.add(new DataInfo(245, "American Samoa"));
		states.add(new DataInfo(16 , "Andorra"));
		states.add(new DataInfo(17 , "Angola"));
		states.add(new DataInfo(246, "Anguilla"));
		states.add(new DataInfo(18 , "Antarctica"));
		states.add(new DataInfo(13 , "Antigua and Barbuda"));
		states.add(new DataInfo(19 , "Argentina"));
		states.add(new DataInfo(15 , "Armenia"));
		states.add(new DataInfo(20 , "Aruba"));
		states.add(new DataInfo(3  , "Australia"));
		states.add(new DataInfo(227, "Austria"));
		states.add(new DataInfo(21 , "Azerbaijan"));
		states.add(new DataInfo(23 , "Bahamas"));
		states.add(new DataInfo(29 , "Bahrain"));
		states.add(new DataInfo(24 , "Bangladesh"));
		states.add(new DataInfo(25 , "Barbados"));
		states.add(new DataInfo(40 , "Belarus"));
		states.add(new DataInfo(4  , "Belgium"));
		states.add(new DataInfo(31 , "Belize"));
		states.add(new DataInfo(26 , "Benin"));
		states.add(new DataInfo(27 , "Bermuda"));
		states.add(new DataInfo(30 , "Bhutan"));
		states.add(new DataInfo(32 , "Bolivia"));
		states.add(new DataInfo(275, "Bonaire"));
		states.add(new DataInfo(234, "Bosnia and Herzegovina"));
		states.add(new DataInfo(33 , "Botswana"));
		states.add(new DataInfo(247, "Bouvet Island"));
		states.add(new DataInfo(34 , "Brazil"));
		states.add(new DataInfo(248, "British Indian Ocean Territories"));
		states.add(new DataInfo(39 , "British Virgin Islands"));
		states.add(new DataInfo(36 , "Brunei"));
		states.add(new DataInfo(37 , "Bulgaria"));
		states.add(new DataInfo(216, "Burkina Faso"));
		states.add(new DataInfo(35 , "Burundi"));
		states.add(new DataInfo(28 , "Burxina"));
		states.add(new DataInfo(42 , "Cambodia"));
		states.add(new DataInfo(43 , "Cameroon"));
		states.add(new DataInfo(5  , "Canada"));
		states.add(new DataInfo(239, "Cape Verde"));
		states.add(new DataInfo(44 , "Cayman Islands"));
		states.add(new DataInfo(46 , "Central African Republic"));
		states.add(new DataInfo(249, "Chad"));
		states.add(new DataInfo(6  , "Chile"));
		states.add(new DataInfo(47 , "China"));
		states.add(new DataInfo(250, "Christmas Island"));
		states.add(new DataInfo(251, "Cocos (Keeling) Islands"));
		states.add(new DataInfo(49 , "Colombia"));
		states.add(new DataInfo(50 , "Comoros"));
		states.add(new DataInfo(51 , "Congo"));
		states.add(new DataInfo(48 , "Cook Islands"));
		states.add(new DataInfo(52 , "Costa Rica"));
		states.add(new DataInfo(53 , "Croatia"));
		states.add(new DataInfo(238, "Cuba"));
		states.add(new DataInfo(54 , "Curacao"));
		states.add(new DataInfo(55 , "Cyprus"));
		states.add(new DataInfo(56 , "Czech Republic"));
		states.add(new DataInfo(257, "Democratic Republic of the Congo"));
		states.add(new DataInfo(57 , "Denmark"));
		states.add(new DataInfo(58 , "Djibouti"));
		states.add(new DataInfo(59 , "Dominica"));
		states.add(new DataInfo(60 , "Dominican Republic"));
		states.add(new DataInfo(252, "East Timor"));
		states.add(new DataInfo(61 , "Ecuador"));
		states.add(new DataInfo(63 , "Egypt"));
		states.add(new DataInfo(64 , "El Salvador"));
		states.add(new DataInfo(62 , "Equatorial Guinea"));
		states.add(new DataInfo(65 , "Eritrea"));
		states.add(new DataInfo(66 , "Estonia"));
		states.add(new DataInfo(67 , "Ethiopia"));
		states.add(new DataInfo(69 , "Falkland Islands"));
		states.add(new DataInfo(68 , "Faroe Islands"));
		states.add(new DataInfo(71 , "Fiji"));
		states.add(new DataInfo(72 , "Finland"));
		states.add(new DataInfo(73 , "France"));
		states.add(new DataInfo(70 , "French Guiana"));
		states.add(new DataInfo(74 , "French Polynesia"));
		states.add(new DataInfo(253, "French Southern Territories"));
		states.add(new DataInfo(75 , "Gabon"));
		states.add(new DataInfo(76 , "Gambia"));
		states.add(new DataInfo(78 , "Georgia"));
		states.add(new DataInfo(79 , "Germany"));
		states.add(new DataInfo(254, "Ghana"));
		states.add(new DataInfo(80 , "Gibraltar"));
		states.add(new DataInfo(82 , "Greece"));
		states.add(new DataInfo(83 , "Greenland"));
		states.add(new DataInfo(81 , "Grenada"));
		states.add(new DataInfo(77 , "Guadeloupe"));
		states.add(new DataInfo(229, "Guam"));
		states.add(new DataInfo(84 , "Guatemala"));
		states.add(new DataInfo(86 , "Guernsey"));
		states.add(new DataInfo(255, "Guinea"));
		states.add(new DataInfo(85 , "Guinea-Bissau"));
		states.add(new DataInfo(87 , "Guyana"));
		states.add(new DataInfo(89 , "Haiti"));
		states.add(new DataInfo(256, "Heard Island And Mcdonald Islands"));
		states.add(new DataInfo(90 , "Honduras"));
		states.add(new DataInfo(91 , "Hong Kong"));
		states.add(new DataInfo(92 , "Hungary"));
		states.add(new DataInfo(93 , "Iceland"));
		states.add(new DataInfo(94 , "India"));
		states.add(new DataInfo(95 , "Indonesia"));
		states.add(new DataInfo(96 , "Iran"));
		states.add(new DataInfo(97 , "Iraq"));
		states.add(new DataInfo(7  , "Ireland"));
		states.add(new DataInfo(243, "Isle of Man"));
		states.add(new DataInfo(98 , "Israel"));
		states.add(new DataInfo(99 , "Italy"));
		states.add(new DataInfo(100, "Ivory Coast"));
		states.add(new DataInfo(101, "Jamaica"));
		states.add(new DataInfo(104, "Japan"));
		states.add(new DataInfo(102, "Jersey"));
		states.add(new DataInfo(103, "Jordan"));
		states.add(new DataInfo(106, "Kazakhstan"));
		states.add(new DataInfo(107, "Kenya"));
		states.add(new DataInfo(109, "Kiribati"));
		states.add(new DataInfo(241, "Kuwait"));
		states.add(new DataInfo(108, "Kyrgyzstan"));
		states.add(new DataInfo(110, "Laos"));
		states.add(new DataInfo(111, "Latvia"));
		states.add(new DataInfo(113, "Lebanon"));
		states.add(new DataInfo(114, "Lesotho"));
		states.add(new DataInfo(115, "Liberia"));
		states.add(new DataInfo(112, "Libya"));
		states.add(new DataInfo(116, "Liechtenstein"));
		states.add(new DataInfo(117, "Lithuania"));
		states.add(new DataInfo(8  , "Luxembourg"));
		states.add(new DataInfo(258, "Macau"));
		states.add(new DataInfo(125, "Macedonia"));
		states.add(new DataInfo(119, "Madagascar"));
		states.add(new DataInfo(129, "Malawi"));
		states.add(new DataInfo(121, "Malaysia"));
		states.add(new DataInfo(124, "Maldives"));
		states.add(new DataInfo(127, "Mali"));
		states.add(new DataInfo(128, "Malta"));
		states.add(new DataInfo(240, "Marshall Islands"));
		states.add(new DataInfo(122, "Martinique"));
		states.add(new DataInfo(123, "Mauritania"));
		states.add(new DataInfo(134, "Mauritius"));
		states.add(new DataInfo(259, "Mayotte"));
		states.add(new DataInfo(228, "Mexico"));
		states.add(new DataInfo(242, "Micronesia"));
		states.add(new DataInfo(237, "Moldova"));
		states.add(new DataInfo(130, "Monaco"));
		states.add(new DataInfo(131, "Mongolia"));
		states.add(new DataInfo(274, "Montenegro"));
		states.add(new DataInfo(135, "Montserrat"));
		states.add(new DataInfo(132, "Morocco"));
		states.add(new DataInfo(133, "Mozambique"));
		states.add(new DataInfo(136, "Myanmar"));
		states.add(new DataInfo(137, "Namibia"));
		states.add(new DataInfo(138, "Nauru"));
		states.add(new DataInfo(140, "Nepal"));
		states.add(new DataInfo(141, "Netherlands"));
		states.add(new DataInfo(148, "Netherlands Antilles"));
		states.add(new DataInfo(142, "Nevis and St Kitts"));
		states.add(new DataInfo(41 , "New Caledonia"));
		states.add(new DataInfo(9  , "New Zealand"));
		states.add(new DataInfo(144, "Nicaragua"));
		states.add(new DataInfo(143, "Niger"));
		states.add(new DataInfo(145, "Nigeria"));
		states.add(new DataInfo(149, "Niue"));
		states.add(new DataInfo(260, "Norfolk Island"));
		states.add(new DataInfo(236, "Northern Mariana Islands"));
		states.add(new DataInfo(147, "Norway"));
		states.add(new DataInfo(150, "Oman"));
		states.add(new DataInfo(151, "Pakistan"));
		states.add(new DataInfo(261, "Palau"));
		states.add(new DataInfo(276, "Palestine"));
		states.add(new DataInfo(152, "Panama"));
		states.add(new DataInfo(156, "Papua New Guinea"));
		states.add(new DataInfo(262, "Paraguay"));
		states.add(new DataInfo(157, "People Den Rep Yemen"));
		states.add(new DataInfo(153, "Peru"));
		states.add(new DataInfo(154, "Philippines"));
		states.add(new DataInfo(155, "Pitcairn Islands"));
		states.add(new DataInfo(158, "Poland"));
		states.add(new DataInfo(159, "Portugal"));
		states.add(new DataInfo(226, "Puerto Rico"));
		states.add(new DataInfo(160, "Qatar"));
		states.add(new DataInfo(161, "Reunion"));
		states.add(new DataInfo(162, "Romania"));
		states.add(new DataInfo(163, "Russia"));
		states.add(new DataInfo(164, "Rwanda"));
		states.add(new DataInfo(171, "Saint Helena"));
		states.add(new DataInfo(264, "Saint Kitts and Nevis"));
		states.add(new DataInfo(173, "Saint Lucia"));
		states.add(new DataInfo(177, "Saint Vincent and the Grenadines"));
		states.add(new DataInfo(217, "Samoa"));
		states.add(new DataInfo(183, "San Marino"));
		states.add(new DataInfo(176, "Sao Tome and Principe"));
		states.add(new DataInfo(166, "Saudi Arabia"));
		states.add(new DataInfo(167, "Senegal"));
		states.add(new DataInfo(222, "Serbia"));
		states.add(new DataInfo(168, "Seychelles"));
		states.add(new DataInfo(178, "Sierra Leone"));
		states.add(new DataInfo(179, "Singapore"));
		states.add(new DataInfo(182, "Slovakia"));
		states.add(new DataInfo(181, "Slovenia"));
		states.add(new DataInfo(184, "Solomon Islands"));
		states.add(new DataInfo(185, "Somalia"));
		states.add(new DataInfo(165, "South Africa"));
		states.add(new DataInfo(267, "South Georgia and Sandwich Islands"));
		states.add(new DataInfo(180, "South Korea"));
		states.add(new DataInfo(186, "Spain"));
		states.add(new DataInfo(187, "Sri Lanka"));
		states.add(new DataInfo(169, "St Barthelemy"));
		states.add(new DataInfo(170, "St Eustatius"));
		states.add(new DataInfo(172, "St Kitts"));
		states.add(new DataInfo(175, "St Pierre Miquelon"));
		states.add(new DataInfo(174, "St. Martin"));
		states.add(new DataInfo(188, "Sudan"));
		states.add(new DataInfo(189, "Suriname"));
		states.add(new DataInfo(268, "Svalbard and Jan Mayen"));
		states.add(new DataInfo(190, "Swaziland"));
		states.add(new DataInfo(10 , "Sweden"));
		states.add(new DataInfo(192, "Switzerland"));
		states.add(new DataInfo(193, "Syria"));
		states.add(new DataInfo(194, "Taiwan"));
		states.add(new DataInfo(195, "Tajikistan"));
		states.add(new DataInfo(196, "Tanzania"));
		states.add(new DataInfo(198, "Thailand"));
		states.add(new DataInfo(200, "Togo"));
		states.add(new DataInfo(269, "Tokelau"));
		states.add(new DataInfo(201, "Tonga"));
		states.add(new DataInfo(202, "Trinidad and Tobago"));
		states.add(new DataInfo(203, "Tunisia"));
		states.add(new DataInfo(204, "Turkey"));
		states.add(new DataInfo(199, "Turkmenistan"));
		states.add(new DataInfo(197, "Turks and Caicos Islands"));
		states.add(new DataInfo(205, "Tuvalu"));
		states.add(new DataInfo(208, "Uganda"));
		states.add(new DataInfo(207, "Ukraine"));
		states.add(new DataInfo(206, "United Arab Emirates"));
		states.add(new DataInfo(11 , "United Kingdom"));
		states.add(new DataInfo(210, "Uruguay"));
		states.add(new DataInfo(270, "US Minor Outlying Islands"));
		states.add(new DataInfo(235, "US Virgin Islands"));
		states.add(new DataInfo(211, "Uzbekistan"));
		states.add(new DataInfo(212, "Vanuatu"));
		states.add(new DataInfo(213, "Vatican City State"));
		states.add(new DataInfo(214, "Venezuela"));
		states.add(new DataInfo(215, "Vietnam"));
		states.add(new DataInfo(218, "Wallis And Futuna Islands"));
		states.add(new DataInfo(271, "Western Sahara"));
		states.add(new DataInfo(220, "Yemen"));
		states.add(new DataInfo(223, "Zaire"));
		states.add(new DataInfo(224, "Zambia"));
		states.add(new DataInfo(225, "Zimbabwe"));
		
		return states;
	}
	
	/**
	 * Returns null when data is null, when the page has no body tag, or when the parsed location
	 * has a zero latitude or longitude. An exception in either phase is logged and w is still
	 * returned; geoCachingData is set only when the second phase runs to its end.
	 */
	public static Waypoint parseGeocachingPage(byte[] data) {
		// A null array comes from a failed download, so the user gets the internet-problem toast
		// instead of a parse attempt.
		if (data == null){
			ManagerNotify.toastInternetProblem();
			return null;
		}
		// w receives only the name and location; everything else goes into gc, which is attached
		// to w after the second pass.
		Waypoint w = new Waypoint("");
		GeocachingData gc = new GeocachingData();
		ArrayList<GeocachingLog> logs = new ArrayList<GeocachingLog>();
		// parseLogs fills this with two entries per log text paragraph, the line of its opening
		// tag and the line of its closing tag, in page order.
		ArrayList<Integer> logsLineNumbers = new ArrayList<Integer>();
		// A value of -1 means the span was not seen. The depth stored at a description's start tag
		// lets the end-tag handler recognise the matching closing span.
		int cell, shortDepth = -1, shortStart = -1, shortEnd = -1, longDepth = -1, longStart = -1, longEnd = -1;
		String dataStr = null;
		
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			
			// keep only the body of the page
			dataStr = UtilsHttp.repairHtmlFile(new String(data, "utf-8"));
			// If there is no body tag, the method gives up at once and shows no toast.
			int idxStart = dataStr.indexOf(parseGcPage01);
			if (idxStart == -1) {
				return null;
			}			
			// The search starts at the body tag, so a closing body inside the head cannot be
			// picked.
			int idxEnd = dataStr.indexOf(parseGcPage02, idxStart);			
			// When the text contains that closing pair, the cut is measured from the end of the
			// whole string, so its last seven characters are dropped and the closing body tag is
			// kept.
			if (dataStr.contains("</body></html>")) {
				dataStr = dataStr.substring(idxStart, dataStr.length() - "</body></html>".length() + "</body>".length());
			} else {
				dataStr = dataStr.substring(idxStart, idxEnd + parseGcPage02.length());	
			}
			// Removing the degree sign leaves coordinate text as six whitespace-separated tokens,
			// e.g. "N 50 05.123 E 014 25.456", which is the form parseCoordinates reads.
			dataStr = dataStr.replace("\u00b0", "");
			
			// ID of cache
			String[] separateUrl = dataStr.split("ctl00_ContentBody_CoordInfoLinkControl1_uxCoordInfoCode");
			// The piece after the element id runs up to the first closing span; for a piece like
			// `">GC12AB` the text after the first '>' is "GC12AB". If the id is absent, indexing
			// [1] throws and the whole first phase is skipped.
			separateUrl = separateUrl[1].split("</span>");
			String idGc = separateUrl[0].split(">")[1];
			// A later span with id ctl00_ContentBody_uxWaypointName overwrites this value.
			gc.setCacheID(idGc.toString());
			
			XmlPullParser xpp = parser;
			// The parser reads the trimmed body string, so every getLineNumber value refers to
			// lines of dataStr, which the second pass counts again.
			xpp.setInput(new StringReader(dataStr));
			xpp.getInputEncoding();
			
			GeocachingTravelBug gcTb = null;
			GeocachingWaypoint gcWpt = null;
			// tagGc is static, so a value left from an earlier call must not leak into this page.
			tagGc = TAG_GC_NONE;
			// index of the current cell in a waypoint row, reset on every row
			cell = -1;
			
			// nextToken reports comments, whitespace and other raw tokens as events; only start
			// tags, end tags and the document end are acted on, and every other event is skipped.
			while (true) {
				int eventType = xpp.nextToken();
				if (eventType == XmlPullParser.START_TAG) {
					String currentTag = xpp.getName();					
					if (debugParse) Logger.d(TAG, "START_TAG:" + currentTag);
					
					// An anchor's href is examined first; its id is looked at only when it has no
					// href.
					if (currentTag.equals("a")) {
						String href = null;
						String id = null;
						try {
							href = xpp.getAttributeValue(null, "href");
							id = xpp.getAttributeValue(null, "id");							
						} catch (Exception e) {
							
						}
						if (href != null) {					
							// Only the first profile link fills the owner, because later ones are
							// skipped once the owner is non-empty; it also sets the placed-by
							// value.
							if (href.contains("http://www.geocaching.com/profile/") && gc.getOwner().length() == 0) {
								String cacheBy = xpp.nextText();
								gc.setOwner(cacheBy);								
								gc.setPlacedBy(cacheBy);
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), cacheBy:" + cacheBy);
								tagGc = TAG_GC_NONE;	
							} else if (href.contains("/about/cache_types.aspx")) {
								tagGc = TAG_GC_CACHE_TYPE;
							} else if (href.startsWith("http://www.geocaching.com/seek/log.aspx?ID=")) {
								// The log link's number is whatever follows the ID= prefix, e.g. a
								// link ending in ID=12345 gives 12345 through Utils.parseInt.
								gc.setId(Utils.parseInt(href.substring("http://www.geocaching.com/seek/log.aspx?ID=".length())));
							} else if (tagGc == TAG_GC_TRAVEL_BUGS && href.contains("http://www.geocaching.com/track/")) {
								gcTb = new GeocachingTravelBug();
								gcTb.srcDetails = href;
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), gcTb:" + gcTb.srcDetails);
							} else if (tagGc == TAG_GC_WAYPOINTS && cell == 5) {
								gcWpt.name = xpp.nextText();
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), gcWpt.name:" + gcWpt.name);
							} else if (href.startsWith("cache_logbook.aspx?")) {
								gc.setLinkLogbook(href);
							}
						} else if (id != null) {
							// This hint is stored exactly as read, while the div_hint branch below
							// passes its text through encodeHint.
							if (id.equals("ctl00_ContentBody_Encrypt")) {
								gc.setEncodedHints(xpp.nextText());
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), encodedHint:" + gc.getEncodedHints());
							}
						}
					} else if (currentTag.equalsIgnoreCase("div")) {
						String id = null;
						try {
							 id = xpp.getAttributeValue(null, "id");
						} catch (Exception e) { }
						
						if (id != null) {
							// The loop starts on the div start tag and advances one token per
							// turn, appending trimmed non-empty text. Each closing br adds a
							// newline, and the first closing div ends the hint. For example,
							// "Gerr", br, "[ab]" gives "Gerr\n[ab]", which is stored as
							// "Tree\n[ab]".
							if (id.equals("div_hint")) {
								String hint = "";
								while(true) {
									if (xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName() != null) { // check if endTag
										if (xpp.getName().equals("div")) {
											gc.setEncodedHints(encodeHint(hint));
											if (debugParse) Logger.d(TAG, "parseGeocachingPage(), hint:" + encodeHint(hint));	
											break;
										} else if (xpp.getName().equals("br")) {
											hint += "\n";
										}
									}
									xpp.nextToken();
									String text = xpp.getText();
									if (text != null) {
										text = text.trim();
										if (text.length() > 0) {
											hint += text;
										}
									}
								}
							} else if (id.equals("ctl00_ContentBody_mcd2")) {
								String hidden = "";
								try {
									hidden = xpp.nextText();
								} catch (Exception e) {}
								gc.setHidden(hidden);
							}
						}
					} else if (currentTag.equalsIgnoreCase("span")) {
	                    String id = null;
	                    try {
	                        id = xpp.getAttributeValue(null, "id");
	                    } catch (Exception e) { }
	                    
	                    if (id != null) {
	                    	if (id.equals("ctl00_ContentBody_uxWaypointName")) {
								gc.setCacheID(xpp.nextText());
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), cacheID:" + gc.getCacheID());
							} else if (id.equals("ctl00_ContentBody_CacheName")) {
								String cacheName = xpp.nextText();
								gc.setName(cacheName);
								w.setName(cacheName);
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), cacheName:" + cacheName);
							} else if (id.equals("ctl00_ContentBody_mcd2")) {
								gc.setHidden(xpp.nextText());
							} else if (id.equals("ctl00_ContentBody_lnkTravelBugs")) {
								tagGc = TAG_GC_TRAVEL_BUGS;
							} else if (id.equals("uxLatLon")) {
								Location loc = parseCoordinates(xpp.nextText().trim());
								w.setLocation(loc, false);
							} else if (id.equals("ctl00_ContentBody_Location")) { // cache location
								try {
									// If reading the text throws, the country is stored as empty
									// instead of aborting the page.
									String location = xpp.nextText();
									gc.setCountry(location);
									if (debugParse) Logger.d(TAG, "parseGeocachingPage(), location:" + location);
								} catch (Exception e) {
									gc.setCountry("");
								}
							} else if (id.equals("ctl00_ContentBody_ShortDescription")) { // short description start
								// The line number records where the span's opening tag was read.
								// The depth matches the depth reported at the span's own end tag,
								// which is how the end-tag branch finds the close.
								shortStart = xpp.getLineNumber();
								shortDepth = xpp.getDepth();
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), shortStart:" + shortStart + ", " + shortDepth);
							} else if (id.equals("ctl00_ContentBody_LongDescription")) { // long description start
								longStart = xpp.getLineNumber();
								longDepth = xpp.getDepth();
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), longStart:" + longStart + ", " + longDepth);
							} else if (id.equals("ctl00_ContentBody_uxLegendScale")) {
								// The difficulty and terrain markers are used up by the next stars
								// image, which reads its value from the image's alt text.
								tagGc = TAG_GC_DIFFICULTY;
							} else if (id.equals("ctl00_ContentBody_Localize12")) {
								tagGc = TAG_GC_TERRAIN;
							} 
	                    } else {
	                    	// A travel bug is added only once it has a name, and gcTb is cleared
	                    	// so each tracking link yields at most one bug.
	                    	if(tagGc == TAG_GC_TRAVEL_BUGS && gcTb != null) {
								gcTb.name = xpp.nextText();
								gc.addTravelBug(gcTb);
								if (debugParse) Logger.d(TAG, "parseGeocachingPage(), gcTb.name:" + gcTb.name);
								gcTb = null;
							} else if (tagGc == TAG_GC_WAYPOINTS && cell == 3) {
								gcWpt.addDescription(xpp.nextText());
							}
	                    }
					} else if (currentTag.equals("img")) { // image
	                    String src = xpp.getAttributeValue(null, "src");
	                    String alt2 = xpp.getAttributeValue(null, "alt");
	                    
	                    if (src != null) {
	                    	// The size is the alt text after the "Size: " prefix, e.g. "Size:
	                    	// small" gives "small".
	                    	if (src.contains("/images/icons/container/") && alt2 != null) {
								if (alt2.startsWith("Size: ")) {
									String size = alt2.substring("Size: ".length());
									gc.setContainer(size);
									if(debugParse) Logger.d(TAG, "parseGeocachingPage(), size:" + size + ", " + gc.getContainer());
								}
							} else if (src.contains("/images/stars/") && alt2 != null) {
								if (tagGc == TAG_GC_DIFFICULTY) {
									gc.setDifficulty(Utils.parseFloat(alt2.substring(0, alt2.indexOf(" "))));
									if(debugParse) Logger.d(TAG, "parseGeocachingPage(), diff:" + gc.getDifficulty());
								} else if (tagGc == TAG_GC_TERRAIN)	{
									gc.setTerrain(Utils.parseFloat(alt2.substring(0, alt2.indexOf(" "))));
									if(debugParse) Logger.d(TAG, "parseGeocachingPage(), terr:" + gc.getTerrain());
								}
								tagGc = TAG_GC_NONE;
							} else if (src.startsWith("/images/WptTypes/") && tagGc == TAG_GC_CACHE_TYPE && alt2 != null) {
								gc.setType(src.split("/")[3].subSequence(0, src.split("/")[3].length() - 4).toString());
								tagGc = TAG_GC_NONE;
								if(debugParse) Logger.d(TAG, "parseGeocachingPage(), type:" + alt2);
							} else if (src.startsWith("/images/attributes/") && alt2 != null) {
								// An attribute image whose alt is "blank" is skipped. The others
								// are stored with the site host prefixed to their relative src.
								if (!alt2.equals("blank")) {
									GeocachingAttributes ca = new GeocachingAttributes();
									ca.setByImgUrl("http://www.geocaching.com" + src);
									gc.addAttribute(ca);
									if(debugParse) Logger.d(TAG, "parseGeocachingPage(), addAttribute:" + ca);
								}
							} else if (tagGc == TAG_GC_TRAVEL_BUGS && src.contains("http://www.geocaching.com/images/wpttypes/") && gcTb != null) {
								gcTb.imgUrl = src;								
								if(debugParse) Logger.d(TAG, "parseGeocachingPage(), gcTb.typeImg:" + gcTb.imgUrl);
							} else if (tagGc == TAG_GC_WAYPOINTS && cell == 2) {
								gcWpt.type = xpp.getAttributeValue(null, "alt");
								gcWpt.typeImagePath = xpp.getAttributeValue(null, "src");
								if(debugParse) Logger.d(TAG, "parseGeocachingPage(), gcWpt.type:" + gcWpt.type);
								if(debugParse) Logger.d(TAG, "parseGeocachingPage(), gcWpt.typeImagePath:" + gcWpt.typeImagePath);
							} 
	                    }
	                } else if (currentTag.equalsIgnoreCase("strong")) { // block 'hidden'
	                	// next() moves to the text inside the strong element. When that text
	                	// starts with "Hidden", two more steps move past the closing tag to the
	                	// following text, which is stored trimmed as the hidden value.
	                	eventType = xpp.next();
	                	if (eventType == XmlPullParser.TEXT) {
	                		if (xpp.getText().trim().startsWith("Hidden")) {
	                			xpp.next();
	                			xpp.next();
	                			gc.setHidden(xpp.getText().trim());
	                			if(debugParse) Logger.d(TAG, "parseGeocachingPage(), hidden:" + gc.getHidden());
	                		}
	                	}                	
	                } else if (currentTag.equalsIgnoreCase("table")) { // start of table with logs
						String clasz = xpp.getAttributeValue(null, "class");
						if (clasz != null) {
							if (clasz.equalsIgnoreCase("LogsTable")) {
								// parseLogs reads on until the table closes, so this loop resumes
								// after the logs table.
								parseLogs(xpp, logs, logsLineNumbers);
							}
						}
					} else if (currentTag.equalsIgnoreCase("tr")) { // row of waypoint
	                    String tagClasz = xpp.getAttributeValue(null, "class");
	                    // Only rows whose class starts with one of these prefixes become
	                    // waypoints; any other row clears gcWpt, so its cells are ignored.
	                    if (tagClasz != null && (tagClasz.startsWith("BorderBottom") 
	                    		|| tagClasz.startsWith("AlternatingRow BorderBottom"))) {
	                    	tagGc = TAG_GC_WAYPOINTS;
	                    	gcWpt = new GeocachingWaypoint();
	                    } else {
	                    	gcWpt = null;
	                    }
	                    cell = -1;
	                } else if (currentTag.equalsIgnoreCase("td")) { // cell
	                	if (gcWpt != null) {
	                		cell++;
	                		// A cell 2 with colspan, met after at least one waypoint has been
	                		// saved, marks a continuation row. Its text goes to the last saved
	                		// waypoint, and clearing tagGc stops the row end from adding the empty
	                		// gcWpt.
	                		if (gcWpt != null && cell == 2 && 
	                				gc.getWaypoints().size() != 0 && xpp.getAttributeValue(null, "colspan") != null) {
	                			eventType = xpp.next();
	                			String description = "";
								if (eventType == XmlPullParser.TEXT) {
									description = xpp.getText().trim();
									ArrayList<GeocachingWaypoint> waypoints = gc.getWaypoints();
		                    		GeocachingWaypoint wpt = waypoints.get(waypoints.size()-1);
		                    		wpt.addDescription(description);
								}	                			
		                		tagGc = TAG_GC_NONE;
		                		gcWpt = null;
	                		} else if (gcWpt != null && cell == 4) {
	                			gcWpt.addDescription(xpp.nextText());
	                		} else if (gcWpt != null && cell == 6) {
	                			// If the coordinate text is too short, parseCoordinates returns
	                			// null and lat and lon keep their initial values.
	                			Location loc = parseCoordinates(xpp.nextText().trim());
	                    		if (loc != null) {
	                    			gcWpt.lat = loc.getLatitude();
	                    			gcWpt.lon = loc.getLongitude();
	                    		}
	                		}
	                	}	
	                } else if (currentTag.equalsIgnoreCase("ul")) { // list with warnings
	                	String clasz = xpp.getAttributeValue(null, "class");
	                	if (clasz != null) {
	                		// A warning list with this class marks the cache as unavailable.
	                		if (clasz.equals("OldWarning")) {
	                			gc.available=false;
	                		}
	                	}
	                }
				} else if (eventType == XmlPullParser.END_TAG) {
					String endTag = xpp.getName();
					
					if (endTag.equals("span")) {
						// The long description is checked first. Each depth goes back to -1 once
						// matched, so only the first closing span at that depth is taken, and the
						// > 0 test ignores spans that were never opened.
						if (longDepth > 0 && xpp.getDepth() == longDepth) {
							longEnd = xpp.getLineNumber();
							
							if(debugParse) Logger.d(TAG, "parseGeocachingPage(), longEnd:" + longEnd);
							longDepth = -1;
						} else if (shortDepth > 0 && xpp.getDepth() == shortDepth) {
							shortEnd = xpp.getLineNumber();
							
							if(debugParse) Logger.d(TAG, "parseGeocachingPage(), shortEnd:" + shortEnd);
							shortDepth = -1;
						}
					} else if (endTag.equalsIgnoreCase("tr")) {
						// The row is saved only if tagGc still says waypoints at its end; a tag
						// inside the row that changed tagGc keeps it out.
						if (tagGc == TAG_GC_WAYPOINTS) {
							gc.addWaypoint(gcWpt);
							if(debugParse) Logger.d(TAG, "parseGeocachingPage(), add gcWpt:" + gcWpt.name);
							tagGc = TAG_GC_NONE;
							gcWpt = null;
						}
					}
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			} 
		} catch (Exception e) {
			// Any exception ends the first phase; whatever gc and w already hold is kept, and the
			// second phase still runs.
			Logger.e(TAG, "parseGeocachingPage() - while cyclus (cache:" + gc.getCacheID() + ")", e);
		}

		try {
			// Every newline is returned as its own token and advances the counter, so blank lines
			// are counted too. The counter is compared against the parser's recorded line numbers.
			StringTokenizer tk = new StringTokenizer(dataStr, "\n", true);
			// Lines are counted from 1 so the numbers can be compared directly with those the
			// parser recorded.
			int line = 1;
			StringBuffer shortDescription = new StringBuffer();
			StringBuffer longDescription = new StringBuffer();
			// In this pass tagGc only says whether the current line lies inside a log text.
			tagGc = TAG_GC_NONE;
			// ii is the line of the current log text boundary, 0 when the next one has to be taken
			int iStart = -1, iEnd = -1, ii = 0;
			String manageLog = null;

			// At least two numbers are needed; otherwise iStart and iEnd stay -1, no line can be
			// at most -1, and no log text is collected.
			if (logsLineNumbers.size() > 1) {
				iStart = logsLineNumbers.get(0);
				iEnd = logsLineNumbers.get(logsLineNumbers.size() - 1);
			}
				
			while (tk.hasMoreTokens()) {
				String tmp = tk.nextToken();
				if ("\n".equals(tmp)) {
					line++;
					continue;
				}
				tmp = tmp.trim();
				// The start line must begin with the span's opening tag, which is cut off by its
				// length. When the span opens and closes on one line, the closing tag is removed
				// first, e.g. `<span id="ctl00_ContentBody_ShortDescription">Hi</span>` gives
				// "Hi". A start of -1 never matches, since lines start at 1.
				if (line == shortStart) {
					if (shortStart == shortEnd && tmp.endsWith("</span>")) {
						tmp = tmp.substring(0, tmp.length() - "</span>".length());
					}
					tmp = tmp.substring("<span id=\"ctl00_ContentBody_ShortDescription\">".length());
					shortDescription.append(tmp);
				} else if (line > shortStart && line < shortEnd) {
					// Middle lines are joined with a single space, so the original line breaks are
					// not kept.
					shortDescription.append(" " + tmp);
				} else if (line == shortEnd) {
					tmp = tmp.substring(0, tmp.length() - "</span>".length());
					shortDescription.append(tmp);
				} else if (line == longStart) {
					if (longStart == longEnd && tmp.endsWith("</span>")) {
						tmp = tmp.substring(0, tmp.length() - "</span>".length());
					}
					tmp = tmp.substring("<span id=\"ctl00_ContentBody_LongDescription\">".length());
					longDescription.append(tmp);
				} else if (line > longStart && line < longEnd) {
					longDescription.append(" " + tmp);
				} else if (line == longEnd) {
					tmp = tmp.substring(0, tmp.length() - "</span>".length());
					longDescription.append(tmp);
				} else if (line >= iStart && line <= iEnd) { // logs
					if (tagGc != TAG_GC_LOGS_TEXT) {
						if (ii == 0) {
							ii = logsLineNumbers.remove(0);
							manageLog = "";
						}
						if (line == ii) {
							manageLog += tmp;
							tagGc = TAG_GC_LOGS_TEXT;
							ii = 0;
							continue;
						}
					} else {
                        // Inside a text, ii takes the recorded end line, and every earlier line is
                        // appended with no separator.
                        if (ii == 0) {
                            ii = logsLineNumbers.remove(0);                            
                        }   
						if (line < ii) {
							manageLog += tmp;
							continue;
						}
						tagGc = TAG_GC_NONE;
						GeocachingLog log = null;
						int iAddFind = 0;
						if (debugParse) Logger.d(TAG, "parseGeocachingPage(), manageLogFinal:" + manageLog + ", " + logs.size() + ", " + ii);
						if (logs.size() > 0) {
							// Texts are paired with logs in order, each taking the next one in the
							// list. A text left over after the logs run out is dropped.
							log = logs.remove(0);
							// The text from index 2 up to and including the space before " found"
							// is passed to Utils.parseInt.
							if ((iAddFind = manageLog.indexOf(" found")) != -1) {
								log.finderFound = Utils.parseInt(manageLog.substring(2, iAddFind + 1));
							}
							
							// The opening paragraph tag is cut off by its length, so manageLog
							// must begin with exactly that tag.
							log.logText = manageLog.substring("<p class=\"LogText\">".length());
							gc.addLog(log);
							
							if (debugParse) Logger.d(TAG, "parseGeocachingPage(), addLogFinal:" + log);		
						}
						ii = 0;
						continue;
					}
				}
			}
			
			if (debugParse) Logger.d(TAG, "parseGeocachingPage(), addShortDes:" + shortDescription.length());
			if (debugParse) Logger.d(TAG, "parseGeocachingPage(), addLongDes:" + longDescription.length());
			gc.setShortDescription(shortDescription.toString());
			gc.setLongDescription(longDescription.toString());
			
			// A zero latitude or longitude counts as a missing location. The user is shown a toast
			// on the UI thread, and null is returned, discarding everything parsed.
			if (w.getLocation().getLatitude() == 0 || w.getLocation().getLongitude() == 0) {
                Activity activity = Settings.getCurrentActivity();
                // The anonymous Runnable can only capture a final variable, hence this copy.
                final Waypoint wpt = w;
                activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	Toast.makeText(Settings.getCurrentActivity(), "Problem - " + wpt.getName(), Toast.LENGTH_SHORT).show();
	                }
                });				
				return null;
			}
			// gc is attached only here, after both descriptions and the logs have been stored.
			w.geoCachingData = gc;
		} catch (Exception e) {
			Logger.e(TAG, "parseGeocachingPage() - rest (cache:" + gc.getCacheID() + ")", e);
		}

		return w;
	}
	
	/**
	 * Consumes parser events until the closing table tag and then returns, leaving the parser
	 * there for the caller. Each table row starts a new GeocachingLog, which is appended to logs
	 * at the row's end tag. Each LogText paragraph adds its start and end line to logsLineNumbers.
	 * An exception is logged and ends this method early.
	 */
	private static void parseLogs(XmlPullParser xpp, ArrayList<GeocachingLog> logs, ArrayList<Integer> logsLineNumbers) {
		GeocachingLog gcLog = null;
		// alt is true while inside a LogText paragraph. It makes sure each paragraph records one
		// start line, and that the end line is recorded only at a closing p that follows such a
		// start.
		boolean alt = false;
		try {
			while (true) {
				int eventType = xpp.nextToken();
				if (eventType == XmlPullParser.START_TAG) {
					String currentBlock = xpp.getName();
					if (currentBlock.equalsIgnoreCase("div")) {
						String clasz = xpp.getAttributeValue(null, "class");
						if (clasz != null) { 
							if (clasz.contains("LogType")) {
								// Two nextTag steps move from the LogType div to the nested
								// element, whose title attribute holds the log type.
								xpp.nextTag();
								xpp.nextTag();
								gcLog.setType(xpp.getAttributeValue(null, "title").trim());
							}
						}
					} else if (currentBlock.equalsIgnoreCase("p")) {
						String clasz = xpp.getAttributeValue(null, "class");
						if (clasz != null) { 
							if (clasz.equalsIgnoreCase("logOwnerProfileName")) {
								// Two nextTag steps reach the element whose text is the finder's
								// name.
								xpp.nextTag();
								xpp.nextTag();
								gcLog.finder = xpp.nextText();
							} else if (clasz.contains("LogText") && !alt) {
								alt = true;
								logsLineNumbers.add(xpp.getLineNumber());
							}
						}						
					} else if (currentBlock.equalsIgnoreCase("span")) {
						String clasz = xpp.getAttributeValue(null, "class");
						if (clasz != null) { 
							if (clasz.contains("LogDate")) {
								gcLog.date= xpp.nextText();
							}
						}
					} else if (currentBlock.equalsIgnoreCase("tr")) {
						gcLog = new GeocachingLog();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String currentBlock = xpp.getName();
					if (currentBlock.equalsIgnoreCase("p")) {
						if (alt) {
							logsLineNumbers.add(xpp.getLineNumber());
						}
						alt = false;
					} else if (currentBlock.equalsIgnoreCase("table")) {
						return;
					} else if (currentBlock.equalsIgnoreCase("tr")) {
						logs.add(gcLog);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "parseLogs(" + xpp + ")", e);
		}
	}
	
	/**
	 * Expects six tokens: hemisphere letter, degrees, decimal minutes for latitude, then the same
	 * for longitude. "N 50 05.123 E 014 25.456" gives 50 + 5.123/60 ≈ 50.08538 and 14 + 25.456/60
	 * ≈ 14.42427. Any letter other than N or E makes the value negative. Text under ten characters
	 * yields null.
	 */
	private static Location parseCoordinates(String text) {
		Location loc = null;
		
		if (debugParse) Logger.d(TAG, "parseGeocachingPage(" + text + "), array:" + Arrays.toString(text.getBytes()));
		
		if (text != null && text.length() >= 10) {
			byte[] data = text.getBytes();
			// The check looks at the last two bytes of the encoded text, and when they match it
			// removes just one character from the string.
			if (data[data.length - 2] == -62 && data[data.length - 1] == -96) { // strip trailing non-breaking space
				text = text.substring(0, text.length() - 1);
			}
			// Tokens are split on whitespace; extra tokens after the sixth are ignored, and
			// missing ones make nextToken throw to the caller.
			StringTokenizer tk = new StringTokenizer(text);
			double lat = tk.nextToken().equals("N") ? 1.0 : -1.0;

			lat *= (1.0 * Utils.parseInt(tk.nextToken())
					+ Utils.parseDouble(tk.nextToken()) / 60.0);

			double lon = tk.nextToken().equals("E") ? 1.0 : -1.0;
			lon *= (1.0 * Utils.parseInt(tk.nextToken()) + Utils
					.parseDouble(tk.nextToken()) / 60.0);

			loc = new Location(TAG);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			if(debugParse) Logger.d(TAG, "parseGeocachingPage(), coor:" + lat + ", " + lon);		
		}
		
		return loc;
	}
	
	/**
	 * Rotates each ASCII letter by 13 places, so applying it twice restores the text. Letters
	 * between '[' and ']' and all other characters stay unchanged, e.g. "Gerr [ab]" becomes "Tree
	 * [ab]".
	 */
	private static String encodeHint(String text) {
		String result = "";
		// bool is true outside brackets. Brackets are not counted, so after "[a[b]" the first ']'
		// already turns rotation back on.
		boolean bool = true;
		for (int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			if (c == '[') {
				bool = false;
			}
			if (c == ']') {
				bool = true;
			}
			// The case is saved before rotating, because the switch works on the lowercase form
			// and the result is uppercased again afterwards.
			boolean upper = Character.isUpperCase(c);
			if (bool) {
				switch(Character.toLowerCase(c)) {
				case 'a': c = 'n'; break;
				case 'b': c = 'o'; break;
				case 'c': c = 'p'; break;
				case 'd': c = 'q'; break;
				case 'e': c = 'r'; break;
				case 'f': c = 's'; break;
				case 'g': c = 't'; break;
				case 'h': c = 'u'; break;
				case 'i': c = 'v'; break;
				case 'j': c = 'w'; break;
				case 'k': c = 'x'; break;
				case 'l': c = 'y'; break;
				case 'm': c = 'z'; break;
				case 'n': c = 'a'; break;
				case 'o': c = 'b'; break;
				case 'p': c = 'c'; break;
				case 'q': c = 'd'; break;
				case 'r': c = 'e'; break;
				case 's': c = 'f'; break;
				case 't': c = 'g'; break;
				case 'u': c = 'h'; break;
				case 'v': c = 'i'; break;
				case 'w': c = 'j'; break;
				case 'x': c = 'k'; break;
				case 'y': c = 'l'; break;
				case 'z': c = 'm'; break;
				default: break;
				}				
			}
			
			if (upper) {
				result += Character.toUpperCase(c);
			} else {
				result += c;
			}
		}
		
		return result;
	}
}
