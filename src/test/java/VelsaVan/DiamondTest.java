/*
 * In level 3, checks that the exit zone 22 ends the level only after the diamond zone 25, whose
 * picture state 164 frees the sprite sheet until a key returns to play.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DiamondTest {
    @Test
    public void theDiamondShowsItsPictureUntilAKeyThenTheExitEndsTheLevel() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(3);
        phone.immune();
        // The exit does nothing before the diamond.
        phone.placeOnZone(22);
        phone.frames(5);
        assertEquals(3, game.levelIndex);

        phone.placeOnZone(25);
        phone.awaitState(164, 2);
        assertNull("the sheets are freed for the picture", phone.canvas.spriteSheet);
        phone.frames(10);
        assertEquals("the picture stays until a key", 164, game.state);
        phone.press('5');
        phone.awaitState(103, 2);
        // The sheet is loaded again once play resumes.
        assertNotNull(phone.canvas.spriteSheet);

        // With the diamond taken, the same exit now moves the game to level 4.
        phone.placeOnZone(22);
        phone.await("level 4", 5, () -> game.levelIndex == 4);
    }
}
