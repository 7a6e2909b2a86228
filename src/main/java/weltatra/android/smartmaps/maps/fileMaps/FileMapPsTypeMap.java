package weltatra.android.smartmaps.maps.fileMaps;

import java.io.FileInputStream;
import java.util.Date;

import weltatra.android.smartmaps.maps.utils.MapConfig;
import weltatra.android.smartmaps.projection.TransverseMercatorProjection;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsIO;
import weltatra.android.smartmaps.utils.geometry.Point2D;

/**
 * A .map file. It is laid out as a .mpx file (same magic; header, zoom structures and serial
 * block XOR-coded; one pad byte after the header and after each zoom structure). The bytes of a
 * zoom structure beyond its first 80 are its palette (little-endian ints), used by palette tiles
 * (flags 0). The tile block at dataPosition is only the countX*countY int offsets of the tiles.
 */
public class FileMapPsTypeMap extends FileMapPsTypeAbstract {

	private static final String TAG = "FileMapPsTypeMap";

	public FileMapPsTypeMap(String filePath) {
		super(filePath);
	}

	@Override
	protected void initMap() {
		readMap(this, 0x504C4D58, true);
	}

	/**
	 * Reads a .map (coded) or .mpo (plain) file into the given map.
	 */
	static void readMap(FileMapPsTypeAbstract map, int magicExpected, boolean coded) {
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(map.filePath);
			long fileSize = fileStream.getChannel().size();

			int magic = UtilsIO.readInt(fileStream, 4);
			if (magic != magicExpected) {
				return;
			}

			int headerSize = UtilsIO.readInt(fileStream, 4);
			if (headerSize < 0 || headerSize > fileSize) {
				return;
			}

			byte[] header = new byte[headerSize];
			fileStream.read(header, 0, headerSize);
			if (coded)
				FileMapPsTypeMpx.decrypt(header, 0, header.length);

			map.version = UtilsIO.readInt(header, 0, 4);
			map.mapID = UtilsIO.readInt(header, 4, 4);
			map.mapTextID = new String(header, 8, 64).trim();
			map.mapName = UtilsIO.readMWCHAR(header, 72, 128).trim();
			map.mapCategoryID = new String(header, 200, 64).trim();
			map.mapCategoryName = UtilsIO.readMWCHAR(header, 264, 128).trim();
			map.centerX = UtilsIO.readDouble(header, 392, 8);
			map.centerY = UtilsIO.readDouble(header, 400, 8);
			map.dateGenerated = new Date(UtilsIO.readInt(header, 408, 2) - 1900, UtilsIO.readInt(header, 410, 1) - 1, UtilsIO.readInt(header, 411, 1));
			map.dateCreated = new Date(UtilsIO.readInt(header, 412, 2) - 1900, UtilsIO.readInt(header, 414, 1) - 1, UtilsIO.readInt(header, 415, 1));
			map.zoomCount = UtilsIO.readInt(header, 416, 4);
			map.zoomStructureSize = UtilsIO.readInt(header, 420, 4);
			map.miniMapPosition = UtilsIO.readInt(header, 424, 4);
			map.flags = UtilsIO.readInt(header, 428, 4);

			if (map.zoomStructureSize < 0 || map.zoomStructureSize > fileSize ||
					map.zoomCount < 0 || map.zoomCount > fileSize / Math.max(map.zoomStructureSize, 1)) {
				return;
			}
			if (coded)
				fileStream.read();

			map.mapName = map.mapName + " (" + map.mapCategoryName + ")";
			map.maps = new FileMapPsZoomObjectMapMpo[map.zoomCount];
			map.zoomMin = 0;
			map.zoomMax = map.zoomCount - 1;

			byte[] zoomInfo = new byte[map.zoomStructureSize];
			for (int i = 0; i < map.zoomCount; i++) {
				fileStream.read(zoomInfo, 0, zoomInfo.length);
				if (coded) {
					FileMapPsTypeMpx.decrypt(zoomInfo, 0, zoomInfo.length);
					fileStream.read();
				}

				int zoomValue = UtilsIO.readInt(zoomInfo, 8, 4);
				int width = UtilsIO.readInt(zoomInfo, 12, 4);
				int height = UtilsIO.readInt(zoomInfo, 16, 4);
				map.tileSizeX = UtilsIO.readInt(zoomInfo, 20, 4);
				map.tileSizeY = UtilsIO.readInt(zoomInfo, 24, 4);
				double lt = UtilsIO.readDouble(zoomInfo, 40, 8);
				double ln = UtilsIO.readDouble(zoomInfo, 48, 8);
				double lb = UtilsIO.readDouble(zoomInfo, 56, 8);
				double rn = UtilsIO.readDouble(zoomInfo, 64, 8);
				int dataPosition = UtilsIO.readInt(zoomInfo, 72, 4);
				int dataSize = UtilsIO.readInt(zoomInfo, 76, 4);
				int[] palette = new int[(zoomInfo.length - 80) / 4];
				for (int j = 0; j < palette.length; j++)
					palette[j] = UtilsIO.readInt(zoomInfo, 80 + j * 4, 4);

				map.mppx = Math.round(Math.abs(lt - lb) / width);

				String mapZoomId = map.mapTextID + "_" + zoomValue;
				String mapZoomName = Utils.formatScale(String.valueOf(zoomValue));

				MapConfig fmc = MapConfig.createConfigFromValues(mapZoomName,
						1, new CalibrationPoint(0, 0, ln, lt),
						new CalibrationPoint(width, height, rn, lb), width, height, map.tileSizeX, map.tileSizeY, i, false);

				// fixed projection parameters, as for the .mpx and .mxo maps
				((TransverseMercatorProjection) fmc.getMapProjection()).setUTMZone(33);
				fmc.getMapProjection().setFalseEasting(3500000.0);

				map.maps[i] = new FileMapPsZoomObjectMapMpo(zoomValue, mapZoomId, mapZoomName, fmc,
						dataPosition, dataSize, palette, map);
				if (i == 0)
					map.setZoom(0);
			}

			int borderPolygonCount = UtilsIO.readInt(fileStream, 4);
			if (borderPolygonCount < 0 || borderPolygonCount > fileSize / 8) {
				return;
			}
			for (int i = 0; i < borderPolygonCount; i++) {
				int y = UtilsIO.readInt(fileStream, 4);
				int x = UtilsIO.readInt(fileStream, 4);
				map.mBorderPolygon.add(new Point2D.Int(x, y));
			}

			int validSerialNumbersCount = UtilsIO.readInt(fileStream, 4);
			if (validSerialNumbersCount < 0 || validSerialNumbersCount > fileSize / 4) {
				return;
			}
			byte[] sn = new byte[validSerialNumbersCount * 4];
			fileStream.read(sn);
			if (coded)
				FileMapPsTypeMpx.decrypt(sn, 0, sn.length);
			for (int i = 0; i < validSerialNumbersCount; i++) {
				map.addSerialNumber(UtilsIO.readInt(sn, i * 4, 4));
			}
			map.userParametres = UtilsIO.readInt(fileStream, 4);
		} catch (Exception e) {
			Logger.e(TAG, "readMap(" + map.filePath + ")", e);
		} finally {
			Utils.closeStream(fileStream);
		}
	}
}
