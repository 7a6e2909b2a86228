/*
 * Base for file-backed tile maps: it prepares a map's configuration once, caches it on disk, and
 * turns a viewport into an ordered list of tile requests. The constructor either replays a cached
 * config stream through initializeMapCached or builds a new one through initializeMapNew, then
 * selects the first zoom value. appendRequests maps the visible area onto tile indices and asks
 * subclasses, through createImageName, fillImageRequest and directDownload, to name or fetch the
 * tiles that lie inside the grid. This class never assigns mMapConfig, so isReady stays false
 * until subclass code sets it.
 */
package weltatra.android.smartmaps.maps.fileMaps;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import weltatra.android.smartmaps.maps.MapContentZoom;
import weltatra.android.smartmaps.maps.MapImages;
import weltatra.android.smartmaps.maps.download.ImageRequest;
import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.maps.utils.MapViewport;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.geometry.Point2D;

public abstract class FileMapTypeAbstract {
	private static String TAG = "FileMapTypeAbstract";

	public String filePath;
	public String mapPath;
	protected String mapName;
	protected boolean directDownload;
	protected String mConfigFilepath;
	protected MapConfig mMapConfig;

	public static final int MAP_TYPE_UNKNOWN = 0;
	public static final int MAP_TYPE_TAR = 1;
	public static final int MAP_TYPE_SQL = 2;
	public static final int MAP_TYPE_URL = 3;

	public static final int CATEGORY_XML = 10;
	public static final int CATEGORY_MAP = 11;

	/**
	 * Scratch lists reused by appendRequests and cleared on each call; the synchronized block
	 * stops concurrent calls from mixing their contents.
	 */
	private ArrayList<ImageRequest> imageRequestsRound1 = new ArrayList<ImageRequest>();
	private ArrayList<ImageRequest> imageRequestsOther = new ArrayList<ImageRequest>();

	public FileMapTypeAbstract(int version, String filePath, boolean directDownload) {
		this.mapName = filePath;
		this.filePath = filePath;
		this.mapPath = filePath;
		this.directDownload = directDownload;

		try {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				// The cache key hashes the absolute path together with the modification time, so
				// editing or replacing the map file leads to a fresh cache entry.
				mConfigFilepath = FileSystem.ROOT + "cache/map/"
						+ Utils.hashString(file.getAbsolutePath() + file.lastModified());

				byte[] data = FileSystem.loadBytes(new File(mConfigFilepath));
				if (data != null && (data.length <= 4
						|| new DataInputStream(new ByteArrayInputStream(data)).readInt() != version)) {
					// if to short or of another version - delete and reload it
					FileSystem.delete(mConfigFilepath);
					data = null;
				}
				if (data == null) {
					// A new config stream starts with the version int so that a later load can
					// reject a stale layout; it is saved only if initializeMapNew wrote something
					// after those 4 bytes.
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(os);
					dos.writeInt(version);
					initializeMapNew(dos);
					data = os.toByteArray();
					if (data.length > 4) {
						FileSystem.saveBytes(mConfigFilepath, data);
					}
					Utils.closeStream(dos);
					Utils.closeStream(os);
				} else {
					ByteArrayInputStream is = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(is);
					int configVersion = dis.readInt();

					// test if there is correct version of data in cache
					if (configVersion != version) {
						FileSystem.delete(mConfigFilepath);
						return;
					}

					// A cached stream the subclass cannot parse clears the whole map cache
					// directory, not just this entry, and then shows a finishing dialog.
					if (!initializeMapCached(dis)) {
						FileSystem.deleteAll(FileSystem.ROOT + "cache/map/", false);
						A.getMain().showDialogFinish(3);
						return;
					}
					Utils.closeStream(dis);
					Utils.closeStream(is);
				}
				// Zoom index 0 is selected only when a config exists, is ready and has at least
				// one zoom level.
				if (mMapConfig != null)
					if (mMapConfig.isReady())
						if (getZoomCount() > 0)
							setZoom(getZoomValue(0));
			}
		} catch (Exception e) {
			Logger.e(TAG, "constructor()", e);
		}
	}

	// ===== ABSTRACT METHODS
	protected abstract boolean initializeMapCached(DataInputStream dis) throws IOException;

	protected abstract void initializeMapNew(DataOutputStream dos) throws IOException;

	protected abstract String createImageName(int x, int y);

	protected abstract boolean isFileMapReady();

	public abstract void fillImageRequest(ImageRequest req, int tilePosX, int tilePosY);

	public abstract int getZoomCount();

	public abstract int getZoomValue(int index);

	public abstract String getZoomName(int index);

	public abstract int getMinZoomLevel();

	public abstract int getMaxZoomLevel();

	public abstract int getNextHigherZoomLevel();

	public abstract int getNextLowerZoomLevel();

	public abstract void setZoom(int value);

	public abstract void directDownload(ImageRequest imageRequest);

	// ===== ABSTRACT METHODS END

	public String getMapName() {
		return mapName;
	}

	public boolean isDirectDownload() {
		return directDownload;
	}

	/**
	 * True only once the subclass reports ready and a config has been set.
	 */
	public boolean isReady() {
		return isFileMapReady() && mMapConfig != null;
	}

	public void appendRequests(ArrayList<ImageRequest> request, ArrayList<ImageRequest> blankRequests,
			MapViewport view, final float MAP_SCALE) {
		synchronized (this) {
			try {
				// The view centre is converted into the map's own pixel system and then scaled,
				// giving vrg, the visible rectangle in scaled map pixels.
				Point2D.Double origCenter = mMapConfig.getMapViewPort().convertToSecondaryPixelSystem(view.getCenter());

				RectF vrg = new RectF((float) (origCenter.x * MAP_SCALE - view.getXmax() / 2), (float) (origCenter.y
						* MAP_SCALE - view.getYmax() / 2), (float) (origCenter.x * MAP_SCALE + view.getXmax() / 2),
						(float) (origCenter.y * MAP_SCALE + view.getYmax() / 2));
				int TILES_COUNT_X = mMapConfig.getTileCountX();
				int TILES_COUNT_Y = mMapConfig.getTileCountY();

				// calculate size of one tile with view scale applied
				float TILE_SIZE_X_SCALED = mMapConfig.tileSizeX * MAP_SCALE;
				float TILE_SIZE_Y_SCALED = mMapConfig.tileSizeY * MAP_SCALE;

				float MAP_XMAX_SCALED = mMapConfig.xmax * MAP_SCALE;
				float MAP_YMAX_SCALED = mMapConfig.ymax * MAP_SCALE;

				// calculate tiles seen by viewport
				int XminTile = (int) Math.floor(vrg.left / TILE_SIZE_X_SCALED);
				int YminTile = (int) Math.floor(vrg.top / TILE_SIZE_Y_SCALED);
				int XmaxTile = (int) Math.floor(vrg.right / TILE_SIZE_X_SCALED);
				int YmaxTile = (int) Math.floor(vrg.bottom / TILE_SIZE_Y_SCALED);

				int CenterTileX = (int) Math.floor((vrg.right + vrg.left) / (TILE_SIZE_X_SCALED * 2));
				int CenterTileY = (int) Math.floor((vrg.bottom + vrg.top) / (TILE_SIZE_Y_SCALED * 2));

				int dXtile = XmaxTile - XminTile + 1;
				int dYtile = YmaxTile - YminTile + 1;

				// calculate start position
				int sX = (int) ((XminTile * TILE_SIZE_X_SCALED) - vrg.left);
				int sY = (int) ((YminTile * TILE_SIZE_Y_SCALED) - vrg.top);

				boolean reduce = false;
				RectF mapRect = null;

				imageRequestsRound1.clear();
				imageRequestsOther.clear();

				// check reduce parameters
				if (MAP_SCALE == MapContentZoom.MAP_SCALE_MULTIPLE_MIN) {
					if (vrg.left < 0 || vrg.top < 0 || vrg.right > MAP_XMAX_SCALED || vrg.bottom > MAP_YMAX_SCALED) {
						reduce = true;

						mapRect = new RectF(vrg.left * -1, vrg.top * -1, vrg.left * -1 + MAP_XMAX_SCALED, vrg.top * -1
								+ MAP_YMAX_SCALED);
					}

				}

				ImageRequest firstRequest = null;

				for (int i = 0; i < dXtile; i++)
					for (int j = 0; j < dYtile; j++) {
						int x = (int) (sX + i * TILE_SIZE_X_SCALED);
						int y = (int) (sY + j * TILE_SIZE_Y_SCALED);
						boolean exist = XminTile + i >= 0 && YminTile + j >= 0 && XminTile + i < TILES_COUNT_X
								&& YminTile + j < TILES_COUNT_Y;
						ImageRequest req = null;

						if (exist) {
							// drop a blank request placed at the same position
							for (int k = blankRequests.size() - 1; k >= 0; k--) {
								ImageRequest blankReq = blankRequests.get(k);
								if (Math.abs(blankReq.x - x) < 2 && Math.abs(blankReq.y - y) < 2) {
									blankRequests.remove(k);
									break;
								}
							}

							// exists
							String name = createImageName(XminTile + i, YminTile + j);
							if (directDownload) {
								req = new ImageRequest(name, (int) mMapConfig.tileSizeX, (int) mMapConfig.tileSizeY,
										x, y);
								A.getTileCache().getImage(req);

								// nie ma pliku w cache
								if (!req.imgValid) {
									// sprawdz czy akurat jest w fazie zoom
									if (MapContentZoom.isPinchZoomActive()) {
										// While a pinch zoom is active, a missing tile gets the
										// blank image and is neither fetched nor cached, so no
										// download starts mid-gesture.
										req.img = MapImages.getImageBlank();
									} else {
										// wypelnij info o tilesie
										fillImageRequest(req, XminTile + i, YminTile + j);
										// pobierz tile
										directDownload(req);
										// dodaj do cache
										A.getTileCache().addImageToCache(req);
									}
								}

								// jest w cashu ale ustaw tilesize, ze bedzie
								// mozna skalowac
								else if (req.img == MapImages.getImageBlank()) {
									req.tileSizeX = (int) mMapConfig.tileSizeX;
									req.tileSizeY = (int) mMapConfig.tileSizeY;
								}
							} else {
								// Without direct download the request name is a path under mapPath
								// rather than a cache key.
								name = mapPath + name;
								req = new ImageRequest(name, (int) mMapConfig.tileSizeX, (int) mMapConfig.tileSizeY,
										x, y);
							}

							// set width change
							if (reduce) {
								// Each reduce value counts how many of the tile's pixels lie
								// outside mapRect on that side, so drawing can stop at the map
								// edge.
								if (x < mapRect.left) {
									req.reduceLeft = (int) (mapRect.left - x);
								}
								if (y < mapRect.top) {
									req.reduceTop = (int) (mapRect.top - y);
								}
								if (x + TILE_SIZE_X_SCALED > mapRect.right) {
									req.reduceRight = (int) (x + TILE_SIZE_X_SCALED - mapRect.right);
								}
								if (y + TILE_SIZE_Y_SCALED > mapRect.bottom) {
									req.reduceBottom = (int) (y + TILE_SIZE_Y_SCALED - mapRect.bottom);
								}
							}

							// Ordering puts the centre tile first, then tiles whose column or row
							// is exactly one away from the centre's, then the rest; with centre
							// (4,4), tile (5,7) goes to round one and (6,6) to the rest.
							if (XminTile + i != CenterTileX || YminTile + j != CenterTileY) {
								if (Math.abs(XminTile + i - CenterTileX) == 1
										|| Math.abs(YminTile + j - CenterTileY) == 1)
									imageRequestsRound1.add(req);
								else
									imageRequestsOther.add(req);
							} else
								// add first request
								firstRequest = req;

						} else {
							// Tiles outside the grid get a blank image already marked valid and go
							// to blankRequests instead of request.
							req = new ImageRequest(null, (int) mMapConfig.tileSizeX, (int) mMapConfig.tileSizeY, x, y);
							req.img = MapImages.getImageBlank();
							req.imgValid = true;
							// add to list to load it after main map
							blankRequests.add(req);
						}
					}

				// Set only when the centre tile falls inside the grid.
				if (firstRequest != null) {
					request.add(firstRequest);
				}

				for (int i = 0; i < imageRequestsRound1.size(); i++)
					request.add(imageRequestsRound1.get(i));
				for (int i = 0; i < imageRequestsOther.size(); i++)
					request.add(imageRequestsOther.get(i));
			} catch (Exception e) {
				Logger.e(TAG, "appendRequest(), filePath: " + filePath, e);
			}
		}
	}

	public MapConfig getMapConfig() {
		return mMapConfig;
	}

	public int getActualZoomLevel() {
		// Requires mMapConfig to be non-null.
		return mMapConfig.getMapZoom();
	}

}
