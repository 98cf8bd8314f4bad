/*
 * Skips from level 0 to level 1, where the player comes down out of the lift, then checks walking
 * left, crouching with key 0, and stunning the patrolling guard from behind with key 5.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FloorTest {
    @Test
    public void thePlayerComesInByTheLiftWalksCrouchesAndStunsAGuard() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        phone.unlock();
        phone.choose("Siguiente");
        // Block 0 is the lift's door; the wait ends once it is open (state 2) while the player
        // pushes.
        phone.await("the lift's door to open under the player's push", 8, () -> {
            Game.Block[] doors = game.blocks;
            return game.levelIndex == 1 && game.pushing == 1 && doors != null && doors[0] != null && doors[0].state == 2;
        });
        phone.awaitPlay();
        assertEquals("walking", 2, game.moveMode);
        assertTrue("came down out of the lift at (408, 168): " + game.playerY, game.playerY > 180);

        int x = game.playerX;
        phone.hold('4', 10);
        assertTrue("walked left", game.playerX <= x - 16);

        // Key 0 toggles moveMode between crouching 3 and walking 2.
        phone.press('0');
        assertEquals("crouched", 3, game.moveMode);
        phone.press('0');
        assertEquals("up again", 2, game.moveMode);

        // The patrolling guard, with the player just behind it and facing it.
        Game.Walker guard = game.walkers[6];
        int side = guard.dirX;
        phone.hold(side == 1 ? '6' : '4', 2);
        // Puts the player 10 pixels behind the guard along its dirX; for example, dirX -1 at
        // startX 300 gives x 310.
        phone.place(guard.startX - 10 * side, guard.startY);
        phone.press('5');
        phone.await("the guard to be stunned", 2, () -> guard.state >= 40);
        phone.await("the hit to end", 2, () -> game.moveMode == 2);
        assertTrue("the player lives", game.moveMode != 80);
    }
}
