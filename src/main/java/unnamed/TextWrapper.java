package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boxes and wrapped text inside a rectangle {x, y, width, height}, and a saved clip.
 */
public class TextWrapper {
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Fills the box with an ARGB colour (-1 leaves it unfilled) and draws its border.
     */
    public static void drawFrame(Graphics g, short[] rect, int fillColor, int borderColor) {
        if (fillColor != -1) {
            TextRenderer.fillAlphaRect(g, rect[0], rect[1], rect[2], rect[3], fillColor);
        }
        g.setColor(borderColor);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
    }

    /**
     * Draws a text wrapped to the box width, shifted down by offsetY and clipped to the box, with
     * an outline in outlineColor (-1 for none). Returns the height of the whole text.
     */
    public static int drawWrapped(Graphics g, String text, int offsetY, short[] rect, int anchor, int textColor, int outlineColor) {
        return drawWrapped(g, text, offsetY, rect[0], rect[1], rect[2], rect[3], anchor, textColor, outlineColor);
    }

    public static int drawWrapped(Graphics g, String text, int offsetY, int x, int y, int width, int height, int anchor, int textColor, int outlineColor) {
        saveClip(g);
        g.clipRect(x, y, width, height);
        String[] lines = TextRenderer.wrap(text, UiMetrics.font, width);
        int textX = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : x;
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawText(g, lines[i], textX, y + offsetY + i * UiMetrics.lineHeight, anchor, textColor, outlineColor);
        }
        restoreClip(g);
        return lines.length * UiMetrics.lineHeight;
    }

    public static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
