/*
 * In level 1, the lift at (48, 504) stays shut until key 5 pulls the lever beside it; walking left
 * into the open lift starts mode 4 and ends the level.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeverTest {
    @Test
    public void theLeverOpensTheLiftAndTheLiftEndsTheLevel() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(1);
        phone.immune();
        Game.Block lift = phone.door(48, 504);
        phone.place(74, 500);
        phone.frames(5);
        assertEquals("shut before the lever", 1, lift.state);
        phone.press('5');
        // leverPulled is set at once, before the door is seen to open.
        assertEquals(1, game.leverPulled);
        phone.await("the lift's door to open", 2, () -> lift.state == 2);
        phone.await("the hit to end", 2, () -> game.moveMode == 2);
        phone.hold('4');
        phone.await("the lift to go", 3, () -> game.moveMode == 4 && game.animStep >= 10);
        phone.release('4');
        phone.await("level 2", 5, () -> game.levelIndex == 2);
    }
}
