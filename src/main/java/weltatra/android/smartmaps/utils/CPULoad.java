/*
 * Reports whether memory is low. getMemory resets memoryOk to true, so an earlier false does not
 * stick, and readMemory then returns false when the native heap's free size is under 2000 bytes.
 */
package weltatra.android.smartmaps.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.widget.Toast;

public class CPULoad extends Application {
	
    private static CPULoad instance;
    
    long total = 0, idle = 0;
    float usage = 0, availableMegs = 0;
    boolean memoryOk = true;

    public static Context getContext() {
        return instance;
    }
    
    public boolean getMemory(Context context) {
    	memoryOk = true;
    	return readMemory(context);
    }
    
    private boolean readMemory(Context context) {
		
    	Debug.MemoryInfo myproc = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(myproc);
    	
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    	ActivityManager aM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	aM.getMemoryInfo(mi);
    	
    	// new Handler() binds to the calling thread's Looper, so this must be called on a thread
    	// that has one, such as the main thread; the toast shown here is cancelled one second
    	// later.
    	final Toast aToast = Toast.makeText(context, "asdasf", Toast.LENGTH_SHORT);
    	aToast.show();
        new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
        	   aToast.cancel();
           }
        }, 1000);
    	
    	long myUsedMemory = Debug.getNativeHeapFreeSize();
    	
		if (myUsedMemory < 2000) {
			memoryOk = false;
		}
		
    	return memoryOk;
    }
}
