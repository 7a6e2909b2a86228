package weltatra.android.smartmaps.guiding;

import android.location.Location;

import java.util.Vector;

import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.UtilsGeo;

/**
 * Guides along the plan points in their order. A point closer than
 * GuidingContent.walkedPointDistance counts as walked and the next one becomes the target.
 */
public class TrackGuide implements Guide {

	private Track track;
	private int index;
	private float azimuth;
	private float distance;

	public TrackGuide(Track planTrack) {
		this.track = planTrack;
		// ignore a change mark left from an earlier guide
		PlannerContent.konst = 1000;
	}

	/**
	 * Makes the given plan point (same instance or same id) the target; a point not in the plan
	 * is ignored.
	 */
	public void changeGuideTo(Waypoint waypoint) {
		Vector<Waypoint> wpts = track.getWaypoints();
		int i = wpts.indexOf(waypoint);
		for (int j = 0; i == -1 && j < wpts.size(); j++)
			if (wpts.get(j).id == waypoint.id)
				i = j;
		if (i == -1)
			return;
		index = i;
		if (A.getGuidingContent().getGuide() == this)
			A.getGuidingContent().onLocationChanged(A.getLocationState().getLocation());
	}

	@Override
	public float getAzimuthToTaget() {
		return azimuth;
	}

	@Override
	public float getDistanceToTarget() {
		return distance;
	}

	@Override
	public String getMessage() {
		return (index + 1) + "/" + track.getWaypoints().size();
	}

	@Override
	public String getToName() {
		Waypoint target = getActualTarget();
		return target == null ? "" : target.getName();
	}

	@Override
	public Waypoint getActualTarget() {
		Vector<Waypoint> wpts = track.getWaypoints();
		if (wpts.size() == 0)
			return null;
		return wpts.get(Math.min(index, wpts.size() - 1));
	}

	@Override
	public void actualizeState(Location at) {
		// PlannerContent.deleteItem sets konst to the target's new index after an earlier point was
		// deleted (999: the target itself was deleted, so the same index now holds the next point).
		if (PlannerContent.konst < 999)
			index = PlannerContent.konst;
		PlannerContent.konst = 1000;

		Vector<Waypoint> wpts = track.getWaypoints();
		if (index >= wpts.size())
			index = wpts.size() - 1;
		if (index < 0) {
			index = 0;
			return;
		}

		compute(at, wpts.get(index));
		if (distance < GuidingContent.walkedPointDistance && index < wpts.size() - 1) {
			index++;
			compute(at, wpts.get(index));
		}
	}

	private void compute(Location at, Waypoint target) {
		azimuth = at.bearingTo(target.getLocation());
		distance = UtilsGeo.distanceBetweenF(at, target.getLocation());
	}
}
