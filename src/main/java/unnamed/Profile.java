package unnamed;

/**
 * Saved player data: the state a game continues from.
 */
public class Profile {
    /** Saved position in fixed point with 8 fractional bits. */
    public int posX;
    public int posY;

    public static Profile create() {
        return new Profile();
    }
}
