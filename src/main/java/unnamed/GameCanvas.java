package unnamed;

import VelsaVan.Game;

import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Controllable;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	public TileMapView camera;
	public Graphics graphics;

	public int keyAction = 0;
	public int keyCode;

	public int width, height;

	public boolean firstPaint = true;

	public Game game;

	public int fillColor;
	public int fillCountdown;

	public Image loadedImage;
	public Image logoImage;
	public boolean blinkFlag;

	public Image introFrame;
	public int introStep;
	public int introEnd;
	public int introDelay;
	public int scrollOffset = 0;
	public int introActive;

	public Image menuImage;
	public boolean halfFrameFlag;
	public Image[] spriteSheets;
	public Image extrasImage;
	public Image textImage;
	public Image tilesImage;

	public byte[] spriteData = new byte[0x300];
	public byte[] extrasData = new byte[0x30];

	// Hud. Grupos x, y, width, height
	public int[] hudLayout = {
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

	public int visibleCount;
	public SpriteAnimator[] sprites;

	public Player[] music;
	public int currentTrack = -1;
	public int trackDuration;

	public GameCanvas (Game game) {
		// Asignación de variables
		width = getWidth();
		height = getHeight();
		this.game = game;

		// Se inicia el juego
		System.gc();
		init();
		System.gc();
	}

	public void paint (Graphics g) {
		// Guarda la referencia al graphics
		if (firstPaint) {
			firstPaint = false;
			// Every draw helper uses this reference, so drawing before the first paint hits a null
			// graphics.
			graphics = g;
		}

		tick();
	}

	public void keyPressed (int keyCode) {
		this.keyCode = keyCode;
		// Only the latest key event is kept: 1 means pressed, 2 means released.
		keyAction = 1;
	}

	public void keyRepeated (int keyCode) {
	}

	public void keyReleased (int keyCode) {
		this.keyCode = keyCode;
		keyAction = 2;
	}

	public void drawImageRegion(Image img, int[] area, int indx, int x, int y) {
		// Obtiene los datos de la region indicada
		int cnt = indx << 2;
		int imgX = area[cnt++];
		int imgY = area[cnt++];
		int imgW = area[cnt++];
		int imgH = area[cnt++];

		// Establece la zona de pintura
		graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
		graphics.clipRect(x, y, imgW + camera.clipPad, imgH + camera.clipPad);

		// Pinta la imagen
		graphics.drawImage(img, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
	}

	public void fillRegion(int clr, int[] area, int indx, int x, int y) {
		// Obtiene los datos de la region indicada
		int cnt = indx << 2;
		int imgX = area[cnt++];
		int imgY = area[cnt++];
		int imgW = area[cnt++];
		int imgH = area[cnt++];

		// Establece la zona de relleno
		graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
		graphics.clipRect(x, y, imgW, imgH);

		// Rellena la zona
		graphics.setColor(clr);
		graphics.fillRect(x, y, imgW, imgH);
	}

	public void drawImageClipped(Image img, int imgX, int imgY, int imgW, int imgH, int x, int y) {
		// Verifica si esta en la zona de pintura
		if (x >= 101 || y >= 80 || x + imgW <= 0 || y + imgH <= 0) {
			return;
		}

		// Trim the part left of the screen: x -3 with width 10 becomes source x +3, width 7, x 0.
		if (x < 0) {
			imgX += -x;
			imgW += x;
			x = 0;
		}

		if (y < 0) {
			imgY += -y;
			imgH += y;
			y = 0;
		}

		// Establece la zona de pintura
		graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
		graphics.clipRect(x, y, imgW + camera.clipPad, imgH + camera.clipPad);

		// Pinta la imagen
		graphics.drawImage(img, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawImageClippedSize (Image img, int imgX, int imgY, int imgW, int imgH, int x, int y, int dir) {
		// Verifica si esta en la zona de pintura
		if (x >= 101 || y >= 80 || x + imgW <= 0 || y + imgH <= 0) {
			return;
		}

		if (x < 0) {
			imgX += -x;
			imgW += x;
			x = 0;
		}

		if (y < 0) {
			imgY += -y;
			imgH += y;
			y = 0;
		}

		// Establece la zona de pintura
		graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
		graphics.clipRect(x, y, imgW, imgH);

		// Pinta la imagen
		graphics.drawImage(img, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawSprite(Image img, int x, int y, int indx, byte[] data, int zone) {
		// Obtiene los datos del sprite
		int cnt = indx * 6;
		x += data[cnt++];
		y += data[cnt++];
		int imgW = data[cnt++];
		int imgH = data[cnt++];
		int dest = 0;

		if (imgW < 0) {
			imgW *= -1;
			dest |= 1;
		}

		if (imgH < 0) {
			imgH *= -1;
			dest |= 2;
		}

		// Source coordinates are stored biased by -128, so byte -128 reads as 0 and 127 as 255.
		int imgX = data[cnt++] + 128;
		int imgY = data[cnt++] + 128;

		// Pinta el sprite
		drawImageClippedSize(img, imgX, imgY, imgW, imgH, x - camera.scrollX, y - camera.scrollY, dest);

		// Repinta encima los tiles marcados que cubren al sprite
		drawTileLayer(x, y, imgW, imgH, zone);
	}

	public void drawSpriteBatch(Image img, int x, int y, int indx, byte[] data, int frm) {
		// Calcula la posicion de memoria del bloque de frames solicitados
		int cnt = indx * (frm * 6);

		// Pinta todos los frames solicitados
		int imgW, imgH, imgX, imgY, imgDX, imgDY, imgDW, imgDH, dest;
		for (int i = 0; i < frm; i++) {
			// Obtiene los datos del sprite
			imgDX = data[cnt++];
			imgDY = data[cnt++];
			imgDW = data[cnt++];

			// Termina si se encuentra un ancho 0
			if (imgDW == 0) {
				break;
			}

			imgDH = data[cnt++];
			dest = 0;

			if (imgDW < 0) {
				imgDW *= -1;
				dest |= 1;
			}

			if (imgDH < 0) {
				imgDH *= -1;
				dest |= 2;
			}

			imgW = data[cnt++] + 128;
			imgH = data[cnt++] + 128;

			// Pinta el sprite
			drawImageClippedSize(img, imgW, imgH, imgDW, imgDH, x + imgDX - camera.scrollX, y + imgDY - camera.scrollY, dest);
		}
	}

	public void drawSpriteAt(Image img, int x, int y, int indx, byte[] data) {
		// Obtiene los datos del sprite
		int cnt = indx * 6;
		int imgDX = data[cnt++];
		int imgDY = data[cnt++];
		int imgDW = data[cnt++];

		// Termina si se encuentra un ancho 0
		if (imgDW == 0) {
			return;
		}

		int imgDH = data[cnt++];
		int dest = 0;

		if (imgDW < 0) {
			imgDW *= -1;
			dest |= 1;
		}

		if (imgDH < 0) {
			imgDH *= -1;
			dest |= 2;
		}

		int imgW = data[cnt++] + 128;
		int imgH = data[cnt++] + 128;

		// Pinta el sprite
		drawImageClippedSize(img, imgW, imgH, imgDW, imgDH, x + imgDX, y + imgDY, dest);
	}

	public void drawSprites (SpriteAnimator[] sprs, int[] vect, int count) {
		int indx;
		int mtx;

		for (int i = 0; i < count; i++) {
			indx = vect[i];
			mtx = sprs[indx].stride + sprs[indx].cursor;

			// Verifica el origen de los datos del frame
			switch (sprs[indx].atlas) {
				case 0:
					// Pinta un solo frame del atlas de sprites
					drawSpriteBatch(spriteSheets[mtx / 64], sprs[indx].originX, sprs[indx].originY, mtx, spriteData, 1);
					break;

				case 1:
					// Pinta un solo frame de extras.cor
					drawSpriteBatch(extrasImage, sprs[indx].originX, sprs[indx].originY, mtx, extrasData, 1);
					break;
			}
		}
	}

	public void init() {
		// Carga el splash
		loadSplash("/Gfx/Loading.png", 0);
		logoImage = loadedImage;

		// Inicia la camara
		camera = new TileMapView();
	}

	public void loadData() {
		// Carga los datos del juego
		game.loadResource(game.tileFlags, "/Data/Tiles.bit");
		game.loadResource(spriteData, "/Gfx/Sprites.cor");
		game.loadResource(extrasData, "/Gfx/Extras.cor");
	}

	public Image loadImage (String addr) {
		// Importe el recurso
		Image newImage;

		System.gc();

		try {
			newImage = Image.createImage(addr);

			System.gc();
		} catch (IOException e) {
			System.out.println("Error leyendo PNG: " + addr);
			newImage = null;
		}

		return newImage;
	}

	public void loadSplash (String addr, int clr) {
		// Carga el splash
		fillColor = clr;
		fillCountdown = 1;

		loadedImage = loadImage(addr);
	}

	public void showSplash (String addr, int clr) {
		clearScreen(clr);

		loadedImage = loadImage(addr);
		if (loadedImage != null) {
			// Drawn at once and dropped, so the image is not painted again on the next tick.
			drawImageClipped(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), (width - loadedImage.getWidth()) / 2, (height - loadedImage.getHeight()) / 2);
			loadedImage = null;

			System.gc();
		}
	}

	public void clearScreen(int clr) {
		// Limpia la pantalla
		graphics.setClip(0, 0, width, height);
		graphics.setColor(clr);
		graphics.fillRect(0, 0, width, height);
	}

	public void tick () {
		// Limpia la pantalla si hay un relleno pendiente
		if (fillCountdown != 0) {
			clearScreen(fillColor);

			// A negative countdown keeps clearing on every tick; a positive one clears that many
			// times.
			if (fillCountdown > 0) {
				fillCountdown--;
			}
		}

		// Setting loadedImage queues a single centered draw; it is dropped right after to free
		// memory.
		if (loadedImage != null) {
			drawImageClipped(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), (width - loadedImage.getWidth()) / 2, (height - loadedImage.getHeight()) / 2);
			loadedImage = null;

			System.gc();
		}

		renderFrame();
	}

	public void renderFrame() {
		if (introActive != 0) {
			// Pinta las transiciones dentro de la intro
			drawIntroTransition();
		}

		if (game.hudDirty != 0) {
			game.hudDirty = 0;

			// Repinta la zona del hud
			drawHud();
		}

		// Without an overlay the scene is drawn only every second frame; with one it is drawn
		// every frame. A negative redrawFrames never runs out.
		if (blinkFlag || game.overlayActive != 0) {
			blinkFlag = false;

			if (game.redrawFrames != 0) {
				// Pinta el escenario
				drawGame();

				if (game.redrawFrames > 0) {
					game.redrawFrames--;
				}
			}
		} else {
			blinkFlag = true;
		}

		if (game.overlayActive != 0) {
			// Pinta la capa superpuesta
			game.overlay.paint(graphics);
		}

		if (game.messageDirty != 0) {
			game.messageDirty = 0;

			// Pinta el mensaje segun su tipo
			switch (game.messageType) {
				case 0:
					drawText(GameTexts.levelNames[game.level], 0, 0, -1, 543);
					break;

				case 1:
					drawText(GameTexts.textGameOver, 0, 0, -1, 543);
					break;

				case 2:
					drawImageClipped(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), (width - logoImage.getWidth()) / 2, (height - logoImage.getHeight()) / 2 - 8);
					drawText(GameTexts.textCongrats, 0, -2, -1, 263);
					break;
			}
		}
	}

	public void drawText(String str, int x, int y, int clr, int ancla) {
		// Prepara la fuente a utilizar
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, ((ancla & 0xf0) == 0) ? Font.STYLE_PLAIN : Font.STYLE_BOLD, ((ancla & 0xf00) == 0) ? Font.SIZE_SMALL : ((ancla & 0xf00) == 256) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));

		Font fnt = graphics.getFont();

		// Acomoda el texto si fue declarado
		if ((ancla & 2) != 0) {
			x += (width - fnt.stringWidth(str)) / 2;
		} else if ((ancla & 1) != 0) {
			x += width - fnt.stringWidth(str);
		}

		if ((ancla & 8) != 0) {
			y += (height - fnt.getHeight()) / 2;
		} else if ((ancla & 4) != 0) {
			y += height - fnt.getHeight();
		}

		// Pinta el texto
		graphics.setClip(0, 0, width, height);
		graphics.setColor(clr);
		graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void resetIntro (int hint) {
		scrollOffset = 0;
		introActive = 0;

		if (hint == 0) {
			// Hint 0 plays images 11 to 18; any other hint plays 22 and 23.
			introStep = 11;
			introEnd = 18;
		} else {
			introStep = 22;
			introEnd = 23;
		}

		introDelay = 0;
	}

	public boolean stepIntro() {
		// The first call loads at once (0 becomes -1). After that each image stays for 61 calls,
		// and true comes only once the image past introEnd would be due.
		if (--introDelay < 0) {
			if (introStep > introEnd) {
				return true;
			}

			introFrame = loadImage("/Gfx/" + introStep++ + ".png");
			fillColor = 0;
			fillCountdown = 1;
			loadedImage = introFrame;
			introDelay = 60;
		}

		introActive = 1;

		return false;
	}

	public void drawIntroTransition() {
		switch (introStep) {
			case 15:
				graphics.setClip(0, 0, width, height);
				graphics.setColor(0x000000);
				for (int i = scrollOffset--; i < width; i += 40) {
					graphics.fillRect(i, 0, 24, height);
				}

				// Re-queue the frame so the next tick repaints it under the bars, which move 1 px
				// left per call: 24 px bars every 40 px.
				loadedImage = introFrame;
				break;
		}
	}

	public void loadMenu() {
		// Carga los recursos del menu
		menuImage = loadImage("/Gfx/Menu.png");
	}

	public void unloadMenu() {
		System.gc();

		// Libera los recursos usados por el menu
		menuImage = null;

		System.gc();
	}

	public void loadGameImages() {
		// Cargando los recursos de pantalla de juego
		spriteSheets = new Image[2];
		spriteSheets[0] = loadImage("/Gfx/Sprites1.png");
		spriteSheets[1] = loadImage("/Gfx/Sprites2.png");

		tilesImage = loadImage("/Gfx/Tiles.png");
		extrasImage = loadImage("/Gfx/Extras.png");
		textImage = loadImage("/Gfx/Textos.png");

		// Actualiza el tamano de la camara
		camera.setViewSize(game.screenWidth, game.screenHeight);

		System.gc();
	}

	public void drawTiles() {
		// Configura los tiles para el escenario actual
		camera.setMap(game.mapTiles, game.mapWidth, game.mapHeight, tilesImage, 26);
	}

	public void unloadGameImages() {
		System.gc();

		// Libera los recursos usados por la pantalla de juego
		spriteSheets[0] = null;
		spriteSheets[1] = null;
		extrasImage = null;
		textImage = null;
		tilesImage = null;
		camera.release();

		System.gc();
	}

	public void drawGame() {
		// Obtiene la posicion de la camara
		int camX;
		int camY;

		// Acomoda la camara
		if (game.facingY == 0) {
			// The camera leads one fifth of the screen toward the facing direction: 20 px on a 101
			// px width. The +12 centers on the 24 px sprite.
			camX = (game.playerX + 12) + ((game.facingX != 1) ? -(game.screenWidth / 5) : (game.screenWidth / 5));
			camY = (game.playerY + 12);
		} else {
			camX = (game.playerX + 12);
			camY = (game.playerY + 12) + ((game.facingY != 1) ? -(game.screenHeight / 5) : (game.screenHeight / 5));
		}

		if (game.playerState == 4) {
			// In state 4 the camera centers on the player with no lead.
			camera.scrollTo(game.playerX + 12, game.playerY + 12);
		} else {
			camera.scrollTo(camX, camY);
		}

		camera.paint(graphics);

		// Pinta los sprites
		drawSprites(game.baseSprites, game.baseIndices, game.baseCount);

		// Pinta los sprites enemigos
		if (game.depthSortLevels[game.level] != 0) {
			// Limitando el numero de sprites a verificar
			allocSprites(game.enemyCount + game.actorCount);

			// Copia los sprites enemigos con referencia
			collectVisible(game.enemySprites, game.enemyIndices, game.enemyCount);
			collectVisible(game.actorSprites, game.actorIndices, game.actorCount);

			// Depth sort
			SpriteAnimator tmp;
			boolean src1PF = false, dst1PF = false, swap = false;
			int cnt = visibleCount - 1;

			// Bubble sort: sprites with stride in [32, 116) move after all others, and among
			// themselves by increasing originY so lower sprites are drawn on top. Others keep
			// their relative order.
			for (int i = 0; i < visibleCount; i++) {
				for (int j = 0; j < cnt; j++) {
					// Obteniendo la profundidad de los sprites
					src1PF = (sprites[j].stride >= 32 && sprites[j].stride < 116);
					dst1PF = (sprites[j + 1].stride >= 32 && sprites[j + 1].stride < 116);

					if (src1PF && dst1PF) {
						// Si tienen la misma profundidad, comparar su posicion Y
						swap = (sprites[j].originY > sprites[j + 1].originY);
					} else {
						// Solo se intercambian si el primero esta en la capa y el segundo no
						swap = src1PF && !dst1PF;
					}

					// Realiza el intercambio si es necesario
					if (swap) {
						tmp = sprites[j + 1];
						sprites[j + 1] = sprites[j];
						sprites[j] = tmp;
					}
				}

				cnt--;
			}

			// Pinta los sprites enemigos
			int zone;

			for (int i = 0; i < visibleCount; i++) {
				// Determina la mascara de tiles que cubren al sprite
				if (sprites[i].atlas != 0) {
					continue;
				}

				// Mask bits tested against tileFlags: 16 for sprites in the sorted layer, 0x70 for
				// the rest.
				zone = 112;
				if (sprites[i].stride >= 32 && sprites[i].stride < 116) {
					zone = 16;
				}

				// Pinta el sprite y los tiles que lo cubren
				drawSprite(spriteSheets[(sprites[i].stride + sprites[i].cursor) / 64], sprites[i].originX, sprites[i].originY, sprites[i].stride + sprites[i].cursor, spriteData, zone);
			}

		} else {
			// Pinta todos los sprites enemigos
			drawSprites(game.enemySprites, game.enemyIndices, game.enemyCount);
		}

		// Pinta los proyectiles
		drawSprites(game.projectileSprites, game.projectileIndices, game.projectileCount);

		// Pinta la estela en frames alternos
		if (halfFrameFlag) {
			for (int i = 0; i < game.trailCount; i++) {
				drawSpriteAt(spriteSheets[game.trail[i][2] / 64], game.trail[i][0], game.trail[i][1], game.trail[i][2], spriteData);
			}

			halfFrameFlag = false;
		} else {
			halfFrameFlag = true;
		}

		// Pinta el texto llama la atencion (.!)
		if (game.alertIndex != -1 && game.alertEnd > game.ticks) {
			drawImageRegion(textImage, hudLayout, game.alertIndex, 0, height - 7);
		}
	}

	public void drawTileLayer(int x, int y, int w, int h, int layer) {
		// Repinta los tiles marcados que cubren el area indicada
		int cCliente = ((x + w) / 8) - (x / 8) + 1;
		int rCliente = ((y + h) / 8) - (y / 8) + 1;
		int cMapa = (x / 8);
		int rMapa = (y / 8);
		int indx = (rMapa * game.mapWidth) + cMapa;

		int ixM = (x & 0xFFFFFFF8) - camera.scrollX;
		int iyM = (y & 0xFFFFFFF8) - camera.scrollY;

		int imgW, imgH;
		for (int r = 0; r < rCliente; r++) {
			for (int c = 0; c < cCliente; c++) {
				imgW = game.mapTiles[indx + c];

				// tileFlags is indexed by the signed tile byte plus 128. Tiles flagged 0x40 are
				// redrawn only in the last two rows covered.
				if ((game.tileFlags[imgW + 128] & layer) != 0 || (r >= rCliente - 2 && (game.tileFlags[imgW + 128] & 0x40) != 0)) {
					if (imgW < 0) {
						imgW += 256;
					}

					// The tile sheet is 26 tiles wide: tile 30 is row 1, column 4, source (32, 8).
					imgH = imgW / 26;
					imgW %= 26;
					drawImageClipped(tilesImage, imgW * 8, imgH * 8, 8, 8, ixM + (c * 8), iyM);
				}
			}

			indx += game.mapWidth;
			iyM += 8;
		}
	}

	public void allocSprites(int cnt) {
		// Limitando el numero de sprites a verificar
		visibleCount = 0;

		// Carga de memoria
		sprites = new SpriteAnimator[cnt];
	}

	public void collectVisible(SpriteAnimator[] pnt, int[] vnc, int cnt) {
		for (int i = 0; i < cnt; i++) {
			// Verifica si esta visible en el area de renderizado y agrega su referencia
			if (pnt[vnc[i]].originX + 24 > camera.scrollX &&
					pnt[vnc[i]].originX < camera.scrollX + camera.viewWidth &&
					pnt[vnc[i]].originY + 24 > camera.scrollY &&
					pnt[vnc[i]].originY < camera.scrollY + camera.viewHeight) {
				sprites[visibleCount++] = pnt[vnc[i]];
			}
		}
	}

	public void drawHud() {
		// hudNumber 10 shows a full splash image instead of the panel.
		if (game.hudNumber != 10) {
			clearScreen(0x000000);

			// Recolecta los datos necesarios del hud
			int orgX = (width - hudLayout[18]) / 2;
			int orgY = (height - hudLayout[19]) / 2;
			int newClr, newMod;

			// The low two bits pick the color: 0 yellow, 1 red, 2 green, 3 blue.
			newMod = game.hudNumber & 3;

			switch (newMod) {
				case 0:
					newClr = 0xFFFF00;
					break;

				case 1:
					newClr = 0xFF0000;
					break;

				case 2:
					newClr = 0x00FF00;
					break;

				default:
					newClr = 0x0000FF;
					break;
			}

			// Rellena las esquinas
			fillRegion(newClr, hudLayout, 8, 0, 0);
			fillRegion(newClr, hudLayout, 9, width - 8, 0);
			fillRegion(newClr, hudLayout, 10, 0, height - 8);
			fillRegion(newClr, hudLayout, 11, width - 8, height - 8);

			// Rellena el panel central y el numero
			fillRegion(newClr, hudLayout, 4, orgX, orgY);
			fillRegion(newClr, hudLayout, 4 + game.hudNumber, orgX + 32, orgY);

			// Pinta las esquinas
			drawImageRegion(textImage, hudLayout, 8, 0, 0);
			drawImageRegion(textImage, hudLayout, 9, width - 8, 0);
			drawImageRegion(textImage, hudLayout, 10, 0, height - 8);
			drawImageRegion(textImage, hudLayout, 11, width - 8, height - 8);

			// Pinta el panel central y el numero
			drawImageRegion(textImage, hudLayout, 4, orgX, orgY);
			drawImageRegion(textImage, hudLayout, 4 + game.hudNumber, orgX + 32, orgY);
		}

		else {
			showSplash("/Gfx/21.png", 0);
		}
	}

	public void fixCharset() {
		// Sustituye dos tiles del mapa por otros
		for (int i = 0; i < game.mapTiles.length; i++) {
			if (game.mapTiles[i] == -95) {
				game.mapTiles[i] = -105;
			} else if (game.mapTiles[i] == -94) {
				game.mapTiles[i] = -112;
			}
		}
	}

	public void loadMusic() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}

		music = new Player[5];
		music[0] = loadPlayer("Velsavan_intro.mid");
		music[1] = loadPlayer("Velsavan_level.mid");
		music[2] = loadPlayer("Velsavan_alarm.mid");
		music[3] = loadPlayer("Velsavan_gameover.mid");
		music[4] = loadPlayer("Velsavan_item.mid");

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	public Player loadPlayer(String file) {
		Player output = null;

		try {
			output = Manager.createPlayer(file);
			output.realize();
			output.prefetch();

			VolumeControl vc = (VolumeControl) ((Controllable) output).getControl("VolumeControl");

			if (vc != null) {
				vc.setLevel(100);
			}

			output.setLoopCount(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}

	public void playMusic(int index, int times) {
		if (game.soundEnabled != 0) {
			int[] lengths = {
					500000,
					80,
					80,
					80,
					15
			};

			trackDuration = lengths[index];

			// A count of 0 becomes -1, which the player treats as looping forever.
			if (times == 0) {
				times--;
			}

			// The playing track is stopped before another starts.
			if (currentTrack != -1) {
				stopMusic();
			}

			try {
				VolumeControl vc = (VolumeControl) ((Controllable) music[index]).getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(100);
				}

				music[index].setLoopCount(times);
				music[index].start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			currentTrack = index;
		}
	}

	public void stopMusic() {
		try {
			// A failed stop is ignored; the track is cleared regardless.
			music[currentTrack].stop();
		} catch (Exception e) {
		}

		currentTrack = -1;
	}

	public void vibrate() {
		if (game.vibrationEnabled != 0) {
			Vibrator.triggerVibrator(75);
		}
	}
}
