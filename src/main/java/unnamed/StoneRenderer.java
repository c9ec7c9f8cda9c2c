/*
 * Draws a game stone around the origin as a short cylinder with a bevelled top: an outer wall, a
 * sloped rim ring and a flat top disc. The static initializer fills one GL buffer per part and
 * loads the "side" and "top" shaders, so the class must first be used with a GL context current.
 * draw then renders the rings as quad strips with the side shader and the disc as a triangle fan
 * with the top shader.
 */
package unnamed;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

public final class StoneRenderer {
	private static int segmentCount = 64;
	private static float rimHeight = 0.03f;
	private static float radius = 0.37f;
	/**
	 * The top is narrower than the base by the rim height, so the rim runs 0.03 inward while
	 * rising 0.03, a 45° bevel from radius 0.37 to 0.34.
	 */
	private static float topRadius = radius-rimHeight;
	/**
	 * Height of the top face, 0.37*0.4 = 0.148.
	 */
	public static float baseHeight = radius*0.4f;

	private static int topVertices;
	private static int outerRingVertices;
	private static int innerRingVertices;
	private static ShaderProgram topShader;
	private static ShaderProgram sideShader;

	static {
		FloatBuffer top = BufferUtils.createFloatBuffer(segmentCount*3);
		// Rings hold segmentCount+1 vertex pairs so the strip closes on its start, 65 pairs or 390
		// floats for 64 segments; the fan needs only the 64 rim points.
		FloatBuffer borderRingOuter = BufferUtils.createFloatBuffer((segmentCount+1)*3*2);
		FloatBuffer borderRingInner = BufferUtils.createFloatBuffer((segmentCount+1)*3*2);
		for (int i = 0; i < segmentCount; i++) {
			double angle = 2*Math.PI*i/segmentCount;
			top.put((float)Math.cos(angle)*topRadius);
			top.put((float)Math.sin(angle)*topRadius);
			top.put(baseHeight);
			
			borderRingOuter.put((float)Math.cos(angle)*radius);
			borderRingOuter.put((float)Math.sin(angle)*radius);
			borderRingOuter.put(baseHeight-rimHeight);
			// Each ring gets an upper and a lower vertex per angle, and the quad strip joins
			// consecutive pairs into a band.
			borderRingOuter.put((float)Math.cos(angle)*radius);
			borderRingOuter.put((float)Math.sin(angle)*radius);
			borderRingOuter.put(0);
			
			borderRingInner.put((float)Math.cos(angle)*topRadius);
			borderRingInner.put((float)Math.sin(angle)*topRadius);
			borderRingInner.put(baseHeight);
			borderRingInner.put((float)Math.cos(angle)*radius);
			borderRingInner.put((float)Math.sin(angle)*radius);
			borderRingInner.put(baseHeight-rimHeight);
		}
		//add first point to complete the ring
		borderRingOuter.put(radius);
		borderRingOuter.put(0);
		borderRingOuter.put(baseHeight-rimHeight);
		borderRingOuter.put(radius);
		borderRingOuter.put(0);
		borderRingOuter.put(0);
		borderRingInner.put(topRadius);
		borderRingInner.put(0);
		borderRingInner.put(baseHeight);
		borderRingInner.put(radius);
		borderRingInner.put(0);
		borderRingInner.put(baseHeight-rimHeight);
		
		top.flip();
		topVertices = GL15.glGenBuffers();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, topVertices);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, top, GL15.GL_STATIC_DRAW);

		borderRingOuter.flip();
		outerRingVertices = GL15.glGenBuffers();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, outerRingVertices);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, borderRingOuter, GL15.GL_STATIC_DRAW);

		borderRingInner.flip();
		innerRingVertices = GL15.glGenBuffers();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, innerRingVertices);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, borderRingInner, GL15.GL_STATIC_DRAW);
		
		topShader = new ShaderProgram("top");
		sideShader = new ShaderProgram("side");
	}

	/**
	 * Draws a stone centered at (0,0), standing on z=0
	 */
	public static void draw() {
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		
		GL20.glUseProgram(sideShader.getProgramId());
		GL20.glUniform1f(GL20.glGetUniformLocation(sideShader.getProgramId(), "zNormal"), 0);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, outerRingVertices);
		GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0L);
		GL11.glDrawArrays(GL11.GL_QUAD_STRIP, 0, (segmentCount+1)*2);

		GL20.glUniform1f(GL20.glGetUniformLocation(sideShader.getProgramId(), "zNormal"), radius);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, innerRingVertices);
		GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0L);
		GL11.glDrawArrays(GL11.GL_QUAD_STRIP, 0, (segmentCount+1)*2);

		GL20.glUseProgram(topShader.getProgramId());
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, topVertices);
		GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0L);
		// A fan over the 64 rim points covers the convex disc in 62 triangles sharing the first
		// point, so no centre vertex is needed.
		GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, segmentCount);
		
		GL20.glUseProgram(0);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}
}
