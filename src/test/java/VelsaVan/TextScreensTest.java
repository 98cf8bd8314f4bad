package VelsaVan;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void eachTextScrollsAndGoesBackToItsMenu() {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.toMainMenu();

        phone.choose("Créditos");
        phone.await("the credits", 3, () -> game.sceneId == 20 && game.menu.state == 2);
        int offset = game.menu.scrollOffset;
        phone.frames(10);
        assertEquals("scrolls up", true, game.menu.scrollOffset < offset);
        phone.press('5');
        phone.await("the main menu", 3, () -> game.sceneId == 10 && game.menu.state == 3);

        // The down arrow speeds the text up without leaving it; at its end the menu comes back.
        phone.choose("Controles");
        phone.await("the controls", 3, () -> game.sceneId == 40 && game.menu.state == 2);
        phone.hold(phone.canvas.getKeyCode(Canvas.DOWN));
        phone.await("the end of the text", 20, () -> game.sceneId == 10 && game.menu.state == 3);
        phone.release(phone.canvas.getKeyCode(Canvas.DOWN));

        // From the pause menu, the text goes back to the pause menu.
        phone.choose("Empezar");
        phone.awaitPlay();
        phone.press(Phone.STAR);
        phone.choose("Controles");
        phone.await("the controls", 3, () -> game.sceneId == 40 && game.menu.state == 2);
        phone.press('5');
        phone.await("the pause menu", 3, () -> game.sceneId == 30 && game.menu.state == 3);
    }
}
