/*
 * Shows a map legend read from /config/legend.xml: a spinner of categories and, below it, the
 * icons and names of the selected category. parseXmlFile walks the XML with a pull parser, using
 * the state field to tell whether a language element belongs to an item (category) or to an image
 * inside it. It fills itemsCat and items at matching indexes, and initializeData binds them to the
 * spinner and the list. Names come from the device language, with English as the fallback.
 */
package weltatra.android.smartmaps.gui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LegendScreen extends CustomActivity {

	private static final String TAG = "LegendScreen";
	/**
	 * Parse states: outside any item, inside an item, or inside an image within an item.
	 */
	private final int STATE_NONE = 0; 
	private final int STATE_ITEM = 1;
	private final int STATE_IMAGE = 2;
	
	private int state = STATE_NONE;
	private Spinner spinner;
	private ListView listView;
	private String[] itemsCat;
	/**
	 * Entry i holds the images of the category named itemsCat[i]; both are appended at the same
	 * item end tag, so a spinner position selects its list directly.
	 */
	private ArrayList<ArrayList<DataInfo>> items;
	private ArrayAdapter<String> adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_list_view_screen);

		parseXmlFile();
		((TextView)findViewById(R.id.title_text)).setText(R.string.legend);
		spinner = (Spinner) findViewById(R.id.spinner_top);
		listView = (ListView) findViewById(R.id.list_view_data);
		initializeData();
	}
	
	/**
	 * Any exception is logged and the stream is closed in finally. In that case, itemsCat and
	 * items keep their previous values, which are null on first creation.
	 */
	private void parseXmlFile() {
		File input = UtilsFile.getFile("/config/legend.xml");
		FileInputStream is = null;
		try {
	 		is = new FileInputStream(input);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "UTF-8");

			ArrayList<String> itemNames = new ArrayList<String>();
			ArrayList<ArrayList<DataInfo>> itemItems = new ArrayList<ArrayList<DataInfo>>();
			ArrayList<DataInfo> itemsExact = new ArrayList<DataInfo>();
			
			// names are taken in the device language, English is the fallback
			String lanInit = Locale.getDefault().getLanguage();
			// When the device language is English, lanEng is set to null, so English elements are
			// matched only by the device-language branch.
			String lanEng = Locale.ENGLISH.getLanguage();//"en"
			String itemNameLanInit = null;
			String itemNameLanEng = null;
			if (lanInit.equals(lanEng))
				lanEng = null;

			String imageNameExact = null;
			String imageNameLanInit = null;
			String imageNameLanEng = null;
			
			String imageIcon = null;
			
			while (true) {
				// nextToken also returns text, comment and other tokens; the loop ignores them and
				// stops only at END_DOCUMENT.
				final int eventType = parser.nextToken();
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					// Tags are matched by prefix in this order: item, image, then the language
					// codes. Inside an item, a language element supplies the name attribute;
					// inside an image, it supplies its text content.
					if (tagName.startsWith("item")) {
						state = STATE_ITEM;
					} else if (tagName.startsWith("image")) {
						state = STATE_IMAGE;
						imageIcon = parser.getAttributeValue(null, "icon");
					} else if (tagName.startsWith(lanInit)) {
						if (state == STATE_ITEM) {
							itemNameLanInit = parser.getAttributeValue(null, "name");
							parser.getAttributeValue(null, "info");
							
						} else if (state == STATE_IMAGE) {
							// nextText consumes the element up to its end tag, so that end tag
							// never reaches the loop.
							imageNameLanInit = parser.nextText();
						}
					} else if (lanEng != null && tagName.startsWith(lanEng)) {
						if (state == STATE_ITEM) {
							itemNameLanEng = parser.getAttributeValue(null, "name");
							parser.getAttributeValue(null, "info");
							
						} else if (state == STATE_IMAGE) {
							imageNameLanEng = parser.nextText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tagName = parser.getName();
					if (tagName.startsWith("item")) {
						state = STATE_NONE;
						// The device-language name wins; if neither language element was present,
						// the category name added here is null.
						itemNames.add(itemNameLanInit == null ? itemNameLanEng : itemNameLanInit);
						
						itemItems.add(itemsExact);
						itemsExact = new ArrayList<DataInfo>();
						
						itemNameLanInit = itemNameLanEng = null;
							
					} else if (tagName.startsWith("image")) {
						state = STATE_ITEM;
						// Once an image closes, its name is chosen with the same fallback and its
						// icon is added to the current category. The state returns to ITEM, and
						// every per-image field is cleared for the next image.
						imageNameExact = imageNameLanInit == null ? imageNameLanEng : imageNameLanInit;
						itemsExact.add(new DataInfo(imageNameExact, null, 
								loadImage(imageIcon)));
						imageNameExact = imageNameLanInit = imageNameLanEng = null;
						imageIcon = null;
					} 
				} else if (eventType == XmlPullParser.END_DOCUMENT){
			        break;
				}
			}	

			this.itemsCat = new String[itemNames.size()];
			itemNames.toArray(itemsCat);

			this.items = new ArrayList<ArrayList<DataInfo>>();
			for (int i = 0; i < itemItems.size(); i++) {
				ArrayList<DataInfo> data = itemItems.get(i);
				this.items.add(data);
			}
		} catch (Exception e) {
			Logger.e(TAG, "parseXmlFile(" + input.getAbsolutePath() + "), e:" + e.toString());

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	private Bitmap loadImage(String name) {
		// Icons are looked up under "legend_" plus the icon attribute; a missing icon gets the
		// empty image, so every row still has a bitmap.
		Bitmap img = A.getIconsManager().getIcon("legend_" + name);
		
		if (img == null)
			return Images.getImageB(R.drawable.img_empty); 
		else
			return img;
	}
	
	private void initializeData() {
		try {
			// The spinner lists the category names; exceptions here are logged along with their
			// stack trace.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemsCat);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				// Each selection, including the spinner's initial one, replaces the list adapter
				// with the images of that category, showing only the name line in small text.
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					fillListView(pos);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {}
				
				private void fillListView(int selected) {
			        IconedListAdapter mAdapter = new IconedListAdapter(LegendScreen.this, 
			        		items.get(selected), listView, false);
			        mAdapter.setTextView02Visible(View.GONE, false);
			        mAdapter.setTextView01Appearance(android.R.style.TextAppearance_Small);
			        listView.setAdapter(mAdapter);
				}
			});
		} catch (Exception e) {
			Logger.e(TAG, "initializeData(), e:" + e.toString());

			e.printStackTrace();
		}
	}
}
