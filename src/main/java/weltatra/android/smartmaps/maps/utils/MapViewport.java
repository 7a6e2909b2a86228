/*
 * Rectangular viewport that maps pixel positions to a plane of longitude and latitude and back by
 * linear scaling around a center. A span of xDimm by yDimm is spread over xMax by yMax pixels.
 * Corners are derived from center and span by calculateEndPoints, or set by a subclass and reduced
 * to span and center by calculateDimension and calculateCenter. Pixel y grows downward while
 * latitude grows upward, so the y terms are subtracted.
 */
package weltatra.android.smartmaps.maps.utils;

import weltatra.android.smartmaps.utils.geometry.Point2D;

public class MapViewport {
	
	protected int xMax;
	protected int yMax;
	/**
	 * These corners are reused and changed in place by calculateEndPoints. They stay null after
	 * the no-argument constructor until a subclass assigns them.
	 */
	protected Point2D.Double topLeft, topRight, bottomLeft, bottomRight;
	private Point2D.Double center;
	
	protected double xDimm;
	protected double yDimm;
	
	public MapViewport() {
		
	}
	
	public MapViewport(Point2D.Double center, double lonDimm, double latDimm,
			int xmax, int ymax) {
		this.xMax = xmax;
		this.yMax = ymax;
		this.center = center;
		this.xDimm = lonDimm;
		this.yDimm = latDimm;
		
		topLeft = new Point2D.Double();
		topRight = new Point2D.Double();
		bottomLeft = new Point2D.Double();
		bottomRight = new Point2D.Double();
		
		calculateEndPoints();
	}
	
	public void setCenter(Point2D.Double center) {
		// The given object is kept, not copied, so a later calculateCenter writes into the
		// caller's instance.
		this.center = center;
		calculateEndPoints();
	}
	
	public Point2D.Double getCenter() {
		return center;
	}
	
	/**
	 * Check if coordinate is within viewport
	 */
	public boolean containPoint(Point2D.Double p) {
		
		// Takes topLeft as holding the largest y and smallest x and bottomRight the opposite;
		// points on an edge count as inside.
		if(p.y > topLeft.y || p.y < bottomRight.y)
			return false;
		if(p.x < topLeft.x || p.x > bottomRight.x)
			return false;
		
		return true;
	}
	
	// convert pixels to lon,lat
	public Point2D.Double convertToPrimaryViewportSystem(double x, double y) {
		return convertToPrimaryViewportSystem(x, y, 1);
	}
	
	public Point2D.Double convertToPrimaryViewportSystem(double x, double y,
			float scale) {
		// Example with xMax 100, center.x 10, xDimm 2: pixel 75 gives 10 + 0.25 * 2 = 10.5 at
		// scale 1, and 10.25 at scale 2, since scale divides the span.
		double lonTemp = center.x + ((x / (double) xMax) - 0.5) * xDimm
				/ (double) scale;
		double latTemp = center.y - ((y / (double) yMax) - 0.5) * yDimm
				/ (double) scale;
		
		return new Point2D.Double(lonTemp, latTemp);
	}
	
	// convert lon, lat to pixels
	public Point2D.Double convertToSecondaryPixelSystem(Point2D.Double p) {
		return convertToSecondaryPixelSystem(p, 1);
	}
	
	public Point2D.Double convertToSecondaryPixelSystem(Point2D.Double p,
			float scale) {
		// This reverses the mapping above: 10.5 gives 50 + (int)(0.5 / 2 * 100) = 75. Both the
		// offset cast and xMax / 2 truncate, so an odd size drops half a pixel.
		int pxTemp = xMax / 2
				+ (int) (((p.x - center.x) * (double) scale / xDimm) * (double) xMax);
		int pyTemp = yMax / 2
				- (int) (((p.y - center.y) * (double) scale / yDimm) * (double) yMax);
		
		return new Point2D.Double(pxTemp, pyTemp);
	}
	
	public double getLatitudeDimension() {
		return this.yDimm;
	}
	
	public double getLongitudeDimension() {
		return this.xDimm;
	}
	
	protected void calculateCenter() {
		if(center == null)
			center = new Point2D.Double();
		// Takes the mean of the four corners, so it also serves a rotated or skewed quadrilateral.
		center.y = (topLeft.y + topRight.y + bottomLeft.y + bottomRight.y) / 4;
		center.x = (topLeft.x + topRight.x + bottomLeft.x + bottomRight.x) / 4;
	}
	
	protected void calculateDimension() {
		// Calculate dimension
		yDimm = Math.abs((topLeft.y - bottomLeft.y) + (topRight.y - bottomRight.y))
				/ 2;
		xDimm = Math.abs((topRight.x - topLeft.x) + (bottomRight.x - bottomLeft.x))
				/ 2;
	}
	
	protected void calculateEndPoints() {
		// Needs center and all four corner objects to exist; each corner is placed half a span
		// from the center.
		topLeft.y = center.y + yDimm / 2;
		topLeft.x = center.x - xDimm / 2;
		topRight.y = center.y + yDimm / 2;
		topRight.x = center.x + xDimm / 2;
		bottomLeft.y = center.y - yDimm / 2;
		bottomLeft.x = center.x - xDimm / 2;
		bottomRight.y = center.y - yDimm / 2;
		bottomRight.x = center.x + xDimm / 2;
	}
	
	public int getXmax() {
		return xMax;
	}
	
	public int getYmax() {
		return yMax;
	}
	
	public final static int CORNER_TOP_LEFT = 1;
	public final static int CORNER_TOP_RIGHT = 2;
	public final static int CORNER_BOTTOM_LEFT = 3;
	public final static int CORNER_BOTTOM_RIGHT = 4;
	
	/**
	 * Returns coordinates of one of the viewport corners
	 */
	public Point2D.Double getCorner(int value) {
		// Returns the live corner object, so a caller's change moves the viewport corner; any
		// value outside 1 to 4 gives null.
		if(value > 0 && value < 5) {
			switch (value) {
				case CORNER_TOP_LEFT:
					return topLeft;
				case CORNER_TOP_RIGHT:
					return topRight;
				case CORNER_BOTTOM_LEFT:
					return bottomLeft;
				case CORNER_BOTTOM_RIGHT:
					return bottomRight;
			}
		}
		return null;
	}
	
	public String toString() {
		return " Map viewport: [" + xMax + "," + yMax + "], centY:" + center.y
				+ ", centX:" + center.x + ", dim_lon:" + xDimm + ", dim_lat:" + yDimm;
	}
}
