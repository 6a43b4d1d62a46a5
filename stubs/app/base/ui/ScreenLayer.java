// Stand-in for the outside top layer that GameCanvas initialises while loading and draws after
// every frame. The real layer is not part of the game; this one draws nothing.
package app.base.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in: init runs once in loading stage 0 and paint after every frame, on top of the
 * game's drawing.
 */
public final class ScreenLayer {
    public static void init() {
    }

    public static void paint(Graphics g) {
    }
}
