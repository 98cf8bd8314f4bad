/*
 * Turns sound off and quits from level 1, then restarts the MIDlet in the same emulator; checks
 * that the options and start level are read back and that Continuar resumes at level 1.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrefsTest {
    @Test
    public void theOptionsAndLevelAreReadBackAndContinuarStartsThere() {
        Phone phone = new Phone();
        phone.playLevel(1);
        phone.press(Phone.STAR);
        phone.choose("Sonido");
        phone.choose("Salir");
        phone.awaitState(63, 8);
        phone.press('5');
        phone.await("the main menu", 3, () -> phone.game.sceneId == 10 && phone.game.menu.state == 3);
        phone.choose("Salir");
        phone.await("the game to end", 3, () -> !phone.game.thread.isAlive());

        // The memory record stores survive the restart, so the new instance loads what Salir
        // saved.
        phone.restart();
        phone.toMainMenu();
        assertEquals(0, phone.game.soundOption);
        assertEquals(1, phone.game.startLevel);
        assertEquals("Continuar", phone.labels()[0]);
        assertEquals("Sonido en OFF", phone.labels()[2]);
        phone.choose("Continuar");
        phone.awaitPlay();
        assertEquals(1, phone.game.levelIndex);
    }
}
