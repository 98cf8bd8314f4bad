// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
// Graphics so that DirectGraphics draws through drawRegion and the Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            // Plain stand-in of the phone's screen read-back: MIDP offers no way to read a
            // Graphics' pixels, so the array is left as it is.
            public void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
                    int x, int y, int width, int height, int format) {
            }
        };
    }
}
