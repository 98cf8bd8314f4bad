package VelsaVan;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, as the phone does, and presses its keys as a player would. */
public class Phone {
    static final int STAR = '*';
    static final String CODE = "7772333999";

    Game game;
    MainCanvas canvas;

    Phone() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "VelsaVan.Game" });
        attach();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() {
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.gameCanvas;
    }

    /** Waits until the condition holds, failing after the given seconds. */
    void await(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (state " + game.state + ")", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    void awaitState(int state, double seconds) {
        await("state " + state, seconds, () -> game.state == state);
    }

    /** Lets the game's loop run for about this many frames. */
    void frames(int count) {
        sleep(count * 40);
    }

    /** Waits for the game's loop to read the key, unless the loop has ended. */
    private void awaitRead() {
        await("the key to be read", 2, () -> canvas.keyState == 0 || !game.thread.isAlive());
    }

    /** Presses and holds a key until the game has read it. */
    void hold(int key) {
        canvas.keyPressed(key);
        awaitRead();
        frames(2);
    }

    void release(int key) {
        canvas.keyReleased(key);
        awaitRead();
        frames(2);
    }

    /** One press and release of a key. */
    void press(int key) {
        hold(key);
        release(key);
    }

    /** Holds a key for about this many frames. */
    void hold(int key, int count) {
        hold(key);
        frames(count);
        release(key);
    }

    /** Presses the number keys of the digits in turn. */
    void type(String digits) {
        for (char c : digits.toCharArray()) press(c);
    }

    /** From the start: leaves the intro, passes the title and its text, and reaches the main menu. */
    void toMainMenu() {
        awaitState(23, 10);
        press('5');
        awaitState(63, 5);
        press('5');
        await("the menu-controls text", 5, () -> game.sceneId == 0 && game.menu.state == 2);
        press('5');
        await("the main menu", 5, () -> game.sceneId == 10 && game.menu.state == 3);
    }

    /** Chooses the main menu's first entry and waits for play to begin. */
    void startGame() {
        toMainMenu();
        press('5');
        awaitPlay();
    }

    void awaitPlay() {
        awaitState(103, 8);
        await("the player to be placed", 5, () -> game.moveMode != 4 && game.moveMode != 1);
    }

    /** Opens the pause menu and types the code there, if need be. */
    void unlock() {
        press(STAR);
        awaitState(900, 2);
        if (!game.cheatUnlocked) type(CODE);
    }

    /** Chooses Siguiente Nivel in the pause menu. */
    void skipLevel() {
        int level = game.levelIndex;
        unlock();
        choose("Siguiente");
        await("the next level", 8, () -> game.levelIndex == level + 1 && game.state == 103);
        awaitPlay();
    }

    /** The labels of the open menu's entries, as shown. */
    String[] labels() {
        String[] shown = new String[game.menu.items.length];
        for (int i = 0; i < shown.length; i++) shown[i] = game.menu.labels[i][game.menu.items[i][2]];
        return shown;
    }

    /** Chooses the open menu's entry whose label starts with the text. */
    void choose(String label) {
        String[] shown = labels();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].startsWith(label)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Moves the open menu's selection to the entry and chooses it. */
    void choose(int entry) {
        while (game.menu.selected < entry) press('8');
        while (game.menu.selected > entry) press('2');
        press('5');
    }

    /** Turns Inmune on in the pause menu. */
    void immune() {
        unlock();
        choose("Inmune");
        press(STAR);
        awaitState(103, 2);
    }

    /** Starts a new game and skips levels until the given one. */
    void playLevel(int level) {
        startGame();
        while (game.levelIndex < level) skipLevel();
    }

    void place(int x, int y) {
        game.playerX = x;
        game.playerY = y;
    }

    /** In level 0: waits for the vertical laser at tile (20, 18) to be on and places the player in it. */
    void intoTheLaser() {
        Game.Shooter laser = game.shooters[0];
        await("the laser on", 10, () -> laser.state == 2);
        place(150, 150);
    }

    /** Places the player on the level's zone of this kind. */
    void placeOnZone(int kind) {
        for (int i = 0; i < game.zoneCount; i++) {
            Game.Trigger zone = game.zones[game.zoneSlots[i]];
            if (zone.kind == kind) {
                place(zone.zoneX - 9, zone.zoneY - 6);
                return;
            }
        }
        throw new AssertionError("no zone of kind " + kind);
    }

    /** The door that the level spawned at this position. */
    Game.Block door(int x, int y) {
        for (Game.Block block : game.blocks) if (block != null && block.startX == x && block.startY == y) return block;
        throw new AssertionError("no door at " + x + ", " + y);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
