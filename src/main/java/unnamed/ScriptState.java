package unnamed;

/**
 * A script being run by Flags (Flags.current).
 */
public class ScriptState {
    public boolean finished;
}
