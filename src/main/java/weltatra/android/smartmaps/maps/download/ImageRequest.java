/*
 * Describes one map tile request. It holds the url, which TileCache also uses as its cache key,
 * along with the tile size, grid coordinates or a draw position, and the bitmap. The cache and the
 * worker fill in that bitmap and its validity flag.
 */
package weltatra.android.smartmaps.maps.download;

import android.graphics.Bitmap;

public class ImageRequest {

    public final static String DATA_FILENAME = "filename";
    public final static String DATA_PROPERTY = "property";
    /**
     * imgValid false with a non-null img means a placeholder, such as the loading or
     * connection-not-found image set by TileCache.
     */
    public Bitmap img = null;
    public boolean imgValid = false;
    public String url = null;
    public int drawX = 0, drawY = 0;
    public int tileSizeX = 0, tileSizeY = 0;
    public int x = 0, y = 0, z = 0;
    /**
     * Milliseconds of the last cache hit in getImage; 0 until then. Cache eviction keeps the
     * largest values.
     */
    public long lastUsed = 0;
    /**
     * Set true by both constructors; TileCache.addNewRequests queues a request only while this is
     * true and imgValid is false.
     */
    public boolean downloadTile;
    
    /**
     * Not set by either constructor; these default to 0 and appear in toString.
     */
    public int reduceLeft = 0;
	public int reduceTop = 0;
	public int reduceRight = 0;
	public int reduceBottom = 0;

    public ImageRequest(String url, int sizeX, int sizeY, int x, int y, int z) {
        this.url = url;

        this.x = x;
        this.y = y;
        this.z = z;

        // Grid-based requests always draw at 0,0.
        initializeBasics(sizeX, sizeY, 0, 0);
    }

    /**
     * Leaves x, y and z at 0.
     */
    public ImageRequest(String url, int sizeX, int sizeY, int drawX, int drawY) {
        this.url = url;
        initializeBasics(sizeX, sizeY, drawX, drawY);
    }

    private void initializeBasics(int sizeX, int sizeY, int drawX, int drawY) {
        this.tileSizeX = sizeX;
        this.tileSizeY = sizeY;
        this.drawX = drawX;
        this.drawY = drawY;

        this.img = null;
        this.imgValid = false;

        this.lastUsed = 0;
        
        this.downloadTile = true;
    }

    public String toString() {
        return "ImageRequest: [" + url + ", " + (img != null) + ", " + imgValid + ", "
                + tileSizeX + ", " + tileSizeY + ", " + drawX + ", " + drawY + ", " + lastUsed
                + ", red:" + reduceLeft + ", " + reduceTop + ", " + reduceRight + ", " + reduceBottom +
                "]";
    }
}
