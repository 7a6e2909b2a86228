/*
 * Receives parser output: onStart with an import name that may be null, addRoute and addWaypoint
 * for each parsed item, then onStop.
 */
package weltatra.android.smartmaps.geoData;

/**
 * Handler for import function 
 */
public abstract class FileImportHandler {

	public abstract void addRoute(Route route);
	
	public abstract void addWaypoint(Waypoint wpt);
	
	public abstract void onStart(String url);
	
	public abstract void onStop();
	
}
