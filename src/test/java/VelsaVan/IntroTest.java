/*
 * Without any key, the intro's pictures advance from image 13 to image 19 and end at the title,
 * state 63.
 */
package VelsaVan;

import org.junit.Test;

public class IntroTest {
    @Test
    public void thePicturesRunOnTheirOwnAndEndAtTheTitle() {
        Phone phone = new Phone();
        phone.await("the second picture", 10, () -> phone.canvas.imageIndex == 13);
        phone.await("the last picture", 30, () -> phone.canvas.imageIndex == 19);
        phone.awaitState(63, 5);
    }
}
