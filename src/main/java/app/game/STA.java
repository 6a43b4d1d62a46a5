/*
 * MIDlet entry point that, on the first start, creates the canvas, shows it and starts its thread;
 * later starts and pauses only notify the canvas.
 */
package app.game;

import app.core.CanvasHelper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA extends MIDlet {
    public static STA instance = null;
    public static CanvasHelper canvas = null;
    public static Display display = null;

    public void startApp() {
        init();
    }

    public void pauseApp() {
        if(canvas != null)
            canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void init() {
        // A later startApp, as after a pause, reuses the existing canvas.
        if(canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        canvas = new CanvasHelper();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        (new Thread(canvas)).start();
    }
}
