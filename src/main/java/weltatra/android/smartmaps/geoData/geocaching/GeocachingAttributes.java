package weltatra.android.smartmaps.geoData.geocaching;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsIO;

/**
 * One Groundspeak cache attribute. The id is the Groundspeak attribute id plus 100 when the
 * attribute is set ("yes"), so 106 is "kids: yes" and 6 is "kids: no". Stored as an int (byte
 * order as the other ints of GeocachingData) followed by the text as a UtilsIO string.
 */
public class GeocachingAttributes {

	private static final String TAG = "GeocachingAttributes";

	private static final String IMG_URL = "http://www.geocaching.com/images/attributes/";

	/**
	 * Image name and English text of the attributes, indexed by Groundspeak id (null = unused id).
	 */
	private static final String[][] ATTRIBUTES = {
		null,
		{ "dogs", "Dogs" },
		{ "fee", "Access or parking fee" },
		{ "rappelling", "Climbing gear" },
		{ "boat", "Boat" },
		{ "scuba", "Scuba gear" },
		{ "kids", "Recommended for kids" },
		{ "onehour", "Takes less than an hour" },
		{ "scenic", "Scenic view" },
		{ "hiking", "Significant hike" },
		{ "climbing", "Difficult climbing" },
		{ "wading", "May require wading" },
		{ "swimming", "May require swimming" },
		{ "available", "Available at all times" },
		{ "night", "Recommended at night" },
		{ "winter", "Available during winter" },
		null,
		{ "poisonoak", "Poison plants" },
		{ "snakes", "Dangerous animals" },
		{ "ticks", "Ticks" },
		{ "mine", "Abandoned mines" },
		{ "cliff", "Cliff / falling rocks" },
		{ "hunting", "Hunting" },
		{ "danger", "Dangerous area" },
		{ "wheelchair", "Wheelchair accessible" },
		{ "parking", "Parking available" },
		{ "public", "Public transportation" },
		{ "water", "Drinking water nearby" },
		{ "restrooms", "Public restrooms nearby" },
		{ "phone", "Telephone nearby" },
		{ "picnic", "Picnic tables nearby" },
		{ "camping", "Camping available" },
		{ "bicycles", "Bicycles" },
		{ "motorcycles", "Motorcycles" },
		{ "quads", "Quads" },
		{ "jeeps", "Off-road vehicles" },
		{ "snowmobiles", "Snowmobiles" },
		{ "horses", "Horses" },
		{ "campfires", "Campfires" },
		{ "thorn", "Thorns" },
		{ "stealth", "Stealth required" },
		{ "stroller", "Stroller accessible" },
		{ "firstaid", "Needs maintenance" },
		{ "cow", "Watch for livestock" },
		{ "flashlight", "Flashlight required" },
		{ "landf", "Lost and found tour" },
		{ "rv", "Truck driver / RV" },
		{ "field_puzzle", "Field puzzle" },
		{ "UV", "UV light required" },
		{ "snowshoes", "Snowshoes" },
		{ "skiis", "Cross country skis" },
		{ "s-tool", "Special tool required" },
		{ "nightcache", "Night cache" },
		{ "parkngrab", "Park and grab" },
		{ "AbandonedBuilding", "Abandoned structure" },
		{ "hike_short", "Short hike (less than 1 km)" },
		{ "hike_med", "Medium hike (1 km - 10 km)" },
		{ "hike_long", "Long hike (more than 10 km)" },
		{ "fuel", "Fuel nearby" },
		{ "food", "Food nearby" },
		{ "wirelessbeacon", "Wireless beacon" },
		{ "partnership", "Partnership cache" },
		{ "seasonal", "Seasonal access" },
		{ "touristOK", "Tourist friendly" },
		{ "treeclimbing", "Tree climbing" },
		{ "frontyard", "Front yard (private residence)" },
		{ "teamwork", "Teamwork required" },
		{ "geotour", "Part of a GeoTour" }
	};

	private int id;
	private String text;
	private String imgUrl;

	/**
	 * @param id
	 *            Groundspeak id, plus 100 for "yes"
	 */
	public void setById(int id) {
		this.id = id;
		int gsId = id % 100;
		boolean yes = id >= 100;
		if (gsId < ATTRIBUTES.length && ATTRIBUTES[gsId] != null) {
			text = ATTRIBUTES[gsId][1] + (yes ? ": yes" : ": no");
			imgUrl = IMG_URL + ATTRIBUTES[gsId][0] + (yes ? "-yes.gif" : "-no.gif");
		} else {
			text = null;
			imgUrl = null;
		}
	}

	/**
	 * @param url
	 *            image like http://www.geocaching.com/images/attributes/kids-yes.gif; an unknown
	 *            name keeps the url and gets the name as text
	 */
	public void setByImgUrl(String url) {
		String file = url.substring(url.lastIndexOf('/') + 1);
		if (file.indexOf('.') != -1)
			file = file.substring(0, file.lastIndexOf('.'));
		int dash = file.lastIndexOf('-');
		if (dash == -1)
			return;
		String name = file.substring(0, dash);
		boolean yes = file.substring(dash + 1).equalsIgnoreCase("yes");

		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] != null && ATTRIBUTES[i][0].equalsIgnoreCase(name)) {
				setById(i + (yes ? 100 : 0));
				return;
			}
		}
		id = 0;
		text = name + (yes ? ": yes" : ": no");
		imgUrl = url;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return e.g. "Dogs: yes", null for an unknown id
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the attribute image from the image cache, or null while it is being downloaded
	 */
	public Bitmap getImage() {
		return A.getImages().getB(imgUrl);
	}

	public void saveDataToDos(DataOutputStream dos) {
		try {
			dos.writeInt(UtilsIO.INT_littleEndian_TO_bigEndian(id));
			UtilsIO.writeString(dos, text);
		} catch (Exception e) {
			Logger.e(TAG, "saveDataToDos(), e:" + e.toString());
		}
	}

	/**
	 * Reads what saveDataToDos wrote. The int is peeked in whole at the stream's offset and then
	 * skipped, as in GeocachingData.convertByteToData.
	 */
	public void getTextAndID(DataInputStream dis, byte[] whole) {
		try {
			int storedId = UtilsIO.readInt(whole, whole.length - dis.available(), 4);
			dis.read(whole, 0, 4);
			String storedText = UtilsIO.readString(dis);
			if (storedId != 0)
				setById(storedId);
			else
				id = 0;
			text = storedText;
		} catch (Exception e) {
			Logger.e(TAG, "getTextAndID(), e:" + e.toString());
		}
	}

	@Override
	public String toString() {
		return "GeocachingAttributes id:" + id + ", text:" + text;
	}
}
