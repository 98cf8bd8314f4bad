/*
 * Toggles Vibra in the main menu, chooses Salir, and checks that the MIDlet ends and that the
 * prefs record holds the options.
 */
package VelsaVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void salirEndsTheMidletAndSavesTheOptions() throws Exception {
        Phone phone = new Phone();
        Game game = phone.game;
        phone.toMainMenu();
        phone.choose("Vibra");
        phone.choose("Salir");
        phone.await("the game to end", 3, () -> !game.thread.isAlive());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("VelsaVan_Prefs", false);
        // The bytes are sound, vibra and start level: sound stays 1, vibra goes from on to 0, and
        // the level is 0.
        assertArrayEquals(new byte[] { 1, 0, 0 }, store.getRecord(1));
        store.closeRecordStore();
    }
}
