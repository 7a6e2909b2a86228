package weltatra.android.smartmaps.maps.fileMaps;

/**
 * A .mpo file: laid out as a .mxo file (same magic, nothing coded, no pad bytes), with the zoom
 * structure palette and tile block of a .map file (see FileMapPsTypeMap).
 */
public class FileMapPsTypeMpo extends FileMapPsTypeAbstract {

	public FileMapPsTypeMpo(String filePath) {
		super(filePath);
	}

	@Override
	protected void initMap() {
		FileMapPsTypeMap.readMap(this, 0x504C584F, false);
	}
}
