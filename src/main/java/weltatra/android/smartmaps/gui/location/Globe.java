package weltatra.android.smartmaps.gui.location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Globe class for handling the 3d globe.
 * 
 */
public class Globe {
	// The sphere instance.
	private Sphere sphere;
	// Our vertex buffer.
	private FloatBuffer mVertexBuffer;
	// Our index buffer.
	private ShortBuffer mIndexBuffer;
	// Our UV texture buffer.
	private FloatBuffer mTexBuffer;
	// Our color buffer.
	private FloatBuffer mColorBuffer;
	// The number of indices.
	private int indiciesSize;
	// The radius of the sphere.
	private float radius;

	/**
	 * The Globe constructor.
	 * 
	 * @param q - The detail of the sphere.
	 * @param radius - The radius of the sphere.
	 */
	public Globe(int q, float radius) {
		// The radius is stored here and used only when a generate method calls computeToSphere.
		this.radius = radius;
		
		// Create our sphere.
		sphere = new Sphere(q * 2, q, 2, 1);
	}
	
	/**
	 * Generates a sphere with texture-mapping.
	 */
	public void generateTexturedSphere() {
		// Compute texturing.
		sphere.computeTexture();
		// Compute sphere.
		sphere.computeToSphere(radius);

		// The texture-buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sphere.verticies.length/3 * 2 * 4);
		// The size is two floats per vertex at four bytes each, matching the length of
		// sphere.textures. The byte order must be native for GL.
		byteBuffer.order(ByteOrder.nativeOrder());
		mTexBuffer = byteBuffer.asFloatBuffer();
		// The texture coordinates were taken from the flat grid, before computeToSphere replaced
		// the vertices.
		mTexBuffer.put(sphere.textures);
		mTexBuffer.position(0);

		// Finish building the sphere.
		finalizeSphere();
	}

	/**
	 * Generates a sphere with color-mapping.
	 * 
	 * @param r - The red value of the color to be applied. Value between 0 and 1.
	 * @param g - The green value of the color to be applied. Value between 0 and 1.
	 * @param b - The blue value of the color to be applied. Value between 0 and 1.
	 * @param a - The alpha value of the color to be applied. Value between 0 and 1.
	 */
	public void generateColorSphere(float r, float g, float b, float a) {
		// Compute colors.
		sphere.computeColors(r, g, b, a);
		// Compute sphere.
		sphere.computeToSphere(radius);

		// The color-buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sphere.colors.length * 4);
		// Four bytes per float of sphere.colors; the buffer uses native order for GL.
		byteBuffer.order(ByteOrder.nativeOrder());
		mColorBuffer = byteBuffer.asFloatBuffer();
		mColorBuffer.put(sphere.colors);
		mColorBuffer.position(0);

		// Finish building the sphere.
		finalizeSphere();
	}
	
	/**
	 * This function is called in the generateColorSphere- and 
	 * generateTexturedSphere-functions to build the buffers.
	 */
	private void finalizeSphere() {
		// The vertex-buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(sphere.verticies.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(sphere.verticies);
		// Rewind to 0 so glVertexPointer reads from the start.
		mVertexBuffer.position(0);

		// The index-buffer.
		ByteBuffer ibb = ByteBuffer.allocateDirect(sphere.indicies.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();
		mIndexBuffer.put(sphere.indicies);
		mIndexBuffer.position(0);

		// Every index is drawn as GL_TRIANGLES, so this is always a multiple of 3.
		indiciesSize = sphere.indicies.length;
	}
	
	/**
	 * The object own drawing function.
	 * Called from the renderer to redraw this instance
	 * with possible changes in values.
	 * 
	 * @param gl - The GL Context.
	 */
	public void draw(GL10 gl) {
		// Nothing is drawn until a generate method has run finalizeSphere.
		if(mIndexBuffer == null)
			return;

		// Point to our buffers.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		
		// Set the color or the texture.
		if(mColorBuffer != null)
		{
			// If both buffers exist, colour wins and the texture coordinates are ignored.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
		}
		else if(mTexBuffer != null)
		{
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// No texture is bound here, so whatever texture the caller has bound is used.
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		}

		// Draw the vertices as triangles
		gl.glDrawElements(GL10.GL_TRIANGLES, indiciesSize,
				GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		
		// Only the array that was enabled above is disabled; the vertex array stays enabled.
		if(mColorBuffer != null)
		{
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		else if(mTexBuffer != null)
		{
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}

	/**
	 * This class has all the code necessary to generate a sphere with
	 * textures. You have to specify a few parameters when you make 
	 * an instance. It generates the sphere as a list of triangles.
	 */
	private class Sphere {
		// Vertex and indices.
		private float verticies[];
		private short indicies[];
		
		// Colour buffer
		private float[] colors;
		
		// Texture buffer.
		private float textures[];

		// Variables for the sphere.
		private int colNum;
		private int rowNum;
		private float horWidth;
		private float verWidth;

		/**
		 * The constructor with all the parameters. These will create the plane
		 * grid that is later transformed to the sphere.
		 * 
		 * @param q Column number (As in Q=1,2,3...)
		 * @param p Row Number (as in P = 1,2,3...)
		 * @param horWidth Horizontal Width
		 * @param verWidth Vertical Width
		 */
		public Sphere(int q, int p, float horWidth, float verWidth) {
			this.colNum = q;
			this.rowNum = p;
			this.horWidth = horWidth;
			this.verWidth = verWidth;

			// Checking for valid starting parameters.
			if (this.colNum < 3) {
				// Counts below 3 are raised to 3. This also keeps the divisors (colNum - 1) and
				// (rowNum - 1) from reaching zero.
				this.colNum = 3;
			}
			
			if (this.rowNum < 3) {
				this.rowNum = 3;
			}
			
			// ============================ START VERTICIES ==================================
			// Create the vertices of the sphere.
			verticies = new float[this.colNum * this.rowNum * 3];

			// Spacing between columns. With Globe's width 2 and q 4 (8 columns), the step is 2/7.
			float horIncrement = this.horWidth / (this.colNum - 1);
			float verIncrement = this.verWidth / (this.rowNum - 1);
			
			// The grid is centred on the origin: x spans -horWidth/2..horWidth/2 and y spans
			// -verWidth/2..verWidth/2. For Globe this is [-1,1] by [-0.5,0.5].
			float rohWalk = -this.horWidth / 2;
			float phiWalk = -this.verWidth / 2; 
			
			// Vertices are stored row by row, so the vertex at (row i, column j) has number
			// i*colNum + j; z stays 0 until computeToSphere.
			int vertIndex = 0;
			
			for (int i = 0; i < this.rowNum; i++) {
				for (int j = 0; j < this.colNum; j++) {
					verticies[vertIndex++] = rohWalk;
					verticies[vertIndex++] = phiWalk;
					verticies[vertIndex++] = 0;	
					rohWalk += horIncrement;
				}
				phiWalk += verIncrement;
				// Reset x so every row starts at the left edge.
				rohWalk = -this.horWidth / 2;
			}
			// ============================ END VERTICIES ==================================

			
			// ============================ START POLYGON FACES ==================================
			// Note that each square will contain 2 polygons.
			indicies = new short[(this.colNum - 1) * (this.rowNum - 1) * 6];

			// Indices are shorts, so colNum*rowNum must not exceed 32768. With Globe's 2q by q
			// grid, q can be at most 128.
			int faceIndex = 0;
			
			for (int i = 0; i < this.rowNum; i++) {
				for (int j = 0; j < this.colNum - 1; j++) {
					// The upper triangle of row i joins it to row i-1, and the lower one joins it
					// to row i+1. The first row has no upper triangle and the last row no lower
					// one, so the count matches the array size of two triangles per grid cell.
					if (i % 2 == 0) {
						// Even odd triangles
						if (i != 0) {
							// Upper triangle. Exclude first row.
							indicies[faceIndex++] = (short) ((i - 1) * this.colNum + j + 1);
							indicies[faceIndex++] = (short) (this.colNum * i + j + 1);
							indicies[faceIndex++] = (short) (this.colNum * i + j);
						}
		
						if (i != this.rowNum - 1) {
							// Lower triangle, exclude last row.
							indicies[faceIndex++] = (short) (this.colNum * i + j);
							indicies[faceIndex++] = (short) (this.colNum * i + j + 1);
							// This lower triangle (i,j),(i,j+1),(i+1,j), together with row i+1's
							// upper triangle (i,j+1),(i+1,j+1),(i+1,j), covers one grid cell.
							indicies[faceIndex++] = (short) ((i + 1) * this.colNum + j);
						}
					} else {
						// Odd square triangles
						indicies[faceIndex++] = (short) ((i - 1) * this.colNum + j + 1);
						indicies[faceIndex++] = (short) (this.colNum * i + j + 1);
						indicies[faceIndex++] = (short) (this.colNum * i + j);
		
						if (i != this.rowNum - 1) {
							// Lower triangle.
							indicies[faceIndex++] = (short) (this.colNum * i + j);
							indicies[faceIndex++] = (short) (this.colNum * i + j + 1);
							indicies[faceIndex++] = (short) ((i + 1) * this.colNum + j);
						}
					}
				}				
			}
			// ============================ END POLYGON FACES ==================================			
		}

		/**
		 * This function is called from the Globe class when texturing a
		 * sphere. It calculates the texturing from the plane coordinates, so
		 * it has to be called before the computeToSphere() function.
		 */
		private void computeTexture() {
			// Now build the texture buffer
			textures = new float[((verticies.length / 3) * 2)];

			for (int i = 0; i < verticies.length / 3; i++) {
				float x = verticies[i * 3];
				float y = verticies[i * 3 + 1];

				for (int j = 0; j < 2; j++) {
					// Maps x from [-horWidth/2, horWidth/2] to u in [0,1]; with width 2, x = -1
					// gives 0 and x = 1 gives 1.
					textures[i * 2] = (x + horWidth / 2) / horWidth;
					textures[i * 2 + 1] = (y + verWidth / 2) / (verWidth);
				}
			}
		}
		
		/**
		 * This function is called from the Globe class when coloring a
		 * sphere. It fills the color array with the given rgba-color
		 * value that the user of the class specified.
		 * 
		 * @param r - The red value of the color to be applied. Value between 0 and 1.
		 * @param g - The green value of the color to be applied. Value between 0 and 1.
		 * @param b - The blue value of the color to be applied. Value between 0 and 1.
		 * @param a - The alpha value of the color to be applied. Value between 0 and 1.
		 */
		private void computeColors(float r, float g, float b, float a) {
			// Now build the color buffer
			colors = new float[((verticies.length) * 4)];

			// The same RGBA is written into every group.
			for (int i = 0; i < verticies.length; i++) {
				colors[i * 4] = r;
				colors[i * 4 + 1] = g;
				colors[i * 4 + 2] = b;
				colors[i * 4 + 3] = a;
			}
		}
		
		/**
		 * Transform to a 3D Sphere. This must be called to modify verticies in order
		 * to build a sphere from the original plane coordinates.
		 * x is taken as horizontal (longitude) and y as vertical (latitude).
		 * 
		 * @param radius
		 *            The radius of the sphere to transform too.
		 */
		private void computeToSphere(float radius) {

			// loop through each x, y value pair computing x, y, z for vertex
			for (int i = 0; i < this.verticies.length; i += 3) {
				float x = verticies[i];
				float y = verticies[i + 1];

				// Scaled latitude and longitude.
				y *= -1;
				// With y negated and in [-verWidth/2, verWidth/2], lat covers [-π/2, π/2], so the
				// first grid row lands at +π/2.
				float lat = (float)((((y / this.verWidth)) * Math.PI));
				// lon covers [-π, π], so the first and last columns meet at the same seam
				// positions but keep different texture u values.
				float lon = (float)(((((x*2) / this.horWidth)) * Math.PI));
				
				// Compute new x,y,z and replace old values
				float[] xyz = Utils3D.computeXYZFromLatLon(lat, lon, radius);
				
				// The vertices are replaced in place; after this call they no longer hold grid
				// coordinates.
				verticies[i]     = xyz[0];  // x
				verticies[i + 1] = xyz[1];  // y
				verticies[i + 2] = xyz[2];  // z
			}
		}
		
		/** This prints to String each vertices set
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {

			StringBuffer sb = new StringBuffer();
			sb.append("Vertices:");
			for (int i = 0; i < this.verticies.length; i += 3) {
				sb.append(verticies[i] + ", " + verticies[i + 1] + ", "
						+ verticies[i + 2] + "\n");
			}

			sb.append("Indices:");
			for (int k = 0; k < this.indicies.length; k++) {
				sb.append(indicies[k] + ", ");
			}
			return sb.toString();
		}
	}
}
