/*
 * In level 1, checks that the locked door at (288, 472) stops the player, shows message 3 and
 * stays in state 1, while the door at (224, 248) opens to state 2 on approach.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    @Test
    public void aLockedDoorStopsThePlayerAndShowsItsMessageAPlainOneOpens() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(1);
        phone.immune();
        // Above the door at (288, 472), which opens only with key 1.
        phone.place(292, 440);
        phone.hold('8', 20);
        assertTrue("moved down", game.playerY > 440);
        assertTrue("stopped at the door: " + game.playerY, game.playerY <= 452);
        assertEquals("the locked message", 3, game.hintFrame);
        assertEquals(1, phone.door(288, 472).state);

        // The door at (224, 248) opens on approach.
        Game.Block plain = phone.door(224, 248);
        // The map byte just right of the door's corner is row 248 / 8 = 31, column 224 / 8 + 1 =
        // 29; it reads 43 while shut and 0 once open.
        assertEquals((byte) 43, game.levelMap[248 / 8 * game.mapWidth + 224 / 8 + 1]);
        phone.place(228, 220);
        phone.await("the plain door to open", 2, () -> plain.state == 2);
        assertEquals(0, game.levelMap[248 / 8 * game.mapWidth + 224 / 8 + 1]);
    }
}
