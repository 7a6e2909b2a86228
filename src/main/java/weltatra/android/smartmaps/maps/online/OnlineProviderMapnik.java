/*
 * Provider that builds the tile path by filling {x}, {y} and {z} in a coordinate template. The {z}
 * value is derived from the zoom using an offset and a sign. These are parsed once from zValue at
 * construction.
 */
package weltatra.android.smartmaps.maps.online;

import weltatra.android.smartmaps.utils.Utils;

public class OnlineProviderMapnik extends OnlineProvider {
	
	private String coordinatePart;
	
	private int particularZoomPart1 = 0;
	private int particularZoomPart2 = 0;
	private boolean particularZoomSignPlus = true;
	
	private boolean mHackEniro;
	
	public OnlineProviderMapnik(int id, int provider, String mode,
			int minimumZoomLevel, int maximumZoomLevel,
			int tileSize, String url, 
			String coord, String zValue) {
		this(id, provider, mode,
				minimumZoomLevel, maximumZoomLevel,
				tileSize, url, 
				coord, zValue, 0);
	}
		
	public OnlineProviderMapnik(int id, int provider, String mode,
			int minimumZoomLevel, int maximumZoomLevel,
			int tileSize, String url, 
			String coord, String zValue, int mppx) {
		super(id, provider, mode,
				minimumZoomLevel, maximumZoomLevel,
				tileSize, url, mppx);
		this.coordinatePart = coord;
		
		// Text after a leading {z} becomes an offset added after the zoom. Text before a trailing
		// {z} becomes the leading term, and the character just before the token picks the sign. If
		// zValue has neither form, both terms stay 0 and the sign stays plus, so the zoom passes
		// through unchanged.
		if (zValue.startsWith("{z}")) {
			particularZoomPart2 = Utils.parseInt(zValue.substring("{z}".length()));
		} else if (zValue.endsWith("{z}")) {
			particularZoomPart1 = Utils.parseInt(zValue.substring(0, zValue.length() - "{z}".length()));
			if(zValue.charAt(zValue.length() - "{z}".length() - 1) == '+') {
				particularZoomSignPlus = true;
			} else {
				particularZoomSignPlus = false;
			}
		}
		
		mHackEniro = false;
	}
	
	
	protected void hackEniro() {
		mHackEniro = true;
	}

	@Override
	protected String getCoordinatePart(int x, int y, int z) {
		if (mHackEniro) {
			// Hack for ENIRO map tiles
			y = mapWidthInTilesAtZoom[z] - y - 1;
		}
		
		return coordinatePart.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)).replace("{z}", String.valueOf(getZoomPart(z)));
	}

	public int getZoomPart(int z) {
		if(particularZoomSignPlus) {
			// Example with leading term 17 and a minus sign: zoom 5 gives 17 - 5 + 0 = 12.
			return particularZoomPart1 + z + particularZoomPart2;
		} else {
			return particularZoomPart1 - z + particularZoomPart2;
		}
	}
}
