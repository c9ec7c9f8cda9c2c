/*
 * A mutable three-float vector with helpers that create direct, native-order float buffers for
 * passing data to OpenGL.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public final String toString() {
		return "x=" + x + " y=" + y + " z=" + z;
	}
	
	public static FloatBuffer allocateFloatBuffer(int capacity) {
		// Shifting by 2 turns a float count into bytes, four per float.
		return allocateNativeBuffer(capacity<<2).asFloatBuffer();
	}
	
	public static FloatBuffer toFloatBuffer(float... values) {
		// fixed size of 12 floats
		FloatBuffer floatBuffer = allocateNativeBuffer(48).asFloatBuffer();
		// More than twelve values throw BufferOverflowException; flip limits the buffer to the
		// values given, such as HexagonRenderer's six 2D corners.
		floatBuffer.put(values).flip();
		return floatBuffer;
	}
	
	/**
	 * Returns a direct buffer in native byte order.
	 */
	private static ByteBuffer allocateNativeBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
	}
}
