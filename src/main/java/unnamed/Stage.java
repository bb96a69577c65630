package unnamed;

/**
 * The scrolling view onto the map: top-left corner, focus point and the visible bounds.
 */
public class Stage {
    /** Top-left corner of the view in map pixels. */
    public static int stageX;
    public static int stageY;
    /** Point the view centers on while locked. */
    public static int focusX;
    public static int focusY;
    /** View position used to aim the camera. */
    public static int viewX;
    public static int viewY;
    public static boolean stageLocked;
    /** Actor the camera follows instead of the player, or null. */
    public static PlayerStats stageFollow;
    /** Visible bounds {x0, y0, x1, y1} in map units. */
    public static short[] viewBounds = new short[4];

    public static void scrollTo(int x, int y) {
    }

    public static void setLocked(boolean locked) {
    }

    public static void load(boolean reset) {
    }
}
