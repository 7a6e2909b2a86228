/*
 * Lets the user browse device storage as a list and pick a file, returning its absolute path to
 * the calling activity as the result Intent's data. onCreate reads an optional extension filter
 * from the launching intent and opens the directory held in a static field, which is loaded from
 * preferences and saved back in onStop. Taps go through browseTo, which either lists a directory
 * through fill or asks the user to confirm a chosen file. Long taps offer deletion and then relist
 * the directory. fill rebuilds directoryEntries, and the click handlers index into it by list
 * position, so it must stay in step with the adapter.
 */
package weltatra.android.smartmaps.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.UtilsFile;

public class FileBrowser extends CustomActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static String TAG = "FileBrowser";

    /**
     * Intent extra key for a String[] of extensions. matchFilter compares them against the
     * lowercased file name, so an entry such as ".GPX" would never match.
     */
    public static final String EXTRA_FILTER = "filter";

    /**
     * getCorrectImage checks the audio, package, image, web-text and import groups in that order.
     * ".zip" is in both FILE_PACKAGE and FILE_IMPORT, so it gets the packed icon.
     */
    public static final String[] FILE_AUDIO = new String[]{".mp3", ".wav", ".ogg", ".midi"};
    public static final String[] FILE_IMAGE = new String[]{".png", ".gif", ".jpg", ".jpeg", ".bmp"};
    public static final String[] FILE_IMPORT = new String[]{".gpx", ".kml", ".loc", ".zip"};
    public static final String[] FILE_PACKAGE = new String[]{".jar", ".zip", ".rar", ".gz"};
    public static final String[] FILE_WEB_TEXT = new String[]{".htm", ".html", ".php"};
    public static final String[] FILE_TEXT = new String[]{".txt"};
    public static final String[] FILE_MAP = new String[]{".sqlite", ".sqlitedb", ".sql"};

    /**
     * Names of the pseudo-entries shown at the top of the list. The click handlers recognise these
     * entries by comparing their names with these values.
     */
    private static final String DIR_CURRENT = ".";
    private static final String DIR_ONE_UP = "..";

    private ListView listView = null;
    /**
     * Null when the caller passes no filter, and then every file is listed.
     */
    private String[] filter;
    // currentDirectory is global as its location is kept between sessions
    private static File currentDirectory = new File(Settings.getPrefString("KEY_S_LAST_FILE_BROWSER_PATH",
            FileSystem.ROOT));
    // modified version of directory entries
    private ArrayList<DataInfo> directoryEntries = new ArrayList<DataInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list_view_screen);

        // disable top spinner
        findViewById(R.id.spinner_top).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.list_view_data);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        filter = getIntent().getStringArrayExtra(EXTRA_FILTER);

        // check current dir
        if (!currentDirectory.exists())
            currentDirectory = UtilsFile.getFile("");

        // browse to current directory
        browseTo(currentDirectory);
    }

    /**
     * The position argument indexes directoryEntries, which fill keeps in the same order as the
     * adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View item, int id, long index) {
        String clickedName = directoryEntries.get(id).getName();
        if (clickedName.equals(DIR_CURRENT))
            browseTo(currentDirectory);
        else if (clickedName.equals(DIR_ONE_UP))
            upOneLevel();
        else
            browseTo(new File(currentDirectory.getAbsolutePath() + '/'
                    + directoryEntries.get(id).getName()));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View item, int id, long index) {
        try {
            String clickedName = directoryEntries.get(id).getName();
            // Long-pressing a pseudo-entry does nothing, but the event is still consumed.
            if (clickedName.equals(DIR_CURRENT) || clickedName.equals(DIR_ONE_UP))
                return true;
            final File clickedFile = new File(currentDirectory.getAbsolutePath() + '/'
                    + directoryEntries.get(id).getName());
            if (clickedFile.exists()) {
                UtilsGUI.dialogDeleteItem(this, clickedFile.getName(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms. Plain files go through delete and
                        // everything else through deleteAll, and the list is then rebuilt so the
                        // removed entry disappears.
                        if (clickedFile.isFile())
                            FileSystem.delete(clickedFile.getAbsolutePath());
                        else
                            FileSystem.deleteAll(clickedFile.getAbsolutePath(), true);
                        browseTo(currentDirectory);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the long click still reports that it was
            // handled.
            Logger.e(TAG, "onItemLongClick()", e);
        }
        return true;
    }

    /**
     * Fill data into list
     */
    private void fill(File[] files) {
        // examples collects the pseudo-entries and every directory, whatever the filter. items
        // collects only the files that pass matchFilter.
        ArrayList<DataInfo> examples = new ArrayList<DataInfo>();
        ArrayList<DataInfo> items = new ArrayList<DataInfo>();

        // add current dir simulator
        examples.add(new DataInfo(DIR_CURRENT, Loc.get(R.string.refresh_current), Images.getImageB(R.drawable.file_icon_refresh)));

        // add one level upper simulator
        if (currentDirectory.getParent() != null)
            examples.add(new DataInfo(DIR_ONE_UP, Loc.get(R.string.one_up), Images.getImageB(R.drawable.file_icon_up_one_level)));

        // Length of the prefix to strip, which is the directory path plus its separator. For
        // "/sdcard" it is 7 + 1 = 8, so "/sdcard/maps" becomes "maps". The root "/" already ends
        // in a separator, so it stays 1 and "/sdcard" becomes "sdcard".
        int currentPathStringLenght = currentDirectory.getAbsolutePath().length();
        if (currentDirectory.getAbsolutePath().length() > 1)
            currentPathStringLenght++;

        // listFiles returns null when the directory cannot be read. The list then shows only the
        // pseudo-entries.
        if (files == null)
            files = new File[0];

        for (File file : files) {
            DataInfo item = new DataInfo(file.getAbsolutePath().substring(currentPathStringLenght));
            if (file.isDirectory()) {
                item.setDescription(Loc.get(R.string.directory));
                item.setImage(Images.getImageB(R.drawable.file_icon_folder));
                examples.add(item);
            } else {
                if (matchFilter(file)) {
                    item.setDescription(Loc.get(R.string.file));
                    item.setImage(getCorrectImage(file));
                    items.add(item);
                }
            }
        }

        // sort directories
        Collections.sort(examples, new Comparator<DataInfo>() {
            public int compare(DataInfo s, DataInfo s2) {
                return s.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
            }
        });

        // sort files
        Collections.sort(items, new Comparator<DataInfo>() {
            public int compare(DataInfo s, DataInfo s2) {
                return s.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
            }
        });

        // Both lists receive the same entries in the same order: directories first, then files.
        // This keeps each adapter position equal to its directoryEntries index.
        ArrayList<DataInfo> dataHolder = new ArrayList<DataInfo>();
        directoryEntries.clear();
        for (int i = 0; i < examples.size(); i++) {
            dataHolder.add(examples.get(i));
            directoryEntries.add(examples.get(i));
        }

        for (int i = 0; i < items.size(); i++) {
            dataHolder.add(items.get(i));
            directoryEntries.add(items.get(i));
        }

        // create list adapter
        IconedListAdapter adapter = new IconedListAdapter(this, dataHolder, listView, false);
        // set adapter on list
        listView.setAdapter(adapter);
    }

    /**
     * The match ignores case on the file-name side only.
     */
    private boolean matchFilter(File file) {
        if (filter == null) {
            return true;
        } else {
            for (String extension : filter) {
                if (file.getName().toLowerCase().endsWith(extension))
                    return true;
            }
            return false;
        }
    }

    /**
     * The first matching group decides the icon. Any other name falls back to the text icon,
     * including ".txt" and the FILE_MAP extensions.
     */
    private Bitmap getCorrectImage(File file) {
        String fileName = file.getName().toLowerCase();

        for (String extension : FILE_AUDIO) {
            if (fileName.endsWith(extension))
                return Images.getImageB(R.drawable.file_icon_audio);
        }

        for (String extension : FILE_PACKAGE) {
            if (fileName.endsWith(extension))
                return Images.getImageB(R.drawable.file_icon_packed);
        }

        for (String extension : FILE_IMAGE) {
            if (fileName.endsWith(extension))
                return Images.getImageB(R.drawable.file_icon_image);
        }

        for (String extension : FILE_WEB_TEXT) {
            if (fileName.endsWith(extension))
                return Images.getImageB(R.drawable.file_icon_web_text);
        }

        for (String extension : FILE_IMPORT) {
            if (fileName.endsWith(extension))
                return Images.getImageB(R.drawable.file_icon_geodetic);
        }

        return Images.getImageB(R.drawable.file_icon_text);
    }

    /**
     * Go one directory upper </br >
     */
    private void upOneLevel() {
        // At the root getParent is null, so the call does nothing. fill also omits the ".." entry
        // there.
        if (currentDirectory.getParent() != null)
            this.browseTo(currentDirectory.getParentFile());
    }

    /**
     * Set new directory as current </br >
     */
    private void browseTo(final File aDirectory) {
        // A null or missing target is ignored, for example an entry removed since the list was
        // built.
        if (aDirectory == null || !aDirectory.exists())
            return;

        if (aDirectory.isDirectory()) {
            // currentDirectory is updated before fill runs, because fill reads it for the prefix
            // length and the ".." decision.
            currentDirectory = aDirectory;
            ((TextView) findViewById(R.id.title_text)).setText(currentDirectory.getAbsolutePath());
            fill(aDirectory.listFiles());
        } else {
            // A file is returned only after the user confirms. The path is parsed into a Uri
            // without a scheme.
            UtilsGUI.showDialogQuestion(this, Loc.get(R.string.import_x_file, aDirectory.getName()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FileBrowser.this.setResult(RESULT_OK, new Intent().setData(Uri.parse(aDirectory.getAbsolutePath())));
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The path is saved so that a later launch starts here. It becomes the initial value of
        // the static field when the class is loaded again.
        Settings.setPrefString("KEY_S_LAST_FILE_BROWSER_PATH", currentDirectory.getAbsolutePath());
    }
}
