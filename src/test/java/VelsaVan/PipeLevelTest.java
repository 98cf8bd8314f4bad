package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PipeLevelTest {
    @Test
    public void lasersSpawnAndTheHatchAfterThePickUpEndsTheLevel() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        assertEquals("the map's two laser bytes", 2, game.shooterCount);

        // Past the pick-up, crawling over the hatch does nothing.
        phone.place(100, 6);
        phone.hold('6', 30);
        assertEquals("no climb without the pick-up", 0, game.moveMode);
        assertEquals(0, game.levelIndex);
        assertEquals((byte) 200, game.levelMap[2 * game.mapWidth + 8]);

        // Over the pick-up, then onto the hatch: the player climbs out there.
        phone.place(40, 6);
        phone.hold('6');
        phone.await("the climb out", 8, () -> game.moveMode == 4 && game.animStep >= 10);
        phone.release('6');
        assertTrue("at the hatch, not the edge: " + game.playerX, game.playerX < 130);
        phone.await("level 1", 5, () -> game.levelIndex == 1);
    }
}
