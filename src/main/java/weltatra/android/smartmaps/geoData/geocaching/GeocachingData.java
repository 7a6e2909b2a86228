/*
 * Holds one geocache listing and converts it to and from a compact byte array. The setters skip
 * null or empty text, normalise date strings through parseGroundspeakDate, and tidy HTML and
 * travel-bug duplicates on the way in. converDataToByte writes the fields in a fixed order:
 * version, scalars, chunked descriptions, then counted lists, then notes and the logbook link.
 * convertByteToData must read them back in exactly that order, so the two methods change together.
 * convertStringToData fills an instance from labelled text held in two parameters of a Waypoint.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.http.UtilsHttp;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;

/**
 * Data of a single geocache listing, with conversion to and from a byte form.
 */
public class GeocachingData {

	private static final String TAG = "GeocachingData";
	
	/** Static integer definitions of all available CacheTypes */
	public static final int CACHE_TYPE_TRADITIONAL = 0;
	public static final int CACHE_TYPE_MULTI = 1;
	public static final int CACHE_TYPE_MYSTERY = 2;
	public static final int CACHE_TYPE_VIRTUAL = 3;
	public static final int CACHE_TYPE_EARTH = 4;
	public static final int CACHE_TYPE_PROJECT_APE = 5;
	public static final int CACHE_TYPE_LETTERBOX = 6;
	public static final int CACHE_TYPE_WHERIGO = 7;
	public static final int CACHE_TYPE_EVENT = 8;
	public static final int CACHE_TYPE_MEGA_EVENT = 9;
	public static final int CACHE_TYPE_CACHE_IN_TRASH_OUT = 10;
	public static final int CACHE_TYPE_GPS_ADVENTURE = 11;
	public static final int CACHE_TYPE_WEBCAM = 12;
	public static final int CACHE_TYPE_LOCATIONLESS = 13;

	/**
	 * One past the highest type code, CACHE_TYPE_LOCATIONLESS at 13. These codes are stored in the
	 * type field and written as a plain int by converDataToByte, so renumbering them changes what
	 * saved byte arrays mean.
	 */
	public static final int CACHE_NUMBER_OF_TYPES = 14;
	
	/** Static integer definitions of all available CacheSize */
	public static final int CACHE_SIZE_NOT_CHOSEN = 0;
	public static final int CACHE_SIZE_MICRO = 1;
	public static final int CACHE_SIZE_SMALL = 2;
	public static final int CACHE_SIZE_REGULAR = 3;
	public static final int CACHE_SIZE_LARGE = 4;
	public static final int CACHE_SIZE_HUGE = 5;
	public static final int CACHE_SIZE_OTHER = 6;
	
	public static final String CACHE_WAYPOINT_TYPE_PARKING = "Parking Area";
	public static final String CACHE_WAYPOINT_TYPE_STAGES = "Stages of a Multicache";
	public static final String CACHE_WAYPOINT_TYPE_QUESTION = "Question to Answer";
	public static final String CACHE_WAYPOINT_TYPE_FINAL = "Final Location";
	public static final String CACHE_WAYPOINT_TYPE_TRAILHEAD = "Trailhead";
	public static final String CACHE_WAYPOINT_TYPE_REFERENCE = "Reference Point";

	/** Static integer definitions of all types of logs */
	public static final int CACHE_LOG_TYPE_UNKNOWN = -1;
	public static final int CACHE_LOG_TYPE_FOUNDED = 0;
	public static final int CACHE_LOG_TYPE_NOT_FOUNDED = 1;
	public static final int CACHE_LOG_TYPE_WRITE_NOTE = 2;
	public static final int CACHE_LOG_TYPE_NEEDS_MAINTENANCE = 3;
	public static final int CACHE_LOG_TYPE_OWNER_MAINTENANCE = 4;
	public static final int CACHE_LOG_TYPE_PUBLISH_LISTING = 5;
	public static final int CACHE_LOG_TYPE_ENABLE_LISTING = 6;
	public static final int CACHE_LOG_TYPE_TEMPORARILY_DISABLE_LISTING = 7;
	public static final int CACHE_LOG_TYPE_UPDATE_COORDINATES = 8;
	public static final int CACHE_LOG_TYPE_ANNOUNCEMENT = 9;
	public static final int CACHE_LOG_TYPE_WILL_ATTEND = 10;
	public static final int CACHE_LOG_TYPE_ATTENDED = 11;
	public static final int CACHE_LOG_TYPE_POST_REVIEWER_NOTE = 12;
	/**
	 * This code and the next are declared out of numeric order: this one is 14 and NEEDS_ARCHIVED
	 * is 13. Together the codes cover -1 through 15 without gaps.
	 */
	public static final int CACHE_LOG_TYPE_WEBCAM_PHOTO_TAKEN = 14;
	public static final int CACHE_LOG_TYPE_NEEDS_ARCHIVED = 13;
	public static final int CACHE_LOG_TYPE_RETRACT_LISTING = 15;

	// id of cache
	private int id = 0;
	// uid of searching geocache
	private String cacheID = "";
	// identify weak that if cache is available or cache has been archived
	public boolean available = true;
	/**
	 * Written and read as a single boolean straight after available; the two must stay in that
	 * order in both conversion methods.
	 */
	public boolean archived = false;
	// identify if cache is member only or not
	public boolean premiumOnly = false;
	// name of geocache
	private String name = "";
	// last time that cache has been updated on the server
	private String lastUpdated = "";
	/**
	 * Holds a date that has already been normalised by setExported, in the same form as
	 * lastUpdated.
	 */
	private String exported = "";
	// name of cache owner
	private String placedBy = "";
	// original owner of geocache
	private String owner = "";
	// date, when geocache has been hidden
	private String hidden = "";
	// type of geocache
	private int type = 0;
	// size of geocache container
	private String container = "";
	// information about diffculty
	private float difficulty = -1;
	// information about terrain
	private float terrain = -1;
	// position of geocache
	private String country = "";
	/**
	 * Set only through setState, and serialised straight after country.
	 */
	private String state = "";
	// short description of geocache
	private String shortDescription = "";
	// long description of geocache
	private String longDescription = "";
	// hints for geocache
	private String encodedHints = "";
	// list of attributes
	private ArrayList<GeocachingAttributes> attributes = new ArrayList<GeocachingAttributes>();
	// list of logs
	private ArrayList<GeocachingLog> logs = new ArrayList<GeocachingLog>();
	// array of traveling bugs
	private ArrayList<GeocachingTravelBug> travelBugs = new ArrayList<GeocachingTravelBug>();
	// array of geocaching waypoints
	private ArrayList<GeocachingWaypoint> waypoints = new ArrayList<GeocachingWaypoint>();
	// variable which handle notes that user has written
	private String notes = "";
	// variable which handle link for direct web acces
	private String linkLogbook = "";

	/**
	 * Every field starts at the default shown above. Difficulty and terrain begin at -1, which
	 * getGeocachingStarSymbol maps to the empty image (-1 * 10 = -10 hits the default case).
	 */
	public GeocachingData() {}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getCacheID() {
		return cacheID;
	}

	public void setCacheID(String cacheID) {
		// A null or empty argument leaves the previous value in place, so a parser can pass
		// missing values without wiping data. The other text setters with the same check behave
		// the same way.
		if (cacheID != null && cacheID.length() > 0)
			this.cacheID = cacheID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name != null && name.length() > 0)
			this.name = name;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String date) {
		// The text is normalised before it is stored; for example, "Last Updated: 25/3/2007" is
		// stored as "25-3-2007".
		if (date != null && date.length() > 0)
			this.lastUpdated = parseGroundspeakDate(date);
	}

	public String getExported() {
		return exported;
	}

	public void setExported(String date) {
		if (date != null && date.length() > 0)
			this.exported = parseGroundspeakDate(date);
	}

	public String getPlacedBy() {
		return placedBy;
	}

	public void setPlacedBy(String placedBy) {
		if (placedBy != null && placedBy.length() > 0)
			this.placedBy = placedBy;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		if (owner != null && owner.length() > 0)
			this.owner = owner;
	}

	public String getHidden() {
		return hidden;
	}

	public void setHidden(String date) {
		// Uses the same normalisation as setLastUpdated, so hidden is also held as "day-month" or
		// "day-month-year".
		if (date != null && date.length() > 0)
			this.hidden = parseGroundspeakDate(date);
	}

	public int getType() {
		return type;
	}

	public void setType(String type) {
		// Unlike the text setters there is no empty check, so null or any unknown name overwrites
		// type with -1, which getTypeAsString shows as "Geocache".
		this.type = getTypeAsInt(type);
	}
	
	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		// Stores the argument as given, including null or empty, unlike the guarded setters.
		this.container = container;
	}

	public float getDifficulty() {
		return difficulty;
	}

	public Bitmap getDifficultySymbol() {
		// Picks a star bitmap from difficulty; for example, 2.5 selects gc_stars_25.
		return getGeocachingStarSymbol(difficulty);
	}
	
	public void setDifficulty(float difficulty) {
		// No range check is made; only whole and half values from 1 to 5 get a star image, and
		// anything else gets the empty image.
		this.difficulty = difficulty;
	}

	public float getTerrain() {
		return terrain;
	}

	public Bitmap getTerrainSymbol() {
		return getGeocachingStarSymbol(terrain);
	}
	
	public void setTerrain(float terrain) {
		this.terrain = terrain;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		if (country != null && country.length() > 0)
			this.country = country;
	}

	public void setState(String state) {
		if (state != null && state.length() > 0)
			this.state = state;
	}

	public void addShortDescription(String shortDescription) {
		// Appends to the existing text rather than replacing it, so parser chunks delivered in
		// several calls build one description. Empty input is ignored.
		if (shortDescription != null && shortDescription.length() > 0)
			if (this.shortDescription == null)
				this.shortDescription = shortDescription;
			else
				this.shortDescription += shortDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		if (shortDescription != null && shortDescription.length() > 0)
			this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		// The HTML passes through UtilsHttp.repairHtmlFile only here. convertByteToData and
		// convertStringToData assign longDescription directly and skip this step.
		if (longDescription != null && longDescription.length() > 0)
			this.longDescription = UtilsHttp
					.repairHtmlFile(longDescription);
	}

	public String getEncodedHints() {
		return encodedHints;
	}

	public void setEncodedHints(String encodedHints) {
		if (encodedHints != null && encodedHints.length() > 0)
			this.encodedHints = encodedHints;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		// Without an empty check, passing "" clears the user's notes.
		this.notes = notes;
	}

	public ArrayList<GeocachingAttributes> getAttributes() {
		// Returns the live list, so changes made by the caller are saved by the next
		// converDataToByte.
		return attributes;
	}

	public void addAttribute(GeocachingAttributes attribute) {
		// Only attributes with non-empty text are kept; others are logged as a warning and
		// dropped.
		if (attribute.getText() != null && attribute.getText().length() > 0)
			attributes.add(attribute);
		else 
			Logger.w(TAG, "addAttribute(" + attribute + "), wrong...");
	}

	public void addLog(GeocachingLog log) {
		// The log is added first and its date is then rewritten in place on the same object, so
		// the stored entry also ends up with the normalised date.
		logs.add(log);
		if (log.date != null && log.date.length() > 0)
			log.date = parseGroundspeakDate(log.date);
	}

	public ArrayList<GeocachingLog> getLogs() {
		return logs;
	}

	/**
	 * Keeps travel-bug names unique: any existing bug with the same name is replaced by the new
	 * one.
	 */
	public void addTravelBug(GeocachingTravelBug tb) {
		// remove all items with the same name, if found
		for (int i = travelBugs.size() - 1; i >= 0; i--) {
			// Walking from the end means a removal at i only shifts elements that have already
			// been checked, so no entry is skipped.
			if (travelBugs.get(i).name.equals(tb.name))
				travelBugs.remove(i);
		}
		
		travelBugs.add(tb);
		// A non-empty image URL is passed to A.getImages().getB. A null URL becomes "", so imgUrl
		// is not null after adding.
		if (tb.imgUrl != null && tb.imgUrl.length() > 0)
        	A.getImages().getB(tb.imgUrl);
		else
			tb.imgUrl = "";
	}

	public ArrayList<GeocachingTravelBug> getTravelBugs() {
		// Sorts the stored list in place on every call, so the order a caller sees, and what
		// converDataToByte later writes, is by name.
		sortTravelBugs();
		
		return travelBugs;
	}

	public void sortTravelBugs() {
		if (travelBugs.size() <= 1)
			return;

		// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
		Collections.sort(travelBugs, new Comparator<GeocachingTravelBug>() {
			public int compare(GeocachingTravelBug object1, GeocachingTravelBug object2) {
				return object1.name.compareTo(object2.name);
			}
		});		
	}	
	
	/**
	 * Unlike addTravelBug, duplicates are not removed. typeImagePath is handled the same way
	 * imgUrl is handled there.
	 */
	public void addWaypoint(GeocachingWaypoint waypoint) {
		waypoints.add(waypoint);
		if (waypoint.typeImagePath != null && waypoint.typeImagePath.length() > 0)
        	A.getImages().getB(waypoint.typeImagePath);
		else
			waypoint.typeImagePath = "";
	}

	public ArrayList<GeocachingWaypoint> getWaypoints() {
		return waypoints;
	}
	
	public void setLinkLogbook(String linkLogbook) {
		// An empty or null link keeps the previous one.
		if (linkLogbook != null && linkLogbook.length() > 0)
			this.linkLogbook = linkLogbook;
	}
	
	public String getLinkLogBook() {
		return linkLogbook;
	}

	/**
	 * Parsing date text string to a short date string
	 * 
	 * @param text
	 *            input text string e.g. Last Updated: 25/3/2007
	 * @return parsed date, day first
	 */
	private static String parseGroundspeakDate(String text) {
		// With one colon, the trimmed part after it is used. With none, or two or more, the part
		// before the first colon is used, e.g. "2007-08-18T00:00:00-07:00" becomes
		// "2007-08-18T00".
		String date = text.split(":")[0];
		if (text.split(":").length == 2)
			date = text.split(":")[1].trim();

		// Zero means a part was not found. A year of 0 selects the two-part "day-month" output at
		// the end.
		int day = 0, month = 0, year = 0;
		try {
			// try to parse date in format [Jan 5, 2007]
			month = Utils.getNumericMonth(date) + 1;			
			// month is non-zero here only when Utils.getNumericMonth returned something other than
			// -1, which is the month-name form.
			if (month != 0) {
				// Only the day is taken, from the text after the first space, and year stays 0. A
				// month-name date therefore comes back as "day-month" with no year.
				day = Utils.parseInt(date.substring(date.indexOf(" ") + 1));
			} else {
				// try to parse date in format [2007-08-18T00:00:00-07:00]
				if (date != null && date.length() > 0 && !date.contains("/")) {
					// Takes the text before the first "T" and splits it on "-". For example,
					// "2007-08-18T00" gives year 2007, month 8 and day 18, so the result is
					// "18-8-2007". If there is no "T", substring throws; the catch logs it and the
					// result is "0-0".
					StringTokenizer st = new StringTokenizer(date.substring(0, date.indexOf("T")), "-");
					if (st.hasMoreTokens())
						year = Utils.parseInt(st.nextToken());
					if (st.hasMoreTokens())
						month = Utils.parseInt(st.nextToken());
					if (st.hasMoreTokens())
						day = Utils.parseInt(st.nextToken());
				} else {
					// Day-first order: "25/3/2007" gives day 25, month 3 and year 2007.
					if (date.contains("/")) {
						// parse date in format [d/m/yyyy]
						StringTokenizer st = new StringTokenizer(date.trim(), "/");
						if (st.hasMoreTokens())
							day = Utils.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							month = Utils.parseInt(st.nextToken());
						if (st.hasMoreTokens())
							year = Utils.parseInt(st.nextToken());
					}
				}
			}
		} catch (Exception ex) {
			// Parse errors are only logged; the method still returns whatever parts were set
			// before the failure.
			Logger.e(TAG, "parseGroundspeakDate(" + date + ")", ex);
		}

		// If no part was parsed, as with an empty date, the result is "0-0".
		if (year == 0)
			return day + "-" + month;
		else
			return day + "-" + month + "-" + year;
	}

	/**
	 * Matches case-insensitively against listing names and against numeric codes given as text;
	 * for example, "2" gives TRADITIONAL and "137" gives EARTH. Several inputs map to one code
	 * ("7" and "9" both give PROJECT_APE). Null or any unmatched text gives -1.
	 */
	public static int getTypeAsInt(String value) {
		if (value == null)
			return -1;
		
		if (value.equalsIgnoreCase("Traditional Cache") ||
				value.equalsIgnoreCase("Traditional Geocache") ||
				value.equalsIgnoreCase("2"))
			return CACHE_TYPE_TRADITIONAL;
		else if (value.equalsIgnoreCase("Multi-cache") ||
				value.equalsIgnoreCase("3"))
			return CACHE_TYPE_MULTI;
		else if (value.equalsIgnoreCase("Unknown Cache") ||
				value.equalsIgnoreCase("Mystery/Puzzle Cache") ||
				value.equalsIgnoreCase("Mystery Cache") ||
				value.equalsIgnoreCase("8"))
			return CACHE_TYPE_MYSTERY;
		else if (value.equalsIgnoreCase("Project A.P.E. Cache") ||
				value.equalsIgnoreCase("7") || 
				value.equalsIgnoreCase("9")) 
			return CACHE_TYPE_PROJECT_APE;
		else if (value.equalsIgnoreCase("Letterbox Hybrid") ||
				value.equalsIgnoreCase("Letterbox") ||
				value.equalsIgnoreCase("5"))
			return CACHE_TYPE_LETTERBOX;
		else if (value.equalsIgnoreCase("Wherigo") ||
				value.equalsIgnoreCase("Wherigo cache") ||
				value.equalsIgnoreCase("1858"))
			return CACHE_TYPE_WHERIGO;
		else if (value.equalsIgnoreCase("Event Cache") || 
				value.equalsIgnoreCase("6"))
			return CACHE_TYPE_EVENT;
		else if (value.equalsIgnoreCase("Mega-Event Cache") ||
				value.equalsIgnoreCase("453"))
			return CACHE_TYPE_MEGA_EVENT;
		else if (value.equalsIgnoreCase("Cache In Trash Out Event") ||
				value.equalsIgnoreCase("13"))
			return CACHE_TYPE_CACHE_IN_TRASH_OUT;
		else if (value.equalsIgnoreCase("EarthCache") ||
				value.equalsIgnoreCase("earthcache") ||
				value.equalsIgnoreCase("137"))
			return CACHE_TYPE_EARTH;
		else if (value.equalsIgnoreCase("GPS Adventures Maze Exhibit") ||
				value.equalsIgnoreCase("maze"))
			return CACHE_TYPE_GPS_ADVENTURE;
		else if (value.equalsIgnoreCase("Virtual Cache") || 
				value.equalsIgnoreCase("4"))
			return CACHE_TYPE_VIRTUAL;
		else if (value.equalsIgnoreCase("Webcam Cache") || 
				value.equalsIgnoreCase("11"))
			return CACHE_TYPE_WEBCAM;
		else if (value.equalsIgnoreCase("Locationless Cache"))
			return CACHE_TYPE_LOCATIONLESS;
		else
			return -1;
	}

	public String getHomepageUrl() {
		// Appends cacheID as the query value; with the default empty cacheID the address ends in
		// "wp=".
		return "http://www.geocaching.com/seek/cache_details.aspx?wp="
				+ getCacheID();
	}

	/**
	 * Version of data wrapper
	 */
	private static final int dataVersion = 1;

	/**
	 * Writes the version, then each field in a fixed order that convertByteToData reads back
	 * position by position. Ints pass through UtilsIO.INT_littleEndian_TO_bigEndian before
	 * writeInt, to match the reader's UtilsIO.readInt. Any exception is logged and the method
	 * returns null.
	 */
	public byte[] converDataToByte() {
		ByteArrayOutputStream bais = new ByteArrayOutputStream(20480);
		DataOutputStream dos = new DataOutputStream(bais);
		try {
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(dataVersion));

			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(id));
			UtilsIO.writeString(dos, cacheID);
			dos.writeBoolean(available);
			dos.writeBoolean(archived);
			dos.writeBoolean(premiumOnly);
			UtilsIO.writeString(dos, name);
			UtilsIO.writeString(dos, lastUpdated);
			UtilsIO.writeString(dos, exported);
			UtilsIO.writeString(dos, placedBy);
			UtilsIO.writeString(dos, owner);
			UtilsIO.writeString(dos, hidden);
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(type));
			UtilsIO.writeString(dos, container);
			UtilsIO.writeDouble8(dos, difficulty);
			UtilsIO.writeDouble8(dos, terrain);
			UtilsIO.writeString(dos, country);
			UtilsIO.writeString(dos, state);
			// Each description is written as a piece count followed by pieces of at most 20480
			// characters. For example, 45000 characters gives ceil(2.197) = 3 pieces: 0-20480,
			// 20480-40960 and 40960-45000. An empty text writes a count of 0 and no pieces.
			double size = (shortDescription.length()) / (double) 20480;

			// wrapper for ENCODE big description
			int pieces = (int) Math.ceil(size);
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(pieces));
			for (int i = 0; i < pieces; i++) {
				int startWith = i * 20480;
				int stopWith = shortDescription.length();
				// Only the last piece can be shorter than 20480; every earlier piece is cut to
				// exactly that length.
				if (stopWith - startWith > 20480)
					stopWith = startWith + 20480;

				UtilsIO.writeString(dos, shortDescription.substring(
						startWith, stopWith));
			}

			size = (longDescription.length()) / (double) 20480;

			// wrapper for ENCODE big description
			pieces = (int) Math.ceil(size);
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(pieces));
			for (int i = 0; i < pieces; i++) {
				int startWith = i * 20480;
				int stopWith = longDescription.length();
				if (stopWith - startWith > 20480)
					stopWith = startWith + 20480;

				UtilsIO.writeString(dos, longDescription.substring(
						startWith, stopWith));
			}

			UtilsIO.writeString(dos, encodedHints);

			// Each list is written as its size followed by each element's own saveDataToDos
			// output. The reader relies on the same count-then-elements layout and on the element
			// classes reading back what they wrote.
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(attributes.size()));
			for (int i = 0; i < attributes.size(); i++) {
				GeocachingAttributes tmp = (GeocachingAttributes) attributes.get(i);
				tmp.saveDataToDos(dos);
			}
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(logs.size()));
			for (int i = 0; i < logs.size(); i++) {
				GeocachingLog tmp = (GeocachingLog) logs.get(i);
				tmp.saveDataToDos(dos);
			}
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(travelBugs.size()));
			for (int i = 0; i < travelBugs.size(); i++) {
				GeocachingTravelBug tmp = (GeocachingTravelBug) travelBugs.get(i);
				tmp.saveDataToDos(dos);
			}
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(waypoints.size()));
			for (int i = 0; i < waypoints.size(); i++) {
				GeocachingWaypoint tmp = (GeocachingWaypoint) waypoints.get(i);
				tmp.saveDataToDos(dos);
			}

			// notes and linkLogbook come last. The reader takes linkLogbook only when the version
			// is at least 1, so fields appended after it need the same kind of version check.
			UtilsIO.writeString(dos, notes);
			UtilsIO.writeString(dos, linkLogbook);
			
			// Makes sure every written byte has reached bais before toByteArray copies the buffer.
			dos.flush();
			return bais.toByteArray();
		} catch (Exception ex) {
			Logger.e(TAG, "convertDataToByte()", ex);
		} finally {
			// Runs on both the success and failure paths; the array to return has already been
			// copied by then.
			Utils.closeStream(dos);
			Utils.closeStream(bais);
		}

		return null;
	}

	/**
	 * Builds a listing from two labelled text parameters of a Waypoint: parameter 10 holds the
	 * short facts and parameter 11 holds the text sections. Every value is cut out with
	 * split(label)[1], so a missing label throws ArrayIndexOutOfBoundsException, which is not
	 * caught here.
	 */
	public static GeocachingData convertStringToData(Waypoint file) {
		String s1 = file.getParameter(10);
		String s2 = file.getParameter(11);
		
		if(file == null) {
			return null;
		}
		
		GeocachingData geocachingData = new GeocachingData();
		
		
		// id is fixed at 1 for every listing built this way.
		geocachingData.id=1;
		// Everything after the first "Nazev: " becomes the cacheID, up to any later occurrence of
		// the same label.
		geocachingData.cacheID=s1.toString().split("Nazev: ")[1];
		geocachingData.available=true;
		geocachingData.archived=false;;
		geocachingData.premiumOnly=false;
		geocachingData.name=file.getName();
		// These fields become null rather than the "" defaults, which none of the guarded setters
		// would ever store.
		geocachingData.lastUpdated=null;
		geocachingData.exported=null;
		// Takes the text between "Od: " and "Typ: ", including any separator before "Typ: ". The
		// owner is copied from it.
		geocachingData.placedBy=s1.split("Od: ")[1].split("Typ: ")[0];
		geocachingData.owner=geocachingData.placedBy;
		geocachingData.hidden="";
		// The type text between "Typ: " and "Velikost: " must match a name followed by exactly one
		// "\n", ignoring case. If no branch matches, type keeps its default of 0, which is
		// Traditional.
		if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("traditional cache\n")){ 
			geocachingData.type=CACHE_TYPE_TRADITIONAL;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("multi-cache\n")){ 
			geocachingData.type=CACHE_TYPE_MULTI;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("unknown cache\n")){ 
			geocachingData.type=CACHE_TYPE_MYSTERY;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("virtual cache\n")){ 
			geocachingData.type=CACHE_TYPE_VIRTUAL;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("earthcache\n")){ 
			geocachingData.type=CACHE_TYPE_EARTH;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("project a.p.e. cache\n")){ 
			geocachingData.type=CACHE_TYPE_PROJECT_APE;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("letterbox hybrid\n")){ 
			geocachingData.type=CACHE_TYPE_LETTERBOX;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("wherigo cache\n")){ 
			geocachingData.type=CACHE_TYPE_WHERIGO;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("event cache\n")){ 
			geocachingData.type=CACHE_TYPE_EVENT;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("mega-event cache\n")){ 
			geocachingData.type=CACHE_TYPE_MEGA_EVENT;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("cache in trash out event\n")){ 
			geocachingData.type=CACHE_TYPE_CACHE_IN_TRASH_OUT;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("GPS Adventures Maze Exhibit\n")){ 
			geocachingData.type=CACHE_TYPE_GPS_ADVENTURE;
		}
		else if(s1.split("Typ: ")[1].split("Velikost: ")[0].equalsIgnoreCase("webcam cache\n")){ 
			geocachingData.type=CACHE_TYPE_WEBCAM;
		}
		
		// Float.parseFloat ignores surrounding whitespace, so a trailing newline before "Teren: "
		// is accepted. Text that is not a number throws NumberFormatException.
		geocachingData.difficulty=Float.parseFloat(s1.split("Obtiznost: ")[1].split("Teren: ")[0]);
		geocachingData.terrain=Float.parseFloat(s1.split("Teren: ")[1].split("Nazev: ")[0]);
		geocachingData.country=null;
		geocachingData.state=null;
		// A single space is used here, not the "" default.
		geocachingData.shortDescription=" ";
		// The description runs from "---Popis---" to "---Napoveda---", and the hint runs from
		// there to "---Komentare---". Both are stored without repairHtmlFile.
		geocachingData.longDescription=s2.split("---Popis---")[1].split("---Napoveda---")[0];
		geocachingData.encodedHints=s2.split("---Napoveda---")[1].split("---Komentare---")[0];
		
		// All text after "---Komentare---" goes into one log entry with no date, so addLog's date
		// handling is not applied.
		GeocachingLog geocachingLog = new GeocachingLog();
		geocachingLog.logText=s2.split("---Komentare---")[1];
		geocachingData.logs.add(geocachingLog);
		
		return geocachingData;
	}
	
	/**
	 * Returns null for null or empty input, for any failure in the scalar part or the lists, and
	 * for piece or list counts above 100000. If the list section cannot be read at all, the
	 * listing is returned with empty lists.
	 */
	public static GeocachingData convertByteToData(byte[] data) {
		if (data == null || data.length == 0)
			return null;

		GeocachingData geocachingData = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			// reading wrapper version
			int version = 1;
			try {
				geocachingData = new GeocachingData();
				
				// checking the VERSION of wrapper
				dis.read(data, 0, 4);

				// Reads use a peek-then-skip pattern: data.length - dis.available() is the
				// stream's current offset, UtilsIO.readInt or readDouble reads at that offset, and
				// the following dis.read advances past the same bytes. Keep each peek paired with
				// its skip or every later field shifts.
				// the first 4 bytes are the version written by converDataToByte
				version = UtilsIO.readInt(data, 0, 4);
				geocachingData.id = UtilsIO.readInt(data, data.length
						- dis.available(), 4);

				// start parsing data
				
				dis.read(data, 0, 4);
				// String reads consume the stream directly, so no separate skip is needed after
				// them.
				geocachingData.cacheID = UtilsIO.readString(dis);
				geocachingData.available = dis.readBoolean();
				geocachingData.archived = dis.readBoolean();
				geocachingData.premiumOnly = dis.readBoolean();
				geocachingData.name = UtilsIO.readString(dis);
				geocachingData.lastUpdated = UtilsIO.readString(dis);
				geocachingData.exported = UtilsIO.readString(dis);
				geocachingData.placedBy = UtilsIO.readString(dis);
				geocachingData.owner = UtilsIO.readString(dis);
				geocachingData.hidden = UtilsIO.readString(dis);
				geocachingData.type = UtilsIO.readInt(data, data.length
						- dis.available(), 4);
				dis.read(data, 0, 4);
				geocachingData.container = UtilsIO.readString(dis);
				// difficulty and terrain are 8-byte doubles, written by writeDouble8, narrowed
				// back to float, and each skipped with an 8-byte read.
				geocachingData.difficulty = (float) UtilsIO.readDouble(data,
						data.length - dis.available(), 8);
				dis.read(data, 0, 8);
				geocachingData.terrain = (float) UtilsIO.readDouble(data,
						data.length - dis.available(), 8);
				dis.read(data, 0, 8);
				geocachingData.country = UtilsIO.readString(dis);
				geocachingData.state = UtilsIO.readString(dis);
				// read SHORT description
				int pieces = UtilsIO.readInt(data, data.length
						- dis.available(), 4);
				dis.read(data, 0, 4);
				StringBuffer sb = new StringBuffer();
				// A count above 100000 returns null instead of looping over a damaged value. A
				// negative count runs no iterations.
				if (pieces > 100000)
					return null;
				for (int i = 0; i < pieces; i++)
					sb.append(UtilsIO.readString(dis));
				geocachingData.shortDescription = sb.toString();
				// read LONG description
				pieces = UtilsIO.readInt(data, data.length
						- dis.available(), 4);
				dis.read(data, 0, 4);
				if (pieces > 100000)
					return null;
				sb = new StringBuffer();
				for (int i = 0; i < pieces; i++)
					sb.append(UtilsIO.readString(dis));
				geocachingData.longDescription = sb.toString();
				// encodedHints is the last field of the first part; any exception up to here
				// discards the whole listing.
				geocachingData.encodedHints = UtilsIO.readString(dis);
			} catch (Exception ex) {
				Logger.e(TAG, "convertByteToData()", ex);
				return null;
			}

			int pocet;
			try {
				// If reading the attribute count fails, as when the data ends right after the
				// hints, the scalar fields read so far are kept.
				pocet = UtilsIO.readInt(data, data.length
						- dis.available(), 4);
			} catch (Exception ex) {
				// data without the lists part, keep what was read
				return geocachingData;
			}

			try {
				// This skip follows the count peek above. Each attribute then reads itself from
				// both the stream and the raw array.
				dis.read(data, 0, 4);
				if (pocet > 100000)
					return null;
				for (int i = 0; i < pocet; i++) {
					GeocachingAttributes attribute = new GeocachingAttributes();
					attribute.getTextAndID(dis, data);
					
					geocachingData.attributes.add(attribute);
				}

				// The log, travel-bug and waypoint sections repeat the same pattern: peek the
				// count, skip 4 bytes, then let each element read itself from dis.
				pocet = UtilsIO.readInt(data, data.length - dis.available(), 4);
				dis.read(data, 0, 4);
				if (pocet > 100000)
					return null;
				for (int i = 0; i < pocet; i++) {
					GeocachingLog log = new GeocachingLog();
					log.readDataFromDis(dis);
					geocachingData.logs.add(log);
				}

				pocet = UtilsIO.readInt(data, data.length - dis.available(), 4);
				dis.read(data, 0, 4);
				for (int i = 0; i < pocet; i++) {
					GeocachingTravelBug bug = new GeocachingTravelBug();
					bug.readDataFromDis(dis);
					
					geocachingData.travelBugs.add(bug);
				}

				pocet = UtilsIO.readInt(data, data.length
						- dis.available(), 4);
				dis.read(data, 0, 4);
				for (int i = 0; i < pocet; i++) {
					GeocachingWaypoint waypoint = new GeocachingWaypoint();
					waypoint.readDataFromDis(dis);
					geocachingData.waypoints.add(waypoint);
				}

				geocachingData.notes = UtilsIO.readString(dis);
				
				// Data from converDataToByte always carries version 1, so for that data the link
				// is read.
				if (version >= 1)
					geocachingData.linkLogbook = UtilsIO.readString(dis);
			} catch (Exception ex) {
				Logger.e(TAG, "convertByteToData()", ex);
				return null;
			}

			return geocachingData;
		} finally {
			// Runs on every return path, including the early null returns inside the try blocks.
			Utils.closeStream(dis);
			Utils.closeStream(bais);
		}
	}
	
	private static Bitmap getGeocachingStarSymbol(float difficulty) {
		Logger.d(TAG, "getGeocachingStarSymbol(" + difficulty + ")");
		// The value is scaled by 10 and truncated, so 2.5 gives 25 and shows gc_stars_25. A value
		// of 2.4 gives 24, and -1 gives -10; both fall to the empty image.
		switch ((int)(difficulty * 10)) {
		case 10: return Images.getImageB(R.drawable.gc_stars_10);
		case 15: return Images.getImageB(R.drawable.gc_stars_15);
		case 20: return Images.getImageB(R.drawable.gc_stars_20);
		case 25: return Images.getImageB(R.drawable.gc_stars_25);
		case 30: return Images.getImageB(R.drawable.gc_stars_30);
		case 35: return Images.getImageB(R.drawable.gc_stars_35);
		case 40: return Images.getImageB(R.drawable.gc_stars_40);
		case 45: return Images.getImageB(R.drawable.gc_stars_45);
		case 50: return Images.getImageB(R.drawable.gc_stars_50);
		default: return Images.IMAGE_EMPTY_B;
		}
	}
	
	/**
	 * Passing these names back through getTypeAsInt returns the same code for every type except
	 * LOCATIONLESS, GPS_ADVENTURE and PROJECT_APE, whose names here are not among the strings it
	 * accepts. Any other value, including -1, gives "Geocache".
	 */
	public static String getTypeAsString(int type) {
		switch (type) {
		case CACHE_TYPE_TRADITIONAL: return "Traditional Cache";
		case CACHE_TYPE_MULTI: return "Multi-Cache";
		case CACHE_TYPE_MYSTERY: return "Unknown Cache";
		case CACHE_TYPE_VIRTUAL: return "Virtual Cache";
		case CACHE_TYPE_WHERIGO: return "Wherigo Cache";
		case CACHE_TYPE_LETTERBOX: return "Letterbox";
		case CACHE_TYPE_WEBCAM: return "Webcam Cache";
		case CACHE_TYPE_LOCATIONLESS: return "Location-less";
		case CACHE_TYPE_EVENT: return "Event Cache";
		case CACHE_TYPE_MEGA_EVENT: return "Mega-Event Cache";
		case CACHE_TYPE_CACHE_IN_TRASH_OUT: return "Cache In Trash Out Event";
		case CACHE_TYPE_EARTH: return "EarthCache";
		case CACHE_TYPE_GPS_ADVENTURE: return "GPS Adventure";
		case CACHE_TYPE_PROJECT_APE: return "Project APE Cache";
		default: return "Geocache";
		}
	}
}
