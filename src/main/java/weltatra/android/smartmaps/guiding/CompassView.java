package weltatra.android.smartmaps.guiding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import weltatra.android.smartmaps.utils.Utils;

/**
 * Compass of the guiding screen: a rose turned so its north points to the real north, and an
 * arrow pointing to the target.
 */
public class CompassView extends View {

	private float azimuthToTarget;
	private float deviceAzimuth;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();

	public CompassView(Context context) {
		super(context);
	}

	/**
	 * Both angles in degrees clockwise from north; callable from any thread.
	 */
	public void moveAngles(float azimuthToTarget, float deviceAzimuth) {
		this.azimuthToTarget = azimuthToTarget;
		this.deviceAzimuth = deviceAzimuth;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.9f;
		if (radius <= 0)
			return;

		// rose
		canvas.save();
		canvas.rotate(-deviceAzimuth, cx, cy);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Utils.getDpPixels(2));
		paint.setColor(Color.GRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		for (int angle = 0; angle < 360; angle += 30) {
			canvas.drawLine(cx, cy - radius, cx, cy - radius * (angle % 90 == 0 ? 0.85f : 0.92f), paint);
			canvas.rotate(30, cx, cy);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius * 0.15f);
		String[] sides = new String[] { "N", "E", "S", "W" };
		for (int i = 0; i < 4; i++) {
			paint.setColor(i == 0 ? Color.RED : Color.GRAY);
			canvas.drawText(sides[i], cx, cy - radius * 0.65f, paint);
			canvas.rotate(90, cx, cy);
		}
		canvas.restore();

		// arrow to the target
		canvas.save();
		canvas.rotate(azimuthToTarget - deviceAzimuth, cx, cy);
		arrow.reset();
		arrow.moveTo(cx, cy - radius * 0.8f);
		arrow.lineTo(cx + radius * 0.15f, cy + radius * 0.3f);
		arrow.lineTo(cx, cy + radius * 0.15f);
		arrow.lineTo(cx - radius * 0.15f, cy + radius * 0.3f);
		arrow.close();
		paint.setColor(Color.rgb(0, 160, 0));
		canvas.drawPath(arrow, paint);
		canvas.restore();
	}
}
