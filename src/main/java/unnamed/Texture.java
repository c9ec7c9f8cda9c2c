package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

public final class Texture {
	private final int textureId;

	/**
	 * Load picture file from /res/textures folder, without mipmaps
	 * @param name file name of the picture
	 */
	public Texture(String name) {
		try (InputStream input = getClass().getResourceAsStream("/res/textures/" + name)) {
			textureId = upload(ImageIO.read(input), 1);
		} catch (IOException e) {
			throw new RuntimeException("Unable to load texture: " + name, e);
		}
	}

	/**
	 * Read a picture from the stream, which is left open
	 * @param input stream positioned at the start of the picture
	 * @param mipmapLevels number of mipmap levels, the full size included
	 */
	public Texture(InputStream input, int mipmapLevels) throws IOException {
		textureId = upload(ImageIO.read(input), mipmapLevels);
	}

	private static int upload(BufferedImage image, int mipmapLevels) {
		int width = image.getWidth(), height = image.getHeight();
		// Four bytes per pixel, e.g. 256x256 gives 262144 bytes.
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		// bottom row first, so that t = 0 is the lower edge of the picture
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				// Reorders the packed ARGB int into the R, G, B, A byte order that the GL_RGBA
				// upload reads; each cast keeps the low eight bits.
				pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
			}
		}
		// Rewinds to position 0 with the limit at the bytes written, so the upload reads exactly
		// the pixels.
		pixels.flip();
		int textureId = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		// Level 0 is the full size, so one level gives maximum level 0 and no smaller pictures.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipmapLevels - 1);
		// Must be set before glTexImage2D, so the lower levels are built from the uploaded
		// full-size picture.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
		// Mipmap filtering only when there are levels below the full size.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmapLevels > 1 ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		return textureId;
	}

	public final int getTextureId() {
		return textureId;
	}
}
