/*
 * Holds one sound cue: a distance, the sound file names for it, and a played flag that starts
 * false and is only ever set true.
 */
package weltatra.android.smartmaps.navigation;

import java.util.Arrays;

public class PlaceSound {
    protected double distance;
    protected boolean played;
    private String[] soundsId;

    public PlaceSound(double dist, String[] filenames) {
	distance = dist;
	soundsId = filenames;
	played = false;
    }
    
    public void setPlayed() {
	played = true;
    }
    
    public String[] getSounds(){
    	return soundsId;
    }

    @Override
    public String toString() {
	return "PlaceSound [dist:" + distance + ", played:" + played + ", sounds:" + Arrays.toString(soundsId) + "]";
    }
}
