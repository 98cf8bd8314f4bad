/*
 * Checks single pieces directly instead of through play: menu moves and scrolling, word wrapping,
 * the scroller's jump, ease and clamp, tile 109 in the first column across three map classes, the
 * area and overlap tests, the code matcher and the stored-level fallback.
 */
package VelsaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that the jobs rest on, checked on the running game while it stays at its intro and title. */
public class RulesTest {
    /**
     * Shared by every test; the area, code and prefs tests overwrite the game's map, code index
     * and options on it.
     */
    static Phone phone;
    static Game game;

    @BeforeClass
    public static void start() {
        phone = new Phone();
        game = phone.game;
        phone.awaitState(23, 10);
    }

    @Test
    public void menuMovesStopAtTheEndsAndOptionsCycle() {
        Menu menu = new Menu(176, 220);
        menu.open();
        menu.addItemLines(17, new String[] { "a off", "a on" }, 7, 1);
        menu.addItemWithStyle(17, "b", 8);
        menu.showSlider();
        // update takes an action (2 up, 8 down, 5 choose) and returns the chosen command or -1; at
        // entry 0, up stays put.
        assertEquals(-1, menu.update(2, 0));
        assertEquals("stays at the top", 0, menu.selected);
        // The option entry starts on option 1, its last, so choosing it returns command 7 and
        // wraps the option to 0.
        assertEquals(7, menu.update(5, 0));
        assertEquals("wraps to the first option", 0, menu.getSelectedOption());
        menu.update(5, 0);
        assertEquals(1, menu.getSelectedOption());
        menu.update(8, 0);
        menu.update(8, 0);
        assertEquals("stays at the bottom", 1, menu.selected);
        assertEquals("only the selected entry is bold", 0, menu.items[0][0]);
        assertEquals(16, menu.items[1][0]);

        menu.open();
        menu.addLine(0, "text");
        menu.showWithDelay(0);
        int offset = menu.scrollOffset;
        // The second argument is the scroll speed: -1 holds, 0 scrolls by 1 and 1 by 5, so the
        // offset ends 6 lower.
        menu.update(0, -1);
        assertEquals("holds still", offset, menu.scrollOffset);
        menu.update(0, 0);
        assertEquals(offset - 1, menu.scrollOffset);
        menu.update(0, 1);
        assertEquals("the fast step", offset - 6, menu.scrollOffset);
        int result = -1;
        for (int i = 0; i < 200 && result == -1; i++) result = menu.update(0, 0);
        assertEquals("the end of the text", -2, result);

        menu.open();
        menu.addItemLines(0, new String[] { "Sonido no", "Sonido si" }, 7, 0);
        Canvas canvas = new Canvas() { protected void paint(Graphics g) { } };
        menu.attach(canvas);
        for (int i = 0; i < 2; i++) {
            menu.commandAction(menu.commands[0], canvas);
            assertEquals("the same command, chosen again", 7, menu.update(0, 0));
        }
        menu.close();
    }

    @Test
    public void wrappedTextKeepsItsAccentedLetters() {
        unnamed.Menu menu = new unnamed.Menu(96, 65);
        String text = "Tu misión es robar el diamante, salta la alarma.";
        // Joining the wrapped lines with single spaces must give back the text, so lines break at
        // spaces and the accented letters are kept.
        menu.addWrappedText(text, unnamed.Menu.CENTER);
        String joined = menu.itemLabels[0][0];
        for (int i = 1; i < menu.itemLabels.length; i++) joined += " " + menu.itemLabels[i][0];
        assertEquals(text, joined);
    }

    @Test
    public void scrollingJumpsFarEasesNearAndClampsToTheMap() {
        TileScroller scroller = new TileScroller();
        scroller.tileAttributes = new byte[256];
        scroller.allocate(96, 64);
        scroller.setMap(new byte[60 * 30], 60, 30, Image.createImage(208, 80), 26);
        // scrollTo centres the view on the point, half of 96 by 64 being 48 by 32; from 0, 200
        // pixels is more than a view, so it jumps straight to (200, 100).
        scroller.scrollTo(200 + 48, 100 + 32);
        assertEquals("jumps more than a view", 200, scroller.viewX);
        assertEquals(100, scroller.viewY);
        scroller.scrollTo(240 + 48, 100 + 32);
        // A 40-pixel gap is within a view, so the view eases by 40 / 4 + 1 = 11, to 211.
        assertEquals("eases a quarter plus one", 211, scroller.viewX);
        scroller.scrollTo(10000, 10000);
        // x clamps to 60 * 8 - 96 - 1 = 383 and y to 30 * 8 - 64 = 176, so x has one pixel less
        // room.
        assertEquals(60 * 8 - 96 - 1, scroller.viewX);
        assertEquals(30 * 8 - 64, scroller.viewY);
        assertEquals(scroller.viewX >> 3, scroller.tileX);
        scroller.scrollTo(-500, -500);
        assertEquals(0, scroller.viewX);
        assertEquals(0, scroller.viewY);
        scroller.scrollToCenter(200 + 48, 100 + 32);
        assertEquals("centred on the point", 200, scroller.viewX);
        assertEquals(100, scroller.viewY);
        scroller.scrollTo(-500, -500);
        scroller.scrollClampedCenter(200 + 48, 100 + 32);
        assertEquals(200, scroller.viewX);
        assertEquals(100, scroller.viewY);
    }

    @Test
    public void tile109InTheFirstColumnIsDrawnOverTheEndOfItsRow() {
        byte[] map = new byte[60 * 30];
        // Rows 0 and 1 both start with 109 but end with green and red tiles, so the colour shows
        // which row's end is drawn under it.
        map[0] = 109;
        map[60] = 109;
        map[59] = 2;
        map[119] = 1;
        // A sheet of 26 tiles a row: tile 1 red, tile 2 green, tile 109 clear, the rest black.
        int[] sheet = new int[208 * 80];
        for (int p = 0; p < sheet.length; p++) {
            // Pixel p lies in tile column p % 208 / 8 and tile row p / 208 / 8; for example, p = 8
            // is tile 1 and p = 16 is tile 2.
            int tile = p % 208 / 8 + p / 208 / 8 * 26;
            sheet[p] = tile == 1 ? 0xffff0000 : tile == 2 ? 0xff00ff00 : tile == 109 ? 0 : 0xff000000;
        }
        Image tiles = Image.createRGBImage(sheet, 208, 80, true);
        TileScroller scroller = new TileScroller();
        scroller.tileAttributes = new byte[256];
        scroller.allocate(96, 64);
        scroller.setMap(map, 60, 30, tiles, 26);
        TileMap tileMap = new TileMap();
        tileMap.tileFlags = new byte[256];
        tileMap.setViewport(96, 64);
        tileMap.setMap(map, 60, 30, tiles, 26);
        unnamed.TileMapView view = new unnamed.TileMapView();
        view.tileFlags = new byte[256];
        view.setViewSize(96, 64);
        view.setMap(map, 60, 30, tiles, 26);
        for (Image buffer : new Image[] { scroller.buffer, tileMap.buffer, view.buffer }) {
            int[] pixel = new int[1];
            // Pixel (0, 8) is the first pixel of row 1; it must be red from map[119], not green
            // from row 0.
            buffer.getRGB(pixel, 0, 1, 0, 8, 1, 1);
            assertEquals("the end of its own row shows through", 0xff0000, pixel[0] & 0xffffff);
        }
    }

    @Test
    public void areaFlagsAndIntersectsAtTheMapEdges() {
        game.mapWidth = 4;
        game.mapHeight = 4;
        game.levelMap = new byte[16];
        game.levelMap[15] = 43;
        assertEquals("clamped to the top-left tile", 0, game.areaFlags(-5, -5, 4, 4, 7));
        assertEquals("an overhang tests the edge tile", 7, game.areaFlags(20, 20, 20, 20, 7));
        // The far edge counts: x 16 + 8 = 24 reaches tile 3, while 16 + 7 = 23 stays in tile 2.
        assertEquals("inclusive at the far end", 1, game.areaFlags(16, 16, 8, 8, 1));
        assertEquals(0, game.areaFlags(16, 16, 7, 7, 1));
        assertEquals("masked", 2, game.areaFlags(24, 24, 1, 1, 2));
        assertEquals(7, game.tileFlag(100, 100, 7));

        // Edges are inclusive: a box from 0 to 10 meets one starting at 10, but not one starting
        // at 11 or one ending at -1.
        assertTrue("touching counts", game.intersects(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue(game.intersects(0, 0, 10, 10, -5, -5, 5, 5));
        assertFalse(game.intersects(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(game.intersects(0, 0, 10, 10, 0, -6, 5, 5));
    }

    @Test
    public void aWrongKeyRestartsTheCode() {
        game.codeIndex = 0;
        // The fourth 7 is wrong after 777, since 2 comes next in Phone.CODE.
        for (int key : new int[] { 7, 7, 7, 7 }) game.checkCode(key);
        assertEquals("restarted, the wrong key not counted", 0, game.codeIndex);
        for (int key : new int[] { 7, 7, 2, 3, 3, 3, 9, 9, 9 }) game.checkCode(key);
        assertFalse(game.cheatUnlocked);
        // Digit values are passed, not characters; finishing the code unlocks it and resets the
        // index.
        for (char key : Phone.CODE.toCharArray()) game.checkCode(key - '0');
        assertTrue(game.cheatUnlocked);
        assertEquals(0, game.codeIndex);
    }

    @Test
    public void aStoredLevelOutsideTheGameFallsBackToZero() throws Exception {
        // Each row is stored sound, vibra and level, then the expected level: 5 is kept, while 9,
        // -1 and 6 fall back to 0.
        int[][] stored = { { 0, 0, 9, 0 }, { 1, 1, 5, 5 }, { 1, 0, -1, 0 }, { 1, 1, 6, 0 } };
        for (int[] prefs : stored) {
            RecordStore store = RecordStore.openRecordStore("VelsaVan_Prefs", true);
            byte[] record = { (byte) prefs[0], (byte) prefs[1], (byte) prefs[2] };
            store.setRecord(1, record, 0, 3);
            store.closeRecordStore();
            game.loadPrefs();
            assertEquals(prefs[0], game.soundOption);
            assertEquals(prefs[1], game.vibraOption);
            assertEquals("stored " + prefs[2], prefs[3], game.startLevel);
        }
    }
}
