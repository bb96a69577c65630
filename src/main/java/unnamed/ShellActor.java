package unnamed;

/**
 * A simple actor shell for props, projectiles and effects.
 */
public class ShellActor extends PlayerStats {
    public ShellActor() {
    }
}
