package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads animation sets and their image sheets from /bin/animation.bin: the sheet names, the sets
 * by id, and the sets each map uses.
 */
public class Animation {
    private static final String PATH = "/bin/animation.bin";

    /**
     * The ids of the animation sets the map uses, besides the heroes'.
     */
    public static int[] load(int mapId) {
        DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(PATH));
        try {
            skipSheets(in);
            int setCount = in.readShort();
            for (int i = 0; i < setCount; i++) {
                in.readShort();
                readSet(in);
            }
            int mapCount = in.readShort();
            int[] ids = new int[0];
            for (int m = 0; m < mapCount && m <= mapId; m++) {
                ids = new int[in.readShort()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readShort();
                }
            }
            in.close();
            return mapId < mapCount ? ids : new int[0];
        } catch (IOException e) {
            e.printStackTrace();
            return new int[0];
        }
    }

    /**
     * The map's sets and the hero set of the sprite type; -1 takes both heroes' sets.
     */
    public static int[] load(int mapId, int spriteType) {
        int[] mapSets = load(mapId);
        int[] heroSets = spriteType < 0 ? new int[]{0, 11} : new int[]{spriteType};
        int[] ids = new int[mapSets.length + heroSets.length];
        System.arraycopy(mapSets, 0, ids, 0, mapSets.length);
        System.arraycopy(heroSets, 0, ids, mapSets.length, heroSets.length);
        return ids;
    }

    /**
     * Joins each loaded set of ids to its sheet.
     */
    public static void bindAll(int[] ids, AnimationSet[] sets, AnimationImage[] images) {
        for (int i = 0; i < ids.length; i++) {
            AnimationSet set = sets[ids[i]];
            if (set != null) {
                set.image = images[set.sheet];
            }
        }
    }

    /**
     * Reads the sets of ids into sets, and names their sheets in images; the pixels follow with
     * update.
     */
    public static void loadFromFile(String path, int[] ids, AnimationSet[] sets, AnimationImage[] images) {
        DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(path));
        try {
            String[] names = new String[in.readShort()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            int setCount = in.readShort();
            for (int i = 0; i < setCount; i++) {
                int id = in.readShort();
                AnimationSet set = readSet(in);
                for (int k = 0; k < ids.length; k++) {
                    if (ids[k] == id) {
                        sets[id] = set;
                        if (images[set.sheet] == null) {
                            images[set.sheet] = new AnimationImage(names[set.sheet]);
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bindAll(ids, sets, images);
    }

    /**
     * Loads the pixels of every named sheet that has none yet.
     */
    public static void loadImages(AnimationImage[] images) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].image == null) {
                images[i].image = TextRenderer.loadImage(new StringBuffer().append("anim/").append(images[i].name).toString());
            }
        }
    }

    private static void skipSheets(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            in.readUTF();
        }
    }

    // Reads one set after its id: sheet, frames, then actions.
    private static AnimationSet readSet(DataInputStream in) throws IOException {
        AnimationSet set = new AnimationSet();
        set.sheet = in.readShort();
        set.frames = new short[in.readShort()][4];
        for (int i = 0; i < set.frames.length; i++) {
            for (int k = 0; k < 4; k++) {
                set.frames[i][k] = in.readShort();
            }
        }
        int actions = in.readShort();
        set.actionLoops = new boolean[actions];
        set.actionSteps = new short[actions][];
        for (int i = 0; i < actions; i++) {
            set.actionLoops[i] = in.readByte() != 0;
            set.actionSteps[i] = new short[in.readShort() * 2];
            for (int k = 0; k < set.actionSteps[i].length; k++) {
                set.actionSteps[i][k] = in.readShort();
            }
        }
        return set;
    }
}
