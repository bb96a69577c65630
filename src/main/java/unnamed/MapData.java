package unnamed;

/**
 * The loaded tiles of the current map (MapScene.data): a grid of tile values with their colours.
 * Tile values: 0 empty, 1 ground, 2 one-way platform, 3 decor behind the actors, 4 decor in front.
 */
public class MapData {
    /**
     * Map size in pixels.
     */
    public int pixelWidth;
    public int pixelHeight;
    public int tileSize;
    public int widthInTiles;
    public int heightInTiles;
    public int skyColor;
    public int[] colors;
    public byte[] tiles;

    /**
     * The tile value at a map pixel; outside the map, the sides are walls and the sky is open.
     */
    public int tileAt(int x, int y) {
        if (x < 0 || x >= pixelWidth) {
            return 1;
        }
        if (y < 0 || y >= pixelHeight || tiles == null) {
            return 0;
        }
        return tiles[(y / tileSize) * widthInTiles + x / tileSize];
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
