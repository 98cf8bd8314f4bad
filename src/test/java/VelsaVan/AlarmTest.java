/*
 * Steps on the level 2 alarm zone with the player immune and checks what follows: two more guards,
 * hint frame 2 with sound 2, a blinking message, and a chase (state 20) by a called guard that
 * faces away.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlarmTest {
    @Test
    public void theAlarmCallsGuardsThatChaseFromAnySide() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(2);
        phone.immune();
        // Counted before the alarm, so the second called guard sits at walkerSlots[guards + 1].
        int guards = game.walkerCount;
        phone.placeOnZone(21);
        phone.await("the alarm", 2, () -> game.hintFrame == 2);
        assertEquals("two guards called", guards + 2, game.walkerCount);
        assertEquals("the alarm sound", 2, phone.canvas.playingSound);
        phone.await("the message to blink off", 2, () -> game.hintTimer < game.hintHalfTime);
        phone.await("and on again", 2, () -> game.hintTimer > game.hintHalfTime);

        // The second guard called stands at (184, 304) facing right, away from the player, and still
        // gives chase.
        Game.Walker guard = game.walkers[game.walkerSlots[guards + 1]];
        phone.await("the chase", 1, () -> guard.state == 20);
    }
}
