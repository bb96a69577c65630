package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the current map around the stage view: the sky and the tiles behind the actors from a
 * buffer redrawn when the view moves, the tiles in front of them, the marker of the event focus
 * and the whole-map view.
 */
public class MapScene {
    public static MapData data;
    /**
     * Set when the buffer must be redrawn even though the view has not moved.
     */
    public static boolean dirty;
    private static Image buffer;
    private static int bufferX;
    private static int bufferY;
    private int viewX;
    private int viewY;
    // Where the player stood at the last draw, for the whole-map view.
    private int markX;
    private int markY;

    public MapScene(MapLoader loader) {
        data = loader.map;
    }

    public static void initStatic() {
        data = null;
        dirty = true;
    }

    /**
     * Gets the view buffer ready for the map that was just loaded.
     */
    public static void prepareBuffer(int mapId) {
        if (buffer == null) {
            buffer = Image.createImage(240, 320);
        }
        dirty = true;
    }

    /**
     * Drops the view buffer; the next view draws a new one.
     */
    public static void clear() {
        buffer = null;
        dirty = true;
    }

    public void setView(int x, int y, boolean refresh) {
        viewX = x;
        viewY = y;
        if (refresh) {
            dirty = true;
        }
    }

    public void refresh() {
        dirty = true;
    }

    public void draw(Graphics g, int x, int y) {
        if (data == null) {
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(240, 320);
            dirty = true;
        }
        if (dirty || x != bufferX || y != bufferY) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(data.skyColor);
            bg.fillRect(0, 0, 240, 320);
            drawTiles(bg, x, y, false);
            bufferX = x;
            bufferY = y;
            dirty = false;
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the tiles in the view, those in front of the actors or all the others.
    private static void drawTiles(Graphics g, int x, int y, boolean front) {
        int size = data.tileSize;
        for (int row = Math.max(0, y / size); row <= (y + 319) / size && row < data.heightInTiles; row++) {
            for (int col = Math.max(0, x / size); col <= (x + 239) / size && col < data.widthInTiles; col++) {
                int tile = data.tiles[row * data.widthInTiles + col];
                if (tile != 0 && (tile == 4) == front) {
                    g.setColor(data.colors[tile]);
                    g.fillRect(col * size - x, row * size - y, size, size);
                }
            }
        }
    }

    /**
     * Marks the event's focus point with an arrow while an event runs.
     */
    public void drawFocusMarker(int x, int y, Graphics g) {
        if (GameCanvas.eventIndex < 0) {
            return;
        }
        int sx = x - viewX;
        int sy = y - viewY - 48;
        g.setColor(0xFFCC00);
        g.fillTriangle(sx - 5, sy - 8, sx + 5, sy - 8, sx, sy);
    }

    /**
     * Notes where an actor stands, for the whole-map view.
     */
    public void notePlayerPosition(PlayerStats actor) {
        if (actor == GameCanvas.playerActor) {
            markX = actor.posX >> 8;
            markY = actor.posY >> 8;
        }
    }

    /**
     * The tiles in front of the actors.
     */
    public void drawOverlay(Graphics g) {
        if (data != null && data.tiles != null) {
            drawTiles(g, viewX, viewY, true);
        }
    }

    /**
     * The whole map shrunk into a box, with the player's place.
     */
    public void drawWholeMap(Graphics g) {
        int scale = Math.max(data.pixelWidth / 200 + 1, data.pixelHeight / 120 + 1);
        int w = data.pixelWidth / scale;
        int h = data.pixelHeight / scale;
        int left = (240 - w) / 2;
        int top = 100;
        TextRenderer.fillAlphaRect(g, left - 2, top - 2, w + 4, h + 4, 0xC0000000);
        for (int row = 0; row < data.heightInTiles; row++) {
            for (int col = 0; col < data.widthInTiles; col++) {
                int tile = data.tiles[row * data.widthInTiles + col];
                if (tile == 1 || tile == 2) {
                    g.setColor(data.colors[tile]);
                    g.fillRect(left + col * data.tileSize / scale, top + row * data.tileSize / scale,
                            data.tileSize / scale + 1, data.tileSize / scale + 1);
                }
            }
        }
        g.setColor(0xFF0000);
        g.fillRect(left + markX / scale - 2, top + markY / scale - 4, 4, 4);
    }
}
