/*
 * Builds a proportional bitmap font from a text metrics resource and an image whose glyphs are
 * stacked vertically, glyphHeight pixels each. drawString and stringWidth look up both tables by
 * the low byte of each character.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int spaceCode = 32;
	
	private GameEngine context;

	public Image image;
	private int glyphHeight;
	private int[] glyphOffsets;
	private int[] glyphWidths;
	private int glyphCount;

	/**
	 * The resource gives the glyph count, the glyph height and the space width, then for each
	 * glyph its character on one line and its width on the next. Text readInt leaves the reader
	 * where it is, so skipLine follows each value.
	 */
	public BitmapFont(GameEngine context, GameImage image, String resourceName) {
		this.context = context;
		ResourceReader reader = new ResourceReader(this.context, resourceName, 1);
		reader.skipWhitespace();
		glyphCount = reader.readInt();
		reader.skipLine();
		reader.skipWhitespace();
		glyphHeight = reader.readInt();
		
		glyphOffsets = new int[256];
		glyphWidths = new int[256];
		
		reader.skipLine();
		reader.skipWhitespace();
		glyphWidths[spaceCode] = reader.readInt();
		for(int i = 0; i < glyphCount; i++) {
			reader.skipLine();
			reader.skipWhitespace();

			int code = reader.readByte() & 0xFF;
			// The i-th listed glyph sits in row i, so with height 12 glyph 3 starts at y 36.
			glyphOffsets[code] = i * glyphHeight;

			reader.skipLine();
			glyphWidths[code] = reader.readInt();
		}
		this.image = image.image;
	}
	
	public final void drawString(int x, int y, String text, Painter pntr) {
		for(int i = 0; i < text.length(); i++) {
			// Only the low 8 bits select a glyph, so char 0x141 draws as 0x41.
			int codePoint = (int)text.charAt(i) & 0xFF;
			pntr.graphics.drawRegion(this.image, 0, glyphOffsets[codePoint], glyphWidths[codePoint], glyphHeight, 0, x, y, 0);
			x += glyphWidths[codePoint];
		}
	}
	
	public final int stringWidth(String str) {
		int width = 0;
		for(int i = 0; i < str.length(); i++) {
			int codePoint = (int)str.charAt(i) & 0xFF;
			width += glyphWidths[codePoint];
		}
		return width;
	}
}
