/*
 * Runs a tile-based action game as a MIDlet whose own thread drives a frame loop of about 40 ms:
 * read the latest key event, advance a numbered state machine in updateState, then repaint the
 * canvas. The state machine moves through the splash, the title menu, level play, the lost screen,
 * the ending and event screens; state 900 hands input to the menu and state 1000 waits for a
 * deadline. A level is a byte map read from a resource, with the player and fixed-size pools of
 * shooters, walkers, blocks, trigger zones and animated actors placed on it. The inner classes
 * read and change Game's shared fields directly, above all playerX/playerY, levelMap, switchStates
 * and levelExit, and levelExit is how play tells the state machine to end a round. Sound,
 * vibration and start level are kept in a record store between runs.
 */
package VelsaVan;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also the Runnable for the game thread, so every state change and every pool change happens on
 * that one thread.
 */
public class Game extends MIDlet implements Runnable {
	MainCanvas gameCanvas;
	Thread thread;

	/**
	 * A nonzero value ends the loop in run; it is set by destroyApp and by menu result 9.
	 */
	int exitFlag = 0;

	long frameStartTime;
	int frameDelay;

	/**
	 * Always 0..23; nextRandom advances it and reduces it modulo 5 to pick a pool entry.
	 */
	int randSeed = (int)(System.currentTimeMillis() % 24);
	/**
	 * nextRandom XORs these entries into each other on every call, so the sequence depends on the
	 * call count and the starting seed.
	 */
	int[] randPool = { 440777937, 1385877358, -210086711, 541049956, 838251821 };

	/**
	 * Decoded from the canvas key state. They keep their values between key events, are zeroed
	 * when keyState is 2 and are rewritten when it is 1.
	 */
	int inputDx;
	int inputDy;
	int inputAction;

	/**
	 * Last frame's input, copied in readInput. Together with the prev* fields it forms a two-frame
	 * history: "last == x && prev != x" means x started this frame.
	 */
	int lastDx;
	int lastDy;
	int lastAction;
	int lastKey;

	int prevDx;
	int prevDy;
	int prevAction;
	int prevKey;

	int viewOffsetX = 0;
	int viewOffsetY = 0;
	/**
	 * initView replaces both sizes with the screen size, capped at maxViewWidth/maxViewHeight.
	 */
	int viewWidth = 128;
	int viewHeight = 128;
	int maxViewWidth = 276;
	int maxViewHeight = 308;

	int soundOption = 1;
	int vibraOption = 0;
	int startLevel = 0;

	/**
	 * Current step of updateState; 900 and 1000 are entered from the menu and timer helpers, which
	 * keep the step to return to.
	 */
	int state = 0;
	int eventScreenPending;

	Menu menu;
	/**
	 * Phase of advanceWait on the title screen: 0 waits for a press, 1 opens the menu, 2 waits for
	 * a choice or for the menu to close.
	 */
	int waitState;

	/**
	 * 0 while nothing is chosen, 1 for a new game and 2 for continue; initLevel uses it to choose
	 * the starting level.
	 */
	int titleChoice;
	int sceneReady;
	int levelIndex;
	int lives;
	int spare;
	boolean switchLatch;
	boolean finalLevel;
	boolean flagSet;
	/**
	 * Hint frame being shown, or -1 for none. While it is 2, showHint cannot replace it and
	 * walkers chase in any direction.
	 */
	int hintFrame;
	int hintTimer;
	int hintHalfTime;
	int hintOnce;
	/**
	 * -1 for none. Any other value makes state 103 jump to the event screen at 162; 10 takes the
	 * variant that frees the sprite sheets.
	 */
	int pendingEvent;

	/**
	 * Width then height in tiles for each level, so level i uses entries 2i and 2i+1; level 2 is
	 * 75 by 75 tiles.
	 */
	int[] levelSizes = { 31, 31, 75, 75, 56, 56, 56, 56, 32, 34, 32, 40 };
	/**
	 * One entry per level index 0..5. Nonzero selects jump and fall input in moveAndCollide, and
	 * the length also bounds startLevel in loadPrefs.
	 */
	int[] sideScrollLevels = { 0, 1, 1, 1, 0, 1 };

	int mapWidth = 1;
	int mapHeight = 1;
	/**
	 * One tile byte per cell in row-major order, cell index row * mapWidth + column, each tile 8
	 * by 8 pixels.
	 */
	byte[] levelMap;

	int levelExit;
	/**
	 * Side output of tileFlag: the cell it last read, which tileEffect then overwrites.
	 */
	int tileIndex;
	/**
	 * Attribute bits for each tile byte, read at tile + 128 so signed bytes -128..127 map to
	 * 0..255. Bits 1, 2 and 4 are the collision masks used by areaFlags, and the high nibble is
	 * the tileEffect code.
	 */
	byte[] tileFlags = new byte[256];

	/**
	 * Top-left pixel of the player; the collision boxes are offsets from here, such as +6 across
	 * and +16 down for the feet.
	 */
	int playerX = 72;
	int playerY = 72;
	/**
	 * Selects the handler in dispatchMoveState: 0, 1, 2, 3, 4 or 80 (dying).
	 */
	int moveMode;

	/**
	 * Unit facing vector; exactly one of the two is nonzero after placePlayer or any move.
	 */
	int facingX = 0;
	int facingY = 1;

	/**
	 * Actor pool slot that draws the player; addPlayer fills it and clearPlayer resets it to -1.
	 */
	int playerSlot = -1;
	/**
	 * Facing code given to placePlayer; step 20 of updateAction slides the player in this
	 * direction.
	 */
	int dirCode;
	/**
	 * continueJump's branch: the moveMode at the time startJump ran, or 500 after the first step
	 * from mode 0.
	 */
	int jumpPhase;
	/**
	 * Step of updateAction; startAction sets it to facing * 10, so sequences start at 0, 10 or 20.
	 */
	int animStep = 0;
	int deathTicks;

	/**
	 * Eight (dx, dy) pairs; a walker picks k in 0..7 and uses entries 2k and 2k+1, so k = 2 gives
	 * (0, -1).
	 */
	int[] dirDeltas = { 1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1 };

	final int maxWalkers = 12;
	int walkerCount;
	/**
	 * The first walkerCount entries are live indexes into walkers and the rest are free indexes;
	 * every remove swaps so this split holds.
	 */
	int[] walkerSlots;
	Walker[] walkers;

	final int maxShooters = 24;
	int shooterCount;
	int[] shooterSlots;
	Shooter[] shooters;

	/**
	 * Set only during step 1 of updateAction; blocks with requirement 5 stay open while it is
	 * nonzero.
	 */
	int pushing;
	/**
	 * Set by a kind 10 zone and cleared in step 10 of updateAction; blocks with requirement 6
	 * follow it.
	 */
	int leverPulled;

	final int maxBlocks = 12;
	int blockCount;
	int[] blockSlots;
	Block[] blocks;

	final int maxActors = 4;
	int actorCount;
	int[] actorSlots;
	Pacer[] actors;

	/**
	 * Indexed by zone kind, which reaches 26, so kinds must stay below 30.
	 */
	int[] switchStates = new int[30];
	/**
	 * Tiles that addZone saved from under zones of kind 0..3, put back when such a zone fires.
	 */
	byte[] savedSwitchTiles = new byte[10];

	final int maxZones = 16;
	int zoneCount;
	int[] zoneSlots;
	Trigger[] zones;

	final int maxMarkers = 8;
	int markerCount = 0;
	/**
	 * Rows of {x, y, frame}, rebuilt every frame by initMarkers; at most maxMarkers rows.
	 */
	int[][] markers;
	int sceneRequested = 0;
	int pendingScene;
	/**
	 * 1 from changeScene until closeMenuAndReturn; advanceWait treats 0 as a menu closed without a
	 * choice.
	 */
	int sceneBusy;
	int sceneId = 0;
	int prevScene;
	/**
	 * The updateState step that was current when a menu opened; closeMenuAndReturn restores it.
	 */
	int returnScene;
	/**
	 * Makes the first scene 0 request show the controls screen once; later requests go to the main
	 * menu.
	 */
	int menuStarted = 0;
	long resumeTime;
	/**
	 * Absolute time in milliseconds after which checkWait moves to nextRoutine.
	 */
	long timerDeadline;
	int nextRoutine;
	/**
	 * Sound, vibration and start level, in that order; these defaults are stored on the first run.
	 */
	byte[] savedPrefs = { 1, 1, 0 };

	int invincibleOption = 0;
	/**
	 * Number of code keys matched so far in checkCode.
	 */
	int codeIndex = 0;
	boolean cheatUnlocked = false;

	/** startApp method of the game. */
	public void startApp() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/** pauseApp method of the game. */
	public void pauseApp() {

	}

	/** destroyApp method of the game. */
	public void destroyApp(boolean unconditional) {
		// Also called at the end of run once the loop has seen exitFlag.
		exitFlag = 1;
		notifyDestroyed();
	}

	/** Constructor of main class. */
	public Game() {
		// The canvas is built and shown before the thread starts, because run uses gameCanvas at
		// once.
		System.gc();
		gameCanvas = new MainCanvas(this);
		System.gc();
		Display.getDisplay(this).setCurrent(gameCanvas);
		thread = new Thread(this);
		System.gc();
		thread.start();
	}

	/** Thread run method. */
	public void run() {
		// Must come before the loop: it reads the preferences and sizes the view from the canvas.
		initView();

		System.gc();

		while (exitFlag == 0) {
			frameStartTime = System.currentTimeMillis();

			readInput();
			updateState();
			gameCanvas.repaint();
			// serviceRepaints returns only after the pending paint has run, so the next update
			// never overlaps drawing.
			gameCanvas.serviceRepaints();

			// Sleeps for the rest of a 40 ms frame: 15 ms of work leaves 25 ms of sleep, and 45 ms
			// of work is clamped to a 1 ms sleep.
			frameDelay = 40 - (int)(System.currentTimeMillis() - frameStartTime);
			if (frameDelay < 1) frameDelay = 1;

			try { Thread.sleep(frameDelay); } catch (InterruptedException ie) {}
		}

		// Saves the preferences before the MIDlet is destroyed.
		shutdown();

		System.gc();
		destroyApp(true);
	}

	/**
	 * Reads exactly bytes.length bytes, so the caller sizes the array from the level dimensions
	 * first.
	 */
	void loadBytes(byte[] bytes, String path) {
		System.gc();
		// A missing resource or a read error is swallowed, and the array keeps whatever was read
		// before it. One read may return fewer bytes than asked for, so readFully reads on.
		InputStream inputStream = getClass().getResourceAsStream(path);

		try {
			new DataInputStream(inputStream).readFully(bytes);
			inputStream.close();
		} catch (Exception e) { }

		System.gc();
	}

	//Returns a random number up to the specified max
	public int nextRandom(int max) {
		// Mixes the next pool entry into the current one, then advances the seed. With seed 23,
		// entry 3 takes entry 4, the seed becomes 24 and is wrapped to 0 just below.
		randPool[randSeed % 5] ^= randPool[++randSeed % 5];

		if(randSeed > 23) randSeed = 0;

		// Takes bits seed..seed+7 of the chosen entry (0..255), scales by max and divides by 256,
		// so the result is 0..max-1 for positive max; a byte of 128 with max 6 gives 768 >> 8 = 3.
		return (randPool[randSeed % 5] >> randSeed & 0xFF) * max >> 8;
	}

	public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges count as touching: a box at x 0 with width 8 and one at x 8 intersect.
		if(x2 <= x1 + w1 && x2 + w2 >= x1 && y2 <= y1 + h1 && y2 + h2 >= y1) return true;
		return false;
	}

	public void readInput() {
		// keyState 2 clears all input. Resetting keyState to 0 in both branches makes each key
		// event decode once, while the decoded values persist.
		if(gameCanvas.keyState == 2) {
			inputDx = 0;
			inputDy = 0;
			inputAction = 0;

			gameCanvas.keyState = 0;
		} else if(gameCanvas.keyState == 1) {
			inputDx = 0;
			inputDy = 0;
			inputAction = 0;

			gameCanvas.keyState = 0;

			// Direction first comes from the game action mapped to the key code.
			switch(gameCanvas.getGameAction(gameCanvas.keyCode)) {
				case Canvas.UP:
					inputDy = -1;
					break;
				case Canvas.DOWN:
					inputDy = 1;
					break;
				case Canvas.LEFT:
					inputDx = -1;
					break;
				case Canvas.RIGHT:
					inputDx = 1;
					break;
			}

			// Number keys set their own direction, replacing the game-action direction above.
			switch(gameCanvas.keyCode) {
				case Canvas.KEY_NUM0:
					inputAction = 10;
					break;
				case Canvas.KEY_NUM7:
					inputAction = 7;
					inputDx = -1;
					inputDy = 1;
					break;
				case Canvas.KEY_NUM8:
					inputAction = 8;
					inputDy = 1;
					break;
				case Canvas.KEY_NUM9:
					inputAction = 9;
					inputDx = 1;
					inputDy = 1;
					break;
				case Canvas.KEY_NUM4:
					inputAction = 4;
					inputDx = -1;
					break;
				case Canvas.KEY_NUM6:
					inputAction = 6;
					inputDx = 1;
					break;
				case Canvas.KEY_NUM1:
					inputAction = 1;
					inputDx = -1;
					inputDy = -1;
					break;
				case Canvas.KEY_NUM3:
					inputAction = 3;
					inputDx = 1;
					inputDy = -1;
					break;
				case Canvas.KEY_NUM2:
					inputAction = 2;
					inputDy = -1;
					break;
				// Raw codes -5, -6 and -7 are handled here beside the digit keys: -5 acts like 5,
				// -6 like pound and star, and -7 has its own action value.
				case -5:
				case Canvas.KEY_NUM5:
					inputAction = 5;
					break;
				case -6:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
					inputAction = -6;
					break;
				case -7:
					inputAction = -7;
					break;
			}
		}

		// Shifts the history so prev* holds last frame's values before last* takes this frame's.
		prevDx = lastDx;
		prevDy = lastDy;
		prevAction = lastAction;
		prevKey = lastKey;

		lastDx = inputDx;
		lastDy = inputDy;
		lastAction = inputAction;
		lastKey = gameCanvas.keyCode;
	}

	/**
	 * Centres the playfield when the screen is larger than the maximum: a 320-pixel-wide screen
	 * gives offset (320 - 276) / 2 = 22 and width 276.
	 */
	public void initView() {
		loadPrefs();

		viewWidth = gameCanvas.screenWidth;
		if(viewWidth <= maxViewWidth) viewOffsetX = 0;
		else {
			viewOffsetX = (viewWidth - maxViewWidth) / 2;
			viewWidth = maxViewWidth;
		}

		viewHeight = gameCanvas.screenHeight;
		if(viewHeight <= maxViewHeight) viewOffsetY = 0;
		else {
			viewOffsetY = (viewHeight - maxViewHeight) / 2;
			viewHeight = maxViewHeight;
		}

		menu = new Menu(gameCanvas.screenWidth, gameCanvas.screenHeight);

		gameCanvas.loadSounds();

		// Hands the tile map the same attribute array, so both read the same tile flags.
		gameCanvas.tileMap.tileAttributes = tileFlags;
	}

	public void shutdown() {
		savePrefs();
	}

	/**
	 * Several setup steps end without a break and run straight into their waiting step in the same
	 * frame (22, 62, 100, 102, 122, 124).
	 */
	public void updateState() {
		switch(state) {
			case 0:
				state++;

				break;
			case 1:
				gameCanvas.loadData();

				state = 22;

				break;
			case 22:
				gameCanvas.playSound(0, 0);

				gameCanvas.resetTransition(0);

				state++;
			case 23:
				// Leaves the splash on a new press of -6, -7 or 5, or when the canvas reports the
				// transition finished.
				if(lastAction == -6 && prevAction != -6 || lastAction == -7 && prevAction != -7 || lastAction == 5 && prevAction != 5 || gameCanvas.advanceTransition()) {
					gameCanvas.transitioning = 0;
					gameCanvas.nextImage = null;

					state = 62;
				}

				break;
			case 62:
				// Restarts sound 0 only when the canvas says something is playing, so a muted
				// title stays silent.
				if(gameCanvas.playingSound != 0) {
					gameCanvas.playSound(0, 0);
				}

				openTitle();

				state++;
			case 63:
				if(!advanceWait()) break;

				showLoadingScreen();

				gameCanvas.stopSound();

				state = 100;
				break;
			case 100:
				initLevel();

				state++;
			case 101:
				// Sets up the level, then waits 3000 ms in state 1000 before state 102 starts
				// play.
				waitThen(3000, state + 1);

				gameCanvas.fillColor = 0;
				gameCanvas.fadeSteps = 1;

				requestScene(0);

				beginLevel();

				gameCanvas.playSound(1, 1);

				enterWait();

				break;
			case 102:
				state++;
			case 103:
				// A new -6 press opens pause scene 30, which stores 103 as its return step.
				if(lastAction == -6 && prevAction != -6) changeScene(30);

				// An event set during play, by setPending, leaves play for the event screen before
				// the round is updated.
				if(pendingEvent != -1) {
					state = 162;

					break;
				}

				if(updateRound()) {
					unloadLevel();

					System.gc();

					// Every exit first returns to 101, which reloads levelIndex; the cases below
					// only change the level or redirect the state.
					state = 101;

					// levelExit means 1 level complete, 2 lives depleted (from deathAnim), 3
					// chosen from the menu. With 0 the level just reloads.
					switch(levelExit) {
						case 0:
							break;
						case 1: //Level Complete
							startLevel = levelIndex + 1;
							levelIndex++;

							// Passing the last index, 5, runs the ending from state 122 and resets
							// startLevel so that continue starts over.
							if(levelIndex > 5) { //Game Complete
								resetLevelScreen();

								gameCanvas.backgroundImage = gameCanvas.loadImage("/Gfx/Loading.png");

								startLevel = 0;

								state = 122;
							}

							// Saves the new startLevel, so continue resumes at the level just
							// reached.
							savePrefs();
							break;
						case 2: //Lives Depleted
							// State 110 shows the lost image for 3 seconds; 111 then restores the
							// sprite sheet and replays the same levelIndex.
							state = 110;
							break;
						case 3:
							// Chosen from the pause menu: scene 1 plays, then after 3 seconds
							// state 114 returns to the title at 62.
							state = 112;
							break;
					}

					levelExit = 0;
				}
				break;
			case 110:
				System.gc();
				// Drops the sprite sheet before loading the full-screen image; state 111 loads it
				// again.
				gameCanvas.spriteSheet = null;
				System.gc();

				gameCanvas.fillColor = 0;
				gameCanvas.fadeSteps = 1;

				gameCanvas.currentImage = gameCanvas.loadImage("/Gfx/Lost.png");

				waitThen(3000, state + 1);

				break;
			case 111:
				if(gameCanvas.spriteSheet == null) gameCanvas.spriteSheet = gameCanvas.loadImage("/Gfx/Sprites.png");

				state = 101;
				break;
			case 112:
				gameCanvas.fillColor = 0;
				gameCanvas.fadeSteps = 1;

				requestScene(1);

				gameCanvas.playSound(3, 1);

				state++;
				break;
			case 113:
				// Sets the deadline without leaving the state; enterWait below then switches to
				// the waiting state.
				setTimedNext(3000, state + 1);

				resetLevelScreen();

				gameCanvas.backgroundImage = gameCanvas.loadImage("/Gfx/Loading.png");

				enterWait();

				break;
			case 114:
				state = 62;
				break;
			case 122:
				gameCanvas.resetTransition(1);

				gameCanvas.playSound(0, 0);

				state++;
			case 123:
				if(!gameCanvas.advanceTransition()) break;

				gameCanvas.transitioning = 0;
				gameCanvas.nextImage = null;

				state++;

				break;
			case 124:
				gameCanvas.fillColor = 0;
				gameCanvas.fadeSteps = 1;

				requestScene(2);

				state++;
			case 125:
				// The ending stays until a new key press, then returns to the title.
				if(lastAction != 0 && prevAction == 0) {
					gameCanvas.stopSound();

					state = 62;
				}

				break;
			case 162:
				eventScreenPending = 1;

				// Event 10 adds an extra step so it goes to 164, waiting for a key with the sprite
				// sheets freed; other events go to 163, a 2-second pause.
				if(pendingEvent == 10) {
					state++;

					System.gc();
					gameCanvas.spriteSheet = null;
					gameCanvas.effectSheet = null;
					System.gc();
				}

				state++;
				break;
			case 163:
				pendingEvent = -1;

				waitThen(2000, 103);

				break;
			case 164:
				pendingEvent = -1;

				// Loads again the sheets that state 162 freed for event 10 before play resumes.
				if(lastAction != 0 && prevAction == 0) {
					state = 103;

					if(gameCanvas.spriteSheet == null) {
						gameCanvas.spriteSheet = gameCanvas.loadImage("/Gfx/Sprites.png");
						gameCanvas.effectSheet = gameCanvas.loadImage("/Gfx/Extras.png");
					}
				}
				break;
			case 900: //Menu handling
				updateScene();
				break;
			case 1000: //Waiting case
				checkWait();
				break;
		}
	}

	/**
	 * Restores the screen for the step a closing menu returns to: the menu image on the title, or
	 * the ready flag during play.
	 */
	public void applyPending() {
		switch(state) {
			case 63:
				showMenuScreen();
				break;
			case 103:
				markReady();
				break;
		}
	}

	public void openTitle() {
		gameCanvas.loadMenuImage();

		showMenuScreen();

		titleChoice = 0;
		waitState = 0;
	}

	public void showLoadingScreen() {
		gameCanvas.releaseMenuImage();

		gameCanvas.fillColor = 0;
		gameCanvas.fadeSteps = 1;

		gameCanvas.currentImage = gameCanvas.backgroundImage;
		gameCanvas.backgroundImage = null;
	}

	public boolean advanceWait() {
		switch(waitState) {
			case 0:
				// Needs a new press, so a key still held from the splash does not open the menu at
				// once.
				if(lastAction != 0 && prevAction == 0) waitState++;
				break;
			case 1:
				changeScene(0);

				waitState++;
				break;
			case 2:
				// A menu choice sets titleChoice (1 new game, 2 continue), which ends the wait.
				if(titleChoice != 0) return true;

				// The menu closed with no choice, for example by -6, so the title image is shown
				// again and the wait restarts.
				if(sceneBusy == 0) {
					showMenuScreen();

					waitState = 0;
				}

				break;
		}

		return false;
	}

	public void showMenuScreen() {
		gameCanvas.fillColor = 0;
		gameCanvas.fadeSteps = 1;

		gameCanvas.currentImage = gameCanvas.menuImage;
	}

	public void initLevel() {
		// A new game starts at level 0; continue uses the saved startLevel.
		levelIndex = titleChoice == 1 ? 0 : startLevel;

		lives = 3;

		sceneReady = 0;

		finalLevel = false;
		flagSet = false;
		hintFrame = -1;
		pendingEvent = -1;

		gameCanvas.loadGameImages();

		// initLevel runs once per game from state 100; each retry goes through beginLevel at state
		// 101 instead.
		initLayers();
	}

	public void beginLevel() {
		hintFrame = -1;
		pendingEvent = -1;

		loadLevel();

		gameCanvas.drawTiles();
	}

	public void resetLevelScreen() {
		hintFrame = -1;
		pendingEvent = -1;

		sceneReady = 0;

		gameCanvas.releaseGameImages();
	}

	/**
	 * Updates every object and the player, then the hint timer; a true result tells state 103 that
	 * levelExit ended the round.
	 */
	public boolean updateRound() {
		updateSprites();

		// When the timer runs out, a nonzero hintOnce ends the hint. Otherwise the timer restarts
		// at twice the half time, so a time of 31 restarts at 30.
		if(hintTimer > 0) {
			hintTimer--;

			if(hintTimer == 0) {
				if(hintOnce != 0) hintFrame = -1;
				else hintTimer = hintHalfTime * 2;
			}
		}

		if(levelExit != 0) {
			return true;
		}

		// Set only while the round goes on, so it stays 0 in the frame that ends the level.
		sceneReady = 1;

		return false;
	}

	public void markReady() {
		sceneReady = 1;
	}

	public void showHint(int frame, int time, int once) {
		// Frame 2 cannot be replaced until hintFrame is reset to -1.
		if(hintFrame != 2) {
			hintFrame = frame;
			hintTimer = time;
			hintHalfTime = time / 2;
			hintOnce = once;
		}
	}

	public void setPending(int index) {
		pendingEvent = index;
	}

	public void initLayers() {

	}

	/**
	 * Builds a level from levelIndex: for level 2 it allocates 75 * 75 = 5625 bytes and reads them
	 * from "/Data/Fase2.map".
	 */
	public void loadLevel() {
		levelExit = 0;

		mapWidth = levelSizes[levelIndex * 2 + 0];
		mapHeight = levelSizes[levelIndex * 2 + 1];

		levelMap = new byte[mapWidth * mapHeight];
		loadBytes(levelMap, "/Data/Fase" + levelIndex + ".map");

		// Stays true until initLevel. A kind 24 zone sets levelIndex to 3 and exits, so the next
		// load is level 4 with finalLevel set, which moves the player's start.
		if(levelIndex == 5) finalLevel = true;

		// The pools must exist before addPlayer and spawnLevelObjects add to them.
		initActors();
		initShooters();
		initWalkers();
		initBlocks();
		initZones();

		// The first actor taken after initActors, so the player always gets slot 0.
		addPlayer();

		spawnLevelObjects();
	}

	/**
	 * Places the objects for the current level; the coordinates are pixel positions on the level
	 * map.
	 */
	public void spawnLevelObjects() {
		int roll;

		switch(levelIndex) {
			case 0:
				for(int i = 0; i < mapWidth * mapHeight; i++) {
					// Levels 0 and 4 place a shooter on every map cell holding 97 or 99; with
					// width 31, cell 65 is column 2, row 2, pixel (16, 16).
					if(levelMap[i] == 97) spawnShooter(i % mapWidth * 8, i / mapWidth * 8, 1);
					if(levelMap[i] == 99) spawnShooter(i % mapWidth * 8, i / mapWidth * 8, 0);
				}

				placePlayer(-32, 6, 1);

				break;
			case 1:
				int[] x = { 69, 66, 69, 5, 25, 16 };
				int[] y = { 52, 40, 8, 55, 55, 9 };

				// Puts the level's first zone at one of six random positions, roll 0..5.
				roll = nextRandom(6);

				addZoneAt(x[roll] * 8, y[roll] * 8, 0, 1);

				addZoneAt(80, 512, 1, 10);
				addZone(48, 504, 0, 20, 24, 10);

				spawnBlock(408, 192, 1, 5);
				spawnBlock(48, 504, 1, 6);

				spawnBlock(224, 248, 1, 0);
				spawnBlock(48, 248, 1, 0);
				spawnBlock(48, 184, 1, 0);
				spawnBlock(400, 376, 1, 0);

				spawnBlock(288, 472, 0, 7);

				spawnWalker(56, 104, 0);
				spawnWalker(480, 112, 0);
				spawnWalker(200, 352, 0);
				spawnWalker(40, 280, 0);
				spawnWalker(192, 528, 0);
				spawnWalker(456, 424, 0);

				spawnWalker(184, 544, 5);

				placePlayer(408, 168, 0);

				break;
			case 2:
				addZoneAt(280, 352, 0, 1);
				addZoneAt(360, 248, 0, 2);
				addZoneAt(408, 352, 1, 10);
				addZone(384, 344, 0, 20, 24, 10);
				addZone(160, 216, 0, 21, 40, 8);
				addZoneAt(112, 40, 1, 15);
				spawnBlock(40, 360, 1, 5);
				spawnBlock(376, 344, 1, 6);
				spawnBlock(40, 176, 1, 0);
				spawnBlock(40, 272, 1, 0);
				spawnBlock(104, 360, 1, 0);
				spawnBlock(104, 272, 1, 0);
				spawnBlock(232, 184, 1, 0);
				spawnBlock(160, 184, 0, 7);
				spawnBlock(160, 328, 0, 8);
				spawnWalker(64, 216, 0);
				spawnWalker(304, 152, 0);
				spawnWalker(208, 72, 0);
				placePlayer(40, 336, 0);
				break;
			case 3:
				addZoneAt(112, 336, 0, 1);
				addZoneAt(176, 336, 0, 2);
				addZoneAt(240, 336, 0, 3);
				addZoneAt(304, 312, 1, 11);
				addZoneAt(320, 312, 1, 12);
				addZoneAt(336, 312, 1, 13);
				spawnBlock(40, 32, 1, 5);
				spawnBlock(296, 368, 1, 0);
				spawnBlock(104, 160, 0, 0);
				spawnBlock(104, 304, 1, 1);
				spawnBlock(168, 304, 1, 2);
				spawnBlock(232, 304, 1, 3);
				spawnBlock(168, 160, 0, 4);
				addZone(252, 192, 0, 25, 24, 16);
				addZone(96, 24, 0, 22, 32, 8);
				spawnWalker(224, 48, 5);
				spawnWalker(384, 384, 5);
				placePlayer(40, 8, 0);
				break;
			case 4:
				for(int i = 0; i < mapWidth * mapHeight; i++) {
					if(levelMap[i] == 97) spawnShooter(i % mapWidth * 8, i / mapWidth * 8, 1);
					if(levelMap[i] == 99) spawnShooter(i % mapWidth * 8, i / mapWidth * 8, 0);
				}

				addZoneAt(200, 88, 0, 1);

				// Level 4 has two starts, chosen by finalLevel.
				if(!finalLevel) placePlayer(12, 272, 2);
				else placePlayer(248, 14, 4);

				break;
			case 5:
				spawnBlock(72, 144, 0, 7);
				addZone(88, 56, 0, 24, 32, 8);
				addZone(72, 152, 0, 23, 32, 8);
				addZone(208, 264, 0, 26, 16, 8);
				placePlayer(92, 64, 3);
				break;
		}
	}

	public void unloadLevel() {
		System.gc();

		clearMarkers();

		levelMap = null;
		// Also drops the tile map's reference to the map data.
		gameCanvas.tileMap.mapData = null;

		clearShooters();
		clearWalkers();
		clearBlocks();
		clearZones();
		clearPlayer();
		clearActors();

		System.gc();
	}

	public void updateSprites() {
		// Markers last one frame: walkers add them during this update and the arrays are cleared
		// again next frame.
		initMarkers();

		pruneActors();
		pruneShooters();
		pruneWalkers();
		pruneBlocks();
		pruneZones();

		// Player movement runs after every object update, so hits found by shooters and walkers
		// this frame act on the player at once.
		moveAndCollide();
	}

	/**
	 * Clamps the point into the map so edge queries read border tiles: x = -5 reads column 0 and x
	 * = mapWidth * 8 + 3 reads the last column.
	 */
	public int tileFlag(int x, int y, int mcode) {
		if(y < 0) y = 0;
		else if(y >= mapHeight * 8) y = (mapHeight - 1) * 8;

		if(x < 0) x = 0;
		else if(x >= mapWidth * 8) x = (mapWidth - 1) * 8;

		tileIndex = y / 8 * mapWidth + x / 8;
		return tileFlags[levelMap[tileIndex] + 128] & mcode;
	}

	/**
	 * ORs the attributes of every tile the rectangle touches and masks the result. Past the right
	 * or bottom edge the box collapses to the last column or row with size 1.
	 */
	public int areaFlags(int x, int y, int w, int h, int mcode) {
		int startindex;
		int horzitrs;
		int vertitrs;
		int tflags;

		if(y < 0) y = 0;
		else if(y + h >= mapHeight * 8) {
			y = (mapHeight - 1) * 8;
			h = 1;
		}

		if(x < 0) x = 0;
		else if(x + w >= mapWidth * 8) {
			x = (mapWidth - 1) * 8;
			w = 1;
		}

		startindex = y / 8 * mapWidth + x / 8;
		// Counts extra tile columns: x 6 and w 11 give 17 / 8 - 6 / 8 = 2, so columns 0, 1 and 2
		// are read.
		horzitrs = (x + w) / 8 - x / 8;
		vertitrs = (y + h) / 8 - y / 8;
		tflags = 0;

		while(vertitrs > -1) {
			for(int i = horzitrs; i > -1; i--) tflags |= tileFlags[levelMap[startindex + i] + 128];

			startindex += mapWidth;
			vertitrs--;
		}

		return tflags & mcode;
	}

	public void addPlayer() {
		// Passing -1 makes addActor take a new slot; later player animations pass playerSlot and
		// reuse it.
		playerSlot = addActor(-1, playerX, playerY, 0, 1, 2, 1);
	}

	/**
	 * Facing 0 starts the player moving down from step 0 of updateAction. The others set a facing,
	 * configure the idle animation, then slide one pixel per frame toward dirCode for 14 frames.
	 */
	public void placePlayer(int x, int y, int facing) {
		playerX = x;
		playerY = y;

		dirCode = facing;

		switch(facing) {
			case 0:
				facingX = 0;
				facingY = 1;

				startAction(0);

				break;
			case 1:
				facingX = 1;
				facingY = 0;

				// startAction(2) only sets repeats, so startIdle must configure the actor first.
				startIdle();
				startAction(2);

				break;
			case 2:
				facingX = 0;
				facingY = -1;

				startIdle();
				startAction(2);

				break;
			case 3:
				facingX = 0;
				facingY = 1;

				startIdle();
				startAction(2);

				break;
			case 4:
				facingX = -1;
				facingY = 0;

				startIdle();
				startAction(2);

				break;
		}
	}

	public void clearPlayer() {
		playerSlot = -1;
	}

	public void moveAndCollide() {
		dispatchMoveState();

		// Levels with a nonzero entry take jump and fall input. The others end the level when the
		// player leaves by the top or right edge, clamp the left and bottom, and apply the effect of
		// the tile under the player's centre.
		if(sideScrollLevels[levelIndex] != 0) {
			// A new press of 10 or -7 jumps. A new 5 from modes 0..4 falls when walking (mode 2)
			// and jumps otherwise.
			if(lastAction == 10 && prevAction != 10 || lastAction == -7 && prevAction != -7) startJump();
			if(moveMode < 10 && lastAction == 5 && prevAction != 5) {
				if(moveMode == 2) startFall();
				else startJump();
			}
		} else {
			// Only the left edge is clamped here; leaving by the top or right sets levelExit.
			if(playerX < -16) playerX = -16;

			if(playerY < -16) levelExit = 1;

			if(playerX > mapWidth * 8 - 8) levelExit = 1;
			if(playerY > mapHeight * 8 - 8) playerY = mapHeight * 8 - 8;

			// Tests the tile under the player's centre, 12 pixels in from the top-left.
			tileEffect(playerX + 12, playerY + 12);
		}

		// Copies the player position into its actor so the drawn sprite follows.
		actors[playerSlot].startX = playerX;
		actors[playerSlot].startY = playerY;
	}

	public void dispatchMoveState() {
		switch(moveMode) {
			case 0:
				applyMoveInput();

				break;
			case 1:
				landWait();

				break;
			case 2:
				applyWalkInput();

				break;
			case 3:
				continueJump();

				break;
			case 4:
				updateAction();

				break;
			case 80:
				deathAnim();

				break;
		}
	}

	/**
	 * From idle (mode 0) the jump first checks a clearance box that depends on facing (8, 14 or 4
	 * pixels) and does nothing if blocked. From modes 2 and 3 it starts at once; from 1, 4 and 80
	 * nothing happens.
	 */
	public void startJump() {
		int hvar;

		switch(moveMode) {
			case 0:
				hvar = 0;

				if(facingY == 0) hvar = 8;
				else if(facingY == 1) hvar = 14;
				else hvar = 4;

				if(areaFlags(playerX + 6, playerY - hvar + 16, 11, 5, 1) != 0 || areaFlags(playerX + 6, playerY - hvar, 11, 7, 4) != 0) return;
			case 3:
			case 2:

				addActor(playerSlot, playerX, playerY, facingY == 0 ? (facingX == 1 ? 96 : 97) : (facingY == 1 ? 98 : 99), 8, 0, 33);
				// Remembers the starting mode, which chooses continueJump's branch.
				jumpPhase = moveMode;

				moveMode = 3;

				break;
		}
	}

	public void continueJump() {
		switch(jumpPhase) {
			case 0:
				// Jumping from idle lifts the player once by the same amount startJump checked,
				// then phase 500 falls to startWalk next frame.
				if(facingY == 0) playerY = playerY - 8;
				else if(facingY == 1) playerY = playerY - 14;
				else playerY = playerY - 4;

				// Clears bit 0 of both coordinates, 37 becoming 36, so walk mode's 2-pixel steps
				// stay on even positions.
				playerX &= -2;
				playerY &= -2;

				jumpPhase = 500;

				break;
			case 2:
				// Jumping from walk mode: pressing along the facing moves across (6 across and 8
				// down, or 14 down or 2 up) and returns to idle; pressing another way only turns.
				if(lastDx != 0) {
					if(lastDx == facingX) {
						if(areaFlags(playerX + 3 + lastDx * 6, playerY + 8 + 6, 17, 11, 2) == 0 && areaFlags(playerX + 6 + lastDx * 6, playerY + 8, 11, 7, 4) == 0) {
							facingX = lastDx;
							facingY = 0;

							playerX = playerX + lastDx * 6;
							playerY = playerY + 8;

							startIdle();
						}
					} else {
						facingX = lastDx;
						facingY = 0;

						actors[playerSlot].firstFrame = facingX == 1 ? 96 : 97;
					}
				}

				if(lastDy != 0) {
					if(lastDy == facingY) {
						int hvar = lastDy == 1 ? 14 : 2;

						if(areaFlags(playerX + 6, playerY + hvar + 3, 11, 17, 2) == 0 && areaFlags(playerX + 6, playerY + hvar, 11, 7, 4) == 0) {
							facingY = lastDy;
							facingX = 0;

							playerY = playerY + hvar;

							startIdle();
						}
					} else {
						facingY = lastDy;
						facingX = 0;

						actors[playerSlot].firstFrame = facingY == 1 ? 98 : 99;
					}
				}

				break;
			case 1:
			// Jumps from mode 3 and the 500 phase go straight to walk mode.
			default:
				startWalk();

				break;
		}
	}

	public void startFall() {
		addActor(playerSlot, playerX, playerY, facingY == 0 ? (facingX == 1 ? 108 : 110) : (facingY == 1 ? 112 : 114), 2, 1, 2);
		moveMode = 1;
	}

	public void landWait() {
		// Stays in mode 1 until the fall animation's repeats reach 0.
		if(actors[playerSlot].repeats == 0) startWalk();
	}

	public void startIdle() {
		addActor(playerSlot, playerX, playerY, facingY == 0 ? (facingX == 1 ? 0 : 8) : (facingY == 1 ? 16 : 24), 8, 0, 33);
		moveMode = 0;
	}

	/**
	 * Idle mode moves one pixel per frame against collision masks 2 and 4. When the turn is
	 * blocked, a player facing the other axis may still sidestep using the taller box.
	 */
	public void applyMoveInput() {
		if(lastDx != 0) {
			if(areaFlags(playerX + 3 + lastDx, playerY + 6, 17, 11, 2) == 0 && areaFlags(playerX + 6 + lastDx, playerY, 11, 7, 4) == 0) {
				facingX = lastDx;
				facingY = 0;

				actors[playerSlot].firstFrame = facingX == 1 ? 0 : 8;

				playerX = playerX + lastDx;
				// One repeat advances the walk animation only on frames when the player moves.
				actors[playerSlot].repeats = 1;
			} else if(facingX == 0 && areaFlags(playerX + 6 + lastDx, playerY + 3, 11, 17, 2) == 0 && areaFlags(playerX + 6 + lastDx, playerY, 11, 7, 4) == 0) {
				playerX = playerX + lastDx;
				actors[playerSlot].repeats = 1;
			}
		}

		if(lastDy != 0) {
			if(areaFlags(playerX + 6, playerY + 3 + lastDy, 11, 17, 2) == 0 && areaFlags(playerX + 6, playerY + lastDy, 11, 7, 4) == 0) {
				facingY = lastDy;
				facingX = 0;

				actors[playerSlot].firstFrame = facingY == 1 ? 16 : 24;

				playerY = playerY + lastDy;
				actors[playerSlot].repeats = 1;
			} else if(facingY == 0 && areaFlags(playerX + 3, playerY + 6 + lastDy, 17, 11, 2) == 0 && areaFlags(playerX + 6, playerY + lastDy, 11, 7, 4) == 0) {
				playerY = playerY + lastDy;
				actors[playerSlot].repeats = 1;
			}
		}
	}

	public void startWalk() {
		addActor(playerSlot, playerX, playerY, facingY == 0 ? (facingX == 1 ? 32 : 40) : (facingY == 1 ? 48 : 56), 8, 1, 33);
		moveMode = 2;
	}

	/**
	 * Walk mode moves two pixels per frame against masks 1 and 4, and nudges around corners: a
	 * blocked sideways step tries 2 pixels down, then up, when the tile 8 pixels away is free.
	 */
	public void applyWalkInput() {
		if(lastDx == 0 && lastDy == 0) {
			// Without input the animation returns to its first frame.
			actors[playerSlot].position = 0;

			return;
		}

		if(lastDx != 0) {
			if(areaFlags(playerX + 6 + lastDx, playerY + 16, 11, 5, 1) == 0 && areaFlags(playerX + 6 + lastDx, playerY, 11, 7, 4) == 0) {
				facingX = lastDx;
				facingY = 0;

				playerX = playerX + facingX * 2;

				actors[playerSlot].firstFrame = facingX == 1 ? 32 : 40;
				actors[playerSlot].repeats = 1;
			} else if(lastDy == 0) {
				if(areaFlags(playerX + 6 + lastDx, playerY + 8 + 16, 11, 5, 1) == 0 && areaFlags(playerX + 6 + lastDx, playerY + 8, 11, 7, 4) == 0) {
					playerY = playerY + 2;
					actors[playerSlot].repeats = 1;
				} else if(areaFlags(playerX + 6 + lastDx, playerY - 8 + 16, 11, 5, 1) == 0 && areaFlags(playerX + 6 + lastDx, playerY - 8, 11, 7, 4) == 0) {
					playerY = playerY - 2;
					actors[playerSlot].repeats = 1;
				}
			}
		}

		if(lastDy != 0) {
			if(areaFlags(playerX + 6, playerY + 16 + lastDy, 11, 5, 1) == 0 && areaFlags(playerX + 6, playerY + lastDy, 11, 7, 4) == 0) {
				facingY = lastDy;
				facingX = 0;

				playerY = playerY + facingY * 2;

				actors[playerSlot].firstFrame = facingY == 1 ? 48 : 56;
				actors[playerSlot].repeats = 1;
			} else if(lastDx == 0) {
				// The vertical twin of the corner nudge, trying 2 pixels right, then left.
				if(areaFlags(playerX + 6 + 8, playerY + 16 + lastDy, 11, 5, 1) == 0 && areaFlags(playerX + 6 + 8, playerY + lastDy, 11, 7, 4) == 0) {
					playerX = playerX + 2;
					actors[playerSlot].repeats = 1;
				} else if(areaFlags(playerX + 6 - 6, playerY + 16 + lastDy, 11, 5, 1) == 0 && areaFlags(playerX + 6 - 6, playerY + lastDy, 11, 7, 4) == 0) {
					playerX = playerX - 2;
					actors[playerSlot].repeats = 1;
				}
			}
		}
	}

	/**
	 * Starts scripted movement: facing 0 sets step 0 and 1 sets step 10, each reconfiguring the
	 * actor with 8 repeats; facing 2 sets step 20 with 14 repeats on the current actor.
	 */
	public void startAction(int facing) {
		if(facing == 2) actors[playerSlot].repeats = 14;
		else {
			addActor(playerSlot, playerX, playerY, 48 + facing * 8, 8, 1, 1);
			actors[playerSlot].repeats = 8;
		}

		animStep = facing * 10;
		moveMode = 4;
	}

	public void updateAction() {
		switch(animStep) {
			case 0:
				if(actors[playerSlot].repeats == 0) {
					// Step 0 waits out the first repeats, then moves down 2 pixels per frame for
					// 12 repeats while pushing is set, then walks facing down.
					actors[playerSlot].repeats = 12;

					pushing = 1;

					animStep++;
				}

				break;
			case 1:
				if(actors[playerSlot].repeats != 0) playerY = playerY + 2;
				else {
					pushing = 0;

					facingX = 0;
					facingY = 1;

					startWalk();
				}

				break;
			case 10:
				// Climbs 2 pixels per frame until repeats reach 0, clears leverPulled, waits 12
				// more repeats, then ends the level.
				if(actors[playerSlot].repeats != 0) playerY = playerY - 2;
				else {
					actors[playerSlot].repeats = 12;

					leverPulled = 0;

					animStep++;
				}

				break;
			case 11:
				if(actors[playerSlot].repeats != 0) return;

				levelExit = 1;

				break;
			case 20:
				if(actors[playerSlot].repeats != 0) {
					switch(dirCode) {
						case 1:
							playerX = playerX + 1;
							break;
						case 2:
							playerY = playerY - 1;
							break;
						case 3:
							playerY = playerY + 1;
							break;
						case 4:
							playerX = playerX - 1;
							break;
					}
				} else startIdle();

				break;
		}
	}

	public void startDeath() {
		// A nonzero invincibleOption from the menu prevents dying. The moveMode check stops a second
		// death from restarting the animation.
		if(invincibleOption != 0 || moveMode == 80) return;

		moveMode = 80;
		deathTicks = 0;

		gameCanvas.playSound(2, 8);
	}

	public void deathAnim() {
		// Toggles mode every two ticks using bit 1 of deathTicks: ticks 0 and 1 give 0, ticks 2
		// and 3 give 10.
		if((deathTicks & 2) == 0) actors[playerSlot].mode = 0;
		else actors[playerSlot].mode = 10;

		// Ticks 0..31 return early, so the 33rd call sets levelExit 2.
		if(deathTicks++ < 32) return;

		levelExit = 2;
	}

	public void tileEffect(int x, int y) {
		// Takes the tile's high attribute nibble: an attribute of 0x25 gives code 2.
		switch(tileFlag(x, y, 240) >> 4) {
			case 0:
				break;
			case 1:
				// Code 1 rewrites the tile and arms the latch; code 2 spends the latch to start
				// step 10 once.
				levelMap[tileIndex] = 48;

				switchLatch = true;

				break;
			case 2:
				if(switchLatch) {
					switchLatch = false;

					startAction(1);
				}

				break;
		}
	}

	public int spawnWalker(int x, int y, int startState) {
		// Returns the pool index, or -1 when all 12 walkers are live, so spawns past the limit are
		// dropped.
		if(walkerCount == maxWalkers) return -1;

		int i = walkerSlots[walkerCount++];

		walkers[i] = new Walker();
		walkers[i].configure(x, y, 64, 8, 1, 33);

		walkers[i].state = startState;

		return i;
	}

	public void initWalkers() {
		walkerCount = 0;
		walkerSlots = new int[maxWalkers];
		walkers = new Walker[maxWalkers];

		for(int i = 0; i < maxWalkers; i++) walkerSlots[i] = i;
	}

	/**
	 * si is a position in the live part of walkerSlots, not a walker index. Slots [0,1,2] with
	 * count 3 and si 0 become [2,1,0] with count 2.
	 */
	public void removeWalker(int si) {
		int wi = walkerSlots[si];

		walkers[wi] = null;

		walkerSlots[si] = walkerSlots[--walkerCount];
		walkerSlots[walkerCount] = wi;
	}

	public void clearWalkers() {
		walkerSlots = null;
		walkers = null;

		walkerCount = 0;
	}

	public void pruneWalkers() {
		for(int i = 0; i < walkerCount; i++) {
			if(!walkers[walkerSlots[i]].advance()) continue;

			// Steps back so the entry swapped into position i is also updated this frame.
			removeWalker(i--);
		}
	}

	public int spawnShooter(int x, int y, int side) {
		int ti;

		if(shooterCount == maxShooters) return -1;

		ti = shooterSlots[shooterCount++];

		shooters[ti] = new Shooter();

		// Side 0 and side 1 use different pixel offsets and first frames; their hit strips differ
		// in advance.
		if(side == 0) shooters[ti].configure(x + 3, y + 2, 100, 4, 1, 33);
		else shooters[ti].configure(x + 1, y + 3, 104, 4, 1, 33);

		shooters[ti].side = side;

		return ti;
	}

	public void initShooters() {
		shooterCount = 0;
		shooterSlots = new int[maxShooters];
		shooters = new Shooter[maxShooters];

		for(int i = 0; i < maxShooters; i++) shooterSlots[i] = i;
	}

	public void removeShooter(int si) {
		int ti = shooterSlots[si];

		shooters[ti] = null;

		shooterSlots[si] = shooterSlots[--shooterCount];
		shooterSlots[shooterCount] = ti;
	}

	public void clearShooters() {
		shooterSlots = null;
		shooters = null;

		shooterCount = 0;
	}

	public void pruneShooters() {
		for(int i = 0; i < shooterCount; i++) {
			if(!shooters[shooterSlots[i]].advance()) continue;

			removeShooter(i--);
		}
	}

	/**
	 * Sets up a block at pixel (x, y) and saves the four tiles at columns +1 and +2 of rows 0 and
	 * 2, which state 0 of Block later covers; the block and those rows must lie inside the map.
	 */
	public int spawnBlock(int x, int y, int orientation, int requirement) {
		int ti;

		if(blockCount == maxBlocks) return -1;

		ti = blockSlots[blockCount++];

		blocks[ti] = new Block();
		blocks[ti].configure(x, y, orientation * 4, 4, 1, 290);

		// Orientation 0 gets a 48-pixel-wide area and 1 a 40-pixel area; the height is fixed at 52
		// in Block.
		blocks[ti].areaWidth = orientation == 0 ? 48 : 40;
		blocks[ti].requirement = requirement;

		int index = y / 8 * mapWidth + x / 8;
		blocks[ti].savedTiles[0] = levelMap[index + 1];
		blocks[ti].savedTiles[1] = levelMap[index + 2];
		blocks[ti].savedTiles[2] = levelMap[index + 1 + mapWidth * 2];
		blocks[ti].savedTiles[3] = levelMap[index + 2 + mapWidth * 2];

		// Clears both flags, so blocks with requirements 5 and 6 start closed.
		pushing = 0;
		leverPulled = 0;

		return ti;
	}

	public void initBlocks() {
		blockCount = 0;
		blockSlots = new int[maxBlocks];
		blocks = new Block[maxBlocks];

		for(int i = 0; i < maxBlocks; i++) blockSlots[i] = i;
	}

	public void removeBlock(int si) {
		int ti = blockSlots[si];

		blocks[ti] = null;

		blockSlots[si] = blockSlots[--blockCount];
		blockSlots[blockCount] = ti;
	}

	public void clearBlocks() {
		blockSlots = null;
		blocks = null;

		blockCount = 0;
	}

	public void pruneBlocks() {
		for(int i = 0; i < blockCount; i++) {
			if(!blocks[blockSlots[i]].advance()) continue;

			removeBlock(i--);
		}
	}

	public int addActor(int ti, int x, int y, int firstFrame, int length, int period, int flags) {
		// A negative slot takes a new actor, returning -1 if all four are live; otherwise the
		// existing actor is reconfigured in place.
		if(ti < 0) {
			if(actorCount == maxActors) return -1;

			ti = actorSlots[actorCount++];

			actors[ti] = new Pacer();
		}

		actors[ti].configure(x, y, firstFrame, length, period, flags);

		return ti;
	}

	public void initActors() {
		actorCount = 0;
		actorSlots = new int[maxActors];
		actors = new Pacer[maxActors];

		for(int i = 0; i < maxActors; i++) actorSlots[i] = i;
	}

	/**
	 * Always returns -1, which callers can store as their slot.
	 */
	public int releaseActor(int ti) {
		if(ti == -1) return -1;

		actors[ti].length = 0;
		actors[ti].repeats = 0;

		return -1;
	}

	public void clearActors() {
		actors = null;
		actorSlots = null;

		actorCount = 0;
	}

	public void pruneActors() {
		for(int i = 0; i < actorCount; i++) {
			// Same swap removal as removeWalker, inlined for the actor pool.
			if(!actors[actorSlots[i]].advance()) continue;

			int ti = actorSlots[i];

			actors[ti] = null;

			actorSlots[i] = actorSlots[--actorCount];
			actorSlots[actorCount] = ti;

			i--;
		}
	}

	public int addZoneAt(int x, int y, int mode, int kind) {
		return addZone(x, y, mode, kind, 6, 10);
	}

	/**
	 * Registers a trigger rectangle and resets its kind's switch. Kinds 0..3 save the tile under
	 * the corner and show 109; kinds 11, 12, 13 and 15 show 96. Returns -1 when 16 zones are live.
	 */
	public int addZone(int x, int y, int mode, int kind, int w, int h) {
		int ti;

		if(zoneCount == maxZones) return -1;

		ti = zoneSlots[zoneCount++];

		zones[ti] = new Trigger();
		zones[ti].zoneX = x;
		zones[ti].zoneY = y;
		zones[ti].zoneW = w;
		zones[ti].zoneH = h;

		// The tile changed is the one under the top-left corner of the zone.
		int index = y / 8 * mapWidth + x / 8;

		zones[ti].tileIndex = index;
		zones[ti].mode = mode;
		zones[ti].kind = kind;

		switchStates[kind] = 0;

		switch(kind) {
			case 1:
			case 2:
			case 3:
			case 0:
				savedSwitchTiles[kind] = levelMap[index];
				levelMap[index] = 109;

				break;
			case 11:
			case 12:
			case 13:
			case 15:
				switchStates[kind] = 0;
				levelMap[index] = 96;

				break;
		}

		return ti;
	}

	public void initZones() {
		zoneCount = 0;
		zoneSlots = new int[maxZones];
		zones = new Trigger[maxZones];

		for(int i = 0; i < maxZones; i++) zoneSlots[i] = i;
	}

	public void removeZone(int si) {
		int ti = zoneSlots[si];

		zones[ti] = null;

		zoneSlots[si] = zoneSlots[--zoneCount];
		zoneSlots[zoneCount] = ti;
	}

	public void clearZones() {
		zoneSlots = null;
		zones = null;

		zoneCount = 0;
	}

	public void pruneZones() {
		for(int i = 0; i < zoneCount; i++) {
			if(!zones[zoneSlots[i]].activate()) continue;

			removeZone(i--);
		}
	}

	public void initMarkers() {
		markerCount = 0;
		markers = new int[maxMarkers][];
	}

	public void addMarker(int x, int y, int ftime) {
		// Markers past the eighth in a frame are dropped.
		if(markerCount == maxMarkers) return;

		markers[markerCount] = new int[3];
		markers[markerCount][0] = x;
		markers[markerCount][1] = y;
		markers[markerCount][2] = ftime;

		markerCount++;
	}

	public void clearMarkers() {
		markers = null;
		markerCount = 0;
	}

	/* Menu Routine */
	public void requestScene(int scene) {
		sceneRequested = 1;
		pendingScene = scene;
	}

	/**
	 * Opens a menu scene and remembers the current state. Scene 0 shows the controls once, then
	 * goes to main menu 10; 20 is credits, 30 pause and 40 instructions; other ids do nothing.
	 */
	public void changeScene(int scene) {
		prevScene = sceneId;
		sceneId = scene;

		switch(scene) {
			case 0:
				if(menuStarted == 0) {
					menuStarted = 1;

					MenuTexts.showControlsMenu(menu);

					break;
				}

				sceneId = 10;
			case 10:
				menu.open();

				// The third argument of each item is the message that handleSceneResult handles.
				if(startLevel != 0) menu.addItemWithStyle(17, MenuTexts.continueLabel, 10);

				menu.addItemWithStyle(17, MenuTexts.startLabel, 1);
				menu.addItemLines(17, MenuTexts.soundLabels, 2, soundOption);
				menu.addItemLines(17, MenuTexts.vibraLabels, 3, vibraOption);
				menu.addItemWithStyle(17, MenuTexts.controlsLabel, 5);
				menu.addItemWithStyle(17, MenuTexts.creditsLabel, 4);
				menu.addItemWithStyle(17, MenuTexts.exitLabel, 9);

				menu.showSlider();
				break;
			case 20:
				MenuTexts.showCredits(menu);
				break;
			case 30:
				menu.open();

				menu.addItemWithStyle(17, MenuTexts.continueLabel, 0);

				if(cheatUnlocked) {
					menu.addItemWithStyle(17, MenuTexts.nextLevelText, 60);
					menu.addItemLines(17, MenuTexts.invincibleLabels, 61, invincibleOption);
				}

				menu.addItemLines(17, MenuTexts.soundLabels, 2, soundOption);
				menu.addItemLines(17, MenuTexts.vibraLabels, 3, vibraOption);
				menu.addItemWithStyle(17, MenuTexts.controlsLabel, 5);
				menu.addItemWithStyle(17, MenuTexts.exitLabel, 6);

				menu.showSlider();
				break;
			case 40:
				MenuTexts.showInstructions(menu);
				break;
			default:
				return;
		}

		// Callers inside the menu close it first, so the state saved here is the real game step,
		// not 900.
		returnScene = state;

		state = 900;
		sceneBusy = 1;
	}

	public void updateScene() {
		int direction = 0;

		// Each change of action is fed to checkCode. When the code completes, the open scene is
		// rebuilt so the new pause entries appear.
		if(cheatUnlocked == false && lastAction != 0 && lastAction != prevAction) {
			checkCode(lastAction);

			if(cheatUnlocked) {
				closeMenuAndReturn();
				applyPending();

				changeScene(sceneId);
			}
		}

		switch(sceneId) {
			case 0:
				if(lastAction != 0 && prevAction == 0) {
					closeMenuAndReturn();
					applyPending();

					changeScene(10);

					return;
				}

				break;
			// The -2 result moves credits 20 and instructions 40 to 21 and 41, which reopen the
			// scene they came from; from main menu 10, credits go back to 10.
			case 21:
				closeMenuAndReturn();
				applyPending();

				changeScene(prevScene);

				break;
			case 41:
				closeMenuAndReturn();
				applyPending();

				changeScene(prevScene);

				break;
		}

		if(lastAction == -6 && prevAction != -6) {
			closeMenuAndReturn();

			return;
		}

		// Turns new presses into menu commands: 2 up, 8 down, 5 select.
		if(lastDy == -1 && prevDy != -1) direction = 2;
		if(lastDy == 1 && prevDy != 1) direction = 8;

		if(lastAction == -7 && prevAction != -7 || lastAction == 5 && prevAction != 5) direction = 5;

		// While the menu is in state 2, any new press gives -2.
		if(lastAction != 0 && prevAction == 0 && menu.state == 2) {
			handleSceneResult(-2);

			return;
		}

		handleSceneResult(menu.update(direction, lastDy));
	}

	public void handleSceneResult(int message) {
		switch(message) {
			case 0:
				closeMenuAndReturn();

				break;
			case 2:
				soundOption = menu.getSelectedOption();

				// Sound is switched live only on the main menu, where title music plays.
				if(sceneId == 10) {
					if(soundOption == 0) gameCanvas.stopSound();
					else gameCanvas.playSound(0, 0);
				}

				break;
			case 3:
				vibraOption = menu.getSelectedOption();

				break;
			case 10:
				titleChoice = 2;

				closeMenuAndReturn();

				break;
			case 1:
				// A new game clears startLevel, so continue vanishes until a level is completed.
				startLevel = 0;
				titleChoice = 1;

				closeMenuAndReturn();

				break;
			case 6:
				closeMenuAndReturn();

				// Exits to the title through state 112 once play next updates.
				levelExit = 3;

				break;
			case 4:
				closeMenuAndReturn();
				applyPending();

				changeScene(20);

				break;
			case 5:
				closeMenuAndReturn();
				applyPending();

				changeScene(40);

				break;
			case -2:
				// Closes the menu but leaves state at 900 so the next frame can handle the bumped
				// scene id.
				closeMenu();
				applyPending();

				sceneId++;

				break;
			case 60:
				closeMenuAndReturn();

				levelExit = 1;

				break;
			case 61:
				invincibleOption = menu.getSelectedOption();

				break;
			case 9:
				exitFlag = 1;

				break;
			case -1:
				break;
		}
	}

	public void closeMenu() {
		menu.close();
	}

	public void closeMenuAndReturn() {
		menu.close();

		state = returnScene;
		sceneBusy = 0;
	}

	public void setTimedNext(int time, int to) {
		nextRoutine = to;
		timerDeadline = System.currentTimeMillis() + time;
	}

	public void enterWait() {
		state = 1000;
	}

	public void waitThen(int time, int to) {
		nextRoutine = to;
		timerDeadline = System.currentTimeMillis() + time;

		state = 1000;
	}

	public void checkWait() {
		// Leaves the wait only when the deadline has passed.
		if(timerDeadline < System.currentTimeMillis()) state = nextRoutine;
	}

	public void loadPrefs() {
		try {
			RecordStore db = RecordStore.openRecordStore("VelsaVan_Prefs", true);

			// Record 1 holds sound, vibration and start level. On the first run the defaults are
			// stored.
			if(db.getNumRecords() == 0) db.addRecord(savedPrefs, 0, savedPrefs.length);
			else savedPrefs = db.getRecord(1);

			db.closeRecordStore();
		} catch(Exception e) { }

		soundOption = savedPrefs[0];
		vibraOption = savedPrefs[1];
		startLevel = savedPrefs[2];

		// A stored level outside 0..5 falls back to 0; if the store fails, the byte defaults are
		// used.
		if(startLevel < 0 || startLevel >= sideScrollLevels.length) startLevel = 0;
	}

	public void savePrefs() {
		savedPrefs[0] = (byte)soundOption;
		savedPrefs[1] = (byte)vibraOption;
		savedPrefs[2] = (byte)startLevel;

		try {
			RecordStore db = RecordStore.openRecordStore("VelsaVan_Prefs", true);

			// Stores record 1 the first time and overwrites it later.
			if(db.getNumRecords() == 0) db.addRecord(savedPrefs, 0, savedPrefs.length);
			else db.setRecord(1, savedPrefs, 0, savedPrefs.length);

			db.closeRecordStore();
		} catch(Exception e) { }

	}

	// Unlocks the extra menu entries once the key sequence has been typed
	public void checkCode(int key) {
		byte[] code = { 7, 7, 7, 2, 3, 3, 3, 9, 9, 9 };

		// A mismatch restarts at 0 without testing the key again as a first key. For 7, 7, 2 the 2
		// meets the third 7 and resets. The values are inputAction codes, which keypad digits set
		// to their own number.
		if(code[codeIndex++] != key) codeIndex = 0;

		if(code.length == codeIndex) {
			cheatUnlocked = true;
			codeIndex = 0;
		}
	}

	/**
	 * Shooters reach the player along a one-pixel strip whenever not idle.
	 */
	public class Shooter extends Pacer {
		int state = 0;
		int side;
		int timer;

		public boolean advance() {
			// Cycles through idle, blinking, active and blinking again; harmful whenever not idle
			switch(state) {
				case 0:
					// The timer starts at 0, so a new shooter leaves idle on its first update.
					if(--timer > 0) break;

					timer = 16;
					state++;

					break;
				case 1:
					if((timer & 1) == 0) {
						mode = 0;
						repeats = 1;
					} else mode = 10;

					if(--timer > 0) break;

					// Stays active for 60 to 109 frames, chosen at random each cycle.
					timer = 60 + nextRandom(50);

					mode = 0;

					state++;

					break;
				case 2:
					repeats = 1;

					if(--timer > 0) break;

					timer = 16;
					state++;

					break;
				case 3:
					if((timer & 1) == 0) mode = 0;
					else mode = 10;

					if(--timer > 0) break;

					// Stays idle for 36 to 47 frames, drawn in mode 10.
					timer = 36 + nextRandom(12);

					mode = 10;
					state = 0;

					break;
				default:
					break;
			}

			// Side 0 kills along a 1 by 24 vertical strip 3 pixels in; side 1 along a 24 by 1
			// strip 2 pixels down.
			if(state != 0 && side == 0 && intersects(startX + 3, startY, 1, 24, playerX + 9, playerY + 6, 12, 12)) startDeath();
			else if(state != 0 && side == 1 && intersects(startX, startY + 2, 24, 1, playerX + 6, playerY + 7, 12, 14)) startDeath();

			return super.advance();
		}
	}

	/**
	 * States: 0 picks a random direction, 1 walks it, 5 paces sideways, 20 chases along a straight
	 * line, 21 rechecks the chase, 40 and 41 are stunned, and 100 stops after a kill.
	 */
	public class Walker extends Pacer {
		int state = 0;
		int dirX = 1;
		int dirY = 0;
		int waitTicks = 0;
		int counter;
		int thinkTicks = 1;

		int pathStartX;
		int pathStartY;
		int pathDx;
		int pathDy;
		int pathLength;

		int originX;
		int originY;
		int deltaX;
		int deltaY;
		int stepCount;
		int pathResult;

		public boolean advance() {
			int hvar;
			int index;

			if(state < 40) {
				// Touching the player's feet kills and ends the walker's logic. A player falling
				// in mode 1 toward the walker stuns it.
				if(moveMode != 80 && intersects(startX + 8, startY + 16 + dirY * 4, 8, 6, playerX + 8, playerY + 16, 8, 6)) {
					position = 0;
					state = 100;
					startDeath();
				} else if(moveMode == 1 && intersects(startX + 8, startY + 16, 8, 6, playerX + 8 + facingX * 6, playerY + 16 + facingY * 6, 12, 10)) {
					waitTicks = 0;
					state = 40;
				}
			}

			// Marks walkers that are just outside the visible area at the screen edge
			if(state < 40 && !intersects(startX + 8, startY + 4, 8, 16, gameCanvas.tileMap.viewX, gameCanvas.tileMap.viewY, gameCanvas.tileMap.viewWidth, gameCanvas.tileMap.viewHeight) && intersects(startX + 8, startY + 4, 8, 16, gameCanvas.tileMap.viewX - 32, gameCanvas.tileMap.viewY - 32, gameCanvas.tileMap.viewWidth + 64, gameCanvas.tileMap.viewHeight + 64)) {
				// Converts the walker's centre to view coordinates, clamps it inside the edge it
				// passed and chooses an edge frame; a top or bottom clamp overrides the side
				// frame.
				hvar = startX + 12 - gameCanvas.tileMap.viewX;
				index = startY + 12 - gameCanvas.tileMap.viewY;

				int cframe = 120;

				if(hvar < 3) {
					cframe = 123;
					hvar = 3;
				} else if(hvar > gameCanvas.tileMap.viewWidth) {
					cframe = 121;
					hvar = gameCanvas.tileMap.viewWidth - 4;
				}

				if(index < 3) {
					cframe = 120;
					index = 3;
				} else if(index > gameCanvas.tileMap.viewHeight) {
					cframe = 122;
					index = gameCanvas.tileMap.viewHeight - 4;
				}

				addMarker(hvar - 3, index - 3, cframe);
			}

			// Wandering or pacing walkers try a chase path every frame and switch to 20 when the
			// line is clear.
			if(state == 0 || state == 1 || state == 5) {
				pathResult = computePath();

				if(pathResult == 0) {
					pathStartX = originX;
					pathStartY = originY;
					pathDx = deltaX;
					pathDy = deltaY;
					pathLength = stepCount;

					counter = 0;
					thinkTicks = 1;

					state = 20;
				}
			}

			switch(state) {
				case 0:
					if(--waitTicks > 0) break;

					// Picks one of eight directions; if the first step is blocked it stays in
					// state 0 and retries next frame.
					counter = nextRandom(8);

					dirX = dirDeltas[counter * 2];
					dirY = dirDeltas[counter * 2 + 1];

					if(areaFlags(startX + 6 + dirX, startY + dirY + 16, 11, 5, 1) != 0 || areaFlags(startX + 6 + dirX, startY + dirY, 11, 7, 4) != 0) break;

					state++;

					break;
				case 1:
					// On a wall it reverses and pauses 80 frames in state 0.
					if(areaFlags(startX + 6 + dirX, startY + dirY + 16, 11, 5, 1) != 0 || areaFlags(startX + 6 + dirX, startY + dirY, 11, 7, 4) != 0) {
						position = 0;

						dirX = dirX * -1;
						dirY = dirY * -1;

						waitTicks = 80;
						state = 0;
					} else {
						startX += dirX;
						startY += dirY;

						repeats = 1;
					}

					break;
				case 5:
					if(areaFlags(startX + 6 + dirX, startY + 16, 11, 5, 1) != 0 || areaFlags(startX + 6 + dirX, startY, 11, 7, 4) != 0) dirX *= -1;
					else {
						startX += dirX;

						repeats = 1;
					}

					break;
				case 20:
					// Recomputes the path every 8 frames; in between, result 3 keeps following the
					// stored path.
					if(thinkTicks > 0 && --thinkTicks < 1) {
						thinkTicks = 8;

						pathResult = computePath();
					} else pathResult = 3;

					switch(pathResult) {
						case 1:
						case 2:
							state++;

							break;
						case 0:
							pathStartX = originX;
							pathStartY = originY;
							pathDx = deltaX;
							pathDy = deltaY;
							pathLength = stepCount;

							counter = 0;
						case 3:
							if(counter >= pathLength) {
								state++;

								break;
							}

							counter += 2;

							// Moves 2 steps along a straight line. For dx 40 and dy 10, pathLength
							// is 46, so step 2 adds 2 * 40 / 46 = 1 across and 0 down.
							int x = pathStartX + counter * pathDx / pathLength;
							int y = pathStartY + counter * pathDy / pathLength;

							if(areaFlags(x + 6, y + 16, 11, 5, 1) != 0 || areaFlags(x + 6, y, 11, 7, 4) != 0) {
								state = 0;

								break;
							}

							startX = x;
							startY = y;

							// pathLength - 6 equals |dx| only when |dx| >= |dy|, so the facing
							// follows the longer axis.
							if(pathLength - 6 == pathDx || pathLength - 6 == pathDx * -1) {
								dirY = 0;
								dirX = pathDx < 0 ? -1 : 1;
							} else {
								dirX = 0;
								dirY = pathDy < 0 ? -1 : 1;
							}

							repeats = 1;
							break;
					}

					break;
				case 40:
					reset(dirY == 1 ? 116 : 118, 2, 2, 2);

					state++;

					break;
				case 41:
					// Stunned for 600 frames, about 24 seconds at 40 ms, then wanders again.
					if(waitTicks++ < 600) break;

					reset(64, 8, 1, 33);

					waitTicks = 0;
					state = 0;

					break;
				case 21:
					pathResult = computePath();

					if(pathResult == 0) {
						pathStartX = originX;
						pathStartY = originY;
						pathDx = deltaX;
						pathDy = deltaY;
						pathLength = stepCount;

						counter = 0;
						thinkTicks = 1;

						state = 20;
					} else state = 0;

					break;
			}

			if(state < 40) {
				if(dirY == 0) firstFrame = dirX == 1 ? 64 : 72;
				else firstFrame = dirY == 1 ? 80 : 88;
			}

			return super.advance();
		}

		/**
		 * Returns 0 for a clear straight line to the player, 1 when they share a position, 2 when
		 * farther than the view plus 32, and 3 when the player is behind a wandering walker or a
		 * tile blocks the line.
		 */
		public int computePath() {
			deltaX = playerX - startX;
			deltaY = playerY - startY;

			if(deltaX == 0 && deltaY == 0) return 1;

			// Facing only matters while wandering. Once chasing, or while hintFrame is 2, a walker
			// pursues in any direction.
			if(hintFrame != 2 && state < 20) {
				if(deltaX < 0 && dirX > 0 || deltaX > 0 && dirX < 0) return 3;

				if(deltaY < 0 && dirY > 0 || deltaY > 0 && dirY < 0) return 3;
			}

			int absX = deltaX > 0 ? deltaX : deltaX * -1;
			int absY = deltaY > 0 ? deltaY : deltaY * -1;

			if(absX > gameCanvas.tileMap.viewWidth + 32 || absY > gameCanvas.tileMap.viewHeight + 32) return 2;

			stepCount = (absX < absY ? absY : absX) + 6;

			originX = startX;
			originY = startY;

			// Samples the line every 2 steps with the walker's foot and body boxes; stepCount adds
			// 6 to the longer axis.
			for(int s = 0; s < stepCount; s += 2) {
				int x = originX + s * deltaX / stepCount;
				int y = originY + s * deltaY / stepCount;

				if(areaFlags(x + 6, y + 16, 11, 5, 1) != 0 || areaFlags(x + 6, y, 11, 7, 4) != 0) return 3;
			}

			return 0;
		}
	}

	public class Block extends Pacer {
		int state;
		int areaWidth;
		int requirement;
		int blocked = 0;

		byte[] savedTiles = new byte[4];

		/**
		 * State 0 waits for the animation, writes tile 43 into the four saved cells and falls into
		 * 1. State 1 opens when the player is inside and the requirement holds, restoring the
		 * saved tiles. State 2 closes once the area is clear or the flag drops.
		 */
		public boolean advance() {
			switch(state) {
				case 0:
					if(repeats != 0) break;

					int index = startY / 8 * mapWidth + startX / 8;

					levelMap[index + 1] = 43;
					levelMap[index + 2] = 43;
					levelMap[index + 1 + mapWidth * 2] = 43;
					levelMap[index + 2 + mapWidth * 2] = 43;

					state++;
				case 1:
					if(!intersects(startX - 8, startY - 8, areaWidth, 52, playerX + 6, playerY + 14, 12, 6)) {
						blocked = 0;
					} else if(requirement == 0 || requirement == 1 && switchStates[11] == 1 && switchStates[12] == 0 && switchStates[13] == 0 || requirement == 2 && switchStates[11] == 0 && switchStates[12] == 1 && switchStates[13] == 0 || requirement == 3 && switchStates[11] == 0 && switchStates[12] == 1 && switchStates[13] == 1 || requirement == 4 && switchStates[1] != 0 && switchStates[2] != 0 && switchStates[3] != 0 || requirement == 5 && pushing != 0 || requirement == 6 && leverPulled != 0 || requirement == 7 && switchStates[1] != 0 || requirement == 8 && switchStates[2] != 0 || requirement == 7 && flagSet) {
						direction = 1;
						repeats = -1;

						state++;

						int tile = startY / 8 * mapWidth + startX / 8;

						levelMap[tile + 1] = savedTiles[0];
						levelMap[tile + 2] = savedTiles[1];
						levelMap[tile + 1 + mapWidth * 2] = savedTiles[2];
						levelMap[tile + 2 + mapWidth * 2] = savedTiles[3];
					} else if(blocked == 0 && requirement != 5 && requirement != 6) {
						blocked = 1;

						showHint(3, 120, 1);
					}

					break;
				case 2:
					if(repeats == 0 && (requirement <= 4 || requirement >= 7) && !overlapsAny() || repeats == 0 && requirement == 5 && pushing == 0 || repeats == 0 && requirement == 6 && leverPulled == 0) {
						direction = -1;
						repeats = -1;

						state = 0;
					}

					break;
			}

			return super.advance();
		}

		public boolean overlapsAny() {
			// Keeps the block open while the player or a walker's feet are inside its area.
			if(intersects(startX - 8, startY - 8, areaWidth, 52, playerX + 6, playerY + 14, 12, 6)) return true;

			for(int i = 0; i < walkerCount; i++) if(intersects(startX - 8, startY - 8, areaWidth, 52, walkers[i].startX + 6, walkers[i].startY + 14, 12, 6)) return true;

			return false;
		}
	}

	public class Trigger {
		int zoneX;
		int zoneY;
		int zoneW;
		int zoneH;
		int tileIndex;
		int mode;
		int kind;

		public boolean activate() {
			// Mode 0 fires on contact; mode 1 also needs a new press of 5. A true return removes
			// the zone in pruneZones.
			if(mode != 0 && (mode != 1 || lastAction != 5 || prevAction == 5)) return false;

			if(!intersects(zoneX, zoneY, zoneW, zoneH, playerX + 9, playerY + 6, 6, 14)) return false;

			switch(kind) {
				case 1:
				case 2:
				case 3:
				case 0:
					// Switches 0..3 fire once: the saved tile comes back, the switch is set and an
					// event screen is queued with the switch number.
					levelMap[tileIndex] = savedSwitchTiles[kind];
					switchStates[kind] = 1;

					if(levelIndex == 4) switchLatch = true;

					gameCanvas.playSound(4, 1);

					setPending(kind);

					return true;
				case 11:
				case 12:
				case 13:
					// Kinds 11..13 toggle between 0 and 1 on each use and stay registered; the
					// hint frame shows the new state.
					if(++switchStates[kind] == 2) switchStates[kind] = 0;

					levelMap[tileIndex] = switchStates[kind] == 0 ? (byte)96 : 121;

					gameCanvas.playSound(4, 1);

					showHint(switchStates[kind], 120, 1);
					break;
				case 15:
					// Kind 15 fires once but stays registered; while set, kind 21 spawns no
					// walkers.
					if(switchStates[kind] == 0) {
						switchStates[kind] = 1;

						gameCanvas.fixCharacters();
						levelMap[tileIndex] = 121;

						gameCanvas.playSound(4, 1);

						showHint(switchStates[kind], 120, 1);
					}

					break;
				case 10:
					switchStates[kind] = 1;
					leverPulled = 1;

					return true;
				case 20:
					// Kind 20 waits for the lever (switch 10), then starts step 10 and is removed.
					if(switchStates[10] != 0) {
						startAction(1);

						return true;
					}
					break;
				case 21:
					if(switchStates[15] == 0) {
						spawnWalker(152, 304, 0);
						spawnWalker(184, 304, 0);

						gameCanvas.playSound(2, 8);

						showHint(2, 30, 0);
					}

					return true;
				case 22:
					// Kind 22 ends the level only after kind 25 has fired.
					if(switchStates[25] != 0) levelExit = 1;

					break;
				case 23:
					spawnWalker(24, 240, 0);
					spawnWalker(208, 240, 0);
					spawnWalker(208, 40, 5);

					return true;
				case 26:
					levelExit = 1;

					return true;
				case 25:
					switchStates[kind] = 1;

					// Rewrites two tiles in each of the two rows right of the zone corner, then
					// queues event 10.
					levelMap[tileIndex + 1] = 25;
					levelMap[tileIndex + 2] = 26;
					levelMap[tileIndex + mapWidth + 1] = 25;
					levelMap[tileIndex + mapWidth + 2] = 26;

					showHint(2, 30, 0);

					gameCanvas.playSound(2, 8);

					spawnWalker(112, 272, 5);

					setPending(10);

					return true;
				case 24:
					// Taking 2 here and adding 1 on exit makes the next level index 3 below this
					// one plus 1; from level 5 it is 4.
					levelIndex -= 2;

					levelExit = 1;

					return true;
			}

			return false;
		}
	}
}
