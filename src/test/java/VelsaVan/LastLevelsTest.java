/*
 * In level 5, zone 24 leads back to level 4's second start, at y 14 on the right side; after
 * skipping to 5 again, zone 26 runs the ending pictures to image 24, then state 125 with
 * pendingScene 2.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastLevelsTest {
    @Test
    public void levelFiveLeadsBackToFourOrOutToTheEnding() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(5);
        phone.immune();

        // The zone above the start goes back into level 4, at its second start.
        phone.placeOnZone(24);
        phone.await("level 4", 5, () -> game.levelIndex == 4);
        phone.awaitPlay();
        assertEquals(14, game.playerY);
        assertTrue("entered from the right: " + game.playerX, game.playerX > 200);

        phone.skipLevel();
        phone.placeOnZone(26);
        phone.awaitState(123, 3);
        phone.await("the last ending picture", 10, () -> phone.canvas.imageIndex == 24);
        phone.awaitState(125, 6);
        assertEquals("Felicidades", 2, game.pendingScene);
        // The ending resets startLevel to 0, and a key then returns to the title.
        assertEquals(0, game.startLevel);
        phone.press('5');
        phone.awaitState(63, 3);
    }
}
