/*
 * Draws every screen of the game on a Nokia full-screen canvas and plays its sounds and vibration.
 * Each repaint goes through renderFrame, which applies a pending screen fill and one-shot image,
 * then drawOverlays, which picks the intro stripes, stage card, scrolling play view, menu or a
 * message from flags on the shared Game object. Images and sprite tables are loaded in phases
 * (intro, menu, game, level) and released by nulling fields around System.gc requests. Key events
 * are only recorded in lastKey and keyState. Sprite layouts come from byte tables, while the tile
 * map is drawn through TileMap.
 */
package VelsaVan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends FullCanvas
{
  Game game;
  Graphics graphics;
  long lastTick;
  long tickCount;
  int pendingAction;
  int cursor;
  /**
   * Starts at 0; keyPressed sets 1 and keyReleased sets 2, each together with lastKey.
   */
  int keyState = 0;
  int lastKey;
  TileMap renderer;
  int screenWidth = 176;
  int screenHeight = 208;
  int fillColor;
  /**
   * Frames left to clear the screen with fillColor: renderFrame counts a positive value down, and
   * a negative value clears on every frame.
   */
  int fadeTimer;
  Image loadingImage;
  Image splashImage;
  Image iconImage;
  /**
   * Slides the icon strip in: renderFrame draws it at iconOffset - 35 and raises the offset by one
   * per frame, holding at 35 where the strip is fully shown.
   */
  int iconOffset;
  Image nextImage;
  /**
   * Number of the next intro picture; advanceIntro loads /Gfx/<imageIndex>.png and stops once this
   * passes imageLimit.
   */
  int imageIndex;
  int imageLimit;
  /**
   * Calls left before advanceIntro loads the next picture; reset to 60 per picture.
   */
  int frameDelay;
  /**
   * Left edge of the first black stripe; each drawStripes call moves it one pixel left.
   */
  int stripeOffset = 0;
  int stripeActive;
  Image menuImage;
  boolean stripesRunning;
  Image spritesImage;
  Image extrasImage;
  Image tilesImage;
  Image textImage;
  Image visionImage;
  /**
   * 128 entries of 12 bytes, read by drawSpriteSequence with count 2 and by drawSpriteRow.
   */
  byte[] spriteData = new byte[1536]; // sprites.cor
  /**
   * 8 entries of 24 bytes, read by drawSpriteSequence with count 4.
   */
  byte[] extrasData = new byte[192]; // extras.cor
  // x, y, width, height of each entry in the text image
  int[] spriteRects = {
      0, 0, 38, 7,
      0, 7, 38, 7,
      40, 0, 54, 7,
      40, 7, 54, 7,
      0, 14, 86, 54,
      86, 14, 8, 7,
      86, 21, 8, 7,
      86, 28, 8, 7,
      86, 36, 8, 8,
      86, 44, 8, 8,
      86, 52, 8, 8,
      86, 60, 8, 8
  };
  /**
   * Entries filled in visibleActors; reset by resetVisible and advanced by collectVisible.
   */
  int visibleCount;
  Actor[] visibleActors;
  /**
   * Hex strings turned into Nokia Sound data by loadSounds, which then drops this table.
   */
  String[] soundData = {
      "024A3A51B5D5D19404018320A28849B418428A209212650590490A28849B418428A2127105D05108388514424DA0C21451049093282C8248514424DA0C21451093882E9389365514624A40840A40840A40840A40840A4084145184989250210250210250210512810816810817810816810812810814624A40840A40840A40840A40840A4084145204204989250210250210250210512810816810817810816810812810824E310720420720420720420720420720420939021451262494084094084094084144A04205A04205E04205A04204A04205189290210290210290210290210290210514810816624B40840B40840B4084144A04205A04205E04205A04204A04205008285000",
      "024A3A51B5D5D1940400271C4604604A04604605204604A0460460520460A2504918288C0000",
      "024A3A51B5D5D1940400091C460B230000",
      "024A3A51B5D5D1940400111C45055A6105DA508552408000",
      "024A3A51B5D5D1940400091C6E05205E0000"
  };
  Sound[] sounds;
  /**
   * Index of the sound last started, or -1 after stopSound.
   */
  int currentSound;

  /**
   * The loading picture and renderer are set up before the first paint, with a garbage collection
   * requested before and after.
   */
  public GameView(Game game)
  {
    this.game = game;
    System.gc();
    initGraphics();
    System.gc();
  }

  /**
   * The drawing helpers all use the graphics field, so storing it here points them at this paint.
   */
  public void paint(Graphics graphics)
  {
    this.graphics = graphics;
    renderFrame();
  }

  public void keyPressed(int key)
  {
    lastKey = key;
    keyState = 1;
  }

  public void keyRepeated(int i)
  {}

  public void keyReleased(int key)
  {
    lastKey = key;
    keyState = 2;
  }

  /**
   * Reads the rect at index in groups of four ints (x, y, w, h): index 2 reads entries 8 to 11,
   * giving 40, 0, 54, 7. The clip is reset to the screen, narrowed to the destination grown by
   * renderer.clipPadding, and the whole image is drawn shifted by the source corner so only that
   * rect appears at x, y.
   */
  public void drawClippedImage(Image image, int[] rects, int index, int x, int y)
  {
    int offset = index << 2;
    int srcX = rects[offset++];
    int srcY = rects[offset++];
    int w = rects[offset++];
    int h = rects[offset++];
    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    graphics.clipRect(x, y, w + renderer.clipPadding, h + renderer.clipPadding);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Same table lookup as drawClippedImage, but fills the destination with a solid colour and adds
   * no padding; only the entry's width and height are used.
   */
  public void fillRectFromTable(int color, int[] rects, int index, int x, int y)
  {
    int offset = index << 2;
    int srcX = rects[offset++];
    int srcY = rects[offset++];
    int w = rects[offset++];
    int h = rects[offset++];
    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    graphics.clipRect(x, y, w, h);
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }

  /**
   * Shows a sub-rectangle by clipping to the padded destination and offsetting the whole image.
   * The clip starts from this view's own screenWidth and screenHeight, not the game's.
   */
  public void drawClippedImageAt(Image image, int srcX, int srcY, int w, int h, int x, int y)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.clipRect(x, y, w + renderer.clipPadding, h + renderer.clipPadding);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * x and y are relative to clipX, clipY; drawing is limited to both the padded clip box and the
   * padded destination.
   */
  public void drawImageInClip(Image image, int srcX, int srcY, int w, int h, int x, int y, int clipX, int clipY, int clipW, int clipH)
  {
    graphics.setClip(clipX, clipY, clipW + renderer.clipPadding, clipH + renderer.clipPadding);
    graphics.clipRect(x + clipX, y + clipY, w + renderer.clipPadding, h + renderer.clipPadding);
    graphics.drawImage(image, x + clipX - srcX, y + clipY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Frames are laid out in rows of columns: frame 7 with 3 columns is column 1, row 2, so the
   * source is (frameW, 2 * frameH).
   */
  public void drawTileFrame(Image image, int columns, int x, int y, int frameW, int frameH, int frame)
  {
    renderer.drawSprite(image, (frame % columns) * frameW, (frame / columns) * frameH, frameW, frameH, graphics, x, y);
  }

  /**
   * A row is 12 bytes holding two parts of six signed bytes: offset x, offset y, width, height,
   * source x, source y. Source coordinates are stored less 128, so -128 means 0 and 127 means 255.
   * After each part drawWallTiles repaints the map tiles that must stay in front of it, chosen by
   * clipId.
   */
  public void drawSpriteRow(Image image, int x, int y, int row, byte[] data, int clipId)
  {
    int offset = row * 12;
    for (int count = 0; count < 2; count++)
    {
      int dx = data[offset++] + x;
      int dy = data[offset++] + y;
      byte srcW = data[offset++];
      byte srcH = data[offset++];
      byte srcX = data[offset++];
      byte srcY = data[offset++];

      renderer.drawSpriteClipped(image, srcX + 128, srcY + 128, srcW, srcH, graphics, dx, dy);
      drawWallTiles(dx, dy, srcW, srcH, clipId);
    }
  }

  /**
   * One 6-byte part in the drawSpriteRow layout; width 0 marks an empty entry and nothing is
   * drawn.
   */
  public void drawSpriteEntry(Image image, int x, int y, int entry, byte[] data)
  {
    int offset = entry * 6;
    byte dx = data[offset++];
    byte dy = data[offset++];
    byte w = data[offset++];
    if (w == 0)
      return;
    byte h = data[offset++];
    byte srcX = data[offset++];
    byte srcY = data[offset++];

    renderer.drawSprite(image, srcX + 128, srcY + 128, w, h, graphics, x + dx, y + dy);
  }

  /**
   * Entries are count * 6 bytes, so entry 5 starts at byte 60 with count 2 and at byte 120 with
   * count 4. Parts draw in order, and the first with width 0 ends the entry.
   */
  public void drawSpriteSequence(Image image, int x, int y, int entry, byte[] data, int count)
  {
    int offset = entry * (count * 6);
    for (int i = 0; i < count; i++)
    {
      byte dx = data[offset++];
      byte dy = data[offset++];
      byte w = data[offset++];
      if (w == 0)
        return;
      byte h = data[offset++];
      byte srcX = data[offset++];
      byte srcY = data[offset++];

      renderer.drawSprite(image, srcX + 128, srcY + 128, w, h, graphics, x + dx, y + dy);
    }
  }

  /**
   * Like drawSpriteSequence with two parts, but drawn through drawClippedImageAt in screen
   * coordinates instead of through the renderer. The two inline reads run left to right, so source
   * x is read before source y.
   */
  public void drawSpriteDouble(Image image, int x, int y, int entry, byte[] data)
  {
    int offset = entry * 12;
    for (int i = 0; i < 2; i++)
    {
      byte dx = data[offset++];
      byte dy = data[offset++];
      byte w = data[offset++];
      if (w == 0)
        return;
      byte h = data[offset++];
      drawClippedImageAt(image,
          data[offset++] + 128, data[offset++] + 128,
          w, h, x + dx, y + dy);
    }
  }

  /**
   * Draws the actors named by the first count indices. Kind 0 uses the 2-part sprite table, kind 1
   * the 4-part extras table, and other kinds draw nothing; the entry is animation plus frame.
   */
  public void drawActors(Actor[] actors, int[] indices, int count)
  {
    for (int i = 0; i < count; i++)
    {
      int idx = indices[i];
      switch (actors[idx].kind)
      {
      case 0:
        drawSpriteSequence(spritesImage, actors[idx].x, actors[idx].y,
            actors[idx].animation + actors[idx].frame, spriteData, 2);
        break;
      case 1:
        drawSpriteSequence(extrasImage, actors[idx].x, actors[idx].y,
            actors[idx].animation + actors[idx].frame, extrasData, 4);
        break;
      }
    }
  }

  /**
   * splashImage keeps the loading picture because renderFrame drops loadingImage after one draw,
   * and the victory message draws it again. The icon strip is loaded only when 10 pixels remain
   * below the menu, the band renderFrame draws it in.
   */
  public void initGraphics()
  {
    showLoadingScreen("/Gfx/Loading.png", 0);
    splashImage = loadingImage;
    if (screenHeight >= game.menuHeight + 10)
    {
      iconImage = loadImage("/Gfx/IconMenu.png");
    }

    renderer = new TileMap();
  }

  /**
   * Reads into arrays sized in advance: 1536 bytes of sprite parts and 192 of extras parts.
   */
  public void loadData()
  {
    game.readResource(game.tileFlags, "/Data/Tiles.bit");
    game.readResource(spriteData, "/Gfx/Sprites.cor");
    game.readResource(extrasData, "/Gfx/Extras.cor");
  }

  /**
   * Returns null when the PNG cannot be read, after printing the path, so callers must check the
   * result.
   */
  public Image loadImage(String url)
  {
    System.gc();
    try
    {
      Image image = Image.createImage(url);
      System.gc();
      return image;
    }
    catch (IOException e)
    {
      System.out.println(new StringBuffer().append("Error leyendo PNG: ").append(url).toString());
      return null;
    }
  }

  /**
   * Queues the picture instead of drawing it: the next renderFrame clears to bgColor once and
   * draws it centred.
   */
  public void showLoadingScreen(String url, int bgColor)
  {
    fillColor = bgColor;
    fadeTimer = 1;
    loadingImage = loadImage(url);
  }

  /**
   * Draws at once through the stored graphics, so a paint must already have run; the picture is
   * centred and then released.
   */
  public void showLoadingImage(String url, int bgColor)
  {
    fillScreen(bgColor);
    loadingImage = loadImage(url);
    if (loadingImage != null)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawClippedImageAt(loadingImage, 0, 0,
          loadingImage.getWidth(), loadingImage.getHeight(),
          (screenWidth - loadingImage.getWidth()) / 2,
          (screenHeight - loadingImage.getHeight()) / 2);

      loadingImage = null;
      System.gc();
    }
  }

  public void fillScreen(int color)
  {
    fillRect(color, 0, 0, screenWidth, screenHeight);
  }

  /**
   * Leaves the clip set to this rect; the other helpers reset the clip themselves.
   */
  public void fillRect(int color, int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
  }

  public void renderFrame()
  {
    // A positive fadeTimer clears for that many frames; a negative one clears every frame.
    if (fadeTimer != 0)
    {
      fillScreen(fillColor);
      if (fadeTimer > 0)
      {
        fadeTimer--;
      }
    }

    // The queued picture is drawn centred only once, then the reference is dropped.
    if (loadingImage != null)
    {
      drawClippedImageAt(loadingImage, 0, 0,
          loadingImage.getWidth(), loadingImage.getHeight(),
          (screenWidth - loadingImage.getWidth()) / 2,
          (screenHeight - loadingImage.getHeight()) / 2);

      loadingImage = null;
      System.gc();
    }

    // The translation applies to everything drawn after it, so the icon's y subtracts originY to
    // stay at the real screen bottom.
    graphics.translate(game.originX, game.originY);
    drawOverlays();
    if (iconImage != null)
    {
      int baseY = screenHeight - 10;
      graphics.setClip(iconOffset - 35, baseY - game.originY, 35, 10);
      graphics.drawImage(iconImage, iconOffset - 35, baseY - game.originY, Graphics.LEFT | Graphics.TOP);
      // With the clip at iconOffset - 35 the 35-pixel strip slides in from the left: offset 0
      // shows nothing, 35 shows it whole at x 0.
      iconOffset++;
      if (iconOffset >= 35)
        iconOffset = 35;
    }
  }

  /**
   * Layers draw in a fixed order, so later ones cover earlier ones: stripes, stage card, play
   * view, menu, message. The stage card and message flags are cleared once handled, so each draws
   * for one frame; gameRedraw counts down like fadeTimer, and a negative value redraws every
   * frame.
   */
  public void drawOverlays()
  {
    if (stripeActive != 0)
    {
      drawStripes();
    }

    if (game.stageScreenPending != 0)
    {
      game.stageScreenPending = 0;
      drawSelectorBorder();
    }

    if (game.gameRedraw != 0)
    {
      renderGame();
      if (game.gameRedraw > 0)
      {
        game.gameRedraw--;
      }
    }

    if (game.menuActive != 0)
    {
      game.menu.paint(graphics);
    }

    if (game.messagePending != 0)
    {
      game.messagePending = 0;
      switch (game.messageType)
      {

      case 0:
        drawText(MenuTexts.levelNames[game.level], 0, 0, -1, 287);
        break;

      case 1:
        // 31 (0x1F) is small bold, centred both ways.
        drawText(MenuTexts.gameOverText, 0, 0, -1, 31);
        break;

      case 2:
        // The splash is raised 8 pixels above centre to leave room for the text below.
        drawClippedImageAt(splashImage, 0, 0,
            splashImage.getWidth(), splashImage.getHeight(),
            (screenWidth - splashImage.getWidth()) / 2,
            (screenHeight - splashImage.getHeight()) / 2 - 8);

        // 263 (0x107) is medium plain, centred across and placed at the bottom, with y -2 lifting
        // it two pixels; bit 1 is ignored because bit 2 is set.
        drawText(MenuTexts.victoryText, 0, -2, -1, 263);
        break;
      }
    }
  }

  /**
   * Any bit in 0xf0 selects bold. In 0xf00, 0 selects small, 0x100
   * medium, anything else large. Bit 2 centres horizontally and wins over bit 1 (right). Bit 8
   * centres vertically and wins over bit 4 (bottom). For example, 287 (0x11F) gives medium bold,
   * centred both ways. A color of -1 draws white.
   */
  public void drawText(String text, int x, int y, int color, int flags)
  {
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
        (flags & 0xf0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
        (flags & 0xf00) == 0 ? Font.SIZE_SMALL
            : (flags & 0xf00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
    // The font is read back so widths and heights match what drawString will use.
    Font font = graphics.getFont();

    if ((flags & 2) != 0)
    {
      x += (game.screenWidth - font.stringWidth(text)) / 2;
    }
    else if ((flags & 1) != 0)
    {
      x += game.screenWidth - font.stringWidth(text);
    }

    if ((flags & 8) != 0)
    {
      y += (game.screenHeight - font.getHeight()) / 2;
    }

    else if ((flags & 4) != 0)
    {
      y += game.screenHeight - font.getHeight();
    }
    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Mode 0 plays pictures 11 to 18 and any other mode 22 to 23, both inclusive since advanceIntro
   * stops only past imageLimit. frameDelay 0 makes the first advanceIntro call load straight away.
   */
  public void resetIntro(int mode)
  {
    stripeOffset = 0;
    stripeActive = 0;
    if (mode == 0)
    {
      imageIndex = 11;
      imageLimit = 18;
    }
    else
    {
      imageIndex = 22;
      imageLimit = 23;
    }
    frameDelay = 0;
  }

  /**
   * Call once per frame. Every 60 calls it queues the next picture with a one-frame black clear;
   * once the range is used up it returns true, and keeps doing so because frameDelay stays below
   * zero. Mode 0 shows 8 pictures, about 8 * 60 calls.
   */
  public boolean advanceIntro()
  {
    if (--frameDelay < 0)
    {
      if (imageIndex > imageLimit)
      {
        return true;
      }
      nextImage = loadImage(new StringBuffer().append("/Gfx/").append(imageIndex++).append(".png").toString());
      fillColor = 0;
      fadeTimer = 1;
      loadingImage = nextImage;
      frameDelay = 60;
    }
    stripeActive = 1;
    return false;
  }

  /**
   * Runs only while picture 14 is up, since imageIndex is already 15 after that load. Black bars
   * 24 wide repeat every 40 pixels from stripeOffset, which drops by one per call so the bars
   * drift left. Requeuing nextImage makes the next frame repaint the picture under the new bar
   * positions.
   */
  public void drawStripes()
  {
    if (imageIndex == 15)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      for (int i = stripeOffset--; i < screenWidth; i += 40)
      {
        graphics.fillRect(i, 0, 24, screenHeight);
      }
      loadingImage = nextImage;
      return;
    }
  }

  public void loadMenuImage()
  {
    menuImage = loadImage("/Gfx/Menu.png");
  }

  public void releaseMenuImage()
  {
    // The reference is dropped between two collection requests so the menu image can be reclaimed.
    System.gc();
    menuImage = null;
    System.gc();
  }

  public void loadGameImages()
  {
    spritesImage = loadImage("/Gfx/Sprites.png");
    tilesImage = loadImage("/Gfx/Tiles.png");
    extrasImage = loadImage("/Gfx/Extras.png");
    textImage = loadImage("/Gfx/Textos.png");
    // The renderer's viewport follows the game's screen size, not this view's fixed one.
    renderer.setViewport(game.screenWidth, game.screenHeight);
    System.gc();
  }

  /**
   * Needs loadGameImages first, because the map is bound to tilesImage, laid out 26 tiles per row
   * as drawWallTiles also assumes.
   */
  public void loadLevelImages()
  {
    if (game.level == 0)
    {
      visionImage = loadImage("/Gfx/Vision.png");
    }
    else
    {
      visionImage = loadImage("/Gfx/Vision2.png");
    }

    renderer.setMap(game.mapTiles, game.mapWidth, game.mapHeight, tilesImage, 26);
  }

  public void releaseGameImages()
  {
    System.gc();
    spritesImage = null;
    extrasImage = null;
    textImage = null;
    tilesImage = null;
    visionImage = null;
    renderer.release();
    System.gc();
  }

  /**
   * The camera aims at the player point (position plus 12), pushed a fifth of the screen in the
   * look direction: on a 176-wide screen with lookHorizontal 1 it sits 35 pixels right, otherwise
   * 35 left. A nonzero lookVertical shifts it vertically instead, and in playerState 4 it stays on
   * the player.
   */
  public void renderGame()
  {
    int panX = 0;
    int panY = 0;

    if (game.lookVertical == 0)
    {
      int scrollX = game.playerX + 12;
      if (game.lookHorizontal == 1)
        panX = scrollX + (game.screenWidth / 5);
      else
        panX = scrollX - (game.screenWidth / 5);
      panY = game.playerY + 12;
    }
    else
    {
      panX = game.playerX + 12;
      int scrollY = game.playerY + 12;
      if (game.lookVertical == 1)
        panY = scrollY + (game.screenHeight / 5);
      else
        panY = scrollY - (game.screenHeight / 5);
    }

    if (game.playerState == 4)
    {
      renderer.panTo(game.playerX + 12, game.playerY + 12);
    }

    else
    {
      renderer.panTo(panX, panY);
    }
    // Draw order: map, back actors, then depth-sorted enemies and items or plain enemies, then
    // front actors, then the vision mask and hint on top.
    renderer.paint(graphics);
    drawActors(game.backActors, game.backIndices, game.backCount);

    int i;
    // Depth sorting is switched per level.
    if (game.depthSorted[game.level] != 0)
    {
      resetVisible(game.enemyCount + game.itemCount);
      collectVisible(game.enemies, game.enemyIndices, game.enemyCount);
      collectVisible(game.items, game.itemIndices, game.itemCount);

      // Bubble sort: an actor with animation in 32..115 is swapped past a following actor outside
      // that range, and two in-range actors are ordered by y. Out-of-range actors end up first,
      // then in-range ones by rising y, so lower ones draw over higher ones.
      i = visibleCount - 1;
      for (int j = 0; j < visibleCount; j++)
      {
        for (int k = 0; k < i; k++)
        {
          if (visibleActors[k].animation >= 32 && visibleActors[k].animation < 116)
          {
            if (visibleActors[k + 1].animation >= 32 && visibleActors[k + 1].animation < 116)
            {
              if (visibleActors[k].y > visibleActors[k + 1].y)
              {
                Actor tmp = visibleActors[k + 1];
                visibleActors[k + 1] = visibleActors[k];
                visibleActors[k] = tmp;
              }
            }

            else
            {
              Actor tmp = visibleActors[k + 1];
              visibleActors[k + 1] = visibleActors[k];
              visibleActors[k] = tmp;
            }
          }
        }
        i--;
      }

      // Only kind 0 actors draw here; in-range animations use wall mask 16, the others 112.
      for (int j = 0; j < visibleCount; j++)
      {
        if (visibleActors[j].kind == 0)
        {
          int clipId = 112;
          if (visibleActors[j].animation >= 32 && visibleActors[j].animation < 116)
          {
            clipId = 16;
          }
          drawSpriteRow(spritesImage, visibleActors[j].x,
              visibleActors[j].y, visibleActors[j].animation + visibleActors[j].frame,
              spriteData, clipId);
        }
      }
    }
    else
    {
      drawActors(game.enemies, game.enemyIndices, game.enemyCount);
    }

    {
      drawActors(game.frontActors, game.frontIndices, game.frontCount);
    }

    // The vision picture is centred on the player point in screen coordinates; the four black
    // fills cover all outside it: full-width bands above and below, and strips left and right at
    // the picture's height.
    int imgW = visionImage.getWidth();
    int imgH = visionImage.getHeight();
    int ox = game.playerX + 12 - (imgW / 2) - renderer.scrollX;
    int oy = game.playerY + 12 - (imgH / 2) - renderer.scrollY;

    drawClippedImageAt(visionImage, 0, 0, imgW, imgH, ox, oy);
    fillRect(0, 0, 0, screenWidth, oy);
    fillRect(0, 0, oy + imgH, screenWidth, screenHeight - (oy + imgH));
    fillRect(0, 0, oy, ox, imgH);
    fillRect(0, ox + imgW, oy, screenWidth - (ox + imgW), imgH);

    // hintIndex -1 means no hint; otherwise that text entry shows on the bottom 7 pixels once
    // hintTimer passes hintDelay.
    if (game.hintIndex != -1)
    {
      if (game.hintTimer > game.hintDelay)
      {
        drawClippedImage(textImage, spriteRects, game.hintIndex, 0, game.screenHeight - 7);
      }
    }
  }

  // Redraws the map tiles that must cover a sprite drawn over them
  public void drawWallTiles(int x, int y, int w, int h, int clipId)
  {
    // Counts the 8-pixel tiles the box touches: x 13, w 10 spans columns 1 to 2, so tilesX is 2.
    // Using x + w as the end adds a column when the box ends exactly on a tile edge.
    int tilesX = (x + w) / 8 - x / 8 + 1;
    int tilesY = (y + h) / 8 - y / 8 + 1;
    int mapIdx = x / 8 + (y / 8) * game.mapWidth;
    // x & ~7 rounds down to the tile edge, and subtracting the scroll turns world coordinates into
    // screen ones.
    int startX = (x & ~7) - renderer.scrollX;
    int startY = (y & ~7) - renderer.scrollY;

    for (int ty = 0; ty < tilesY; ty++)
    {
      for (int tx = 0; tx < tilesX; tx++)
      {
        int tileId = game.mapTiles[mapIdx + tx];
        // tileFlags is indexed by the signed tile id plus 128. A tile is redrawn if its flags
        // share a bit with clipId, or, in the bottom two tile rows of the box only, if it has flag
        // 0x40.
        if ((game.tileFlags[tileId + 128] & clipId) != 0 || (ty >= tilesY - 2
            && (game.tileFlags[tileId + 128] & 0x40) != 0))
        {
          // Signed ids become 0..255 for the sheet lookup: -56 becomes 200, column 18, row 7, so
          // the source is 144, 56.
          if (tileId < 0)
          {
            tileId += 256;
          }

          int srcX = (tileId % 26) * 8;
          int srcY = (tileId / 26) * 8;
          drawClippedImageAt(tilesImage, srcX, srcY, 8, 8,
              startX + tx * 8, startY);
        }
      }
      // Next map row; columns restart from the same first tile because mapIdx + tx is used.
      mapIdx += game.mapWidth;
      startY += 8;
    }
  }

  /**
   * A fresh array sized for every enemy and item, so collectVisible cannot run past its end.
   */
  public void resetVisible(int capacity)
  {
    visibleCount = 0;
    visibleActors = new Actor[capacity];
  }

  /**
   * Keeps actors whose 24-pixel box overlaps the renderer's view, including those only partly
   * inside.
   */
  public void collectVisible(Actor[] actors, int[] indices, int count)
  {
    for (int i = 0; i < count; i++)
    {
      if (actors[indices[i]].x + 24 > renderer.scrollX
          && actors[indices[i]].x < renderer.scrollX + renderer.viewWidth
          && actors[indices[i]].y + 24 > renderer.scrollY
          && actors[indices[i]].y < renderer.scrollY + renderer.viewHeight)
      {
        visibleActors[visibleCount++] = actors[indices[i]];
      }
    }
  }

  /**
   * Stage 10 queues picture 21 instead of the card. Otherwise each piece is filled with a colour
   * chosen by stage & 3 (stage 5 gives red) and the text image is drawn over the same spot, so the
   * colour shows wherever the image leaves pixels undrawn. Pieces are the four 8x8 corners, the
   * 86x54 box from entry 4, and entry 4 + stage placed 32 pixels into the box.
   */
  public void drawSelectorBorder()
  {
    if (game.stage == 10)
    {
      showLoadingScreen("/Gfx/21.png", 0);
    }

    else
    {
      fillScreen(0);
      // spriteRects[18] and [19] are the width and height of entry 4, so the box is centred.
      int boxX = (game.screenWidth - spriteRects[18]) / 2;
      int boxY = (game.screenHeight - spriteRects[19]) / 2;
      int[] palette = {0xFFFF00, 0xFF0000, 0x00FF00, 0x0000FF};
      int color = palette[game.stage & 3];
      fillRectFromTable(color, spriteRects, 8, 0, 0);
      fillRectFromTable(color, spriteRects, 9, game.screenWidth - 8, 0);
      fillRectFromTable(color, spriteRects, 10, 0, game.screenHeight - 8);
      fillRectFromTable(color, spriteRects, 11, game.screenWidth - 8, game.screenHeight - 8);
      fillRectFromTable(color, spriteRects, 4, boxX, boxY);
      fillRectFromTable(color, spriteRects, 4 + game.stage, boxX + 32, boxY);
      drawClippedImage(textImage, spriteRects, 8, 0, 0);
      drawClippedImage(textImage, spriteRects, 9, game.screenWidth - 8, 0);
      drawClippedImage(textImage, spriteRects, 10, 0, game.screenHeight - 8);
      drawClippedImage(textImage, spriteRects, 11, game.screenWidth - 8, game.screenHeight - 8);
      drawClippedImage(textImage, spriteRects, 4, boxX, boxY);
      drawClippedImage(textImage, spriteRects, 4 + game.stage, boxX + 32, boxY);
    }
  }

  /**
   * Rewrites two tile ids to two others across the whole map, in place.
   */
  public void remapTiles()
  {
    for (int i = 0; i < game.mapTiles.length; i++)
    {
      if (game.mapTiles[i] == -95)
      {
        game.mapTiles[i] = -105;
      }
      else if (game.mapTiles[i] == -94)
      {
        game.mapTiles[i] = -112;
      }
    }
  }

  /**
   * Each hex string is decoded and handed to a Nokia Sound of format type 1. An exception skips
   * the remaining sounds without a message, and the string table is released afterwards.
   */
  public void loadSounds()
  {
    try
    {
      sounds = new Sound[soundData.length];
      for (int i = 0; i < soundData.length; i++)
      {
        sounds[i] = new Sound(decodeHex(soundData[i]), 1);
        sounds[i].init(decodeHex(soundData[i]), 1);
      }
    }
    catch (Exception e)
    {
    }

    soundData = null;
  }

  /**
   * Stops the current sound first so only one plays at a time. With sound off, vibration is used
   * instead when enabled. currentSound is recorded even if play threw.
   */
  public void playSound(int index, int repeat)
  {
    if (game.soundEnabled != 0)
    {
      stopSound();
      try
      {
        sounds[index].play(repeat);
      }
      catch (Exception e)
      {
      }
      currentSound = index;
    }
    else if (game.vibraEnabled != 0)
    {
      vibrate();
    }
  }

  /**
   * -1 marks that nothing is playing; errors from stop are ignored.
   */
  public void stopSound()
  {
    if (currentSound != -1)
    {
      try
      {
        sounds[currentSound].stop();
      }
      catch (Exception e)
      {
      }
      currentSound = -1;
    }
  }

  /**
   * Checks vibraEnabled again so direct callers also respect the setting; vibrates at strength 32
   * for 200 ms and ignores devices that refuse.
   */
  public void vibrate()
  {
    if (game.vibraEnabled != 0)
    {
      try
      {
        DeviceControl.startVibra(32, 200L);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Two characters per byte, high nibble first: "3C" gives 3 * 16 + 12 = 60. Letters are read as
   * uppercase A to F, and the length must be even.
   */
  private static byte[] decodeHex(String hexStr)
  {
    byte[] bytes = new byte[hexStr.length() / 2];
    for (int i = 0; i < hexStr.length(); i += 2)
    {
      int nibbleLower;
      char c = hexStr.charAt(i + 1);
      if (c >= '0' && c <= '9')
      {
        nibbleLower = c - '0';
      }
      else
      {
        nibbleLower = (c - 'A') + 10;
      }
      int nibbleUpper;
      c = hexStr.charAt(i);
      if (c >= '0' && c <= '9')
      {
        nibbleUpper = (c - '0') * 16;
      }

      else
      {
        nibbleUpper = ((c - 'A') + 10) * 16;
      }
      bytes[i / 2] = (byte) (nibbleLower + nibbleUpper);
    }
    return bytes;
  }
}
