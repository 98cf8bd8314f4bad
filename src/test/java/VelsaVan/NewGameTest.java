/*
 * Starts a new game and waits past the level name, then crawls in level 0 against a door tile
 * written into the map; it leaves by the top edge and, in a second new game, by the right edge.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void levelZeroShowsItsNameThenThePlayerCrawlsAndLeavesByAnEdge() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.toMainMenu();
        phone.choose("Empezar");
        phone.await("the level's name", 3, () -> game.state == 1000 && game.pendingScene == 0);
        assertEquals(0, game.levelIndex);
        phone.awaitPlay();

        // The shipped pipe map has no walls, so a closed-door tile stands one row below the player.
        phone.place(40, 40);
        // Row 9 spans y 72 to 79 at 8 pixels a tile, and columns 5 to 7 cover x 40 to 63, under
        // the player at (40, 40).
        for (int col = 5; col < 8; col++) game.levelMap[9 * game.mapWidth + col] = 43;
        phone.hold('8', 30);
        assertTrue("crawled down", game.playerY > 40);
        assertTrue("stopped by the tile: " + game.playerY, game.playerY + 20 < 72);
        phone.hold('4', 10);
        assertTrue("crawled left", game.playerX < 40);

        phone.hold('2');
        phone.await("the top edge to end the level", 8, () -> game.levelIndex == 1);
        phone.release('2');
        phone.awaitPlay();

        // The right edge, in a new game.
        phone.press(Phone.STAR);
        // Salir from the pause menu goes back to the title, state 63.
        phone.choose("Salir");
        phone.awaitState(63, 8);
        phone.press('5');
        phone.await("the main menu", 3, () -> game.sceneId == 10);
        phone.choose("Empezar");
        phone.awaitPlay();
        assertEquals(0, game.levelIndex);
        phone.place(200, 100);
        phone.hold('6');
        phone.await("the right edge to end the level", 8, () -> game.levelIndex == 1);
        phone.release('6');
    }
}
