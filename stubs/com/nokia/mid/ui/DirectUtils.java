// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
// Only what GameCanvas calls; it draws through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_VERTICAL: transform = 1; break;
                    case FLIP_HORIZONTAL: transform = 2; break;
                    case ROTATE_180: transform = 3; break;
                    case ROTATE_90 | FLIP_VERTICAL: transform = 4; break;
                    case ROTATE_270: transform = 5; break;
                    case ROTATE_90: transform = 6; break;
                    case ROTATE_270 | FLIP_VERTICAL: transform = 7; break;
                    // Other combinations, such as FLIP_HORIZONTAL with a rotation, draw
                    // untransformed here; Nokia's API accepts any flip and rotation combination.
                    default: transform = 0;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
