/*
 * Draws a tile-scrolled game on a full-screen canvas and plays its sounds. The first paint call
 * keeps the Graphics object, and every drawing helper draws through it, so those helpers depend on
 * paint having run once. Each paint runs renderFrame and then renderGame. These read flags on the
 * shared Game object (eventScreenPending, sceneReady, sceneBusy, sceneRequested) to choose what to
 * draw: transition stripes, an event screen, the scrolled world with sorted sprites, the menu, or
 * a line of centered text. Key callbacks only record keyCode and keyState for the game to read
 * later. Images and sounds are loaded and dropped in pairs of methods, with garbage collection
 * around them.
 */
package VelsaVan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas
  extends FullCanvas
{
  Game game;
  /**
   * The Graphics from the first paint is kept here. Helpers called outside paint, such as
   * showImageScreen, reuse it.
   */
  boolean firstPaint = true;
  
  Graphics graphics;
  DirectGraphics directGraphics;
  
  long lastFrameTime;
  long elapsedTime;
  
  int sceneState;
  int retryCount;
  
  /**
   * Set to 1 by a key press and to 2 by a release; keyCode holds the matching key.
   */
  int keyState = 0;
  int keyCode;
  TileScroller tileMap;
  /**
   * The screen size is read once, at construction. It is used to center images and text and to
   * cull sprites.
   */
  int screenWidth = getWidth();
  int screenHeight = getHeight();
  
  int fillColor;
  /**
   * renderFrame fills the screen with fillColor while this is nonzero. It counts down only while
   * positive, so a negative value fills on every frame.
   */
  int fadeSteps;
  
  /**
   * currentImage is drawn centered by the next renderFrame and then dropped. backgroundImage keeps
   * the loading image for the victory screen.
   */
  Image currentImage; Image backgroundImage; Image nextImage;
  /**
   * The transition shows the images "/Gfx/N.png" for N from imageIndex to imageEnd. frameTimer
   * counts the frames left for the current image.
   */
  int imageIndex;
  int imageEnd;
  int frameTimer;
  /**
   * Decremented on each stripe draw, so the stripes slide one pixel left per frame.
   */
  int stripeOffset = 0;
  
  int transitioning;
  
  Image menuImage;
  
  boolean spriteToggle;
  
  Image spriteSheet; Image effectSheet; Image textSheet; Image tileSheet;
  
  /**
   * Each frame takes 6 signed bytes: x offset, y offset, width, height, source x and source y. A
   * negative width or height means a flip, and 128 is added to each source value. spriteData holds
   * 128 one-part frames. effectData holds 8 frames of 4 parts each (192 / 24).
   */
  byte[] spriteData = new byte[768]; byte[] effectData = new byte[192];
  
  /**
   * Groups of four (srcX, srcY, width, height), indexed by frame, in 12 groups. Frame 4 starts at
   * index 16 and is 86 by 54; frames 8 to 11 are 8 by 8.
   */
  int[] textLayout = { 0, 0, 38, 7, 0, 7, 38, 7, 40, 0, 54, 7, 40, 7, 54, 7, 
    0, 14, 86, 54, 86, 14, 8, 7, 86, 21, 8, 7, 86, 28, 
    8, 7, 86, 36, 8, 8, 86, 44, 8, 8, 86, 52, 8, 8, 
    86, 60, 8, 8 };
  
  /**
   * Rebuilt on every side-scroll frame: the entities that overlap the view, sorted for drawing.
   */
  int listCount;Pacer[] sortedEntities;
  
  /**
   * Hex text that decodeHex turns into Sound data. It is set to null after loadSounds.
   */
  String[] soundFiles = {
    "024A3A51B5D5D19404018320A28849B418428A209212650590490A28849B418428A2127105D05108388514424DA0C21451049093282C8248514424DA0C21451093882E9389365514624A40840A40840A40840A40840A4084145184989250210250210250210512810816810817810816810812810814624A40840A40840A40840A40840A4084145204204989250210250210250210512810816810817810816810812810824E310720420720420720420720420720420939021451262494084094084094084144A04205A04205E04205A04204A04205189290210290210290210290210290210514810816624B40840B40840B4084144A04205A04205E04205A04204A04205008285000", 
    
    "024A3A51B5D5D1940400271C4604604A04604605204604A0460460520460A2504918288C0000", 
    
    "024A3A51B5D5D1940400091C460B230000", 
    
    "024A3A51B5D5D1940400111C45055A6105DA508552408000", 
    
    "024A3A51B5D5D1940400091C6E05205E0000" };
  
  Sound[] sounds;
  /**
   * Index of the sound to stop next; -1 after a stop.
   */
  int playingSound;
  
  /**
   * Garbage collection runs on both sides of initialize, which loads the loading image and creates
   * the tile scroller.
   */
  public MainCanvas(Game game) {
    this.game = game;
    System.gc();
    initialize();
    System.gc();
  }
  
  public void paint(Graphics g) {
    if (firstPaint) {
      firstPaint = false;
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
    }
    renderFrame();
  }
  
  public void keyPressed(int code) {
    keyCode = code;
    keyState = 1;
  }
  
  /**
   * Repeats are ignored, so holding a key gives a single press.
   */
  public void keyRepeated(int code) {}
  
  public void keyReleased(int code) {
    keyCode = code;
    keyState = 2;
  }
  
  /**
   * The entry sits at frame*4, so frame 2 reads index 8: srcX 40, srcY 0, 54 by 7. The whole sheet
   * is shifted so that the source rectangle lands at x,y. The clip confines drawing to that
   * rectangle, widened by tileMap.margin.
   */
  public void drawFrame(Image image, int[] frames, int frame, int x, int y) {
    int index = frame << 2;int srcX = frames[index++];int srcY = frames[index++];int w = frames[index++];int h = frames[index++];
    graphics.setClip(0, 0, game.viewWidth, game.viewHeight);
    graphics.clipRect(x, y, w + tileMap.margin, h + tileMap.margin);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * Fills the width-by-height rectangle of the frame entry at x,y. It serves as a colored backing
   * before drawFrame draws the sheet over it.
   */
  public void fillFrame(int color, int[] frames, int frame, int x, int y) {
    int index = frame << 2;int srcX = frames[index++];int srcY = frames[index++];int w = frames[index++];int h = frames[index++];
    graphics.setClip(0, 0, game.viewWidth, game.viewHeight);
    graphics.clipRect(x, y, w, h);
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }
  
  public void drawClipped(Image image, int srcX, int srcY, int w, int h, int x, int y) {
    graphics.setClip(0, 0, game.viewWidth, game.viewHeight);
    graphics.clipRect(x, y, w + tileMap.margin, h + tileMap.margin);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * x,y are relative to the area origin, and drawing is also clipped to the area.
   */
  public void drawClippedAt(Image image, int srcX, int srcY, int w, int h, int x, int y, int areaX, int areaY, int areaW, int areaH) {
    graphics.setClip(areaX, areaY, areaW + tileMap.margin, areaH + tileMap.margin);
    graphics.clipRect(x + areaX, y + areaY, w + tileMap.margin, h + tileMap.margin);
    graphics.drawImage(image, x + areaX - srcX, y + areaY - srcY, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * Culling uses the screen size, while the clip uses the view size.
   */
  public void drawFlipped(Image image, int srcX, int srcY, int w, int h, int x, int y, int flip) {
    if (x > screenWidth) return;
    if (x + w < 0) return;
    if (y > screenHeight) return;
    if (y + h < 0) return;
    graphics.setClip(0, 0, game.viewWidth, game.viewHeight);
    graphics.clipRect(x, y, w, h);
    // Other flip values draw nothing.
    switch (flip) {
    case 0: 
      graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP); break;
    case 1: 
      // DirectGraphics mirrors the whole sheet, so source x is measured from the far edge. For a
      // sheet 128 wide, srcX 16 and w 24, the image is drawn at x - 88, which puts the 24-pixel
      // strip at x.
      directGraphics.drawImage(image, x + srcX - image.getWidth() + w, y - srcY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL); break;
    case 2: 
      directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight() + h, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL); break;
    case 3: 
      directGraphics.drawImage(image, x + srcX - image.getWidth() + w, y + srcY - image.getHeight() + h, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180); break;
    }
  }
  
  /**
   * x,y are world coordinates; subtracting the view origin gives screen coordinates. The tile
   * redraw uses the world rectangle, and tiles whose flags match the mask are drawn over the
   * sprite.
   */
  public void drawSpriteEntry(Image image, int x, int y, int frame, byte[] frames, int mask) {
    int index = frame * 6;int left = frames[index++] + x;int top = frames[index++] + y;int w = frames[index++];int h = frames[index++];
    int flip = 0;
    if (w < 0) {
      w *= -1;
      flip |= 0x1;
    }
    if (h < 0) {
      h *= -1;
      flip |= 0x2;
    }
    int srcX = frames[index++];int srcY = frames[index++];
    // The stored source bytes are signed, so adding 128 turns -128..127 into sheet coordinates
    // 0..255.
    drawFlipped(image, srcX + 128, srcY + 128, w, h, left - tileMap.viewX, top - tileMap.viewY, flip);
    // redraw the tiles that lie in front of the sprite
    drawTileLayer(left, top, w, h, mask);
  }
  
  /**
   * Each frame takes parts*6 bytes. A zero width ends the frame early, skipping its remaining
   * parts.
   */
  public void drawSpriteList(Image image, int x, int y, int frame, byte[] frames, int parts) {
    int index = frame * (parts * 6);
    for (int part = 0; part < parts; part++) {
      int offsetX = frames[index++];
      int offsetY = frames[index++];
      int w = frames[index++];
      if (w == 0) break;
      int h = frames[index++];
      int flip = 0;
      if (w < 0) {
        w *= -1;
        flip |= 0x1;
      }
      if (h < 0) {
        h *= -1;
        flip |= 0x2;
      }
      int srcX = frames[index++];int srcY = frames[index++];
      drawFlipped(image, srcX + 128, srcY + 128, w, h, x + offsetX - tileMap.viewX, y + offsetY - tileMap.viewY, flip);
    }
  }
  
  /**
   * Unlike the list and entry versions, x,y are screen coordinates and the view origin is not
   * subtracted.
   */
  public void drawSprite(Image image, int x, int y, int frame, byte[] frames) {
    int index = frame * 6;
    int offsetX = frames[index++];
    int offsetY = frames[index++];
    int w = frames[index++];
    if (w == 0) return;
    int h = frames[index++];
    int flip = 0;
    if (w < 0) {
      w *= -1;
      flip |= 0x1;
    }
    if (h < 0) {
      h *= -1;
      flip |= 0x2;
    }
    int srcX = frames[index++];int srcY = frames[index++];
    drawFlipped(image, srcX + 128, srcY + 128, w, h, x + offsetX, y + offsetY, flip);
  }
  
  /**
   * indices selects which slots of entities to draw. Mode 0 draws one part from the sprite sheet,
   * mode 1 draws four parts from the effect sheet, and other modes draw nothing.
   */
  public void drawEntities(Pacer[] entities, int[] indices, int count) {
    for (int k = 0; k < count; k++) {
      int m = indices[k];
      switch (entities[m].mode) {
      case 0: 
        drawSpriteList(spriteSheet, entities[m].startX, entities[m].startY, entities[m].firstFrame + entities[m].position, spriteData, 1); break;
      case 1: 
        drawSpriteList(effectSheet, entities[m].startX, entities[m].startY, entities[m].firstFrame + entities[m].position, effectData, 4); break;
      }
    }
  }
  
  public void initialize() {
    showLoadingImage("/Gfx/Loading.png", 0);
    backgroundImage = currentImage;
    tileMap = new TileScroller();
  }
  
  /**
   * Each load fills an existing array in place, so the array sizes fix how many bytes are read.
   */
  public void loadData() {
    game.loadBytes(game.tileFlags, "/Data/Tiles.bit");
    game.loadBytes(spriteData, "/Gfx/Sprites.cor");
    game.loadBytes(effectData, "/Gfx/Extras.cor");
  }
  
  /**
   * Returns null when the image cannot be read, and renderFrame skips null images. Garbage
   * collection runs first to make room for the decode.
   */
  public Image loadImage(String path) {
    System.gc();
    try {
      Image image = Image.createImage(path);
      System.gc();return image;
    }
    catch (IOException e) {
      System.out.println("Error leyendo PNG: " + path); }
    return null;
  }
  
  /**
   * Deferred: the next renderFrame fills once with color and then draws the image centered.
   */
  public void showLoadingImage(String path, int color)
  {
    fillColor = color;
    fadeSteps = 1;
    currentImage = loadImage(path);
  }
  
  /**
   * Immediate: fills and draws through the kept Graphics, without waiting for a paint.
   */
  public void showImageScreen(String path, int color) {
    fillScreen(color);
    currentImage = loadImage(path);
    if (currentImage != null) {
      drawClipped(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), (screenWidth - currentImage.getWidth()) / 2, (screenHeight - currentImage.getHeight()) / 2);
      currentImage = null;
      System.gc();
    }
  }
  
  public void fillScreen(int color) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * The fill comes first so that a queued image is drawn on top of it, and the game layer is drawn
   * last.
   */
  public void renderFrame() {
    if (fadeSteps != 0) {
      fillScreen(fillColor);
      if (fadeSteps > 0) fadeSteps -= 1;
    }
    if (currentImage != null) {
      drawClipped(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), (screenWidth - currentImage.getWidth()) / 2, (screenHeight - currentImage.getHeight()) / 2);
      currentImage = null;
      System.gc();
    }
    renderGame();
  }
  
  public void renderGame() {
    if (transitioning != 0) drawStripes();
    if (game.eventScreenPending != 0) {
      game.eventScreenPending = 0;
      drawEventScreen();
    }
    // A positive sceneReady counts down one frame per world render; a negative value renders the
    // world on every frame.
    if (game.sceneReady != 0) {
      renderWorld();
      if (game.sceneReady > 0) game.sceneReady -= 1;
    }
    if (game.sceneBusy != 0) {
      game.menu.paintFrame(graphics);
    }
    if (game.sceneRequested != 0) {
      game.sceneRequested = 0;
      // The flags 287 give medium bold text centered both ways, and 31 gives small bold text
      // centered both ways. Color -1 is white, because setColor ignores the high byte.
      switch (game.pendingScene) {
      case 0: 
        drawText(MenuTexts.levelNames[game.levelIndex], 0, 0, -1, 287); break;
      case 1: 
        drawText(MenuTexts.gameOverText, 0, 0, -1, 31); break;
      case 2: 
        drawClipped(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2 - 8);
        drawText(MenuTexts.victoryText, 0, -2, -1, 263); break;
      }
    }
  }
  
  public void drawText(String text, int x, int y, int color, int flags) {
    // Any bit in 0xF0 selects bold; size bits 0 give small, 0x100 medium, any other value large.
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, 
      (flags & 0xF0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, 
      (flags & 0xF00) == 0 ? Font.SIZE_SMALL : 
      (flags & 0xF00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    graphics.setFont(font);
    // Text is measured with the font the Graphics now reports.
    font = graphics.getFont();
    // Centering (0x2, 0x8) takes priority over right/bottom alignment (0x1, 0x4); e.g. 263 is
    // medium, plain, centered across and bottom-aligned.
    if ((flags & 0x2) != 0) {
      x += (screenWidth - font.stringWidth(text)) / 2;
    } else if ((flags & 0x1) != 0) {
      x += screenWidth - font.stringWidth(text);
    }
    if ((flags & 0x8) != 0) {
      y += (screenHeight - font.getHeight()) / 2;
    } else if ((flags & 0x4) != 0) {
      y += screenHeight - font.getHeight();
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * frameTimer starts at 0, so the first advanceTransition loads the first image at once.
   */
  public void resetTransition(int mode) {
    stripeOffset = 0;
    transitioning = 0;
    if (mode == 0) {
      imageIndex = 11;imageEnd = 18;
    } else {
      imageIndex = 22;imageEnd = 23;
    }
    frameTimer = 0;
  }
  
  /**
   * Call once per frame. When the timer drops below zero, the next image is queued behind a
   * one-frame black fill and held for 60 more calls. Once the last image's time runs out, this
   * returns true.
   */
  public boolean advanceTransition() {
    frameTimer -= 1;
    if (frameTimer < 0) {
      if (imageIndex <= imageEnd) {
        nextImage = loadImage("/Gfx/" + imageIndex++ + ".png");
        fillColor = 0;
        fadeSteps = 1;
        currentImage = nextImage;
        frameTimer = 60;
      } else {
        return true;
      }
    }
    transitioning = 1;
    return false;
  }
  
  public void drawStripes() {
    // imageIndex is 15 right after image 14 loads. While that image shows, black stripes 24 wide
    // every 40 pixels are drawn, and the image is queued again so that each frame repaints it
    // under the moving stripes.
    if (imageIndex == 15) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      for (int i = stripeOffset--; i < screenWidth; i += 40) {
        graphics.fillRect(i, 0, 24, screenHeight);
      }
      currentImage = nextImage;
    }
  }
  
  public void loadMenuImage()
  {
    menuImage = loadImage("/Gfx/Menu.png");
  }
  
  public void releaseMenuImage() {
    System.gc();
    menuImage = null;
    System.gc();
  }
  
  public void loadGameImages() {
    spriteSheet = loadImage("/Gfx/Sprites.png");
    tileSheet = loadImage("/Gfx/Tiles.png");
    effectSheet = loadImage("/Gfx/Extras.png");
    textSheet = loadImage("/Gfx/Textos.png");
    
    // The scroller is sized to the game view, not the full screen.
    tileMap.allocate(game.viewWidth, game.viewHeight);
    
    System.gc();
  }
  
  public void drawTiles() {
    // The tile sheet holds 26 tiles per row, the same as drawTileLayer uses.
    tileMap.setMap(game.levelMap, game.mapWidth, game.mapHeight, tileSheet, 26);
  }
  
  public void releaseGameImages() {
    System.gc();
    spriteSheet = null;
    effectSheet = null;
    textSheet = null;
    tileSheet = null;
    tileMap.release();
    System.gc();
  }
  
  /**
   * Scrolls toward a point one fifth of the view ahead of the player's facing. For example, with
   * viewWidth 128 and facing right, the target is playerX + 12 + 25. In moveMode 4 the view is
   * centered without lookahead.
   */
  public void renderWorld() {
    int targetX = 0;int targetY = 0;
    // look ahead of the player in the facing direction
    if (game.facingY == 0) {
      targetX = game.playerX + 12 + (game.facingX != 1 ? -(game.viewWidth / 5) : game.viewWidth / 5);
      targetY = game.playerY + 12;
    } else {
      targetX = game.playerX + 12;
      targetY = game.playerY + 12 + (game.facingY != 1 ? -(game.viewHeight / 5) : game.viewHeight / 5);
    }
    if (game.moveMode == 4) {
      tileMap.scrollTo(game.playerX + 12, game.playerY + 12);
    } else {
      tileMap.scrollTo(targetX, targetY);
    }
    
    tileMap.paint(graphics);
    drawEntities(game.blocks, game.blockSlots, game.blockCount);
    // On side-scroll levels, actors and walkers are sorted so that ones lower on screen are drawn
    // later, in front. Other levels draw actors in slot order.
    if (game.sideScrollLevels[game.levelIndex] != 0) {
      allocateEntities(game.actorCount + game.walkerCount);
      collectVisible(game.actors, game.actorSlots, game.actorCount);
      collectVisible(game.walkers, game.walkerSlots, game.walkerCount);
      // bubble sort the visible entities by their y position
      int last = listCount - 1;
      for (int i = 0; i < listCount; i++) {
        for (int j = 0; j < last; j++) {
          // Entities whose first frame is in 32..115 are ordered by startY among themselves. Any other
          // entity is moved ahead of them and so drawn first, behind.
          if ((sortedEntities[j].firstFrame >= 32) && (sortedEntities[j].firstFrame < 116)) {
            if ((sortedEntities[j + 1].firstFrame >= 32) && (sortedEntities[j + 1].firstFrame < 116)) {
              if (sortedEntities[j].startY > sortedEntities[j + 1].startY)
              {
                Pacer swap = sortedEntities[j + 1];
                sortedEntities[j + 1] = sortedEntities[j];
                sortedEntities[j] = swap;
              }
            } else {
              Pacer swap = sortedEntities[j + 1];
              sortedEntities[j + 1] = sortedEntities[j];
              sortedEntities[j] = swap;
            }
          }
        }
        // Each pass settles the last unsorted element, so the inner loop can stop one sooner.
        last--;
      }
      for (int i = 0; i < listCount; i++) {
        if (sortedEntities[i].mode == 0) {
          // Entities with first frame in 32..115 get only flag-0x10 tiles redrawn over them;
          // others get tiles with any of 0x10, 0x20 or 0x40.
          int mask = 112;
          if ((sortedEntities[i].firstFrame >= 32) && (sortedEntities[i].firstFrame < 116)) {
            mask = 16;
          }
          drawSpriteEntry(spriteSheet, sortedEntities[i].startX, sortedEntities[i].startY, sortedEntities[i].firstFrame + sortedEntities[i].position, spriteData, mask);
        }
      }
    } else {
      drawEntities(game.actors, game.actorSlots, game.actorCount);
    }
    drawEntities(game.shooters, game.shooterSlots, game.shooterCount);
    // Edge markers are drawn only every second frame.
    if (spriteToggle) {
      for (int i = 0; i < game.markerCount; i++) {
        drawSprite(spriteSheet, game.markers[i][0], game.markers[i][1], game.markers[i][2], spriteData);
      }
      spriteToggle = false;
    } else {
      spriteToggle = true;
    }
    // The hint shows only while hintTimer is above hintHalfTime, as a 7-pixel strip at the screen
    // bottom.
    if ((game.hintFrame != -1) && (game.hintTimer > game.hintHalfTime)) {
      drawFrame(textSheet, textLayout, game.hintFrame, 0, screenHeight - 7);
    }
  }
  
  public void drawTileLayer(int x, int y, int w, int h, int mask) {
    // Tiles are 8 pixels square; the counts cover x through x+w inclusive. For x 13 and w 10: 23/8
    // - 13/8 + 1 = 2 columns.
    int cols = (x + w) / 8 - x / 8 + 1;int rows = (y + h) / 8 - y / 8 + 1;
    int index = y / 8 * game.mapWidth + x / 8;
    int left = (x & 0xFFFFFFF8) - tileMap.viewX;int top = (y & 0xFFFFFFF8) - tileMap.viewY;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        int tile = game.levelMap[index + col];
        // Map entries can be negative, so their flags are read at tile + 128. Flag 0x40 also
        // triggers a redraw in the bottom two rows of the box, whatever the mask.
        if ((game.tileFlags[tile + 128] & mask) != 0 || 
          (row >= rows - 2) && ((game.tileFlags[tile + 128] & 0x40) != 0))
        {
          // Wrapped to 0..255 for the sheet. For example, -100 becomes 156: column 156 % 26 = 0
          // and row 6, giving source (0, 48).
          if (tile < 0) tile += 256;
          drawClipped(tileSheet, tile % 26 * 8, tile / 26 * 8, 8, 8, left + col * 8, top);
        }
      }
      index += game.mapWidth;
      top += 8;
    }
  }
  
  /**
   * A new array sized for every actor and walker, so collectVisible cannot overrun it.
   */
  public void allocateEntities(int capacity) {
    listCount = 0;
    sortedEntities = new Pacer[capacity];
  }
  
  /**
   * An entity counts as visible when its 24-by-24 box at startX,startY overlaps the view. An
   * entity just touching an edge is left out.
   */
  public void collectVisible(Pacer[] entities, int[] indices, int count) {
    for (int k = 0; k < count; k++) {
      if ((entities[indices[k]].startX + 24 > tileMap.viewX) && 
        (entities[indices[k]].startX < tileMap.viewX + tileMap.viewWidth) && 
        (entities[indices[k]].startY + 24 > tileMap.viewY) && 
        (entities[indices[k]].startY < tileMap.viewY + tileMap.viewHeight))
        sortedEntities[listCount++] = entities[indices[k]];
    }
  }
  
  public void drawEventScreen() {
    // Event 10 shows a full image. Other events draw a frame on a black screen: four corners and
    // the 86-by-54 panel, frame 4, centered. Frame 4+pendingEvent sits 32 pixels right of the
    // panel; event 1 gives frame 5 in red. The color fill goes under each sheet draw.
    if (game.pendingEvent == 10) {
      showImageScreen("/Gfx/21.png", 0);
    } else {
      fillScreen(0);
      int x = (screenWidth - textLayout[18]) / 2;
      int y = (screenHeight - textLayout[19]) / 2;
      // The colour cycles yellow, red, green, blue with the low two bits of the key's number.
      int color = new int[] { 16776960, 16711680, 65280, 255 }[game.pendingEvent & 0x3];
      fillFrame(color, textLayout, 8, 0, 0);
      fillFrame(color, textLayout, 9, screenWidth - 8, 0);
      fillFrame(color, textLayout, 10, 0, screenHeight - 8);
      fillFrame(color, textLayout, 11, screenWidth - 8, screenHeight - 8);
      fillFrame(color, textLayout, 4, x, y);
      fillFrame(color, textLayout, 4 + game.pendingEvent, x + 32, y);
      drawFrame(textSheet, textLayout, 8, 0, 0);
      drawFrame(textSheet, textLayout, 9, screenWidth - 8, 0);
      drawFrame(textSheet, textLayout, 10, 0, screenHeight - 8);
      drawFrame(textSheet, textLayout, 11, screenWidth - 8, screenHeight - 8);
      drawFrame(textSheet, textLayout, 4, x, y);
      drawFrame(textSheet, textLayout, 4 + game.pendingEvent, x + 32, y);
    }
  }
  
  public void fixCharacters() {
    // Rewrites two tile values to two others across the whole map, in place.
    for (int i = 0; i < game.levelMap.length; i++) {
      if (game.levelMap[i] == -95) {
        game.levelMap[i] = -105;
      } else if (game.levelMap[i] == -94) {
        game.levelMap[i] = -112;
      }
    }
  }
  
  /**
   * Each Sound gets the decoded bytes with format code 1, is initialized again with the same data,
   * and is set to gain 80. An exception stops the loop and is ignored, leaving any later slots
   * null.
   */
  public void loadSounds() {
    try {
      sounds = new Sound[soundFiles.length];
      for (int i = 0; i < soundFiles.length; i++) {
        sounds[i] = new Sound(decodeHex(soundFiles[i]), 1);
        sounds[i].init(decodeHex(soundFiles[i]), 1);
        sounds[i].setGain(80);
      }
    }
    catch (Exception e) {}
    
    soundFiles = null;
  }
  
  /**
   * With sound on, the current sound is stopped before the new one plays. With sound off,
   * vibration, if enabled, replaces the sound. playingSound is recorded even when play throws.
   */
  public void playSound(int sound, int loops) {
    if (game.soundOption != 0) {
      stopSound();
      try {
        sounds[sound].play(loops);
      }
      catch (Exception e) {}
      
      playingSound = sound;
    } else if (game.vibraOption != 0) {
      vibrate();
    }
  }
  
  public void stopSound() {
    if (playingSound != -1) {
      try {
        sounds[playingSound].stop();
      }
      catch (Exception e) {}
      
      playingSound = -1;
    }
  }
  
  public void vibrate() {
    if (game.vibraOption != 0) {
      try {
        // Vibration at intensity 32 for 200 milliseconds.
        DeviceControl.startVibra(32, 200L);
      }
      catch (Exception e) {}
    }
  }
  
  // converts a string of upper-case hex digit pairs into bytes
  private static byte[] decodeHex(String hex) {
    int length = hex.length();
    byte[] bytes = new byte[length / 2];
    for (int i = 0; i < length; i += 2) {
      // Characters 48..57 are the digits 0 to 9; any other character is read as a letter from A
      // upward. For example, "4A" gives 4 * 16 + 10 = 74.
      int low = hex.charAt(i + 1);
      int lowValue = (low >= 48) && (low <= 57) ? low - 48 : low - 65 + 10;
      int high = hex.charAt(i);
      int value = (high >= 48) && (high <= 57) ? lowValue + (high - 48) * 16 : lowValue + (high - 65 + 10) * 16;
      bytes[i / 2] = (byte)value;
    }
    return bytes;
  }
}
