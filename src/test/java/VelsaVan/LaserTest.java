/*
 * Follows the first laser of level 0 through its blink (state 1 with mode 10, then 0) and its rest
 * in state 0, where it does no harm, and then lets it kill once it is on.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaserTest {
    @Test
    public void lasersBlinkAndKillOnlyWhileOn() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        // The vertical laser at tile (20, 18).
        Game.Shooter laser = game.shooters[0];
        assertEquals(0, laser.side);
        phone.await("the laser to blink off", 6, () -> laser.state == 1 && laser.mode == 10);
        phone.await("the laser to blink on", 2, () -> laser.state == 1 && laser.mode == 0);

        // Waiting past 15 rest ticks keeps the five frames spent on the beam inside the rest.
        phone.await("the laser to rest", 10, () -> laser.state == 0 && laser.timer > 15);
        phone.place(150, 150);
        phone.frames(5);
        assertEquals("off, it does not kill", 0, laser.state);
        assertTrue(game.moveMode != 80);
        phone.await("the laser on to kill", 5, () -> game.moveMode == 80);
        assertTrue(laser.state != 0);
    }
}
