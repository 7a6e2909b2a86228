package weltatra.android.smartmaps.utils.geometry;

/**
 * A point in a plane; Point2D.Double holds double and Point2D.Int int coordinates.
 */
public abstract class Point2D {

	public abstract double getX();

	public abstract double getY();

	public static class Double extends Point2D {

		public double x;
		public double y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public void setLocation(double x, double y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}
	}

	public static class Int extends Point2D {

		public int x;
		public int y;

		public Int(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}
	}
}
