package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Layout data and drawing for the town menu panels 0-14 from /bin/ui.bin: each panel is an array
 * of elements, each a rectangle drawn as a plain fill and border with an optional label.
 */
public class UiLayout {
    // Fields of an element record.
    private static final int X = 0;
    private static final int Y = 1;
    private static final int W = 2;
    private static final int H = 3;
    private static final int IMAGE = 4;
    private static final int FRAME = 5;
    private static final int SELECTED_IMAGE = 6;
    private static final int SELECTED_FRAME = 7;
    private static final int ANCHOR = 8;
    private static final int TEXT = 9;
    private static final int TEXT_COLOR = 10;
    /** Frames an overflowing active line holds still before it scrolls. */
    private static final int HOLD = 15;

    /**
     * panels[panel][element] is one element record: x, y, width, height, image (fill colour),
     * frame (border colour), selected image and frame, text anchor, label, label colour. Colours
     * index colors and labels index texts; -1 is none.
     */
    public static short[][][] panels;
    /** ARGB colours; an alpha below 0xFF fills translucently. */
    private static int[] colors;
    private static String[] texts;
    // Looks drawn instead of an element's own, -1 for none.
    private static short[][] imageOverrides;
    private static short[][] frameOverrides;
    /** Shift of the layout on screen: layout x is drawn at x - offsetX. The panels use screen coordinates. */
    public static short offsetX;
    public static short offsetY;
    /** Frames the active line has held still; any key starts the hold again. */
    public static int holdCounter;
    /** How far, in pixels, the active line has scrolled; -1 starts it again. */
    public static int textScroll = -1;
    private static int activeLine;

    static {
        DataInputStream in = new DataInputStream(UiLayout.class.getResourceAsStream("/bin/ui.bin"));
        try {
            colors = new int[in.readShort()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = in.readInt();
            }
            texts = new String[in.readShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            panels = new short[in.readShort()][][];
            imageOverrides = new short[panels.length][];
            frameOverrides = new short[panels.length][];
            for (int p = 0; p < panels.length; p++) {
                panels[p] = new short[in.readShort()][11];
                imageOverrides[p] = new short[panels[p].length];
                frameOverrides[p] = new short[panels[p].length];
                for (int e = 0; e < panels[p].length; e++) {
                    for (int k = 0; k < 11; k++) {
                        panels[p][e][k] = in.readShort();
                    }
                    imageOverrides[p][e] = -1;
                    frameOverrides[p][e] = -1;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Returns a fresh {x, y, w, h} for the element; callers may modify it. */
    public static short[] getRect(int panel, int element) {
        short[] e = panels[panel][element];
        return new short[] { e[X], e[Y], e[W], e[H] };
    }

    public static int getAnchor(int panel, int element) {
        return panels[panel][element][ANCHOR];
    }

    public static short getSelectedImage(int panel, int element) {
        return panels[panel][element][SELECTED_IMAGE];
    }

    public static short getSelectedFrame(int panel, int element) {
        return panels[panel][element][SELECTED_FRAME];
    }

    /** Draws the element with the given image id instead of its own; -1 clears the override. */
    public static void setImageOverride(int panel, int element, short image) {
        imageOverrides[panel][element] = image;
    }

    /** Draws the element with the given frame instead of its own; -1 clears the override. */
    public static void setFrameOverride(int panel, int element, short frame) {
        frameOverrides[panel][element] = frame;
    }

    /** Picks the text line that scrolls when it overflows its rect; a new line starts over. */
    public static void setActiveLine(int line) {
        if (line != activeLine) {
            activeLine = line;
            textScroll = -1;
        }
    }

    /** Draws the element in its own look; an element the panel does not have draws nothing. */
    public static void drawElement(Graphics g, int panel, int element) {
        if (element < 0 || element >= panels[panel].length) {
            return;
        }
        short[] e = panels[panel][element];
        short image = imageOverrides[panel][element];
        short frame = frameOverrides[panel][element];
        drawLook(g, e, image >= 0 ? image : e[IMAGE], frame >= 0 ? frame : e[FRAME], 0, 0);
    }

    /**
     * Draws the element in its selected look (the cursor's highlight) shifted by offset {dx, dy};
     * null means no shift.
     */
    public static void drawElementOffset(Graphics g, int panel, int element, short[] offset) {
        if (element < 0 || element >= panels[panel].length) {
            return;
        }
        short[] e = panels[panel][element];
        drawLook(g, e, e[SELECTED_IMAGE], e[SELECTED_FRAME], offset == null ? 0 : offset[0], offset == null ? 0 : offset[1]);
    }

    private static void drawLook(Graphics g, short[] e, int image, int frame, int dx, int dy) {
        int x = e[X] - offsetX + dx;
        int y = e[Y] - offsetY + dy;
        g.setClip(0, 0, 240, 320);
        if (image >= 0) {
            int argb = colors[image];
            if (argb >>> 24 == 0xFF) {
                g.setColor(argb & 0xFFFFFF);
                g.fillRect(x, y, e[W], e[H]);
            } else {
                TextRenderer.fillAlphaRect(g, x, y, e[W], e[H], argb);
            }
        }
        if (frame >= 0) {
            g.setColor(colors[frame] & 0xFFFFFF);
            g.drawRect(x, y, e[W] - 1, e[H] - 1);
        }
        if (e[TEXT] >= 0) {
            drawTextAt(g, texts[e[TEXT]], x, y, e[W], e[H], e[ANCHOR], colors[e[TEXT_COLOR]] & 0xFFFFFF, -1, -1);
        }
    }

    /** Draws text in the element's rect; line identifies the text for scrolling (-1 never scrolls). */
    public static void drawText(Graphics g, String text, int panel, int element, int anchor,
            int color, int outlineColor, int line) {
        short[] e = panels[panel][element];
        drawTextAt(g, text, e[X] - offsetX, e[Y] - offsetY, e[W], e[H], anchor, color, outlineColor, line);
    }

    /** Draws text from the top left of an area in screen coordinates. */
    public static void drawTextInRect(Graphics g, String text, Rect area, int color,
            int outlineColor, int line) {
        drawTextAt(g, text, area.x, area.y, area.width, area.height, Graphics.TOP | Graphics.LEFT, color, outlineColor, line);
    }

    /**
     * Text that fits is placed by the anchor and centred in height. Text too wide wraps when the
     * rect has room for its lines; otherwise it is clipped, and scrolls when it is the active line.
     */
    private static void drawTextAt(Graphics g, String text, int x, int y, int width, int height,
            int anchor, int color, int outlineColor, int line) {
        if (text == null) {
            return;
        }
        String[] lines = TextRenderer.wrap(text, UiMetrics.font, width);
        int lineHeight = UiMetrics.lineHeight;
        g.setClip(x, y, width, height);
        if (lines.length == 1 || lines.length * lineHeight <= height) {
            int textX = x;
            int align = Graphics.LEFT;
            if ((anchor & Graphics.HCENTER) != 0) {
                textX = x + width / 2;
                align = Graphics.HCENTER;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                textX = x + width;
                align = Graphics.RIGHT;
            }
            int textY = y + (height - lines.length * lineHeight) / 2 + 1;
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawText(g, lines[i], textX, textY + i * lineHeight, Graphics.TOP | align, color, outlineColor);
            }
        } else {
            int scroll = 0;
            if (line >= 0 && line == activeLine) {
                if (textScroll < 0) {
                    textScroll = 0;
                    holdCounter = 0;
                }
                if (holdCounter < HOLD) {
                    holdCounter++;
                } else {
                    textScroll += 2;
                }
                if (textScroll > UiMetrics.font.stringWidth(text)) {
                    textScroll = -1;
                }
                scroll = Math.max(textScroll, 0);
            }
            TextRenderer.drawText(g, text, x - scroll, y + (height - lineHeight) / 2 + 1,
                    Graphics.TOP | Graphics.LEFT, color, outlineColor);
        }
        g.setClip(0, 0, 240, 320);
    }
}
