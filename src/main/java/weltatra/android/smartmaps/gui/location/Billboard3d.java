package weltatra.android.smartmaps.gui.location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A textured quad that always faces the camera, centred at the current origin. The caller
 * translates to its place and binds the texture before draw.
 * 
 */
public class Billboard3d {

	// Our vertex buffer.
	private FloatBuffer mVertexBuffer;
	// Our UV texture buffer.
	private FloatBuffer mTexBuffer;
	// Our color buffer.
	private FloatBuffer mColorBuffer;

	private float width, height, depth;

	/**
	 * @param width width of the quad
	 * @param height height of the quad
	 * @param depth distance of the quad from the origin towards the camera
	 */
	public Billboard3d(float width, float height, float depth) {
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	/**
	 * Builds the quad in one colour, which tints the texture.
	 * 
	 * @param r - The red value of the color to be applied. Value between 0 and 1.
	 * @param g - The green value of the color to be applied. Value between 0 and 1.
	 * @param b - The blue value of the color to be applied. Value between 0 and 1.
	 * @param a - The alpha value of the color to be applied. Value between 0 and 1.
	 */
	public void generateBillboard(float r, float g, float b, float a) {
		float w = width / 2;
		float h = height / 2;
		// triangle strip: bottom left, bottom right, top left, top right
		float vertices[] = new float[] { -w, -h, depth, w, -h, depth, -w, h, depth, w, h, depth };
		// bitmap rows start at the top, so the top of the quad takes t = 0
		float texture[] = new float[] { 0, 1, 1, 1, 0, 0, 1, 0 };
		float colors[] = new float[] { r, g, b, a, r, g, b, a, r, g, b, a, r, g, b, a };

		mVertexBuffer = toBuffer(vertices);
		mTexBuffer = toBuffer(texture);
		mColorBuffer = toBuffer(colors);
	}

	private static FloatBuffer toBuffer(float[] values) {
		// GL reads the raw bytes, so the direct buffer must use the platform's native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Draws the quad with the rotation of the modelview matrix removed, so it faces the camera.
	 * 
	 * @param gl - The GL Context.
	 */
	public void draw(GL10 gl) {
		// Nothing is drawn until generateBillboard has run.
		if (mVertexBuffer == null)
			return;

		gl.glPushMatrix();
		if (gl instanceof GL11) {
			float[] matrix = new float[16];
			((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrix, 0);
			// keep the translation, replace the rotation by the identity
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					matrix[i * 4 + j] = i == j ? 1 : 0;
			gl.glLoadMatrixf(matrix, 0);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		// Only the arrays enabled here for the quad are disabled; the vertex array stays enabled.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();
	}
}
