package unnamed;

import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import game.CMIDlet;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator in this JVM, as the phone would, presses
 * keys on its canvas, and keeps a copy of each frame the game loop paints.
 */
public class Phone {
    private static int frames;
    private static int[] screen = new int[240 * 320];
    // Raw key codes to press, or to release (code + 2000), at the end of a frame, one
    // a frame, so that exactly one frame sees each key down, as on the phone.
    private static java.util.Vector keyEvents = new java.util.Vector();

    public static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "game.CMIDlet"});
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        NoUiDisplayComponent component = (NoUiDisplayComponent) ((EmulatorContext) context.get(display)).getDisplayComponent();
        component.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (Phone.class) {
                    image.getRGB(screen, 0, 240, 0, 0, 240, 320);
                    frames++;
                    if (!keyEvents.isEmpty()) {
                        int event = ((Integer) keyEvents.elementAt(0)).intValue();
                        keyEvents.removeElementAt(0);
                        if (event >= 1000) {
                            CMIDlet.canvas.keyReleased(event - 2000);
                        } else {
                            CMIDlet.canvas.keyPressed(event);
                        }
                    }
                    Phone.class.notifyAll();
                }
            }
        });
        waitFor(22);
    }

    /**
     * Waits until the game loop has painted n more frames.
     */
    public static synchronized void frames(int n) throws InterruptedException {
        int end = frames + n;
        long deadline = System.currentTimeMillis() + 10000 + n * 200L;
        while (frames < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped painting");
            }
            Phone.class.wait(100);
        }
    }

    /**
     * Waits, up to 20 seconds, until the game is in the given state.
     */
    public static void waitFor(int state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("state " + state + " not reached; state is " + GameCanvas.currentState);
            }
            Thread.sleep(10);
        }
        frames(2);
    }

    /**
     * Presses and releases the raw key codes, each seen by a frame of its own.
     */
    public static void press(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            synchronized (Phone.class) {
                keyEvents.addElement(new Integer(keyCodes[i]));
                keyEvents.addElement(new Integer(keyCodes[i] + 2000));
            }
            frames(3);
        }
    }

    /**
     * The colour at a point of the last painted frame, as 0xRRGGBB.
     */
    public static synchronized int pixel(int x, int y) {
        return screen[y * 240 + x] & 0xFFFFFF;
    }

    /**
     * Loads a map as a new game does (the activation must be set paid first) and waits for play.
     */
    public static void enterMap(int map) throws InterruptedException {
        GameCanvas.startMode = 0;
        GameCanvas.loadMap(map);
        waitFor(3);
        waitFor(4);
    }

    /**
     * On the purchase screen: send, which the SMS stand-in refuses, then back twice.
     */
    public static void refusePurchase() throws InterruptedException {
        waitFor(24);
        press(-6);
        long deadline = System.currentTimeMillis() + 5000;
        while (SmsPurchase.lastError == null && System.currentTimeMillis() < deadline) {
            frames(1);
        }
        if (SmsPurchase.lastError == null) {
            throw new AssertionError("the SMS channel did not refuse the send");
        }
        SmsPurchase.lastError = null;
        press(-7, -7);
    }

    /**
     * From the logos past the sound prompt (sound off) to the title.
     */
    public static void toTitle() throws Exception {
        start();
        press(-7);
        waitFor(2);
    }
}
