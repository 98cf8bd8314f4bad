package VelsaVan;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator, as the phone does, and presses its keys as a player would. */
public class Phone {
    static final int LEFT_SOFT = -6;

    final Game game;
    final MainCanvas canvas;

    Phone() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "VelsaVan.Game" });
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.gameCanvas;
    }

    /** Waits until the condition holds, failing after the given seconds. */
    void await(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    void awaitState(int state, double seconds) {
        await("state " + state + " (now " + game.state + ")", seconds, () -> game.state == state);
    }

    /** Lets the game's loop run for about this many frames. */
    void frames(int count) {
        sleep(count * 40);
    }

    /** Presses and holds a key until the game has read it. */
    void hold(int key) {
        canvas.keyPressed(key);
        await("the key to be read", 2, () -> canvas.keyState == 0);
        frames(2);
    }

    void release(int key) {
        canvas.keyReleased(key);
        await("the key release to be read", 2, () -> canvas.keyState == 0);
        frames(2);
    }

    /** One press and release of a key. */
    void press(int key) {
        hold(key);
        release(key);
    }

    /** Presses the digits of the number keys in turn. */
    void type(String digits) {
        for (char c : digits.toCharArray()) press(c);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
