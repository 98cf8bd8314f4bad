package VelsaVan;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
  /** Extra right shift applied to the vertical scroll position. */
  int pixelShift = 0;
  /** Extra pixels added to the width and height of every clip rectangle. */
  int clipPadding = 0;

  /**
   * Device probe: fills an 8x2 image white, draws a black 8x2 image over its left
   * half only (through a clip), then reads back a single pixel from the left half.
   *
   * @return 1 if the pixel read back is zero, 0 if it is not or if the probe fails
   */
  public int probePixelSupport() {
    System.gc();
    Graphics probe;
    Graphics black;
    Image blackImage;
    byte[] colorComps;
    try {
      // Fill an 8x2 image white
      probe = Image.createImage(8, 2).getGraphics();
      probe.setClip(0, 0, 8, 2);
      probe.setColor(0xffffff);
      probe.fillRect(0, 0, 8, 2);

      // Fill a second 8x2 image black
      blackImage = Image.createImage(8, 2);
      black = blackImage.getGraphics();
      black.setClip(0, 0, 8, 2);
      black.setColor(0);
      black.fillRect(0, 0, 8, 2);

      // Draw the black image over the left half only
      probe.setClip(0, 0, 4, 2);
      // Pixel (3, 0) lies inside the 4-pixel clip, so it is covered by this draw.
      probe.drawImage(blackImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      probe.setClip(0, 0, 8, 2); // reset the clip

      // Read back the pixel at (3, 0) in pixel format 1
      colorComps = new byte[2];
      DirectUtils.getDirectGraphics(probe).getPixels(colorComps, null, 0, 1, 3, 0, 1, 1, 1);
      // Drops the probe images before the collection so their memory can be reclaimed.
      probe = black = null;
      blackImage = null;
      System.gc();
      // 1 if the pixel reads back as zero
      return colorComps[0] != 0 ? 0 : 1;
    } catch (Exception e) {
      return 0;
    }
  }

  // Map tile data: y * mapWidth + x gives the displayed tile
  byte[] mapData;
  int mapWidth;
  int mapHeight;

  // Tile at top left of view
  int tileX;
  int tileY;

  // Off-screen buffer holding the drawn tiles; it wraps around as the view scrolls, so the
  // view's top-left tile is stored at (offsetX, offsetY) rather than at (0, 0).
  Image buffer;
  Graphics bufferGraphics;
  // The tile id last drawn into each 8x8 slot of the buffer, checked immediately before redrawing
  byte[] tileCache;

  // Number of horizontal and vertical tiles in the stored buffer
  int bufferTilesX;
  int bufferTilesY;

  // Buffer tile column/row that holds the view's top-left tile
  int offsetX;
  int offsetY;

  // The unique tiles
  Image tileSheet;
  int tilesPerRow;

  // Viewport position
  int scrollX;
  int scrollY;

  // Viewport size ("screen" resolution)
  int viewWidth;
  int viewHeight;

  // Per-tile flags, indexed by the signed tile id + 128
  byte[] tileFlags;

  /**
   * Allocates the cache buffer for the given viewport size.
   * Must be called before setMap().
   *
   * @param width  Viewport width in pixels
   * @param height Viewport height in pixels
   */
  public void setViewport(int width, int height) {
    scrollX = 0;
    scrollY = 0;

    viewWidth = width;
    viewHeight = height;

    // One spare column/row when the size is a multiple of 8, two otherwise, so a view scrolled
    // part-way into a tile is still covered. Example: width 128 gives 17, width 132 gives 18.
    this.bufferTilesX = width / 8 + (width % 8 == 0 ? 1 : 2);
    this.bufferTilesY = height / 8 + (height % 8 == 0 ? 1 : 2);

    // One byte per buffer slot, in the row-by-row order that updateBuffer walks with cacheIdx.
    tileCache = new byte[this.bufferTilesX * this.bufferTilesY];

    this.buffer = Image.createImage(bufferTilesX * 8 + 2, bufferTilesY * 8 + 2);
    this.bufferGraphics = buffer.getGraphics();
  }

  /**
   * Sets the current map data and tile sheet, resets the scroll position,
   * invalidates the tile cache, and immediately repaints the buffer.
   *
   * @param mapData      Raw map tile index array, row-major
   * @param mapWidth     Map width in tiles
   * @param mapHeight    Map height in tiles
   * @param tileSheet    Tile sheet image
   * @param tilesPerRow  Number of tiles per row on the tile sheet
   */
  public void setMap(byte[] mapData, int mapWidth, int mapHeight, Image tileSheet, int tilesPerRow) {
    scrollX = 0;
    scrollY = 0;

    this.mapData = mapData;

    this.mapWidth = mapWidth;
    this.mapHeight = mapHeight;

    this.tileSheet = tileSheet;
    this.tilesPerRow = tilesPerRow;

    tileX = 0;
    tileY = 0;

    offsetX = 0;
    offsetY = 0;

    // This makes updateBuffer repaint every slot whose map byte differs from -1.
    for (int i = 0; i < tileCache.length; i++) {
      tileCache[i] = -1;
    }

    // tileCache and bufferGraphics come from setViewport, so that call must come first.
    updateBuffer();
  }

  /**
   * Smoothly scrolls the viewport so that (x, y) pixel coordinates end up centered,
   * with the target clamped to the map edges and wrapped into the map. Scroll
   * snaps instantly when the target is more than a screen away, otherwise it moves
   * a quarter of the distance (at least 1 pixel) per call.
   *
   * @param x Target pan x in pixels
   * @param y Target pan y in pixels
   */
  public void panTo(int x, int y) {
    x -= viewWidth / 2;
    y -= viewHeight / 2;
    if (x < 0) {
      x = 0;
    } else if (x >= mapWidth * 8 - viewWidth) {
      x = mapWidth * 8 - viewWidth - 1;
    }
    if (y < 0) {
      y = 0;
    } else if (y >= mapHeight * 8 - viewHeight) {
      y = mapHeight * 8 - viewHeight;
    }
    // Wrap to the opposite side at the edges
    while (x < 0) x += mapWidth * 8;
    while (y < 0) y += mapHeight * 8;
    // Wrap to the opposite side at the edges
    while (x >= mapWidth * 8) x -= mapWidth * 8;
    while (y >= mapHeight * 8) y -= mapHeight * 8;
    // Snap straight to the target when it is more than a screen away
    if (scrollX - x < -viewWidth || scrollX - x > viewWidth) {
      scrollX = x;
    }
    if (scrollY - y < -viewHeight || scrollY - y > viewHeight) {
      scrollY = y;
    }
    // Move 25% at a time but move at least 1
    if (x > scrollX)
      scrollX += ((x - scrollX) >> 2) + 1;
    if (x < scrollX)
      scrollX -= ((scrollX - x) >> 2) + 1;
    if (y > scrollY)
      scrollY += ((y - scrollY) >> 2) + 1;
    if (y < scrollY)
      scrollY -= ((scrollY - y) >> 2) + 1;
    tileX = scrollX >> 3;
    // Additive operators bind tighter than shifts, so this is scrollY >> (3 + pixelShift), while
    // paint uses (scrollY >> pixelShift) % 8.
    tileY = scrollY >> 3 + pixelShift;
    // Map column tileX always lives in buffer column tileX mod bufferTilesX, so a one-tile scroll
    // only makes one column stale. Example: bufferTilesX 17, tileX 20 gives offsetX 3.
    offsetX = tileX % bufferTilesX;
    offsetY = tileY % bufferTilesY;
    updateBuffer();
  }

  /**
   * Clamps the view's top-left position to the map edges, then calls panTo with the view's
   * centre.
   *
   * @param x Target pan x in pixels
   * @param y Target pan y in pixels
   */
  public void panToClamped(int x, int y) {
    if (x < 0) {
      x = 0;
    } else if (x >= mapWidth * 8 - viewWidth) {
      x = mapWidth * 8 - viewWidth - 1;
    }
    if (y < 0) {
      y = 0;
    } else if (y >= mapHeight * 8 - viewHeight) {
      y = mapHeight * 8 - viewHeight;
    }
    panTo(x + viewWidth / 2, y + viewHeight / 2);
  }

  /** Thin wrapper: panTo already centres the view on (x, y). */
  public void centerOn(int x, int y) {
    panTo(x, y);
  }

  /**
   * Thin wrapper: calls panToClamped with (x, y) shifted up/left by half the viewport.
   */
  public void centerOnClamped(int x, int y) {
    panToClamped(x - viewWidth / 2, y - viewHeight / 2);
  }

  /**
   * Repaints every 8x8 tile of the buffer whose cached tile id no longer matches
   * the map tile that now belongs in that slot, and records the new id in the cache.
   * Called automatically by setMap and panTo.
   */
  public void updateBuffer() {
    int cacheIdx = 0;

    // Map tile that belongs in buffer column/row 0; the columns/rows before the offset
    // hold the tiles past the far edge of the view
    int mapTileX = (tileX + (bufferTilesX - offsetX));
    int mapTileY = tileY + (bufferTilesY - offsetY);

    // Wrap around
    if (mapTileY < 0) {
      mapTileY += mapHeight;
    }
    if (mapTileY >= mapHeight) {
      mapTileY -= mapHeight;
    }
    if (mapTileX < 0) {
      mapTileX += mapWidth;
    }
    if (mapTileX >= mapWidth) {
      mapTileX -= mapWidth;
    }
    // Repaint the changed buffer tiles
    for (int screenTileY = 0; screenTileY < bufferTilesY; screenTileY++) {
      // Rows before offsetY hold map rows below the view, so stepping back by bufferTilesY here
      // reaches tileY. Example: tileY 5, offsetY 5, bufferTilesY 13 starts at row 13, then 18 - 13
      // = 5.
      if (screenTileY == offsetY) {
        mapTileY -= bufferTilesY;
        // Wrap within map
        if (mapTileY < 0) {
          mapTileY += mapHeight;
        }
      }
      int screenTileX = 0;
      // Each row is done in two parts: the columns before offsetX, then the rest up to bufferTilesX
      int screenTileXMax = offsetX;
      for (int part = 0; part < 2; part++) {
        for (; screenTileX < screenTileXMax; screenTileX++) {
          int tileIndex = (mapTileY * mapWidth) + mapTileX;
          mapTileX++;
          // Wrap mapTileX at the right edge of the map
          if (mapTileX >= mapWidth) {
            mapTileX -= mapWidth;
          }

          // cacheIdx advances for every slot, even when nothing is redrawn. mapData needs at least
          // mapWidth * mapHeight entries.
          if (tileCache[cacheIdx++] != mapData[tileIndex]) {
            int tileId = mapData[tileIndex];
            tileCache[cacheIdx - 1] = (byte) tileId;
            int origTileId = tileId;
            // Emulate unsigned char
            if (tileId < 0) {
              // Bytes are signed. The sheet position uses 0..255, while tileFlags uses the signed
              // id + 128. Example: byte -1 is sheet tile 255 and flags index 127.
              tileId += 256;
            }
            // The clip limits drawing to this 8x8 slot, so drawing the whole sheet shifted by the
            // tile's sheet position paints just one tile. Example: tilesPerRow 16, tile 35 shifts
            // the sheet by (24, 16).
            bufferGraphics.setClip(screenTileX * 8, screenTileY * 8, 8 + clipPadding, 8 + clipPadding);

            // Tile 109 is drawn over the tile to its left in the map
            if (tileId == 109) {
              // The map wraps, so left of column 0 is the last tile of the same row.
              int leftTile = mapData[tileIndex % mapWidth == 0 ? tileIndex + mapWidth - 1 : tileIndex - 1];
              if (leftTile < 0) {
                leftTile += 256;
              }
              bufferGraphics.drawImage(tileSheet, screenTileX * 8 - (leftTile % tilesPerRow) * 8, screenTileY * 8 - (leftTile / tilesPerRow) * 8, Graphics.LEFT | Graphics.TOP);
            }
            // tileFlags must hold 256 entries before the first updateBuffer. Draws go back to
            // front, so this background must come before the tile itself.
            if ((tileFlags[origTileId + 128] & 0xf0) != 0) { // Flagged tiles get a background tile drawn first
              int backdrop = 163;
              if (tileId >= 180) {
                backdrop = 48;
              }
              bufferGraphics.drawImage(tileSheet,
                screenTileX * 8 - (backdrop % tilesPerRow) * 8, screenTileY * 8 - (backdrop / tilesPerRow) * 8,
                Graphics.LEFT | Graphics.TOP
              );
            }
            bufferGraphics.drawImage(tileSheet,
              screenTileX * 8 - (tileId % tilesPerRow) * 8, screenTileY * 8 - (tileId / tilesPerRow) * 8,
              Graphics.LEFT | Graphics.TOP
            );
          }
        }
        if (part == 0) {
          // Continuing the example, 34 + 3 - 17 gives 20, which is tileX.
          mapTileX -= bufferTilesX;
          if (mapTileX < 0) {
            mapTileX += mapWidth;
          }
          screenTileXMax = bufferTilesX;
        } else {
          // After both parts mapTileX is back at its row-start value, so only the row moves on.
          mapTileY++;
          if (mapTileY >= mapHeight) {
            mapTileY -= mapHeight;
          }
        }
      }
    }
  }

  /**
   * Draws the map onto a destination {@code Graphics} or {@code Image}.
   * @param image destination image
   */
  public void paint(Image image) {
    paint(image.getGraphics());
  }

  public void paint(Graphics graphics) {
    // How much do we need to move over (if at all)?
    int offX = scrollX % 8;
    int offY = (scrollY >> pixelShift)  % 8;
    // Where will we switch (if at all)?
    int switchX = (bufferTilesX - (offsetX)) * 8 - offX;
    int switchY = (bufferTilesY - (offsetY)) * 8 - offY;

    int rightWidth = viewWidth - switchX;
    int bottomHeight = viewHeight - switchY;

    // Pan over by offX and offY to buffer 0 (top/left of buffer) to get start of the view, if no change will be 0, 0
    // Then add on those switch values from the offset to make the seams join
    int drawAtX = -(offsetX * 8) - offX;
    int drawAtY = -(offsetY * 8) - offY;

    // Draw parts. clipPadding is added to every clip width and height.
    if (offsetY == 0) {
      if (offsetX == 0) {
        // Draw everything in a single image, no big deal
        graphics.setClip(0, 0, viewWidth + clipPadding, viewHeight + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, drawAtY, Graphics.LEFT | Graphics.TOP);
      } else {
        // Draw left and right since they offset differently
        graphics.setClip(0, 0, switchX + clipPadding, viewHeight + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, drawAtY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(switchX, 0, rightWidth + clipPadding, viewHeight + clipPadding);
        // Drawing at switchX puts buffer column 0 exactly at the seam.
        graphics.drawImage(this.buffer, switchX, drawAtY, Graphics.LEFT | Graphics.TOP);
      }
    } else {
      if (offsetX == 0) {
        graphics.setClip(0, 0, viewWidth + clipPadding, switchY + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, drawAtY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, switchY, viewWidth + clipPadding, bottomHeight + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, switchY, Graphics.LEFT | Graphics.TOP);
      } else {
        graphics.setClip(0, 0, switchX + clipPadding, switchY + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, drawAtY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(switchX, 0, rightWidth + clipPadding, switchY + clipPadding);
        graphics.drawImage(this.buffer, switchX, drawAtY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, switchY, switchX + clipPadding, bottomHeight + clipPadding);
        graphics.drawImage(this.buffer, drawAtX, switchY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(switchX, switchY, rightWidth + clipPadding, bottomHeight + clipPadding);
        graphics.drawImage(this.buffer, switchX, switchY, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Nulls all internal references (map data, cache, tile sheet, graphics, buffer) so they
   * become eligible for garbage collection. The view size (viewWidth/viewHeight) and scroll
   * position are not reset. Call setViewport/setMap again before using the object.
   */
  public void release() {
    mapData = null;
    tileCache = null;
    tileSheet = null;
    bufferGraphics = null;
    buffer = null;
  }

  /**
   * Blits part of an image onto a target Graphics context with scroll-offset correction.
   * Skips the draw entirely if the sprite's bounding box is fully off-screen.
   *
   * @param img      Source image to draw
   * @param imgX     Source x position within img
   * @param imgY     Source y position within img
   * @param imgW     Width of the sub-region to draw in pixels
   * @param imgH     Height of the sub-region to draw in pixels
   * @param dest     Target Graphics to draw into
   * @param paintAtX Pixel x in map-space where imgX will be drawn
   * @param paintAtY Pixel y in map-space where imgY will be drawn
   */
  public void drawSprite(Image img, int imgX, int imgY, int imgW, int imgH, Graphics dest, int paintAtX, int paintAtY) {
    // Edges are inclusive, so a sprite exactly touching the view is still drawn.
    if (paintAtX > this.scrollX + viewWidth || paintAtX + imgW < this.scrollX || paintAtY > this.scrollY + viewHeight || paintAtY + imgH < this.scrollY) {
      return;
    }

    // setClip resets any earlier clip first, because clipRect only narrows the current one.
    dest.setClip(0, 0, viewWidth + clipPadding, viewHeight + clipPadding);
    dest.clipRect(paintAtX - scrollX, paintAtY - scrollY, imgW + clipPadding, imgH + clipPadding);
    // Subtracting imgX puts source pixel (imgX, imgY) at paintAt. Example: imgX 16, paintAtX 100,
    // scrollX 40 draws the image at 44 with the clip starting at 60.
    dest.drawImage(img, paintAtX - imgX - scrollX, paintAtY - imgY - scrollY, Graphics.LEFT | Graphics.TOP);
  }

  /** Same as drawSprite, but without the off-screen check. */
  public void drawSpriteClipped(Image img, int imgX, int imgY, int imgW, int imgH, Graphics dest, int paintAtX, int paintAtY) {
    dest.setClip(0, 0, viewWidth + clipPadding, viewHeight + clipPadding);
    dest.clipRect(paintAtX - scrollX, paintAtY - scrollY, imgW + clipPadding, imgH + clipPadding);
    dest.drawImage(img, paintAtX - imgX - scrollX, paintAtY - imgY - scrollY, Graphics.LEFT | Graphics.TOP);
  }
}
