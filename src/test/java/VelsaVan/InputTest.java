/*
 * Holds each key during the intro and checks the direction and action the game records for it,
 * then checks that releasing the key clears all three.
 */
package VelsaVan;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InputTest {
    @Test
    public void eachKeyMapsToItsDirectionAndAction() {
        Phone phone = new Phone();
        Game game = phone.game;
        MainCanvas canvas = phone.canvas;
        phone.awaitState(23, 10);
        // key, dx, dy, action; the keys that leave the intro come last.
        int[][] keys = { { '0', 0, 0, 10 }, { '1', -1, -1, 1 }, { '2', 0, -1, 2 }, { '3', 1, -1, 3 }, { '4', -1, 0, 4 },
                { '6', 1, 0, 6 }, { '7', -1, 1, 7 }, { '8', 0, 1, 8 }, { '9', 1, 1, 9 },
                { canvas.getKeyCode(Canvas.UP), 0, -1, 0 }, { canvas.getKeyCode(Canvas.DOWN), 0, 1, 0 },
                { canvas.getKeyCode(Canvas.LEFT), -1, 0, 0 }, { canvas.getKeyCode(Canvas.RIGHT), 1, 0, 0 },
                { '5', 0, 0, 5 }, { -5, 0, 0, 5 }, { '*', 0, 0, -6 }, { '#', 0, 0, -6 }, { -6, 0, 0, -6 },
                { -7, 0, 0, -7 } };
        // Holding for two frames lets the loop read the key; checking the release each time keeps
        // one key from leaking into the next.
        for (int[] key : keys) {
            phone.hold(key[0]);
            phone.frames(2);
            // Digits give their own value as the action, arrows give a direction with action 0,
            // and '*', '#' and -6 all give -6.
            assertArrayEquals("key " + key[0], new int[] { key[1], key[2], key[3] },
                    new int[] { game.lastDx, game.lastDy, game.lastAction });
            phone.release(key[0]);
            assertArrayEquals("released " + key[0], new int[] { 0, 0, 0 },
                    new int[] { game.lastDx, game.lastDy, game.lastAction });
        }
    }
}
