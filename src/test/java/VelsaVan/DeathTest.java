/*
 * Kills the player in the level 0 laser and follows states 110 and 1000 (bound for 111) back to
 * play at level 0, with playerY reset to 6.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void deathShowsTheLostPictureThenTheLevelStartsAgain() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        phone.intoTheLaser();
        phone.awaitState(110, 3);
        phone.await("the lost picture's wait", 2, () -> game.state == 1000 && game.nextRoutine == 111);
        phone.awaitPlay();
        assertEquals(0, game.levelIndex);
        assertEquals("back at the start", 6, game.playerY);
    }
}
