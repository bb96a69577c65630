package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived texts over the map, such as damage and rewards, rising from where they start.
 */
public class Effects {
    private static final int LIFE = 20;
    // Each effect: text, then {map x, map y, colour, frames left}.
    private static Vector texts = new Vector();
    private static Vector places = new Vector();

    public static void add(String text, int x, int y, int color) {
        texts.addElement(text);
        places.addElement(new int[]{x, y, color, LIFE});
    }

    public static void clear() {
        texts.removeAllElements();
        places.removeAllElements();
    }

    public static void draw(Graphics g) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            int[] p = (int[]) places.elementAt(i);
            TextRenderer.drawText(g, (String) texts.elementAt(i), p[0] - Stage.stageX, p[1] - Stage.stageY - (LIFE - p[3]),
                    Graphics.BOTTOM | Graphics.HCENTER, p[2], 0);
            if (--p[3] <= 0) {
                texts.removeElementAt(i);
                places.removeElementAt(i);
            }
        }
    }
}
