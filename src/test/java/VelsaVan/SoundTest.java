/*
 * Takes the emulated phone to the main menu and checks that choosing "Sonido" twice stops the
 * title music and then restarts it. It also checks that choosing "Vibra" turns the vibra flag off
 * and relabels the menu entry.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void sonidoStopsAndRestartsTheMusicAndVibraFlips() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.toMainMenu();
        assertEquals("the title music", 0, phone.canvas.playingSound);
        phone.choose("Sonido");
        assertEquals(0, game.soundOption);
        // With sound off, the canvas reports -1 as the playing sound. Choosing "Sonido" again
        // brings back sound 0.
        assertEquals(-1, phone.canvas.playingSound);
        phone.choose("Sonido");
        assertEquals(1, game.soundOption);
        assertEquals(0, phone.canvas.playingSound);
        phone.choose("Vibra");
        assertEquals(0, game.vibraOption);
        assertEquals("Vibra en OFF", phone.labels()[2]);
    }
}
