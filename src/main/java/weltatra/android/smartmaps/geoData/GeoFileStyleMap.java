package weltatra.android.smartmaps.geoData;

/**
 * A KML StyleMap: the ids of its "normal" and "highlight" styles, resolved to the parsed styles
 * by DataImportKml once the document is read.
 */
public class GeoFileStyleMap {

	/** id of the StyleMap, used as its key */
	public String name;

	/** style ids without the leading '#' */
	public String styleNormalUrl;
	public String styleHighLightUrl;

	public GeoFileStyle styleNormal;
	public GeoFileStyle styleHighLight;

	public GeoFileStyleMap(String id) {
		this.name = id;
	}

	/**
	 * @param key
	 *            "normal" or "highlight", other keys are ignored
	 */
	public void setPair(String key, String styleUrl) {
		if (key.equalsIgnoreCase("normal"))
			styleNormalUrl = styleUrl;
		else if (key.equalsIgnoreCase("highlight"))
			styleHighLightUrl = styleUrl;
	}
}
