/*
 * Opens the pause menu with key -6 and resumes with Continuar, then opens it with star and chooses
 * Salir, which passes the game-over text with pendingScene 1 on its way to the title.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void continuarResumesAndSalirEndsTheGame() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        phone.press(-6);
        phone.await("the pause menu", 2, () -> game.sceneId == 30 && game.menu.state == 3);
        phone.choose("Continuar");
        phone.awaitState(103, 2);

        phone.press(Phone.STAR);
        phone.awaitState(900, 2);
        phone.choose("Salir");
        phone.await("the game-over text", 3, () -> game.state == 1000 && game.nextRoutine == 114);
        assertEquals(1, game.pendingScene);
        phone.awaitState(63, 6);
    }
}
