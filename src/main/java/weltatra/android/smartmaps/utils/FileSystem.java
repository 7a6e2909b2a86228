/*
 * Works out where the app keeps its data on device storage, and offers file helpers that work
 * under that location. On API levels up to 18 it reads a vold fstab file (GetFileContent), splits
 * it into dev_mount entries and probes each mount point for a named folder (ProcessFileContent).
 * On newer levels it asks getExternalFilesDirs instead. createRoot picks a path and
 * setRootDirectory stores it in the shared static ROOT, which getRoot fills on first use. The
 * other methods delete, list, copy and size files, and read and write bytes, strings and
 * serialized objects.
 */
package weltatra.android.smartmaps.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.Vector;

import weltatra.android.smartmaps.Main;
import weltatra.android.smartmaps.settings.Settings;

public class FileSystem {

	private static final String TAG = "FileSystem";

	/**
	 * Shared root path, null until set. setRootDirectory stores it with a trailing "/" so folder
	 * constants can be appended directly.
	 */
	public static String ROOT = null;

	public static int storageTypeP;
	
	
	
	/**
	 * Mode codes for the iType argument of getSize.
	 */
	public static final int SIZE_FILE = 1;
	public static final int SIZE_DIRECTORY_AND_SUBDIRECTORIES = 2;
	/** do not count subdirectories */
	public static final int SIZE_DIRECTORY_WITHOUT_SUBDIRECTORIES = 3;
	/** get only free space on memory card */
	public static final int SIZE_AVAILABLE = 4;
	
	/**
	 * GetFileContent reads this file first and falls back to SYSTEMSDCARD_FOLDER2 when it does not
	 * exist.
	 */
	public static final String SYSTEMSDCARD_FOLDER = "/system/etc/vold.fstab.nand";
	public static final String SYSTEMSDCARD_FOLDER2 = "/system/etc/vold.fstab";
	public static final String SYSTEMSDCARD_FOLDER3 = "/proc/mounts";
	private static final String CARD_ROOT = "{CARD_ROOT}";

    /**
     * Folder names relative to ROOT, each ending in "/" so that ROOT + name gives a directory
     * path.
     */
    public static final String MAP_FOLDER = "maps/";
    public static final String ICONS_FOLDER = "icons/";
    public static final String CONFIG_FOLDER = "config/";
    public static final String ROUTES_FOLDER = "routes/";
    public static final String TRACKS_FOLDER = "tracks/";
    public static final String POI_FOLDER = "poi/";
    public static final String PLACES_FOLDER = "places/";
    public static final String LOGS_FOLDER = "logs/";
    public static final String IMAGES_FOLDER = "cache/images/";
    public static final String CACHE_FOLDER = "cache/";
    public static final String CACHE_SOUNDS_NAVIGATION = "cache/sounds/";
    public static final String RTDATA_FOLDER = "rtdata/";
    public static final String CACHE_MAP_FOLDER = "cache/map/";
    public static final String CACHE_MAP_ONLINE_FOLDER = "cache/map/online/";
	public static final String TRACKS_IMPORT_FOLDER = "tracksimport/";
	public static final String TRACKS_EXPORT_FOLDER = "tracksexport/";
	public static final String POI_IMPORT_FOLDER = "poiimport/";
	public static final String VOICE_FOLDER = "voice/";
    
    
    
    /**
     * Returns the mount point chosen by ProcessFileContent, or null when the fstab text could not
     * be read or no usable mount was found.
     */
    private static String GetExternalStorage(String sFolderName) {
    	StringBuffer sbMounts = GetFileContent();
    	if (sbMounts == null)
    		return null;
    	return ProcessFileContent(sFolderName, sbMounts);
    }
    
 /**
  * Two lists are built per dev_mount entry: sbMountList keeps mount points whose partition field
  * is "auto", and sbTempMountList keeps every mount point. The search order is: first an auto
  * mount holding an entry named sFolderName (case ignored), then any mount holding it, then the
  * last readable and writable auto mount, then the last readable and writable mount of all, else
  * null.
  */
 private static String ProcessFileContent(String sFolderName, StringBuffer sbMounts){
    	String sReturn = CARD_ROOT;
    	
    	// Slot count is the number of "dev_mount" markers. For example, text with three entries
    	// splits into four pieces, giving three slots. Piece i is the text before marker i, and
    	// piece i+1 is that marker's entry.
    	StringBuffer sbMountList[] = new StringBuffer[ sbMounts.toString().replaceAll("  ", " ").split("dev_mount").length - 1  ];
		StringBuffer sbTempMountList[] = new StringBuffer[ sbMounts.toString().replaceAll("  ", " ").split("dev_mount").length - 1  ];
		int iMountCount = sbMountList.length;
		
		for(int i=0; i < iMountCount; i++ )
		{
			sbMountList[i] = new StringBuffer();
    		sbTempMountList[i] = new StringBuffer();
    		// A piece that ends in "#" means the dev_mount after it is commented out, so slot i
    		// stays blank. A single space " " is the blank marker that both lists use.
    		if (!sbMounts.toString().replaceAll("  ", " ").split("dev_mount")[i].trim().endsWith("#"))
    		{
	    		try 
	    		{
		    		// Double spaces are collapsed first so token positions are stable. For the
		    		// entry " sdcard /mnt/sdcard auto /devices/x", splitting on " " gives ["",
		    		// "sdcard", "/mnt/sdcard", "auto", ...]. So index 3 is the partition field and
		    		// index 2 is the mount point, with any ":" suffix cut off.
		    		if (sbMounts.toString().replaceAll("  ", " ").split("dev_mount")[i + 1].split(" ")[3].trim().equals("auto")) 
		    		{
		    			sbMountList[i].append(sbMounts.toString().replaceAll("  ", " ").split("dev_mount")[i + 1].split(" ")[2].split(":")[0]);
		    		} 
		    		else 
		    		{
		    			sbMountList[i].append(" ");
		    		}
		    		
		    		// The second list records the mount point whatever the partition field says,
		    		// so non-auto mounts remain available for the fallback pass.
		    		sbTempMountList[i].append(sbMounts.toString().replaceAll("  ", " ").split("dev_mount")[i + 1].split(" ")[2].split(":")[0]);
		    		
	    		} 
	    		catch (Exception e) 
	    		{
	    			sbMountList[i].append(" ");
	    			sbTempMountList[i].append(" ");
	    		}
    		} 
    		else 
    		{
	    		sbMountList[i].append(" ");
	    		sbTempMountList[i].append(" ");
    		}
		}
		
		// 999 marks "no accessible mount seen yet"; it is compared against below to pick the
		// fallback.
		int i, iCount, iNullPoint = 999;
		File fFile;
		
		// First pass checks only auto mounts and returns at once on the first one containing the
		// folder.
		for (i = 0; i < sbMountList.length; i++) 
		{
			if (sbMountList[i].toString().equals(" "))
				continue;

			fFile = new File(sbMountList[i].toString());
			if (fFile.exists() && fFile.canRead() && fFile.canWrite()) 
			{
				for (iCount = 0; iCount < fFile.listFiles().length; iCount++) 
				{
					if (fFile.listFiles()[iCount].getName().equalsIgnoreCase(sFolderName)) 
					{
						sReturn = sbMountList[i].toString();
						return sReturn;
					}
				}
				// Remembers this mount as accessible but lacking the folder. Later matches
				// overwrite it, so the last such mount wins.
				iNullPoint = i;
			}
		}
		
		int iNullPointTemp = 999;
		// Second pass repeats the search over all mounts, including those whose partition field is
		// not "auto".
		for (i = 0; i < sbTempMountList.length; i++) 
		{
			if (sbTempMountList[i].toString().equals(" "))
				continue;

			fFile = new File(sbTempMountList[i].toString());
			if (fFile.exists() && fFile.canRead() && fFile.canWrite()) 
			{
				for (iCount = 0; iCount < fFile.listFiles().length; iCount++) 
				{
					if (fFile.listFiles()[iCount].getName().equalsIgnoreCase(sFolderName)) 
					{
						sReturn = sbTempMountList[i].toString();
						return sReturn;
					}
				}
				iNullPointTemp = i;
			}
		}
		// The auto-mount fallback takes priority over the fallback from all mounts.
		if (iNullPoint != 999 )
		{
			sReturn = sbMountList[iNullPoint].toString();
		} 
		else if (iNullPointTemp != 999 )
		{
			sReturn = sbTempMountList[iNullPointTemp].toString();
		} 
		else 
		{
			return null;
		}
		
		return sReturn;
    }
    
    /**
     * Reads the whole file as text in 1024-byte chunks and returns null on a read error. One
     * device model reads SYSTEMSDCARD_FOLDER2 directly; the others try SYSTEMSDCARD_FOLDER first.
     */
    private static StringBuffer GetFileContent()
	{
		StringBuffer fileData = new StringBuffer("");
		byte[] readBuffer = new byte[1024];
		
		if(android.os.Build.MODEL.equalsIgnoreCase("IdeaTabA1000-F")) // IdeaTabA1000-F tablets read vold.fstab directly
		{
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(SYSTEMSDCARD_FOLDER2);
				int iRead;
				while ((iRead = fis.read(readBuffer)) != -1)
					fileData.append( new String(readBuffer, 0, iRead) );
			}catch (IOException e) {
				fileData = null;
			} finally {
				Utils.closeStream(fis);
			}
		}
		else 
		{
			FileInputStream fis = null;
			int iRead;
			try {
				fis = new FileInputStream(SYSTEMSDCARD_FOLDER);
				while ((iRead = fis.read(readBuffer)) != -1)
					fileData.append( new String(readBuffer, 0, iRead) );
			} catch (FileNotFoundException e) {
				// Only a missing first file leads here. The finally block then closes whichever
				// stream fis last held.
				try {
					fis = new FileInputStream(SYSTEMSDCARD_FOLDER2);
					while ((iRead = fis.read(readBuffer)) != -1)
						fileData.append( new String(readBuffer, 0, iRead) );
				}catch (IOException e2) {
					fileData = null;
				}
			} catch (IOException e) {
				fileData = null;
			} catch (Exception e) {
				fileData = null;
			} finally {
				Utils.closeStream(fis);
			}
		}
		
		return fileData;
	}
    
    
        /**
     * Checks whether there is more than one external storage on the device
     */
    public static boolean isThereTwoStorages(String sFolderName){
        boolean bReturn = true;
        
        try {
        	String  internal = FileSystem.getInternalStorage(sFolderName);
        	String external = FileSystem.getExternalStorage(sFolderName);
        	
        	// One storage is assumed when the external storage path contains the internal path.
        	// Any exception also reports a single storage.
        	if (external.contains(internal))
        		bReturn = false;
        	else
        		bReturn = true;

        } catch (Exception e) {
        	e.toString();
			bReturn = false;
		}
        return bReturn;       
    }

    
	
	
	
    /*** File system **********************************************************/
    public static boolean isExternalStorageEmpty(String folder){
        // Counts as empty when listFiles returns null, which happens when the path does not exist
        // or is not a directory, or when the listing holds no entries.
        if (new File(getExternalStorage(folder)).listFiles() == null || new File(getExternalStorage(folder)).listFiles().length == 0)
        	return true;
        else 
        	return false;
    }
    
    
    public static boolean isInternalStorageEmpty(String folder){
        if (new File(getInternalStorage(folder)).listFiles() == null || new File(getInternalStorage(folder)).listFiles().length == 0)
        	return true;
        else 
        	return false;
    }
    
    

    /**
     * Above API 18 it uses the last entry of getExternalFilesDirs("SmartMaps") and ignores folder;
     * only the exception fallback appends folder. At API 18 and below it appends folder to the
     * fstab mount, or to the primary external storage when no mount was found.
     */
    public static String getExternalStorage(String folder) {
    	String sdcard;
    	if (Build.VERSION.SDK_INT > 18){
    		try {    			
    			// An entry of the array is null when that storage is unavailable. For example,
    			// with two entries and the second null, the first entry is used.
    			if (A.getApp().getExternalFilesDirs("SmartMaps")[A.getApp().getExternalFilesDirs("SmartMaps").length -1] == null){
    				sdcard = A.getApp().getExternalFilesDirs("SmartMaps")[0].getAbsolutePath() + "/";
    			} else {
    				sdcard = A.getApp().getExternalFilesDirs("SmartMaps")[A.getApp().getExternalFilesDirs("SmartMaps").length -1].getAbsolutePath() + "/";
    			}
    		
    		} catch (Exception e) {
    			sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder + "/";
    		}
    	} else {
    		sdcard = GetExternalStorage(folder);
	        if (sdcard != null) {
	            sdcard = sdcard + "/" + folder + "/";
	        } else {
	             // no mount found, fall back to the primary external storage
	        	sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder + "/";
	        }
    	}
    	
    	return sdcard;
    }
    
    
	/**
	 * Builds a path on the primary external storage. Above API 18 it goes under the app's
	 * Android/data files directory; otherwise it goes directly under the storage root.
	 */
	public static String getInternalStorage(String folder) {
		String sdcard;
    	if (Build.VERSION.SDK_INT > 18){
    		// /Android/data/weltatra.android.smartmaps
    		sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/weltatra.android.smartmaps/files/" + folder + "/";
    	} else {
    		sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder + "/";
    	}
        return sdcard;
    }
    
	/**
	 * storageType 0 selects the internal path and saves 0 under KEY_S_DEFAULT_STORAGE; any other
	 * value selects the external path and saves 1. The preference is written before the directory
	 * is created, so it is stored even if creation fails.
	 */
	public static boolean createRoot(String folder, int storageType) {
		if (storageType == 0) {
			Settings.setPrefInt("KEY_S_DEFAULT_STORAGE", 0);
			String sRootPath = FileSystem.getInternalStorage(folder);
			if (sRootPath.endsWith("/") == false)
				sRootPath += "/";
			Logger.d(TAG, "createRoot - card:" + sRootPath);
			new File(sRootPath);
			return setRootDirectory(sRootPath);
		} else {
			Settings.setPrefInt("KEY_S_DEFAULT_STORAGE", 1);
			String sRootPath = FileSystem.getExternalStorage(folder);
			// getExternalStorage can return a path without a trailing slash only through the
			// API-above-18 branch, which always adds one, so this check is a guard.
			if (sRootPath.endsWith("/") == false)
				sRootPath += "/";
			Logger.d(TAG, "createRoot - card:" + sRootPath);
			return setRootDirectory(sRootPath);
		}
	}

	/**
	 * Does nothing and returns true when ROOT is already set and exists on disk. Otherwise it
	 * picks a card path, forcing fixed paths for two device models, and any exception returns
	 * false.
	 */
	public static boolean createRoot(String folder) {
		if (ROOT != null && exists(ROOT)) {
			return true;
		}

		try {
			String card = GetExternalStorage(folder);
			String external = null;
			
			if (card == null)
				card = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			if (android.os.Build.MODEL.contains("GT-N8000"))
				card = "/mnt/extSdCard/";
			
			if (android.os.Build.MODEL.contains("e1809c_v75_gq1008_9p017"))
				card = "/mnt/sdcard2/";
			
			if (card == null) { // if sd card doesn't exist, return false
				return false;
			}
			
			Logger.d(TAG, "createRoot - card:" + card + ", external:" + external);
			
	        // card may already end in "/", giving a path such as "/mnt/extSdCard//<folder>/". File
	        // treats the doubled slash as one.
	        return setRootDirectory(card + "/" + folder + "/");		
		} catch (Exception ex) {
			Logger.e(TAG, "createRoot(), ex: " + ex.toString());
			return false;
		}
	}

	/**
	 * ROOT is assigned before the directory is made, so after a failed mkdir ROOT still holds the
	 * new path. mkdir creates only the last level, so the parent must already exist.
	 */
	private static boolean setRootDirectory(final String root) {
		String rootCorrect = root;
		if (rootCorrect.endsWith("/") == false) {
			rootCorrect += "/";
		}
		Logger.i(TAG, "setRootDirectory(" + rootCorrect + ")");
		
		ROOT = rootCorrect;
		File rootFile = new File(ROOT);
		if (rootFile.exists() == false) {
			if (rootFile.mkdir() == false)
				return false;
		}
		Logger.d(TAG, "setRootDirectory() - success!");
		return true;
	}

	/**
	 * Creates the root on first use under Main.APP_NAME. Returns null if createRoot failed before
	 * reaching setRootDirectory.
	 */
	public static String getRoot() {
		if (ROOT == null)
			createRoot(Main.APP_NAME);
		return ROOT;
	}

	/**
	 * Null-safe; a null path or any exception from File reports false.
	 */
	public static boolean exists(final String path) {
		if (path == null)
			return false;
		try {
			return new File(path).exists();
		} catch(Exception e) {
			Logger.e(TAG, "exists(" + path + ")", e);
			return false;
		}
	}

	/**
	 * Removes a plain file directly and a directory recursively through deleteAll. Errors are
	 * logged, not thrown.
	 */
	public static void delete(final File file) {
		try {
			if (file.exists()) {
				if (file.isFile())
					file.delete();
				else if (file.isDirectory())
					deleteAll(file.getAbsolutePath(), true);
			}
		} catch(Exception e) {
			Logger.e(TAG, "delete(" + file.getAbsolutePath() + ")", e);
		}
	}

	public static void delete(String path) {
        delete(new File(path));
    }
	
	/**
	 * delete all files in folder and folder itself
	 * @param folder - path
	 * @param delete - true to also delete subfolders with their content
	 */
    public static synchronized void deleteAll(final String folder, final boolean delete) {
    	try {
	    	// A null filter lists every entry. null comes back only when listing fails, while a
	    	// missing folder yields an empty array.
	    	File fFiles[] = FileSystem.getFiles2(folder, null);
	    	if (fFiles == null)
	    		return;
	    	
	    	for (int i = 0; i < fFiles.length; i++) {
	    		// With delete false, subdirectories are not emptied, so File.delete fails on any
	    		// that have content and they stay.
	    		if (fFiles[i].isDirectory() && delete) { 
	    			FileSystem.deleteAll(fFiles[i].getAbsolutePath(), true);
	    		}
	    		fFiles[i].delete();
	    	}
			// The folder is removed last and only succeeds once it is empty.
			new File(folder).delete();
    	} catch (Exception e) {
    		Logger.e(TAG, "deleteAll(), folder: " + folder + ", e: " + e.toString());
    	}
    }
    
	/**
	 * Encodes with the platform default charset and hands the bytes to FileSystemDataWritter with
	 * position -1, as saveBytes does. Failures are only logged.
	 */
	public static synchronized void saveString(String file, String content) {
    	try {
    		new FileSystemDataWritter(file, content.getBytes(), -1);
    	} catch (Exception ex) {
    		Logger.e(TAG, "saveString(" + file + "), ex: " + ex.toString());
    	}
    }
    
	/**
	 * Same as saveString, but passes the caller's byte offset as the position.
	 */
	public static synchronized void saveStringToBytePos(String file, String content, long bytePosition) {
    	try {
    		new FileSystemDataWritter(file, content.getBytes(), bytePosition);
    	} catch (Exception ex) {
    		Logger.e(TAG, "saveStringToBytePos(" + file + "), ex: " + ex.toString());
    	}
    }
    
	/**
	 * Passes position -2 to FileSystemDataWritter.
	 */
	public static synchronized void saveStringToEof(String file, String content) {
    	try {
    		new FileSystemDataWritter(file, content.getBytes(), -2);
    	} catch (Exception ex) {
    		Logger.e(TAG, "saveStringToEof(" + file + "), ex: " + ex.toString());
    	}
    }

    /**
     * Deletes any old file and creates parent directories before writing one serialized object. A
     * non-Serializable object throws inside the try and is logged.
     */
    public void saveObject(String file, Object object) {
        FileOutputStream fos = null;
        try {
        	delete(file);
        	checkFolders(file);
            File saveFile = new File(file);
            fos = new FileOutputStream(saveFile);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(object);
            out.close();
            fos.close();
        } catch (Exception ex) {
        	Logger.e(TAG, "saveObject(" + file + ", " + object + "), ex: " + ex.toString());
        	ex.printStackTrace();
        } finally {
        	Utils.closeStream(fos);
        }
    }

    /**
     * Reads back one object written by saveObject. Returns null when the file is missing or on I/O
     * or class-resolution errors.
     */
    public Object loadObject(String fileName) {
        FileInputStream fis = null;
        try {
            File saveFile = new File(fileName);
            if (saveFile.exists()) {
	            fis = new FileInputStream(saveFile);
	            ObjectInputStream in = new ObjectInputStream(fis);
	    	    
	            Object source = in.readObject();
	            in.close();
	            fis.close();
	    	    
	            return source;
            } else
            	return null;
        } catch (IOException e) {
        	Logger.e(TAG, "loadObject( " + fileName + "), ex: " + e.toString());
        	return null;
        } catch (ClassNotFoundException e) {
        	Logger.e(TAG, "loadObject( " + fileName + "), ex: " + e.toString());
        	return null;
        } finally {
        	Utils.closeStream(fis);
        }
    }
    
    public static void checkFolders(String file) {
    	try {
    		// A path without a parent makes getParentFile return null; the resulting exception is
    		// caught and logged.
    		new File(file).getParentFile().mkdirs();
    	} catch (Exception ex) {
    		Logger.e(TAG, "checkFolders(" + file + "), ex: " + ex.toString());
    	}
    }
    
    /**
     * Writes straight to disk rather than through FileSystemDataWritter, and returns true on
     * success. With append false an existing file is deleted first. Null data therefore leaves an
     * empty file in place and returns false.
     */
    public static boolean saveBytesInstant(String file, byte[] data, boolean append) {
    	FileOutputStream fos = null;
    	try {
    		File fileInstance = new File(file);
    		
    		fileInstance.getParentFile().mkdirs();
    		if (fileInstance.exists() && !append)
    			fileInstance.delete();
    		if (!fileInstance.exists())
    			fileInstance.createNewFile();
    		if (data == null) 
    			return false;
    
    		fos = new FileOutputStream(fileInstance, append);
    		fos.write(data);
    		fos.flush();
    	} catch (Exception ex) {
    		Logger.w(TAG, "saveBytesInstant(" + file + ", " + data.length + ", " + append + "), e:" + ex.toString());
    		return false;
    	} finally {
    		Utils.closeStream(fos);
    	}
    
    	return true;
	}
    
    public static synchronized void saveBytes(String file, byte[] data) {
    	try {
	    	// An empty array writes nothing and returns without error.
	    	if (data.length == 0)
	    		return;
	    	new FileSystemDataWritter(file, data, -1);
    	} catch (Exception ex) {
    		Logger.e(TAG, "saveBytes(" + file + "), e: " + ex.toString());
    	}
    }
    
    public static synchronized byte[] loadBytes(File file) {
        FileInputStream fis = null;
        try {
            if (file.exists())
                fis = new FileInputStream(file);
            else
                return null;
            // Sizes the buffer from available() and fills it with one read call. Returns null when
            // the file is missing or on error.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return data;
        } catch (Exception ex) {
        	Logger.e(TAG, "loadBytes(" + file.getAbsolutePath() + "), e: " + ex.toString());
            return null;
        } finally {
        	Utils.closeStream(fis);
        }
    }
    
	public static File[] getFiles(String folder, final String extension) {
		return getFiles2(folder, new FileFilter() {
			@Override
			public boolean accept(File name) {
				// Only the file name is lower-cased, so extension must be given in lower case. For
				// example, ".gpx" matches "Track.GPX", but ".GPX" matches nothing.
				if(name.getName().toLowerCase().endsWith(extension))
					return true;
				return false;
			}
		});
	}

	/**
	 * Never returns null: a missing folder or a failed listing both give an empty Vector.
	 */
	public static Vector<File> getFiles1(String folder, FileFilter filter) {
		File[] array = getFiles2(folder, filter);
		if (array == null || array.length == 0)
			return new Vector<File>();
		
		Vector<File> vector = new Vector<File>();
		for (int i = 0; i < array.length; i++)
			vector.add(array[i]);
		return vector;
	}

	public static File[] getFiles2(String folder, FileFilter ff) {
		try {
			File fTmpFold = new File(folder);
			// A missing folder gives an empty array, not null. null is returned when listFiles
			// does (the path is not a directory) or on an exception.
			if (!fTmpFold.exists())
				return new File[0];
			return fTmpFold.listFiles(ff);
		} catch (Exception e) {
			Logger.e(TAG, "getFiles2(), folder: " + folder);
			return null;
		}
	}

	public static boolean copyFile(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			if (!src.exists())
				return false;
			
			// make clear destination
			if (dst.exists())
				dst.delete();
			dst.createNewFile();
			
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies the whole source in one transferTo call from offset 0.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			Logger.e(TAG, "copyFile(" + src.getName() + ", " + dst.getName() + ")", e);
			return false;
		} finally {
			try {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			} catch (Exception e) { }
		}

		return true;
	}

	/**
	 * Returns -1 when the path is missing, on error, or when the mode does not fit the path, for
	 * example SIZE_FILE on a directory. The recursive mode calls itself with the same mode for
	 * each subdirectory.
	 */
	public static synchronized long getSize(String folder, int iType) {
		try {
			File fData = new File(folder);
			if (!fData.exists()) {
				return -1;
			}
			
			if (iType == SIZE_FILE && fData.isDirectory() == false) {
				return fData.length();
			} else if (iType == SIZE_DIRECTORY_AND_SUBDIRECTORIES && fData.isDirectory()) {  
				File innerFiles[] = fData.listFiles();
				long size = 0;
				for (File f : innerFiles) {
					if (f.isFile()) 
						size = size + f.length();				
					else if (f.isDirectory()) 
						size = size + getSize(f.getAbsolutePath(), SIZE_DIRECTORY_AND_SUBDIRECTORIES);
				}
				return size;
			} else if (iType == SIZE_DIRECTORY_WITHOUT_SUBDIRECTORIES && fData.isDirectory()) {
				File innerFiles[] = fData.listFiles();
				long size = 0;
				for (File f : innerFiles) {
					if (f.isFile()) {
						size = size + f.length();
					}
				}
				return size;
			} else if (iType == SIZE_AVAILABLE) {
				// StatFs reports the file system that holds folder, so the result is that volume's
				// free space, not the folder's size.
				StatFs stat = new StatFs(folder);
				// Both factors are cast to long before multiplying. For example, 1,000,000 blocks
				// of 4096 bytes is 4,096,000,000, which would wrap in int arithmetic; a negative
				// result is clamped to Long.MAX_VALUE.
				long available = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
				if (available < 0) 
					available = Long.MAX_VALUE;
				return available;
			} else {
				return -1;
			}
		} catch (Exception e) {
			Logger.e(TAG, "getFileSize(" + folder + ")", e);
			return -1;
		}
	}

	
}
