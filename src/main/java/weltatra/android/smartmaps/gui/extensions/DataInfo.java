/*
 * Holds one row of data for list views: a name, a description, an optional icon given as a
 * resource id, Drawable or Bitmap, plus coordinates, a time, a checked flag and a payload of any
 * type. Constructors funnel through two setBasics overloads, which reset every image field before
 * the constructor stores the one image it was given. getDescription puts a formatted distance in
 * front of the stored text once distance is non-negative, while getRawDescription returns the text
 * unchanged. Items sort by name and convert to an Android Location built from lat and lon.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.Date;

import weltatra.android.smartmaps.utils.Utils;

public class DataInfo implements Comparable<DataInfo> {
	
	private static final String TAG = "DataInfo";
	
	// this constant serves as ID for representation of header in listViews
	public static final int HEADER_ID = Integer.MAX_VALUE;	
	
	/**
	 * image holds a resource id; -1 is the value stored whenever a constructor is given no
	 * resource image.
	 */
	private int id, image;
	// distance is set by value, if should be show
	public Double distance = -1d;
	private String name, description, filepath;
	private Date time;
	private boolean isChecked = false;
	/**
	 * Set only by the name/online/filepath constructor and the copy constructor; false otherwise.
	 */
	private boolean isOnline;
	
	private Drawable imageD, imageRight;
	private Bitmap imageB;
	public double lat, lon;
	/**
	 * Never read by this class; callers attach any object here, and the copy constructor shares
	 * it.
	 */
	public Object additionalData;
	

	
	public DataInfo(int id, String name, int image, Date time) {
		setBasics(id, name, time);
		this.image = image;
	}
	
	public DataInfo(int id, String name, String description, int image) {
		setBasics(id, name, description);
		this.image = image;
	}
	
	public DataInfo(int id, String name, String description, int image, boolean isChecked) {
		setBasics(id, name, description);
		this.image = image;
		this.isChecked = isChecked;
	}
	
	public DataInfo(int id, String name, String description, Bitmap image) {
		setBasics(id, name, description);
		imageB = image;
	}
	
	public DataInfo(int id, String name, String description, Drawable image) {
		setBasics(id, name, description);
		imageD = image;
	}
	
	/**
	 * Copies field by field; object fields such as imageD, imageB, imageRight, time and
	 * additionalData are assigned by reference, so both instances share them.
	 */
	public DataInfo(DataInfo copy) {
		this.id = copy.id;
		this.name = copy.name;
		this.description = copy.description;
		this.image = copy.image;
		this.imageD= copy.imageD;
		this.imageB = copy.imageB;
		this.imageRight = copy.imageRight;
		this.lat = copy.lat;
		this.lon = copy.lon;
		this.distance = copy.distance;
		this.additionalData = copy.additionalData;
		this.isOnline = copy.isOnline;
		this.filepath = copy.filepath;
		this.time = copy.time;
		this.isChecked = copy.isChecked;
	}
	
	/**
	 * Delegates to the String-description constructor, so description is empty and id and image
	 * are -1, then records the online flag and the file path.
	 */
	public DataInfo(String name, boolean isOnlineMap, String filepath) {
		this(-1, name, "", -1);
		this.isOnline = isOnlineMap;
		this.filepath = filepath;
	}
	
	public DataInfo(String name) {
		this(-1, name, "", -1);
	}

	public DataInfo(String name, String description) {
		this(-1, name, description, -1);
	}
	
	public DataInfo(String name, String description, int image) {
		this(-1, name, description, image);
	}

	public DataInfo(String name, int image, Date time) {	
		this(-1, name, image, time);
	}
	
	public DataInfo(String name, String description, int image, boolean isChecked) {	
		this(-1, name, description, image, isChecked);
	}

	public DataInfo(String name, String description, Drawable image) {
		this(-1, name, description, image);
	}
	
	public DataInfo(String name, String description, Bitmap image) {
		this(-1, name, description, image);
	}
	
	public DataInfo(int id, String name) {
		this(id, name, "", -1);
	}
	
	/**
	 * Resets all three image fields, so a constructor that sets only one of them leaves the others
	 * null, or -1 for the resource id.
	 */
	private void setBasics(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.image = -1;
		this.imageD = null;
		this.imageB = null;
		this.imageRight = null;
	}
	
	/**
	 * Uses the Date's locale string as the description, so time entries show their timestamp; time
	 * must be non-null here.
	 */
	private void setBasics(int id, String name, Date time) {
		this.id = id;
		this.name = name;
		this.description = time.toLocaleString();
		this.time = time;
		this.image = -1;
		this.imageD = null;
		this.imageB = null;
		this.imageRight = null;
	}

	public void setCoordinates(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFilePath() {
		return filepath;
	}
	
	public Date getTime() {
		return time;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * With the default distance of -1 the stored text is returned as is; a distance of 0 or more
	 * is formatted by Utils.formatDistance and wrapped in parentheses in front of the text, e.g.
	 * "(" + formatted distance + ") " + description.
	 */
	public String getDescription() {
		if (distance < 0)
			return description;
		else
			return "(" + Utils.formatDistance(distance, false) + ") " + description;
	} 
	
	public String getRawDescription() {
		return description;
	}
	
	public boolean isItOnlineMap() {
		return isOnline;
	}
	
	public void setDescription(String description) {
		this.description = description;
	} 
	
	/**
	 * Appends with a comma separator unless the current text is null or empty: "A" followed by "B"
	 * yields "A, B", while an empty start just yields "B".
	 */
	public void addDescription(String description) {
		if (this.description == null || this.description.length() == 0) 
			this.description = description;
		else
			this.description = this.description + ", " + description;
	}

	public int getImage() {
		return image;
	}
	
	public Drawable getImageD() {
		return imageD;
	}

	public Bitmap getImageB() {
		return imageB;
	}
	
	public void setImage(int image) {
		this.image = image;
	}
	
	public void setImage(Bitmap image) {
		this.imageB = image;
	}
	
	public Drawable getImageRight() {
		return imageRight;
	}
	
	public void setImageRight(Drawable drawable) {
		imageRight = drawable;
	}
	
	public String toString() {
		return getName();
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	
	@Override
	public int compareTo(DataInfo another) {
		return this.name.compareTo(another.getName());
	}
	
	public Location getLocation() {
		// Only latitude and longitude are set; the provider string is the class name.
		Location l = new Location("DataInfo");
		l.setLatitude(this.lat);
		l.setLongitude(this.lon);
		return l;
	}
}
