package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The program's start: the phone creates this MIDlet, which creates the one GameCanvas and shows
 * it. instance is set before the canvas is built, since the canvas's constructor hands it to the
 * payment platform.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
