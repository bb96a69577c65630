package unnamed;

import java.util.Hashtable;

/**
 * Reads one map out of the map file for MapScene.
 */
public class MapLoader {
    /** Cached map resources; dropped on a deep release. */
    public static Hashtable cache;
    private static MapLoader instance;

    public static MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    public void load(int mapId, String path) {
    }
}
