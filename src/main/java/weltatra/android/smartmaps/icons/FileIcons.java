/*
 * Indexes icons held in one packed dat file, or in a set of user icon files and app drawables, and
 * decodes each into a Bitmap only when asked. The File constructor reads an XML index stored near
 * the end of the dat file and maps each resource id to a byte offset and length, which loadBitmap
 * later uses to reread just that slice. The no-argument constructor starts an empty set with no
 * path, filled by addIcon under keys beginning with CUSTOM_ICON_PREFIX, and that prefix picks the
 * loading route in getIcon, getIcons and getIconsName. getIcons and getIconsName walk the table
 * the same way, so their positions line up.
 */
package weltatra.android.smartmaps.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;
import weltatra.android.smartmaps.utils.UtilsIO;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds icons read from a packed dat file, or user icons and
 * built-in drawables added by name.
 */
public class FileIcons {
    // ===========================================================
    // FINAL
    // ===========================================================

    public static final String CUSTOM_ICON_PREFIX = "android_";

    private static final String TAG = "FileIcons";

    // ===========================================================
    // Fields
    // ===========================================================
    private Hashtable<String, IconPosition> icons;
    /**
     * Absolute path of the dat file; it stays empty for the user-icon set, and getName turns that
     * into the localized label.
     */
    private String filePath;

    // ===========================================================
    // Public methods
    // ===========================================================

    public FileIcons() {
        icons = new Hashtable<String, IconPosition>();
        filePath = "";
    }

    public String getName() {
        if (filePath.length() == 0)
            return Loc.get(R.string.user_icons);
        // Takes the text between the last slash and the last dot, then upper-cases its first
        // letter, so "/sdcard/icons/cities.dat" gives "cities" and then "Cities".
        String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Constructor
     */
    public FileIcons(File file) {
        // Chains to the no-argument constructor so the table exists even when the file is missing,
        // in which case the set stays empty.
        this();
        filePath = file.getAbsolutePath();

        // check if file exists
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                // read dat file; the length of the xml index is stored near the end
                fis = new FileInputStream(file);
                // Uses available() on a fresh stream as the file length and reads the 8-byte index
                // length that ends 4 bytes before the end of the file.
                fis.skip(fis.available() - 4 - 8);
                byte[] temp = new byte[8];
                fis.read(temp);
                int fileLen = UtilsIO.readInt(temp, 0, 8);
                fis.close();
                // A second stream is opened because skip only moves forward; the XML index ends 4
                // + 8 + 16 = 28 bytes before the end of the file and starts fileLen bytes earlier.
                fis = new FileInputStream(file);
                fis.skip(fis.available() - 4 - 8 - 16 - fileLen);
                byte[] buffer = new byte[fileLen];
                fis.read(buffer);

                // parse xml
                String xmlStr = new String(buffer);
                if (xmlStr.length() != 0) {
                    final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    final XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(xmlStr));
                    int eventType;

                    while ((eventType = parser.nextToken()) != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // Any tag whose name starts with "resource" is an entry. Ids are
                            // lower-cased, entries with no id or a non-positive filesize are
                            // skipped, and a repeated id overwrites the earlier position.
                            if (parser.getName().startsWith("resource")) {
                                int fileSize = Utils.parseInt(parser.getAttributeValue(null, "filesize"));
                                int fileStart = Utils.parseInt(parser.getAttributeValue(null, "filestart"));
                                String id = parser.getAttributeValue(null, "id");
                                if (id != null && id.length() > 0 && fileSize > 0) {
                                    IconPosition ip = new IconPosition(fileStart, fileSize);
                                    icons.put(id.toLowerCase(), ip);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a malformed index, is logged and shown as a short toast;
                // entries read before the failure stay in the table.
                Logger.e(TAG, "FileIcons(" + filePath + ")", e);
                ManagerNotify.toastShortMessage("Unsupported \"" + file.getName() + "\" file!");
            } finally {
                Utils.closeStream(fis);
            }
        }
    }

    public int getIconsCount() {
        return icons.size();
    }

    public void addIcon(String id, int index) {
        // Custom keys keep the id's case. When no file of that name exists under /icons/, index is
        // stored as start and later handed to Images.getImageB; when the file exists, -1 makes
        // loadBitmap decode the file instead.
        if (!UtilsFile.getFile("/icons/" + id).exists())
            icons.put(CUSTOM_ICON_PREFIX + id, new IconPosition(index, index));
        else
            icons.put(CUSTOM_ICON_PREFIX + id, new IconPosition(-1, -1));
    }

    public void addIcon(String id) {
        // Passes -1, so both branches of addIcon store -1 and the icon is always read from its
        // file under /icons/.
        addIcon(id, -1);
    }

    public Bitmap getIcon(String id) {
        // The lookup is exact, and dat ids were stored lower-cased, so a mixed-case id can only
        // match a custom key; IconsManager retries with the lower-cased name.
        IconPosition position = icons.get(id);
        if (position != null) {
            if (id.startsWith(CUSTOM_ICON_PREFIX)) {
                return loadBitmap(position, id);
            } else {
                return loadBitmap(position);
            }
        }
        return null;
    }

    public Bitmap[] getIcons(String filter) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        Enumeration<String> keys = icons.keys();
        String key = null;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            // From dat entries, only keys that end in "2" and start with filter are taken, while
            // every custom icon is added whatever the filter; a failed decode adds a null element.
            if (key.endsWith("2") && key.startsWith(filter) && !key.startsWith(CUSTOM_ICON_PREFIX)) {
                bitmaps.add(loadBitmap(icons.get(key)));
            } else if (key.startsWith(CUSTOM_ICON_PREFIX)) {
                bitmaps.add(loadBitmap(icons.get(key), key));
            }
        }
        return bitmaps.toArray(new Bitmap[bitmaps.size()]);
    }

    public String getIconsName(String filter, int index) {
        if (filter == null)
            filter = "";
        int counter = 0;
        Enumeration<String> keys = icons.keys();
        String key = null;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            // Counts matches in the same order and under the same tests as getIcons, so index i
            // names the bitmap at position i there as long as the table is unchanged. For a dat
            // key, the filter and the trailing "2" are cut off, so filter "poi_" and key
            // "poi_fuel2" give "fuel"; custom keys are returned whole.
            if (key.endsWith("2") && key.startsWith(filter) && !key.startsWith(CUSTOM_ICON_PREFIX)) {
                if (counter == index) {
                    return key.substring(filter.length(), key.length() - 1);
                }
                counter++;
            } else if (key.startsWith(CUSTOM_ICON_PREFIX)) {
                if (counter == index) {
                    return key;
                }
                counter++;
            }
        }
        // An index past the last match gives an empty string.
        return "";
    }

    // ===========================================================
    // Private methods
    // ===========================================================

    private Bitmap loadBitmap(IconPosition position) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(filePath));
            // start is an absolute byte offset in the dat file and size is the encoded image
            // length; any error is logged and gives a null bitmap.
            fis.skip(position.start);
            byte[] buffer = new byte[position.size];
            fis.read(buffer);
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (Exception e) {
            Logger.e(TAG, "FileIcons(" + filePath + "), e:" + e.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return bitmap;
    }

    private Bitmap loadBitmap(IconPosition position, String id) {
        // -1 marks an icon file under /icons/, whose name is the key with the prefix stripped; any
        // other start is passed to Images.getImageB as an image index.
        if (position.start == -1) {
            return BitmapFactory.decodeFile(UtilsFile
                    .getPath("/icons/" + id.substring(CUSTOM_ICON_PREFIX.length())));
        } else {
            return Images.getImageB(position.start);
        }
    }

    // ===========================================================
    // Inner Classes
    // ===========================================================

    private class IconPosition {
        /**
         * For dat entries this holds a byte offset and a length; for custom icons start is either
         * -1 or the index given to addIcon.
         */
        public IconPosition(int start, int size) {
            this.start = start;
            this.size = size;
        }

        private int size;
        private int start;

        @Override
        public String toString() {
            return "IconPosition:" + start + ", " + size;
        }
    }
}
