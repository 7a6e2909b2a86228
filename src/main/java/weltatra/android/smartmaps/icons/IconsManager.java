/*
 * Builds the list of icon sets once at construction and answers name lookups by asking each set in
 * list order. Each dat file in the icons folder becomes its own FileIcons. The bmp and png files
 * there, plus three waypoint drawables, are gathered into one extra user set added last. Bitmaps
 * are decoded only when getIcon finds a name.
 */
package weltatra.android.smartmaps.icons;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.poi.PoiManagerStick;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;

/**
 * Loads all icon packs. Bitmaps are not created up front, only on request.
 */
public class IconsManager {
    // ===========================================================
    // Static
    // ===========================================================

    private static final String TAG = "IconsManager";

    // ===========================================================
    // Fields
    // ===========================================================
    private Vector<FileIcons> fileIcons;

    // ===========================================================
    // Public methods
    // ===========================================================

    /**
     * Constructor
     */
    public IconsManager() {
        fileIcons = new Vector<FileIcons>();
        // An exception anywhere in here is only logged, so the list keeps whatever sets were added
        // before it.
        try {
            // load dat icons
            File[] files = FileSystem.getFiles(FileSystem.ROOT + "icons/", "dat");
            for (int i = 0; i < files.length; i++) {
                fileIcons.add(new FileIcons(files[i]));
            }

            // load icons files
            FileIcons fi = new FileIcons();
            File[] icons = FileSystem.getFiles2(FileSystem.ROOT + "icons/", new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Tests only how the name ends, so any name ending in "bmp" or "png" is taken,
                    // even one without a dot.
                    return pathname.getName().toLowerCase().endsWith("bmp") || pathname.getName().toLowerCase().endsWith("png");
                }
            });
            for (int i = 0; i < icons.length; i++) {
                fi.addIcon(icons[i].getName());
            }

            // add default stick icons
            fi.addIcon(PoiManagerStick.getStickIconName(0), R.drawable.img_symbol_waypoint_01);
            // The stick icons pass drawable ids; a user file with the same name under /icons/
            // takes their place, because addIcon then stores -1 under the same key.
            fi.addIcon(PoiManagerStick.getStickIconName(1), R.drawable.img_symbol_waypoint_02);
            fi.addIcon(PoiManagerStick.getStickIconName(2), R.drawable.img_symbol_waypoint_03);

            // add to list
            if (fi.getIconsCount() > 0)
                fileIcons.add(fi);
        } catch (Exception e) {
            Logger.e(TAG, "PoiManager(), e:" + e.toString());
            e.printStackTrace();
        }
    }

    public Bitmap getIcon(String name) {
        Bitmap result = null;
        for (int i = 0; i < fileIcons.size(); i++) {
            result = fileIcons.get(i).getIcon(name);
            // Tries the name as given first, which matches custom keys that keep their case, then
            // lower-cased, which matches dat entries; the first set with a hit wins.
            if (result == null)
                result = fileIcons.get(i).getIcon(name.toLowerCase());
            if (result != null)
                return result;
        }
        return null;
    }

    public Vector<FileIcons> getFileIcons() {
        // Returns the field itself, so callers see, and can change, the manager's own list.
        return fileIcons;
    }
}
