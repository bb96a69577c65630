package unnamed;

/**
 * The loaded tiles of the current map (MapScene.data): a grid of tile values with their colours.
 * Tile values: 0 empty, 1 ground, 2 one-way platform, 3 decor behind the actors, 4 decor in front.
 */
public class MapData {
    /**
     * Map size in pixels.
     */
    public int cols;
    public int rows;
    public int tileSize;
    public int width;
    public int height;
    public int skyColor;
    public int[] colors;
    public byte[] tiles;

    /**
     * The tile value at a map pixel; outside the map, the sides are walls and the sky is open.
     */
    public int tileAt(int x, int y) {
        if (x < 0 || x >= cols) {
            return 1;
        }
        if (y < 0 || y >= rows || tiles == null) {
            return 0;
        }
        return tiles[(y / tileSize) * width + x / tileSize];
    }

    /**
     * A deep release drops the tiles; otherwise the map stays ready in MapLoader's cache.
     */
    public void release(boolean deep) {
        if (deep) {
            tiles = null;
        }
    }
}
