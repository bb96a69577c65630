package unnamed;

/**
 * Start-up: the input and the windows start empty, so the first frame sees no stale key or box.
 */
public class Bootstrap {
    public static void init() {
        KeyInput.clearKeys();
        Menu.reset();
    }
}
