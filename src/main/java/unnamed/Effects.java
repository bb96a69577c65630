package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen effects drawn over the map.
 */
public class Effects {
    public static void clear() {
    }

    public static void draw(Graphics g) {
    }
}
