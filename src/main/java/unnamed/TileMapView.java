/*
 * Renders a scrolling window over a byte tile map of 8x8 tiles through an off-screen buffer that
 * acts as a ring of tile cells. setViewSize must run first to allocate the buffer and the
 * drawnTiles cache. setMap then installs the data and tileset, and scrollTo eases the camera
 * toward a target. redraw repaints only the cells whose map byte differs from the cache, and paint
 * copies the buffer to the screen in up to four pieces to undo the ring wrap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {

  public int tileShift = 0;
  /**
   * Every clip rectangle is widened by this many pixels.
   */
  public int clipPad = 0;

  // Map data
  public byte[] mapData;
  public int mapWidth, mapHeight;
  public int tileX, tileY;
  
  // View data  
  public Image buffer;
  public Graphics bufferGraphics;
  /**
   * Holds the tile byte last drawn into each buffer cell. setMap fills it with -1, so every cell
   * whose map byte is not -1 is repainted.
   */
  public byte[] drawnTiles;
  public int viewCols, viewRows;
  /**
   * The buffer column and row that hold the top-left visible tile.
   */
  public int offsetX, offsetY;
  
  // Tileset
  public Image tileImage;
  /**
   * Tile n sits at column n % tilesPerRow and row n / tilesPerRow of the tileset image.
   */
  public int tilesPerRow;
  
  public int scrollX, scrollY, viewWidth, viewHeight;
  
  /**
   * Indexed by the signed tile byte + 128, so indices run from 0 to 255.
   */
  public byte[] tileFlags;
  
  public TileMapView(){
  }
  
  public void setViewSize(int width, int height){
    scrollX = scrollY = 0;
    viewWidth = width;
    viewHeight = height;
    // A width of 96 gives 96/8 + 1 = 13 columns, and a width of 100 gives 12 + 2 = 14, so partial
    // tiles at both edges fit.
    viewCols = viewWidth / 8 + (viewWidth % 8 == 0 ? 1 : 2);
    viewRows = viewHeight / 8 + (viewHeight % 8 == 0 ? 1 : 2);
    drawnTiles = new byte[viewCols * viewRows];
    buffer = Image.createImage(viewCols * 8 + 2, viewRows * 8 + 2);
    bufferGraphics = buffer.getGraphics();
  }
  
  /**
   * drawnTiles must already exist, so setViewSize has to be called before this.
   */
  public void setMap(byte[] data, int mw, int mh, Image tImage, int tpr){
    scrollX = scrollY = 0;
    mapData = data;
    mapWidth = mw;
    mapHeight = mh;
    tileImage = tImage;
    tilesPerRow = tpr;
    tileX = tileY = offsetX = offsetY = 0;
    for(int i = 0; i < drawnTiles.length; i++){
      drawnTiles[i] = -1;
    }
    redraw();
  }
  
  public void scrollTo(int x, int y){
    // Position on map
    x -= viewWidth / 2;
    y -= viewHeight / 2;

    if(x < 0)
      x = 0;
    else if(x >= mapWidth * 8 - viewWidth)
      x = mapWidth * 8 - viewWidth - 1;

    if(y < 0)
      y = 0;
    else if(y >= mapHeight * 8 - viewHeight)
      y = mapHeight * 8 - viewHeight;

    while(x < 0) x += mapWidth * 8;
    while(y < 0) y += mapHeight * 8;
    while(x >= mapWidth * 8) x -= mapWidth * 8;
    while(y >= mapHeight * 8) y -= mapHeight * 8;
    
    // If the target is more than one view away, the camera jumps to it instead of easing.
    if(scrollX - x < -viewWidth || scrollX - x > viewWidth)
      scrollX = x;
    if(scrollY - y < -viewHeight || scrollY - y > viewHeight)
      scrollY = y;
      
    // Each call moves a quarter of the remaining distance plus one pixel: 40 pixels away moves 11,
    // then 29 pixels away moves 8. The +1 ensures the camera reaches the target.
    if(x > scrollX) scrollX += ((x - scrollX) >> 2) + 1;
    if(x < scrollX) scrollX -= ((scrollX - x) >> 2) + 1;
    if(y > scrollY) scrollY += ((y - scrollY) >> 2) + 1;
    if(y < scrollY) scrollY -= ((scrollY - y) >> 2) + 1;
    
    tileX = scrollX >> 3;
    tileY = (scrollY >> 3 + tileShift);
    // The ring buffer keeps a tile at the same cell as it scrolls, so only newly exposed cells
    // change.
    offsetX = tileX % viewCols;
    offsetY = tileY % viewRows;
    
    redraw();
  }
  
  /**
   * Buffer columns from offsetX onward hold map columns starting at tileX, and columns before
   * offsetX hold the columns that follow. With viewCols 13, tileX 15 and offsetX 2, buffer column
   * 0 shows map column 26 and column 2 shows 15. Rows work the same way: at ty == offsetY, my
   * steps back by viewRows to reach tileY.
   */
  public void redraw(){
    
    int mi = 0;
    int mx = tileX + (viewCols - offsetX);
    int my = tileY + (viewRows - offsetY);
      
    if(my < 0)
      my += mapHeight;
    if(my >= mapHeight)
      my -= mapHeight;
    if(mx < 0)
      mx += mapWidth;
    if(mx >= mapWidth)
      mx -= mapWidth;
    
    for(int ty = 0; ty < viewRows; ty++){
      // Vertical wrap
      if(ty == offsetY){
        my -= viewRows;
        if(my < 0)
          my += mapHeight;
      }
      
      // The first pass fills cells 0 to offsetX - 1, and the second fills the rest after mx
      // rewinds by viewCols.
      for(int tx = 0, skip = offsetX, pass = 0; pass < 2; pass++){
        
        for(; tx < skip; tx++){
        
          int mapPos = mx + my * mapWidth;
          mx++;
            
          // Horizontal wrap
          if(mx >= mapWidth)
            mx -= mapWidth;
          
          // Is this tile already drawn?
          if(drawnTiles[mi++] != mapData[mapPos]){
            
            // Update view
            int tn = mapData[mapPos];
            drawnTiles[mi-1] = (byte)tn;
            int tnBackup = tn;
            // Converts the signed byte into a tileset index from 0 to 255; tnBackup keeps the
            // signed value for the tileFlags lookup.
            if(tn < 0) tn += 256;
            
              // Clipping to one cell means the whole tileset image, shifted, shows only the wanted
              // tile there.
              bufferGraphics.setClip(tx * 8, ty * 8, 8 + clipPad, 8 + clipPad);
              // Tile 109 first draws the tile of the cell to its left, then is drawn over it.
              if(tn == 109) {
                // Reads the cell to the left; left of column 0 is the last cell of the same row.
                int ti = mapData[mapPos % mapWidth == 0 ? mapPos + mapWidth - 1 : mapPos-1];
                if(ti < 0) ti += 256;
                bufferGraphics.drawImage(tileImage,
                                         tx * 8 - (ti % tilesPerRow) * 8,
                                         ty * 8 - (ti / tilesPerRow) * 8,
                                         Graphics.TOP | Graphics.LEFT);
              }
              // A tile whose flag has a set high nibble gets tile 0xA3, or 0x30 when tn >= 180,
              // drawn beneath it first.
              if((tileFlags[tnBackup+128] & 0xF0) != 0) {
                int ti = 0xA3;
                if(tn >= 180) ti = 0x30;
                bufferGraphics.drawImage(tileImage,
                                         tx * 8 - (ti % tilesPerRow) * 8,
                                         ty * 8 - (ti / tilesPerRow) * 8,
                                         Graphics.TOP | Graphics.LEFT);
              }
              // The tileset is offset so that tile tn's 8x8 square lands on this cell.
              bufferGraphics.drawImage(tileImage,
                                       tx * 8 - (tn % tilesPerRow) * 8,
                                       ty * 8 - (tn / tilesPerRow) * 8,
                                       Graphics.TOP | Graphics.LEFT);
          }
        }
        
        if(pass == 0){
          skip = viewCols;
          mx -= viewCols;
          if(mx < 0)
            mx += mapWidth;
        } else {
          my++;
          if(my >= mapHeight)
            my -= mapHeight;
        }
      }
    }
    
  }
  
  public void paint(Graphics g){
    
    // tw is the screen width shown from buffer column offsetX to the buffer's end, and rw is the
    // rest, taken from the buffer's start. With offsetX 2, viewCols 13 and scrollX % 8 = 3, tw =
    // 85, rw = 11 and ox = -19.
    int tw = (viewCols - offsetX) * 8 - (scrollX % 8);
    int th = (viewRows - offsetY) * 8 - ((scrollY >> tileShift) % 8);
    int rw = viewWidth - tw;
    int rh = viewHeight - th;
    int ox = -(offsetX * 8) - (scrollX % 8);
    int oy = -(offsetY * 8) - ((scrollY >> tileShift) % 8);
    
    // Draws one, two or four pieces depending on whether the ring wraps horizontally, vertically
    // or both.
    if(offsetY == 0){
      if(offsetX == 0){
        g.setClip(0, 0, viewWidth + clipPad, viewHeight + clipPad);
        g.drawImage(buffer, ox, oy, Graphics.TOP | Graphics.LEFT);
      
      } else {
        g.setClip(0, 0, tw + clipPad, viewHeight + clipPad);
        g.drawImage(buffer, ox, oy, Graphics.TOP | Graphics.LEFT);

        g.setClip(tw, 0, rw + clipPad, viewHeight + clipPad);
        // Drawing the buffer at tw places buffer column 0 right after the tail piece.
        g.drawImage(buffer, tw, oy, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      if(offsetX == 0){
        g.setClip(0, 0, viewWidth + clipPad, th + clipPad);
        g.drawImage(buffer, ox, oy, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, th, viewWidth + clipPad, rh + clipPad);
        g.drawImage(buffer, ox, th, Graphics.TOP | Graphics.LEFT);
        
      } else {
        g.setClip(0, 0, tw + clipPad, th + clipPad);
        g.drawImage(buffer, ox, oy, Graphics.TOP | Graphics.LEFT);

        g.setClip(tw, 0, rw + clipPad, th + clipPad);
        g.drawImage(buffer, tw, oy, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, th, tw + clipPad, rh + clipPad);
        g.drawImage(buffer, ox, th, Graphics.TOP | Graphics.LEFT);

        g.setClip(tw, th, rw + clipPad, rh + clipPad);
        g.drawImage(buffer, tw, th, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * After this, setViewSize and setMap must be called again before redraw or paint.
   */
  public void release(){
    mapData = null;
    drawnTiles = null;
    tileImage = null;
    bufferGraphics = null;
    buffer = null;
  }
}
