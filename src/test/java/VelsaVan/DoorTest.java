package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    @Test
    public void aClosedDoorStopsThePlayerAndShowsItsMessage() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(1);
        phone.immune();
        // Above the door at (288, 472), which opens only with key 1.
        phone.place(292, 440);
        phone.hold('8', 20);
        assertTrue("moved down", game.playerY > 440);
        assertTrue("stopped at the door: " + game.playerY, game.playerY <= 452);
        assertEquals("the locked message", 3, game.goalMode);
    }
}
