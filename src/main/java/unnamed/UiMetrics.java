package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts and text measures that screens lay themselves out by, read from the phone's system
 * font, and the colours and sizes of the dialog text styles.
 */
public class UiMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static final short lineHeight = (short) (fontHeight + 2);
    /**
     * Width of one Chinese character, the widest glyph the texts use.
     */
    public static final int charWidth = font.charWidth('\u4e2d');
    /**
     * Colours of text style colour indexes 1 and up; index 0 is white.
     */
    public static final int[] colors = {0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF4040, 0x40C0FF};
    public static final int[] fontSizes = {20, 16, 24};
    public static final String[] softKeys = {"\u786e\u5b9a", "\u8fd4\u56de"};
    /**
     * x of the left soft key, the middle of the screen and the right soft key.
     */
    public static final int[] softKeyX = {20, 120, 220};
}
