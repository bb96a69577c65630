package unnamed;

/**
 * Loads animation sets and their image sheets from the animation file.
 */
public class Animation {
    /** Returns the ids of the animation sets a map uses. */
    public static int[] load(int mapId) {
        return null;
    }

    /** Returns the ids of the actor animation sets of a map for the given sprite type. */
    public static int[] load(int mapId, int spriteType) {
        return null;
    }

    public static void bindAll(int[] ids, AnimationSet[] sets, AnimationImage[] images) {
    }

    public static void loadFromFile(String path, int[] ids, AnimationSet[] sets, AnimationImage[] images) {
    }

    public static void update(AnimationImage[] images) {
    }
}
