package weltatra.android.smartmaps;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import weltatra.android.smartmaps.utils.FileSystem;

/**
 * File backup agent, includes cfg, pou, trk and gpx files into the
 * Android backup service. The files lie in the folders of the data root,
 * outside the application's own folder, so each is one entity keyed by its
 * path below the root ("config/smartmaps.cfg") and restored to that path.
 */
public class MyFileBackupAgent extends BackupAgent {

    // synchronization object
    static final Object sDataLock = new Object();

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
	    ParcelFileDescriptor newState) throws IOException {
	synchronized (sDataLock) {
	    File[] dirs = new File(FileSystem.getRoot()).listFiles();
	    if (dirs == null)
		return;
	    for (File f : dirs) {
		if (f.isDirectory()) {
		    File[] files = f.listFiles();
		    if (files == null)
			continue;
		    for (File f2 : files)
			if (f2.isFile() && matchFormat(f2)) {
			    byte[] bytes = FileSystem.loadBytes(f2);
			    data.writeEntityHeader(f.getName() + "/" + f2.getName(), bytes.length);
			    data.writeEntityData(bytes, bytes.length);
			}
		}
	    }
	}
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, 
	    ParcelFileDescriptor newState) throws IOException {
	synchronized (sDataLock) {
	    while (data.readNextHeader()) {
		byte[] buffer = new byte[data.getDataSize()];
		data.readEntityData(buffer, 0, buffer.length);
		FileSystem.saveBytesInstant(FileSystem.getRoot() + data.getKey(), buffer, false);
	    }
	}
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
