package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads one map out of the map file: per map its byte length, then tile size, width and height in
 * tiles, sky colour, the colours of the tile values and the tiles row by row.
 */
public class MapLoader {
    /**
     * Maps read so far, by map id; dropped on a deep release.
     */
    public static Hashtable cache;
    private static MapLoader instance;
    public MapData map;

    public static MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    public void load(int mapId, String path) {
        if (cache == null) {
            cache = new Hashtable();
        }
        map = (MapData) cache.get(String.valueOf(mapId));
        if (map != null && map.tiles != null) {
            return;
        }
        map = new MapData();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            int count = in.readShort();
            for (int m = 0; m < mapId && m < count; m++) {
                in.skipBytes(in.readInt());
            }
            if (mapId >= count || in.readInt() == 0) {
                throw new IOException(new StringBuffer().append("no map ").append(mapId).toString());
            }
            map.tileSize = in.readShort();
            map.widthInTiles = in.readShort();
            map.heightInTiles = in.readShort();
            map.skyColor = in.readInt();
            map.colors = new int[in.readShort()];
            for (int i = 0; i < map.colors.length; i++) {
                map.colors[i] = in.readInt();
            }
            map.tiles = new byte[map.widthInTiles * map.heightInTiles];
            in.readFully(map.tiles);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        map.pixelWidth = map.widthInTiles * map.tileSize;
        map.pixelHeight = map.heightInTiles * map.tileSize;
        cache.put(String.valueOf(mapId), map);
    }
}
