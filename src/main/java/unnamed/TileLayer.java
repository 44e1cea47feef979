package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A scrolling tile-based map renderer for J2ME games.
 *
 * Supports both finite maps and infinite scrolling. Uses an off-screen buffer
 * to minimize tile redraws during scrolling.
 */
public final class TileLayer {

    public GameImage tileset;
    private short tileWidth;
    private short tileHeight;
    private short visibleCols;
    private short visibleRows;
    private short viewWidth;
    private short viewHeight;
    private short mapWidth;
    private int tileCount;
    private short mapCols;
    private short mapRows;
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int startCol;
    private int startRow;
    private int offsetX;
    private int offsetY;
    private int speedX;
    private int speedY;
    private boolean fitsHorizontally;
    private boolean fitsVertically;
    public short[] tileIndices;
    private GameImage buffer;
    private Painter bufferScreen;
    private int bufferOffsetX;
    private int bufferOffsetY;

    /**
     * Wraps a negative row index into a valid positive row.
     *
     * @param row the row index
     * @return wrapped row index
     */
    private int wrapRow(int row) {
        if (row < 0) {
            row = 24 - (-row % 24);
        }
        return row;
    }

    /**
     * Converts row and column into array index.
     */
    private int tileIndex(int col, int row) {
        int i = col + (wrapRow(row) * this.mapWidth);

        if (i < 0) {
            i = 0;
        }
        if (i >= this.tileCount) {
            i = this.tileCount - 1;
        }

        return i;
    }

    /**
     * Calculates map offset for a row.
     */
    private int rowOffset(int row) {
        int offset;
        int width = this.mapWidth;

        row = wrapRow(row);
        offset = (row >= this.mapRows ? this.mapRows : row) * width;

        return offset;
    }

    /**
     * Reads tile indices from a stream.
     */
    public final void readTiles(InputStream strm) {
        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapCols; ++x) {
                try {
                    int i = strm.read() & 0xff;
                    tileIndices[tileIndex(x, y)] = (short) i;
                } catch (IOException ioex) {
                }
            }
        }
        setStartTile(0, ((this.mapPixelHeight - 128) / 8) - 1);
    }

    /**
     * Initializes the tile layer. Acts as constructor.
     *
     * @param owner The class instance which owns this one.
     * @param tileWidth Width in pixels of a rendered tile.
     * @param tileHeight Hight in pixels of a rendered tile.
     * @param renderCols Width in tiles to render from the top-left corner.
     * @param renderRows Hight in tiles to render from the top-left corner.
     * @param mapCols Width in tiles of the map.
     * @param mapRows Hight in tiles of the map.
     * @param speedX Horizontal scroll step in pixels.
     * @param speedY Vertical scroll step in pixels.
     */
    public TileLayer(GameEngine owner, short tileWidth, short tileHeight, short renderCols,
            short renderRows, short mapCols, short mapRows, int speedX, int speedY) {
        this.engine = owner;
        short hbuf;
        int vbuf = mapRows;
        hbuf = mapCols;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.fitsHorizontally = false;
        this.fitsVertically = false;

        if ((renderCols >= mapCols)) {
            this.fitsHorizontally = true;
            hbuf = renderCols;
        }
        if ((renderRows >= mapRows)) {
            this.fitsVertically = true;
            vbuf = (renderRows + 1);
        }


        this.speedX = speedX;
        this.speedY = speedY;

        this.mapCols = mapCols;
        this.mapRows = mapRows;
        this.visibleCols = (short) (renderCols + 1); // we render one extra for non-aligned scroll
        this.visibleRows = (short) (renderRows + 1); // we render one extra for non-aligned scroll
        this.viewWidth = (short) (this.visibleCols * this.tileWidth);
        this.viewHeight = (short) (this.visibleRows * this.tileHeight);
        this.mapPixelWidth = (short) (this.mapCols * this.tileWidth);
        this.mapPixelHeight = (short) (this.mapRows * this.tileHeight);

        this.mapWidth = (short) hbuf;
        this.tileCount = this.mapWidth * vbuf;

        int iw;
        int ih;
        iw = (this.fitsHorizontally) ? (int) this.mapPixelWidth : (int) this.viewWidth;
        ih = (this.fitsVertically) ? (int) this.mapPixelHeight : (int) this.viewHeight;

        this.tileIndices = new short[this.tileCount];
        this.buffer = GameEngine.createBuffer(iw, ih);
        this.bufferScreen = this.buffer.screen;

    }
    public GameEngine engine;

    /**
     * Sets the start tile in the map.
     */
    private void setStartTile(int col, int row) {
        this.startCol = col;
        this.startRow = row;
        this.offsetX = 0;
        this.offsetY = 0;
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
    }

    /**
     * Draws the tile layer to the offscreen buffer.
     */
    public final void draw() {
        int sx;
        int sy;
        int cols;
        int rows;
        int src;
        Painter g = this.bufferScreen;

        cols = this.fitsHorizontally ? this.mapCols + 1 : this.visibleCols;
        rows = this.fitsVertically ? this.mapRows : this.visibleRows;

        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                sx = x * this.tileWidth;
                sy = y * this.tileHeight;

                if ((x + this.startCol >= this.mapCols)
                        || ((y + this.startRow) >= this.mapRows)) {
                    // past the end of the map
                    continue;
                }

                int i = tileIndex(x + this.startCol, y + this.startRow);

                src = this.tileIndices[i] << 3;
                g.graphics.drawRegion(this.tileset.image, 0, src, this.tileWidth, this.tileHeight,
                        0, sx, sy, 0);
            }
        }
    }

    /**
     * Returns the current x-position of the map rendering, in pixels.
     *
     * @return the pixel x-position
     */
    public final int getPixelX() {
        return ((int) (this.startCol * this.tileWidth) + this.offsetX);
    }

    /**
     * Returns the current y-position of the map rendering, in pixels.
     *
     * @return the pixel y-position
     */
    public final int getPixelY() {
        return ((int) (this.startRow * this.tileHeight) + this.offsetY);
    }

    /**
     * Scrolls the tiles to the left.
     */
    public final void scrollLeft() {
        int oldstart;

        if (this.fitsHorizontally) {
            return;
        }

        oldstart = this.startCol;
        this.offsetX -= this.speedX;

        if (this.offsetX < 0) {
            this.offsetX += this.tileWidth;
            --this.startCol;

            if (this.startCol < 0) {
                this.startCol = 0;
                this.offsetX = 0;
            }
        }

        if (oldstart != this.startCol) {
            int i;
            int j;
            int y;
            this.bufferOffsetX -= this.tileWidth;

            if (this.bufferOffsetX < 0) {
                this.bufferOffsetX = this.viewWidth - this.tileWidth;
            }

            y = this.bufferOffsetY;
            j = tileIndex(this.startCol, this.startRow);
            i = j + rowOffset(this.visibleRows);

            int lim = 24 * this.mapWidth;
            if (this.fitsVertically) {
                i = j + rowOffset(this.mapRows);
            }

            for (; j < i; j += this.mapWidth) {
                int t = j;

                // Don't try to access negative areas.
                if ((this.startRow < 0) && (t > lim)) {
                    t -= lim;
                }

                int src = this.tileIndices[t] << 3;
                this.bufferScreen.graphics.drawRegion(this.tileset.image, 0, src,
                        this.tileWidth, this.tileHeight, 0, this.bufferOffsetX, y, 0);

                y += this.tileHeight;

                if (y >= this.viewHeight) {
                    y = 0;
                }
            }
        }
    }

    /**
     * Scrolls the tiles to the right.
     */
    public final void scrollRight() {
        int oldstart;

        if (this.fitsHorizontally) {
            return;
        }

        oldstart = this.startCol;
        this.offsetX += this.speedX;

        if (this.offsetX > this.tileWidth) {
            this.offsetX -= this.tileWidth;
            ++this.startCol;

            if (this.startCol > (this.mapCols - this.visibleCols)) {
                this.startCol = (this.mapCols - this.visibleCols);
                this.offsetX = this.tileWidth;
            }
        }

        if (oldstart != this.startCol) {
            int i;
            int j;
            int y;

            y = this.bufferOffsetY;
            j = this.startCol + this.visibleCols - 1 + rowOffset(this.startRow);
            i = j + rowOffset(this.visibleRows);

            int lim = 24 * this.mapWidth;
            if (this.fitsVertically) {
                i = j + rowOffset(this.mapRows);
            }

            for (; j < i; j += this.mapWidth) {
                int t = j;

                // Don't try to access negative areas.
                if ((this.startRow < 0) && (t > lim)) {
                    t -= lim;
                }

                int src = this.tileIndices[t] << 3;

                this.bufferScreen.graphics.drawRegion(this.tileset.image, 0, src,
                        this.tileWidth, this.tileHeight, 0, this.bufferOffsetX, y, 0);

                y += this.tileHeight;

                if (y >= this.viewHeight) {
                    y = 0;
                }
            }

            this.bufferOffsetX += this.tileWidth;

            if (this.bufferOffsetX >= this.viewWidth) {
                this.bufferOffsetX = 0;
            }
        }
    }

    /**
     * Scrolls the tiles up.
     */
    public final void scrollUp() {
        int oldstart;

        if (this.fitsVertically) {
            return;
        }

        oldstart = this.startRow;
        this.offsetY -= this.speedY;

        if (this.offsetY < 0) {
            this.offsetY += this.tileHeight;
            --this.startRow;
        }

        if (oldstart != this.startRow) {
            int i;
            int j;
            int x;

            this.bufferOffsetY -= this.tileHeight;

            if (this.bufferOffsetY < 0) {
                this.bufferOffsetY = this.viewHeight - this.tileHeight;
            }

            x = this.bufferOffsetX;
            j = tileIndex(this.startCol, this.startRow);
            i = j + this.visibleCols;

            if (this.fitsHorizontally) {
                i = j + (this.mapCols + 1);
            }

            for (; j < i; ++j) {
                int src = this.tileIndices[j] << 3;
                this.bufferScreen.graphics.drawRegion(this.tileset.image, 0, src,
                        this.tileWidth, this.tileHeight, 0, x, this.bufferOffsetY, 0);
                x += this.tileWidth;

                if (x >= this.viewWidth) {
                    x = 0;
                }
            }
        }
    }

    /**
     * Can we scroll left?
     *
     * @return true if the tiles can scroll left, else false
     */
    public final boolean canScrollLeft() {
        if ((this.offsetX <= 0) && (this.startCol <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Can we scroll right?
     *
     * @return true if the tiles can scroll right, else false
     */
    public final boolean canScrollRight() {
        if ((this.offsetX >= this.tileWidth)
                && (this.startCol >= (this.mapCols - this.visibleCols))) {
            return false;
        }
        return true;
    }

    /**
     * Draws the tile layer to the screen.
     */
    public final void renderTo(Painter g) {
        g.setClip(0, 0, 128, 128);

        int x1 = -(this.bufferOffsetX + this.offsetX);
        int x2 = x1 + this.viewWidth;
        int y1 = -(this.bufferOffsetY + this.offsetY);
        int y2 = y1 + this.viewHeight;

        g.drawImage(this.buffer, x1, y1);
        g.drawImage(this.buffer, x2, y1);
        g.drawImage(this.buffer, x1, y2);
        g.drawImage(this.buffer, x2, y2);
    }
}
