/*
 * Draws a map from one or more loaded map managers and converts between screen, map and geographic
 * coordinates for the active map. The first entry in the managers list sets the projection, zoom
 * and viewport. Each later manager must match its per-pixel size to be kept. Each draw collects
 * tile requests from every manager, fetches or queues the tiles through the tile cache, and paints
 * missing tiles before present ones. It then searches for other maps covering the visible bounding
 * box and adds compatible ones. A manager must be added through addNextMapManager before drawing
 * or converting, and the static projection helpers share scratch points under one lock.
 */
package weltatra.android.smartmaps.maps;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;

import weltatra.android.smartmaps.maps.background.AbstractMapScreenBackground;
import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.download.TileCache;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnline;
import weltatra.android.smartmaps.maps.fileMaps.FileMapPsTypeOnlineManager;
import weltatra.android.smartmaps.maps.fileMaps.FileMapTypeAbstract;
import weltatra.android.smartmaps.maps.fileMaps.StoreManagerMapInfo;
import weltatra.android.smartmaps.maps.utils.MapViewport;
import weltatra.android.smartmaps.projection.Projection;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public class FileMapLayer extends MapLayer {

    // Logger
    private static String TAG = "FileMapLayer";

    // Sync objects
    private static final Object lock = new Object();

    // Projection objects
    private static Point2D.Double source = new Point2D.Double();
    /**
     * Shared scratch points for the static projection helpers; they are read and written only
     * inside synchronized (lock) blocks, so concurrent conversions do not overwrite each other's
     * input.
     */
    private static Point2D.Double result = new Point2D.Double();

    /**
     * Map units moved per screen pixel horizontally, recomputed in setProviderAndMode as the
     * viewport longitude dimension divided by the pixel width; pan and isPointInActualMap scale
     * pixel offsets by it.
     */
    protected double moveCoefPerPixelX = 0;
    /**
     * Vertical counterpart of moveCoefPerPixelX, from the latitude dimension divided by the pixel
     * height; it is subtracted, so a positive screen dy lowers the map y of the center.
     */
    protected double moveCoefPerPixelY = 0;
    /**
     * Null until the first setProviderAndMode call, then replaced by a new instance on each call
     * while keeping the previous center.
     */
    protected MapViewport viewPort;

    /**
     * Per-frame request lists, cleared at the start of each drawMap; managers' appendRequests
     * sorts requests into them, and imageNotExist is painted first so present tiles cover it.
     */
    protected ArrayList<ImageRequest> imageExist = new ArrayList<ImageRequest>();
    protected ArrayList<ImageRequest> imageNotExist = new ArrayList<ImageRequest>();

    /**
     * Index 0 is the reference manager for projection and zoom; removals elsewhere iterate from
     * the end so index shifts never skip an entry.
     */
    public ArrayList<FileMapTypeAbstract> managers = new ArrayList<FileMapTypeAbstract>();

    /**
     * Time in milliseconds of the last map search in drawMap; setZoomLevelAbsolute resets it to 0
     * so the next draw passes the one-second throttle.
     */
    private long lastSearchMapRequest;

    // //////////////////////////////////////////////////////////////
    // ///////// METHODS FOR CLASS MORE COMMUNICATION /////////////
    // ///////////////////////////////////////////////////////////

    @Override
    public String getProviderName() {
        // Names are joined with no separator, so an empty list gives an empty string.
        String result = "";
        for (int i = 0; i < managers.size(); i++) {
            result += managers.get(i).getMapName();
        }
        return result;
    }

    @Override
    public String getMapLayerName() {
        if (isReady()) {
            // Walks from the last added manager back to the first, so a later map covering the
            // center wins over the first one.
            for (int i = managers.size() - 1; i >= 0; i--) {
                final FileMapTypeAbstract manager = managers.get(i);
                if (manager.getMapConfig().getMapViewPort()
                        .containPoint(viewPort.getCenter())) {
                    return manager.getMapName();
                }
            }
        }
        return "-";
    }

    @Override
    public int getZoomLevel() {
        // The zoom getters all delegate to the first manager and return 0 when no manager is
        // loaded.
        return isReady() ? getFirstManager().getActualZoomLevel() : 0;
    }

    @Override
    public int getMaxZoomLevel() {
        return isReady() ? getFirstManager().getMaxZoomLevel() : 0;
    }

    @Override
    public int getMinZoomLevel() {
        return isReady() ? getFirstManager().getMinZoomLevel() : 0;
    }

    /**
     * Return zoom levels at better resolution than actual, or actual when not available
     */
    @Override
    public int getNextZoomInLevel() {
        return isReady() ? getFirstManager().getNextHigherZoomLevel() : 0;
    }

    /**
     * Return zoom levels at lower resolution than actual, or actual when not available
     */
    @Override
    public int getNextZoomOutLevel() {
        return isReady() ? getFirstManager().getNextLowerZoomLevel() : 0;
    }

    @Override
    public void setZoomLevelAbsolute(int zoomLevel) {
        // reset timer to force map change
        lastSearchMapRequest = 0;
        // Managers whose zoom range excludes the requested level are dropped; backward iteration
        // keeps the remaining indices valid after each removal.
        for (int i = managers.size() - 1; i >= 0; i--) {
            FileMapTypeAbstract manager = managers.get(i);
            if (zoomLevel >= manager.getMinZoomLevel() && zoomLevel <= manager.getMaxZoomLevel())
                manager.setZoom(zoomLevel);
            else
                removeManager(i);
        }
        // The viewport is rebuilt from the new first manager's per-pixel sizes so pan coefficients
        // fit the new zoom; if every manager was dropped the old viewport stays.
        if (managers.size() > 0)
            setProviderAndMode(getFirstManager());
    }

    /**
     * An out-of-range index is ignored instead of throwing.
     */
    private void removeManager(int index) {
        if (index < managers.size()) {
            managers.remove(index);
        }
    }

    @Override
    public void pan(double dx, double dy) {
        // Screen offsets become map offsets around the current center, e.g. with both coefficients
        // 0.5, dx 10 and dy 4 move the center by +5 in x and -2 in y.
        setCenterMapPixel(viewPort.getCenter().x + moveCoefPerPixelX * dx, viewPort.getCenter().y
                - moveCoefPerPixelY * dy);
    }

    @Override
    public boolean drawMap(Canvas canvas, boolean forceDraw) {
        try {
            // Without a viewport no manager has ever been set, so there is nothing to draw.
            if (viewPort == null)
                return false;

            // A forced draw rebuilds the viewport with the layer's current viewport width and
            // height before drawing.
            if (forceDraw)
                setProviderAndMode(getFirstManager(), viewportWidth, viewportHeight);

            if (!isReady())
                return false;

            // Both lists are reused every frame and emptied first so tiles from the previous frame
            // are not drawn again.
            imageExist.clear();
            imageNotExist.clear();

            // First we load the representation from all loaded maps
            for (int i = managers.size() - 1; i >= 0; i--) {
                // The size before appending shows how many present tiles this manager contributed.
                int size = imageExist.size();
                managers.get(i).appendRequests(imageExist, imageNotExist, viewPort, mLastMapScale);
                // if not present image from last map layer, we will destroy
                // this layer
                if (imageExist.size() - size == 0 && managers.size() > 1)
                    removeManager(i);
            }

            // For non-direct-download maps each present request is looked up in the cache and then
            // queued as new requests; otherwise the cache limit is taken from the first request
            // and the cache is trimmed to TileCache.cacheImageLimit.
            if (!getFirstManager().isDirectDownload()) {
                int size = imageExist.size();
                for (int i = 0; i < size; i++) {
                    A.getTileCache().getImage(imageExist.get(i));
                }
                A.getTileCache().addNewRequests(imageExist);
            } else {
                if (imageExist.size() > 0)
                    A.getTileCache().setCacheLimit(imageExist.get(0));
                A.getTileCache().clearCache(TileCache.cacheImageLimit);
            }

            for (int i = 0; i < imageNotExist.size(); i++) {
                // The same scale is passed for both axes.
                MapImages.drawTile(canvas, imageNotExist.get(i), mLastMapScale, mLastMapScale);
            }

            for (int i = 0; i < imageExist.size(); i++) {
                final ImageRequest imageRequest = imageExist.get(i);
                // A request still lacking an image gets one more cache lookup just before
                // painting.
                if (imageRequest.img == null)
                    A.getTileCache().getImage(imageRequest);

                MapImages.drawTile(canvas, imageRequest, mLastMapScale, mLastMapScale);
            }

            // One timestamp serves both the search throttle and the error log below.
            long time = System.currentTimeMillis();
            try {
                // here we manage to load new maps, if am at border of existing
                // or not found
                if ((getFirstManager() instanceof FileMapPsTypeAbstract)
                        && (time - lastSearchMapRequest) > 1000
                        && (imageNotExist.size() > 0 || existTilesReduced(imageExist))) {
                    // the old image request not exist, or we reduce the image,
                    // we can search for better representation
                    lastSearchMapRequest = time;
                    Location[] boundingBox = getActualBoundingBoxGeoCoo();
                    if (boundingBox != null) {
                        // getZoomValue turns the manager's actual zoom level into the value passed
                        // to the map search.
                        int zoom = ((FileMapPsTypeAbstract) getFirstManager())
                                .getZoomValue(((FileMapPsTypeAbstract) getFirstManager())
                                        .getActualZoomLevel());

                        // Both corners of the visible bounding box are projected with the first
                        // manager's projection, and their y then x values are passed to the
                        // search.
                        Point2D.Double latLonBBox1 = convertGeoToMap(boundingBox[0]);
                        Point2D.Double latLonBBox2 = convertGeoToMap(boundingBox[1]);
                        ArrayList<StoreManagerMapInfo> mapsInfo = FileMapPsManager.getMapsAroundScreen(
                                latLonBBox1.y, latLonBBox1.x, latLonBBox2.y, latLonBBox2.x, zoom);
                        // look for multimap
                        for (int i = 0; i < mapsInfo.size(); i++) {
                            // Found maps are offered without clearing, so addNextMapManager
                            // rejects any whose per-pixel size differs from the first manager.
                            addSmmiManager(mapsInfo.get(i), false);
                        }
                        // A single manager with no present tile does not cover the screen, so the
                        // top entry of the sorted search replaces it even when its scale differs.
                        if (managers.size() == 1 && imageExist.size() == 0) {
                            // here loading the best map file in this place
                            StoreManagerMapInfo[] moreMaps = FileMapPsManager
                                    .getMapsAroundScreenSingleSorted(latLonBBox1.y, latLonBBox1.x,
                                            latLonBBox2.y, latLonBBox2.x, true);
                            if (moreMaps.length > 0) {
                                addSmmiManager(moreMaps[0], true);
                            }
                        }
                    }
                } else if ((getFirstManager() instanceof FileMapPsTypeAbstract)) {
                    // Resetting the timestamp here too means the throttled branch waits one second
                    // after the latest search in either branch.
                    lastSearchMapRequest = time;
                    Location[] boundingBox = getActualBoundingBoxGeoCoo();
                    if (boundingBox != null) {
                        int zoom = ((FileMapPsTypeAbstract) getFirstManager())
                                .getZoomValue(((FileMapPsTypeAbstract) getFirstManager())
                                        .getActualZoomLevel());

                        Point2D.Double latLonBBox1 = convertGeoToMap(boundingBox[0]);
                        Point2D.Double latLonBBox2 = convertGeoToMap(boundingBox[1]);
                        ArrayList<StoreManagerMapInfo> mapsInfo = FileMapPsManager.getMapsAroundScreen(
                                latLonBBox1.y, latLonBBox1.x, latLonBBox2.y, latLonBBox2.x, zoom);
                        // look for multimap
                        for (int i = 0; i < mapsInfo.size(); i++) {
                            addSmmiManager(mapsInfo.get(i), false);
                        }

                        if (managers.size() == 1 && imageExist.size() == 0) {
                            // here loading the best map file in this place
                            StoreManagerMapInfo[] moreMaps = FileMapPsManager
                                    .getMapsAroundScreenSingleSorted(latLonBBox1.y, latLonBBox1.x,
                                            latLonBBox2.y, latLonBBox2.x, true);
                            if (moreMaps.length > 0) {
                                addSmmiManager(moreMaps[0], true);
                            }
                        }
                    }
                } else {
                    // map type online
                    Location[] boundingBox = getActualBoundingBoxGeoCoo();
                    if (boundingBox != null) {
                        // Any first manager that is not a FileMapPsTypeAbstract is treated as an
                        // online map and searched through the online manager list.
                        int zoom = ((FileMapPsTypeOnline) getFirstManager()).getActualZoomLevel();

                        Point2D.Double latLonBBox1 = convertGeoToMap(boundingBox[0]);
                        Point2D.Double latLonBBox2 = convertGeoToMap(boundingBox[1]);
                        ArrayList<FileMapPsTypeOnline> mapsInfo = FileMapPsTypeOnlineManager.getMapsAroundScreen(
                                latLonBBox1.y, latLonBBox1.x, latLonBBox2.y, latLonBBox2.x, zoom);
                        // look for multimap
                        for (int i = 0; i < mapsInfo.size(); i++) {
                            addSmmiManager(mapsInfo.get(i), false);
                        }

                        // Same fallback as for file maps: with one manager and no present tile,
                        // the best online map replaces the current one.
                        if (managers.size() == 1 && imageExist.size() == 0) {
                            // here loading the best map file in this place
                            FileMapPsTypeOnline[] moreMaps = FileMapPsTypeOnlineManager
                                    .getMapsAroundScreenSingleSorted(latLonBBox1.y, latLonBBox1.x,
                                            latLonBBox2.y, latLonBBox2.x, true);
                            if (moreMaps.length > 0) {
                                addSmmiManager(moreMaps[0], true);
                            }
                        }
                    }
                }
                // refresh the map label in the bottom panel
                A.getMain().locatorBottomPanelSetMapLabel();
            } catch (Exception e) {
                // A failed search is only logged; the frame was already painted, so drawMap still
                // returns true.
                Logger.e(TAG, "drawMap() " + time + "," + lastSearchMapRequest + ","
                        + imageNotExist.size(), e);
            }
            return true;
        } catch (Exception e) {
            // Any failure in drawing itself, such as a missing first manager, makes the draw
            // report false.
            Logger.e(TAG, "drawMap(), managers: " + managers.size(), e);
            return false;
        }
    }

    /**
     * Returns true as soon as any request has a positive reduce value on any side; an empty list
     * gives false.
     */
    private boolean existTilesReduced(ArrayList<ImageRequest> mapsRequests) {
        for (int i = mapsRequests.size() - 1; i >= 0; i--) {
            final ImageRequest request = mapsRequests.get(i);
            if (request.reduceBottom > 0 || request.reduceLeft > 0 || request.reduceRight > 0
                    || request.reduceTop > 0)
                return true;
        }
        return false;
    }

    private void addSmmiManager(StoreManagerMapInfo smmi, boolean clearExisting) {
        // A path already held by a manager is skipped, so repeated searches over the same area do
        // not reload its file.
        if (!isManagerLoaded(smmi.filePath)) {
            // here sure we add new manager
            FileMapPsTypeAbstract manager = FileMapPsManager.parseMapFile(new File(smmi.filePath));
            // The zoom index found by the search is applied before the compatibility check, which
            // compares per-pixel sizes at that zoom.
            manager.setZoom(smmi.zoomIndexInMapFile);
            boolean added = addNextMapManager(manager, false, clearExisting);
            if (added) {
                // A repaint is requested only when the manager was actually added.
                A.getMapContent().repaint();
            }
        }
    }

    private void addSmmiManager(FileMapPsTypeOnline smmi, boolean clearExisting) {
        // online maps share one url prefix as filePath, so the manager itself is looked for
        if (!managers.contains(smmi)) {
            // here sure we add new manager
            boolean added = addNextMapManager(smmi, false, clearExisting);
            if (added) {
                A.getMapContent().repaint();
            }
        }
    }

    public boolean isManagerLoaded(String fileName) {
        for (int i = 0; i < managers.size(); i++) {
            // Each manager's filePath is read through its concrete type; any entry that is not a
            // FileMapPsTypeAbstract is cast as an online map.
            if (managers.get(i) instanceof FileMapPsTypeAbstract) {
                if (fileName.equals(((FileMapPsTypeAbstract) managers.get(i)).filePath))
                    return true;
            } else {
                if (fileName.equals(((FileMapPsTypeOnline) managers.get(i)).filePath))
                    return true;
            }
        }
        return false;
    }

    public boolean isPointInActualMap(float x, float y) {
        try {
            // Uses the same pixel-to-map formula as pan, with x and y taken as offsets from the
            // center.
            Point2D.Double point = new Point2D.Double(viewPort.getCenter().x
                    + moveCoefPerPixelX * x, viewPort.getCenter().y - moveCoefPerPixelY * y);
            for (int i = 0; i < managers.size(); i++) {
                // True when any loaded manager's map viewport contains the point; any exception is
                // logged and gives false.
                if (managers.get(i).getMapConfig().getMapViewPort().containPoint(point))
                    return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "isPointInActualMap(" + x + ", " + y + ")", e);
        }
        return false;
    }

    @Override
    public void setCenterLocation(Location location) {
        if (isReady()) {
            try {
                // The location is projected with the first manager's projection, and the result
                // becomes the new viewport center.
                Point2D.Double mapCoord = convertGeoToMap(getFirstManager().getMapConfig()
                        .getMapProjection(), location);

                setCenterMapPixel(mapCoord.x, mapCoord.y);
            } catch (Exception e) {
                Logger.e(TAG, "setLocationCenter(" + location + ")", e);
            }
        }
    }

    @Override
    public void setCenterMapPixel(double x, double y) {
        viewPort.setCenter(new Point2D.Double(x, y));
    }

    @Override
    public Point2D.Double convertScreenToMap(double x, double y) {
        if (viewPort == null)
            return null;

        // Null when no manager has been set; otherwise the viewport converts using the last map
        // scale.
        return viewPort.convertToPrimaryViewportSystem(x, y, mLastMapScale);
    }

    @Override
    public Location convertMapToGeo(Point2D.Double mapPixel) {
        // With no manager a placeholder Location with provider "INIT" and Android's default
        // coordinates is returned.
        if (getFirstManager() == null)
            return new Location("INIT");
        else
            return convertMapToGeo(getFirstManager().getMapConfig().getMapProjection(), mapPixel.x,
                    mapPixel.y);
    }

    @Override
    public Point2D.Double convertGeoToMap(Location loc) {
        return convertGeoToMap(getFirstManager().getMapConfig().getMapProjection(), loc);
    }

    @Override
    public PointF convertMapToScreen(Point2D.Double mapPixel) {
        // Inverse of convertScreenToMap at the last map scale, narrowed to floats for drawing.
        Point2D.Double result = viewPort.convertToSecondaryPixelSystem(mapPixel, mLastMapScale);
        return new PointF((float) result.x, (float) result.y);
    }

    @Override
    public Location getLocationCentre() {
        try {
            return convertMapToGeo(getFirstManager().getMapConfig().getMapProjection(),
                    viewPort.getCenter().x, viewPort.getCenter().y);
        } catch (Exception e) {
            // If the first manager or viewport is missing, the dereference throws and the device's
            // current location from the location state is returned.
            return A.getLocationState().getLocation();
        }
    }

    @Override
    protected void setZoomForRect(Rect boxToZoom) {
    }

    // /////////////////////////////////////////////////////////
    // /////////////////// CLASS METHODS //////////////////////
    // ///////////////////////////////////////////////////////

    public boolean isReady() {
        // Ready means at least one manager is loaded; most getters return defaults otherwise.
        return (managers.size() > 0);
    }

    /**
     * Add new MapProvider to the list and change map parameters if possible
     * 
     * @param manager
     *            MapProvider for adding to the list
     * @param destroyOld
     *            remove all loaded providers before adding this one
     * @param clearExisting
     *            remove all loaded providers when the new one is not compatible
     */
    public boolean addNextMapManager(FileMapTypeAbstract manager, boolean destroyOld,
            boolean clearExisting) {
        try {

            // All existing managers are removed first, so the new manager becomes index 0 and its
            // viewport is built before it is added.
            if (destroyOld) {
                // first we need to destroy others then set this
                destroyMap();
                setProviderAndMode(manager);
                managers.add(manager);
                return true;
            }

            // A compatible manager rebuilds the viewport from its own per-pixel sizes, which match
            // the first manager's within the tolerance, and is appended after it.
            if (compareToFirstProvider(manager)) {
                setProviderAndMode(manager);
                managers.add(manager);
                return true;
            } else {
                // With clearExisting an incompatible manager replaces every loaded one and becomes
                // the new reference.
                if (clearExisting) {
                    destroyMap();
                    setProviderAndMode(manager);
                    managers.add(manager);
                    return true;
                } else {
                    // new map is not compatible, would change original
                    return false;
                }
            }

        } catch (Exception e) {
            // Any failure is logged and reported as not added.
            Logger.e(TAG, "addNextMapManager()", e);
            return false;
        }
    }

    /**
     * Set the map provider and change zoom values if necessary
     * 
     * @param newProvider
     *            new added provider
     */
    private void setProviderAndMode(FileMapTypeAbstract newProvider) {
        // The current viewport's Xmax and Ymax serve as pixel width and height; before any
        // viewport exists the background's original screen size is used.
        if (viewPort != null)
            setProviderAndMode(newProvider, viewPort.getXmax(), viewPort.getYmax());
        else
            setProviderAndMode(newProvider, AbstractMapScreenBackground.ORIGINAL_WIDTH,
                    AbstractMapScreenBackground.ORIGINAL_HEIGHT);
    }

    /**
     * Set the map provider and change zoom values if necessary
     * 
     * @param newProvider
     *            new added provider
     * @param width
     *            screen width dimension
     * @param height
     *            screen height dimension
     */
    private void setProviderAndMode(FileMapTypeAbstract newProvider, int width, int height) {
        // The center survives each rebuild; the first rebuild starts at the origin.
        Point2D.Double center = viewPort != null ? viewPort.getCenter() : new Point2D.Double();
        // The span is per-pixel size times pixel count, e.g. 0.0001 per pixel over 480 pixels
        // gives a width of 0.048.
        viewPort = new MapViewport(center, newProvider.getMapConfig().getLonDiffPerPixel() * width,
                newProvider.getMapConfig().getLatDiffPerPixel() * height, width, height);

        // Dividing the viewport dimensions by the pixel size gives the per-pixel pan coefficients
        // used by pan and isPointInActualMap.
        moveCoefPerPixelX = viewPort.getLongitudeDimension() / (double) width;
        moveCoefPerPixelY = viewPort.getLatitudeDimension() / (double) height;
    }

    /**
     * Compare created map size to the currently first one and return if these mapProviders are compatible
     * 
     * @param mapProvider
     *            mapProvider to compare its size
     * @return true if compatible, otherwise false
     */
    private boolean compareToFirstProvider(FileMapTypeAbstract mapProvider) {
        // An empty list accepts any manager as the first one.
        if (managers.size() == 0)
            return true;

        FileMapTypeAbstract mainProvider = managers.get(0);
        double props1_1 = mainProvider.getMapConfig().getLonDiffPerPixel();
        double props1_2 = mainProvider.getMapConfig().getLatDiffPerPixel();
        double props2_1 = mapProvider.getMapConfig().getLonDiffPerPixel();
        double props2_2 = mapProvider.getMapConfig().getLatDiffPerPixel();

        // The 0.001 tolerance is absolute, e.g. first 0.0002 and new 0.0005 differ by 0.0003 and
        // pass, so small per-pixel values seldom fail.
        if (Math.abs(props1_1 - props2_1) < 0.001 && Math.abs(props1_2 - props2_2) < 0.001)
            return true;

        return false;
    }

    public boolean alreadyLoaded(String path) {
        for (int i = 0; i < managers.size(); i++) {
            // Unlike isManagerLoaded, this reads filePath on the abstract type directly, without a
            // cast.
            if (managers.get(i).filePath.equals(path))
                return true;
        }
        return false;
    }

    public FileMapTypeAbstract getFirstManager() {
        if (isReady()) {
            return managers.get(0);
        } else
            return null;
    }

    private void destroyMap() {
        // Guards against a second call after destroy has set managers to null.
        if (managers == null)
            return;

        // Entries are removed from the end one by one, then the list is cleared.
        for (int i = managers.size() - 1; i >= 0; i--)
            removeManager(i);

        managers.clear();
    }

    /**
     * Sets the request lists and the manager list to null, so the layer must not be used
     * afterwards.
     */
    public void destroy() {
        imageExist.clear();
        imageExist = null;
        imageNotExist.clear();
        imageNotExist = null;
        destroyMap();
        managers = null;
    }

    // ////////////////////////////////////////////////////////////
    // /////////////////////// PROJECTIONS ////////////////////////
    // //////////////////////////////////////////////////////////

    public static Location convertMapToGeo(Projection projection, double x, double y) {
        // The lock serializes use of the shared scratch points between callers on different
        // threads.
        synchronized (lock) {
            source.setLocation(x, y);
            projection.inverseTransform(source, result);
            // A latitude outside -90 to 90 triggers one more inverse transform with the same
            // input, and its result is used as is.
            if (result.y > 90 || result.y < -90) {
                // latitude out of range, transform once more
                projection.inverseTransform(source, result);
            }
            // The returned Location carries TAG as its provider name.
            Location res = new Location(TAG);
            res.setLatitude(result.y);
            res.setLongitude(result.x);
            return res;
        }
    }

    public static Point2D.Double convertGeoToMap(Projection projection, Location loc) {
        return convertGeoToMap(projection, loc.getLatitude(), loc.getLongitude());
    }

    public static Point2D.Double convertGeoToMap(Projection projection, double lat, double lon) {
        synchronized (lock) {
            // The source point takes longitude as x and latitude as y, and the point returned by
            // transform is handed back directly.
            source.setLocation(lon, lat);
            return projection.transform(source);
        }
    }

}
