/*
 * Holds one trackable item's text fields, stores them as eight strings in a fixed order, and
 * builds an instance from a downloaded HTML page. parseTrackableData works in two passes over the
 * page's body section. First, an XML pull parse copies simple fields from elements found by their
 * id attribute and records the start and end line numbers of the goal and details paragraphs. Then
 * the same text is split into lines and the lines in those ranges are joined. Errors are logged,
 * not thrown, so a caller can get a partly filled object.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsIO;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GeocachingTravelBug extends GeocachingAbstract {

    private static final String TAG = "GeocachingTravelBug";

    /**
     * Fields start as empty strings rather than null, so an instance that was never read or parsed
     * still has a value for every field.
     */
    public String name = "", imgUrl = "", srcDetails = "", owner = "", released = "", origin = "", goal = "", details = "";

    @Override
    public void readDataFromDis(DataInputStream dis) {
        try {
            name = UtilsIO.readString(dis);
            imgUrl = UtilsIO.readString(dis);
            srcDetails = UtilsIO.readString(dis);
            owner = UtilsIO.readString(dis);
            released = UtilsIO.readString(dis);
            origin = UtilsIO.readString(dis);
            goal = UtilsIO.readString(dis);
            details = UtilsIO.readString(dis);
        } catch (Exception e) {
            Logger.e(TAG, "readDataFromDis(), e:" + e.toString());
        }
    }

    @Override
    public void saveDataToDos(DataOutputStream dos) {
        try {
            UtilsIO.writeString(dos, name);
            UtilsIO.writeString(dos, imgUrl);
            UtilsIO.writeString(dos, srcDetails);
            UtilsIO.writeString(dos, owner);
            UtilsIO.writeString(dos, released);
            UtilsIO.writeString(dos, origin);
            UtilsIO.writeString(dos, goal);
            UtilsIO.writeString(dos, details);
        } catch (Exception e) {
            Logger.e(TAG, "saveDataToDos(), e:" + e.toString());
        }
    }

    @Override
    public String toString() {
        // Only name, image URL (labelled typeImg) and srcDetails are shown; the other fields are
        // left out.
        return "GeocachingTravelBug\n" + "name:"
                + this.name + "\n" + "typeImg:" + imgUrl + "\n"
                + "srcDetails:" + srcDetails;
    }



    // ==========================================================================
    // PARSE TRACKABLE DATA

    public static GeocachingTravelBug parseTrackableData(byte[] data) {
        // Returns null only when the page has no "<body" text; after that an object is returned
        // even if both parsing passes fail.
        GeocachingTravelBug geoBug = new GeocachingTravelBug();

        String html = null;
        int goalStart = -1;
        int goalEnd = -1;
        int detailsStart = -1;
        int detailsEnd = -1;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // The bytes are decoded as UTF-8 and passed through UtilsHttp.repairHtmlFile before
            // any search or parsing.
            html = UtilsHttp.repairHtmlFile(new String(data, "utf-8"));
            int bodyIndex = html.indexOf("<body");
            if (bodyIndex == -1)
                return null;
            // Keeps everything from "<body" through the closing body tag. If that tag is missing,
            // the end index is computed from -1 and substring throws, which leaves html holding
            // the whole repaired page for the second pass.
            html = html.substring(bodyIndex, html.indexOf("</body>", bodyIndex)
                    + "</body>".length());
            // drop Unicode replacement characters
            html = html.replace("\uFFFD", "");
            xpp.setInput(new StringReader(html));
            // goalDepth and detailsDepth hold the nesting depth of the matching h3 heading, so
            // only a paragraph at the same level as that heading can end the range; resetting to
            // -1 makes only the first such paragraph count.
            int goalDepth = -1, detailsDepth = -1, eventType = 0;
            // Set when the tracking-number span is seen, so that the next strong element's text is
            // added to the name.
            boolean nameSet = false;
            while ((eventType = xpp.nextToken()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("a")) {
                        String id = xpp.getAttributeValue(null, "id");
                        if (id != null
                                && id.equals("ctl00_ContentBody_BugDetails_BugOwner")) {
                            geoBug.owner = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("h3")) {
                        // next() moves past the h3 start tag, and the header is read only if the
                        // very next event is text.
                        if (xpp.next() == XmlPullParser.TEXT) {
                            String header = xpp.getText();
                            if (header.equals("Current GOAL")) {
                                // goal text starts on the next line
                                goalStart = xpp.getLineNumber() + 1;
                                goalDepth = xpp.getDepth();
                            } else if (header.equals("About This Item")) {
                                detailsStart = xpp.getLineNumber() + 1;
                                detailsDepth = xpp.getDepth();
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("span")) {
                        String id = xpp.getAttributeValue(null, "id");
                        if (id != null) {
                            if (id.equals("ctl00_ContentBody_lbHeading")) {
                                geoBug.name = xpp.nextText();
                            } else if (id
                                    .equals("ctl00_ContentBody_BugDetails_BugReleaseDate")) {
                                geoBug.released = xpp.nextText().trim();
                            } else if (id
                                    .equals("ctl00_ContentBody_BugDetails_BugOrigin")) {
                                geoBug.origin = xpp.nextText().trim();
                            } else if (id
                                    .equals("ctl00_ContentBody_BugDetails_BugTBNum")) {
                                nameSet = true;
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("img")) {
                        String id = xpp.getAttributeValue(null, "id");
                        if (id != null
                                && id.equals("ctl00_ContentBody_BugTypeImage")) {
                            geoBug.imgUrl = xpp.getAttributeValue(null, "src");
                        }
                    } else if (tagName.equalsIgnoreCase("strong")
                            && nameSet == true) {
                        String trTypeName = xpp.nextText();
                        geoBug.name = (geoBug.name + " (" + trTypeName + ")");
                        nameSet = false;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xpp.getName().equals("p")) {
                        // goalStart > 0 means the heading has been seen; the goal is checked
                        // first, so when both depths match, the closing tag ends the goal range.
                        if (goalStart > 0 && xpp.getDepth() == goalDepth) {
                            goalEnd = xpp.getLineNumber();
                            goalDepth = -1;
                        } else if (detailsStart > 0
                                && xpp.getDepth() == detailsDepth) {
                            detailsEnd = xpp.getLineNumber();
                            detailsDepth = -1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseTrackableData(" + data + ")", e);
        }

        try {
            // goal and details again, find line by line
            StringTokenizer st = new StringTokenizer(html, "\n");
            int lineNumber = 0;
            StringBuffer goal = new StringBuffer();
            StringBuffer details = new StringBuffer();
            // depends on the line layout of the page
            while (st.hasMoreTokens()) {
                // lineNumber is incremented before it is compared, so the first line is 1.
                lineNumber++;
                String line = st.nextToken().trim();
                // When start and end are the same line, the trailing "</p>" is removed here, and
                // the end branch below is never reached for that line.
                if (lineNumber == goalStart) {
                    if (goalStart == goalEnd && line.endsWith("</p>"))
                        line = line.substring(0, line.length()
                                - "</p>".length());
                    goal.append(line);
                } else if (lineNumber > goalStart && lineNumber < goalEnd) {
                    goal.append(" " + line);
                } else if (lineNumber == goalEnd) {
                    // The last four characters are removed, taken to be the closing "</p>".
                    line = line.substring(0, line.length() - "</p>".length());
                    goal.append(line);
                } else if (lineNumber == detailsStart) {
                    if (detailsStart == detailsEnd && line.endsWith("</p>"))
                        line = line.substring(0, line.length()
                                - "</p>".length());
                    details.append(line);
                } else if (lineNumber > detailsStart
                        && lineNumber < detailsEnd) {
                    details.append(" " + line);
                } else if (lineNumber == detailsEnd) {
                    line = line.substring(0, line.length() - "</p>".length());
                    details.append(line);
                }
            }

            geoBug.goal = goal.toString();
            geoBug.details = details.toString();
        } catch (Exception e) {
            Logger.e(TAG, "parseTrackableData(" + data + "), part item Goal&Details", e);
        }
        // Any field the parser did not find keeps its empty-string default.
        return geoBug;
    }
}
