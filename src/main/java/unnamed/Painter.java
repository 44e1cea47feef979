/*
 * Forwards drawing calls to a MIDP Graphics, anchoring text and images at their top-left corner;
 * the clip sizes passed to either constructor are not kept.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

	public Graphics graphics;

	public Painter(Graphics graphics, int clipW, int clipH) {
		this.graphics = graphics;
	}

	/**
	 * Leaves graphics null, so it must be assigned before any drawing method runs.
	 */
	public Painter(int clipW, int clipH) {
		graphics = null;
	}

	/**
	 * A negative origin moves to zero and the size shrinks by the overflow: x -5 with w 20 becomes
	 * x 0, w 15.
	 */
	public final void setClip(int x, int y, int w, int h) {
		if(y < 0) {
			h += y;
			y = 0;
		}
		if(x < 0) {
			w += x;
			x = 0;
		}
		graphics.setClip(x, y, w, h);
	}

	public final void drawText(String text, int x, int y) {
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}
	public final void drawRoundRect(int x, int y, int w, int h, int rx, int ry) {
		graphics.drawRoundRect(x, y, w, h, rx, ry);
	}
	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}
	public final void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}
	public final void drawImage(GameImage image, int x, int y) {
		graphics.drawImage(image.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
