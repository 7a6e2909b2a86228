/*
 * A map view that hosts one of two background canvases, a simple one or a double-sized one chosen
 * by MapScreenViewSettings, and turns touch, key and orientation events into pans, zooms,
 * rotations and item selections. A touch passes from onTouchEvent to onTouchEventP, which handles
 * pinch zoom itself and hands single-finger events to the GestureDetector and MapGestureHandler.
 * From there it reaches moveMapContent, selectNearestGeoData or the tap handlers. Rotation,
 * course, pseudo-3D and centre-shift state lives in static MapScreenViewSettings fields and
 * preferences that the enable methods update. The shared map content, item manager and rotator are
 * reached through A.
 */
package weltatra.android.smartmaps.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import weltatra.android.smartmaps.LocatorSystemTopPanel;
import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.geoData.GeoData;
import weltatra.android.smartmaps.geoData.Track;
import weltatra.android.smartmaps.geoData.Waypoint;
import weltatra.android.smartmaps.geoData.WaypointUtils;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.gui.extensions.DataInfo;
import weltatra.android.smartmaps.gui.extensions.IconedListAdapter;
import weltatra.android.smartmaps.gui.extensions.UtilsGUI;
import weltatra.android.smartmaps.hardware.sensors.OrientationListener;
import weltatra.android.smartmaps.maps.background.AbstractMapScreenBackground;
import weltatra.android.smartmaps.maps.background.ComplexMapScreenBackground;
import weltatra.android.smartmaps.maps.background.SimpleMapScreenBackground;
import weltatra.android.smartmaps.maps.mapItems.MyPositionMapItem;
import weltatra.android.smartmaps.poi.PoiCategory;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsPS;
import weltatra.android.smartmaps.utils.WrapEclair;

public class MapScreenView extends RelativeLayout implements OrientationListener {

	protected static final String ACTIVITY_SERVICE = null;
	private static final String TAG = "MapScreenView";

	/**
	 * Rotation offsets in degrees read from preferences. MIN_VALUE means they are not loaded yet,
	 * so onOrientationChangedPrivate reads them on its first call and again after
	 * clearRotateModifiers.
	 */
	private static int mRotateModifierPortrait = Integer.MIN_VALUE;
	private static int mRotateModifierLandscape = Integer.MIN_VALUE;

	public MapScreenInterface mapInterface;
	protected MapContent mapContent;
	public static int visibleRoutePoints;
	public static int visiblePoiItems;

	protected Context context;
	private GestureDetector gestureDetector;
	protected CustomActivity customActivity;
	/**
	 * Time in milliseconds of the last selection of one or more items, set by afterSelectionEvent.
	 */
	protected long lastSelect;
	// flow
	private float lastDX, lastDY;
	/**
	 * Identifies the running fling thread; flowRunnable keeps looping only while this field holds
	 * its own thread, so setting it to null or to a new thread stops the old fling.
	 */
	private Thread flowMoveThread;
	// Multi touch
	private boolean multiTouchMove;
	/**
	 * Pointer distance at the last applied pinch zoom step, or -1 when no pinch is active; each
	 * new distance divided by it gives the zoom scale.
	 */
	private float multiTouchOldDistance;

	/**
	 * Both backgrounds are created lazily by their getters, reused when the mode switches back,
	 * and destroyed in destroyContent.
	 */
	private AbstractMapScreenBackground mSimpleBackground;
	private AbstractMapScreenBackground mComplexBackground;

	public MapScreenView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public MapScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	private void initialize() {
		// The hosting Context must implement MapScreenInterface, otherwise construction fails with
		// a ClassCastException.
		this.mapInterface = (MapScreenInterface) context;
		mapContent = A.getMapContent();
		if (mapContent != null)
			mapContent.registerParent(this);
		setMapScreenBackground();
		// The detector forwards single-finger gestures (scroll, fling, taps, long press) to
		// MapGestureHandler.
		gestureDetector = new GestureDetector(context, new MapGestureHandler());
	}

	/**
	 * Called again by each rotation, pseudo-3D and centre-shift toggle below, so the single child
	 * view always matches the current canvas setting.
	 */
	public void setMapScreenBackground() {
		if (MapScreenViewSettings.isCanvasDoubleSized())
			setMapScreenBackgroundComplex();
		else
			setMapScreenBackgroundSimple();
	}

	/**
	 * postInvalidate allows calls from non-UI threads; only the background that is active is
	 * invalidated along with this view.
	 */
	protected void redraw() {
		postInvalidate();
		if (MapScreenViewSettings.isCanvasDoubleSized()) {
			getMapScreenBackgroundComplex().postInvalidate();
		} else {
			getMapScreenBackgroundSimple().postInvalidate();
		}
	}

	private void setMapScreenBackgroundSimple() {
		// The child is swapped only when there is none or the single child is the other
		// background; if the right background is already attached, nothing is removed or re-added.
		if ((getChildCount() == 0)
				|| (getChildCount() == 1 && getChildAt(0) != getMapScreenBackgroundSimple())) {
			removeAllViews();
			addView(getMapScreenBackgroundSimple());
		}
	}

	private void setMapScreenBackgroundComplex() {
		if ((getChildCount() == 0)
				|| (getChildCount() == 1 && getChildAt(0) != getMapScreenBackgroundComplex())) {
			removeAllViews();
			addView(getMapScreenBackgroundComplex());
		}
	}

	protected AbstractMapScreenBackground getMapScreenBackgroundSimple() {
		if (mSimpleBackground == null)
			mSimpleBackground = new SimpleMapScreenBackground(context);
		return mSimpleBackground;
	}

	protected AbstractMapScreenBackground getMapScreenBackgroundComplex() {
		if (mComplexBackground == null)
			mComplexBackground = new ComplexMapScreenBackground(context);
		return mComplexBackground;
	}

	/**
	 * mapContent must be non-null here, since unregisterParent is called on it unconditionally.
	 */
	public void destroyContent() {
		if (mSimpleBackground != null)
			mSimpleBackground.destroy();
		if (mComplexBackground != null)
			mComplexBackground.destroy();

		mapContent.unregisterParent();
	}

	/**
	 * Reapplies the saved preferences; rotation, course and pseudo-3D are only switched on here,
	 * never off, while centre shift is set to match its preference either way.
	 */
	public void onResume(Activity context) {
		if (Settings.getPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", false))
			enableScreenRotate(true);
		if (Settings.getPrefBoolean("KEY_B_MAP_SHOW_COURSE_ENABLED", true))
			enablePositionOrientation(true);
		if (MapScreenViewSettings.getPseudo3DAngle() != 0)
			enableScreenPseudo3d(true, MapScreenViewSettings.getPseudo3DAngle());
		if (Settings.getPrefBoolean("KEY_B_MAP_SHIFT_CENTER_ENABLED", false))
			enableMapShiftCenter(true);
		else
			enableMapShiftCenter(false);
	}

	/**
	 * Course display and screen rotation share one rotator listener registration, so the listener
	 * is removed and the angle reset to 0 only when screen rotation is also off.
	 */
	public void enablePositionOrientation(boolean positionOrientationEnabled) {
		Settings.setPrefBoolean("KEY_B_MAP_SHOW_COURSE_ENABLED", positionOrientationEnabled);
		if (positionOrientationEnabled) {
			A.getRotator().addListener(this);
			MapScreenViewSettings.positionOrientationEnabled = true;
		} else {
			if (!MapScreenViewSettings.screenRotateEnable) {
				A.getRotator().removeListener(this);
				MapScreenViewSettings.rotateDegree = 0f;
			}
			MapScreenViewSettings.positionOrientationEnabled = false;
		}
		invalidate();
	}

	/**
	 * Mirrors enablePositionOrientation: the listener is dropped and the angle reset only if
	 * course display is off too. The same value is also stored under VALUE_AERO_ROTATION.
	 */
	public void enableScreenRotate(boolean screenRotateEnable) {
		Settings.setPrefBoolean("KEY_B_MAP_ROTATION_ENABLED", screenRotateEnable);
		Settings.setPrefBoolean("VALUE_AERO_ROTATION", screenRotateEnable);
		if (screenRotateEnable) {
			A.getRotator().addListener(this);
			MapScreenViewSettings.screenRotateEnable = true;
		} else {
			if (!MapScreenViewSettings.positionOrientationEnabled) {
				A.getRotator().removeListener(this);
				MapScreenViewSettings.rotateDegree = 0f;
			}
			MapScreenViewSettings.screenRotateEnable = false;
		}
		setMapScreenBackground();
		A.getMapItemManager().disableInitializeState();
		invalidate();
	}

	/**
	 * While a sensor-driven mode is on, hand rotation detaches the sensor listener so the pinch
	 * twist alone sets the angle; turning it off reattaches the listener, and the angle resets to
	 * 0 unless screen rotation is on.
	 */
	public void enableRotateByHand(boolean enable) {
		MapScreenViewSettings.screenRotateByHandEnabled = enable;
		if (MapScreenViewSettings.screenRotateEnable
				|| MapScreenViewSettings.positionOrientationEnabled) {
			if (enable) {
				A.getRotator().removeListener(this);
			} else
				A.getRotator().addListener(this);
		}
		if (!enable && !MapScreenViewSettings.screenRotateEnable) {
			MapScreenViewSettings.rotateDegree = 0f;
		}
		setMapScreenBackground();
		A.getMapItemManager().disableInitializeState();
		invalidate();
	}

	/**
	 * Negative angles are clamped, so enableScreenPseudo3d(true, -10) stores 0.
	 */
	public void enableScreenPseudo3d(boolean enabled, float angle) {
		MapScreenViewSettings.screenPseudo3dEnable = enabled;
		MapScreenViewSettings.pseudo3DAngle = angle;
		if (MapScreenViewSettings.pseudo3DAngle < 0) {
			MapScreenViewSettings.pseudo3DAngle = 0;
		}
		setMapScreenBackground();
		invalidate();
	}

	public void enableMapShiftCenter(boolean mapCenterShift) {
		MapScreenViewSettings.mapCenterShift = mapCenterShift;
		setMapScreenBackground();
		invalidate();
	}

	/**
	 * The D-pad always pans; volume keys zoom only when the hardware zoom preference is on.
	 * Unhandled keys and exceptions return false so the system handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (Settings.getPrefBoolean("KEY_B_MAIN_ZOOM_HW_BUTTONS_ENABLE", false)) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					doKeyMapMove(getMoveValue(event) * 1, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					doKeyMapMove(getMoveValue(event) * -1, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					doKeyMapMove(0, getMoveValue(event) * 1);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					doKeyMapMove(0, getMoveValue(event) * -1);
					return true;
				case KeyEvent.KEYCODE_VOLUME_UP:
					A.getMapContent().zoomIn();
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					A.getMapContent().zoomOut();
					return true;
				}
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					doKeyMapMove(getMoveValue(event) * 1, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					doKeyMapMove(getMoveValue(event) * -1, 0);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					doKeyMapMove(0, getMoveValue(event) * 1);
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
					doKeyMapMove(0, getMoveValue(event) * -1);
					return true;
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "onKeyDown(" + keyCode + ", " + event + ")", e);
		}
		return false;
	}

	/**
	 * The step grows with key repeat: (repeatCount + 2) * 0.25 * PAN_PIXELS, capped at 10 *
	 * PAN_PIXELS. A first press moves half of PAN_PIXELS, repeat 2 a full PAN_PIXELS, and repeat
	 * 38 reaches the cap.
	 */
	private int getMoveValue(KeyEvent event) {
		int moveStep = (int) ((event.getRepeatCount() + 2) * 0.25f * MapLayer.PAN_PIXELS);
		return Math.min(MapLayer.PAN_PIXELS * 10, moveStep);
	}

	private void doKeyMapMove(float dx, float dy) {
		moveMapContent(true, dx, dy);
		invalidate();
	}

	/**
	 * Reused by every rotatePoint call, so the returned point is overwritten by the next call and
	 * callers must read it at once.
	 */
	private PointF rotatedPoint = new PointF();

	/**
	 * Turns a screen drag vector into the rotated map frame while keeping its length. It takes the
	 * vector's compass angle (atan2 + 90, so up is 0), subtracts 360 - rotateDegree, wraps to
	 * 0..360 and rebuilds x = sin * length, y = -cos * length. With rotateDegree 90, a drag of
	 * (10, 0) has angle 90, which becomes 180, so the result is (0, 10).
	 */
	private PointF rotatePoint(float x, float y) {
		if (MapScreenViewSettings.screenRotateEnable
				|| MapScreenViewSettings.screenRotateByHandEnabled) {
			double angle = (Math.atan2(y, x)) * (180f / (float) Math.PI) + 90;
			double actualRotate = 360f - MapScreenViewSettings.rotateDegree;
			angle -= actualRotate;
			if (angle < 0)
				angle += 360;
			if (angle > 360)
				angle -= 360;
			angle = angle / (180f / (float) Math.PI);
			double c = Math.sqrt(x * x + y * y);
			rotatedPoint.x = (float) (Math.sin(angle) * c);
			rotatedPoint.y = (float) (-1d * Math.cos(angle) * c);
		} else {
			rotatedPoint.x = x;
			rotatedPoint.y = y;
		}
		return rotatedPoint;
	}

	/**
	 * For file-based layers the move is refused, and the bottom line cleared, when
	 * isPointInActualMap rejects the delta. Otherwise it returns the items at the new centre and
	 * shows one item's name (HTML stripped), a "points: n" count, or nothing. It returns null when
	 * the move is refused or fails.
	 */
	public ArrayList<GeoData> moveMapContent(boolean userAction, float dx, float dy) {
		try {
			MapLayer actualMapLayer = mapContent.getActualMapLayer();
			boolean isPointInLayer = true;
			if (actualMapLayer instanceof FileMapLayer) {
				isPointInLayer = ((FileMapLayer) A.getMapContent().getActualMapLayer())
						.isPointInActualMap(dx, dy);
			}

			if (isPointInLayer) {
				ArrayList<GeoData> points = moveMapContentPrivate(userAction, dx, dy);

				LocatorSystemTopPanel.setLastBottomLine(points.size() == 1 ? Html.fromHtml(
						points.get(0).getName()).toString()
						: (points.size() > 0 ? Loc.get(R.string.points) + ": " + points.size()
								: null));

				if (A.getMain() != null)
					A.getMain().locatorTopPanelRefreshLocation(
							A.getLocationState().getLocation());
				return points;
			} else {
				LocatorSystemTopPanel.setLastBottomLine(null);
			}
		} catch (Exception e) {
			Logger.e(TAG, "moveMapContent(" + dx + ", " + dy + ")");
		}
		return null;
	}

	/**
	 * A user pan turns centering on location off: disableCentering if the map was centred,
	 * disableCenteringForce otherwise. Programmatic moves (userAction false) leave centering
	 * alone. The items at the centre are returned even when there is no layer.
	 */
	public ArrayList<GeoData> moveMapContentPrivate(boolean userAction, float dx, float dy) {

		if (mapContent.getActualMapLayer() != null) {
			if (userAction && mapContent.mapCenteredToActualLocation) { // user has control
				mapContent.mapCenteredToActualLocation = false;
				A.getMapContent().disableCentering();
			} else if (userAction) { // user move with map in non-show location mode
				A.getMapContent().disableCenteringForce();
			}

			// x and y are copied into locals at once because rotatePoint returns its shared point.
			PointF rotate = rotatePoint(dx, dy);
			float ddx = rotate.x;
			float ddy = rotate.y;

			// The map moves in map units (pixels divided by MAP_SCALE_MULTIPLE), while items pan
			// by the negated pixel delta. With a scale of 2 and a rotated delta of (10, 0),
			// moveMap gets 5 and panItem gets -10.
			dx = ddx / MapContentZoom.MAP_SCALE_MULTIPLE;
			dy = ddy / MapContentZoom.MAP_SCALE_MULTIPLE;

			ddx = dx * -1 * MapContentZoom.MAP_SCALE_MULTIPLE;
			ddy = dy * -1 * MapContentZoom.MAP_SCALE_MULTIPLE;

			A.getMapItemManager().panItem(ddx, ddy);

			// A zero delta does not move the map or record a new last centre.
			if (dx != 0 || dy != 0) {
				mapContent.moveMap(dx, dy);
				mapContent.setLastCenterAfterMove();
			}
		}
		return selectNearestAtCenter();
	}

	/**
	 * Integer division picks the centre pixel, for example 360 for a width of 721; the search uses
	 * a 1 dp margin.
	 */
	public ArrayList<GeoData> selectNearestAtCenter() {
		return selectNearest(getWidth() / 2, getHeight() / 2, 1f);
	}

	/**
	 * Screen coordinates are mapped into the double-sized canvas first when it is in use, because
	 * items are located in canvas coordinates.
	 */
	private ArrayList<GeoData> selectNearest(float x, float y, float marginDp) {
		PointF pointF = transformToComplex(x, y);

		return A.getMapItemManager().getItemsAt(pointF.x, pointF.y, marginDp);
	}

	/**
	 * A tap on the my-position icon first searches exactly at the screen centre. If that finds
	 * nothing, the search falls back to the tap point with the wider margin.
	 */
	private void selectNearestGeoData(PointF pointF, float margin) {
		PointF tapPoint = isScreenCenterTap(pointF.x, pointF.y);
		ArrayList<GeoData> points = null;
		if (tapPoint != null)
			points = selectNearest(tapPoint.x, tapPoint.y, 1f);
		if (points == null || points.size() == 0)
			points = selectNearest(pointF.x, pointF.y, margin);
		afterSelectionEvent(points, pointF);
	}

	/**
	 * Returns a new centre point when the event lies strictly inside the box of the centre icon's
	 * width and height around the view centre, and null otherwise.
	 */
	public PointF isScreenCenterTap(float eventX, float eventY) {
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;
		if (eventX > centerX - MyPositionMapItem.getCenterImageWidth() / 2
				&& eventX < centerX + MyPositionMapItem.getCenterImageWidth() / 2
				&& eventY > centerY - MyPositionMapItem.getCenterImageHeight() / 2
				&& eventY < centerY + MyPositionMapItem.getCenterImageHeight() / 2) {
			return new PointF(centerX, centerY);
		}
		return null;
	}

	// //////////////////
	// ORIENTATION
	// //////////////////

	public static void clearRotateModifiers() {
		// Resetting to the sentinel makes the next orientation update reload both offsets from
		// preferences.
		mRotateModifierPortrait = Integer.MIN_VALUE;
		mRotateModifierLandscape = Integer.MIN_VALUE;
	}

	/**
	 * While the map is centering, navigation is active and snapped to the route, the route bearing
	 * at the nearest point replaces the sensor azimuth and is also written back to the rotator.
	 * Pinch twists call this too, with the twist angle. A.getMain() must be non-null.
	 */
	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		if (Math.abs(MapScreenViewSettings.rotateDegree - azimuth) >= 0) {
			if (A.getMapContent().isMapCentering()
					&& A.getNavigationContent().isNavigating()
					&& A.getNavigationContent().getNavigator().isSnappedToRoute()) {
				A.getRotator().mLastAzimuth = A
						.getNavigationContent().getNavigator().getNearestPointOnRoute()
						.getBearing();

				onOrientationChangedPrivate(A.getNavigationContent()
						.getNavigator().getNearestPointOnRoute().getBearing(), pitch, roll);
			} else {
				onOrientationChangedPrivate(azimuth, pitch, roll);
			}
			A.getMain().locatorTopPanelRefreshAzimuth(null);
		}
	}

	public void onOrientationChangedPrivate(float azimuth, float pitch, float roll) {

		if (mRotateModifierPortrait == Integer.MIN_VALUE
				|| mRotateModifierLandscape == Integer.MIN_VALUE) {
			// Preferences are stored as strings; the default "0" means no offset.
			mRotateModifierPortrait = Utils.parseInt(Settings.getPrefString(
					"KEY_S_MAP_ROTATE_ANGLE_PORTRAIT", "0"));
			mRotateModifierLandscape = Utils.parseInt(Settings.getPrefString(
					"KEY_S_MAP_ROTATE_ANGLE_LANDSCAPE", "0"));
		}

		// Updates and repaints only when the stored angle and the incoming azimuth differ by more
		// than 0.5 degree.
		if (Math.abs(MapScreenViewSettings.rotateDegree - azimuth) > 0.5) {
			MapScreenViewSettings.rotateDegree = azimuth;

			// The offset is added after storing the azimuth: azimuth 10 with a landscape offset of
			// 90 gives rotateDegree 100.
			boolean isLandscapeMode = Const.SCREEN_WIDTH > Const.SCREEN_HEIGHT;
			if (isLandscapeMode)
				MapScreenViewSettings.rotateDegree += mRotateModifierLandscape;
			else
				MapScreenViewSettings.rotateDegree += mRotateModifierPortrait;

			A.getMapContent().repaint();
		}
	}

	/**
	 * With no items, only the view is redrawn. One item opens directly. Several items open a list
	 * dialog of names and icons whose chosen entry goes to doSelection with the same tap point.
	 * The dialog is shown only if the current activity is not finishing.
	 */
	private void afterSelectionEvent(final ArrayList<GeoData> points2, final PointF tapPointF) {
		if (points2 == null || points2.size() == 0) {
			// nothing selected
		} else if (points2.size() == 1) {
			lastSelect = System.currentTimeMillis();
			doSelection(tapPointF, points2.get(0));
		} else if (points2.size() > 1) {
			lastSelect = System.currentTimeMillis();

			ArrayList<DataInfo> items = new ArrayList<DataInfo>();
			for (int i = 0; i < points2.size(); i++)
				items.add(new DataInfo(points2.get(i).getName(), null, getGeoDataIcon(points2
						.get(i))));
			IconedListAdapter dataAdapter = new IconedListAdapter(A.getMain(), items, null,
					true);
			Activity currentActivity = Settings.getCurrentActivity();
			final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
					.setPositiveButton(Loc.get(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.setCustomTitle(
							UtilsGUI.getCustomTitle(currentActivity, R.drawable.ic_poi,
									Loc.get(R.string.selected_items), false))
					.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSelection(tapPointF, points2.get(which));
						}
					}).create();
			// Touching outside the dialog dismisses it without a selection.
			dialog.setCanceledOnTouchOutside(true);
			if (!currentActivity.isFinishing()) {
				dialog.show();
			}
		}
		invalidate();
	}

	/**
	 * After the gesture is handled, auto-centering is re-armed: lastAction is stamped and
	 * startHoldCenter runs only when hardware GPS is on and no centering thread exists. The
	 * navigation/aero branch also requires that centering is enabled. The speed branch applies
	 * outside navigation and aero mode, when speed reaches the limit and the autocenter preference
	 * is on.
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		boolean handled = onTouchEventP(event);
		if ((A.getNavigationContent().isNavigating() && Settings.getPrefBoolean(
				"KEY_B_NAVIGATION_MODE_AUTOCENTER", true))
				|| ((Settings.getPrefBoolean("VALUE_AERO_MODE", false) && Settings
						.getPrefBoolean("VALUE_AERO_AUTOCENTER", false)))) {
			mapContent.lastAction = System.currentTimeMillis();
			if (A.getLocationState().isActuallyHardwareGpsOn()
					&& A.getMapContent().isMapCentering()
					&& mapContent.centeringThread == null) { // center if centering is possible
				mapContent.startHoldCenter();
			}
		} else if (Utils.parseFloat(Utils.formatSpeed(A.getLocationState().getLocation()
				.getSpeed(), true)) >= Utils.parseFloat(Settings.getPrefString(
				"KEY_B_MAP_AUTOCENTER_SPEED_LIMIT", "5"))
				&& !Settings.getPrefBoolean("VALUE_AERO_MODE", false)
				&& !A.getNavigationContent().isNavigating()
				&& Settings.getPrefBoolean("KEY_B_MAP_AUTOCENTER", false)) {
			mapContent.lastAction = System.currentTimeMillis();
			if (A.getLocationState().isActuallyHardwareGpsOn()
					&& mapContent.centeringThread == null) { // center if centering is possible
				mapContent.startHoldCenter();
			}
		}
		invalidate();
		return handled;
	}

	/**
	 * ACTION_DOWN cancels any fling. ACTION_POINTER_DOWN (0x5) starts a pinch and records the
	 * pointer distance. ACTION_POINTER_UP (0x6) ends it and finalizes the quick zoom. A move with
	 * one pointer while the pinch flag is still set also ends the pinch and goes to the gesture
	 * detector.
	 */
	private boolean onTouchEventP(MotionEvent event) {
		mapInterface.beforeOnTouchProcess(event);
		final float x = event.getX();
		final float y = event.getY();
		if (MapScreenViewSettings.isCanvasDoubleSized()) {
			final PointF transformed = getMapScreenBackgroundComplex().getMapTransform()
					.transformPointInverse(new PointF(x, y));
		}

		// Masking drops the pointer index bits, so pointer-down and pointer-up for any finger
		// compare equal to 5 and 6.
		int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;

		// stop fly at press
		if (actionMasked == MotionEvent.ACTION_DOWN) {
			flowMoveThread = null;
		} else if (actionMasked == 2
				&& (event.getPointerCount() < 2 && multiTouchMove)) {
			// ŠPINAVY HACK !!! nesmí se hýbat ze zoomem a jednoduchým tahem
			// najednou
			multiTouchMove = false;
			multiTouchOldDistance = -1;
			A.getMapContent().getActualMapContentZoom().finalizeQuickZoom();
			return gestureDetector.onTouchEvent(event);
		} else if (Utils.isAndroid201OrMore() && actionMasked == 0x5) {
			multiTouchMove = true;
			float[] data = WrapEclair.motionEventHandle(event);
			multiTouchOldDistance = data[3];
		} else if (Utils.isAndroid201OrMore() && actionMasked == 0x6) {
			multiTouchMove = false;
			multiTouchOldDistance = -1;
			A.getMapContent().getActualMapContentZoom().finalizeQuickZoom();
		}

		if (multiTouchMove) {
			if (Utils.isAndroid201OrMore() && actionMasked == 0x2) {
				// data: dx, dy, rotation, distance between pointers
				float[] data = WrapEclair.motionEventHandle(event);

				// An all-zero result carries no movement and is consumed without effect.
				if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0)
					return true;

				// Unless simple multi-touch is set, the pinch also pans (not counted as a user
				// action, so centering stays) and rotates by the twist. A twist beyond 20 degrees
				// switches to hand rotation first, so the sensor no longer overrides it.
				if (!SettingValues.MAP_SIMPLE_MULTI_TOUCH) {
					moveMapContent(false, data[0], data[1]);
					float rotate = data[2];

					if (Math.abs(rotate) > 20f
							&& !MapScreenViewSettings.screenRotateByHandEnabled)
						enableRotateByHand(true);
					onOrientationChanged(rotate, 0f, 0f);
				}
				// Going from 200 to 220 pixels gives a scale of 1.1. The zoom applies and the
				// reference distance moves only when the scale differs from 1 by more than 1%, so
				// smaller changes add up until they pass that threshold.
				float scale = data[3] / multiTouchOldDistance;
				if (!A.getMain().ibZoomIn.isHorizontalFadingEdgeEnabled()
						&& !MapContentZoom.isZoomLock())
					MapContentZoom.lockZoom(true);
				// Zoom is unlocked again when layer lock is off and the scale multiple is below
				// its default.
				if (MapContentZoom.isZoomLock()
						&& !Settings.getPrefBoolean("KEY_B_MAP_LAYER_LOCK", false)
						&& MapContentZoom.MAP_SCALE_MULTIPLE < MapContentZoom.MAP_SCALE_MULTIPLE_DEFAULT) {
					MapContentZoom.lockZoom(false);
				}
				if (Math.abs(1f - scale) > 0.01) {
					A.getMapContent().getActualMapContentZoom().quickZoom(scale);
					multiTouchOldDistance = data[3];
				}
			}
			return true;
		} else
			return gestureDetector.onTouchEvent(event);
	}

	private class MapGestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here lets the view keep receiving the rest of the gesture; it also
			// stops a running fling.
			flowMoveThread = null;
			return true;
		}

		@Override
		public void onShowPress(MotionEvent ev) {
		}

		/**
		 * Ignored during a pinch; the point is mapped into canvas coordinates before converting it
		 * to a geographic location.
		 */
		@Override
		public void onLongPress(MotionEvent ev) {
			try {
				if (multiTouchMove)
					return;
				PointF point = new PointF(ev.getX(), ev.getY());
				PointF actPoint = getEventPoint(ev);
				onMapTapLong(
						point,
						mapContent.getActualMapLayer().convertScreenToGeo(actPoint.x, actPoint.y));
			} catch (Exception e) {
				Logger.e(TAG, "onLongPress(" + ev + ")", e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolling counts as a user action, so it turns off centering on the current
			// location.
			moveMapContent(true, distanceX, distanceY);
			return true;
		}

		/**
		 * Velocity in pixels per second divided by -50 gives the first per-step delta, so 1000
		 * becomes -20. The new thread replaces the field, which stops any earlier fling.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			lastDX = (velocityX / -50f);
			lastDY = (velocityY / -50f);
			flowMoveThread = new Thread(flowRunnable);
			flowMoveThread.start();
			return true;
		}

		/**
		 * Taps are handled in onSingleTapConfirmed, which comes only after the double-tap timeout,
		 * so a double tap does not also select.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			PointF point = new PointF(e.getX(), e.getY());
			// Tap selection uses a margin of twice PAN_PIXELS, wider than the 1 dp used at the
			// centre.
			selectNearestGeoData(point, MapLayer.PAN_PIXELS * 2);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			PointF point = new PointF(ev.getX(), ev.getY());
			PointF actPoint = getEventPoint(ev);
			onMapTapDouble(point,
					mapContent.getActualMapLayer().convertScreenToGeo(actPoint.x, actPoint.y));
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}

	private PointF getEventPoint(MotionEvent ev) {

		return transformToComplex(ev.getX(), ev.getY());
	}

	/**
	 * The inverse transform maps screen points into the double-sized canvas, and transformToSimple
	 * maps back. Both return a new copy of the point when the canvas is not double-sized.
	 */
	public PointF transformToComplex(float x, float y) {
		if (MapScreenViewSettings.isCanvasDoubleSized()) {
			final PointF transformed = getMapScreenBackgroundComplex().getMapTransform()
					.transformPointInverse(new PointF(x, y));

			return transformed;
		} else
			return new PointF(x, y);
	}

	public PointF transformToSimple(float x, float y) {
		if (MapScreenViewSettings.isCanvasDoubleSized()) {
			final PointF transformed = getMapScreenBackgroundComplex().getMapTransform()
					.transformPoint(new PointF(x, y));

			return transformed;
		} else
			return new PointF(x, y);
	}

	/**
	 * Only a long press on the centre icon acts, opening dialog 0, and only when
	 * isLicencedToInfoBox is false.
	 */
	public void onMapTapLong(PointF point, Location location) {
		if (!UtilsPS.isLicencedToInfoBox()) {
			PointF tapPoint = isScreenCenterTap(point.x, point.y);
			if (tapPoint != null) {
				A.getMain().showDialog(0);
			}
		}
	}

	/**
	 * The preference selects the action: "1" toggles the top panel, "2" (default) the bottom
	 * panel, "3" both, and "0" or any other value does nothing.
	 */
	public void onMapTapDouble(PointF point, Location location) {
		String doublePressAction = Settings.getPrefString(
				"KEY_S_MAP_DOUBLE_CLICK_ACTION_ENABLED2", "2");
		if (doublePressAction.equals("0")) {
			// no action
		} else if (doublePressAction.equals("1")) {
			A.getMain().locatorTopPanelToggleVisibility();
		} else if (doublePressAction.equals("2")) {
			A.getMain().toggleBottomPanelVisibility();
		} else if (doublePressAction.equals("3")) {
			A.getMain().locatorBothPanelToggleVisibility();
		}
	}

	/**
	 * Only waypoints open a menu. A waypoint with a non-null object must belong to a PoiCategory,
	 * and the menu shows the waypoint that category returns for it.
	 */
	public void doSelection(PointF tapPoint, GeoData geodata) {
		if (geodata instanceof Waypoint) {
			Waypoint geocachingData = (Waypoint) geodata;
			if(geocachingData.object != null){
				Waypoint mainWaypoint = ((PoiCategory) geocachingData.object).getWaypoint(geocachingData);
				WaypointUtils.showWaypointMenu(mainWaypoint, A.getMain());
			} else 
				WaypointUtils.showWaypointMenu(geocachingData, A.getMain());
		}
	}

	/**
	 * Icons for the multi-selection list: tracks get an empty image and other types get null.
	 */
	public Bitmap getGeoDataIcon(GeoData data) {
		if (data instanceof Waypoint) {
			return WaypointUtils.getWaypointIcon((Waypoint) data);
		} else if (data instanceof Track) {
			return Images.IMAGE_EMPTY_B;
		}

		return null;
	}

	/**
	 * Every 40 ms the map moves by the current delta, which then decays by 20%. A start of 20
	 * moves 14 times (20, 16, 12.8 ... about 1.1) and stops at about 0.88, after roughly 560 ms.
	 * The loop also ends when the app or main activity is gone or the thread is replaced.
	 */
	private Runnable flowRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				while (A.getApp() != null && A.getMain() != null
						&& flowMoveThread == Thread.currentThread()
						&& (Math.abs(lastDX) > 1 || Math.abs(lastDY) > 1)) {
					// Not a user action, so centering is left as it is; the loop runs off the UI
					// thread and redraws with postInvalidate.
					moveMapContent(false, lastDX, lastDY);
					lastDX = lastDX * 80 / 100f;
					lastDY = lastDY * 80 / 100f;
					postInvalidate();
					Thread.sleep(40);
				}
			} catch (Exception e) {
				Logger.e(TAG, "flowRunnable()", e);
			}
		}
	};
}
