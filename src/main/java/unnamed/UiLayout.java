package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layout data and drawing for the town menu panels 0-13: each panel is an array of elements.
 */
public class UiLayout {
    /** panels[panel][element] is one element record. */
    public static short[][][] panels = new short[14][0][];
    public static short offsetX;
    public static short offsetY;
    public static int holdCounter;
    public static int textScroll = -1;

    /** Returns a fresh {x, y, w, h} for the element; callers may modify it. */
    public static short[] getRect(int panel, int element) {
        return new short[4];
    }

    public static int getAnchor(int panel, int element) {
        return 0;
    }

    public static short getSelectedImage(int panel, int element) {
        return -1;
    }

    public static short getSelectedFrame(int panel, int element) {
        return -1;
    }

    /** Draws the element with the given image id instead of its own; -1 clears the override. */
    public static void setImageOverride(int panel, int element, short image) {
    }

    /** Draws the element with the given frame instead of its own; -1 clears the override. */
    public static void setFrameOverride(int panel, int element, short frame) {
    }

    public static void setActiveLine(int line) {
    }

    public static void drawElement(Graphics g, int panel, int element) {
    }

    /** Draws the element shifted by offset {dx, dy}; null means no shift. */
    public static void drawElementOffset(Graphics g, int panel, int element, short[] offset) {
    }

    /** Draws text in the element's rect; line identifies the text for scrolling. */
    public static void drawText(Graphics g, String text, int panel, int element, int anchor,
            int color, int outlineColor, int line) {
    }

    public static void drawTextInRect(Graphics g, String text, Rect area, int color,
            int outlineColor, int line) {
    }
}
