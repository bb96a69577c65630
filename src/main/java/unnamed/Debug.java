package unnamed;

/**
 * Checks of the game's own rules, and the trace of keys and actors a developer can turn on.
 */
public class Debug {
    public static boolean enabled = false;
    public static boolean traceKeys = false;
    public static int activeActors;

    /**
     * Stops with the message when a rule the code relies on is broken.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void onActorAdded() {
        activeActors++;
        if (enabled) {
            log(new StringBuffer().append(" ++ _active_actors_count ").append(activeActors).toString());
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
