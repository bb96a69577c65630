package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by every screen: outlined text, wrapped lines, prompts, number images,
 * translucent fills, images from the jar, and the small integer maths of camera pans and taps.
 */
public class TextRenderer {
    /**
     * Glyph order of the number images: digits first, then the signs the HUD writes.
     */
    private static final String glyphs = "0123456789/+-%:.";
    private static final Random random = new Random();

    /**
     * Draws a string with a one-pixel outline in outlineColor; -1 draws no outline.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        if (text == null) {
            return;
        }
        g.setFont(UiMetrics.font);
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a text centered in a row of the given box.
     */
    public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int textColor, int outlineColor) {
        drawText(g, text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER, textColor, outlineColor);
    }

    /**
     * Draws lines one line height apart on the frame's Graphics.
     */
    public static void drawLines(String[] lines, int x, int y, int textColor, int outlineColor, int anchor) {
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            drawText(GameCanvas.g, lines[i], x, y + i * UiMetrics.lineHeight, anchor, textColor, outlineColor);
        }
    }

    /**
     * The prompt box of the middle of the screen: the text wrapped in it, the left soft key label
     * at its bottom left and the right one at its bottom right.
     */
    public static void drawPrompt(Graphics g, String text, String left, String right, int textColor, int backgroundColor) {
        int x = 2;
        int y = 106;
        int width = 236;
        int height = 106;
        g.setClip(0, 0, 240, 320);
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        g.setColor(textColor);
        g.drawRect(x, y, width - 1, height - 1);
        String[] lines = wrap(text, UiMetrics.font, width - 20);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 120, y + 10 + i * UiMetrics.lineHeight, Graphics.TOP | Graphics.HCENTER, textColor, -1);
        }
        drawText(g, left, x + 4, y + height - 2, Graphics.BOTTOM | Graphics.LEFT, textColor, -1);
        drawText(g, right, x + width - 4, y + height - 2, Graphics.BOTTOM | Graphics.RIGHT, textColor, -1);
    }

    /**
     * Draws a number string from an image strip of glyphCount equal glyphs in the order of glyphs.
     */
    public static void drawImageText(Graphics g, Image image, String text, int x, int y, int anchor, int glyphCount) {
        if (image == null || text == null) {
            return;
        }
        int glyphWidth = image.getWidth() / glyphCount;
        int width = glyphWidth * text.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= image.getHeight();
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphs.indexOf(text.charAt(i));
            if (glyph >= 0 && glyph < glyphCount) {
                g.drawRegion(image, glyph * glyphWidth, 0, glyphWidth, image.getHeight(), 0, x + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills a rectangle with an ARGB colour, blending by its alpha.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        // An image of the row blends on every phone; drawRGB does not on all of them.
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Splits a text into lines no wider than width; '|' and '&' also break a line.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '|' || ch == '&') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(ch);
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(ch);
            lineWidth += w;
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Loads /name.png from the jar; null, with a message, when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("image not found: ").append(name).toString());
            return null;
        }
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Whether a point lies in a rectangle given as {left, top, right, bottom}.
     */
    public static boolean hitTest(int x, int y, short[] rect) {
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /**
     * Whether two rectangles given as {left, top, right, bottom} overlap.
     */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * The direction of a vector in whole degrees, 0 along +x and 90 along +y.
     */
    public static int getAngle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int angle = 0; angle < 360; angle++) {
            long dot = (long) dx * getCos(1024, angle) + (long) dy * getSin(1024, angle);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    public static int getCos(int length, int angle) {
        return (int) (length * Math.cos(Math.toRadians(angle)));
    }

    public static int getSin(int length, int angle) {
        return (int) (length * Math.sin(Math.toRadians(angle)));
    }

    public static int getDist(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
