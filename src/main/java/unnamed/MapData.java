package unnamed;

/**
 * The loaded tile data of the current map (MapScene.data).
 */
public class MapData {
    /** Map size in map units. */
    public int cols;
    public int rows;

    public void release(boolean deep) {
    }
}
