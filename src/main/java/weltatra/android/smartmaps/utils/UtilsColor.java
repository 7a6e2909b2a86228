package weltatra.android.smartmaps.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UtilsColor {

	/**
	 * Inverts the RGB components of a color, keeping its alpha.
	 * 
	 * @param c color to invert
	 * @return inverted color
	 */
	public static int invert(int c) {
		int colorMax = Color.WHITE;
		int a, r, g, b;
		int R, G, B;
		R = Color.red(colorMax);
		G = Color.green(colorMax);
		B = Color.blue(colorMax);

		a = Color.alpha(c);
		r = Color.red(c);
		g = Color.green(c);
		b = Color.blue(c);

		r = R - r;
		g = G - g;
		b = B - b;
		c = Color.argb(a, r, g, b);
		return c;
	}

	/**
	 * Makes all pixels of the given color fully transparent.
	 * 
	 * @param image2 source bitmap
	 * @param color color to erase
	 * @return new Bitmap
	 */
	public static Bitmap eraseColor(Bitmap image2, int color) {
		int width = image2.getWidth();
		int height = image2.getHeight();
		Bitmap newBitmap = image2.copy(Bitmap.Config.ARGB_8888, true);
		newBitmap.setHasAlpha(true);
		int len = width * height;
		int[] pixels = new int[len];
		image2.getPixels(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == color)
				pixels[i] = 0x00000000;
		}

		newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return newBitmap;
	}
}
