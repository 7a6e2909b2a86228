/*
 * Base for route parts shown in lists, such as RouteCrossing. The constructor stores the route and
 * runs the subclass's parseData; display name and description are built on first request and
 * cached; images are resolved through the route from resource ids; getDataInfo bundles all of
 * these with the unique id.
 */
package weltatra.android.smartmaps.geoData.route;

import android.graphics.drawable.Drawable;

import weltatra.android.smartmaps.gui.extensions.DataInfo;

import org.xmlpull.v1.XmlPullParser;

public abstract class RouteElement {

	private String mDisplayName;
	private String mDisplayDescription;

	protected Route route;

	public RouteElement(Route route, XmlPullParser xpp) {
		this.route = route;
		// Runs before the subclass constructor body and its field initializers, so parseData sees
		// only fields set here.
		parseData(xpp);
	}

	public String getDisplayName() {
		// A null from createDisplayName is cached as "", so the create method runs at most once
		// per element.
		if (mDisplayName == null) {
			mDisplayName = createDisplayName();
			if (mDisplayName == null) {
				mDisplayName = "";
			}
		}
		return mDisplayName;
	}

	public String getDisplayDescription() {
		if (mDisplayDescription == null) {
			mDisplayDescription = createDisplayDescription();
			if (mDisplayDescription == null) {
				mDisplayDescription = "";
			}
		}
		return mDisplayDescription;
	}

	public Drawable getImagePrimary() {
		return route.getImage(getImagePrimaryInt());
	}

	public Drawable getImageSecondary() {
		return route.getImage(getImageSecondaryInt());
	}

	public DataInfo getDataInfo() {
		DataInfo data = new DataInfo(getDisplayName(), getDisplayDescription(), getImagePrimary());
		Drawable imageSecondary = getImageSecondary();
		if (imageSecondary != null) {
			data.setImageRight(imageSecondary);
		}
		// The id is passed as text so a selected item can be matched back to its element.
		data.additionalData = String.valueOf(getUniqueId());
		return data;
	}

	protected abstract void parseData(XmlPullParser xpp);

	protected abstract String createDisplayName();

	protected abstract String createDisplayDescription();

	protected abstract int getImagePrimaryInt();

	protected abstract int getImageSecondaryInt();

	public abstract int getUniqueId();

	public abstract void destroy();
}
