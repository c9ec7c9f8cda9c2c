/*
 * Builds and links a GL program from one resource file: the vertex shader first, then fragment or
 * geometry sections, each starting on a line that begins with "----- ". Sections are compiled and
 * attached in file order, the program is linked, and three matrix uniform locations are looked up.
 */
package unnamed;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Scanner;

import org.lwjgl.opengl.ARBGeometryShader4;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class ShaderProgram {
	private int programId;
	private int projectionMatrixLocation;
	private int modelViewMatrixLocation;
	private int normalMatrixLocation;
	private final FloatBuffer matrixBuffer = Vector3.allocateFloatBuffer(16);
	private final FloatBuffer normalMatrixBuffer = Vector3.allocateFloatBuffer(9);

	/**
	 * Load shader file (vertex shader first, then fragment and geometry shaders each
	 * introduced by a line starting with "----- f" or "----- g") from /res/shaders folder
	 * @param shaderName name of the shader (file)
	 */
	public ShaderProgram(String shaderName) {
		programId = GL20.glCreateProgram();
		InputStream input = getClass().getResourceAsStream("/res/shaders/" + shaderName + ".glsl");
		if (input == null) {
			throw new RuntimeException("Shader source file " + shaderName + " not found!");
		}
		try (Scanner scanner = new Scanner(input)) {
			// Scanning to \Z takes the whole file as one token; splitting at line starts with
			// "----- " gives the vertex source first and then one piece per section, whose first
			// two letters name its type.
			String[] sources = scanner.useDelimiter("\\Z").next().split("(?m)^----- ");
			StringBuilder lineOffset = new StringBuilder(); // normalize offset in compile log
			
			compileShader(shaderName, sources[0], GL20.GL_VERTEX_SHADER);
			for (int i = 1; i < sources.length; i++) {
				int type = 0;
				// An 'f' or 'g' prefix selects a type, 'tc' and 'te' throw, and any other prefix
				// leaves type 0 and throws.
				String shaderType = sources[i].substring(0, 2).toLowerCase();
				if (shaderType.startsWith("f")) {
					type = GL20.GL_FRAGMENT_SHADER;
				} else if (shaderType.startsWith("g")) {
					type = ARBGeometryShader4.GL_GEOMETRY_SHADER_ARB;
				} else if (shaderType.equals("tc")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				} else if (shaderType.equals("te")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				}
				if (type == 0) {
					throw new RuntimeException("No shader type id (----- f/g) in shader file " + shaderName);
				}
				appendNewlines(lineOffset, sources[i-1]);
				compileShader(shaderName, lineOffset + sources[i].substring(sources[i].indexOf('\n')), type);
			}
		}
		GL20.glLinkProgram(programId);
		// A failed link throws with the program log as its message.
		if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			throw new RuntimeException(GL20.glGetProgramInfoLog(programId, GL20.glGetProgrami(programId, GL20.GL_INFO_LOG_LENGTH)));
		}
		projectionMatrixLocation = GL20.glGetUniformLocation(programId, "projectionMatrix");
		modelViewMatrixLocation = GL20.glGetUniformLocation(programId, "modelViewMatrix");
		normalMatrixLocation = GL20.glGetUniformLocation(programId, "normalMatrix");
	}

	private static void appendNewlines(StringBuilder lineOffset, String source) {
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == '\n') {
				lineOffset.append('\n');
			}
		}
	}

	public final int getProgramId() {
		return programId;
	}

	/**
	 * A failed compile throws with its log, a non-empty log from a successful one is printed as
	 * warnings, and the shader is then attached to this program.
	 */
	private void compileShader(String shaderName, String source, int type) {
		int shaderId = GL20.glCreateShader(type);
		GL20.glShaderSource(shaderId, source);
		GL20.glCompileShader(shaderId);
		String shaderLog = GL20.glGetShaderInfoLog(shaderId, GL20.glGetShaderi(shaderId, GL20.GL_INFO_LOG_LENGTH));
		if (GL20.glGetShaderi(shaderId, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			throw new RuntimeException("Shader " + shaderName + " not compiled: " + shaderLog);
		}
		if (!shaderLog.isEmpty()) {
			System.err.println(shaderName + ": " + shaderLog);
		}
		GL20.glAttachShader(programId, shaderId);
	}

}
