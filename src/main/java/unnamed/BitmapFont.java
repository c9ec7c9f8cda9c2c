/*
 * Loads a bitmap font resource and draws strings with it as textured quads in immediate-mode
 * OpenGL. Glyph n of the texture grid is character 32+n, and each glyph's left and right edges
 * come from a per-row offset table scaled to 0..1, so they serve directly as texture u
 * coordinates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.GL11;

public final class BitmapFont {
	private final Texture texture;
	
	private final int firstChar = 32; // space
	
	private final int glyphsPerRow;
	private final int rowCount;
	private final float[][] glyphOffsets;

	public BitmapFont(String name) {
		float maxX = 0;
		try (InputStream input = getClass().getResourceAsStream("/res/fonts/"+name+".font")) {
			DataInputStream data = new DataInputStream(input);
			// The file starts with columns and rows as bytes, then per row one short per glyph
			// giving its right edge; column 0 stays the shared left edge 0, and the texture image
			// follows in the same stream.
			glyphsPerRow = data.readByte();
			rowCount = data.readByte();
			glyphOffsets = new float[rowCount][glyphsPerRow+1];

			for (int j = 0; j < rowCount; j++) {
				glyphOffsets[j][0] = 0;
				for (int i = 1; i <= glyphsPerRow; i++) {
					glyphOffsets[j][i] = data.readShort();
				}
				maxX = Math.max(maxX, glyphOffsets[j][glyphsPerRow]);
			}
			
			this.texture = new Texture(input, 6);
		} catch (IOException e) {
			throw new RuntimeException("Unable to load font: " + name, e);
		}
		
		// Dividing by the largest last edge of any row maps edges into 0..1, so 512 with maxX 1024
		// becomes 0.5.
		for (int j = 0; j < rowCount; j++)
			for (int i = 1; i <= glyphsPerRow; i++)
				glyphOffsets[j][i] /= maxX;
		
		GL11.glAlphaFunc(GL11.GL_GEQUAL, 0.5f);
	}

	/**
	 * @param x center x position of text
	 * @param y lower left y position of text
	 * @param z z position of text
	 * @param scale text scale
	 * @param text text to draw
	 */
	public final void drawText(float x, float y, float z, float scale, String text) {
		float textWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int ordinal = text.charAt(i) - firstChar;
			// Widths are summed first so the line can start at x minus half its width.
			float start = glyphOffsets[ordinal/glyphsPerRow][ordinal % glyphsPerRow];
			textWidth += (glyphOffsets[ordinal/glyphsPerRow][ordinal % glyphsPerRow + 1] - start) * glyphsPerRow*scale/2;
		}

		float curX = x-textWidth/2;
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getTextureId());
		GL11.glBegin(GL11.GL_QUADS);
		for (int i = 0; i < text.length(); i++) {
			int ordinal = text.charAt(i) - firstChar;
			float start = glyphOffsets[ordinal/glyphsPerRow][ordinal % glyphsPerRow];
			float end = glyphOffsets[ordinal/glyphsPerRow][ordinal % glyphsPerRow + 1];
			// Rows run down from the top of the texture: row 0 spans v from 1 down to
			// 1-1/rowCount.
			float textRow = 1-(float)(ordinal/glyphsPerRow)/rowCount;
			float nextX = curX + (end - start) * glyphsPerRow*scale/2;
			
			GL11.glTexCoord2f(start, textRow);
			GL11.glVertex3f(curX, y+scale, z);
			GL11.glTexCoord2f(start, textRow-1f/rowCount);
			GL11.glVertex3f(curX, y, z);
			GL11.glTexCoord2f(end, textRow-1f/rowCount);
			GL11.glVertex3f(nextX, y,	z);
			GL11.glTexCoord2f(end, textRow);
			GL11.glVertex3f(nextX, y+scale, z);
			curX = nextX;
		}
		GL11.glEnd();
	}
}
