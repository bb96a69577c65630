package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the current map's layers around the stage view.
 */
public class MapScene {
    public static MapData data;
    /** Set when the scene must be redrawn. */
    public static boolean dirty;

    public MapScene(MapLoader loader) {
    }

    /** Sets up the shared static state; runs once from GameCanvas's static initializer. */
    public static void initStatic() {
        data = null;
        dirty = true;
    }

    public static void loadStatic(int mapId) {
    }

    public static void clear() {
    }

    public void setView(int x, int y, boolean refresh) {
    }

    public void refresh() {
    }

    public void draw(Graphics g, int x, int y) {
    }

    public void drawAt(int x, int y, Graphics g) {
    }

    public void drawActor(PlayerStats actor) {
    }

    public void drawOverlay(Graphics g) {
    }

    public void drawExtra(Graphics g) {
    }
}
