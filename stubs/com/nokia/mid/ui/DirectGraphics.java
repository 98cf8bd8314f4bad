// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
// calls. DirectUtils hands out the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    /** Draws the whole image at x, y with the anchor, mirrored or turned as manipulation says. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Reads pixels of the screen back into the array in the given format. */
    void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
            int width, int height, int format);
}
