/*
 * In level 4, holding up from below the key zone takes the key, which sets switchLatch and
 * switchStates[1], and carries the player into the hatch's climb, mode 4, which ends the level.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HatchTest {
    @Test
    public void inLevelFourTheKeyThenTheHatchEndTheLevel() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(4);
        // Below the key zone at (200, 88); the hatch lies just above it.
        phone.place(191, 110);
        phone.hold('2');
        phone.await("the key", 3, () -> game.switchLatch);
        phone.await("the climb out", 8, () -> game.moveMode == 4 && game.animStep >= 10);
        phone.release('2');
        phone.await("level 5", 5, () -> game.levelIndex == 5);
        assertEquals(1, game.switchStates[1]);
    }
}
