package unnamed;

/**
 * The game clock: counts the frames that have run, which the window animations of Menu read.
 */
public class Ticker {
    public static int frames;

    public static int tick() {
        return ++frames;
    }
}
