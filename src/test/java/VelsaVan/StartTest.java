/*
 * Checks that pressing 5 during the intro moves on to the title and leaves waitState at zero.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void fiveLeavesTheIntroForTheTitle() {
        Phone phone = new Phone();
        phone.awaitState(23, 10);
        phone.press('5');
        phone.awaitState(63, 5);
        assertEquals(0, phone.game.waitState);
    }
}
