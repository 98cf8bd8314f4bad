/*
 * In level 1, zone 1 gives key 1 and shows its panel for about two seconds; the door at (288, 472)
 * then opens and lets the player through.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyTest {
    @Test
    public void aKeyShowsItsPanelForTwoSecondsAndOpensItsDoor() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(1);
        phone.immune();
        phone.placeOnZone(1);
        phone.await("the panel", 2, () -> game.state != 103);
        long shown = System.currentTimeMillis();
        assertEquals(1, game.switchStates[1]);
        phone.awaitState(103, 4);
        long millis = System.currentTimeMillis() - shown;
        // The 1800 to 3000 ms window allows for the 5 ms polling around the two seconds.
        assertTrue("shown for two seconds: " + millis, millis > 1800 && millis < 3000);

        // The door at (288, 472) opens with key 1, and the player walks through.
        phone.place(292, 440);
        phone.hold('8', 25);
        assertEquals(2, phone.door(288, 472).state);
        assertTrue("passed the door: " + game.playerY, game.playerY > 470);
    }
}
