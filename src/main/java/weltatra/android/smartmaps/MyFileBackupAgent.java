package weltatra.android.smartmaps;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.UtilsFile;

/**
 * File backup agent, includes cfg, pou, trk and gpx files into the
 * Android backup service
 */
public class MyFileBackupAgent extends BackupAgentHelper {

    private static final String TRK_BACKUP_KEY = "trkfiles";
    private static final String POU_BACKUP_KEY = "poufiles";
    private static final String CFG_BACKUP_KEY = "cfgfiles";
    private static final String GPX_BACKUP_KEY = "gpxfiles";
    private static ArrayList<String> paths = new ArrayList<String>();
    // synchronization object
    static final Object sDataLock = new Object();


    
    @Override
    public void onCreate() {
	for (File f : UtilsFile.getFile("/").listFiles()) {
	    if (f.isDirectory()) {
		for (File f2 : f.listFiles())
		    if (f2.isFile() && matchFormat(f2)) 
			this.addToList(f2.getName());
	    }
	}
		
	try {
	    for (int a = 0; a < paths.size(); a++) {
		if (paths.get(a).endsWith("cfg"))
		    addHelper(CFG_BACKUP_KEY, new FileBackupHelper(
		    	A.getApp(), paths.get(a)));
		else if (paths.get(a).endsWith("pou"))
		    addHelper(POU_BACKUP_KEY, new FileBackupHelper(
		    	A.getApp(), paths.get(a)));
		else if (paths.get(a).endsWith("trk"))
		    addHelper(TRK_BACKUP_KEY, new FileBackupHelper(
		    	A.getApp(), paths.get(a)));
		else if (paths.get(a).endsWith("gpx"))
		    addHelper(GPX_BACKUP_KEY, new FileBackupHelper(
		    	A.getApp(), paths.get(a)));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}	
    }
    
    
    
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, 
	    ParcelFileDescriptor newState) throws IOException {
	int size;
	String zXoBkUpText = "";
		
	while (data.readNextHeader()) {
	    String key = data.getKey();
	    size = data.getDataSize();
				
	    if (TRK_BACKUP_KEY.equals(key)) {
		byte[] buffer = new byte[size];
		data.readEntityData(buffer, 0, size);
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(is);
		zXoBkUpText = dis.readUTF();
	    } else if (CFG_BACKUP_KEY.equals(key)) {
		byte[] buffer = new byte[size];
		data.readEntityData(buffer, 0, size);
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(is);
		zXoBkUpText = dis.readUTF();
	     } else if (GPX_BACKUP_KEY.equals(key)) {
		byte[] buffer = new byte[size];
		data.readEntityData(buffer, 0, size);
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(is);
		zXoBkUpText = dis.readUTF();
	    } else if (POU_BACKUP_KEY.equals(key)) {
		byte[] buffer = new byte[size];
		data.readEntityData(buffer, 0, size);
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(is);
		zXoBkUpText = dis.readUTF();
	    } else {
		// add other groups of files here...
		data.skipEntityData();
	    }
	}
		
	FileOutputStream fos = new FileOutputStream(newState.getFileDescriptor());
	DataOutputStream dos = new DataOutputStream(fos);
	dos.writeUTF(zXoBkUpText);
		
	super.onRestore(data, appVersionCode, newState);
    }



    /** adds a path to a file or dir to the list of backedup items
     * 
     * @param fname - file name to backup
     */
    public void addToList(String fname) {
	paths.add(fname);
    }
    
    
    
    /**
     * returns a list of paths backed up
     * @return list with paths backed up
     */
    public ArrayList<String> getList() {
	return paths;
    }
    
    
    
    
    private static boolean matchFormat(File f) {
        if (f.getAbsolutePath().endsWith("cfg") || 
           f.getAbsolutePath().endsWith("pou") || 
           f.getAbsolutePath().endsWith("trk") ||
           f.getAbsolutePath().endsWith("gpx")) 
           return true;
        return false;
    }

}
