package VelsaVan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardsTest {
    @Test
    public void guardsWanderMarkTheEdgeChaseOnSightAndKillByTouch() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.playLevel(1);

        Game.Walker wanderer = game.walkers[0];
        phone.await("a guard to wander", 5, () -> wanderer.state == 1);
        int x = wanderer.startX, y = wanderer.startY;
        phone.frames(5);
        assertTrue("it moved", wanderer.startX != x || wanderer.startY != y || wanderer.state != 1);

        // Set walking left towards the map's edge, it turns back at the wall and stays on the map.
        wanderer.startX = 12;
        wanderer.startY = 104;
        wanderer.dirX = -1;
        wanderer.dirY = 0;
        wanderer.state = 1;
        phone.await("the guard to turn back at the wall", 5, () -> wanderer.dirX == 1);
        assertTrue("on the map: " + wanderer.startX, wanderer.startX >= 0);

        // Behind the patrolling guard, out of its sight, the player is not chased.
        Game.Walker guard = game.walkers[6];
        phone.place(guard.startX - 60 * guard.dirX, guard.startY);
        phone.frames(5);
        assertTrue("not chased from behind", guard.state < 20);

        // Above it, the player faces down, so the guard below the screen is marked at the bottom edge;
        // it sees him and comes up to kill him.
        phone.place(guard.startX, guard.startY - 184);
        phone.await("the guard to give chase", 2, () -> guard.state == 20);
        phone.await("a marker at the bottom edge", 5, () -> {
            int[][] markers = game.markers;
            for (int i = 0; i < game.markerCount && i < markers.length; i++) {
                if (markers[i] != null && markers[i][2] == 122) return true;
            }
            return false;
        });
        phone.await("the touch to kill", 10, () -> game.moveMode == 80);
    }
}
