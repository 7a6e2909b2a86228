/*
 * Draws a tiled online map and maps between screen, map-pixel and geographic coordinates, all
 * through the current OnlineProvider. The layer keeps a zoom level and a center in the provider's
 * map pixels at that zoom. Each drawMap derives the visible rectangle from the center and
 * mLastMapScale and builds tile requests, center tile first. It hands them to the tile cache,
 * draws the visible ones, and keeps the list so the next frame's getImage can reuse matching
 * requests. Most methods read provider, so setProvider, which the constructor calls, must run
 * before anything else.
 */
package weltatra.android.smartmaps.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;

import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.online.OnlineProvider;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class OnlineMapLayer extends MapLayer
{
	private static final String TAG = "OnlineMapLayer";
	/**
	 * Starts at 0, so if a provider's default zoom is also 0 the constructor's
	 * setZoomLevelAbsolute returns early and leaves the center unscaled.
	 */
	private int zoom;
	/**
	 * Center in unscaled map pixels at the current zoom; setCenterMapPixel updates this object in
	 * place.
	 */
	private Point2D.Double mCenter = new Point2D.Double();

	private ArrayList<ImageRequest> mRequiredTiles = new ArrayList<>();
	/**
	 * Requests from the previous frame; getImage removes each one it reuses, and drawMap replaces
	 * whatever remains.
	 */
	private ArrayList<ImageRequest> mRequiredTilesOld = new ArrayList<>();
	private OnlineProvider provider;

	/**
	 * Constructor of OnlineMapLayer
	 */
	public OnlineMapLayer() {
		setProvider(A.getOnlineManager().getActiveProvider(), true);
	}

	@Override
	public String getProviderName() {
		return provider.getProviderName();
	}
	
	@Override
	public String getMapLayerName() {
		// Reads the manager's active provider, not this.provider, so the two can differ after
		// setProvider is given another provider.
		return A.getOnlineManager().getActiveProvider().getProviderName() + 
				" (" + A.getOnlineManager().getActiveProvider().getMode() + ")";
	}
	
	/*
	 * Zoom Methods
	 */
	
	@Override
	public final int getZoomLevel() {
		return this.zoom;
	}

	@Override
	public int getMaxZoomLevel() {
		return provider.getMaximumZoomLevel();
	}

	@Override
	public int getMinZoomLevel() {
		return provider.getMinimumZoomLevel();
	}

	@Override
	public int getNextZoomInLevel() {
		// Not clamped here; setZoomLevelAbsolute clamps the value to the provider's range.
		return getZoomLevel() + 1;
	}

	@Override
	public int getNextZoomOutLevel() {
		return getZoomLevel() - 1;
	}
	
	@Override
	protected void setZoomForRect(Rect rect) {
	}

	@Override
	public void setZoomLevelAbsolute(int zoomLevel) {
		int zoom = zoomLevel;
		if (provider != null) {
			if (zoom < provider.getMinimumZoomLevel())
				zoom = provider.getMinimumZoomLevel();
			else if (zoom > provider.getMaximumZoomLevel())
				zoom = provider.getMaximumZoomLevel();
		}
		// Returning on an unchanged zoom keeps the center from being rescaled by a ratio of 1.
		if (zoom == this.zoom)
			return;

		if (this.mCenter == null)
			this.setCenterLocation(A.getLocationState().getLocation());
		Point2D.Double centrePixel = this.mCenter;
		Point mapTopLeftBeforeZoom = provider.getMapSize(this.zoom);
		this.zoom = zoom;
		Point mapTopLeftAfterZoom = provider.getMapSize(this.zoom);
		// The ratio of map sizes after and before the zoom rescales the center, e.g. size 1024 to
		// 2048 gives 2.0, so center (300,200) becomes (600,400).
		double curDeltaX = (double)mapTopLeftAfterZoom.x*1 / (double)mapTopLeftBeforeZoom.x*1;
		double curDeltaY = (double)mapTopLeftAfterZoom.y*1 / (double)mapTopLeftBeforeZoom.y*1;
		this.setCenterMapPixel(curDeltaX*centrePixel.x, curDeltaY*centrePixel.y);
	}
	
	/*
	 * Geometry Methods
	 */

	@Override
	public void pan(double deltaX, double deltaY) {
		// A zero pan leaves the center untouched.
		if (deltaX != 0.0 || deltaY != 0.0)
			this.setCenterMapPixel(this.mCenter.x + deltaX, this.mCenter.y + deltaY);
	}
	
	// Draw map -------------------------------------------------------------------------------	

	@Override
	public boolean drawMap(Canvas canvas, boolean legendOnly) {
		try {
			// Visible rectangle in scaled pixels, e.g. center x 1000, scale 1.5, viewport width
			// 800 gives left 1100 and right 1900.
			int left = (int) (mCenter.x * mLastMapScale - (viewportWidth / 2));
			int top = (int) (mCenter.y * mLastMapScale - (viewportHeight / 2));

			int right = (int) (mCenter.x * mLastMapScale + (viewportWidth / 2));
			int bottom = (int) (mCenter.y * mLastMapScale + (viewportHeight / 2));

			Rect rect = new Rect(left, top, right, bottom);
			// With a 256-pixel tile at scale 1.5 this is 384, so tileX = floor(1100/384) = 2 and
			// tileX2 = floor(1900/384) = 4, which is three columns.
			float tileSize = provider.getTileSize() * mLastMapScale;
			
			int tileSizeCeil = (int) Math.ceil(tileSize);
			int tileX = (int) Math.floor(rect.left / tileSize);
			int tileY = (int) Math.floor(rect.top / tileSize);
			int tileX2 = (int) Math.floor((rect.left + rect.width()) / tileSize);
			int tileY2 = (int) Math.floor((rect.top + rect.height()) / tileSize);
			
			int centerTileX = (int) Math.floor((rect.left + (rect.width() / 2)) / tileSize);
			int centerTileY = (int) Math.floor((rect.top + (rect.height() / 2)) / tileSize);
			
			int tilesWidth = tileX2 - tileX + 1;
			int tilesHeight = tileY2 - tileY + 1;
			
			// the best is now needed tile load as first
			mRequiredTiles.add(getImage(centerTileX, centerTileY, zoom, tileSizeCeil));
			
			for (int i = 0; i < tilesWidth; i++) {					
				for (int j = 0; j < tilesHeight; j++) {					
					int ii = i + tileX;
					int jj = j + tileY;
					// The center tile was already added first, so skipping it avoids a duplicate
					// request.
					if (ii == centerTileX && jj == centerTileY) {
						continue;
					}
					mRequiredTiles.add(getImage(ii, jj, zoom, tileSizeCeil));
				}
			}
			// The cache receives the whole list before any tile is drawn.
			A.getTileCache().addNewRequests(mRequiredTiles);
			for (int i = 0, size = mRequiredTiles.size(); i < size; i++) {
				ImageRequest img = mRequiredTiles.get(i);
				
				RectF rectViewport = new RectF(0, 0, viewportWidth, viewportHeight);
				// Tile position on screen, found by offsetting its scaled pixel origin by the
				// rectangle's top-left corner.
				RectF rectTile = new RectF((img.x * tileSize) - rect.left, (img.y * tileSize) - rect.top,
						(img.x * tileSize) - rect.left + tileSize, (img.y * tileSize) - rect.top + tileSize);
				
				if (RectF.intersects(rectViewport, rectTile)) {
					// Rows outside the map's vertical extent are filled gray instead of drawn;
					// columns are not checked.
					if (img.y < 0 || img.y >= provider.getMapSize(zoom).y) {
						Paint blankPaint = new Paint();
						blankPaint.setColor(Color.GRAY);
						blankPaint.setStyle(Paint.Style.FILL);
						canvas.drawRect(rectTile, blankPaint);
					} else {
						// drawX and drawY must be set before drawTile, which places the tile by
						// them.
						img.drawX = (int) rectTile.left;
						img.drawY = (int) rectTile.top;
						MapImages.drawTile(canvas, img, mLastMapScale, mLastMapScale);
					}
				}
			}
			
			// Current requests become the reuse pool for the next frame; old requests that were
			// not reused are dropped here.
			mRequiredTilesOld.clear();
			for (int i = 0, size = mRequiredTiles.size(); i < size; i++) {
				mRequiredTilesOld.add(mRequiredTiles.get(i));
			}
			
			mRequiredTiles.clear();
			
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "drawMap()", e);
		}
		return false;
	}	
	
	/**
	 * Reuses a previous-frame request with the same x, y and z, removing it so it matches only
	 * once, or else creates one from provider.getTile. A request without a valid image gets a
	 * blank placeholder at unscaled size and no download during pinch zoom; otherwise the tile
	 * cache is asked to fill it.
	 */
	private ImageRequest getImage(int x, int y, int z, int size) {
		// first get image from old requests
		ImageRequest req = null;
		for (int i = 0, size1 = mRequiredTilesOld.size(); i < size1; i++) {
			ImageRequest imgOld = mRequiredTilesOld.get(i);
			if (imgOld.x == x && imgOld.y == y && imgOld.z == z) {
				req = mRequiredTilesOld.remove(i);
				break;
			}
		}		
		
		if (req == null) {
			req = new ImageRequest(provider.getTile(x, y, z), size, size, x, y, z);
		} else {
			req.tileSizeX = size;
			req.tileSizeY = size;
		}
		
		if (!req.imgValid) {
			if (MapContentZoom.isPinchZoomActive()) {
				req.img = MapImages.getImageBlank();
				req.tileSizeX = provider.getTileSize();
				req.tileSizeY = provider.getTileSize();
				req.downloadTile = false;
			} else {
				A.getTileCache().getImage(req);
			}
		}
		
		return req;
	}
	
	// GEOMETRY METHODS  ----------------------------------------------------------------------
	
	@Override
	public void setCenterLocation(Location centreGeoPoint) {
		Logger.d(TAG, "setCenterLocation(" + centreGeoPoint + ")");
		// Converts at the current zoom, so the center matches the pixel space that drawMap scales.
		Point2D.Double pix = provider.geoToPixel(centreGeoPoint, zoom);
		this.setCenterMapPixel(pix.x, pix.y);
	}

	@Override
	public void setCenterMapPixel(double centreX, double centreY) {
		this.mCenter.x = centreX;
		this.mCenter.y = centreY;
	}

	@Override
	public Point2D.Double convertScreenToMap(double coordX, double coordY) {
		// Inverse of convertMapToScreen: offset from viewport center divided by the scale, added
		// to the map center.
		return new Point2D.Double(
				this.mCenter.x + (coordX - viewportWidth / 2) / mLastMapScale,
				this.mCenter.y + (coordY - viewportHeight / 2) / mLastMapScale);
	}

	@Override
	public Location convertMapToGeo(Point2D.Double point) {
		return provider.pixelToGeo(point, getZoomLevel());
	}
	
	@Override
	public Point2D.Double convertGeoToMap(Location point) {
		return provider.geoToPixel(point, zoom);
	}
	
	@Override
	public PointF convertMapToScreen(Point2D.Double point) {
		return new PointF(
				(float) ((point.x - this.mCenter.x)*mLastMapScale + viewportWidth / 2),
				(float) ((point.y - this.mCenter.y)*mLastMapScale + viewportHeight / 2));
	}
	
	@Override
	public Location getLocationCentre() {
		// The geographic point under the middle of the viewport.
		return convertScreenToGeo(viewportWidth / 2, viewportHeight / 2);
	}

	/*
	 * Provider methods
	 */

	public final OnlineProvider getProvider() {
		return this.provider;
	}

	/**
	 * With def false the current zoom is kept, clamped to the new provider's range, and the center
	 * is rescaled only if clamping changes it. Clearing the old requests stops tiles of the
	 * previous provider from being reused.
	 */
	public final void setProvider(final OnlineProvider provider, boolean def) {
		this.provider = provider;
		mRequiredTilesOld.clear();
		setZoomLevelAbsolute(def ? provider.getDefaultZoomLevel() : getZoomLevel());
	}
}
