package unnamed;

/**
 * The scrolling view onto the map: its top-left corner, the point an event focuses on, whether
 * the view is locked onto its target, and the bounds in which actors are kept spawned.
 */
public class Stage {
    /**
     * Margin around the screen inside which actors stay spawned.
     */
    private static final int MARGIN = 64;
    public static int stageX;
    public static int stageY;
    public static int focusX;
    public static int focusY;
    /**
     * The map point the view centres on to show the player, worked out by load.
     */
    public static int viewX;
    public static int viewY;
    /**
     * While locked, the view follows its target; unlocked, it holds still for pans and battles.
     */
    public static boolean stageLocked;
    /**
     * Actor the view follows instead of the player, or null.
     */
    public static PlayerStats stageFollow;
    public static short[] viewBounds = new short[4];

    /**
     * Centres the view on a map point, kept inside the map.
     */
    public static void scrollTo(int x, int y) {
        x -= 120;
        y -= 160;
        if (MapScene.data != null) {
            x = Math.max(0, Math.min(x, MapScene.data.pixelWidth - 240));
            y = Math.max(0, Math.min(y, MapScene.data.pixelHeight - 320));
        }
        stageX = x;
        stageY = y;
        viewBounds[0] = (short) (x - MARGIN);
        viewBounds[1] = (short) (y - MARGIN);
        viewBounds[2] = (short) (x + 240 + MARGIN);
        viewBounds[3] = (short) (y + 320 + MARGIN);
    }

    public static void setLocked(boolean locked) {
        stageLocked = locked;
    }

    /**
     * Works out the view that centres the player; with move, the view goes there at once.
     */
    public static void load(boolean move) {
        viewX = GameCanvas.playerActor.posX >> 8;
        viewY = (GameCanvas.playerActor.posY >> 8) - 40;
        if (move) {
            scrollTo(viewX, viewY);
        }
    }
}
