package weltatra.android.smartmaps.utils.math;

/**
 * Least-squares fit of a polynomial y = c0 + c1 t + ... + cd t^d to points (x, y). With fewer
 * than degree + 1 points the degree is lowered to points - 1. x is mapped to t in [-1, 1]
 * before the fit, and the system is solved by Householder QR, which keeps high degrees stable.
 */
public class PolynomialRegression {

	private double[] coefficients;
	private double xMiddle;
	private double xHalfRange;

	public PolynomialRegression(double[] x, double[] y, int degree) {
		int n = x.length;
		int m = Math.max(0, Math.min(degree, n - 1) + 1);
		coefficients = new double[m];
		if (m == 0)
			return;

		double min = x[0], max = x[0];
		for (int i = 1; i < n; i++) {
			min = Math.min(min, x[i]);
			max = Math.max(max, x[i]);
		}
		xMiddle = (max + min) / 2.0;
		xHalfRange = max > min ? (max - min) / 2.0 : 1.0;

		// Vandermonde matrix a (n x m) and right side b
		double[][] a = new double[n][m];
		double[] b = y.clone();
		for (int i = 0; i < n; i++) {
			double t = (x[i] - xMiddle) / xHalfRange;
			a[i][0] = 1.0;
			for (int j = 1; j < m; j++)
				a[i][j] = a[i][j - 1] * t;
		}

		// Householder QR: a becomes the reflection vectors (on and below the diagonal) and R
		// (above it, diagonal in rDiag); each reflection is applied to b as well, giving Q^T b
		double[] rDiag = new double[m];
		for (int k = 0; k < m; k++) {
			double norm = 0.0;
			for (int i = k; i < n; i++)
				norm = Math.hypot(norm, a[i][k]);
			if (norm != 0.0) {
				if (a[k][k] < 0)
					norm = -norm;
				for (int i = k; i < n; i++)
					a[i][k] /= norm;
				a[k][k] += 1.0;
				for (int j = k + 1; j < m; j++)
					reflect(a, k, j, n);
				double s = 0.0;
				for (int i = k; i < n; i++)
					s += a[i][k] * b[i];
				s = -s / a[k][k];
				for (int i = k; i < n; i++)
					b[i] += s * a[i][k];
			}
			rDiag[k] = -norm;
		}

		// back substitution R c = Q^T b; a dependent column gets coefficient 0
		for (int k = m - 1; k >= 0; k--) {
			double s = b[k];
			for (int j = k + 1; j < m; j++)
				s -= a[k][j] * coefficients[j];
			coefficients[k] = rDiag[k] == 0.0 ? 0.0 : s / rDiag[k];
		}
	}

	/**
	 * Applies the reflection stored in column k of a to column j.
	 */
	private static void reflect(double[][] a, int k, int j, int n) {
		double s = 0.0;
		for (int i = k; i < n; i++)
			s += a[i][k] * a[i][j];
		s = -s / a[k][k];
		for (int i = k; i < n; i++)
			a[i][j] += s * a[i][k];
	}

	/**
	 * Value of the fitted polynomial at x.
	 */
	public double getYResult(double x) {
		double t = (x - xMiddle) / xHalfRange;
		double result = 0.0;
		for (int j = coefficients.length - 1; j >= 0; j--)
			result = result * t + coefficients[j];
		return result;
	}
}
