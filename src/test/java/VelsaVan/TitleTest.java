/*
 * Walks the phone from the intro to the title and on to the main menu. The first key on the title
 * shows the menu-controls text, and a further key leads to the six-entry main menu. After STAR
 * returns to the title, a single key opens the main menu without the text.
 */
package VelsaVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void aKeyShowsTheControlsTextOnceThenTheMainMenu() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.awaitState(23, 10);
        phone.press('5');
        phone.awaitState(63, 5);
        phone.press('5');
        phone.await("the menu-controls text", 3, () -> game.sceneId == 0 && game.menu.state == 2);
        assertEquals("Controles Menú", phone.labels()[0]);
        phone.press('5');
        phone.await("the main menu", 3, () -> game.sceneId == 10 && game.menu.state == 3);
        assertArrayEquals(new String[] { "Empezar", "Sonido en ON", "Vibra en ON", "Controles", "Créditos", "Salir" },
                phone.labels());

        // Back at the title, the next key opens the main menu straight away.
        phone.press(Phone.STAR);
        phone.awaitState(63, 3);
        phone.press('5');
        phone.await("the main menu again", 3, () -> game.sceneId == 10 && game.menu.state == 3);
    }
}
