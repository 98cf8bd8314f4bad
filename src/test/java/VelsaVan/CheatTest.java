/*
 * Unlocks the pause menu's cheat entries, turns immunity on, survives the level 0 laser, then
 * skips to level 1.
 */
package VelsaVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theCodeUnlocksSkipAndImmunity() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        phone.unlock();
        // The pause menu now lists Siguiente Nivel and Inmune, and Inmune still reads OFF before
        // it is chosen.
        assertArrayEquals(new String[] { "Continuar", "Siguiente Nivel", "Inmune en OFF", "Sonido en ON", "Vibra en ON",
                "Controles", "Salir" }, phone.labels());
        phone.choose("Inmune");
        assertEquals(1, game.invincibleOption);
        // Star closes the pause menu and returns to play, state 103.
        phone.press(Phone.STAR);
        phone.awaitState(103, 2);

        phone.intoTheLaser();
        phone.frames(10);
        assertTrue("still alive", game.moveMode != 80);

        phone.skipLevel();
        assertEquals(1, game.levelIndex);
    }
}
