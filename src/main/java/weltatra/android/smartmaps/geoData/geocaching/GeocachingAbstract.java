/*
 * Base for geocaching records that load from and save to binary data streams.
 */
package weltatra.android.smartmaps.geoData.geocaching;

import java.io.DataInputStream;
import java.io.DataOutputStream;

abstract public class GeocachingAbstract {
	
	abstract public void readDataFromDis(DataInputStream dis);
	
	abstract public void saveDataToDos(DataOutputStream dos);
	
}
