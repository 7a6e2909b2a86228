/*
 * Imports geodata by choosing a parser from a file name or from the text itself, then handing an
 * XmlPullParser and the caller's handler to the KML, GPX or LOC importer. A zip archive is first
 * unpacked into a cache folder and one of its files is picked for parsing. isGeocacheGpxFile runs
 * the GPX importer in RETURN_FIRST_WAYPOINT mode and checks whether the result carries geocaching
 * data. The fileName helpers turn free text into lowercase, underscore-joined file names, and one
 * variant adds a counter until no existing file is hit. setState keeps the current and previous
 * parse state in static fields shared by every caller.
 */
package weltatra.android.smartmaps.geoData;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataImport {       
    
    public static final int TYPE_WAYPOINT = 1;
    public static final int TYPE_WAYPOINTS_CLOUD = 2;
    public static final int TYPE_ROUTE = 3;
    public static final int TYPE_NETWORKLINK = 4;
    public static final int TYPE_MULTI = 9;
    public static final int TYPE_CORRUPT = 10;
    
    /**
     * Element in GeoData Point is not set
     */
    protected static final int STATE_NONE = 0;
    
        
    /**
     * GeoData Point is fully loaded
     */
    protected static final int RETURN_NONE = 0;
    /**
     * FirstWaypoint has to be downloaded
     */    
    protected static final int RETURN_FIRST_WAYPOINT = 1;
    
    /**
     * Static, so these two values are shared by all imports in the process rather than held per
     * file; setState is the only method here that writes them.
     */
    protected static int sActual = STATE_NONE;
    protected static int sBefore = STATE_NONE;
    
    private static final String TAG = "DataImport";
        
    /**
     * Simple method to determine if this is geocacing GPX file or not
     * @param gpxFile given GPX file
     * @param handler Handler
     * @return true if it is geocache
     */
    public static boolean isGeocacheGpxFile(File gpxFile, FileImportHandler handler){
    	// Declared outside the try so that finally can close it; it stays null if the file is
    	// missing or parser creation fails.
    	InputStream fis = null;
    	try {
    		if (gpxFile.exists()){
    			XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();
    			fis = new FileInputStream(gpxFile);
                myParser.setInput(fis, "utf-8");
                
                // The suffix check is case-insensitive and has no dot, so any name ending in "gpx"
                // is parsed; other names fall through to false.
                if (gpxFile.getName().toLowerCase().endsWith("gpx")){
                	GeoData data = DataImportGpx.parseGpx(myParser, handler, RETURN_FIRST_WAYPOINT);
                	if (data == null)
                		return false;
                	// A result that is not a Waypoint counts as not a geocache.
                	if (data instanceof Waypoint){
                		return ((Waypoint) data).hasGeocachingData();
                	}
                }
    		}
		} catch (Exception e) {
			// Any parse or IO failure is logged and the method answers false rather than throwing.
			Logger.e(TAG, "isGeocache(" + gpxFile.getAbsolutePath() + ")", e);
		} finally {
			Utils.closeStream(fis);
		}
    	return false;
    }

    
    /**
     * Method for parsing geoData from file. Zip archives are extracted first,
     * then KML, GPX (and smartmaps.cfg) and LOC files are parsed
     * @param file - path to file
     * @param handler Handler
     */
    public static void parseGeoData(File file, FileImportHandler handler){
        // Starts as the original file so the error log still has a name if extraction or opening
        // fails.
        File f = file;
        InputStream fis = null;
        try {
        	if (!file.exists())
        		return;
        	
        	// For a non-zip file extractZipFile returns the file's own absolute path, so f refers
        	// to the same file.
        	f = new File(extractZipFile(file));
        		
            XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();
            fis = new FileInputStream(f);
            myParser.setInput(fis, "utf-8");
            
            // is KML file
            if (f.getName().toLowerCase().endsWith("kml")){
                DataImportKml.parseKml(f.getAbsolutePath(), myParser, handler);
            } 
            // is GPX file
            else if (f.getName().toLowerCase().endsWith("gpx") || f.getName().toLowerCase().endsWith("smartmaps.cfg")){
            	DataImportGpx.parseGpx(f.getAbsolutePath(), myParser, handler, RETURN_NONE);
            } 
            // is LOC file
            else if (f.getName().toLowerCase().endsWith("loc")){
                DataImportLoc.parseLoc(f.getAbsolutePath(), myParser, handler);
            }
        } catch (Exception e) {
            Logger.e(TAG, "parseGeoData(" + f.getName() + ")", e);
        } finally {
            Utils.closeStream(fis);
        }
    }
    
    /**
     * Returns the path that should be parsed. Example: an archive holding "a-wpts.gpx" then
     * "a.gpx" yields the extracted "a.gpx"; an archive with only "a-wpts.gpx" yields that file; an
     * empty archive, a non-zip name or any error yields the original path.
     */
    private static String extractZipFile(File file){
        if (file.getName().toLowerCase().endsWith(".zip")){
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(file);
            
                // prepare empty unzip directory in cache
                File directory = UtilsFile.getFile("/cache/unzip/");
                // Every call wipes the shared unzip folder, so files from an earlier archive
                // cannot be picked up, and a second extraction replaces the first.
                FileSystem.deleteAll(directory.getAbsolutePath(), true);
                directory.mkdirs();
                
                ArrayList<String> files = new ArrayList<String>();
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                String directoryPath = directory.getCanonicalPath() + File.separator;

                while(e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    // skip entries that would be written outside of the unzip directory
                    if (!new File(directory, entry.getName()).getCanonicalPath().startsWith(directoryPath))
                        continue;
                    String name = directory.getAbsolutePath() + "/" + entry.getName();
                    if (entry.isDirectory()) {
                        new File(name).mkdirs();
                        continue;
                    }
                    // Creates parent folders for files whose directory entries are absent or come
                    // later in the archive.
                    new File(name).getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);

                    FileOutputStream out = new FileOutputStream(name);
                    byte[] b = new byte[10240];
                    int len = 0;
                    
                    // Copies in 10 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    while ((len = in.read(b)) > 0)
                        out.write(b, 0, len);
                    
                    out.flush();
                    Utils.closeStream(out);
                    Utils.closeStream(in);
                    files.add(name);
                }
                
                // prefer any file other than the "-wpts.gpx" one, if there are more files
                for (int i = 0; i < files.size(); i++) {
                	// Files are checked in archive order and the first acceptable one wins; a
                	// "-wpts.gpx" file is skipped only while the list holds more than one file.
                	if (files.get(i).toLowerCase().endsWith("-wpts.gpx") && files.size() > 1)
                		continue;
                	return files.get(i);
                }
                // Reached only when the archive produced no files.
                return file.getAbsolutePath();
                
            } catch (Exception e) {
                Logger.e(TAG, "compute() - unzipping data", e);
                return file.getAbsolutePath();
            } finally {
                Utils.closeStream(zipFile);
            }
        }
        return file.getAbsolutePath();
    }
    
    /** parameter is KML, GPX or LOC data directly as a string */
    public static void parseGeoData(String data, FileImportHandler handler){
        // The format is picked by substring in the order kml, gpx, loc, so text holding several
        // root tags goes to the first matching importer; text with none is silently ignored.
        try {
        	// check validity of data
        	if (data == null || data.length() == 0)
        		return;

        	// create parser
            XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();
            myParser.setInput(new ByteArrayInputStream(data.getBytes()), "utf-8");
            
            // is KML file
            if (data.contains("<kml ")){
                DataImportKml.parseKml(myParser, handler);
            } else if (data.contains("<gpx ")){
            	DataImportGpx.parseGpx(myParser, handler, RETURN_NONE);
            } else if (data.contains("<loc ")){
                DataImportLoc.parseLoc(myParser, handler);
            }
        } catch (Exception ex) {
            // The whole input string is written to the log on failure.
            Logger.e(TAG, "parseGeoData(" + data + ")", ex);
        }
    }
        
    /**
     * Shifts the current state into sBefore before storing the new one, so the previous state is
     * kept for one step only.
     */
    protected static void setState(int newState){
        sBefore = sActual;
        sActual = newState;
    }
    
    /**
     * Builds a free ".trk" path in the tracks folder under FileSystem.ROOT.
     */
    public static String createNewTrackName(String name){
    	return fileName(name, FileSystem.ROOT + "tracks/", ".trk");
    }
    
    /**
     * Example: "My Track #1!" is filtered to "My Track 1", split into My, Track, 1 and joined as
     * "my_track_1"; if folder + "my_track_1.trk" exists, a counter suffix is tried. Null or empty
     * names become "geodata"; a name of only punctuation gives an empty base name, so the result
     * is folder + extension.
     */
    public static String fileName(String name, String folder, String extension) {
    	String filteredName = name;
    	try {
	    	if (name != null) {
	    		if (name.equals(""))
	    			name = "GeoData";
	    	} else {
	    		name = "GeoData";
	    	} 
	    	filteredName = name;
	    	
	    	StringBuffer sb = new StringBuffer();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
		        if (Character.isLetterOrDigit(c) || Character.isWhitespace(c))
		        	sb.append(c);
			}
			filteredName = sb.toString();
			// Splits on spaces only, so runs of spaces collapse; tabs or newlines that passed the
			// filter stay inside tokens.
			StringTokenizer st = new StringTokenizer(filteredName.trim(), " ");
			Vector<String> tokens = new Vector<String>();
			while (st.hasMoreTokens())
				tokens.add(st.nextToken());
			
			String baseName = "";
			for (int i = 0; i < tokens.size(); i++) {
				baseName += tokens.get(i).toLowerCase();
				if (i < tokens.size() -1)
					baseName += "_";
			}
			
			// check filePath
			if (FileSystem.exists(folder + baseName + extension)){
				int counter = 0;
				// Counts up from 1 and stops at the first name not yet on disk, each counter
				// formatted by Utils.addZerosBefore with width 3.
				while (true) {
					counter++;
					if (!FileSystem.exists(folder + baseName + "_" + Utils.addZerosBefore(String.valueOf(counter), 3) + extension))
							break;
				}
				baseName += "_" + Utils.addZerosBefore(String.valueOf(counter), 3);
			}
			return folder + baseName + extension;
		} catch (Exception e) {
			Logger.e(TAG, "filePath(" + filteredName + ", " + folder + ", " + extension + ")", e);
			// An empty string signals failure, so callers need to check for it before using the
			// path.
			return "";
		}
    }
    
    /**
     * Same filtering and joining as the folder variant, but with no folder prefix and no check for
     * existing files, so the same name always gives the same result.
     */
    public static String fileName(String name, String extension) {
    	String filteredName = name;
    	try {
	    	if (name != null) {
	    		if (name.equals(""))
	    			name = "GeoData";
	    	} else {
	    		name = "GeoData";
	    	} 
	    	filteredName = name;
	    	
	    	StringBuffer sb = new StringBuffer();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
		        if (Character.isLetterOrDigit(c) || Character.isWhitespace(c))
		        	sb.append(c);
			}
			filteredName = sb.toString();
			StringTokenizer st = new StringTokenizer(filteredName.trim(), " ");
			Vector<String> tokens = new Vector<String>();
			while (st.hasMoreTokens())
				tokens.add(st.nextToken());
			
			String baseName = "";
			for (int i = 0; i < tokens.size(); i++) {
				baseName += tokens.get(i).toLowerCase();
				if (i < tokens.size() -1)
					baseName += "_";
			}
			return baseName + extension;
		} catch (Exception e) {
			Logger.e(TAG, "filePath(" + filteredName + ", " + extension + ")", e);
			return "";
		}
    }
}
