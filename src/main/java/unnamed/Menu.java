package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The framed windows that dialogs, choices and quest lists open over the map, with their open and
 * hide animations, the title's menu arrows, the frame clock and the screen offset.
 */
public class Menu {
    public static int frameTick;
    public static int offsetX;
    public static int offsetY;
    public static int windowStyle = 0;
    /**
     * Set once every open window has finished its open animation.
     */
    public static boolean windowReady;
    public static boolean smoothEvents = false;
    public static int[] dialogWindow;
    public static int[] choiceWindow;
    public static int[] popupWindow;
    // Window records: x, y, width, height, open frames, style, border, frame count, hiding.
    private static final int FRAMES = 4;
    private static final int STYLE = 5;
    private static final int BORDER = 6;
    private static final int STEP = 7;
    private static final int HIDING = 8;
    private static final int[][] styleColors = {{0xC0102848, 0xFFCC00}, {0xC0000000, 0xFFFFFF}};
    private static Vector windows = new Vector();
    // Alpha of the black drawn over a map just entered.
    private static int fade;

    /**
     * Opens a window that grows from its centre to full size over the given number of frames.
     */
    public static int[] openWindow(int x, int y, int width, int height, int frames, int style, int border) {
        int[] window = {x, y, width, height, frames, style, border, 0, 0};
        windows.addElement(window);
        windowReady = false;
        return window;
    }

    public static void closeWindow(int[] window) {
        windows.removeElement(window);
        updateReady();
    }

    /**
     * Shrinks the window back to its centre, then closes it.
     */
    public static void hideWindow(int[] window) {
        if (window != null) {
            window[HIDING] = 1;
        }
    }

    public static void update() {
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] window = (int[]) windows.elementAt(i);
            if (window[HIDING] != 0) {
                if (--window[STEP] <= 0) {
                    windows.removeElementAt(i);
                }
            } else if (window[STEP] < window[FRAMES]) {
                window[STEP]++;
            }
        }
        updateReady();
    }

    private static void updateReady() {
        windowReady = true;
        for (int i = 0; i < windows.size(); i++) {
            int[] window = (int[]) windows.elementAt(i);
            if (window[HIDING] == 0 && window[STEP] < window[FRAMES]) {
                windowReady = false;
            }
        }
    }

    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < windows.size(); i++) {
            int[] window = (int[]) windows.elementAt(i);
            int width = window[2] * window[STEP] / window[FRAMES];
            int height = window[3] * window[STEP] / window[FRAMES];
            int x = window[0] + (window[2] - width) / 2;
            int y = window[1] + (window[3] - height) / 2;
            int[] colors = styleColors[window[STYLE] % styleColors.length];
            TextRenderer.fillAlphaRect(g, x, y, width, height, colors[0]);
            g.setColor(colors[1]);
            for (int b = 0; b < window[BORDER] && b * 2 < width && b * 2 < height; b += 2) {
                g.drawRect(x + b, y + b, width - 1 - b * 2, height - 1 - b * 2);
            }
        }
    }

    /**
     * Dims the map behind the actors while a window is open.
     */
    public static void drawBackground(Graphics g) {
        if (!windows.isEmpty()) {
            TextRenderer.fillAlphaRect(g, 0, 0, 240, 320, 0x40000000);
        }
    }

    /**
     * The fade from black after a map is entered.
     */
    public static void drawFade(Graphics g) {
        if (fade > 0) {
            TextRenderer.fillAlphaRect(g, 0, 0, 240, 320, fade << 24);
            fade -= 32;
        }
    }

    /**
     * The arrows either side of the title's menu entry, which left and right turn.
     */
    public static void drawTitleArrows(Graphics g) {
        g.setColor(0xFFCC00);
        g.fillTriangle(30, 292, 40, 284, 40, 300);
        g.fillTriangle(210, 292, 200, 284, 200, 300);
    }

    public static int nextTick() {
        return Ticker.tick();
    }

    public static void reset() {
        release();
        fade = 224;
        offsetX = 0;
        offsetY = 0;
    }

    public static void release() {
        windows.removeAllElements();
        dialogWindow = null;
        choiceWindow = null;
        popupWindow = null;
        windowReady = false;
    }
}
