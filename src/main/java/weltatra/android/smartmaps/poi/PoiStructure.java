package weltatra.android.smartmaps.poi;

import android.graphics.drawable.Drawable;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.UtilsPS;

public abstract class PoiStructure {

	// ############ HODNOTY ############
	/**
	 * nazvy v jednotlivych jazykoch
	 */
	protected String[] names;
	protected int indexOffset;
	protected int positionBasedOffset;
	/**
	 * subor, ku ktoremu struktura patri
	 */
	protected FilePAbstract pf;
	/** 
	 * súbor v ktorom sa objekt nachádza
	 */
	public String filePath;
	
	// ############ IKONY ############
	protected static final Drawable imageStyleIconOnly = Images.getImageD(R.drawable.img_poi_style_icon_only);
	/**
	 * These are loaded once when the class is initialised, so Images must be usable before any
	 * structure is first touched.
	 */
	protected static final Drawable imageStyleTextOnly = Images.getImageD(R.drawable.img_poi_style_text_only);
	protected static final Drawable imageStyleIconText = Images.getImageD(R.drawable.img_poi_style_icon_text);
	protected static final Drawable imageStyleChaoss = Images.getImageD(R.drawable.img_poi_style_chaoss);
	
	
	

	
	// #################################################################### //
	// #################################################################### //
	// ################################ KONTSTRUKTOR ###################### //
	// #################################################################### //
	// #################################################################### //
	

	
	/**
	 * kobstruktor, ktory si natavi len referenciu na subor a zbytok ponecha default
	 * @param file
	 * @param namesLength
	 */
	public PoiStructure(FilePAbstract file, int namesLength) {
		// A null file leaves filePath null, and all names start as null.
		this.pf = file;
		if (pf != null)
			filePath = pf.filePath;
		names = new String[namesLength];
	}


	// #################################################################### //
	// #################################################################### //
	// ################################# HODNOTY ########################## //
	// #################################################################### //
	// #################################################################### //
	
	
	/**
	 * returns name of class
	 * @return name of class
	 */
	public String getName() {
		// Ak je licencia, nastav jazyk podla nastavenia (cs, de, inak zakladny)
		if (UtilsPS.isLicencedToInfoBox()) {
			// When licensed, every call rewrites the global FilePAbstract.LANG_SYSTEM from the app
			// language (cs to 2, de to 1, else 0). This changes the name index for all structures.
			if (Settings.getLanguageCode().equals("cs")) {FilePAbstract.LANG_SYSTEM = 2;} else
			if (Settings.getLanguageCode().equals("de")) {FilePAbstract.LANG_SYSTEM = 1;} else 
				{FilePAbstract.LANG_SYSTEM = 0;}
			
			// Falls back to the first name when the array has no entry for the language. A
			// zero-length array throws.
			if (names.length > FilePAbstract.LANG_SYSTEM) {
				return names[FilePAbstract.LANG_SYSTEM];
			} else
				return names[0];
		} else {
			if (names.length > FilePAbstract.LANG_SYSTEM) {
				return names[FilePAbstract.LANG_SYSTEM];
			} else
				return names[0];
		}
	}

	/**
	 * natavi meno do arraya na prvu poziciu
	 * @param name
	 */
	public void setName(String name) {
		// Writes only the first slot. Other languages keep their values, so getName may still
		// return a different name.
		names[0] = name;
	}
	
	/**
	 * vrati, ci je struktura nacitana na mape
	 * @return
	 */
	public abstract boolean isOnMapLoaded();
	
	
	/**
	 * nastavi, ci je struktura nacitana na mape
	 * @param value
	 */
	public abstract void setOnMapLoaded(boolean value);
}
