package weltatra.android.smartmaps.gui.location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class has all the code necessary to draw a circle. You have to 
 * specify the amount of vertexes around the circle, the radius and the
 * color.
 * 
 */
public class CirclePlane {

	// Our vertex buffer.
	private FloatBuffer mVertexBuffer;
	// Our index buffer.
	private ShortBuffer mIndexBuffer;
	// Our color buffer.
	private FloatBuffer mColorBuffer;
	
	// The number of indices.
	private int indicesSize;

	/**
	 * The circle constructor.
	 * 
	 * @param vertexAmount: Specifies the amount of vertexes, more vertexes it
	 * has more "round" it gets but requires more power to draw.
	 * @param radius: The radius of the circle.
	 * @param r: The red value of the color to be applied. Value between 0 and 1.
	 * @param g: The green value of the color to be applied. Value between 0 and 1.
	 * @param b: The blue value of the color to be applied. Value between 0 and 1.
	 * @param a: The alpha value of the color to be applied. Value between 0 and 1.
	 */
	public CirclePlane(int vertexAmount, float radius, 
			float r, float g, float b, float a) 
	{
		// One centre vertex plus vertexAmount rim vertices, three floats each; the centre stays at
		// (0,0,0) because new arrays start zeroed. For vertexAmount 4 this is 15 floats.
		float vertices[] = new float[(vertexAmount+1)*3];
		// The index 0 is center of the circle. Vertices follow and should be in 
		// counter-clockwise order.

		double increment = (Math.PI * 2)/vertexAmount;
		// The first rim vertex (index 1) sits at (radius, 0, 0). The loop runs vertexAmount times,
		// so the angle never reaches 2π and no rim vertex duplicates index 1.
		double currentAngle = 0;
		
		// In this loop we create all the vertexes around the center, it starts
		// with index 3 because the center has index 0.
		for (int i = 3; i < vertices.length; i += 3) {
            vertices[i] = (float) ((double) radius * Math.cos(currentAngle));
            // The circle lies in the x-z plane; y is always 0.
            vertices[i + 1] = 0;
            vertices[i + 2] = (float) ((double) radius * Math.sin(currentAngle));

            currentAngle += increment;
        }
		
		// The triangles need to be specified in a special way for them to 
		// work properly. The indices will be set as 0, 1, 2, 0, 2, 3, 0, 3, 4, 
		// ..., 0, n-1, n, 0, n, 1. If we do this, all the triangles will share 
		// the vertex 0 as a common point for all triangles. And each triangle 
		// that is next to each other share one side.
		short[] indices = new short[vertexAmount*3];
		int indiciesIndex = 0;

		for (int i = 0; i < vertexAmount; i++) {
			indices[indiciesIndex++] = 0;
			indices[indiciesIndex++] = (short) (i+1);
			// On the last pass i+2 equals vertexAmount+1, one past the last vertex. The check
			// below overwrites that slot. Vertex numbers must fit in a short, so vertexAmount must
			// stay at or below 32766.
			indices[indiciesIndex++] = (short) (i+2);
			
			// This part makes sure that the last two vertices are correctly
			// connected to 0 and 1, instead of for example 4 and 5.
			if (i == vertexAmount-1) {
				// This is the slot just written above. For vertexAmount 4 the list 0,1,2, 0,2,3,
				// 0,3,4, 0,4,5 becomes 0,1,2, 0,2,3, 0,3,4, 0,4,1.
				indices[indices.length-1] = 1;
			}
		}
		
		indicesSize = indices.length;
		
		// We create the color-array.
		float colors[] = new float[vertices.length * 4];
		
		// Every group gets the same RGBA, so the circle is a single flat colour.
		for (int i = 0; i < vertices.length; i++) {
			int index = i * 4;
			
			colors[index] = r;
			colors[index + 1] = g;
			colors[index + 2] = b;
			colors[index + 3] = a;
		}

		// The vertex-buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		// GL reads the raw bytes, so the direct buffer must use the platform's native byte order.
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(vertices);
		// Rewind so GL reads from the first element rather than from the end of what was written.
		mVertexBuffer.position(0);
		
		// The index-buffer.
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();
		mIndexBuffer.put(indices);
		mIndexBuffer.position(0);
		
		// The color-buffer.
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asFloatBuffer();
		mColorBuffer.put(colors);
		mColorBuffer.position(0);
	}
	
	/**
	 * The object own drawing function.
	 * Called from the renderer to redraw this instance
	 * with possible changes in values.
	 * 
	 * @param gl - The GL Context.
	 */
	public void draw(GL10 gl) {
		// Clockwise winding.
		gl.glFrontFace(GL10.GL_CW);

		// Enable the vertex and color state.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		// Point to our buffers.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		// Four components per colour, matching the RGBA groups written above.
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);

		// Draw the vertices as triangles.
		gl.glDrawElements(
				GL10.GL_TRIANGLES, 
				indicesSize,
				GL10.GL_UNSIGNED_SHORT, 
				mIndexBuffer);
		
		// Disable the client state before leaving.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
