/*
 * Plays level 2 and then level 3 with the player made immune, pressing 5 on switch zones to check
 * what each switch does. On level 2, the alarm switch stops guards being added when the player
 * walks into zone 21. On level 3, switches 11 and 12 each open only their own door.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchesTest {
    @Test
    public void theAlarmSwitchAndTheSwitchCombinations() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(2);
        phone.immune();
        // Level 2: the switch at (112, 40) turns the alarm off.
        phone.placeOnZone(15);
        phone.press('5');
        assertEquals(1, game.switchStates[15]);
        // Counting the walkers before the player steps into zone 21 means an unchanged count after
        // five frames shows that no guard was called.
        int guards = game.walkerCount;
        phone.placeOnZone(21);
        phone.frames(5);
        assertEquals("no guards called", guards, game.walkerCount);
        assertTrue("no alarm", game.hintFrame != 2);

        // Level 3: switch 11 alone opens the first door; 12 alone the second.
        phone.skipLevel();
        Game.Block first = phone.door(104, 304);
        Game.Block second = phone.door(168, 304);
        phone.placeOnZone(11);
        phone.press('5');
        assertEquals(1, game.switchStates[11]);
        // Checks the map cell at row 312/8 = 39, column 304/8 = 38, indexed row times mapWidth
        // plus column.
        assertEquals((byte) 121, game.levelMap[312 / 8 * game.mapWidth + 304 / 8]);
        phone.place(164, 300);
        phone.frames(5);
        assertEquals("the second stays shut", 1, second.state);
        phone.place(100, 300);
        phone.await("the first door to open", 2, () -> first.state == 2);

        // Switch 11 is turned back off first, so the second door is shown to open with switch 12
        // alone.
        phone.placeOnZone(11);
        phone.press('5');
        assertEquals(0, game.switchStates[11]);
        phone.placeOnZone(12);
        phone.press('5');
        phone.place(164, 300);
        phone.await("the second door to open", 2, () -> second.state == 2);
    }
}
