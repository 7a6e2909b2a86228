package weltatra.android.smartmaps.geoData;

/**
 * Callback invoked when a track is loaded
 */
public abstract class OnTrackLoaded {
	
	public abstract void onTrackLoaded(Track track);

}
