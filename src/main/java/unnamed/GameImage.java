/*
 * Pairs an Image with a Painter of the same size; the Graphics is null for resource images and is
 * the image's own for buffers from createBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage {

    public Image image;
    public Painter screen;

    public GameImage(Image im, Graphics graphics) {
        this.image = im;
        this.screen = new Painter(graphics, this.image.getWidth(), this.image.getHeight());
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final int getWidth() {
        return this.image.getWidth();
    }
}
