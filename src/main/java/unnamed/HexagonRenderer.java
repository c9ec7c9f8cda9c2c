/*
 * Draws a flat regular hexagon of circumradius 1 around the origin in one color and alpha, from a
 * vertex buffer filled once when the class loads, which needs a current GL context.
 */
package unnamed;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

public final class HexagonRenderer {
	private static int vertexBuffer = GL15.glGenBuffers();
	
	static {
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
		// 0.866 is about sin 60°, the y of the corners at 60° and 120°.
		float f = 0.866f;
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, Vector3.toFloatBuffer(
				 1,0, 0.5f,f, -0.5f,f, -1,0, -0.5f,-f, 0.5f,-f), GL15.GL_STATIC_DRAW);
	}
	
	public static void draw(Vector3 color, float transparency) {
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
		GL11.glVertexPointer(2, GL11.GL_FLOAT, 0, 0L);
		GL11.glColor4f(color.x, color.y, color.z, transparency);
		GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 6);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}
}
