/*
 * Scrolls a map of 8-pixel tiles by keeping a wrap-around off-screen buffer one or two tiles
 * larger than the view in each direction. allocate makes the buffer for a view size and setMap
 * supplies the map and tile sheet. scrollTo or its variants ease the view toward a point, then
 * redraw repaints only the cells whose cached tile differs from the map. paint copies the buffer
 * to the screen in up to four pieces so the wrapped buffer appears in map order; offsetX and
 * offsetY tie redraw and paint together.
 */
package VelsaVan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {
    /**
     * The vertical view coordinate is shifted right by this many bits before it becomes tile rows
     * and pixels.
     */
    int shiftBits = 0;
    /**
     * Extra pixels added to every clip width and height.
     */
    int margin = 0;
    byte[] mapData;
    int mapCols;
    int mapRows;
    int tileX;
    int tileY;
    Image buffer;
    Graphics bufferGraphics;
    /**
     * Tile byte last drawn in each buffer cell, row by row.
     */
    byte[] tileCache;
    int tilesAcross;
    int tilesDown;
    /**
     * Buffer column and row that hold the view's top-left tile; the buffer wraps there.
     */
    int offsetX;
    int offsetY;
    Image tileImage;
    int tileColumns;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    /**
     * Indexed by the signed tile byte plus 128; any bit of 240 set makes redraw draw a backdrop
     * tile first. It must be set before the first redraw.
     */
    byte[] tileAttributes;

    public void allocate(int width, int height) {
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        // One tile more than fits, or two when the size is not a multiple of 8, so a view scrolled
        // part way into a tile stays covered: width 96 gives 13, width 100 gives 14.
        this.tilesAcross = (width / 8) + (width % 8 == 0 ? 1 : 2);
        this.tilesDown = (height / 8) + (height % 8 == 0 ? 1 : 2);
        this.tileCache = new byte[this.tilesAcross * this.tilesDown];
        this.buffer = Image.createImage((this.tilesAcross * 8) + 2, (this.tilesDown * 8) + 2);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * allocate must come first. tiles is a sheet columns tiles wide, so tile n lies at column n %
     * columns and row n / columns.
     */
    public void setMap(byte[] map, int cols, int rows, Image tiles, int columns) {
        this.viewX = 0;
        this.viewY = 0;
        this.mapData = map;
        this.mapCols = cols;
        this.mapRows = rows;
        this.tileImage = tiles;
        this.tileColumns = columns;
        this.tileX = 0;
        this.tileY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        // Every cached cell is set to -1, so the redraw below draws each cell whose map byte
        // differs from it.
        for (int i = 0; i < this.tileCache.length; i++) {
            this.tileCache[i] = -1;
        }
        redraw();
    }

    /**
     * x and y are the map pixel to centre on; each call moves part way there and redraws.
     */
    public void scrollTo(int x, int y) {
        int targetX = x - (this.viewWidth / 2);
        int targetY = y - (this.viewHeight / 2);
        // Keeps the target's top-left inside the map; the wrap loops below change it only when the
        // map is smaller than the view.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= (this.mapCols * 8) - this.viewWidth) {
            targetX = ((this.mapCols * 8) - this.viewWidth) - 1;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= (this.mapRows * 8) - this.viewHeight) {
            targetY = (this.mapRows * 8) - this.viewHeight;
        }
        while (targetX < 0) {
            targetX += this.mapCols * 8;
        }
        while (targetY < 0) {
            targetY += this.mapRows * 8;
        }
        while (targetX >= this.mapCols * 8) {
            targetX -= this.mapCols * 8;
        }
        while (targetY >= this.mapRows * 8) {
            targetY -= this.mapRows * 8;
        }
        // A target more than a view away is jumped to directly.
        if (this.viewX - targetX < -this.viewWidth || this.viewX - targetX > this.viewWidth) {
            this.viewX = targetX;
        }
        if (this.viewY - targetY < -this.viewHeight || this.viewY - targetY > this.viewHeight) {
            this.viewY = targetY;
        }
        // Otherwise the view moves a quarter of the distance plus one pixel: from 0 toward 40 it
        // goes 11, 19, 25 and so on, landing exactly on 40.
        if (targetX > this.viewX) {
            this.viewX += ((targetX - this.viewX) >> 2) + 1;
        }
        if (targetX < this.viewX) {
            this.viewX -= ((this.viewX - targetX) >> 2) + 1;
        }
        if (targetY > this.viewY) {
            this.viewY += ((targetY - this.viewY) >> 2) + 1;
        }
        if (targetY < this.viewY) {
            this.viewY -= ((this.viewY - targetY) >> 2) + 1;
        }
        // offsetX is where tileX falls in the buffer; with 13 columns, tileX 20 gives offsetX 7.
        this.tileX = this.viewX >> 3;
        this.tileY = this.viewY >> (3 + this.shiftBits);
        this.offsetX = this.tileX % this.tilesAcross;
        this.offsetY = this.tileY % this.tilesDown;
        redraw();
    }

    /**
     * x and y are the view's top-left corner, clamped the same way as scrollTo's target.
     */
    public void scrollClamped(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x >= (this.mapCols * 8) - this.viewWidth) {
            x = ((this.mapCols * 8) - this.viewWidth) - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= (this.mapRows * 8) - this.viewHeight) {
            y = (this.mapRows * 8) - this.viewHeight;
        }
        // scrollTo takes the view's centre.
        scrollTo(x + (this.viewWidth / 2), y + (this.viewHeight / 2));
    }

    public void scrollToCenter(int x, int y) {
        scrollTo(x, y);
    }

    public void scrollClampedCenter(int x, int y) {
        scrollClamped(x - (this.viewWidth / 2), y - (this.viewHeight / 2));
    }

    // Redraws the tiles of the wrap-around buffer that differ from the cached ones.
    public void redraw() {
        int cache = 0;
        // Buffer column c holds map column tileX + ((c - offsetX) mod tilesAcross), and rows
        // likewise. Start at the map column and row for buffer cell 0: with tilesAcross 13, tileX
        // 20 and offsetX 7, mapX is 26, so cells 0..6 get columns 26..32.
        int mapY = this.tileY + (this.tilesDown - this.offsetY);
        int mapX = this.tileX + (this.tilesAcross - this.offsetX);
        // Single corrections assume the value is within one map size of the range.
        if (mapY < 0) {
            mapY += this.mapRows;
        }
        if (mapY >= this.mapRows) {
            mapY -= this.mapRows;
        }
        if (mapX < 0) {
            mapX += this.mapCols;
        }
        if (mapX >= this.mapCols) {
            mapX -= this.mapCols;
        }
        for (int y = 0; y < this.tilesDown; y++) {
            // Rows from offsetY on hold the view's first rows, so the map row drops back by
            // tilesDown here.
            if (y == this.offsetY) {
                mapY -= this.tilesDown;
                if (mapY < 0) {
                    mapY += this.mapRows;
                }
            }
            int x = 0;
            int xCount = this.offsetX;
            // Pass 0 fills cells 0..offsetX-1 and pass 1 the rest; mapX goes back by tilesAcross
            // between them, which returns it to its start for the next row. In the example cells
            // 7..12 get columns 20..25.
            for (int pass = 0; pass < 2; pass++) {
                while (x < xCount) {
                    int map = (mapY * this.mapCols) + mapX;
                    mapX++;
                    if (mapX >= this.mapCols) {
                        mapX -= this.mapCols;
                    }
                    if (this.tileCache[cache++] != this.mapData[map]) {
                        // Map bytes are signed. tile becomes 0..255 for the tile sheet, while
                        // signedTile + 128 indexes tileAttributes in 0..255.
                        int tile = this.mapData[map];
                        this.tileCache[cache - 1] = (byte) tile;
                        int signedTile = tile;
                        if (tile < 0) {
                            tile += 256;
                        }
                        this.bufferGraphics.setClip(x * 8, y * 8, 8 + this.margin, 8 + this.margin);
                        // Tile 109 is drawn over the tile to its left, which for column 0 is the
                        // last tile of the same row, as the map wraps.
                        if (tile == 109) {
                            int left = this.mapData[map % this.mapCols == 0 ? map + this.mapCols - 1 : map - 1];
                            if (left < 0) {
                                left += 256;
                            }
                            this.bufferGraphics.drawImage(this.tileImage, (x * 8) - ((left % this.tileColumns) * 8), (y * 8) - ((left / this.tileColumns) * 8), Graphics.LEFT | Graphics.TOP);
                        }
                        // A set bit in 240 draws backdrop tile 163, or 48 for tiles 180 and up,
                        // under the tile.
                        if ((this.tileAttributes[signedTile + 128] & 240) != 0) {
                            int backdrop = 163;
                            if (tile >= 180) {
                                backdrop = 48;
                            }
                            this.bufferGraphics.drawImage(this.tileImage, (x * 8) - ((backdrop % this.tileColumns) * 8), (y * 8) - ((backdrop / this.tileColumns) * 8), Graphics.LEFT | Graphics.TOP);
                        }
                        // Shifting the whole sheet places the tile in the clipped cell. With 16
                        // columns, tile 37 is drawn at x*8 - 40, y*8 - 16.
                        this.bufferGraphics.drawImage(this.tileImage, (x * 8) - ((tile % this.tileColumns) * 8), (y * 8) - ((tile / this.tileColumns) * 8), Graphics.LEFT | Graphics.TOP);
                    }
                    x++;
                }
                if (pass == 0) {
                    mapX -= this.tilesAcross;
                    if (mapX < 0) {
                        mapX += this.mapCols;
                    }
                    xCount = this.tilesAcross;
                } else {
                    mapY++;
                    if (mapY >= this.mapRows) {
                        mapY -= this.mapRows;
                    }
                }
            }
        }
    }

    public void paintImage(Image dest) {
        paint(dest.getGraphics());
    }

    /**
     * splitX and splitY are the screen positions where the buffer wraps. Each piece is drawn
     * through its own clip, and the last clip stays set on dest.
     */
    public void paint(Graphics dest) {
        int modX = this.viewX % 8;
        int modY = (this.viewY >> this.shiftBits) % 8;
        int splitX = ((this.tilesAcross - this.offsetX) * 8) - modX;
        int splitY = ((this.tilesDown - this.offsetY) * 8) - modY;
        int widthLeft = this.viewWidth - splitX;
        int heightLeft = this.viewHeight - splitY;
        // Puts buffer cell offsetX at screen -modX. With tilesAcross 13, offsetX 7 and modX 3,
        // bufOffX is -59 and splitX 45, where buffer column 0 is drawn.
        int bufOffX = (-(this.offsetX * 8)) - modX;
        int bufOffY = (-(this.offsetY * 8)) - modY;
        // An offset of 0 means the buffer does not wrap on that axis, so fewer pieces are drawn.
        if (this.offsetY == 0) {
            if (this.offsetX == 0) {
                dest.setClip(0, 0, this.viewWidth + this.margin, this.viewHeight + this.margin);
                dest.drawImage(this.buffer, bufOffX, bufOffY, Graphics.LEFT | Graphics.TOP);
            } else {
                dest.setClip(0, 0, splitX + this.margin, this.viewHeight + this.margin);
                dest.drawImage(this.buffer, bufOffX, bufOffY, Graphics.LEFT | Graphics.TOP);
                dest.setClip(splitX, 0, widthLeft + this.margin, this.viewHeight + this.margin);
                dest.drawImage(this.buffer, splitX, bufOffY, Graphics.LEFT | Graphics.TOP);
            }
        } else if (this.offsetX == 0) {
            dest.setClip(0, 0, this.viewWidth + this.margin, splitY + this.margin);
            dest.drawImage(this.buffer, bufOffX, bufOffY, Graphics.LEFT | Graphics.TOP);
            dest.setClip(0, splitY, this.viewWidth + this.margin, heightLeft + this.margin);
            dest.drawImage(this.buffer, bufOffX, splitY, Graphics.LEFT | Graphics.TOP);
        } else {
            dest.setClip(0, 0, splitX + this.margin, splitY + this.margin);
            dest.drawImage(this.buffer, bufOffX, bufOffY, Graphics.LEFT | Graphics.TOP);
            dest.setClip(splitX, 0, widthLeft + this.margin, splitY + this.margin);
            dest.drawImage(this.buffer, splitX, bufOffY, Graphics.LEFT | Graphics.TOP);
            dest.setClip(0, splitY, splitX + this.margin, heightLeft + this.margin);
            dest.drawImage(this.buffer, bufOffX, splitY, Graphics.LEFT | Graphics.TOP);
            dest.setClip(splitX, splitY, widthLeft + this.margin, heightLeft + this.margin);
            dest.drawImage(this.buffer, splitX, splitY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * allocate and setMap must run again before further use.
     */
    public void release() {
        this.mapData = null;
        this.tileCache = null;
        this.tileImage = null;
        this.bufferGraphics = null;
        this.buffer = null;
    }
}
